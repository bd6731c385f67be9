import static org.junit.Assert.*;

import org.junit.Test;

/** Quit asks first; No keeps the game (and Back leaves a submenu again), Yes ends the MIDlet. */
public class QuitTest {
    private static void chooseQuit() {
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> (Boolean) Phone.field("confirmActive"), 3000));
        Phone.wait(800);
    }

    @Test
    public void quitAfterConfirmation() {
        Phone.startAtMenu(null);
        chooseQuit();
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.until(() -> !(Boolean) Phone.field("confirmActive"), 3000));
        assertNotNull(GameScreen.gameThread);
        Phone.wait(800);
        // Help, then Back: the answered dialog is gone, so Back leaves Help
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> Phone.screenShown() == 7, 3000));
        Phone.wait(800);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.until(() -> Phone.screenShown() == 0, 3000));
        Phone.wait(800);
        chooseQuit();
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> GameScreen.gameThread == null && S.display == null, 3000));
    }
}
