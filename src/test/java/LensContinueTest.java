import static org.junit.Assert.*;

import org.junit.Test;

/** Lens scene: with the records it saved, Continue starts it again from its intro, every target back. */
public class LensContinueTest {
    @Test
    public void continueResumesAtTheLensScene() {
        LensPlay.startAtIntro(); // ropt [1,0,0,5,8,100,1] as entering the scene saved it, then Continue
        assertEquals(5, LensPlay.i("sceneDataId"));
        assertEquals("intro dialogue", 0, LensPlay.mode());
        assertTrue(LensPlay.dialogue(), LensPlay.dialogue().contains("long lens"));
        assertEquals(3, LensPlay.targetsLeft());
        LensPlay.untilMode(1);
        assertEquals(1, LensPlay.kind(LensPlay.THIEF));
        assertEquals(1, LensPlay.kind(LensPlay.CAR));
    }
}
