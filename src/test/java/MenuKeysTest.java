import static org.junit.Assert.*;

import org.junit.Test;

/** The arrow keys and fire open a submenu; the right soft key goes back. */
public class MenuKeysTest {
    @Test
    public void keysOpenOptionsAndGoBack() {
        Phone.startAtMenu(null);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> Phone.screenShown() == 4, 3000));
        Phone.wait(800);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.until(() -> Phone.screenShown() == 0, 3000));
    }
}
