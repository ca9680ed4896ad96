import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Runs the game in MicroEmulator's Headless launcher inside the test JVM (records in memory) and
 * drives it the way a player does: key presses, taps, and the scene it is on. */
class GameHarness {
    private static boolean started;

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Thread t = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--device", "device/device.xml",
                        "--rms", "memory", "--appclassloader", "system", "GloftASP4",
                        "--propertiesjad", "device/GloftASP4.jad"});
                }
            };
            t.setDaemon(true);
            t.start();
        }
        for (int i = 0; i < 300 && GloftASP4.canvas == null; i++) Thread.sleep(100);
    }

    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static int scene() throws Exception {
        return (Integer) get("screenId");
    }

    /** Waits up to seconds for the scene; returns the scene it is on then. */
    static int waitFor(int scene, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20 && scene() != scene; i++) Thread.sleep(50);
        return scene();
    }

    /** Starts the game if needed and confirms the language, sound and title screens up to the
     * main menu (16). */
    static void toMainMenu() throws Exception {
        start();
        for (int i = 0; i < 600 && scene() != 16; i++) {
            int s = scene();
            if (s == 11 || s == 14 || s == 15) key(-5);
            else Thread.sleep(100);
        }
    }

    /** A key press and release as the phone sends them; presses under 100 ms apart are dropped. */
    static void key(int code) throws Exception {
        Thread.sleep(150);
        Method press = GameScreen.class.getDeclaredMethod("keyPressed", int.class);
        Method release = GameScreen.class.getDeclaredMethod("keyReleased", int.class);
        press.setAccessible(true);
        release.setAccessible(true);
        press.invoke(GloftASP4.canvas, code);
        Thread.sleep(100);
        release.invoke(GloftASP4.canvas, code);
        Thread.sleep(150);
    }

    /** A tap at (x, y) on the 640x360 screen, held for about ten frames. */
    static void tap(int x, int y) throws Exception {
        Thread.sleep(150);
        GloftASP4.canvas.pointerPressed(x, y);
        Thread.sleep(300);
        GloftASP4.canvas.pointerReleased(x, y);
        Thread.sleep(300);
    }

    /** The cheat keys on the main menu: every event unlocked and the most money. */
    static void unlockAll() throws Exception {
        for (int k : new int[] {50, 49, 54, 56, 51}) key(k);
    }

    /** From the start, with every event unlocked and the name already given, or from a race's
     * results when the game runs already: the career hub (22). Returns the scene reached. */
    static int toCareerHub(String name) throws Exception {
        if (started) {
            for (int i = 0; i < 40 && scene() != 22; i++) key(-5);
            return waitFor(22, 10);
        }
        toMainMenu();
        unlockAll();
        set("driverName", name);
        key(-2);
        key(-5);
        return waitFor(22, 10);
    }

    /** From the career hub (22): the race menu, then tier and event by presses of RIGHT. Returns
     * the scene the choice leads to: the stake screen (33) or the race (47). */
    static int chooseEvent(int tier, int event) throws Exception {
        for (int i = 0; i < 3; i++) key(-2);
        key(-5);
        if (waitFor(25, 10) != 25) return scene();
        for (int i = 0; i < tier; i++) key(-4);
        key(-5);
        if (waitFor(26, 10) != 26) return scene();
        for (int i = 0; i < event; i++) key(-4);
        key(-5);
        for (int i = 0; i < 600 && scene() != 33 && scene() != 47; i++) Thread.sleep(100);
        return scene();
    }

    /** In a race (47): the pause menu by taps, its quit entry and the confirm; returns the scene
     * reached (the main menu, 16, or the scoreboard, 35, of a race already finished). */
    static int quitRaceByTaps() throws Exception {
        tap(30, 30);
        if (waitFor(43, 5) != 43) return scene();
        tap(50, 180); // entry 6, exit
        tap(50, 180); // entry 5, quit the race
        tap(320, 180);
        if (waitFor(44, 5) != 44) return scene();
        tap(320, 240); // the second button
        for (int i = 0; i < 600 && scene() != 16 && scene() != 35; i++) Thread.sleep(50);
        return scene();
    }

    /** In a race (47): the player on the last lap just before the line, with rivalsAhead rivals
     * still ahead and none on the road, confirming until the race leaves 47. Returns the scene
     * reached (the scoreboard, 35). */
    static int finishRace(int rivalsAhead) throws Exception {
        Field left = GameObject.class.getDeclaredField("rivalsLeft");
        left.setAccessible(true);
        left.setInt(GameScreen.rival, rivalsAhead);
        GameScreen.rival.active = false;
        GameScreen.player.place(GameScreen.totalLaps, GameScreen.segmentCount - 2, 0, 0);
        for (int i = 0; i < 150 && scene() == 47; i++) key(-5);
        return waitFor(35, 20);
    }
}
