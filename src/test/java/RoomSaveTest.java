import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/**
 * The room's saving: records nciHid (objects, scripts, pending actions), nciEvi (evidence) and
 * nciInv (items), as saveGameState writes them, of a player who has found the footprint and taken
 * the key. Continue resumes with both still done; the room, saved again on entry, writes nciHid back
 * byte for byte.
 */
public class RoomSaveTest {
    static final int IMAGE = 65536 + 10;

    /** nciHid: per object [8], [9], [10] as bytes, [12] as an int, then [13] (kind 0) or [14] (kind 2). */
    static byte[] hid(boolean footFound, boolean keyTaken) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[][] objects = { // kind, [8] task, [9] evidence, [10] item, [12] image
            {0, -1, footFound ? -1 : 1, footFound ? -1 : 10, IMAGE + 1}, {0, -1, 2, 11, IMAGE + 2},
            {1, -1, -1, keyTaken ? -1 : 1, keyTaken ? -1 : IMAGE + 3}, {0, 2, 3, -1, IMAGE + 4},
            {3, -1, -1, -1, IMAGE + 5}, {1, -1, -1, 2, IMAGE + 7}, {1, -1, -1, 3, IMAGE + 8},
            {0, 3, 4, -1, IMAGE + 9}};
        for (int[] o : objects) {
            out.writeByte(o[1]);
            out.writeByte(o[2]);
            out.writeByte(o[3]);
            out.writeInt(o[4]);
            if (o[0] == 0) {
                out.writeByte(o == objects[0] && footFound ? 1 : 0);
            }
        }
        // the done flag of each of the 14 scripts: the start text, the footprint's, the key's
        for (int label = 0; label < 14; label++) {
            out.writeByte(label == 0 || label == 3 && footFound || label == 5 && keyTaken ? 1 : 0);
        }
        // miss count, script playing, script queued, pending switch (slot, value), item to give,
        // evidence, task, item to take, (unused), (unused), scene to go to, the end script's flag
        out.write(new byte[] {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0});
        return bytes.toByteArray();
    }

    static byte[] evidence(int... found) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(12);
        for (int id = 1; id <= 4; id++) {
            out.writeByte(id);
            out.writeByte(found.length >= id ? found[id - 1] : 0);
            out.writeInt(249 + id);
        }
        return bytes.toByteArray();
    }

    static byte[] items(int keyState) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(30);
        for (int item = 1; item <= 4; item++) {
            out.writeByte(item);
            out.writeByte(item == 1 ? keyState : 0);
            out.writeInt(198 + 2 * item);
            out.writeInt(199 + 2 * item);
            out.writeInt(65536 + 119 + item);
        }
        // the interrogation's umbrella, not found yet, and the ticket, found with the footprint
        int[][] later = {{11, 210, 211, 65536 + 125}, {10, 208, 209, 65536 + 124}};
        for (int[] item : later) {
            out.writeByte(item[0]);
            out.writeByte(item[0] == 10 ? 1 : 0);
            out.writeInt(item[1]);
            out.writeInt(item[2]);
            out.writeInt(item[3]);
        }
        return bytes.toByteArray();
    }

    @Test
    public void continueResumesWithFoundObjectsStillFound() throws IOException {
        Map<String, byte[]> records = new HashMap<String, byte[]>();
        records.put("ropt", RoomPlay.saved(false));
        records.put("nciHid", hid(true, true));
        records.put("nciEvi", evidence(1));
        records.put("nciInv", items(1));
        RoomPlay.continueWith(records);

        // the start text has played before: none now
        assertEquals(false, Phone.field("sceneLoaded"));
        assertEquals(1, RoomPlay.objectWord(0, 13));
        assertEquals(-1, RoomPlay.objectWord(0, 9));
        assertEquals(0, RoomPlay.objectWord(1, 13));
        assertEquals(-1, RoomPlay.objectWord(2, 12));
        assertEquals(1, RoomPlay.evidenceState(1));
        assertEquals(0, RoomPlay.evidenceState(2));
        assertEquals(1, RoomPlay.itemState(1));
        // saved again on entry, in the same layout
        assertArrayEquals(hid(true, true), Phone.record("nciHid"));
        assertArrayEquals(evidence(1), Phone.record("nciEvi"));
        assertArrayEquals(items(1), Phone.record("nciInv"));

        // the key still opens the cabinet
        RoomPlay.useByTouch(1, 190, 70);
        RoomPlay.tapThrough();
        assertEquals(1, RoomPlay.evidenceState(3));
    }
}
