import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Placing by keys: left/right pick a tray piece, key 0 turns it, fire lifts it, arrows carry it, fire drops it. */
public class PuzzleKeysTest {
    @Test
    public void aPiecePickedLiftedAndCarriedByKeysSnaps() {
        PuzzleHand.continueGame(PuzzleHand.savedAtPuzzle());
        PuzzleHand.skipIntro();
        // pick piece 2 (blue, bottom left, linked to the placed piece 0)
        for (int i = 0; i < 4 && !Integer.valueOf(2).equals(Phone.field("selectedPiece")); i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals(2, Phone.field("selectedPiece"));
        for (int i = 0; i < 4 && PuzzleHand.turns()[2] != 0; i++) {
            Phone.key(0);
        }
        Phone.key(Phone.FIRE);
        assertEquals(2, PuzzleHand.kinds()[2]);
        int[] spot = PuzzleHand.spot(2);
        PuzzleHand.steer(spot[0], spot[1]);
        Phone.key(Phone.FIRE);
        Phone.wait(500);
        assertEquals(3, PuzzleHand.kinds()[2]);
        assertEquals(100, PuzzleHand.rating());
    }
}
