import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** The room's idle hint: with the hints option on, after 10 s without a move a ring of dots circles an object to find. */
public class RoomHintTest {
    @Test
    public void circlesAnObjectAfterTenIdleSeconds() {
        RoomPlay.continueRoom(true);
        RoomPlay.tapThrough();
        assertTrue((Integer) Phone.field("pulseTime") <= 0);
        assertTrue(Phone.until(() -> (Integer) Phone.field("pulseTime") > 0, 14000));
        int x = (Integer) Phone.field("pulseX");
        int y = (Integer) Phone.field("pulseY");
        // the centre of the footprint or of the cigarette end: the objects that reveal evidence and need no item
        assertTrue(x + "," + y, x == 45 && y == 207 || x == 206 && y == 154);
        Phone.wait(600);
        BufferedImage screen = Phone.screen();
        int cyan = 0;
        for (int px = Math.max(0, x - 45); px < Math.min(240, x + 45); px++) {
            for (int py = Math.max(0, y - 45); py < Math.min(298, y + 45); py++) {
                if ((screen.getRGB(px, py) & 0xFFFFFF) == 0x00FFFF) {
                    cyan++;
                }
            }
        }
        assertTrue("dots drawn: " + cyan, cyan > 0);
    }
}
