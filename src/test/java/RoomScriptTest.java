import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules the room rests on: the room block as parseScript reads it (objects of three kinds with
 * their own lengths, a child inside the close-up, a one-shot item take, the pair that combines, the
 * scripts) and the record saveGameState writes from it on entry.
 */
public class RoomScriptTest {
    @Test
    public void readsTheRoomAndSavesItOnEntry() {
        RoomPlay.continueRoom(false);
        int[] table = (int[]) Phone.field("entryTable");
        assertEquals(8, Phone.field("entryCount"));
        // kinds 0, 1 and 3 take 15, 14 and 15 ints: the objects' offsets follow from their kinds
        int[] kinds = {0, 0, 1, 0, 3, 1, 1, 0};
        int[] offsets = {0, 15, 30, 44, 59, 74, 88, 102};
        for (int n = 0; n < 8; n++) {
            assertEquals(offsets[n], RoomPlay.object(n));
            assertEquals(kinds[n], table[offsets[n]]);
        }
        // the last word of each object is its parent: the torch's is the drawer, the others have none
        assertEquals(59, table[74 + 13]);
        assertEquals(-1, table[59 + 14]);
        assertEquals(-1, table[44 + 14]);
        // the close-up's image
        assertEquals(65536 + 16, table[59 + 13]);
        // M(35) on the cabinet: (owner, item taken)
        assertArrayEquals(new int[] {44, 1}, (int[]) Phone.field("hooks"));
        // M(32): torch + battery make the working torch, with script 10
        assertEquals(1, Phone.field("combinationCount"));
        assertArrayEquals(new int[] {2, 3, 4, 10}, (int[]) Phone.field("combinations"));
        // 14 scripts, each a text
        assertEquals(14, Phone.field("scriptLabelCount"));

        // nciHid written on entry: 7 bytes per object plus 1 for kind 0, a byte per script, 13 more
        byte[] hid = Phone.record("nciHid");
        assertEquals(4 * 8 + 4 * 7 + 14 + 13, hid.length);
        // the footprint: task -1, evidence 1, item 10 (the ticket), image, found 0
        assertArrayEquals(new byte[] {-1, 1, 10, 0, 1, 0, 11, 0}, java.util.Arrays.copyOfRange(hid, 0, 8));
        // the key (kind 1, after two kind-0 objects): item 1, then its image, nothing after
        assertArrayEquals(new byte[] {-1, -1, 1, 0, 1, 0, 13}, java.util.Arrays.copyOfRange(hid, 16, 23));
    }
}
