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
        assertTrue(Phone.until(() -> Interrogation.node() == 5, 5000));
        assertTrue(Phone.until(() -> ((int[]) Phone.field("taskTable"))[1] == 1, 5000));
        assertTrue("the closing reply plays", Interrogation.replying());
        Interrogation.finishReply();
        // the interrogation (scene 3) leads to the puzzle (scene 4), now the scene to continue
        assertTrue(Phone.until(() -> (Integer) Phone.field("sceneDataId") == 4 && (Integer) Phone.field("sceneType") == 8, 10000));
        assertNull(Phone.record("nciInt"));
        assertEquals(4, Phone.record("ropt")[3]);
        assertEquals(100, Phone.record("ropt")[5]);
    }
}
