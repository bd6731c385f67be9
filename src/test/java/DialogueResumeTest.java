import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A dialogue scene is saved as its scene number in ropt (at its start); it writes no nciDia.
 * Continue with that saved scene plays the dialogue again from its first entry.
 */
public class DialogueResumeTest {
    @Test
    public void continueStartsTheSavedDialogueAtItsFirstEntry() {
        DialoguePlay.continueGame(DialoguePlay.savedAtScene1());
        assertEquals(1, Phone.field("sceneDataId"));
        assertEquals(0, DialoguePlay.pos());
        int[] portraits = (int[]) Phone.field("portraitSlots");
        assertArrayEquals(new int[] {-1, -1, -1, -1}, portraits);
        while (DialoguePlay.pos() != 14) {
            DialoguePlay.fire();
        }
        // mid-dialogue: the saved game is scene 1 of episode 8, with no dialogue record
        byte[] ropt = Phone.record("ropt");
        assertEquals(1, ropt[3]);
        assertEquals(8, ropt[4]);
        assertNull(Phone.record("nciDia"));
    }
}
