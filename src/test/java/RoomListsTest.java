import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** The room's evidence list and task list, opened from the HUD's buttons by taps and by keys. */
public class RoomListsTest {
    private static boolean has(String field, String text) {
        for (String line : (String[]) Phone.field(field)) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensTheListsByTapsAndByKeys() {
        RoomPlay.continueRoom(false);
        RoomPlay.tapThrough();
        Phone.tap(45, 207);
        RoomPlay.tapThrough();

        // the evidence button: found evidence by its name, the rest as numbered clues
        int[] evidence = RoomPlay.area(1);
        Phone.tap(evidence[0], evidence[1]);
        assertEquals(1, Phone.field("subState"));
        String[] lines = (String[]) Phone.field("goalLabels");
        assertTrue(Arrays.toString(lines), has("goalLabels", "Muddy footprint") && has("goalLabels", "Clue #2"));
        Phone.tap(evidence[0], evidence[1]);
        assertEquals(-1, Phone.field("subState"));

        // the task button: the open rows, the search row counting the evidence found; the hidden row not shown
        int[] tasks = RoomPlay.area(2);
        Phone.tap(tasks[0], tasks[1]);
        assertEquals(2, Phone.field("subState"));
        assertTrue(has("taskLabels", "Search the study (1/4)"));
        assertTrue(has("taskLabels", "Open the locked"));
        assertTrue(!has("taskLabels", "Light up"));

        // keys: the right soft key closes the list and leaves the HUD's focus on its button; LEFT
        // moves it to the evidence button, FIRE opens that list, RIGHT switches to the task list
        RoomPlay.wakeKeys();
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(-1, Phone.field("subState"));
        assertEquals(2, Phone.field("focusedSlot"));
        Phone.key(Phone.LEFT);
        assertEquals(1, Phone.field("focusedSlot"));
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.field("subState"));
        Phone.key(Phone.RIGHT);
        assertEquals(2, Phone.field("subState"));
    }
}
