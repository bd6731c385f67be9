import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Each line is spoken from the side bit of its n (1 = left): the speaker's name heads the box,
 * the box stands on the speaker's side, and the portraits set by M(8) / M(9) stand left / right.
 */
public class DialogueSpeakersTest {
    static final int BLUE = 0x0000ff, RED = 0xff0000;

    @Test
    public void linesShowTheirSpeakersNameSideAndPortraits() {
        DialoguePlay.continueGame(DialoguePlay.savedAtScene1());
        DialoguePlay.fire();
        // line 220: left, the detective; only the left portrait is set
        assertEquals(5, DialoguePlay.pos());
        assertEquals("Detective", DialoguePlay.name());
        assertEquals("Good evening. I hear there was a theft.", DialoguePlay.text());
        assertEquals(1, Phone.field("boxX"));
        assertEquals(BLUE, DialoguePlay.pixel(30, 270));
        assertNotEquals(RED, DialoguePlay.pixel(207, 270));
        DialoguePlay.fire();
        // line 221: right, the suspect, whose portrait M(9) has just set
        assertEquals(11, DialoguePlay.pos());
        assertEquals("Suspect", DialoguePlay.name());
        assertEquals("Yes. Come in, detective.", DialoguePlay.text());
        assertEquals(239, (Integer) Phone.field("boxX") + (Integer) Phone.field("dialogBoxWidth"));
        assertEquals(RED, DialoguePlay.pixel(207, 270));
        assertEquals(BLUE, DialoguePlay.pixel(30, 270));
        DialoguePlay.fire();
        // line 222 / 223: left again, one of its two variants
        assertEquals(14, DialoguePlay.pos());
        assertEquals("Detective", DialoguePlay.name());
        String t = DialoguePlay.text();
        assertTrue(t, t.equals("Where were you last night?") || t.equals("Tell me where you were last night."));
    }
}
