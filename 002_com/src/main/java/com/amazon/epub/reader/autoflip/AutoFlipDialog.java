/*
 * Builds an SWT dialog for automatic page turning, with a direction radio group, a page/image mode
 * radio group, a speed slider and a play/pause button. Direction and speed are static settings on
 * FlipTask, while the mode lives in the pageMode field and decides whether a ForwardPageFlipper or
 * a PageFlipTask is used. Every radio change stops the current flipper, updates its setting and
 * restarts only if playing is true. Closing or disposing the shell stops the flipper through a
 * dispose listener.
 */
package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.MetricsReporter;
import com.amazon.epub.reader.swt.ReaderViewComposite;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.util.ShellDialog;
import com.amazon.epub.reader.swt.support.SwtUtils;
import com.amazon.dalvilix.common.reader.KindleDevices;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;

public class AutoFlipDialog {
    /**
     * The most recently started flipper of each mode, replaced by a new instance on every start
     * and kept only so stopFlipper can stop it.
     */
    private PageFlipTask imageFlipper;
    private ForwardPageFlipper pageFlipper;
    private ReaderViewComposite reader;
    private Shell shell;
    private boolean pageMode;
    /**
     * Gate for startFlipper: setting changes only restart flipping while this is true.
     */
    private boolean playing = false;
    private Button playButton;

    public AutoFlipDialog(ReaderViewComposite reader) {
        this.reader = reader;
    }

    /**
     * Show the AutoFlip Dialog.
     */
    public void show() {
        new ShellDialog() {
            // Shared by the shell at first and by all three groups afterwards.
            MigLayout mainLayout = new MigLayout("fill, ins 0, gap 0 0");

            @Override
            protected void buildContent(final Shell shell) {
                AutoFlipDialog.this.shell = shell;
                AutoFlipDialog.this.shell.setLayout(mainLayout);
                AutoFlipDialog.this.shell.setText(SWTReader.getKprMessages().getString("Auto_Flip"));
                // The shell's layout is replaced here by a filling layout, so mainLayout ends up
                // used only by the groups.
                MigLayout dialogLayout = new MigLayout();
                AutoFlipDialog.this.shell.setLayout(dialogLayout);
                dialogLayout.setLayoutConstraints("fill");

                // Call order fixes the grid: direction ("grow") and flip ("wrap, grow") share the
                // first row, speed ("span 2, wrap") takes the second row, and the play button
                // takes the third.
                buildDirectionGroup();
                buildFlipGroup();
                buildSpeedGroup();
                buildPlayButton();
                
                AutoFlipDialog.this.shell.pack();
                AutoFlipDialog.this.shell.layout();
                
                /**
                 * When this dialog is closed (from anywhere) we stop the flipper
                 */
                AutoFlipDialog.this.shell.addDisposeListener(new DisposeListener() {
                    
                    // Uses the current pageMode, so the flipper of the active mode is stopped
                    // whether the shell closes from close() or from the window itself.
                    public void widgetDisposed(DisposeEvent e) {
                        stopFlipper();
                    }
                });
            }
            

            /**
             * Creates the ruler to control the speed of flipping
             */
            @SuppressWarnings("synthetic-access")
            private void buildSpeedGroup() {
                Group speedGroup = new Group(shell, SWT.SHADOW_ETCHED_IN);
                speedGroup.setLayout(mainLayout);
                speedGroup.setLayoutData("span 2, wrap");
                speedGroup.setText(SWTReader.getKprMessages().getString("auto_flip_speed"));

                Label slowLabel = new Label(speedGroup, SWT.NONE);
                slowLabel.setText(SWTReader.getKprMessages().getString("slow"));
                slowLabel.pack();

                final Scale speedScale = new Scale(speedGroup, SWT.NONE);
                speedScale.setLayoutData("w 100");
                // The range is 0 to 60, and FlipTask.setSpeed(0) makes the static speed match the
                // slider's initial position each time the dialog opens.
                speedScale.setMaximum(60);
                FlipTask.setSpeed(0);
                // A page step of 20 moves through the 0 to 60 range in three clicks.
                speedScale.setPageIncrement(20);

                speedScale.addListener(SWT.Selection, new Listener() {
                    public void handleEvent(Event event) {
                        // Passes the raw slider position; with the scale's default minimum of 0,
                        // the value lies between 0 and 60.
                        FlipTask.setSpeed(speedScale.getSelection());
                    }
                });

                Label fastLabel = new Label(speedGroup, SWT.NONE);
                fastLabel.setText(SWTReader.getKprMessages().getString("fast"));
                fastLabel.pack();

            }

            /**
             * Creates the radio for forward and backwards
             */
            @SuppressWarnings("synthetic-access")
            private void buildDirectionGroup() {
                Group directionGroup = new Group(shell, SWT.SHADOW_ETCHED_IN);
                directionGroup.setLayout(mainLayout);
                directionGroup.setLayoutData("grow");
                directionGroup.setText(SWTReader.getKprMessages().getString("direction"));
                Button fwdDirection = new Button(directionGroup, SWT.RADIO);
                fwdDirection.setText(SWTReader.getKprMessages().getString("forward"));
                fwdDirection.setLayoutData("wrap");
                fwdDirection.pack();
                fwdDirection.setSelection(true);
                // Resets the static direction to match the preselected radio, so a direction left
                // over from an earlier dialog does not carry into this one.
                FlipTask.setForward(true);
                Button backDirection = new Button(directionGroup, SWT.RADIO);
                backDirection.setText(SWTReader.getKprMessages().getString("backward"));
                backDirection.pack();

                fwdDirection.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        // SWT sends a selection event to the radio being deselected as well, so
                        // this guard makes the stop/restart run once, for the newly selected
                        // button only.
                        if (!((Button) e.widget).getSelection())
                            return;
                        // Stopping before changing direction keeps a running flipper from
                        // continuing the old way; startFlipper restarts only when playing.
                        stopFlipper();
                        FlipTask.setForward(true);
                        startFlipper();
                    }
                });
                backDirection.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        if (!((Button) e.widget).getSelection())
                            return;
                        stopFlipper();
                        FlipTask.setForward(false);
                        startFlipper();
                    }
                });
                directionGroup.pack();
                directionGroup.layout();
            }

            /**
             * Creates the radio for page and image
             */
            @SuppressWarnings("synthetic-access")
            private void buildFlipGroup() {
                Group flipGroup = new Group(shell, SWT.SHADOW_ETCHED_IN);
                flipGroup.setLayout(mainLayout);
                flipGroup.setLayoutData("wrap, grow");
                flipGroup.setText(SWTReader.getKprMessages().getString("flip"));
                Button pageMode = new Button(flipGroup, SWT.RADIO);
                pageMode.setText(SWTReader.getKprMessages().getString("page"));
                pageMode.setSelection(true);
                // Keeps the field in step with the preselected radio; on the Paperwhite skin it is
                // the only choice, so it stays true.
                AutoFlipDialog.this.pageMode = true;
                pageMode.setLayoutData("wrap");
                pageMode.pack();

                pageMode.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        if (!((Button) e.widget).getSelection())
                            return;
                        // Must come before pageMode changes, because stopFlipper uses pageMode to
                        // pick which flipper to stop.
                        stopFlipper();
                        AutoFlipDialog.this.pageMode = true;
                        startFlipper();
                    }
                });

                // The image-mode radio exists only for skins other than kindlePaperwhite.
                if (ReaderViewComposite.skin != KindleDevices.kindlePaperwhite) {
                    Button imageMode = new Button(flipGroup, SWT.RADIO);
                    imageMode.setText(SWTReader.getKprMessages().getString("image"));
                    imageMode.pack();
                    imageMode.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {
                            if (!((Button) e.widget).getSelection())
                                return;
                            stopFlipper();
                            // Switching to image mode: the page flipper was stopped above while
                            // pageMode was still true.
                            AutoFlipDialog.this.pageMode = false;
                            startFlipper();
                        }
                    });
                }
                flipGroup.pack();
                flipGroup.layout();
            }

            /**
             * Creates the play, pause, resume button
             */
            @SuppressWarnings("synthetic-access")
            private void buildPlayButton() {
                // Stored in a field so resetPlayButton can change its image later.
                playButton = new Button(shell, SWT.PUSH);
                Image playImg = SwtUtils.loadImage("images/PlayPressed.png", playButton.getDisplay());
                playButton.setImage(playImg);
                playButton.setLayoutData("wrap, grow, span 2");
                playing = false;
                // As the default button, pressing Enter in the dialog fires widgetDefaultSelected,
                // which toggles play like a click does.
                shell.setDefaultButton(playButton);

                playButton.addSelectionListener(new SelectionListener() {

                    public void widgetSelected(SelectionEvent e) {
                        // Toggle: playing is set before startFlipper because startFlipper does
                        // nothing while it is false; on pause it is cleared after the image swap
                        // and the flipper is stopped.
                        if (!playing) {
                            playing = true;
                            // The icon is reloaded on every toggle rather than cached.
                            Image pauseImg = SwtUtils.loadImage("images/PausePressed.png", playButton.getDisplay());
                            playButton.setImage(pauseImg);
                            startFlipper();
                        } else {
                            playing = false;
                            Image playImg = SwtUtils.loadImage("images/PlayPressed.png", playButton.getDisplay());
                            playButton.setImage(playImg);
                            stopFlipper();
                        }

                    }

                    public void widgetDefaultSelected(SelectionEvent e) {
                        // Treats Enter (default selection) the same as a click.
                        widgetSelected(e);

                    }
                });

            }
        }.openPositioned(reader.getShell(), true, false);
    }

    /**
     * Closes the Dialog and stops flipping
     */
    public void close() {
        // Repeat calls and calls before show() do nothing; disposal fires the dispose listener,
        // which stops the flipper.
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
    }

    /**
     * Resets the play button to its stopped state
     */
    void resetPlayButton() {
        // Only resets the state and icon without stopping any flipper; playButton is set only once
        // show() has built the dialog.
        playing = false;
        playButton.setImage(SwtUtils.loadImage("images/PlayPressed.png", playButton.getDisplay()));
    }

    /**
     * Stops the Flipper based on current mode
     */
    private void stopFlipper() {
        // Stops only the flipper of the current mode; the other mode's flipper was stopped when
        // the mode last changed.
        if (pageMode) {
            if (pageFlipper != null) {
                pageFlipper.stop();
            }
        } else {
            if (imageFlipper != null) {
                imageFlipper.stop();
            }
        }
    }

    /**
     * Starts Flipper based on current mode
     */
    private void startFlipper() {
        // Does nothing when paused, which lets the radio handlers call it unconditionally.
        if (playing) {
            if (pageMode) {
                // Reports 0 for page mode and 1 for image mode to MetricsReporter before the
                // flipper starts.
                MetricsReporter.setAutoFlipFlag(0);
                // A fresh flipper is created for each start; the previous stopped instance is
                // dropped.
                pageFlipper = new ForwardPageFlipper(reader);
                pageFlipper.start();
            } else {
                MetricsReporter.setAutoFlipFlag(1);
                imageFlipper = new PageFlipTask(reader);
                imageFlipper.start();
            }
        }
    }
}
