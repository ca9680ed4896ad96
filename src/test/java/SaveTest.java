/*
 * Saves a set of changed progress values, then wipes the in-memory state and reads the record
 * store back with loadData. Each saved field is compared afterwards: driver name, money, progress,
 * one unlock flag, one best score and one setting.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Progress saved by the game is there again after a restart: the record store is read back by
 * loadData into fresh state. */
public class SaveTest {
    @Test
    public void progressSavedBeforeExitLoadsAfterRestart() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.set("driverName", "ACE");
        GameHarness.set("money", 4321);
        GameHarness.set("progress", 150);
        ((byte[][]) GameHarness.get("unlockFlags"))[2][1] = 1;
        ((int[][]) GameHarness.get("bestScores"))[2][1] = 65432;
        ((byte[]) GameHarness.get("settings"))[0] = 3;
        // Writes the record here, before the state is reset, so that loadData can only get these
        // values from the store.
        GameScreen.saveGame();

        // Clearing money to 0 confirms the reset, so the later 4321 must come from the saved
        // record.
        GameHarness.call("resetGame", new Class<?>[0]);
        GameHarness.call("resetSaveData", new Class<?>[0]);
        assertEquals(0, GameHarness.get("money"));
        GameHarness.call("loadData", new Class<?>[0]);

        assertEquals("ACE", GameHarness.get("driverName"));
        assertEquals(4321, GameHarness.get("money"));
        assertEquals(150, GameHarness.get("progress"));
        assertEquals(1, ((byte[][]) GameHarness.get("unlockFlags"))[2][1]);
        assertEquals(65432, ((int[][]) GameHarness.get("bestScores"))[2][1]);
        assertEquals(3, ((byte[]) GameHarness.get("settings"))[0]);
    }
}
