import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Lens scene: its saving is the code's. Entering it saves the scene and episode in ropt; a shot
 * saves nothing more (no record of its own, no object or evidence record in gameState 7).
 */
public class LensSaveTest {
    @Test
    public void enteringTheSceneSavesItAsTheScene() {
        LensPlay.startAtIntro();
        byte[] ropt = Phone.record("ropt");
        assertEquals("saved scene", 5, ropt[3]);
        assertEquals("saved episode", 8, ropt[4]);
        LensPlay.untilMode(1);
        LensPlay.lookAt(233, 306); // shoot the cat: a comment
        int[] r = LensPlay.waitInCircle(LensPlay.CAT, 30, 6, 8000);
        Phone.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
        assertTrue(LensPlay.until(() -> LensPlay.mode() == 2, 2000));
        assertArrayEquals(ropt, Phone.record("ropt"));
        assertNull(Phone.record("nciObj"));
        assertNull(Phone.record("nciEvi"));
        assertNull(Phone.record("nciDia"));
    }
}
