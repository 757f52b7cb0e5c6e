/*
 * Builds a dialog that flips through the open book automatically, page by page or image by image,
 * in either direction and at an adjustable speed. The radio groups and the speed scale write into
 * static settings on AutoFlipTask and into flipByPage, while the play button toggles playing.
 * startFlipping creates a new PageFlipTask or ImageFlipTask only while playing, and stopFlipping
 * stops whichever kind flipByPage currently names. Each setting change therefore stops the running
 * task first and then restarts it with the new setting. Disposing the shell stops any running
 * task, and resetPlayButton puts the button back to its play state.
 */
package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.MetricsReporter;
import com.amazon.epub.reader.swt.PreviewerComposite;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.util.ShellDialog;
import com.amazon.epub.reader.swt.util.SwtUtils;
import com.amazon.kindlepreview.common.reader.DeviceProfiles;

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

/**
 * Dialog for the auto flip feature.
 */
public class AutoFlipDialog {

    /**
     * The most recently started task of each kind, kept so stopFlipping can end it and replaced on
     * every startFlipping.
     */
    private PageFlipTask pageFlipTask;
    private ImageFlipTask imageFlipTask;
    private boolean flipByPage;
    /**
     * startFlipping returns at once while this is false, so setting changes made while paused only
     * update the settings.
     */
    private boolean playing = false; // true if "play" button was pushed down
    private PreviewerComposite reader;

    private Shell shell;
    private Button playButton;

    public AutoFlipDialog(PreviewerComposite reader) {
        this.reader = reader;
    }

    /**
     * Open the Auto Flip dialog.
     */
    public void open() {

        new ShellDialog() {
            // Fill with zero insets and zero gaps; the groups use this instance, while the shell
            // is switched to a plain fill layout below.
            MigLayout mainLayout = new MigLayout("fill, ins 0, gap 0 0");

            @Override
            protected void buildContent(final Shell parent) {
                shell = parent;
                shell.setLayout(mainLayout);
                shell.setText(SWTReader.getKprMessages().getString("Auto_Flip"));

                // Replaces mainLayout on the shell, so the groups keep the zero-inset layout and
                // the shell gets default insets.
                MigLayout layout = new MigLayout();
                shell.setLayout(layout);
                layout.setLayoutConstraints("fill");

                // Creation order sets the grid: the direction and flip groups share the first row,
                // since the flip group's wrap ends it, then the speed group and the play button
                // each span two cells below.
                createDirectionGroup();
                createFlipGroup();
                createSpeedGroup();
                createPlayButton();

                shell.pack();
                shell.layout();
                // Closing the dialog by any route, including close(), stops the background task so
                // its loop exits.
                shell.addDisposeListener(new DisposeListener() {

                    /** {@inheritDoc} */
                    @Override
                    public void widgetDisposed(DisposeEvent e) {
                        stopFlipping();

                    }
                });

            }

            private void createSpeedGroup() {
                Group group = new Group(shell, SWT.SHADOW_ETCHED_IN);
                group.setLayout(mainLayout);
                group.setLayoutData("span 2, wrap");

                group.setText(SWTReader.getKprMessages().getString("auto_flip_speed"));

                Label slowLabel = new Label(group, SWT.NONE);
                slowLabel.setText(SWTReader.getKprMessages().getString("slow"));
                slowLabel.pack();

                final Scale scale = new Scale(group, SWT.NONE);
                scale.setLayoutData("w 100");
                // The range is 0 to 60 with slow at the left: setDelay turns 0 into 1000 ms per
                // flip and 60 into 10000/70 = 142 ms.
                scale.setMaximum(60);
                // The delay is static and may still hold an earlier dialog's value, so it is reset
                // to 10000/(10+0) = 1000 ms to match the scale at its minimum.
                AutoFlipTask.setDelay(0);
                scale.setPageIncrement(20);
                // Only the delay changes, with no restart; a running task reads the static delay
                // on its next sleep.
                scale.addListener(SWT.Selection, new Listener() {

                    public void handleEvent(Event arg0) {
                        int selection = scale.getSelection();

                        AutoFlipTask.setDelay(selection);
                    }
                });

                Label fastLabel = new Label(group, SWT.NONE);
                fastLabel.setText(SWTReader.getKprMessages().getString("fast"));

                fastLabel.pack();
            }

            private void createDirectionGroup() {
                Group group = new Group(shell, SWT.SHADOW_ETCHED_IN);
                group.setLayout(mainLayout);
                group.setLayoutData("grow");
                group.setText(SWTReader.getKprMessages().getString("direction"));

                Button forwardButton = new Button(group, SWT.RADIO);
                forwardButton.setText(SWTReader.getKprMessages().getString("forward"));
                forwardButton.setLayoutData("wrap");
                forwardButton.pack();
                forwardButton.setSelection(true);
                // The direction is static and may still hold an earlier dialog's choice, so it is
                // reset to match the preselected forward button.
                AutoFlipTask.setForward(true);

                Button backwardButton = new Button(group, SWT.RADIO);
                backwardButton.setText(SWTReader.getKprMessages().getString("backward"));
                backwardButton.pack();

                forwardButton.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        // SWT also sends a selection event to the radio button being deselected;
                        // this guard lets only the newly selected button act.
                        if (!((Button) e.widget).getSelection())
                            return;
                        // Stop, change, restart: startFlipping begins a fresh task only if playing
                        // is true.
                        stopFlipping();
                        AutoFlipTask.setForward(true);
                        startFlipping();
                    }
                });

                backwardButton.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        if (!((Button) e.widget).getSelection())
                            return;
                        stopFlipping();
                        AutoFlipTask.setForward(false);
                        startFlipping();
                    }
                });

                group.pack();
                group.layout();
            }

            private void createFlipGroup() {
                Group group = new Group(shell, SWT.SHADOW_ETCHED_IN);
                group.setLayout(mainLayout);
                group.setLayoutData("wrap, grow");
                group.setText(SWTReader.getKprMessages().getString("flip"));

                Button pageButton = new Button(group, SWT.RADIO);
                pageButton.setText(SWTReader.getKprMessages().getString("page"));
                pageButton.setSelection(true);
                // Matches the preselected page button; unlike the static direction and delay,
                // flipByPage belongs to this dialog.
                flipByPage = true;
                pageButton.setLayoutData("wrap");
                pageButton.pack();
                pageButton.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        if (!((Button) e.widget).getSelection())
                            return;
                        // stopFlipping picks the task to stop from flipByPage, so it must run
                        // before the flag changes.
                        stopFlipping();
                        flipByPage = true;
                        startFlipping();
                    }
                });

                // The image option is offered only when the current skin is not the paperwhite
                // profile; otherwise page flipping is the only choice.
                if (PreviewerComposite.skin != DeviceProfiles.paperwhiteProfile) {
                    Button imageButton = new Button(group, SWT.RADIO);
                    imageButton.setText(SWTReader.getKprMessages().getString("image"));
                    imageButton.pack();
                    imageButton.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {
                            if (!((Button) e.widget).getSelection())
                                return;
                            stopFlipping();
                            // Set only after the page task has been stopped, for the same reason
                            // as in the page listener.
                            flipByPage = false;
                            startFlipping();
                        }
                    });
                }

                group.pack();
                group.layout();
            }

            private void createPlayButton() {
                playButton = new Button(shell, SWT.PUSH);
                playButton.setImage(SwtUtils.loadImage("images/PlayPressed.png", playButton.getDisplay()));
                playButton.setLayoutData("wrap, grow, span 2");

                // Each open starts paused, matching the play image set above.
                playing = false;
                // As the default button, it receives Enter in the dialog through
                // widgetDefaultSelected, which toggles just as a click does.
                shell.setDefaultButton(playButton);
                playButton.addSelectionListener(new SelectionListener() {

                    /** {@inheritDoc} */
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // The image shows the action the next press will take: pause while playing
                        // and play while paused.
                        if (!playing) {
                            // starting to play
                            playing = true;
                            playButton.setImage(SwtUtils.loadImage("images/PausePressed.png",
                                    playButton.getDisplay()));
                            startFlipping();
                        } else {
                            playing = false;
                            playButton.setImage(SwtUtils.loadImage("images/PlayPressed.png",
                                    playButton.getDisplay()));
                            stopFlipping();
                        }
                    }

                    /** {@inheritDoc} */
                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                        widgetSelected(e);
                    }

                });
            }
        }.openPositioned(reader.getShell(), true, false);

    }

    /**
     * Close this dialog.
     */
    public void close() {
        // Disposing fires the dispose listener, which stops flipping; a dialog that was never
        // opened or is already closed is left alone.
        if (null != shell && !shell.isDisposed()) {
            shell.dispose();
        }
    }

    /**
     * Only puts the state and image back to play and stops no task; AutoFlipTask.finish asks the
     * reader's selection manager to reset the play button after a task has reached the end.
     */
    void resetPlayButton() {
        playing = false;
        playButton.setImage(SwtUtils.loadImage("images/PlayPressed.png", playButton.getDisplay()));
    }

    /**
     * Only the task of the kind flipByPage names is stopped; a null field means no task of that
     * kind has been started yet.
     */
    private void stopFlipping() {
        if (flipByPage) {
            if (pageFlipTask != null) {
                pageFlipTask.stop();
            }
        } else {
            if (imageFlipTask != null) {
                imageFlipTask.stop();
            }
        }
    }

    /**
     * Each call builds a new task on a new thread, so the previous task must be stopped first, as
     * the listeners do through stopFlipping.
     */
    private void startFlipping() {
        if (!playing)
            return;

        if (flipByPage) {
            // The metrics flag records the mode: 0 for page flipping and 1 for image flipping.
            MetricsReporter.setAutoFlipFlag(0);
            pageFlipTask = new PageFlipTask(reader);
            pageFlipTask.start();
        } else {
            MetricsReporter.setAutoFlipFlag(1);
            imageFlipTask = new ImageFlipTask(reader);
            imageFlipTask.start();
        }
    }
}
