/*
 * Starts at the menu with a saved game, chooses the entry five steps down and confirms it, then
 * checks that the saved scene byte is cleared and the menu drops from seven entries to six.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Reset progress asks first, then forgets the saved game and hides Continue. */
public class ResetProgressTest {
    @Test
    public void resetAfterConfirmation() {
        Phone.startAtMenu(new byte[] {1, 0, 0, 2, 8, 90, 1});
        assertEquals(7, Phone.field("screenChildCount"));
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> (Boolean) Phone.field("confirmActive"), 3000));
        Phone.wait(800);
        // FIRE answers the open dialog with Yes, just as it ends the MIDlet in the quit test.
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> Phone.record("ropt") != null && Phone.record("ropt")[3] == 0, 3000));
        assertEquals(2, ((short[]) Phone.field("shortTable"))[200]);
        assertTrue(Phone.until(() -> (Integer) Phone.field("screenChildCount") == 6, 3000));
    }
}
