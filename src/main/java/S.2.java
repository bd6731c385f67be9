import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
	public static Display display;
	private static d canvas;

	public S() {
		display = Display.getDisplay(this);
		try {
			canvas = new d(this);
			d.a_19.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void startApp() {
		System.gc();
		try {
			Thread.sleep(900);
		} catch (Exception e) {
		}
		display.setCurrent(canvas);
		d.a_17 = false;
	}

	public final void pauseApp() {
		canvas.hideNotify();
		notifyPaused();
		d.a_17 = true;
	}

	public final void destroyApp(boolean unconditional) {
		// Skipped when the constructor failed before the canvas was created, or when destroyApp
		// runs again.
		if (canvas != null) {
			d.a();
		}
		canvas = null;
		// Null only after an earlier destroyApp call cleared it below.
		if (display != null) {
			display.setCurrent(null);
		}
		display = null;
		notifyDestroyed();
	}
}
