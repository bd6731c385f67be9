import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The room played to its end: every find (the footprint gives the gallery ticket, the cigarette end
 * the umbrella), the pick-ups, the combine and both uses. Its last step starts the interrogation,
 * where both items are owned.
 */
public class RoomEndTest {
    @Test
    public void theRoomsItemsReachTheInterrogation() {
        RoomPlay.continueRoom(false);
        RoomPlay.tapThrough();
        // the footprint, the cigarette end, the key, the battery, then the torch in the drawer
        for (int[] spot : new int[][] {{45, 207}, {206, 154}, {118, 249}, {194, 242}}) {
            Phone.tap(spot[0], spot[1]);
            through();
        }
        Phone.tap(50, 125);
        Phone.wait(500);
        Phone.tap(120, 126);
        through();
        Phone.tap(210, 200);
        Phone.wait(500);
        assertEquals(1, RoomPlay.itemState(Interrogation.TICKET));
        assertEquals(1, RoomPlay.itemState(Interrogation.UMBRELLA));
        RoomPlay.combineByTouch(2, 3);
        through();
        RoomPlay.useByTouch(1, 190, 70);
        through();
        // the last step: the working torch lights the dark corner
        RoomPlay.useByTouch(4, 40, 45);
        through();
        assertTrue(Phone.until(() -> (Integer) Phone.field("sceneType") == 4 && !RoomPlay.busy(), 20000));
        assertEquals(1, RoomPlay.itemState(Interrogation.TICKET));
        assertEquals(1, RoomPlay.itemState(Interrogation.UMBRELLA));
    }

    /** Waits for the text an action brings, then taps through it. */
    private static void through() {
        Phone.until(RoomPlay::shown, 3000);
        RoomPlay.tapThrough();
    }
}
