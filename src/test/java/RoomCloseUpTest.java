import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The room's close-up (zoom) of the desk drawer: opened, searched and closed, by taps and by keys. */
public class RoomCloseUpTest {
    @Test
    public void opensSearchesAndClosesTheDrawer() {
        RoomPlay.continueRoom(false);
        RoomPlay.tapThrough();

        // a tap on the drawer opens its close-up
        Phone.tap(50, 125);
        Phone.wait(500);
        assertEquals(1, Phone.field("viewMode"));
        assertEquals(0, Phone.field("closeUpState"));
        // the torch inside is taken with a tap in the close-up
        Phone.tap(120, 126);
        RoomPlay.tapThrough();
        assertEquals(1, RoomPlay.itemState(2));
        assertEquals(-1, RoomPlay.objectWord(5, 12));
        // the close button at the close-up's bottom right (x 200-219, y 179-207) closes it, also
        // near its top
        Phone.tap(210, 182);
        Phone.wait(500);
        assertEquals(0, Phone.field("viewMode"));

        // by keys: the cursor to the drawer and FIRE opens it, the cursor to the close button and FIRE closes it
        RoomPlay.wakeKeys();
        RoomPlay.moveCursor(50, 125);
        Phone.key(Phone.FIRE);
        Phone.wait(500);
        assertEquals(1, Phone.field("viewMode"));
        RoomPlay.moveCursor(210, 200);
        Phone.key(Phone.FIRE);
        Phone.wait(500);
        assertEquals(0, Phone.field("viewMode"));
    }
}
