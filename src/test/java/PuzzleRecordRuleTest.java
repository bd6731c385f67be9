import static org.junit.Assert.assertArrayEquals;

import java.util.Map;
import org.junit.Test;

/** The record's first byte is 2 + the piece count: a record for another puzzle is ignored. */
public class PuzzleRecordRuleTest {
    @Test
    public void aRecordForAnotherPieceCountIsIgnored() {
        Map<String, byte[]> records = PuzzleHand.savedAtPuzzle();
        // saved for 5 pieces: pieces 0..3 would be placed if it were read
        records.put("nciPuz", new byte[] {7, 0, 1, 1, 1, 1, 1, 0});
        PuzzleHand.continueGame(records);
        assertArrayEquals(new int[] {3, 1, 1, 1}, PuzzleHand.kinds());
    }
}
