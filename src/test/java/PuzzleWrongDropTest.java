import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A wrong drop: a piece let go on the board where it does not snap goes back to the tray, costs
 * 1 % of the rating and runs the wrong-drop script; let go over the tray band it costs nothing.
 */
public class PuzzleWrongDropTest {
    @Test
    public void aDropThatDoesNotSnapCostsRatingUnlessOverTheTray() {
        PuzzleHand.continueGame(PuzzleHand.savedAtPuzzle());
        PuzzleHand.skipIntro();
        // piece 3 (bottom right) links only to pieces 1 and 2, neither placed yet: even upright
        // on its own spot it does not snap
        PuzzleHand.upright(3);
        int[] from = PuzzleHand.trayCentre(3);
        int[] spot = PuzzleHand.spot(3);
        PuzzleHand.drag(from[0], from[1], spot[0], spot[1] + 35, 400);
        Phone.wait(500);
        assertEquals(1, PuzzleHand.kinds()[3]);
        assertEquals(99, PuzzleHand.rating());
        // the wrong-drop script plays: "That piece does not fit there."
        assertEquals(0, Phone.field("puzzlePhase"));
        assertTrue((Boolean) Phone.field("sceneLoaded"));
        Phone.tap(120, 200);
        assertTrue(Phone.until(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return ((Integer) Phone.field("puzzlePhase")) == 1;
            }
        }, 5000));
        // a turned piece does not snap on its spot either
        int[] at = PuzzleHand.trayCentre(1);
        PuzzleHand.upright(1);
        Phone.tap(at[0], at[1]);
        Phone.wait(300);
        at = PuzzleHand.trayCentre(1);
        spot = PuzzleHand.spot(1);
        PuzzleHand.drag(at[0], at[1], spot[0], spot[1] + 35, 400);
        Phone.wait(500);
        assertEquals(1, PuzzleHand.kinds()[1]);
        assertEquals(98, PuzzleHand.rating());
        Phone.tap(120, 200);
        Phone.wait(1000);
        // let go over the tray band: back to the tray for free
        at = PuzzleHand.trayCentre(2);
        PuzzleHand.drag(at[0], at[1], 120, at[1] + 40, 400);
        Phone.wait(500);
        assertEquals(1, PuzzleHand.kinds()[2]);
        assertEquals(98, PuzzleHand.rating());
        assertEquals(1, Phone.field("puzzlePhase"));
        // let go on the screen's bottom strip, below the 298 px play area, with the piece over the
        // board: it is let go all the same
        PuzzleHand.drag(at[0], at[1], 120, 310, 400);
        assertTrue(Phone.until(() -> PuzzleHand.kinds()[2] == 1, 3000));
        assertEquals(97, PuzzleHand.rating());
    }
}
