import static org.junit.Assert.*;

import java.util.Map;
import org.junit.Test;

/**
 * nciInt saved during the intro (flag byte 0): the portraits are skipped, yet the node words after
 * them are still read in place, and the intro plays again.
 */
public class InterrogationRecordLayoutTest {
    @Test
    public void aRecordSavedDuringTheIntroKeepsItsNodeWords() {
        Map<String, byte[]> records = Interrogation.savedAt(2, true);
        records.put("nciInt", Interrogation.nodeRecord(2, false, 1 | 1 << 8, 2 | 1 << 10, 3, 4, 100));
        Interrogation.continueWith(records);
        assertTrue("the intro plays", Interrogation.replying());
        assertEquals(2, Interrogation.node());
        assertEquals(1 | 1 << 8, Interrogation.nodeWord(1));
        assertEquals(2 | 1 << 10, Interrogation.nodeWord(2));
        assertEquals(100, Interrogation.nodeWord(100));
    }
}
