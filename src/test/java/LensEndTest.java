import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Lens scene: when no target remains, the last one's script plays as the closing dialogue (the
 * scene's task is done), and when it ends the scene ends; here it is the episode's last scene, and
 * after its result screen the menu offers no Continue.
 */
public class LensEndTest {
    @Test
    public void theLastTargetClosesTheScene() {
        LensPlay.startAiming();
        LensPlay.lookAt(398, 248); // where the thief stops
        int[] r = LensPlay.waitInCircle(LensPlay.THIEF, 4, 20, 12000);
        assertNotNull(r);
        Phone.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
        assertTrue(LensPlay.until(() -> LensPlay.mode() == 2, 2000));
        LensPlay.untilMode(1);
        assertEquals(1, LensPlay.targetsLeft());

        // the car drives back and forth along y 320-340: look a little ahead of it and shoot
        r = LensPlay.rect(LensPlay.CAR);
        int carX = r[0] + 24 - LensPlay.i("scrollOffsetX");
        LensPlay.lookAt(Math.max(120, carX - 40), 330);
        LensPlay.keysAgain();
        assertNotNull(LensPlay.waitInCircle(LensPlay.CAR, 10, 6, 20000));
        Phone.key(Phone.FIRE);
        assertTrue(LensPlay.until(() -> LensPlay.mode() == 3, 2000));
        assertEquals(0, LensPlay.targetsLeft());
        assertTrue(LensPlay.dialogue(), LensPlay.dialogue().contains("getaway car"));
        int[] tasks = (int[]) Phone.field("taskTable");
        assertEquals("task row 0 is done", 1, tasks[1] & 31);

        for (int k = 0; k < 6 && Phone.screenShown() != 5; k++) {
            Phone.key(Phone.FIRE);
            Phone.wait(500);
        }
        assertEquals("the episode's result screen", 5, Phone.screenShown());
        byte[] ropt = Phone.record("ropt");
        assertEquals("no saved scene", 0, ropt[3]);

        // Back: Continue is hidden, and the first entry, New game, starts the episode without asking
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.until(() -> Phone.screenShown() == 0, 3000));
        assertEquals(2, ((short[]) Phone.field("shortTable"))[200]);
        Phone.wait(800);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> (Boolean) Phone.field("playing") && (Integer) Phone.field("sceneDataId") == 1, 10000));
    }
}
