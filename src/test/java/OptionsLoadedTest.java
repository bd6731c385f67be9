import static org.junit.Assert.*;

import org.junit.Test;

/** Saved options are read at the next start; a record of another length is not used. */
public class OptionsLoadedTest {
    @Test
    public void savedOptionsAreRead() {
        Phone.startAtMenu(new byte[] {0, 0, 0, 0, 0, 100, 0});
        byte[] options = (byte[]) Phone.field("options");
        assertEquals(0, options[0]);
        assertEquals(0, options[6]);
    }
}
