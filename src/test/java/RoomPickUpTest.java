import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The room: items to pick up, by a tap and by keys; each shows its "New item" card. */
public class RoomPickUpTest {
    @Test
    public void picksUpByTapAndByKeys() {
        RoomPlay.continueRoom(false);
        RoomPlay.tapThrough();

        // a tap on the key: its text, then the card of the new item, face up
        Phone.tap(118, 249);
        Phone.until(() -> (Boolean) Phone.field("sceneLoaded"), 3000);
        Phone.wait(700);
        Phone.tap(120, 150);
        Phone.until(() -> (Integer) Phone.field("focusedSlot") == 6, 3000);
        assertEquals(1, Phone.field("infoCardItem"));
        assertEquals(true, Phone.field("isFaceUp"));
        RoomPlay.tapThrough();
        assertEquals(1, RoomPlay.itemState(1));
        assertEquals(-1, RoomPlay.objectWord(2, 12));

        // the battery, by the cursor keys and FIRE
        RoomPlay.wakeKeys();
        RoomPlay.moveCursor(194, 242);
        Phone.key(Phone.FIRE);
        RoomPlay.fireThrough();
        assertEquals(1, RoomPlay.itemState(3));
        assertEquals(-1, RoomPlay.objectWord(6, 12));
    }
}
