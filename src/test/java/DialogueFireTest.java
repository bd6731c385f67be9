import static org.junit.Assert.*;

import org.junit.Test;

/**
 * FIRE advances the dialogue entry by entry (the interpreter's entry sizes: portraits 3 words,
 * text 2 + n/2, system lines 2, grid panel 2 / 1) and, after the last line, ends the scene.
 */
public class DialogueFireTest {
    @Test
    public void fireWalksEveryLineThenTheSceneEnds() {
        DialoguePlay.continueGame(DialoguePlay.savedAtScene1());
        assertEquals(13, DialoguePlay.op());
        DialoguePlay.fire();
        int[] stops = {5, 11, 14, 20, 24, 27, 29};
        int[] ops = {10, 10, 11, 12, 10, 14, 10};
        String[] names = {"Detective", "Suspect", "Detective", "Suspect", "Detective", "Suspect", "Suspect"};
        for (int i = 0; i < stops.length; i++) {
            assertEquals(stops[i], DialoguePlay.pos());
            assertEquals(ops[i], DialoguePlay.op());
            assertEquals(names[i], DialoguePlay.name());
            // long lines take more than one FIRE on the same entry (pages, or scrolling)
            while (DialoguePlay.pos() == stops[i] && i < stops.length - 1) {
                DialoguePlay.fire();
            }
        }
        assertEquals("I have nothing more to say.", DialoguePlay.text());
        Phone.key(Phone.FIRE);
        // the next scene, the room, starts and is saved as the scene to continue
        assertTrue(Phone.until(() -> (Integer) Phone.field("sceneDataId") == 2 && (Integer) Phone.field("sceneType") == 2, 8000));
        assertEquals(2, Phone.record("ropt")[3]);
        assertNull(Phone.record("nciDia"));
    }
}
