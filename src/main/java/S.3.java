import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {

	private static d screen;
	public static Display display;

	public S() {
		display = Display.getDisplay(this);
		try {
			screen = new d(this);
			d.thread.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// overrides
	public final void startApp() {
		display.setCurrent(screen);
		d.paused = false;
	}

	// overrides
	public final void pauseApp() {
		screen.hideNotify();
		this.notifyPaused();
		d.paused = true;
	}

	// overrides
	public final void destroyApp(boolean key) {
		// Release only if construction succeeded; the fields are then cleared, so a second destroy
		// skips it.
		if (S.screen != null) {
			d.release();
		}
		S.screen = null;
		if (S.display != null) {
			S.display.setCurrent(null);
		}
		S.display = null;
		// Called last, after all cleanup.
		this.notifyDestroyed();
	}
}
