import static org.junit.Assert.*;

import org.junit.Test;

/**
 * System lines M(13) / M(14) show the fixed texts 84 / 85 and close by themselves; the side bit
 * of their word decides whose name heads them (none when that side has no portrait).
 */
public class DialogueSystemLineTest {
    @Test
    public void systemLinesShowFixedTextsAndCloseThemselves() {
        DialoguePlay.continueGame(DialoguePlay.savedAtScene1());
        // M(13): text 84, no portrait yet: a centred box without a name
        assertEquals(0, DialoguePlay.pos());
        assertEquals(13, DialoguePlay.op());
        assertEquals("", DialoguePlay.name());
        assertEquals("Narrator", DialoguePlay.text());
        int width = (Integer) Phone.field("dialogBoxWidth");
        assertEquals(240 - width >> 1, Phone.field("boxX"));
        // no key: it goes by itself after 1.5 s
        long t0 = System.currentTimeMillis();
        DialoguePlay.waitFor(5);
        assertTrue(System.currentTimeMillis() - t0 > 1000);
        // on to M(14) (word 0: right side, the suspect's): text 85 under the suspect's name
        while (DialoguePlay.pos() != 27) {
            DialoguePlay.fire();
        }
        assertEquals(14, DialoguePlay.op());
        assertEquals("Suspect", DialoguePlay.name());
        assertEquals("Note", DialoguePlay.text());
        DialoguePlay.waitFor(29);
    }
}
