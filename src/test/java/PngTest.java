import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Test;

/** The PNG the game builds from stored pixels is a valid PNG with those pixels. */
public class PngTest {
    private static void set(String name, Object value) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Builds a PNG from pixel bytes as decodeImage does and reads it back with ImageIO. */
    private static BufferedImage build(int width, int height, int mode, byte[] pixels) throws Exception {
        byte[] tile = (byte[]) Phone.field("tileBuffer");
        int offset = 6252 - pixels.length - 1;
        System.arraycopy(pixels, 0, tile, offset, pixels.length);
        set("blockWidth", width);
        set("blockHeight", height);
        set("colorMode", mode);
        set("transposed", false);
        set("pixelStart", offset);
        Method encode = GameScreen.class.getDeclaredMethod("encodePng", int.class);
        encode.setAccessible(true);
        encode.invoke(null, offset);
        int length = (Integer) Phone.field("pngLength");
        return ImageIO.read(new ByteArrayInputStream(Arrays.copyOf(tile, length)));
    }

    @Test
    public void palettedAndRgbaPixelsSurvive() throws Exception {
        Phone.startAtMenu(null);
        synchronized (GameScreen.class) {
            // palette row 0 of the data file p: 1 white, 2 red (RGB565 bits widened to 8)
            BufferedImage indexed = build(3, 2, 0, new byte[] {0, 1, 2, 2, 1, 0});
            assertEquals(3, indexed.getWidth());
            assertEquals(2, indexed.getHeight());
            assertEquals(0, indexed.getRGB(0, 0) >>> 24);
            assertEquals(0xFFFFFFFF, indexed.getRGB(1, 0));
            assertEquals(0xFFFF0000, indexed.getRGB(2, 0));
            assertEquals(0xFFFF0000, indexed.getRGB(0, 1));
            // RGBA pixels are stored as B, G, R, A
            BufferedImage rgba = build(2, 1, 255, new byte[] {(byte) 0x30, (byte) 0x20, (byte) 0x10, (byte) 0xFF, 0, 0, 0, 0});
            assertEquals(0xFF102030, rgba.getRGB(0, 0));
            assertEquals(0, rgba.getRGB(1, 0) >>> 24);
            // 101 * 50 bytes with row filters need two stored deflate blocks
            byte[] large = new byte[100 * 50];
            large[large.length - 1] = 2;
            large[4100] = 1;
            BufferedImage split = build(100, 50, 0, large);
            assertEquals(0xFFFF0000, split.getRGB(99, 49));
            assertEquals(0xFFFFFFFF, split.getRGB(0, 41));
            assertEquals(0, split.getRGB(98, 49) >>> 24);
        }
    }
}
