import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Turning a tray piece: a tap turns it a quarter one way, key 0 (the code's turn key) the other way. */
public class PuzzleTurnTest {
    @Test
    public void aTapTurnsATrayPieceAndKeyZeroTurnsTheSelectedPieceBack() {
        PuzzleHand.continueGame(PuzzleHand.savedAtPuzzle());
        PuzzleHand.skipIntro();
        int before = PuzzleHand.turns()[1];
        int[] at = PuzzleHand.trayCentre(1);
        Phone.tap(at[0], at[1]);
        Phone.wait(300);
        assertEquals((before + 1) % 4, PuzzleHand.turns()[1]);
        assertEquals(1, PuzzleHand.kinds()[1]);
        // the first key after a tap only switches to key mode; the second picks a tray piece
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        int selected = (Integer) Phone.field("selectedPiece");
        before = PuzzleHand.turns()[selected];
        Phone.key(0);
        assertEquals((before + 3) % 4, PuzzleHand.turns()[selected]);
    }
}
