import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the interrogation scene (scene 1 of make_data.py) for the tests: saved records that put the
 * player at a node, Continue from the main menu, and the scene's buttons, replies and items.
 */
final class Interrogation {
    /** The interrogation's number in the episode (its place in SCENES). */
    static final int SCENE = 3;
    static final int ASK = 0, PRESS = 1, CALM = 2, SHOW_ITEM = 3;
    static final int TICKET = 10, UMBRELLA = 11;
    /** The node numbers in script order: each one's word is saved in nciInt. */
    static final int[] NODES = {1, 2, 3, 4, 100};
    private static final int M = -16777216;

    private Interrogation() {
    }

    /** ropt of a game saved in the interrogation scene of episode 8, rating 100, hints on or off. */
    static byte[] options(boolean hints) {
        return new byte[] {1, 0, 0, SCENE, 8, 100, (byte) (hints ? 1 : 0)};
    }

    /**
     * nciInt as saveIntState writes it: node, last node, the intro-done flag, the two portraits
     * (character, value), then the word of every node marker (node number, seen bits from bit 8).
     */
    static byte[] nodeRecord(int node, boolean introDone, int... nodeWords) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(node);
            out.writeByte(node);
            out.writeBoolean(introDone);
            out.write(new byte[] {1, 0, 2, 0});
            for (int word : nodeWords) {
                out.writeInt(word);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    /** The node words of a fresh script: nothing asked yet. */
    static int[] freshWords() {
        return NODES.clone();
    }

    /** nciDia of a reply in progress: its start in the node section, no speaker prefix. */
    static byte[] replyRecord(int start) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(start);
            out.writeInt(-1);
            out.writeBoolean(false);
            out.writeBoolean(false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * nciInv as the item table has it: the room's four items not owned, then both of these owned, in
     * this order.
     */
    static byte[] inventoryRecord(int first, int second) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(30);
            for (int item = 1; item <= 4; item++) {
                out.writeByte(item);
                out.writeByte(0);
                out.writeInt(198 + 2 * item);
                out.writeInt(199 + 2 * item);
                out.writeInt(65536 + 119 + item);
            }
            for (int item : new int[] {first, second}) {
                int text = item == TICKET ? 208 : 210;
                out.writeByte(item);
                out.writeByte(1);
                out.writeInt(text);
                out.writeInt(text + 1);
                out.writeInt(65536 + (item == TICKET ? 124 : 125));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Where the reply to an action at a node starts in the node section (the index nciDia keeps),
     * read from the scene's script file.
     */
    static int replyStart(int node, int action) {
        int[] script = sceneScript();
        int first = 0;
        while (script[first] != M + 52) {
            first++;
        }
        for (int i = first; i < script.length; i++) {
            if (script[i] == M + 52 && (script[i + 1] & 0xff) == node) {
                for (int j = i + 2; script[j] != M + 53; j++) {
                    if (script[j] == M + 54 + 2 * action) {
                        return j + 2 - first;
                    }
                }
            }
        }
        throw new IllegalStateException("no such action");
    }

    private static int[] sceneScript() {
        try {
            DataInputStream in = new DataInputStream(Interrogation.class.getResourceAsStream("/10_EPISODE8_SCENE" + SCENE + "_0.2"));
            in.readInt();
            int[] values = new int[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            in.close();
            return values;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the phone with these records and chooses Continue; returns when the scene is on. */
    static void continueWith(Map<String, byte[]> records) {
        Phone.start(records);
        if (!Phone.until(() -> Phone.screenShown() == 0, 15000)) {
            throw new IllegalStateException("no main menu");
        }
        Phone.wait(1000);
        Phone.key(Phone.FIRE);
        if (!Phone.until(() -> (Integer) Phone.field("sceneType") == 4 && !(Boolean) Phone.field("sceneStarting")
                && !(Boolean) Phone.field("sceneChangeQueued"), 20000)) {
            throw new IllegalStateException("the interrogation did not start");
        }
    }

    /** Records of a game saved at this node with the intro over; hints on or off. */
    static Map<String, byte[]> savedAt(int node, boolean hints, int... nodeWords) {
        Map<String, byte[]> records = new HashMap<String, byte[]>();
        records.put("ropt", options(hints));
        records.put("nciInt", nodeRecord(node, true, nodeWords.length == 0 ? freshWords() : nodeWords));
        records.put("nciInv", inventoryRecord(UMBRELLA, TICKET));
        return records;
    }

    static int node() {
        return (Integer) Phone.field("currentNode");
    }

    /** Waits until the suspect is at this node and its answer plays; false when that never came. */
    static boolean untilReplyAt(int node) {
        return Phone.until(() -> node() == node && replying(), 5000);
    }

    static boolean replying() {
        return (Boolean) Phone.field("sceneLoaded");
    }

    /** True once the four buttons are in place and take input. */
    static boolean buttonsReady() {
        return !replying() && (Integer) Phone.field("repeatTimer") == 0 && hitArea(1000) != null;
    }

    static void waitForButtons() {
        if (!Phone.until(Interrogation::buttonsReady, 10000)) {
            throw new IllegalStateException("the buttons did not come back");
        }
        Phone.wait(300);
    }

    /** Plays the reply (or intro) to its end with the fire key. */
    static void finishReply() {
        for (int i = 0; i < 20 && replying(); i++) {
            Phone.key(Phone.FIRE);
            Phone.wait(300);
        }
    }

    /** The hit area [x, y, width, height] the game registered under this id, or null. */
    static int[] hitArea(int id) {
        int[] keys = (int[]) Phone.field("rectKeys");
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == id) {
                return new int[] {((int[]) Phone.field("rectX"))[i], ((int[]) Phone.field("rectY"))[i],
                        ((int[]) Phone.field("rectWidth"))[i], ((int[]) Phone.field("rectHeight"))[i]};
            }
        }
        return null;
    }

    /** Taps the middle of the hit area registered under this id. */
    static void tapArea(int id) {
        int[] r = hitArea(id);
        Phone.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    /** Taps one of the four buttons (hit areas 1000-1003). */
    static void tapButton(int button) {
        tapArea(1000 + button);
    }

    /** Presses, holds, drags to (x, y) and releases, as a finger picking an item up and dropping it. */
    static void drag(int fromX, int fromY, int toX, int toY) {
        press(fromX, fromY);
        slide(fromX, fromY, toX, toY);
        release(toX, toY);
    }

    private static org.microemu.DisplayAccess display() {
        return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Puts a finger down and holds it until it has picked up an item of the strip. */
    static void press(int x, int y) {
        display().pointerPressed(x, y);
        if (!Phone.until(() -> (Integer) Phone.field("selectedItem") != -1, 5000)) {
            throw new IllegalStateException("no item picked up");
        }
    }

    /** Moves the finger that is down in ten steps. */
    static void slide(int fromX, int fromY, int toX, int toY) {
        for (int i = 1; i <= 10; i++) {
            display().pointerDragged(fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
            Phone.wait(40);
        }
        Phone.wait(150);
    }

    static void release(int x, int y) {
        display().pointerReleased(x, y);
        Phone.wait(250);
    }

    /** The number of the node the buttons answer from now. */
    static int currentNode() {
        return ((int[]) Phone.field("nodeCommands"))[(Integer) Phone.field("commandIndex") + 1] & 0xff;
    }

    /** The word of a node marker in the running script (node number and seen bits). */
    static int nodeWord(int node) {
        int[] section = (int[]) Phone.field("nodeCommands");
        for (int i = 0; i < section.length - 1; i++) {
            if (section[i] == M + 52 && (section[i + 1] & 0xff) == node) {
                return section[i + 1];
            }
        }
        throw new IllegalStateException("no node " + node);
    }
}
