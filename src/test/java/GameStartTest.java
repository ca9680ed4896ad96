/*
 * Checks that the game's frame loop starts at all by launching MicroEmulator's Headless launcher
 * in a child JVM and reading its merged output. A daemon thread counts each output line carrying
 * the FRAME marker down on a latch of two. The test waits up to 30 seconds for the latch, and the
 * child process is killed in the finally block whatever the outcome.
 */
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** Starts the MIDlet in MicroEmulator's Headless launcher (a child JVM) and waits for frames. */
public class GameStartTest {
  static final String FRAME = "***** s_game_state : 1";

  @Test
  public void frameLoopRunsInHeadlessEmulator() throws Exception {
    // Under Maven the surefire property holds the test class path, and the JVM's own class path is
    // the fallback.
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
        "org.microemu.app.Headless", "--device", "device/device.xml", "--appclassloader", "system",
        "GloftASP4", "--propertiesjad", "device/GloftASP4.jad").redirectErrorStream(true).start();
    final BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
    final StringBuffer log = new StringBuffer();
    final CountDownLatch seen = new CountDownLatch(2); // scene 1 lasts two frames
    Thread reader = new Thread() {
      public void run() {
        try {
          for (String line; (line = in.readLine()) != null; ) {
            // The log is capped at about 20000 characters so that the failure message stays
            // bounded.
            if (log.length() < 20000) log.append(line).append('\n');
            if (line.contains(FRAME)) seen.countDown();
          }
        } catch (Exception ignored) {
        }
      }
    };
    // A daemon thread, so that a readLine still blocked on the child's output cannot keep the test
    // JVM alive.
    reader.setDaemon(true);
    reader.start();
    try {
      assertTrue("no two frames within 30 s; output:\n" + log, seen.await(30, TimeUnit.SECONDS));
    } finally {
      p.destroyForcibly();
    }
  }
}
