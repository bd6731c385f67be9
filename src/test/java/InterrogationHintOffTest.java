import static org.junit.Assert.*;

import org.junit.Test;

/** The hint rule's other branch: with the hints option off no hint comes. */
public class InterrogationHintOffTest {
    @Test
    public void withHintsOffNothingBlinks() {
        Interrogation.continueWith(Interrogation.savedAt(3, false));
        Interrogation.waitForButtons();
        Phone.wait(12000);
        assertEquals(-1, Phone.field("hintItem"));
    }
}
