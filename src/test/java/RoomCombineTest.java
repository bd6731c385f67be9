import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The room: two items combined in the strip. By touch a pair that does not combine (the key on the
 * battery) gets the scene's reply and both stay; by keys the battery dropped on the torch makes the
 * working torch.
 */
public class RoomCombineTest {
    @Test
    public void combinesByTouchAndByKeys() {
        RoomPlay.continueRoom(false);
        RoomPlay.tapThrough();
        Phone.tap(118, 249);
        RoomPlay.tapThrough();
        Phone.tap(194, 242);
        RoomPlay.tapThrough();
        Phone.tap(50, 125);
        Phone.wait(500);
        Phone.tap(120, 126);
        RoomPlay.tapThrough();
        Phone.tap(210, 200);
        Phone.wait(500);
        assertEquals(1, RoomPlay.itemState(1));
        assertEquals(1, RoomPlay.itemState(2));
        assertEquals(1, RoomPlay.itemState(3));

        // by touch: the key dropped on the battery
        RoomPlay.combineByTouch(1, 3);
        Phone.until(() -> (Boolean) Phone.field("sceneLoaded"), 3000);
        assertEquals(1, Phone.field("currentScript"));
        RoomPlay.tapThrough();
        assertEquals(1, RoomPlay.itemState(1));
        assertEquals(1, RoomPlay.itemState(3));
        assertEquals(0, RoomPlay.itemState(4));

        // by keys: focus the strip, open it, RIGHT to the battery, FIRE picks it up; FIRE on the
        // strip's arrow scrolls it, FIRE on the torch drops the battery there
        Phone.tap(20, 280);
        Phone.wait(500);
        if ((Integer) Phone.field("subState") == 0) {
            Phone.tap(20, 280);
            Phone.wait(500);
        }
        RoomPlay.wakeKeys();
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.FIRE);
        assertEquals(0, Phone.field("subState"));
        for (int i = 0; i < 4 && (Integer) Phone.field("focusedSlot") != 9 + RoomPlay.itemRow(3); i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
        assertEquals(RoomPlay.itemRow(3), Phone.field("selectedItem"));
        int[] arrow = RoomPlay.area(RoomPlay.itemRow(2) > RoomPlay.itemRow(3) ? 8 : 7);
        RoomPlay.moveCursor(arrow[0], arrow[1]);
        for (int i = 0; i < 8; i++) {
            int[] torch = RoomPlay.area(RoomPlay.itemRow(2) + 9);
            if (torch != null && torch[2] >= 100) {
                break;
            }
            Phone.key(Phone.FIRE);
            Phone.wait(300);
        }
        int[] torch = RoomPlay.area(RoomPlay.itemRow(2) + 9);
        RoomPlay.moveCursor(torch[0], torch[1]);
        Phone.key(Phone.FIRE);
        Phone.until(() -> (Boolean) Phone.field("sceneLoaded"), 3000);
        assertEquals(10, Phone.field("currentScript"));
        RoomPlay.fireThrough();
        assertEquals(0, RoomPlay.itemState(2));
        assertEquals(0, RoomPlay.itemState(3));
        assertEquals(1, RoomPlay.itemState(4));
        assertEquals(1, RoomPlay.itemState(1));
    }
}
