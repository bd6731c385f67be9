/*
 * Starts at the main menu with no saved records, opens Help by tapping, checks its text, returns
 * to the menu, then opens About and checks its closing version line.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Help and About show their texts. */
public class HelpAboutTest {
    @Test
    public void helpAndAboutShowTheirTexts() {
        Phone.startAtMenu(null);
        Phone.tap(120, 135);
        assertTrue(Phone.until(() -> Phone.screenShown() == 7, 3000));
        assertTrue(((String) Phone.field("cachedText")).contains("Search the rooms"));
        Phone.wait(800);
        // The top-right tap leaves Help for the main menu (screen 0).
        Phone.tap(225, 18);
        assertTrue(Phone.until(() -> Phone.screenShown() == 0, 3000));
        Phone.wait(800);
        Phone.tap(120, 171);
        assertTrue(Phone.until(() -> Phone.screenShown() == 3, 3000));
        assertTrue(((String) Phone.field("cachedText")).endsWith("Version 1.0"));
    }
}
