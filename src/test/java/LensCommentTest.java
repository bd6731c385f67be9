import static org.junit.Assert.*;

import org.junit.Test;

/** Lens scene: a tap on a part that is not a target (the cat) plays its comment and takes nothing. */
public class LensCommentTest {
    @Test
    public void tapOnTheCatPlaysItsComment() {
        LensPlay.startAiming();
        // the cat runs back and forth along y 300-312, x 120-346
        LensPlay.lookAt(233, 306);
        int[] r = LensPlay.waitInCircle(LensPlay.CAT, 30, 6, 8000);
        assertNotNull(r);
        Phone.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
        assertTrue(LensPlay.until(() -> LensPlay.mode() == 2, 2000));
        assertTrue(LensPlay.dialogue(), LensPlay.dialogue().contains("stray cat"));
        assertEquals(3, LensPlay.targetsLeft());
        assertEquals(0, LensPlay.kind(LensPlay.CAT));
        LensPlay.untilMode(1);
    }
}
