import static org.junit.Assert.*;

import org.junit.Test;

/** New game over a saved game asks first: No starts the episode over at its first scene. */
public class NewGameOverSaveTest {
    @Test
    public void noStartsOver() {
        Phone.startAtMenu(new byte[] {1, 0, 0, 2, 8, 90, 1});
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> (Boolean) Phone.field("confirmActive"), 3000));
        Phone.wait(800);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> (Integer) Phone.field("sceneType") == 1, 8000));
        assertEquals(1, Phone.field("sceneDataId"));
        assertEquals(100, ((byte[]) Phone.field("options"))[5]);
    }
}
