/*
 * Builds the auto-flip settings window and starts or stops the background task that turns the
 * book. The direction radios and the speed scale write static state shared by every FlipTask,
 * while the page/image radios set pageMode here. The play button toggles autoFlipping and, when it
 * turns on, starts a new task for the current mode; when it turns off, it stops that task.
 * Changing a radio while playing stops the old task, updates the setting and starts a fresh one.
 * When a task runs out of pages or images, FlipTask calls resetPlayButton back on the UI thread,
 * so the button shows play again.
 */
package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.swt.FlipSettings;
import com.amazon.epub.reader.swt.ReaderController;
import com.amazon.epub.reader.swt.SWTReader;
import com.amazon.epub.reader.swt.dialog.DialogUtils;
import com.amazon.epub.reader.swt.dialog.ShellDialog;
import com.amazon.dalvilix.common.reader.KindleSkinFactory;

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
 * Settings dialog for autoflip
 * 
 */
public class AutoFlipDialog {
    /** Flag denoting if autoflip is running */
    private boolean autoFlipping = false;
    /** Button for triggering autoflipping */
    private Button playButton;
    /** Flip mode, true for page mode, false for image mode */
    private boolean pageMode;
    /** Reader controller */
    private ReaderController reader;
    /** Page flipper */
    private FlipForwardTask pageFlipper;
    /** Image flipper */
    private PageFlipTask imageFlipper;
    /** Shell */
    private Shell shell;

    /**
     * Construct a new AutoFlipDialog
     * 
     * @param reader
     *            reader controller
     */
    public AutoFlipDialog(ReaderController reader) {
        // The controller supplies the parent shell, the book view that decides whether the image
        // option appears, and the target of every flip task started here.
        this.reader = reader;
    }

    /**
     * Open dialog
     */
    public void open() {
        // Each call builds a new window with fresh controls, but the fields of this object (shell,
        // playButton, tasks, flags) are overwritten and so always refer to the latest window.
        new ShellDialog() {
            /** a layout shared by the shell and the option groups */
            MigLayout groupLayout = new MigLayout("fill, ins 0, gap 0 0");

            @Override
            protected void initContent(Shell s) {
                // Kept in the outer field so close(), resetPlayButton and the create methods below
                // can reach the window.
                shell = s;
                shell.setLayout(groupLayout);
                shell.setText(SWTReader.getKprMessages().getString("Auto_Flip"));

                // This layout replaces the one set just above, so the shell itself uses a plain
                // "fill" MigLayout.
                MigLayout layout = new MigLayout();
                shell.setLayout(layout);
                layout.setLayoutConstraints("fill");

                // Creation order fixes the grid: direction ("grow") and flip ("wrap, grow") share
                // the first row. Speed ("span 2, wrap") fills the second row, and play ("span 2")
                // fills the third.
                createDirectionGroup();

                createFlipGroup();

                createSpeedGroup();

                createPlayButton();

                shell.pack();
                shell.layout();

                // Closing the window by any means stops the running task, so the book does not
                // keep flipping with no control left to pause it.
                shell.addDisposeListener(new DisposeListener() {
                    @Override
                    public void widgetDisposed(DisposeEvent e) {
                        stopFlipping();
                    }
                });
            }

            /**
             * Creates the speed controls
             */
            private void createSpeedGroup() {
                Group speedGroup = new Group(shell, SWT.SHADOW_ETCHED_IN);
                speedGroup.setLayout(groupLayout);
                speedGroup.setLayoutData("span 2, wrap");
                speedGroup.setText(SWTReader.getKprMessages().getString("auto_flip_speed"));

                Label slowLabel = new Label(speedGroup, SWT.NONE);
                slowLabel.setText(SWTReader.getKprMessages().getString("slow"));
                slowLabel.pack();

                // The slider runs from 0 to 60 and FlipTask turns it into delay = 10000 / (10 +
                // value) with integer division. For example, 0 gives 1000, 30 gives 250 and 60
                // gives 142, so moving right flips faster.
                final Scale scale = new Scale(speedGroup, SWT.NONE);
                scale.setLayoutData("w 100");
                scale.setMaximum(60);
                // The speed is static and outlives the window, so it is reset here to match the
                // slider's starting position of 0.
                FlipTask.setSpeed(0);
                scale.setPageIncrement(20);
                scale.addListener(SWT.Selection, new Listener() {
                    @Override
                    public void handleEvent(Event e) {
                        // A running task reads the static delay on each loop pass, so a speed
                        // change takes effect from its next sleep without a restart.
                        FlipTask.setSpeed(scale.getSelection());
                    }
                });

                Label fastLabel = new Label(speedGroup, SWT.NONE);
                fastLabel.setText(SWTReader.getKprMessages().getString("fast"));
                fastLabel.pack();
            }

            /**
             * Create controls for flip direction
             */
            private void createDirectionGroup() {
                Group directionGroup = new Group(shell, SWT.SHADOW_ETCHED_IN);
                directionGroup.setLayout(groupLayout);
                directionGroup.setLayoutData("grow");
                directionGroup.setText(SWTReader.getKprMessages().getString("direction"));
                Button forwardButton = new Button(directionGroup, SWT.RADIO);
                forwardButton.setText(SWTReader.getKprMessages().getString("forward"));
                forwardButton.setLayoutData("wrap");
                forwardButton.pack();
                forwardButton.setSelection(true);
                // Direction is static too; it is reset to forward so it matches the preselected
                // radio each time the window opens.
                FlipTask.setForward(true);
                Button backwardButton = new Button(directionGroup, SWT.RADIO);
                backwardButton.setText(SWTReader.getKprMessages().getString("backward"));
                backwardButton.pack();

                forwardButton.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // SWT sends a selection event to the radio that was cleared as well as to
                        // the one that was chosen, so only the newly chosen button may restart the
                        // task.
                        if (!((Button) e.widget).getSelection())
                            return;
                        // The task is stopped before the setting changes, then restarted, so the
                        // new direction applies from the fresh task's first step.
                        stopFlipping();
                        FlipTask.setForward(true);
                        startFlipping();
                    }
                });
                backwardButton.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        if (!((Button) e.widget).getSelection())
                            return;
                        stopFlipping();
                        FlipTask.setForward(false);
                        startFlipping();
                    }
                });

                directionGroup.pack();
                directionGroup.layout();
            }

            /**
             * Create controls for flip type
             */
            private void createFlipGroup() {
                Group flipGroup = new Group(shell, SWT.SHADOW_ETCHED_IN);
                flipGroup.setLayout(groupLayout);
                flipGroup.setLayoutData("wrap, grow");
                flipGroup.setText(SWTReader.getKprMessages().getString("flip"));
                Button pageButton = new Button(flipGroup, SWT.RADIO);
                pageButton.setText(SWTReader.getKprMessages().getString("page"));
                pageButton.setSelection(true);
                // Matches the preselected page radio; the image radio may not exist at all, in
                // which case pageMode stays true.
                pageMode = true;
                pageButton.setLayoutData("wrap");
                pageButton.pack();

                pageButton.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        if (!((Button) e.widget).getSelection())
                            return;
                        // stopFlipping picks which task to stop by pageMode, so it must run before
                        // pageMode changes or the wrong task would be stopped.
                        stopFlipping();
                        pageMode = true;
                        startFlipping();
                    }
                });

                // the image option is not offered for the paperwhite profile or when the view disables it
                if (ReaderController.currentProfile != KindleSkinFactory.paperwhiteProfile 
                        && !reader.getBookView().isImageFlipDisabled()) {
                    // Created only when the profile and view allow image flipping; otherwise page
                    // mode is the only choice.
                    Button imageButton = new Button(flipGroup, SWT.RADIO);
                    imageButton.setText(SWTReader.getKprMessages().getString("image"));
                    imageButton.pack();
                    imageButton.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            if (!((Button) e.widget).getSelection())
                                return;
                            stopFlipping();
                            // With pageMode false, startFlipping sets flip mode 1 and starts a
                            // PageFlipTask, which steps through the view's image positions.
                            pageMode = false;
                            startFlipping();
                        }
                    });
                }
                flipGroup.pack();
                flipGroup.layout();
            }

            /**
             * Create play button
             */
            private void createPlayButton() {
                playButton = new Button(shell, SWT.PUSH);
                playButton.setImage(DialogUtils.loadImage("images/PlayPressed.png", playButton.getDisplay()));
                playButton.setLayoutData("wrap, grow, span 2");
                // Each new window starts stopped, matching the play image set just above.
                autoFlipping = false;
                // As the default button, Enter activates it; widgetDefaultSelected forwards to
                // widgetSelected, so Enter toggles play and pause the same way a click does.
                shell.setDefaultButton(playButton);

                playButton.addSelectionListener(new SelectionListener() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        if (!autoFlipping) {
                            autoFlipping = true;
                            playButton.setImage(DialogUtils.loadImage("images/PausePressed.png", playButton.getDisplay()));
                            // The flag must be set before startFlipping, which returns at once
                            // while autoFlipping is false.
                            startFlipping();

                        } else {
                            autoFlipping = false;
                            playButton.setImage(DialogUtils.loadImage("images/PlayPressed.png", playButton.getDisplay()));
                            stopFlipping();
                        }

                    }

                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                        widgetSelected(e);
                    }
                });
            }
        }.openWithOptions(reader.getShell(), true, false);
    }

    /**
     * Closes current shell
     */
    public void close() {
        // Safe to call before open() has run or after the window is already gone, because both
        // cases are checked.
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
    }

    /**
     * Reset play button to not triggered state
     */
    void resetPlayButton() {
        // Runs on the UI thread after a task ended by reaching its limit, so the next click starts
        // a new task instead of trying to stop a finished one.
        autoFlipping = false;
        playButton.setImage(DialogUtils.loadImage("images/PlayPressed.png", playButton.getDisplay()));
    }
    
    /**
     *  Stop any active flipping task
     */
    private void stopFlipping() {
        // Only the task of the current mode is stopped. Stopping only clears the task's running
        // flag; its thread exits after its current sleep, and a step it already queued to the UI
        // skips itself.
        if (pageMode) {
            if (pageFlipper != null) {
                pageFlipper.stop();
            }
        } else if (imageFlipper != null) {
            imageFlipper.stop();
        }
    }

    /**
     * Start a flipping task
     */
    private void startFlipping() {
        // The radio handlers call this too, so while paused a changed setting is just stored and
        // nothing starts.
        if (!autoFlipping) {
            return;
        }
        if (pageMode) {
            // Flip mode 0 goes with page flipping and 1 with image flipping; a new task and thread
            // are created for every start.
            FlipSettings.setFlipMode(0);
            pageFlipper = new FlipForwardTask(reader);
            pageFlipper.start();
        } else {
            FlipSettings.setFlipMode(1);
            imageFlipper = new PageFlipTask(reader);
            imageFlipper.start();
        }
    }

}
