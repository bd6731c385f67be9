import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Entering the puzzle saves it (record nciPuz): only the piece placed from the start is placed. */
public class PuzzleSaveTest {
    @Test
    public void enteringThePuzzleSavesItsState() {
        PuzzleHand.continueGame(PuzzleHand.savedAtPuzzle());
        // [2 + 4 pieces, piece 0 placed at start, phase 0 = intro script open, placed flags]
        assertArrayEquals(new byte[] {6, 0, 0, 1, 0, 0, 0}, Phone.record("nciPuz"));
    }
}
