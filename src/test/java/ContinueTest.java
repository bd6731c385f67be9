import static org.junit.Assert.*;

import org.junit.Test;

/** With a saved game, Continue heads the menu and resumes at the saved scene. */
public class ContinueTest {
    @Test
    public void continueResumesTheSavedScene() {
        Phone.startAtMenu(new byte[] {1, 0, 0, 2, 8, 90, 1});
        assertEquals(7, Phone.field("screenChildCount"));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> (Integer) Phone.field("sceneType") == 2, 8000));
        assertEquals(2, Phone.field("sceneDataId"));
        assertEquals(90, ((byte[]) Phone.field("options"))[5]);
    }
}
