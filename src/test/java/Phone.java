import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone for the tests: starts the MIDlet S in MicroEmulator in this process, at 240x320 with
 * in-memory records, and plays it with MicroEmulator's key codes, taps and screenshots. Run as a
 * program it plays a script: "key CODE", "tap X Y", "wait MS", "shot FILE.png".
 */
public final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static NoUiDisplayComponent display;

    static void start() {
        start((byte[]) null);
    }

    /** Starts the MIDlet; a non-null options record is stored as "ropt" before it starts. */
    static void start(byte[] options) {
        java.util.Map<String, byte[]> records = new java.util.HashMap<String, byte[]>();
        if (options != null) {
            records.put("ropt", options);
        }
        start(records);
    }

    /** Starts the MIDlet with these records already stored, as a game saved before would leave them. */
    static void start(java.util.Map<String, byte[]> records) {
        display = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "S"));
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        try {
            for (java.util.Map.Entry<String, byte[]> record : records.entrySet()) {
                RecordStore store = RecordStore.openRecordStore(record.getKey(), true);
                store.addRecord(record.getValue(), 0, record.getValue().length);
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        common.initMIDlet(true);
    }

    /** Starts with these saved options (null: none) and waits until the main menu takes keys. */
    static void startAtMenu(byte[] options) {
        start(options);
        if (!until(() -> screenShown() == 0, 10000)) {
            throw new AssertionError("the main menu never opened");
        }
        wait(1000);
    }

    /** A record of the game, or null. */
    static byte[] record(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** A static field of GameScreen, read as the game's own state. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The menu screen on top, or -1 when none is open. */
    static int screenShown() {
        int depth = (Integer) field("screenStackTop");
        return depth < 0 ? -1 : ((int[]) field("screenStack"))[depth];
    }

    /** Waits until the condition holds, at most ms; false when it never did. */
    static boolean until(java.util.concurrent.Callable<Boolean> condition, int ms) {
        for (int t = 0; t < ms; t += 50) {
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (Exception e) {
                // not there yet
            }
            wait(50);
        }
        return false;
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int code) {
        access().keyPressed(code);
        wait(120);
        access().keyReleased(code);
        wait(250);
    }

    static void tap(int x, int y) {
        access().pointerPressed(x, y);
        wait(120);
        access().pointerReleased(x, y);
        wait(250);
    }

    static void wait(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static BufferedImage screen() {
        wait(100);
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    public static void main(String[] args) throws Exception {
        start();
        for (String line : args) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("key")) {
                key(Integer.parseInt(w[1]));
            } else if (w[0].equals("tap")) {
                tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            } else if (w[0].equals("wait")) {
                wait(Integer.parseInt(w[1]));
            } else if (w[0].equals("shot")) {
                ImageIO.write(screen(), "png", new File(w[1]));
            }
        }
        System.exit(0);
    }
}
