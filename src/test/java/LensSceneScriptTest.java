import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The lens block M(150) ... M(151) as loadSceneScript reads it: header (targets, lens image,
 * circle), the options between M(6) and M(7), the 9-int parts between M(152) and M(153); and the
 * paths of the segment list M(200) ... M(201) that the parts move on.
 */
public class LensSceneScriptTest {
    private static int m(int n) {
        return n - 16777216;
    }

    @Test
    public void theLensBlockIsReadIntoTheScene() {
        LensPlay.startAtIntro();
        assertEquals(7, LensPlay.i("sceneType"));
        assertEquals("target parts", 3, LensPlay.i("partsLeft"));
        assertEquals("lens image", 65536 + 3, LensPlay.i("lensImage"));
        assertEquals("circle width", 120, LensPlay.i("lensWidth"));
        assertEquals("circle height", 120, LensPlay.i("lensHeight"));
        assertEquals("options", 5, LensPlay.i("branchCount"));
        assertEquals("parts", 5, LensPlay.i("partCount"));
        int[] block = (int[]) Phone.field("lensScript");
        assertEquals(m(150), block[0]);
        assertEquals(m(151), block[block.length - 1]);
        assertEquals(m(6), block[LensPlay.i("branchOptionStart") - 1]);
        int parts = LensPlay.i("partTableStart");
        assertEquals(m(152), block[parts - 1]);
        assertEquals(m(153), block[parts + 5 * 9]);
        assertArrayEquals(new int[] {402, 1, 3, 14, 18, 10, 10, -1, -1}, java.util.Arrays.copyOfRange(block, parts + 27, parts + 36));
        assertEquals("option 0 plays first: the intro", 0, LensPlay.mode());

        int[] index = (int[]) Phone.field("segmentIndex");
        java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
        for (int k = 0; k < (Integer) Phone.field("segmentIndexCount"); k += 2) {
            ids.add(index[k]);
        }
        assertTrue(ids.toString(), ids.containsAll(java.util.Arrays.asList(400, 401, 402, 403)));
        // the paths stand still in the intro, and move once the player aims
        int[] data = (int[]) Phone.field("segmentData");
        int car = index[2 * ids.indexOf(403) + 1];
        assertEquals(0, data[car + 4]);
        LensPlay.untilMode(1);
        Phone.wait(1000);
        data = (int[]) Phone.field("segmentData");
        assertTrue("car path time " + data[car + 4], data[car + 4] > 500);
    }
}
