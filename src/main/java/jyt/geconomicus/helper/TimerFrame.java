/*
 * Shows a countdown clock in a window that opens full screen, with a background thread that counts
 * down and plays a sound when the count reaches zero. A click on the panel either hits one of the
 * four icons drawn along the bottom (full-screen toggle, reset, theme swap, set duration) or,
 * anywhere else, starts or pauses the count. The Swing side and the clock thread share the state
 * reference, the end moment, the remaining seconds and a semaphore. Starting sets an end moment
 * and releases the semaphore, and the thread then polls every 50 ms until the state leaves ACTIVE.
 * Icons and the font load once in a static block, and a failure there makes the constructor throw.
 */
package jyt.geconomicus.helper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TimerFrame extends JFrame {

	// Inner classes

	public enum Icon {
		FULLSCREEN,
		RESET_TIMER,
		SET_TIMER,
		BULB,
	}

	public enum State {
		INACTIVE,
		ACTIVE,
		CLOSED,
	}

	public enum Theme {

		/**
		 * WHITE paints a black background with white text and uses the "white" icon files, while
		 * BLACK does the reverse.
		 */
		WHITE (Color.BLACK, Color.WHITE, "white"),
		BLACK (Color.WHITE, Color.BLACK, "black");

		private Color background;
		private Color foreground;
		private String imageSuffix;

		Theme (Color pBackground, Color pForeground, String pImageSuffix) {
			background = pBackground;
			foreground = pForeground;
			imageSuffix = pImageSuffix;
		}
	}

	// Instance attributes

	private int mSetSeconds						=						300;

	/**
	 * Seconds left on the count, written by the clock thread and by reset and set, and read when
	 * painting.
	 */
	private AtomicInteger mSeconds				=						new AtomicInteger (300);

	private AtomicReference<State> mState		=						new AtomicReference<State> (State.INACTIVE);
	/**
	 * Wall-clock milliseconds at which the count reaches zero, set by startTimer. The value -1
	 * makes the clock thread restore the set duration and leave its round.
	 */
	private long mEndMoment						=						-1;

	/**
	 * True while the clock thread is inside a round. resetTimer waits for it to turn false, and
	 * painting hides the set-timer icon while it is true.
	 */
	private AtomicBoolean mTimerRunning			=						new AtomicBoolean (false);

	/**
	 * Starts with no permits, so the clock thread blocks until the first start. startTimer and
	 * window closing each release one, and the thread takes one per round.
	 */
	private Semaphore mActivateSem				=						new Semaphore (0);

	private HelperUI mHelperUI;
	private TimerPanel mTimerPanel;
	
	private Theme mTheme						=						Theme.BLACK;

	// Class attributes

	private static final int BUTTONS_SPACING = 10;

	/**
	 * Filled only by the static block, so when loading succeeded every theme has all four icons.
	 */
	private static final Map<Theme, Map<Icon, BufferedImage>> sIcons = new HashMap<Theme, Map<Icon, BufferedImage>> ();

	private static Throwable sClassLoadingErrors = null;
	private static Font sDefaultFont = null;

	static {
		// Loading errors are kept and reported when a frame is created
		try {
			// Each theme's suffix picks its files, e.g. BLACK reads "/images/bulb-black.png".
			for ( Theme theme : Theme.values ()) {
				Map<Icon, BufferedImage> iconMap = new HashMap<Icon, BufferedImage> ();
				iconMap.put (Icon.FULLSCREEN, ImageIO.read (TimerFrame.class.getResourceAsStream ("/images/fullscreen-" + theme.imageSuffix + ".png")));
				iconMap.put (Icon.RESET_TIMER, ImageIO.read (TimerFrame.class.getResourceAsStream ("/images/resettimer-" + theme.imageSuffix + ".png")));
				iconMap.put (Icon.SET_TIMER, ImageIO.read (TimerFrame.class.getResourceAsStream ("/images/settimer-" + theme.imageSuffix + ".png")));
				iconMap.put (Icon.BULB, ImageIO.read (TimerFrame.class.getResourceAsStream ("/images/bulb-" + theme.imageSuffix + ".png")));
				sIcons.put (theme, iconMap);
			}
			sDefaultFont = Font.createFont (Font.TRUETYPE_FONT, TimerFrame.class.getResourceAsStream ("/fonts/latin-modern.otf"));
		} catch (IOException | FontFormatException ex) {
			// The stored error is turned into a MissignResourceException by the constructor.
			sClassLoadingErrors = ex;
		}
	}

	// Classe privée

	private class TimerPanel extends JPanel {

		public TimerPanel () {
			addComponentListener (new ComponentAdapter () {
						@Override
						public void componentResized (ComponentEvent e) {
							super.componentResized (e);
							chooseFontSize ();
							repaint ();
						}
			});
		}


		@Override
		protected void paintComponent (Graphics g) {
			super.paintComponent (g);
			// Fills the whole panel with the theme background, draws the set duration small at the
			// top-left, then draws the running count in the fitted font at the point chosen by
			// chooseFontSize.
			g.setColor (TimerFrame.this.mTheme.background);
			g.fillRect (0, 0, getWidth (), getHeight ());
			g.setColor (TimerFrame.this.mTheme.foreground);
			g.setFont (TimerFrame.sDefaultFont.deriveFont (20f));
			g.drawString (getStringForSeconds (TimerFrame.this.mSetSeconds), 10, 30);
			g.setFont (mCurrentFont);
			g.drawString (getStringForSeconds (TimerFrame.this.mSeconds.get ()), mCurrentPoint.x, mCurrentPoint.y);
			BufferedImage icon2FullScreen = TimerFrame.sIcons.get (TimerFrame.this.mTheme).get (Icon.FULLSCREEN);
			BufferedImage iconResetTimer = TimerFrame.sIcons.get (TimerFrame.this.mTheme).get (Icon.RESET_TIMER);
			BufferedImage iconSetTimer = TimerFrame.sIcons.get (TimerFrame.this.mTheme).get (Icon.SET_TIMER);
			BufferedImage iconBulb = TimerFrame.sIcons.get (TimerFrame.this.mTheme).get (Icon.BULB);
			// The full-screen icon sits in the bottom-right corner, inset by BUTTONS_SPACING. The
			// other icons share its top edge and run left to right from x = 10, e.g. with 48-pixel
			// icons: reset at 10, bulb at 68, set timer at 126.
			g.drawImage (icon2FullScreen, getWidth () - icon2FullScreen.getWidth () - BUTTONS_SPACING, getHeight () - icon2FullScreen.getHeight () - BUTTONS_SPACING, null);
			int x = BUTTONS_SPACING;
			g.drawImage (iconResetTimer, x, getHeight () - icon2FullScreen.getHeight () - BUTTONS_SPACING, null);
			x += iconResetTimer.getWidth () + BUTTONS_SPACING;
			g.drawImage (iconBulb, x, getHeight () - icon2FullScreen.getHeight () - BUTTONS_SPACING, null);
			x += iconBulb.getWidth () + BUTTONS_SPACING;
			if (!TimerFrame.this.mTimerRunning.get ()) {
				g.drawImage (iconSetTimer, x, getHeight () - icon2FullScreen.getHeight () - BUTTONS_SPACING, null);
			}
		}

		private String getStringForSeconds (int pSeconds) {
			// Minutes are padded to two characters with a space and seconds with a zero, e.g. 305
			// gives " 5:05".
			return String.format ("%2d:%02d", pSeconds / 60, pSeconds % 60);
		}

		/**
		 * Starts at size 32 and scales in 10% steps. If 32 fits, it grows while the size still
		 * fits, then divides back once. Otherwise it shrinks while the size is still too large and
		 * stops at the first size that fits. E.g. 32 and 35.2 fit but 38.72 does not, so the
		 * result is 35.2.
		 */
		private void chooseFontSize () {
			float fontSize = 32f;

			// On utilise 2 tests, pour avoir le maximum, mais
			// en partant d'un minimum "sûr".
			float factor;
			boolean testTooLarge;

			if (TimerFrame.this.fits (fontSize, true)) {
				factor = 1.1f;
				testTooLarge = true;
			} else {
				factor = 0.9f;
				testTooLarge = false;
			}

			while (TimerFrame.this.fits (fontSize, testTooLarge)) {
				fontSize *= factor;
			}

			// After growing, step back one notch to the last size that fitted
			if (testTooLarge)
				fontSize /= factor;

			mCurrentFont = TimerFrame.sDefaultFont.deriveFont (fontSize);

			FontMetrics metrics = getFontMetrics (TimerFrame.sDefaultFont.deriveFont (fontSize));
			int stringWidth = metrics.stringWidth (TEMPLATE_STRING);
			// Centres the fixed template rather than the shown string, so the position does not
			// depend on the digits. The baseline is a quarter of the line height below the middle.
			mCurrentPoint = new Point (getWidth () / 2 - stringWidth / 2, getHeight () / 2 + metrics.getHeight () / 4);
		}
	}

	// Instance methods

	private boolean fits (float pSize, boolean pTestTooLarge) {
		// Measures the template against the frame's own size. With pTestTooLarge true it returns
		// false once the width or line height reaches the frame's width or height; with false it
		// returns the opposite answer.
		int w = getWidth ();
		int h = getHeight ();

		FontMetrics metrics = getFontMetrics (sDefaultFont.deriveFont (pSize));
		int stringWidth = metrics.stringWidth (TEMPLATE_STRING);

		if (pTestTooLarge) {
			if (stringWidth >= w)
				return false;
			if (metrics.getHeight () >= h) 
				return false;
			return true;
		} else {
			// In this mode true means too large in width or in height.
			if (stringWidth >= w)
				return true;
			if (metrics.getHeight () >= h) 
				return true;
			return false;
		}
	}

	// Classe publique

	public class MissignResourceException extends Exception {
		public MissignResourceException () {
			// Reads the static loading error, which the constructor checks is non-null before
			// throwing this.
			super ("Could not find some resource, exception " + sClassLoadingErrors.getClass ().getCanonicalName () + ", saying " + sClassLoadingErrors.getMessage ());
		}
	}

	// Instance attributes
	
	private Font mCurrentFont = sDefaultFont;
	private Point mCurrentPoint = new Point ();

	/**
	 * Used both for fitting and for centring the count.
	 */
	protected static final String TEMPLATE_STRING = "00:00";

	// Instance methods

	public TimerFrame (HelperUI pParent) throws MissignResourceException {
		super ("Timer");

		// Refuses to build when static loading failed, since painting and clicks index the icon
		// maps and derive the default font.
		if (sClassLoadingErrors != null)
			throw new MissignResourceException ();

		getContentPane ().setLayout (new BorderLayout ());
		getContentPane ().add (mTimerPanel = new TimerPanel ());

		mHelperUI = pParent;

		addWindowListener (new WindowAdapter () {
			@Override
			public void windowClosing (WindowEvent pEvent) {
				super.windowClosing (pEvent);
				// Marks the frame closed and wakes the clock thread if it waits for a start, so
				// that its outer loop ends.
				mState.set (State.CLOSED);
				mActivateSem.release ();
				mHelperUI.closedTimerFrame ();
			}
		});
		
		// The frame is not yet any device's full-screen window here, so toggleFullScreen takes its
		// branch that enters full screen.
		setUndecorated (true);

		toggleFullScreen ();

		// Each pass of the outer loop is one round: mark not running, wait for a permit, then poll
		// until the state leaves ACTIVE.
		new Thread ("Clock Thread") {
			@Override
			public void run () {
				try {
					do {
						mTimerRunning.set (false);
						repaint ();
						mActivateSem.acquire ();
						mTimerRunning.set (true);
						repaint ();
						while (true) {
							synchronized (TimerFrame.this) {
								if (!TimerFrame.State.ACTIVE.equals (mState.get ()))
									break;
							}
							long endMoment = TimerFrame.this.mEndMoment;
							// An end moment of -1 means no end is set, so the count goes back to
							// the set duration instead of being computed.
							if (endMoment == -1) {
								mSeconds.set (mSetSeconds);
								break;
							}
							// Whole seconds left, truncated: 4 999 ms left gives 4.
							int newValue = (int) (endMoment - System.currentTimeMillis ()) / 1000; 
							int oldValue = mSeconds.getAndSet (newValue);
							// Repaint and check for the end only when the whole second changes or
							// the count is already at or below zero, not on every 50 ms poll.
							if (oldValue != newValue || newValue <= 0) {
								if (newValue <= 0) {
									// Setting INACTIVE ends the round on the next poll. The count
									// stays at or below zero, so the next start resets it first.
									// The horn plays on its own thread so audio setup does not
									// hold up the poll.
									mState.set (TimerFrame.State.INACTIVE);
									new Thread () {
										@Override
										public void run () {
											try {
												Clip clip = AudioSystem.getClip ();
												AudioInputStream inputStream = AudioSystem.getAudioInputStream (TimerFrame.class.getResource ("/sounds/horn.wav"));
												// Closes the clip once it has played, so each round's line is released.
												clip.addLineListener (new LineListener () {
													@Override
													public void update (LineEvent pEvent) {
														if (LineEvent.Type.STOP.equals (pEvent.getType ()))
															clip.close ();
													}
												});
												clip.open (inputStream);
												// Clip.open has already loaded the sound data, so
												// the stream can be closed before playback.
												inputStream.close ();
												clip.start ();
											} catch (LineUnavailableException | UnsupportedAudioFileException | IOException e) {
												e.printStackTrace ();
											}
										}
									}.start ();										
								}
								mTimerPanel.repaint ();
							}
							Thread.sleep (50);
						}
					} while (!TimerFrame.State.CLOSED.equals (mState.get ()));
				} catch (InterruptedException e) {
					// Do nothing
				}
			}
		}.start ();
		
		mTimerPanel.addMouseListener (new MouseAdapter () {
			@Override
			public void mouseClicked (MouseEvent e) {
				super.mouseClicked (e);
				
				BufferedImage icon2FullScreen = TimerFrame.sIcons.get (TimerFrame.this.mTheme).get (Icon.FULLSCREEN);
				BufferedImage iconResetTimer = TimerFrame.sIcons.get (TimerFrame.this.mTheme).get (Icon.RESET_TIMER);
				BufferedImage iconSetTimer = TimerFrame.sIcons.get (TimerFrame.this.mTheme).get (Icon.SET_TIMER);
				BufferedImage iconBulb = TimerFrame.sIcons.get (TimerFrame.this.mTheme).get (Icon.BULB);
				
				// The hit boxes repeat the geometry of paintComponent and are tested in order, so
				// the full-screen box wins. Theme and set boxes are skipped while the count runs,
				// and such clicks fall through to startOrPause.
				if (e.getX () >= mTimerPanel.getWidth () - icon2FullScreen.getWidth () - TimerFrame.BUTTONS_SPACING 
						&& e.getX () <= mTimerPanel.getWidth () - TimerFrame.BUTTONS_SPACING
						&& e.getY () >= mTimerPanel.getHeight () - icon2FullScreen.getHeight () - TimerFrame.BUTTONS_SPACING
						&& e.getY () <= mTimerPanel.getHeight () - TimerFrame.BUTTONS_SPACING) {
					toggleFullScreen ();
				} else if (e.getX () >= TimerFrame.BUTTONS_SPACING
						&& e.getX () <= iconResetTimer.getWidth () + TimerFrame.BUTTONS_SPACING
						&& e.getY () >= mTimerPanel.getHeight () - iconResetTimer.getHeight () - TimerFrame.BUTTONS_SPACING
						&& e.getY () <= mTimerPanel.getHeight () - TimerFrame.BUTTONS_SPACING) {
					resetTimer ();
				} else if (!State.ACTIVE.equals (mState.get ())
						&& e.getX () >= iconResetTimer.getWidth () + TimerFrame.BUTTONS_SPACING * 2
						&& e.getX () <= iconResetTimer.getWidth () + TimerFrame.BUTTONS_SPACING * 2 + iconBulb.getWidth ()
						&& e.getY () >= mTimerPanel.getHeight () - iconBulb.getHeight () - TimerFrame.BUTTONS_SPACING
						&& e.getY () <= mTimerPanel.getHeight () - TimerFrame.BUTTONS_SPACING) {
					mTheme = Theme.WHITE.equals (mTheme) ? Theme.BLACK : Theme.WHITE;
					repaint ();
				} else if (!State.ACTIVE.equals (mState.get ())
						&& e.getX () >= iconResetTimer.getWidth () + iconBulb.getWidth () + TimerFrame.BUTTONS_SPACING * 3
						&& e.getX () <= iconResetTimer.getWidth () + iconBulb.getWidth () + TimerFrame.BUTTONS_SPACING * 3 + iconSetTimer.getWidth ()
						&& e.getY () >= mTimerPanel.getHeight () - iconSetTimer.getHeight () - TimerFrame.BUTTONS_SPACING
						&& e.getY () <= mTimerPanel.getHeight () - TimerFrame.BUTTONS_SPACING) {
					// Accepts "m:s" ("2:30" gives 150), a minute count ending in "m" ("5m" gives
					// 300), or seconds with or without "s" ("90s" gives 90). Input that does not
					// parse shows an error and leaves the duration unchanged, and cancelling does
					// nothing.
					String res = JOptionPane.showInputDialog (TimerFrame.this, UIMessages.getString ("TimerFrame.Dialog.MessageNewNumberSeconds"), mSetSeconds);
					if (res != null) {
						res = res.trim ();
						try {
							if (res.contains (":")) {
								int minutes = Integer.valueOf (res.substring (0, res.indexOf (':')));
								int seconds = Integer.valueOf (res.substring (res.indexOf (':') + 1));
								setSetSeconds (minutes * 60 + seconds);
							} else {
								if (res.endsWith ("m")) {
									res = res.substring(0, res.length () - 1);
									setSetSeconds (Integer.valueOf (res.trim ()) * 60);
								} else {
									if (res.endsWith ("s")) {
										res = res.substring(0, res.length () - 1);
									}
									setSetSeconds (Integer.valueOf (res.trim ()));
								}
							}
						} catch (NumberFormatException ex) {
							JOptionPane.showMessageDialog (
									TimerFrame.this, 
									UIMessages.getString ("TimerFrame.Error.Message.FormatNewNumberSeconds"), 
									UIMessages.getString ("TimerFrame.Error.Title.CouldNotSetTimer"), 
									JOptionPane.ERROR_MESSAGE);
						}
					}
				} else {
					startOrPause ();
				}
			}
		});
	}

	/**
	 * Uses the first screen whose default configuration differs from the default screen's, so with
	 * two monitors the timer goes to the non-default one. With a single monitor it falls back to
	 * the default screen.
	 */
	protected void toggleFullScreen () {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment ();
		GraphicsConfiguration defaultScreen = ge.getDefaultScreenDevice ().getDefaultConfiguration ();
		GraphicsDevice[] allDevices = ge.getScreenDevices ();
		GraphicsDevice useDevice = null;
		for (GraphicsDevice graphicsDevice : allDevices) {
			if (graphicsDevice.getDefaultConfiguration () != defaultScreen) {
				useDevice = graphicsDevice;
				break;
			}
		}
		if (useDevice == null) {
			useDevice = defaultScreen.getDevice ();
		}
		// Already full screen on that device: it switches to a decorated, resizable window placed
		// 10 px in from the device's corner and 100 px smaller in each dimension. Otherwise it
		// switches to an undecorated window covering the device. dispose comes first because
		// decoration can only change while the frame is not displayable.
		if (useDevice.getFullScreenWindow () == this) {
			setVisible (false);
			dispose ();
			setUndecorated (false);
			pack ();
			useDevice.setFullScreenWindow (null);
			setResizable (true);
			Rectangle b = useDevice.getDefaultConfiguration ().getBounds ();
			setBounds (b.x + 10, b.y + 10, b.width - 100, b.height - 100);
			setVisible (true);
		} else {
			setVisible (false);
			dispose ();
			setUndecorated (true);
			pack ();			
			setResizable (false);
			setBounds (useDevice.getDefaultConfiguration ().getBounds ());
			useDevice.setFullScreenWindow (this);
			setVisible (true);
		}
	}

	/**
	 * In the CLOSED state neither branch applies, so the click has no effect.
	 */
	public void startOrPause () {
		if (State.ACTIVE.equals (mState.get ())) {
			pauseTimer ();
		} else if (State.INACTIVE.equals (mState.get ())) {
			startTimer ();
		}
	}

	/**
	 * A finished count is first restored to the set duration. The end moment comes from the
	 * seconds left, so resuming after a pause continues from where it stopped: 125 s left gives
	 * now + 125 000 ms.
	 */
	private void startTimer () {
		if (mSeconds.get () <= 0) {
			resetTimer ();
		}
		mEndMoment = System.currentTimeMillis () + mSeconds.get () * 1000;
		mState.set (State.ACTIVE);
		mActivateSem.release ();
		repaint ();
	}

	/**
	 * The clock thread notices within one 50 ms poll and goes back to waiting, and the seconds
	 * left are kept for the next start.
	 */
	private void pauseTimer () {
		mState.set (State.INACTIVE);
		repaint ();
	}

	/**
	 * Blocks the caller, polling every 100 ms, until the clock thread has left its round, so the
	 * thread cannot overwrite the count after the reset.
	 */
	public void resetTimer () {
		mState.set (State.INACTIVE);
		while (mTimerRunning.get ()) {
			try {
				Thread.sleep (100);
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
		mSeconds.set (mSetSeconds);
		repaint ();
	}

	/**
	 * Replaces both the duration and the count left, without changing the state.
	 */
	public void setSetSeconds (int pSetSeconds) {
		mSetSeconds = pSetSeconds;
		mSeconds.set (mSetSeconds);
		repaint ();
	}
}
