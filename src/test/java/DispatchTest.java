import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The frame dispatch reaches every group of scenes: the main switch (16), group A (18), group B
 * (19), group C (50) and the last group (6, 47), each opened from its menu entry as a player does. */
public class DispatchTest {
    static final int DOWN = -2, FIRE = -5, BACK = 5242880;

    private static void open(int entry) throws Exception {
        for (int i = 0; i < entry; i++) GameHarness.key(DOWN);
        GameHarness.key(FIRE);
    }

    @Test
    public void menuEntriesReachEachGroupOfScenes() throws Exception {
        GameHarness.toMainMenu();
        // Main-menu entry and its scene: options (group A), help (group B), promotion page (last).
        int[][] entries = {{3, 18}, {5, 19}, {2, 6}};
        for (int[] entry : entries) {
            open(entry[0]);
            assertEquals(entry[1], GameHarness.waitFor(entry[1], 10));
            GameHarness.key(BACK);
            assertEquals(16, GameHarness.waitFor(16, 20));
        }
        open(0);
        assertEquals("race intro", 50, GameHarness.waitFor(50, 30));
        assertEquals("race", 47, GameHarness.waitFor(47, 30));
    }
}
