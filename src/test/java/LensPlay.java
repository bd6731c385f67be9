import java.util.concurrent.Callable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Plays the lens scene (gameState 7) of make_data.py's scene_lens, saved as scene 5, for the lens
 * tests. Parts: 0 holds the miss comment, 1 the cat, 2 and 3 the thief (body, bag), 4 the car.
 */
final class LensPlay {
    static final int CAT = 1, THIEF = 2, BAG = 3, CAR = 4;

    /** Starts the phone with scene 5 saved, chooses Continue and waits for the lens scene's intro. */
    static void startAtIntro() {
        Phone.start(new byte[] {1, 0, 0, 5, 8, 100, 1});
        if (!Phone.until(() -> Phone.screenShown() == 0, 15000)) {
            throw new AssertionError("no main menu");
        }
        Phone.wait(1000);
        Phone.key(Phone.FIRE);
        if (!Phone.until(() -> i("sceneType") == 7 && i("lensPhase") == 0, 15000)) {
            throw new AssertionError("the lens scene did not start");
        }
        Phone.wait(500);
    }

    /** Starts at the lens scene and plays through its intro to the aiming mode. */
    static void startAiming() {
        startAtIntro();
        untilMode(1);
    }

    /** Presses fire (the dialogue's next page) until the lens is in this mode. */
    static void untilMode(int mode) {
        for (int k = 0; k < 10 && i("lensPhase") != mode; k++) {
            Phone.key(Phone.FIRE);
            Phone.wait(200);
        }
        if (i("lensPhase") != mode) {
            throw new AssertionError("lens mode " + i("lensPhase") + ", not " + mode);
        }
    }

    static int i(String name) {
        return (Integer) Phone.field(name);
    }

    static int mode() {
        return i("lensPhase");
    }

    static int targetsLeft() {
        return i("partsLeft");
    }

    /** Kind of part n in the scene's copy of the block: 1 target, 0 other, -1 retired. */
    static int kind(int part) {
        return ((int[]) Phone.field("lensScript"))[i("partTableStart") + 9 * part + 1];
    }

    /** The screen rect of part n (x, y, w, h) as painted last, or null. */
    static int[] rect(int part) {
        int[] keys = (int[]) Phone.field("rectKeys");
        for (int s = 0; s < keys.length; s++) {
            if (keys[s] == 4000 + part) {
                return new int[] {((int[]) Phone.field("rectX"))[s], ((int[]) Phone.field("rectY"))[s],
                        ((int[]) Phone.field("rectWidth"))[s], ((int[]) Phone.field("rectHeight"))[s]};
            }
        }
        return null;
    }

    static int centreY() {
        return 149 - (i("bottomBarHeight") >> 1);
    }

    /** The text of the dialogue shown, its lines joined. */
    static String dialogue() {
        String[] lines = (String[]) Phone.field("dialogLines");
        return lines == null ? "" : String.join(" ", lines);
    }

    static boolean until(Callable<Boolean> condition, int ms) {
        return Phone.until(condition, ms);
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds a key down for ms. */
    static void hold(int code, int ms) {
        access().keyPressed(code);
        Phone.wait(ms);
        access().keyReleased(code);
        Phone.wait(150);
    }

    /** Drags the pointer from one point to another, and stays still a moment before letting go. */
    static void drag(int x1, int y1, int x2, int y2) {
        access().pointerPressed(x1, y1);
        Phone.wait(100);
        for (int s = 1; s <= 8; s++) {
            access().pointerDragged(x1 + (x2 - x1) * s / 8, y1 + (y2 - y1) * s / 8);
            Phone.wait(40);
        }
        Phone.wait(150);
        access().pointerReleased(x2, y2);
        Phone.wait(200);
    }

    /** Drags the view until the street point (x, y) sits at the circle's centre (or at a limit). */
    static void lookAt(int x, int y) {
        for (int k = 0; k < 4; k++) {
            int dx = 120 - x - i("scrollOffsetX");
            int dy = centreY() - y - i("scrollOffsetY");
            if (dx == 0 && dy == 0) {
                return;
            }
            dx = Math.max(-100, Math.min(100, dx));
            dy = Math.max(-100, Math.min(100, dy));
            if (Math.abs(dx) < 25 && Math.abs(dy) < 25) {
                dx += 40; // a short drag would be a tap: go past and come back
            }
            drag(120 - dx / 2, 130 - dy / 2, 120 + dx - dx / 2, 130 + dy - dy / 2);
        }
    }

    /**
     * After a touch the game is in touch mode, and the first key only brings the key focus back;
     * digit 0 does that and nothing else here.
     */
    static void keysAgain() {
        Phone.key(48);
    }

    /** Waits until the centre of part n is within dx/dy of the circle's centre; its rect then. */
    static int[] waitInCircle(int part, int dx, int dy, int ms) {
        int[][] found = new int[1][];
        until(() -> {
            int[] r = rect(part);
            if (r != null && Math.abs(r[0] + r[2] / 2 - 120) <= dx && Math.abs(r[1] + r[3] / 2 - centreY()) <= dy) {
                found[0] = r;
                return true;
            }
            return false;
        }, ms);
        return found[0];
    }
}
