import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;

/** The last piece placed: the closing script runs, the task is done, and the next scene starts. */
public class PuzzleSolveTest {
    @Test
    public void placingTheLastPieceRunsTheClosingScriptAndEndsTheScene() {
        Map<String, byte[]> records = PuzzleHand.savedAtPuzzle();
        // a puzzle saved with pieces 0, 1 and 2 placed, playing (no dialogue open)
        records.put("nciPuz", new byte[] {6, 0, 1, 1, 1, 1, 0});
        PuzzleHand.continueGame(records);
        PuzzleHand.upright(3);
        int[] from = PuzzleHand.trayCentre(3);
        int[] spot = PuzzleHand.spot(3);
        PuzzleHand.drag(from[0], from[1], spot[0], spot[1] + 35, 400);
        assertTrue(Phone.until(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return ((Integer) Phone.field("puzzlePhase")) == 2;
            }
        }, 3000));
        assertEquals(3, PuzzleHand.kinds()[3]);
        // the closing script's text is up, and task 0 is done (row [id, state, ...])
        assertTrue((Boolean) Phone.field("sceneLoaded"));
        assertEquals(1, ((int[]) Phone.field("taskTable"))[1] & 31);
        Phone.wait(1000);
        Phone.tap(120, 150);
        // the puzzle (scene 4) leads to the lens scene (5), which is saved as the scene to continue
        assertTrue(Phone.until(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return ((Integer) Phone.field("sceneDataId")) == 5 && ((Integer) Phone.field("sceneType")) == 7;
            }
        }, 10000));
        assertNull(Phone.record("nciPuz"));
        assertEquals(5, Phone.record("ropt")[3]);
    }
}
