import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * What the room tests need beyond Phone: a touch held, moved and let go (to pick an item up from
 * the strip and drop it), a key held down, and the start at the room (scene 2) through Continue.
 * Run as a program it plays a script like Phone's, with "press X Y", "drag X Y", "release X Y",
 * "down CODE", "up CODE" and "continue [HINTS]" (start with scene 2 saved, then choose Continue).
 */
final class RoomPlay {
    private RoomPlay() {
    }

    /** The options record with scene 2 of episode 8 saved; hints on or off. */
    static byte[] saved(boolean hints) {
        return new byte[] {1, 0, 0, 2, 8, 100, (byte) (hints ? 1 : 0)};
    }

    /** Starts the game with these records and chooses Continue; waits until the room plays. */
    static void continueWith(Map<String, byte[]> records) {
        Phone.start(records);
        Phone.until(() -> Phone.screenShown() == 0, 15000);
        Phone.wait(1000);
        Phone.key(Phone.FIRE);
        Phone.until(() -> (Integer) Phone.field("sceneType") == 2 && !busy(), 15000);
        // the start text comes after a short delay; on a slow machine it may not be up yet
        Phone.until(() -> shown(), 3000);
        Phone.wait(300);
    }

    /** Starts at the room through Continue with only the options record. */
    static void continueRoom(boolean hints) {
        Map<String, byte[]> records = new HashMap<String, byte[]>();
        records.put("ropt", saved(hints));
        continueWith(records);
    }

    /** Closes the room's start text (and any text shown): FIRE until no script runs. */
    static void closeTexts() {
        for (int i = 0; i < 10 && (Boolean) Phone.field("sceneLoaded"); i++) {
            Phone.key(Phone.FIRE);
            Phone.wait(300);
        }
        Phone.wait(300);
    }

    static boolean busy() {
        return (Boolean) Phone.field("sceneStarting") || (Boolean) Phone.field("sceneChangeQueued");
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int x, int y) {
        access().pointerPressed(x, y);
        Phone.wait(60);
    }

    static void drag(int x, int y) {
        access().pointerDragged(x, y);
        Phone.wait(60);
    }

    static void release(int x, int y) {
        access().pointerReleased(x, y);
        Phone.wait(300);
    }

    /** A touch that picks an item up from the strip (held still past 175 ms), moves to x, y and drops it. */
    static void dragItem(int fromX, int fromY, int x, int y) {
        press(fromX, fromY);
        Phone.wait(400);
        for (int step = 1; step <= 8; step++) {
            drag(fromX + (x - fromX) * step / 8, fromY + (y - fromY) * step / 8);
        }
        Phone.wait(200);
        release(x, y);
    }

    /** Holds a key for ms. */
    static void hold(int code, int ms) {
        access().keyPressed(code);
        Phone.wait(ms);
        access().keyReleased(code);
        Phone.wait(150);
    }

    /** Waits for the text and the item card an action brings up, and closes them with taps. */
    static void tapThrough() {
        Phone.wait(700);
        for (int i = 0; i < 10 && shown(); i++) {
            Phone.tap(120, 150);
            Phone.wait(700);
        }
    }

    /** The same with FIRE. */
    static void fireThrough() {
        Phone.wait(700);
        for (int i = 0; i < 10 && shown(); i++) {
            Phone.key(Phone.FIRE);
            Phone.wait(700);
        }
    }

    /** A text plays or an item card is up. */
    static boolean shown() {
        return (Boolean) Phone.field("sceneLoaded") || (Integer) Phone.field("focusedSlot") == 6;
    }

    /** After taps, the first key only switches the phone back to keys; this spends it. */
    static void wakeKeys() {
        Phone.key(48);
    }

    /** The centre of the hit area with this id (the strip: item row + 9, 7/8 its arrows), or null. */
    static int[] area(int id) {
        int[] keys = (int[]) Phone.field("rectKeys");
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == id) {
                return new int[] {((int[]) Phone.field("rectX"))[i] + ((int[]) Phone.field("rectWidth"))[i] / 2,
                        ((int[]) Phone.field("rectY"))[i] + ((int[]) Phone.field("rectHeight"))[i] / 2,
                        ((int[]) Phone.field("rectWidth"))[i]};
            }
        }
        return null;
    }

    /** The row of an item in the inventory table. */
    static int itemRow(int item) {
        int[] items = (int[]) Phone.field("inventoryTable");
        for (int i = 0; i < items.length; i += 5) {
            if (items[i] == item) {
                return i / 5;
            }
        }
        return -1;
    }

    /** With the strip open, taps its arrows until the item's slot is in view (100 px of it); its centre. */
    static int[] showItem(int item) {
        for (int i = 0; i < 12; i++) {
            Phone.until(() -> area(7) != null || area(8) != null || area(itemRow(item) + 9) != null, 3000);
            int[] slot = area(itemRow(item) + 9);
            if (slot != null && slot[2] >= 100) {
                return slot;
            }
            int[] left = area(7);
            int[] right = area(8);
            int[] arrow = slot != null && slot[0] < 120 || right == null ? left : right;
            Phone.tap(arrow[0], arrow[1]);
            Phone.wait(600);
        }
        throw new AssertionError("item " + item + " not shown in the strip");
    }

    /** Opens the item strip with a tap on its button. */
    static void openStrip() {
        if ((Integer) Phone.field("subState") != 0) {
            Phone.tap(20, 280);
            Phone.until(() -> (Integer) Phone.field("subState") == 0, 3000);
            Phone.wait(300);
        }
    }

    /** With the strip open, picks the item up (a touch held still), and drops it at x, y. */
    static void useByTouch(int item, int x, int y) {
        openStrip();
        int[] slot = showItem(item);
        // the dragged item is drawn, and dropped, 35 px left of the finger
        dragItem(slot[0], slot[1], x + 35, y);
    }

    /**
     * With the strip open, picks item a up (a touch held still), holds it on the strip's arrow
     * until item b's slot is in view, and drops it there.
     */
    static void combineByTouch(int a, int b) {
        openStrip();
        int[] slot = showItem(a);
        press(slot[0], slot[1]);
        Phone.wait(400);
        int[] arrow = area(itemRow(b) > itemRow(a) ? 8 : 7);
        // the arrow is tested at the finger (the item is drawn 35 px left of it)
        drag((slot[0] + arrow[0]) / 2, arrow[1]);
        drag(arrow[0], arrow[1]);
        Phone.until(() -> area(itemRow(b) + 9) != null && area(itemRow(b) + 9)[2] >= 100, 5000);
        int[] target = area(itemRow(b) + 9);
        drag(target[0] + 35, target[1]);
        Phone.wait(200);
        release(target[0] + 35, target[1]);
    }

    /** Moves the room cursor (gameCursorX, gameCursorY) with the arrow keys to within 4 px of x, y. */
    static void moveCursor(int x, int y) {
        for (int i = 0; i < 80; i++) {
            int dx = x - (Integer) Phone.field("gameCursorX");
            int dy = y - (Integer) Phone.field("gameCursorY");
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
                return;
            }
            int d = Math.abs(dx) > 4 ? dx : dy;
            int code = Math.abs(dx) > 4 ? (dx < 0 ? Phone.LEFT : Phone.RIGHT) : (dy < 0 ? Phone.UP : Phone.DOWN);
            hold(code, Math.min(20 + Math.abs(d) * 4, 300));
        }
    }

    /** The offset of the n-th room object in the object table (entryTable). */
    static int object(int n) {
        int[] table = (int[]) Phone.field("entryTable");
        int offset = 0;
        for (int i = 0; i < n; i++) {
            switch (table[offset]) {
                case 1:
                    offset += 14;
                    break;
                case 2:
                    offset += 18;
                    break;
                default:
                    offset += 15;
                    break;
            }
        }
        return offset;
    }

    /** A word of the n-th room object. */
    static int objectWord(int n, int word) {
        return ((int[]) Phone.field("entryTable"))[object(n) + word];
    }

    /** The state of an item (inventory column 1, low 5 bits): 1 = owned. */
    static int itemState(int item) {
        int[] items = (int[]) Phone.field("inventoryTable");
        for (int i = 0; i < items.length; i += 5) {
            if (items[i] == item) {
                return items[i + 1] & 31;
            }
        }
        return -1;
    }

    /** The state of a row of a three-int table (evidence: goalTable) or of the task rows (taskTable). */
    static int evidenceState(int id) {
        int[] rows = (int[]) Phone.field("goalTable");
        for (int i = 0; i < rows.length; i += 3) {
            if (rows[i] == id) {
                return rows[i + 1] & 31;
            }
        }
        return -1;
    }

    static int taskState(int id) {
        int[] rows = (int[]) Phone.field("taskTable");
        int width = (Integer) Phone.field("preloadRowWidth");
        for (int i = 0; i < rows.length; i += width) {
            if (rows[i] == id) {
                return rows[i + 1] & 31;
            }
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        int first = 0;
        if (args.length > 0 && args[0].startsWith("continue")) {
            continueRoom(args[0].trim().endsWith("1"));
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
            } else if (w[0].equals("press")) {
                press(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            } else if (w[0].equals("drag")) {
                drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            } else if (w[0].equals("release")) {
                release(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            } else if (w[0].equals("down")) {
                access().keyPressed(Integer.parseInt(w[1]));
            } else if (w[0].equals("up")) {
                access().keyReleased(Integer.parseInt(w[1]));
            } else if (w[0].equals("wait")) {
                Phone.wait(Integer.parseInt(w[1]));
            } else if (w[0].equals("shot")) {
                ImageIO.write(Phone.screen(), "png", new File(w[1]));
            } else if (w[0].equals("use")) {
                useByTouch(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            } else if (w[0].equals("combine")) {
                combineByTouch(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            } else if (w[0].equals("through")) {
                tapThrough();
            } else if (w[0].equals("cursor")) {
                moveCursor(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            } else if (w[0].equals("print")) {
                Object v = Phone.field(w[1]);
                System.out.println(w[1] + " = " + (v instanceof int[] ? java.util.Arrays.toString((int[]) v)
                        : v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : v));
            }
        }
        System.exit(0);
    }
}
