import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Hiding the app in a game freezes it under the in-game menu; showing it and Resume go back to the game. */
public class PauseResumeTest {
    @Test
    public void hideShowsTheInGameMenuAndResumeReturns() {
        Phone.startAtMenu(null);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> (Integer) Phone.field("sceneType") != 0, 8000));
        Phone.wait(1000);
        Displayable game = S.display.getCurrent();
        // another screen of the phone covers the game, as an incoming call would
        S.display.setCurrent(new Form("call"));
        assertTrue(Phone.until(() -> GameScreen.canvasHidden, 3000));
        assertEquals(2, Phone.screenShown());
        assertFalse((Boolean) Phone.field("playing"));
        S.display.setCurrent(game);
        assertTrue(Phone.until(() -> !GameScreen.canvasHidden, 3000));
        Phone.wait(1000);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> (Boolean) Phone.field("playing"), 3000));
        assertEquals(1, Phone.field("sceneDataId"));
    }
}
