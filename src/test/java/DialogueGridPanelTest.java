import static org.junit.Assert.*;

import org.junit.Test;

/** M(15) 0 puts the grid panel behind the right portrait; M(16) takes it away. */
public class DialogueGridPanelTest {
    static final int GRID = 0x417da6;

    @Test
    public void gridPanelComesAndGoes() {
        DialoguePlay.continueGame(DialoguePlay.savedAtScene1());
        while (DialoguePlay.pos() != 14) {
            DialoguePlay.fire();
        }
        assertFalse((Boolean) Phone.field("portraitPanelShown"));
        assertNotEquals(GRID, DialoguePlay.pixel(200, 3));
        DialoguePlay.fire();
        assertEquals(20, DialoguePlay.pos());
        assertTrue((Boolean) Phone.field("portraitPanelShown"));
        assertFalse((Boolean) Phone.field("portraitPanelLeft"));
        // the grid's first horizontal line, over the right side only
        assertEquals(GRID, DialoguePlay.pixel(200, 3));
        assertNotEquals(GRID, DialoguePlay.pixel(40, 3));
        while (DialoguePlay.pos() == 20) {
            DialoguePlay.fire();
        }
        assertEquals(24, DialoguePlay.pos());
        assertFalse((Boolean) Phone.field("portraitPanelShown"));
        assertNotEquals(GRID, DialoguePlay.pixel(200, 3));
    }
}
