import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

/**
 * Lens scene: the closeness meter at the top fills as the nearest target gets closer to the
 * circle's centre: 80 * (most - distance) / most - 2 pixels, distance = |dx| + |dy|.
 */
public class LensMeterTest {
    private static int fill() {
        BufferedImage s = Phone.screen();
        int n = 0;
        for (int x = 81; x < 159; x++) {
            int p = s.getRGB(x, 11);
            if ((p >> 16 & 255) > 150 && (p >> 8 & 255) < 80 && (p & 255) < 80) {
                n++;
            }
        }
        return n;
    }

    private static int expected() {
        int most = LensPlay.i("maxTargetDistance"), distance = LensPlay.i("nearestTargetDistance");
        return 80 * (most - distance) / most - 2;
    }

    @Test
    public void meterShowsHowCloseTheNearestTargetIs() {
        LensPlay.startAiming();
        LensPlay.lookAt(60, 360); // the bottom left corner of the street, away from both targets
        // the screen and the state are read one after the other: wait until a frame shows the state
        assertTrue(Phone.until(() -> Math.abs(fill() - expected()) <= 2, 3000));
        final int far = fill();
        LensPlay.lookAt(398, 248); // where the thief stops
        assertNotNull(LensPlay.waitInCircle(LensPlay.THIEF, 2, 20, 12000));
        assertTrue(Phone.until(() -> Math.abs(fill() - expected()) <= 2 && fill() > far + 10, 3000));
    }
}
