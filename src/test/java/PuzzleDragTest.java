import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Placing by touch: an upright piece dragged onto its spot, next to a placed piece, snaps there. */
public class PuzzleDragTest {
    @Test
    public void anUprightPieceDraggedOntoItsSpotSnaps() {
        PuzzleHand.continueGame(PuzzleHand.savedAtPuzzle());
        PuzzleHand.skipIntro();
        // piece 1 (green, top right) links to piece 0, which lies on the board from the start
        PuzzleHand.upright(1);
        int[] from = PuzzleHand.trayCentre(1);
        int[] spot = PuzzleHand.spot(1);
        // the lifted piece is held 35 px above the finger
        PuzzleHand.drag(from[0], from[1], spot[0], spot[1] + 35, 400);
        Phone.wait(1000);
        assertEquals(3, PuzzleHand.kinds()[1]);
        assertEquals(100, PuzzleHand.rating());
        spot = PuzzleHand.spot(1);
        int colour = PuzzleHand.pixel(spot[0], spot[1]);
        assertTrue("green at the spot: " + Integer.toHexString(colour), (colour & 0xFF00) > 0xC000 && (colour & 0xFF00FF) < 0x400040);
    }
}
