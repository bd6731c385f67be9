import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
    private static d canvas;
    private static Display display;

    public S() {
        display = Display.getDisplay(this);
        // Exceptions are only printed, so the MIDlet still constructs even when canvas creation
        // fails.
        try {
            canvas = new d(this);
            d.a_21.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void startApp() {
        display.setCurrent(canvas);
        d.a_19 = false;
    }

    @Override
    public final void pauseApp() {
        canvas.hideNotify();
        notifyPaused();
        d.a_19 = true;
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        // The constructor may have failed and left canvas null, so d.a() runs only when it exists.
        if (canvas != null) {
            d.a();
        }
        canvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;

        notifyDestroyed();
    }
}
