import static org.junit.Assert.*;

import org.junit.Test;

/** Lens scene: the player moves the view over the street with the arrow keys and by dragging. */
public class LensViewMoveTest {
    @Test
    public void arrowsAndDragMoveTheView() {
        LensPlay.startAiming();
        int x = LensPlay.i("scrollOffsetX"), y = LensPlay.i("scrollOffsetY");
        LensPlay.hold(Phone.LEFT, 600); // look left: the street slides right
        Phone.wait(400);
        int x2 = LensPlay.i("scrollOffsetX");
        assertTrue("left arrow: " + x + " -> " + x2, x2 > x + 20);
        LensPlay.hold(Phone.DOWN, 600); // look down: the street slides up
        Phone.wait(400);
        int y2 = LensPlay.i("scrollOffsetY");
        assertTrue("down arrow: " + y + " -> " + y2, y2 < y - 20);
        LensPlay.drag(200, 200, 120, 150); // drag the street 80 left and 50 up
        // a slow frame may leave a few pixels of the drag's last step out
        assertEquals(x2 - 80, LensPlay.i("scrollOffsetX"), 12);
        assertEquals(y2 - 50, LensPlay.i("scrollOffsetY"), 12);
        assertEquals("still aiming", 1, LensPlay.mode());
    }
}
