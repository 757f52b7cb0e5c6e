/*
 * Builds a small dialog that turns a reader's pages or images automatically. show() lays out the
 * direction, mode and speed choices and a play/pause button. Direction and speed go straight into
 * FlipTask's shared static settings, mode goes into flipByPage, and the button toggles playing.
 * startFlipping creates a fresh PageFlipTask or ScreenFlipTask on each start, while stopFlipping
 * stops only the task of the current mode, so each option handler stops first, then changes the
 * setting, then starts again. Disposing the shell stops the running task.
 */
package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.ColorScheme;
import com.amazon.epub.reader.swt.MetricsReporter;
import com.amazon.epub.reader.swt.PreviewerPanel;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.kindlepreview.common.reader.DeviceSkins;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;

public class AutoFlipDialog {

    private Shell shell;
    /**
     * Set by the play button and cleared by pause or resetPlayButton; startFlipping does nothing
     * while it is false, so changing an option while paused only records it.
     */
    private boolean playing = false;
    private PreviewerPanel reader;
    private Button playButton;
    private boolean flipByPage;
    /**
     * Only the latest task of each kind is kept; every start replaces the reference, which is why
     * the old task has to be stopped before a new one is made.
     */
    private PageFlipTask pageFlipper;
    private ScreenFlipTask imageFlipper;

    public AutoFlipDialog(PreviewerPanel reader) {
        this.reader = reader;
    }

    public void show() {
        new ColorScheme.ShellDialog() {
            // The groups below all use this layout; the shell gets it first but has it replaced by
            // shellLayout a few lines later.
            MigLayout fillLayout = new MigLayout("fill, ins 0, gap 0 0");
            @Override
            protected void createContents(Shell shell) {
                AutoFlipDialog.this.shell = shell;
                AutoFlipDialog.this.shell.setLayout(fillLayout);
                AutoFlipDialog.this.shell.setText(SWTReader.getKprMessages().getString("Auto_Flip"));

                MigLayout shellLayout = new MigLayout();
                // Replaces the fillLayout set just above, so the shell ends up with plain "fill"
                // constraints while the groups keep fillLayout.
                AutoFlipDialog.this.shell.setLayout(shellLayout);
                shellLayout.setLayoutConstraints("fill");

                // MigLayout places children in creation order: direction and flip share the first
                // row (flip's "wrap" ends it), then speed and the play button each span two
                // columns on their own rows.
                buildDirectionGroup();

                buildFlipGroup();

                buildSpeedGroup();

                buildPlayButton();

                AutoFlipDialog.this.shell.pack();
                AutoFlipDialog.this.shell.layout();

                // Runs on any disposal, whether from close() or the window's own close box, so no
                // task keeps flipping behind a closed dialog.
                AutoFlipDialog.this.shell.addDisposeListener(new DisposeListener() {
					
					@Override
					public void widgetDisposed(DisposeEvent e) {
						stopFlipping();
					}
				});
            }

            private void buildSpeedGroup() {
                Group speedGroup = new Group(AutoFlipDialog.this.shell, SWT.SHADOW_ETCHED_IN);
                speedGroup.setLayout(fillLayout);
                speedGroup.setLayoutData("alignx center,span 2, wrap");
                speedGroup.setText(SWTReader.getKprMessages().getString("auto_flip_speed"));

                Label slow = new Label(speedGroup, SWT.NONE);
                slow.setText(SWTReader.getKprMessages().getString("slow"));
                slow.pack();

                final Scale speed = new Scale(speedGroup, SWT.NONE);
                speed.setLayoutData("w " + 100);
                // With the default minimum of zero the scale runs from 0 to 60; higher values mean
                // shorter pauses.
                speed.setMaximum(60);
                // Matches the scale's starting position of zero: 10000/(10+0) gives a 1000 ms
                // pause between flips.
                FlipTask.setSpeed(0);
                speed.setPageIncrement(20);
                speed.addListener(SWT.Selection, new Listener() {
                    @Override
                    public void handleEvent(Event e) {
                        // A running task picks this up at its next sleep, since FlipTask reads the
                        // static speed on every loop; at 60 the pause becomes 10000/70, about 142
                        // ms.
                        FlipTask.setSpeed(speed.getSelection());
                    }
                });

                Label fast = new Label(speedGroup, SWT.NONE);
                fast.setText(SWTReader.getKprMessages().getString("fast"));
                fast.pack();

            }

            private void buildDirectionGroup() {
                Group directionGroup = new Group(AutoFlipDialog.this.shell, SWT.SHADOW_ETCHED_IN);
                directionGroup.setLayout(fillLayout);
                directionGroup.setLayoutData("grow");
                directionGroup.setText(SWTReader.getKprMessages().getString("direction"));

                Button forward = new Button(directionGroup, SWT.RADIO);
                forward.setText(SWTReader.getKprMessages().getString("forward"));
                forward.setLayoutData("wrap");
                forward.pack();
                // Forward is preselected and the shared flag set to match, so reopening the dialog
                // after choosing backward starts forward again.
                forward.setSelection(true);
                FlipTask.setForward(true);

                Button backward = new Button(directionGroup, SWT.RADIO);
                backward.setText(SWTReader.getKprMessages().getString("backward"));
                backward.pack();

                forward.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent event) {
                        // SWT sends a selection event to the radio that loses the selection as
                        // well as the one that gains it; returning on the deselected one keeps a
                        // single change from restarting the task twice.
                        if (!((Button) event.widget).getSelection()) return;
                        stopFlipping();
                        FlipTask.setForward(true);
                        startFlipping();
                    }
                });

                backward.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent event) {
                        if (!((Button) event.widget).getSelection()) return;
                        stopFlipping();
                        FlipTask.setForward(false);
                        startFlipping();
                    }
                });

                directionGroup.pack();
                directionGroup.layout();
            }

            private void buildFlipGroup() {
                Group flipGroup = new Group(AutoFlipDialog.this.shell, SWT.SHADOW_ETCHED_IN);
                flipGroup.setLayout(fillLayout);
                flipGroup.setLayoutData("wrap, grow");
                flipGroup.setText(SWTReader.getKprMessages().getString("flip"));

                Button flipByPageButton = new Button(flipGroup, SWT.RADIO);
                flipByPageButton.setText(SWTReader.getKprMessages().getString("page"));
                flipByPageButton.setSelection(true);
                // Page mode is preselected, so each new dialog starts in page mode even if image
                // mode was used last time.
                flipByPage = true;
                flipByPageButton.setLayoutData("wrap");
                flipByPageButton.pack();
                flipByPageButton.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        if (!((Button) e.widget).getSelection()) return;
                        // stopFlipping picks the task by flipByPage, so it must run while the flag
                        // still names the old mode; changing the flag first would stop the wrong
                        // task and leave the old one running.
                        stopFlipping();
                        flipByPage = true;
                        startFlipping();
                    }
                });

                // The image option appears only when the skin is not the one excluded here and the
                // current book allows image flipping; otherwise page mode is the only choice.
                if (PreviewerPanel.skin != DeviceSkins.paperwhiteSkin && !reader.getCurrentBook().isImageFlipUnsupported()) {
                    Button flipbyImageButton = new Button(flipGroup, SWT.RADIO);
                    flipbyImageButton.setText(SWTReader.getKprMessages().getString("image"));
                    flipbyImageButton.pack();
                    flipbyImageButton.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            if (!((Button) e.widget).getSelection()) return;
                            stopFlipping();
                            flipByPage = false;
                            startFlipping();
                        }
                    });
                }
                flipGroup.pack();
                flipGroup.layout();
            }

            private void buildPlayButton() {
                playButton = new Button(AutoFlipDialog.this.shell, SWT.PUSH);
                playButton.setImage(ColorScheme.ParamMap.loadImage("images/PlayPressed.png", playButton.getDisplay()));
                playButton.setLayoutData("alignx center,wrap, span 2");
                playing = false;
                // As the default button, pressing Enter in the dialog acts like clicking play or
                // pause.
                AutoFlipDialog.this.shell.setDefaultButton(playButton);
                playButton.addSelectionListener(new SelectionListener() {

                    public void widgetSelected(SelectionEvent e) {
                        // On play the icon changes to pause and a task starts for the current mode
                        // and direction; on pause the icon returns to play and that task is
                        // stopped.
                        if (!playing) {
                            playing = true;
                            playButton.setImage(ColorScheme.ParamMap.loadImage("images/PausePressed.png", playButton.getDisplay()));
                            startFlipping();
                        } else {
                            playing = false;
                            playButton.setImage(ColorScheme.ParamMap.loadImage("images/PlayPressed.png", playButton.getDisplay()));
                            stopFlipping();
                        }
                    }

                    public void widgetDefaultSelected(SelectionEvent e) {
                        widgetSelected(e);
                    }
                });
            }
        }.open(reader.getShell(), true, false);
    }

    /**
     * Does nothing if the dialog was never shown or is already disposed; disposing fires the
     * listener that stops flipping.
     */
    public void close() {
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
    }

    void resetPlayButton() {
        // Resets only the flag and the icon and stops no task; FlipTask.finish calls
        // resetPlayButton through the reader's navigator after a flip fails at the end.
        playing = false;
        playButton.setImage(ColorScheme.ParamMap.loadImage("images/PlayPressed.png", playButton.getDisplay()));
    }

    private void stopFlipping() {
        // Only the task of the current mode is stopped; a task of the other mode, if one exists,
        // is left alone.
        if (flipByPage) {
            if (pageFlipper != null) {
                pageFlipper.stop();
            }
        } else {
            if (imageFlipper != null) {
                imageFlipper.stop();
            }
        }
    }

    private void startFlipping() {
        // Because nothing starts while paused, the option handlers can call this unconditionally.
        if (!playing)
            return;
        if (flipByPage) {
            // Records the mode in use, 0 for page flipping and 1 for image flipping, before the
            // task starts.
            MetricsReporter.setAutoFlipFlag(0);
            // A new task each time, since a stopped FlipTask never sets running back to true and
            // could not run again.
            pageFlipper = new PageFlipTask(reader);
            pageFlipper.start();
        } else {
            MetricsReporter.setAutoFlipFlag(1);
            imageFlipper = new ScreenFlipTask(reader);
            imageFlipper.start();
        }
    }
}
