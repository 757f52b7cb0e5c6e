/*
 * Builds the auto-flip window and drives the flip timers from it. The Direction radios set the
 * shared forward/backward flag in FlipTimer, the Flip radios choose the page or image timer
 * through pageMode, the scale sets the shared delay, and the play button toggles flipping. Each
 * control change stops the timer of the current mode before changing state, then calls
 * startCurrentTimer, which creates and starts a new timer only while flipping is true. Disposing
 * the window stops the running timer.
 */
package com.amazon.epub.reader.autoflip;

import com.amazon.epub.reader.view.PreviewPane;
import com.amazon.epub.reader.toolbar.ShellDialog;
import com.amazon.epub.reader.toolbar.UiUtils;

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
	private Button playButton;
	private PreviewPane reader;
	/**
	 * True between a play press and the next pause; while it is false startCurrentTimer does
	 * nothing, so changes made while paused start no timer.
	 */
	private boolean flipping = false;
	/**
	 * Picks which timer field stopCurrentTimer and startCurrentTimer use: pageTimer when true,
	 * imageTimer when false.
	 */
	private boolean pageMode;
	/**
	 * Only the latest timer of each kind is kept; every start replaces the reference with a new
	 * timer.
	 */
	private PageFlipTimer pageTimer;
	private ImageFlipTimer imageTimer;

	public AutoFlipDialog(PreviewPane reader) {
		this.reader = reader;
	}

	public void open() {
		new ShellDialog() {
			MigLayout panelLayout = new MigLayout("fill, ins 0, gap 0 0");

			@Override
			protected void buildContent(Shell contentShell) {

				// The outer fields are set here because close, the timer helpers and
				// resetPlayButton use the shell and button after this method returns.
				AutoFlipDialog.this.shell = contentShell;
				AutoFlipDialog.this.shell.setLayout(panelLayout);
				AutoFlipDialog.this.shell.setText("Auto Flip");
				MigLayout topLayout = new MigLayout();
				AutoFlipDialog.this.shell.setLayout(topLayout);
				topLayout.setLayoutConstraints("fill");
				
				buildDirectionGroup();
				buildFlipGroup();
				buildSpeedGroup();
				buildPlayButton();

				AutoFlipDialog.this.shell.pack();
				AutoFlipDialog.this.shell.layout();

				// Stopping on dispose keeps the timer thread from flipping the reader after the
				// window is gone.
				AutoFlipDialog.this.shell.addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						stopCurrentTimer();
					}
				});
			}

			private void buildSpeedGroup() {
				Group grpSpeed = new Group(AutoFlipDialog.this.shell, SWT.SHADOW_ETCHED_IN);
				grpSpeed.setLayout(panelLayout);
				grpSpeed.setLayoutData("span 2, wrap");
				grpSpeed.setText("Auto Flip Speed");
				Label slowTxt = new Label(grpSpeed, SWT.NONE);
				slowTxt.setText("Slow");
				slowTxt.pack();
				final Scale sk = new Scale(grpSpeed, SWT.NONE);
				sk.setLayoutData("w 100");
				// With SWT's default minimum of 0 the scale runs 0..60; setDelay turns a value s
				// into 10000 / (10 + s) ms, so 0 gives 1000 ms and 60 gives 142 ms, which is why
				// the left label reads Slow.
				sk.setMaximum(60);
				// Matches the scale's starting value 0, so the delay is 1000 ms until the slider
				// is moved.
				FlipTimer.setDelay(0);
				sk.setPageIncrement(20);
				sk.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						// The delay is static and each running timer passes it to its sleep on
						// every loop, so a speed change needs no restart.
						FlipTimer.setDelay(sk.getSelection());
					}
				});
				Label fastTxt = new Label(grpSpeed, SWT.NONE);
				fastTxt.setText("Fast");
				fastTxt.pack();
			}

			private void buildDirectionGroup() {
				Group group = new Group(AutoFlipDialog.this.shell, SWT.SHADOW_ETCHED_IN);
				group.setLayout(panelLayout);
				group.setLayoutData("grow");
				group.setText("Direction");
				Button rightButton = new Button(group, SWT.RADIO);
				rightButton.setText("Forward");
				rightButton.setLayoutData("wrap");
				rightButton.pack();
				rightButton.setSelection(true);
				// Syncs the shared direction flag with the preselected Forward radio; with the
				// flag true FlipTimer calls flipPage.
				FlipTimer.setPageFlip(true);

				Button leftButton = new Button(group, SWT.RADIO);
				leftButton.setText("Backward");
				leftButton.pack();

				rightButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// SWT sends a selection event to the radio being cleared as well as to the
						// one being set; this skips the cleared one so the restart happens once.
						if (!((Button) e.widget).getSelection())
							return;
						// The timer is replaced so flips in the new direction come from a fresh
						// loop; while paused, startCurrentTimer returns at once.
						stopCurrentTimer();
						FlipTimer.setPageFlip(true);
						startCurrentTimer();
					}
				});
				leftButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						if (!((Button) e.widget).getSelection())
							return;
						stopCurrentTimer();
						FlipTimer.setPageFlip(false);
						startCurrentTimer();

					}
				});
				group.pack();
				group.layout();
			}

			private void buildFlipGroup() {
				Group group = new Group(AutoFlipDialog.this.shell, SWT.SHADOW_ETCHED_IN);
				group.setLayout(panelLayout);
				group.setLayoutData("wrap, grow");
				group.setText("Flip");
				Button pageButton = new Button(group, SWT.RADIO);
				pageButton.setText("Page");
				pageButton.setSelection(true);
				// Keeps pageMode in step with the preselected Page radio.
				pageMode = true;
				pageButton.setLayoutData("wrap");
				pageButton.pack();
				Button imgButton = new Button(group, SWT.RADIO);
				imgButton.setText("Image");
				imgButton.pack();

				pageButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						if (!((Button) e.widget).getSelection())
							return;
						// The stop must come before pageMode changes, because stopCurrentTimer
						// picks its timer by pageMode; in the other order the old timer would keep
						// running.
						stopCurrentTimer();
						pageMode = true;
						startCurrentTimer();
					}
				});
				imgButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						if (!((Button) e.widget).getSelection())
							return;
						stopCurrentTimer();
						pageMode = false;
						startCurrentTimer();
					}
				});
				group.pack();
				group.layout();
			}

			private void buildPlayButton() {
				playButton = new Button(AutoFlipDialog.this.shell, SWT.PUSH);
				playButton.setImage(UiUtils.loadImage("images/PlayPressed.png",
						playButton.getDisplay()));
				playButton.setLayoutData("wrap, grow, span 2");
				flipping = false;
				// As the shell's default button, play/pause also reacts to the default-selection
				// key in the window.
				AutoFlipDialog.this.shell.setDefaultButton(playButton);

				playButton.addSelectionListener(new SelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Toggles between playing and paused; the icon shows the action the next
						// press takes, pause while flipping.
						if (!flipping) {
							flipping = true;
							playButton.setImage(UiUtils.loadImage(
									"images/PausePressed.png",
									playButton.getDisplay()));
							startCurrentTimer();
						} else {
							flipping = false;
							playButton.setImage(UiUtils.loadImage(
									"images/PlayPressed.png",
									playButton.getDisplay()));
							stopCurrentTimer();
						}
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
						// Default selection toggles exactly like a click.
						widgetSelected(e);

					}
				});
			}

		}.showPositioned(reader.getShell(), true, false);
	}

	public void close() {
		// The guard allows close before open or after the user has already closed the window.
		if(shell != null && !shell.isDisposed()) {
			shell.dispose();
		}
	}

	/**
	 * Resets only the flag and the icon; any running timer is left as it is.
	 */
	void resetPlayButton() {
		flipping = false;
		playButton.setImage(UiUtils.loadImage("images/PlayPressed.png",
				playButton.getDisplay()));
	}

	private void stopCurrentTimer() {
		// Stopping only clears the timer's running flag; its thread ends after its current sleep,
		// and queued flips check the flag before acting.
		if (pageMode) {
			if (pageTimer != null)
				pageTimer.stop();
		} else {
			if (imageTimer != null)
				imageTimer.stop();
		}
	}

	private void startCurrentTimer() {
		// Mode and direction changes call this too; the guard keeps them from starting flips while
		// paused.
		if (!flipping)
			return;

		if (pageMode) {
			// A new timer is needed each time because a stopped FlipTimer's running flag is never
			// set back to true.
			pageTimer = new PageFlipTimer(reader);
			pageTimer.start();
		} else {
			imageTimer = new ImageFlipTimer(reader);
			imageTimer.start();
		}
	}
}
