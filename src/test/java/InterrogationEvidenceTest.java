import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Show item (text 89) opens the inventory; an item is presented with fire, or by dragging it out of
 * the strip. The wrong item gets node 100's answer and the strip opens again; the right one moves on.
 */
public class InterrogationEvidenceTest {
    @Test
    public void presentingTheTicketBreaksTheSuspect() {
        Interrogation.continueWith(Interrogation.savedAt(3, true));
        Interrogation.waitForButtons();

        // keys: focus Ask, left wraps to Show item, fire opens the strip; right focuses the umbrella
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> (Integer) Phone.field("subState") == 0, 3000));
        Phone.key(Phone.RIGHT);
        assertTrue(Phone.until(() -> (Integer) Phone.field("focusedSlot") == 13, 3000));
        Phone.key(Phone.FIRE);
        assertTrue(Interrogation.untilReplyAt(3));
        assertEquals(248, ((int[]) Phone.field("scriptData"))[8]);
        Interrogation.finishReply();
        assertTrue("the strip opens again", Phone.until(() -> (Integer) Phone.field("subState") == 0, 5000));
        Phone.wait(500);

        // taps: the strip's right arrow (hit area 8) brings the ticket (the second item, hit area 14)
        // into view; drag it up into the room
        Interrogation.tapArea(8);
        assertTrue(Phone.until(() -> Interrogation.hitArea(14) != null, 3000));
        Phone.wait(500);
        int[] ticket = Interrogation.hitArea(14);
        Interrogation.drag(ticket[0] + ticket[2] / 2, ticket[1] + ticket[3] / 2, 120, 150);
        assertTrue(Interrogation.untilReplyAt(4));
        assertNotEquals(0, Interrogation.nodeWord(3) & 1 << 12 + Interrogation.TICKET);
    }
}
