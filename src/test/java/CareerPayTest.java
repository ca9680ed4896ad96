import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A career event of mode 0 finished in second place: the results credit that place's event
 * money and experience, and the experience screen (36) follows the scoreboard. In cheat mode,
 * key 9 ends a takedown event (mode 1) as a win that is paid alike. */
public class CareerPayTest {
    static final int FIRE = -5;

    @Test
    public void secondPlaceCreditsItsMoneyAndExperience() throws Exception {
        assertEquals("career hub", 22, GameHarness.toCareerHub("PAY"));
        assertEquals("race", 47, GameHarness.chooseEvent(0, 0));
        assertEquals("event 0 of tier 0 is a race", 0, GameHarness.get("gameMode"));
        int money = (Integer) GameHarness.get("money");
        int experience = (Integer) GameHarness.get("progress");

        assertEquals("scoreboard", 35, GameHarness.finishRace(1)); // one rival ahead: second place
        int score = (Integer) GameHarness.get("score");
        int[][] times = (int[][]) GameHarness.get("eventMoney");
        int[][] goals = (int[][]) GameHarness.get("eventXp");
        assertEquals("second place's money", times[0][1], ((int[][]) GameHarness.get("scoreboardValues"))[0][1]);
        assertEquals("the race's money", money + score, GameHarness.get("money"));
        assertEquals("second place's experience", experience + goals[0][1], GameHarness.get("progress"));

        for (int i = 0; i < 20 && GameHarness.scene() == 35; i++) GameHarness.key(FIRE);
        assertEquals("the experience screen", 36, GameHarness.waitFor(36, 10));
    }

    @Test
    public void cheatKeyNineWinsAndPays() throws Exception {
        assertEquals("career hub", 22, GameHarness.toCareerHub("PAY")); // cheat mode is on
        assertEquals("race", 47, GameHarness.chooseEvent(0, 1));
        assertEquals("event 1 of tier 0 counts takedowns", 1, GameHarness.get("gameMode"));
        int money = (Integer) GameHarness.get("money");

        GameHarness.key(57);
        for (int i = 0; i < 150 && GameHarness.scene() == 47; i++) GameHarness.key(FIRE);
        assertEquals("scoreboard", 35, GameHarness.waitFor(35, 20));
        int[][] times = (int[][]) GameHarness.get("eventMoney");
        int place = (Integer) GameHarness.get("difficulty"); // the medal the key drew
        assertTrue("a medal", place < 3);
        assertEquals("that medal's money", times[1][place], ((int[][]) GameHarness.get("scoreboardValues"))[0][1]);
        assertEquals("the race's money", money + (Integer) GameHarness.get("score"), GameHarness.get("money"));
    }
}
