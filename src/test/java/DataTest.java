import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import org.junit.Test;

/** The shipped packs against the game's own readers: each reader consumes its entry exactly. */
public class DataTest {
    private static int resourcesField(String name) throws Exception {
        Field f = Resources.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    private static void assertAtEnd(String entry) throws Exception {
        assertEquals(entry + " read to its end", resourcesField("end"), resourcesField("pos"));
    }

    @Test
    public void bootAndRaceLoadersReadEveryEntryToItsEnd() throws Exception {
        GameHarness.toMainMenu(); // the boot and menu load steps have run
        Class<?>[] none = {};
        Class<?>[] oneInt = {int.class};
        Resources.openPack("/1");
        GameHarness.call("loadGlyphs", none);
        assertAtEnd("/1 font metrics");
        GameHarness.call("loadUpgradeTable", oneInt, 4);
        assertAtEnd("/1 upgrade table");
        Resources.openPack("/6");
        for (int car = 0; car < 10; car++) {
            GameHarness.call("loadCarRecord", oneInt, car);
            assertAtEnd("/6 car " + car);
        }
        // Language 0 and its menu table come last: the running game goes on with them.
        for (int language = 4; language >= 0; language--) {
            Resources.openPack("/3" + StringTable.languageFiles[language]);
            for (int table = 2; table >= 0; table--) {
                Resources.loadStrings(table);
                assertAtEnd("/3" + StringTable.languageFiles[language] + " table " + table);
            }
        }
        // loadLevel swallows a read past an entry's end; baseOffsetZ is set after its last read.
        int[][] tracks = (int[][]) GameHarness.get("trackTable");
        for (int t = 0; t < tracks.length; t++) {
            for (int event = 0; event < 5; event++) {
                GameHarness.set("baseOffsetZ", null);
                GameHarness.call("loadLevel", new Class<?>[] {int.class, int.class}, tracks[t][0], event);
                assertNotNull("/2 track " + t + " event " + event, GameHarness.get("baseOffsetZ"));
            }
        }
    }
}
