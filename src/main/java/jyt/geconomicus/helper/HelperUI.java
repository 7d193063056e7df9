package jyt.geconomicus.helper;

public class HelperUI {

	public static void main (String[] pArgs) throws TimerFrame.MissignResourceException {
		new TimerFrame (new HelperUI ());
	}

	public void closedTimerFrame () {
		// The timer is the only window and, once closed, it is only hidden, which keeps the JVM
		// alive, so closing it ends the program.
		System.exit (0);
	}
}
