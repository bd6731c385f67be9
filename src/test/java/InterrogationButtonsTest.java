import static org.junit.Assert.*;

import java.util.Collections;
import org.junit.Test;

/**
 * Ask, Press and Calm (texts 86-88), with keys and with taps, move the suspect between nodes; the
 * keys still focus them after the in-game menu.
 */
public class InterrogationButtonsTest {
    @Test
    public void buttonsMoveTheSuspectTowardOrAwayFromTheTarget() {
        Interrogation.continueWith(Collections.singletonMap("ropt", Interrogation.options(true)));
        assertTrue("the intro plays first", Interrogation.replying());
        Interrogation.finishReply();
        Interrogation.waitForButtons();
        assertEquals(1, Interrogation.node());

        // keys: the first arrow focuses Ask, fire asks
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue(Interrogation.untilReplyAt(2));
        Interrogation.finishReply();
        Interrogation.waitForButtons();

        // taps: Calm at node 2 steps back, away from the target, and costs rating
        Interrogation.tapButton(Interrogation.CALM);
        assertTrue(Interrogation.untilReplyAt(1));
        Interrogation.finishReply();
        Interrogation.waitForButtons();
        assertEquals("one step away costs 1 %", 99, ((byte[]) Phone.field("options"))[5]);

        // Ask again at node 1: the answer is the one already given, marked with text 92
        Interrogation.tapButton(Interrogation.ASK);
        assertTrue(Interrogation.untilReplyAt(2));
        assertEquals(92, Phone.field("speaker"));
        Interrogation.finishReply();
        Interrogation.waitForButtons();

        Interrogation.tapButton(Interrogation.PRESS);
        assertTrue(Interrogation.untilReplyAt(3));
        assertEquals(1 << 8, Interrogation.nodeWord(1) & 0xff00);
        assertEquals(1 << 9 | 1 << 10, Interrogation.nodeWord(2) & 0xff00);
        Interrogation.finishReply();
        Interrogation.waitForButtons();

        // after Help in the in-game menu and Resume, up and down still step the focus by two
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.until(() -> Phone.screenShown() == 2, 3000));
        Phone.wait(800);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> Phone.screenShown() == 7, 3000));
        Phone.wait(800);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.until(() -> Phone.screenShown() == 2, 3000));
        Phone.wait(800);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> (Boolean) Phone.field("playing"), 3000));
        Interrogation.waitForButtons();
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        assertTrue(Phone.until(() -> (Integer) Phone.field("selectedButton") == 2, 3000));
    }
}
