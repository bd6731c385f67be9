import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** Starting the game: the tables and texts load, and the main menu shows its entries. */
public class MenuStartTest {
    @Test
    public void startShowsTheMainMenu() {
        Phone.startAtMenu(null);
        assertEquals("Loading", ((String[]) Phone.field("strings"))[25]);
        // no saved game: continue is hidden, six entries remain
        assertEquals(6, Phone.field("screenChildCount"));
        BufferedImage screen = Phone.screen();
        assertNotEquals(0, screen.getRGB(120, 99) & 0xFFFFFF);
    }
}
