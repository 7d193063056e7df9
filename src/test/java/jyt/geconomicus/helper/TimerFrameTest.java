/*
 * Exercises TimerFrame through its window. Each test opens a fresh frame whose HelperUI parent
 * records the close callback instead of exiting. The tests drive the frame by dispatching
 * synthetic mouse clicks on the content panel's icons and centre, then read its private fields
 * (mSeconds, mState, mSetSeconds, mTheme, mCurrentFont) through reflection. Clicks and dialog
 * answers run on the event dispatch thread, while countdown results are polled from the test
 * thread with waitFor because the count advances in real time. After every test the frame receives
 * a window-closing event and is disposed.
 */
package jyt.geconomicus.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TimerFrameTest {

	private TimerFrame mFrame;
	private boolean mClosed = false;

	@Before
	public void openFrame () throws Exception {
		// The anonymous subclass replaces System.exit with a flag, so closing the frame in
		// closeFrame or closingTellsTheParent leaves the test JVM running and lets a test check
		// that the parent was told.
		mFrame = new TimerFrame (new HelperUI () {
			@Override
			public void closedTimerFrame () {
				mClosed = true;
			}
		});
		// An empty task, queued and awaited on the event thread, returns only after every event
		// queued before it has been handled.
		EventQueue.invokeAndWait (() -> { /* Do nothing */ });
	}

	@After
	public void closeFrame () {
		// WINDOW_CLOSING runs the frame's close handling, including the overridden callback,
		// before dispose releases its native resources.
		mFrame.dispatchEvent (new WindowEvent (mFrame, WindowEvent.WINDOW_CLOSING));
		mFrame.dispose ();
	}

	/**
	 * Reads a private field of the current frame by name; a misspelt name or an access failure
	 * becomes an AssertionError, so the test fails instead of erroring.
	 */
	private Object field (String pName) {
		try {
			Field field = TimerFrame.class.getDeclaredField (pName);
			field.setAccessible (true);
			return field.get (mFrame);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError (e);
		}
	}

	private int seconds () {
		return ((AtomicInteger) field ("mSeconds")).get ();
	}

	private Object state () {
		return ((AtomicReference<?>) field ("mState")).get ();
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a condition
	 * that never became true fails the test.
	 */
	private static void waitFor (BooleanSupplier pCondition) throws InterruptedException {
		for (int i = 0; i < 100 && !pCondition.getAsBoolean (); i++)
			Thread.sleep (50);
		assertTrue (pCondition.getAsBoolean ());
	}

	/**
	 * Clicks the panel at pX, or at pX from its right edge when negative, 34 px above its bottom
	 * (pBottom) or 40 px below its top: the icons' centres are 34, 92 and 150 from the left.
	 */
	private void click (int pX, boolean pBottom, boolean pWait) throws Exception {
		Component panel = mFrame.getContentPane ().getComponent (0);
		// A negative pX counts from the right edge: on a 1280 px panel, -34 gives 1246.
		int x = pX < 0 ? panel.getWidth () + pX : pX;
		int y = pBottom ? panel.getHeight () - 34 : 40;
		Runnable click = () -> panel.dispatchEvent (new MouseEvent (panel, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false));
		// Passing pWait as false queues the click without waiting, which is needed when the click
		// opens a modal dialog, since invokeAndWait would block until that dialog closed.
		if (pWait)
			EventQueue.invokeAndWait (click);
		else
			EventQueue.invokeLater (click);
	}

	private static JOptionPane shownOptionPane () {
		// Returns the pane of the first showing JDialog, taking its first content component to be
		// a JOptionPane; returns null when no dialog is showing.
		for (Window window : Window.getWindows ())
			if (window instanceof JDialog && window.isShowing ())
				return (JOptionPane) ((JDialog) window).getContentPane ().getComponent (0);
		return null;
	}

	/**
	 * Opens the set-timer dialog and answers it with pAnswer.
	 */
	private void setDuration (String pAnswer) throws Exception {
		// Does not wait, because the set-timer dialog is modal and would block the click handler
		// on the event thread.
		click (150, true, false);
		waitFor (() -> shownOptionPane () != null);
		JOptionPane pane = shownOptionPane ();
		assertEquals (UIMessages.getString ("TimerFrame.Dialog.MessageNewNumberSeconds"), pane.getMessage ());
		// Setting the input value and then OK closes the modal dialog as if the user had typed and
		// confirmed.
		EventQueue.invokeAndWait (() -> {
			pane.setInputValue (pAnswer);
			pane.setValue (JOptionPane.OK_OPTION);
		});
	}

	@Test
	public void startShowsTheFullScreenTimer () throws Exception {
		TimerFrame testFrame = mFrame;
		// main builds a second frame, which is reached through the screen's full-screen window and
		// so is told apart from the frame opened by openFrame.
		HelperUI.main (new String[0]);
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment ().getDefaultScreenDevice ();
		mFrame = (TimerFrame) device.getFullScreenWindow ();
		assertNotSame (testFrame, mFrame);
		assertTrue (mFrame.isShowing ());
		assertEquals (device.getDefaultConfiguration ().getBounds (), mFrame.getBounds ());
		assertEquals (300, seconds ());
		// The count is drawn large once the panel has its size
		waitFor (() -> ((Font) field ("mCurrentFont")).getSize2D () > 100);
		// Closing this frame would end the test JVM
		mFrame.dispose ();
		// Restoring the test's own frame lets closeFrame close it as in the other tests.
		mFrame = testFrame;
	}

	@Test
	public void countdownEndsAtZero () throws Exception {
		mFrame.setSetSeconds (2);
		// A click at x 400, 40 px below the top and away from the bottom icons, toggles start and
		// pause.
		click (400, false, true);
		assertEquals (TimerFrame.State.ACTIVE, state ());
		waitFor (() -> seconds () == 0 && state () == TimerFrame.State.INACTIVE);
	}

	@Test
	public void pauseResumesFromTheCountShown () throws Exception {
		mFrame.setSetSeconds (4);
		click (400, false, true);
		// After 1.3 s of a 4 s count at least one second has passed; the pause is then checked by
		// the count staying still for 1.1 s.
		Thread.sleep (1300);
		click (400, false, true);
		int paused = seconds ();
		assertEquals (TimerFrame.State.INACTIVE, state ());
		Thread.sleep (1100);
		assertEquals (paused, seconds ());
		click (400, false, true);
		Thread.sleep (300);
		assertTrue (seconds () < paused);
		waitFor (() -> state () == TimerFrame.State.INACTIVE);
		assertEquals (0, seconds ());
		// A start after the end begins again from the set duration
		click (400, false, true);
		// Restarting the 4 s duration leaves at least 3 right after the click.
		assertTrue (seconds () >= 3);
	}

	@Test
	public void resetIconRestoresTheSetDuration () throws Exception {
		mFrame.setSetSeconds (10);
		click (400, false, true);
		Thread.sleep (1200);
		click (34, true, true);
		assertEquals (TimerFrame.State.INACTIVE, state ());
		assertEquals (10, seconds ());
	}

	@Test
	public void setTimerIconTakesEachFormat () throws Exception {
		String[] answers = { "2:30", "5m", "45s", " 45 " };
		// 2:30 reads as minutes and seconds (150), 5m as 300 s, and both 45s and a padded 45 as
		// 45.
		int[] expected = { 150, 300, 45, 45 };
		for (int i = 0; i < answers.length; i++) {
			setDuration (answers[i]);
			EventQueue.invokeAndWait (() -> { /* Do nothing */ });
			assertEquals (expected[i], field ("mSetSeconds"));
			assertEquals (expected[i], seconds ());
		}
		// An unparsable answer shows an error dialog and keeps the previous 45.
		setDuration ("abc");
		waitFor (() -> shownOptionPane () != null);
		JOptionPane error = shownOptionPane ();
		assertEquals (JOptionPane.ERROR_MESSAGE, error.getMessageType ());
		assertEquals (UIMessages.getString ("TimerFrame.Error.Title.CouldNotSetTimer"), ((Dialog) error.getTopLevelAncestor ()).getTitle ());
		EventQueue.invokeAndWait (() -> error.setValue (JOptionPane.OK_OPTION));
		assertEquals (45, field ("mSetSeconds"));
	}

	@Test
	public void bulbSwapsThemeAndIconsWhileRunningPause () throws Exception {
		click (92, true, true);
		assertEquals (TimerFrame.Theme.WHITE, field ("mTheme"));
		click (92, true, true);
		assertEquals (TimerFrame.Theme.BLACK, field ("mTheme"));
		// With the count running, a click on the bulb is expected only to pause, leaving the theme
		// alone; likewise the set-timer icon only pauses and opens no dialog.
		click (400, false, true);
		click (92, true, true);
		assertEquals (TimerFrame.State.INACTIVE, state ());
		assertEquals (TimerFrame.Theme.BLACK, field ("mTheme"));
		click (400, false, true);
		click (150, true, true);
		assertEquals (TimerFrame.State.INACTIVE, state ());
		assertEquals (null, shownOptionPane ());
	}

	@Test
	public void fullScreenIconTogglesAWindow () throws Exception {
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment ().getDefaultScreenDevice ();
		Rectangle screen = device.getDefaultConfiguration ().getBounds ();
		// The full-screen icon sits 34 px from the right edge; windowed mode is expected to be
		// resizable and 100 px smaller than the screen in each direction.
		click (-34, true, true);
		waitFor (() -> mFrame.getWidth () == screen.width - 100);
		assertEquals (null, device.getFullScreenWindow ());
		assertTrue (mFrame.isResizable ());
		assertEquals (screen.height - 100, mFrame.getHeight ());
		EventQueue.invokeAndWait (() -> mFrame.setSize (500, 300));
		waitFor (() -> mFrame.getWidth () == 500);
		// The sleep and the empty event task let any font recalculation driven by the resize
		// finish before the font is read.
		Thread.sleep (300);
		EventQueue.invokeAndWait (() -> { /* Do nothing */ });
		// The count's font is the largest step of 10 % that fits the window
		float size = ((Font) field ("mCurrentFont")).getSize2D ();
		assertTrue (fits (size));
		assertFalse (fits (size * 1.1f));
		click (-34, true, true);
		waitFor (() -> device.getFullScreenWindow () == mFrame);
		assertFalse (mFrame.isResizable ());
	}

	/**
	 * A size fits when "00:00" is narrower than the frame and one line of text is shorter than it.
	 */
	private boolean fits (float pSize) {
		FontMetrics metrics = mFrame.getFontMetrics (((Font) field ("mCurrentFont")).deriveFont (pSize));
		return metrics.stringWidth ("00:00") < mFrame.getWidth () && metrics.getHeight () < mFrame.getHeight ();
	}

	@Test
	public void closingTellsTheParent () throws Exception {
		mFrame.dispatchEvent (new WindowEvent (mFrame, WindowEvent.WINDOW_CLOSING));
		assertTrue (mClosed);
		// assertSame holds because the states are enum constants.
		assertSame (TimerFrame.State.CLOSED, state ());
	}

	@Test
	public void messagesComeFromTheBundle () {
		assertEquals ("Could not set the timer", UIMessages.getString ("TimerFrame.Error.Title.CouldNotSetTimer"));
		// A missing key comes back wrapped in exclamation marks rather than throwing.
		assertEquals ("!TimerFrame.Missing!", UIMessages.getString ("TimerFrame.Missing"));
	}
}
