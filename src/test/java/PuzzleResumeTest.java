import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;

/** Continue with a saved puzzle (record nciPuz): the pieces it marks placed are on the board again. */
public class PuzzleResumeTest {
    @Test
    public void continueResumesWithTheSavedPiecesPlaced() {
        Map<String, byte[]> records = PuzzleHand.savedAtPuzzle();
        // [2 + piece count, piece placed at start, phase 1 = playing, placed flags of pieces 0..3]
        records.put("nciPuz", new byte[] {6, 0, 1, 1, 1, 0, 0});
        PuzzleHand.continueGame(records);
        assertArrayEquals(new int[] {3, 3, 1, 1}, PuzzleHand.kinds());
        assertEquals(1, Phone.field("puzzlePhase"));
        // placed pieces stand upright on their spots: piece 1 is green
        int[] spot = PuzzleHand.spot(1);
        int colour = PuzzleHand.pixel(spot[0], spot[1]);
        assertTrue("green at the spot: " + Integer.toHexString(colour), (colour & 0xFF00) > 0xC000 && (colour & 0xFF00FF) < 0x400040);
        // entering the scene saves it again as it now is
        assertArrayEquals(new byte[] {6, 0, 1, 1, 1, 0, 0}, Phone.record("nciPuz"));
    }
}
