import static org.junit.Assert.*;

import org.junit.Test;

/**
 * An item held over the room that the node has no answer for (the umbrella at node 3) only shows
 * it cannot be used: the node does not change, and put back, the buttons still answer from node 3.
 */
public class InterrogationHeldItemTest {
    @Test
    public void holdingAnItemLeavesTheNodeAlone() {
        Interrogation.continueWith(Interrogation.savedAt(3, true));
        Interrogation.waitForButtons();
        Interrogation.tapButton(Interrogation.SHOW_ITEM);
        assertTrue(Phone.until(() -> Interrogation.hitArea(13) != null, 3000));
        int[] umbrella = Interrogation.hitArea(13);
        int x = umbrella[0] + umbrella[2] / 2;
        int y = umbrella[1] + umbrella[3] / 2;
        Interrogation.press(x, y);
        Interrogation.slide(x, y, x, 150);
        // the umbrella's row in the item table is held
        assertEquals(4, Phone.field("selectedItem"));
        for (int i = 0; i < 10; i++) {
            assertEquals(3, Interrogation.currentNode());
            Phone.wait(37);
        }
        // put back on its own slot: nothing is presented
        Interrogation.slide(x, 150, x, y);
        Interrogation.release(x, y);
        assertFalse(Interrogation.replying());
        Interrogation.tapArea(0);
        Interrogation.waitForButtons();
        Interrogation.tapButton(Interrogation.ASK);
        assertTrue(Interrogation.untilReplyAt(3));
        assertEquals(234, ((int[]) Phone.field("scriptData"))[8]);
    }
}
