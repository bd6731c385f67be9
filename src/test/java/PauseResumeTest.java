import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Hiding the app in a game freezes it under the in-game menu; Resume goes back to the game. */
public class PauseResumeTest {
    @Test
    public void pauseShowsTheInGameMenuAndResumeReturns() throws Exception {
        Phone.startAtMenu(null);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> (Integer) Phone.field("rowCount") != 0, 8000));
        Phone.wait(1000);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(GameScreen.debugMode);
        assertEquals(2, Phone.screenShown());
        assertFalse((Boolean) Phone.field("accumulating"));
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(GameScreen.debugMode);
        Phone.wait(1000);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> (Boolean) Phone.field("accumulating"), 3000));
        assertEquals(1, Phone.field("sceneDataId"));
    }
}
