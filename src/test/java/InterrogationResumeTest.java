import static org.junit.Assert.*;

import java.util.Map;
import org.junit.Test;

/** Continue with nciInt (+ nciDia during a reply) resumes at the node reached, replaying the reply. */
public class InterrogationResumeTest {
    @Test
    public void continueResumesTheReplyAtTheNodeReached() {
        // node 1: asked (bit 8); node 2: pressed (bit 9); node 3: pressed, its reply in progress
        Map<String, byte[]> records = Interrogation.savedAt(3, true, 1 | 1 << 8, 2 | 1 << 9, 3 | 1 << 9, 4, 100);
        records.put("nciDia", Interrogation.replyRecord(Interrogation.replyStart(3, Interrogation.PRESS)));
        Interrogation.continueWith(records);
        assertEquals(3, Interrogation.node());
        assertTrue("the reply plays again", Interrogation.replying());
        assertEquals(236, ((int[]) Phone.field("scriptData"))[8]);
        assertEquals(2 | 1 << 9, Interrogation.nodeWord(2));
        // the scene saves again as it starts: the same node
        assertEquals(3, Phone.record("nciInt")[0]);
        Interrogation.finishReply();
        Interrogation.waitForButtons();
        assertEquals(3, Interrogation.node());
        assertArrayEquals(new int[] {1, 2}, java.util.Arrays.copyOf((int[]) Phone.field("portraitSlots"), 2));
    }
}
