import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the dialogue scene of make_data.py (scene 1): starts the game with scene 1 saved and
 * chooses Continue. Positions are indexes into the dialogue (scriptData, the words between M(4)
 * and M(5)): 0 system line, 5 / 11 / 14 / 20 / 24 text lines, 27 system line, 29 the last line.
 */
final class DialoguePlay {
    static final int M = -16777216;

    /** ropt with scene 1 of episode 8 saved: Continue goes to it. */
    static Map<String, byte[]> savedAtScene1() {
        Map<String, byte[]> records = new HashMap<String, byte[]>();
        records.put("ropt", new byte[] {1, 0, 0, 1, 8, 100, 1});
        return records;
    }

    /** Starts with the records, chooses Continue and waits until the first entry is shown. */
    static void continueGame(Map<String, byte[]> records) {
        Phone.start(records);
        assertTrue(Phone.until(() -> Phone.screenShown() == 0, 10000));
        Phone.wait(1000);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> (Integer) Phone.field("sceneType") == 1 && !(Boolean) Phone.field("sceneStarting")
                && shown(), 10000));
    }

    /** The box of the current entry is up (not opening or closing). */
    static boolean shown() {
        return (Integer) Phone.field("state") == 0 && Phone.field("dialogLines") != null;
    }

    static int pos() {
        return (Integer) Phone.field("scriptPos");
    }

    /** The opcode at the current entry, as n of M(n). */
    static int op() {
        return ((int[]) Phone.field("scriptData"))[pos()] - M;
    }

    static String[] lines() {
        return (String[]) Phone.field("dialogLines");
    }

    /** The shown text without the name and the "|" line, joined with spaces. */
    static String text() {
        String[] l = lines();
        StringBuilder b = new StringBuilder();
        boolean past = false;
        for (String s : l) {
            if (past) {
                b.append(b.length() > 0 ? " " : "").append(s);
            }
            past |= s.equals("|");
        }
        return b.toString();
    }

    /** The name line, or "" when the box has none. */
    static String name() {
        String[] l = lines();
        return l[0].equals("|") ? "" : l[0];
    }

    /** Waits until the entry at position p is shown. */
    static void waitFor(int p) {
        assertTrue("entry " + p + " not reached, at " + pos(), Phone.until(() -> pos() == p && shown(), 5000));
    }

    /** Waits until the box shows something other than (pos, textStart, dialogScroll) had. */
    static boolean waitForChange(int p, int start, int scroll) {
        return Phone.until(() -> shown() && (pos() != p || (Integer) Phone.field("textStart") != start
                || (Integer) Phone.field("dialogScroll") != scroll), 5000);
    }

    /** FIRE once; waits for what it changed. */
    static void fire() {
        int p = pos(), start = (Integer) Phone.field("textStart"), scroll = (Integer) Phone.field("dialogScroll");
        Phone.key(Phone.FIRE);
        assertTrue("FIRE changed nothing at " + p, waitForChange(p, start, scroll));
    }

    /** A tap on the play area, above the portraits; waits for what it changed. */
    static void tap() {
        int p = pos(), start = (Integer) Phone.field("textStart"), scroll = (Integer) Phone.field("dialogScroll");
        Phone.tap(120, 40);
        assertTrue("the tap changed nothing at " + p, waitForChange(p, start, scroll));
    }

    /** The screen pixel as 0xRRGGBB. */
    static int pixel(int x, int y) {
        return Phone.screen().getRGB(x, y) & 0xffffff;
    }
}
