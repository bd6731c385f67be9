import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** The goal panel's bar shows how far the suspect has come from the start node toward the target. */
public class InterrogationProgressTest {
    @Test
    public void theBarFillsAQuarterAfterOneStepOfFour() {
        Interrogation.continueWith(Interrogation.savedAt(1, true));
        Interrogation.waitForButtons();
        Interrogation.tapButton(Interrogation.ASK);
        assertTrue(Phone.until(() -> (Integer) Phone.field("nodePosition") == 2 << 16, 5000));
        // nodes 1..5: one step of four is 80 / 4 = 20 px, drawn 2 px narrower inside the frame
        assertTrue(Phone.until(() -> filled(Phone.screen()) == 18, 3000));
    }

    private static boolean white(BufferedImage screen, int x, int y) {
        return (screen.getRGB(x, y) & 0xffffff) == 0xffffff;
    }

    /** The red pixels of the bar: the middle row of its white 80 x 16 frame. */
    private static int filled(BufferedImage screen) {
        for (int y = 0; y < 100; y++) {
            if (white(screen, 80, y) && white(screen, 120, y) && white(screen, 159, y) && white(screen, 80, y + 15)
                    && white(screen, 120, y + 15)) {
                int count = 0;
                for (int x = 81; x < 159; x++) {
                    int rgb = screen.getRGB(x, y + 8);
                    // the fill colour 0xD10001, as the display shows it
                    if ((rgb >> 16 & 0xff) > 180 && (rgb >> 8 & 0xff) < 40 && (rgb & 0xff) < 40) {
                        count++;
                    }
                }
                return count;
            }
        }
        // no progress bar on the screen (yet)
        return -1;
    }
}
