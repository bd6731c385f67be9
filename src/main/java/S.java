/*
 * Builds the game canvas and starts its thread once at construction, shows the canvas on start,
 * and on pause or destroy notifies the canvas and platform while keeping the shared hidden flag in
 * step.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
    private static GameScreen canvas;
    public static Display display;

    public S() {
        display = Display.getDisplay(this);
        try {
            canvas = new GameScreen(this);
            GameScreen.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void startApp() {
        display.setCurrent(canvas);
        // Cleared once the canvas is current again; pauseApp sets it back to true.
        GameScreen.canvasHidden = false;
    }

    @Override
    public final void pauseApp() {
        // The canvas is told it is hidden before the platform learns of the pause.
        canvas.hideNotify();
        notifyPaused();
        GameScreen.canvasHidden = true;
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        // The constructor may have failed and left canvas null, so shutdown() runs only when it exists.
        if (canvas != null) {
            GameScreen.shutdown();
        }
        canvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;

        // Reports the destroyed state to the platform after cleanup finishes.
        notifyDestroyed();
    }
}
