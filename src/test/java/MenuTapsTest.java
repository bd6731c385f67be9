import static org.junit.Assert.*;

import org.junit.Test;

/** Taps open an entry and the corner button goes back. */
public class MenuTapsTest {
    @Test
    public void tapsOpenHelpAndGoBack() {
        Phone.startAtMenu(null);
        Phone.tap(120, 135);
        assertTrue(Phone.until(() -> Phone.screenShown() == 7, 3000));
        Phone.wait(800);
        Phone.tap(225, 18);
        assertTrue(Phone.until(() -> Phone.screenShown() == 0, 3000));
    }
}
