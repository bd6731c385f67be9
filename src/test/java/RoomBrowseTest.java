import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The room's inventory: the strip opened and its items looked at, by taps and by keys. */
public class RoomBrowseTest {
    @Test
    public void browsesTheItemsByTapsAndByKeys() {
        RoomPlay.continueRoom(false);
        RoomPlay.tapThrough();
        Phone.tap(118, 249);
        RoomPlay.tapThrough();
        Phone.tap(194, 242);
        RoomPlay.tapThrough();

        // the strip's button opens it; a tap on an item shows its card face down ("Item")
        RoomPlay.openStrip();
        assertEquals(0, Phone.field("subState"));
        int[] slot = RoomPlay.showItem(1);
        Phone.tap(slot[0], slot[1]);
        assertEquals(9 + RoomPlay.itemRow(1), Phone.field("focusedSlot"));
        assertEquals(1, Phone.field("infoCardItem"));
        assertEquals(false, Phone.field("isFaceUp"));

        // by keys: LEFT and RIGHT go from item to item, each showing its card
        RoomPlay.wakeKeys();
        Phone.key(Phone.RIGHT);
        assertEquals(3, Phone.field("infoCardItem"));
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.field("infoCardItem"));
        Phone.key(Phone.LEFT);
        assertEquals(3, Phone.field("infoCardItem"));
        // the right soft key closes the strip
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(-1, Phone.field("subState"));
    }
}
