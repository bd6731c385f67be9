import static org.junit.Assert.*;

import org.junit.Test;

/** A tap does what FIRE does: closes a box or pages on, and the next line comes. */
public class DialogueTapTest {
    @Test
    public void tapsAdvanceLinesAndPages() {
        DialoguePlay.continueGame(DialoguePlay.savedAtScene1());
        DialoguePlay.tap();
        assertEquals(5, DialoguePlay.pos());
        DialoguePlay.tap();
        assertEquals(11, DialoguePlay.pos());
        DialoguePlay.tap();
        assertEquals(14, DialoguePlay.pos());
        DialoguePlay.tap();
        assertEquals(20, DialoguePlay.pos());
        assertEquals(0, Phone.field("textStart"));
        DialoguePlay.tap();
        // the second page of the same line
        assertEquals(20, DialoguePlay.pos());
        assertTrue(DialoguePlay.text().startsWith("Then I slept"));
        DialoguePlay.tap();
        assertEquals(24, DialoguePlay.pos());
    }
}
