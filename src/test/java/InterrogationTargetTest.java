import static org.junit.Assert.*;

import org.junit.Test;

/** Reaching the target node completes the task and ends the scene after the closing reply. */
public class InterrogationTargetTest {
    @Test
    public void theLastStepEndsTheScene() {
        Interrogation.continueWith(Interrogation.savedAt(4, true));
        Interrogation.waitForButtons();
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(5, Interrogation.node());
        assertTrue(Phone.until(() -> ((int[]) Phone.field("preloadIds"))[1] == 1, 5000));
        assertTrue("the closing reply plays", Interrogation.replying());
        Interrogation.finishReply();
        // scene 1 leads to scene 3, past the last one: the episode ends on the result screen
        assertTrue(Phone.until(() -> Phone.screenShown() == 5, 10000));
        assertNull(Phone.record("nciInt"));
        assertEquals(0, Phone.record("ropt")[3]);
        assertEquals(100, Phone.record("ropt")[5]);
    }
}
