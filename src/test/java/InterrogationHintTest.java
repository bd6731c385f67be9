import static org.junit.Assert.*;

import org.junit.Test;

/** With hints on, at a node only an item can move on, Show item blinks and then points at the item. */
public class InterrogationHintTest {
    @Test
    public void afterTenSecondsTheHintPointsAtTheTicket() {
        Interrogation.continueWith(Interrogation.savedAt(3, true));
        Interrogation.waitForButtons();
        assertTrue(Phone.until(() -> (Integer) Phone.field("hintItem") == Interrogation.TICKET, 16000));
        Interrogation.tapButton(Interrogation.SHOW_ITEM);
        assertTrue(Phone.until(() -> (Integer) Phone.field("subState") == 0, 3000));
        assertEquals(true, Phone.field("isAnimating"));
        // the ticket's row in the item table (the room's four items, the umbrella, the ticket)
        assertEquals(5, Phone.field("animTarget"));
    }
}
