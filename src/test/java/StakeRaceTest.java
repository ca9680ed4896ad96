import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A stake event (mode 5) chosen through the stake screen (33): once its rival is out, crossing
 * the line on the last lap wins, and the scoreboard pays twice the stake's amount and the event's
 * experience. Confirming the stake takes its amount from the money. */
public class StakeRaceTest {
    static final int RIGHT = -4, FIRE = -5;

    @Test
    public void stakeWinPaysDoubleOnScoreboard() throws Exception {
        assertEquals("career hub", 22, GameHarness.toCareerHub("ACE"));
        assertEquals("stake", 33, GameHarness.chooseEvent(2, 3));
        GameHarness.key(RIGHT);
        int before = (Integer) GameHarness.get("money");
        GameHarness.key(FIRE);
        assertEquals("race", 47, GameHarness.waitFor(47, 60));
        assertEquals(5, GameHarness.get("gameMode"));
        int reward = PriceTable.amounts[GameScreen.settings[3]] << 1;
        int money = (Integer) GameHarness.get("money");
        assertEquals("the stake is paid in", before - reward / 2, money);
        int experience = (Integer) GameHarness.get("progress");

        assertEquals("scoreboard", 35, GameHarness.finishRace(0)); // the rival taken down
        assertTrue("the stake's reward is paid", (Integer) GameHarness.get("money") >= money + reward);
        assertTrue("and the event's experience", (Integer) GameHarness.get("progress") > experience);
    }
}
