import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The puzzle block as loadSceneScript reads it: header, link colours, scripts and the piece table. */
public class PuzzleScriptTest {
    @Test
    public void thePuzzleBlockIsReadIntoItsParts() {
        PuzzleHand.continueGame(PuzzleHand.savedAtPuzzle());
        assertEquals(8, Phone.field("sceneType"));
        assertEquals(4, Phone.field("pieceCount"));
        // four link colours, three scripts (intro, solved, wrong drop)
        assertEquals(4, Phone.field("lineColorCount"));
        assertEquals(3, Phone.field("puzzleBranchCount"));
        assertEquals(0, Phone.field("puzzleTarget"));
        assertEquals(220, Phone.field("puzzleTitle"));
        assertEquals(0, Phone.field("puzzleMode"));
        // the board from the background block
        assertEquals(240, Phone.field("sceneWidth"));
        assertEquals(180, Phone.field("sceneHeight"));
        // each piece entry: image, x, y, placing script, wrong-drop script, link count, links
        int[] geometry = (int[]) Phone.field("geometry");
        int[] order = (int[]) Phone.field("pieceOffsets");
        int[] images = new int[4];
        for (int p = 0; p < 4; p++) {
            images[p] = geometry[order[p]];
            assertEquals(2, geometry[order[p] + 4]);
            assertEquals(2, geometry[order[p] + 5]);
        }
        assertArrayEquals(new int[] {65547, 65548, 65549, 65550}, images);
        assertArrayEquals(new int[] {25, -25, 1, 2}, new int[] {geometry[order[1] + 1], geometry[order[1] + 2],
                geometry[order[3] + 6], geometry[order[3] + 7]});
    }
}
