import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * What the puzzle tests need beyond Phone's key and tap: a drag (press, moves, release) and a key
 * held for a while, and the records that begin the game at the puzzle (scene 4) via Continue. Run as a program
 * it plays a script as Phone does, with "drag X1 Y1 X2 Y2", "hold CODE MS" and "field NAME" too;
 * a first word "continue" starts with the saved game at the puzzle.
 */
final class PuzzleHand {
    private PuzzleHand() {
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The records of a game saved at the puzzle, scene 4 of episode 8, rating 100, hints on. */
    static Map<String, byte[]> savedAtPuzzle() {
        Map<String, byte[]> records = new HashMap<String, byte[]>();
        records.put("ropt", new byte[] {1, 0, 0, 4, 8, 100, 1});
        return records;
    }

    /** Starts with these records, waits for the main menu, chooses Continue and waits for the puzzle. */
    static void continueGame(Map<String, byte[]> records) {
        Phone.start(records);
        Phone.until(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Phone.screenShown() == 0;
            }
        }, 20000);
        Phone.wait(1000);
        Phone.key(Phone.FIRE);
        Phone.until(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return ((Integer) Phone.field("sceneType")) == 8 && !(Boolean) Phone.field("sceneStarting");
            }
        }, 20000);
        Phone.wait(1500);
    }

    /** Dismisses the intro text and waits until the tray is in and takes input. */
    static void skipIntro() {
        Phone.key(Phone.FIRE);
        Phone.until(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return ((Integer) Phone.field("puzzlePhase")) == 1 && ((Integer) Phone.field("panelReveal")) == 300;
            }
        }, 10000);
        Phone.wait(500);
    }

    /** Presses at (x1, y1), holds there ms, moves in steps to (x2, y2), holds again and releases. */
    static void drag(int x1, int y1, int x2, int y2, int ms) {
        access().pointerPressed(x1, y1);
        Phone.wait(ms);
        for (int i = 1; i <= 10; i++) {
            access().pointerDragged(x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
            Phone.wait(40);
        }
        Phone.wait(ms);
        access().pointerReleased(x2, y2);
        Phone.wait(400);
    }

    static void hold(int code, int ms) {
        access().keyPressed(code);
        Phone.wait(ms);
        access().keyReleased(code);
        Phone.wait(250);
    }

    /** Taps a tray piece until it stands upright. */
    static void upright(int piece) {
        for (int i = 0; i < 4 && turns()[piece] != 0; i++) {
            int[] at = trayCentre(piece);
            Phone.tap(at[0], at[1]);
            Phone.wait(200);
        }
    }

    /** Moves the lifted piece with the arrow keys until it is within 6 px of (x, y). */
    static void steer(int x, int y) {
        for (int i = 0; i < 80; i++) {
            int cx = (Integer) Phone.field("gameCursorX");
            int cy = (Integer) Phone.field("gameCursorY");
            if (Math.abs(cx - x) <= 6 && Math.abs(cy - y) <= 6) {
                return;
            }
            hold(Math.abs(cx - x) > 6 ? (cx < x ? Phone.RIGHT : Phone.LEFT) : (cy < y ? Phone.DOWN : Phone.UP), 150);
        }
    }

    /** The rating in percent (option byte 5). */
    static int rating() {
        return ((byte[]) Phone.field("options"))[5];
    }

    /** The screen's colour at (x, y), as 0xRRGGBB. */
    static int pixel(int x, int y) {
        return Phone.screen().getRGB(x, y) & 0xFFFFFF;
    }

    /** The pieces' states: 1 in the tray, 2 lifted, 3 placed. */
    static int[] kinds() {
        return (int[]) Phone.field("kinds");
    }

    /** The pieces' quarter turns, 0 = upright. */
    static int[] turns() {
        return (int[]) Phone.field("pieceRotations");
    }

    /** The on-screen centre of a piece lying in the tray. */
    static int[] trayCentre(int piece) {
        int x = (Integer) Phone.field("trayScroll") + ((int[]) Phone.field("trayPositions"))[piece];
        return new int[] {x, (Integer) Phone.field("trayY")};
    }

    /** The on-screen centre of a piece's spot on the board. */
    static int[] spot(int piece) {
        int[] geometry = (int[]) Phone.field("geometry");
        int at = ((int[]) Phone.field("pieceOffsets"))[piece];
        int x = (Integer) Phone.field("scrollOffsetX") + ((Integer) Phone.field("sceneWidth") >> 1) + geometry[at + 1];
        int y = (Integer) Phone.field("scrollOffsetY") + ((Integer) Phone.field("sceneHeight") >> 1) + geometry[at + 2];
        return new int[] {x, y};
    }

    public static void main(String[] args) throws Exception {
        int first = 0;
        if (args.length > 0 && args[0].equals("continue")) {
            continueGame(savedAtPuzzle());
            first = 1;
        } else {
            Phone.start();
        }
        for (int a = first; a < args.length; a++) {
            String[] w = args[a].trim().split("\\s+");
            if (w[0].equals("key")) {
                Phone.key(Integer.parseInt(w[1]));
            } else if (w[0].equals("tap")) {
                Phone.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            } else if (w[0].equals("wait")) {
                Phone.wait(Integer.parseInt(w[1]));
            } else if (w[0].equals("shot")) {
                ImageIO.write(Phone.screen(), "png", new File(w[1]));
            } else if (w[0].equals("drag")) {
                drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), 400);
            } else if (w[0].equals("hold")) {
                hold(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            } else if (w[0].equals("field")) {
                Object v = Phone.field(w[1]);
                System.out.println(w[1] + " = " + (v instanceof int[] ? java.util.Arrays.toString((int[]) v) : v));
            }
        }
        System.exit(0);
    }
}
