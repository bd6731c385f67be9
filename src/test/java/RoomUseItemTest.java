import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The room: an item used on the scene. By touch the key is dragged from the strip onto the locked
 * cabinet, which takes it; by keys the battery is picked from the strip and dropped on the dark
 * corner, which does not take it, then onto the footprint, which takes no item and stays to find.
 */
public class RoomUseItemTest {
    @Test
    public void usesItemsByTouchAndByKeys() {
        RoomPlay.continueRoom(false);
        RoomPlay.tapThrough();
        Phone.tap(118, 249);
        RoomPlay.tapThrough();
        Phone.tap(194, 242);
        RoomPlay.tapThrough();
        assertEquals(1, RoomPlay.itemState(1));
        assertEquals(0, RoomPlay.taskState(2));
        assertEquals(2, RoomPlay.taskState(3));

        // the key onto the cabinet: it opens (task 2 done, task 3 shown, the letter found), the key is used up
        RoomPlay.useByTouch(1, 190, 70);
        RoomPlay.tapThrough();
        assertEquals(1, RoomPlay.taskState(2));
        assertEquals(0, RoomPlay.taskState(3));
        assertEquals(1, RoomPlay.evidenceState(3));
        assertEquals(1, RoomPlay.objectWord(3, 13));
        assertEquals(0, RoomPlay.itemState(1));

        // by keys: the first soft key focuses the strip's button, FIRE opens it, RIGHT focuses the
        // battery, FIRE picks it up; the cursor keys take it to the dark corner, FIRE drops it there
        Phone.tap(120, 150);
        RoomPlay.wakeKeys();
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(0, Phone.field("focusedSlot"));
        Phone.key(Phone.FIRE);
        assertEquals(0, Phone.field("subState"));
        Phone.key(Phone.RIGHT);
        assertEquals(9 + RoomPlay.itemRow(3), Phone.field("focusedSlot"));
        Phone.key(Phone.FIRE);
        assertEquals(RoomPlay.itemRow(3), Phone.field("selectedItem"));
        RoomPlay.moveCursor(40, 45);
        Phone.key(Phone.FIRE);
        // the dark corner wants the working torch: the scene's reply for a wrong item plays
        Phone.until(() -> (Boolean) Phone.field("sceneLoaded"), 3000);
        assertEquals(1, Phone.field("currentScript"));
        RoomPlay.fireThrough();
        assertEquals(1, RoomPlay.itemState(3));
        assertEquals(0, RoomPlay.objectWord(7, 13));
        assertEquals(0, RoomPlay.evidenceState(4));

        // the battery onto the footprint, which takes no item: the footprint stays to be found
        RoomPlay.useByTouch(3, 45, 207);
        Phone.until(() -> (Boolean) Phone.field("sceneLoaded"), 3000);
        RoomPlay.tapThrough();
        Phone.tap(45, 207);
        Phone.until(() -> (Boolean) Phone.field("sceneLoaded"), 3000);
        RoomPlay.tapThrough();
        assertTrue(Phone.until(() -> RoomPlay.evidenceState(1) == 1, 3000));
    }
}
