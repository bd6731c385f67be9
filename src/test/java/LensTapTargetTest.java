import static org.junit.Assert.*;

import org.junit.Test;

/** Lens scene: a tap on the moving target inside the circle plays its script and retires it. */
public class LensTapTargetTest {
    @Test
    public void tapOnTheThiefInsideTheCircleTakesHim() {
        LensPlay.startAiming();
        // the thief stops for 3-5 s at street point (398, 248): look there and wait for him
        LensPlay.lookAt(398, 248);
        int[] r = LensPlay.waitInCircle(LensPlay.THIEF, 4, 20, 12000);
        assertNotNull("the thief never came into the circle", r);
        Phone.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
        assertTrue(LensPlay.until(() -> LensPlay.mode() == 2, 2000));
        assertEquals("body and bag are one target: 3 target parts, 1 left", 1, LensPlay.targetsLeft());
        assertEquals(-1, LensPlay.kind(LensPlay.THIEF));
        assertEquals(-1, LensPlay.kind(LensPlay.BAG));
        assertEquals(1, LensPlay.kind(LensPlay.CAR));
        assertTrue(LensPlay.dialogue(), LensPlay.dialogue().contains("the man with the bag"));
        LensPlay.untilMode(1); // his script ends: aiming again
        assertEquals(7, LensPlay.i("sceneType"));
    }
}
