import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The room: objects to find, by a tap and by the cursor keys with FIRE. */
public class RoomFindTest {
    @Test
    public void findsByTapAndByKeys() {
        RoomPlay.continueRoom(false);
        RoomPlay.tapThrough();
        assertEquals(0, RoomPlay.evidenceState(1));

        // a tap on the footprint: it is found, and so is its evidence
        Phone.tap(45, 207);
        RoomPlay.tapThrough();
        assertEquals(1, RoomPlay.objectWord(0, 13));
        assertEquals(1, RoomPlay.evidenceState(1));

        // the cursor keys to the cigarette end, then FIRE
        RoomPlay.wakeKeys();
        RoomPlay.moveCursor(206, 154);
        assertEquals(0, RoomPlay.evidenceState(2));
        Phone.key(Phone.FIRE);
        RoomPlay.fireThrough();
        assertEquals(1, RoomPlay.objectWord(1, 13));
        assertEquals(1, RoomPlay.evidenceState(2));
        assertEquals(0, RoomPlay.evidenceState(3));
    }
}
