/*
 * Taps open the options screen (4), a second tap switches an entry, and the test waits for ropt to
 * be rewritten with byte 0 cleared and byte 6 set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Switching an option saves the options record at once. */
public class OptionsSavedTest {
    @Test
    public void vibrationOffIsSaved() {
        Phone.startAtMenu(null);
        Phone.tap(120, 99);
        assertTrue(Phone.until(() -> Phone.screenShown() == 4, 3000));
        Phone.wait(800);
        Phone.tap(120, 135);
        // The phone starts with no ropt, so the record stays null until the switch writes it; the
        // wait checks for null before reading byte 0.
        assertTrue(Phone.until(() -> Phone.record("ropt") != null && Phone.record("ropt")[0] == 0, 3000));
        assertEquals(1, Phone.record("ropt")[6]);
    }
}
