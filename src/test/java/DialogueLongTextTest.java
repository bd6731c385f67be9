import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A line too long for one box is cut at a sentence end into pages (FIRE: next page); one with no
 * sentence end or comma to cut at scrolls: up / down keys, and FIRE pages down before it closes.
 */
public class DialogueLongTextTest {
    @Test
    public void longLinesPageAndScroll() {
        DialoguePlay.continueGame(DialoguePlay.savedAtScene1());
        while (DialoguePlay.pos() != 20) {
            DialoguePlay.fire();
        }
        assertEquals(0, Phone.field("textStart"));
        assertEquals("At home. I went to bed early. The storm kept me awake, so I read until two.",
                DialoguePlay.text());
        DialoguePlay.fire();
        assertEquals(20, DialoguePlay.pos());
        assertEquals("Then I slept until the maid woke me at eight.", DialoguePlay.text());
        DialoguePlay.fire();
        assertEquals(24, DialoguePlay.pos());
        // taller than its box: it starts at the top and scrolls down while DOWN is held
        assertEquals(0, Phone.field("dialogScroll"));
        Phone.key(Phone.DOWN);
        int scrolled = (Integer) Phone.field("dialogScroll");
        assertTrue(scrolled > 0);
        Phone.key(Phone.UP);
        assertTrue((Integer) Phone.field("dialogScroll") < scrolled);
        // FIRE pages down to the end before the box closes
        int visible = (Integer) Phone.field("dialogBoxHeight") - 16;
        int end = ((DialoguePlay.lines().length - 1) * 16 + 1 - visible) << 8;
        while ((Integer) Phone.field("dialogScroll") < end && DialoguePlay.pos() == 24) {
            DialoguePlay.fire();
        }
        assertEquals(24, DialoguePlay.pos());
        DialoguePlay.fire();
        assertEquals(27, DialoguePlay.pos());
    }
}
