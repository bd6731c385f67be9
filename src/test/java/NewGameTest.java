import static org.junit.Assert.*;

import org.junit.Test;

/** New game starts episode 8 at its first scene; Continue resumes the saved scene. */
public class NewGameTest {
    @Test
    public void newGameStartsTheEpisode() {
        Phone.startAtMenu(null);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> (Integer) Phone.field("sceneType") != 0, 8000));
        assertEquals(8, Phone.field("lastEpisodeNo"));
        assertEquals(1, Phone.field("sceneDataId"));
        assertTrue((Boolean) Phone.field("playing"));
    }
}
