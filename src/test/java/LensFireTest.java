import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Lens scene: fire checks every part. A target counts only when all of it is inside the circle:
 * the car half out of it is a miss (the miss comment plays), the car inside it is a hit.
 */
public class LensFireTest {
    @Test
    public void fireMissesATargetHalfOutOfTheCircleAndHitsItInside() {
        LensPlay.startAiming();
        // the car drives left along y 320-340, from x 380; the thief walks at y 230-266, out of view
        LensPlay.lookAt(250, 330);
        LensPlay.keysAgain();
        int[] r = LensPlay.waitInCircle(LensPlay.CAR, 70, 6, 8000);
        assertNotNull(r);
        assertTrue("the car's right end is outside the circle: " + r[0], r[0] + r[2] / 2 - 120 >= 60);
        Phone.key(Phone.FIRE);
        assertTrue(LensPlay.until(() -> LensPlay.mode() == 2, 2000));
        assertTrue(LensPlay.dialogue(), LensPlay.dialogue().contains("Nothing worth a picture"));
        assertEquals(3, LensPlay.targetsLeft());
        assertEquals(1, LensPlay.kind(LensPlay.CAR));
        LensPlay.untilMode(1);

        assertNotNull(LensPlay.waitInCircle(LensPlay.CAR, 10, 6, 8000));
        Phone.key(Phone.FIRE);
        assertTrue(LensPlay.until(() -> LensPlay.mode() == 2, 2000));
        assertTrue(LensPlay.dialogue(), LensPlay.dialogue().contains("getaway car"));
        assertEquals(2, LensPlay.targetsLeft());
        assertEquals(-1, LensPlay.kind(LensPlay.CAR));
    }
}
