import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import org.junit.Test;

public class ResourcesTest {

    /** A MIDI file of one note held for ms milliseconds (120 bpm, 480 ticks a beat). */
    private static byte[] midi(int ms) throws Exception {
        Sequence s = new Sequence(Sequence.PPQ, 480);
        Track t = s.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), 0));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), ms * 960L / 1000));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(s, 0, out);
        return out.toByteArray();
    }

    /** A sound starts, plays for the file's length and ends, and plays again after its end. */
    @Test
    public void soundStartsPlaysAndEnds() throws Exception {
        // A one-entry pack (u16 count, u32 offsets, data), put where the class path finds it.
        byte[] sound = midi(1000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream pack = new DataOutputStream(bytes);
        pack.writeShort(1);
        pack.writeInt(0);
        pack.writeInt(sound.length);
        pack.write(sound);
        File root = new File(ResourcesTest.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI());
        try (FileOutputStream f = new FileOutputStream(new File(root, "sound-test-pack"))) {
            f.write(bytes.toByteArray());
        }

        Resources.initSound(8, 100);
        Resources.openPack("/sound-test-pack");
        Resources.loadSound(0);
        Resources.closePack();
        for (int round = 0; round < 2; round++) {
            long t0 = System.currentTimeMillis();
            assertTrue("started", Resources.playSound(0, 0, 1));
            assertTrue("playing", Resources.isPlaying(0));
            while (Resources.isPlaying(0) && System.currentTimeMillis() - t0 < 10000) {
                Thread.sleep(20);
            }
            long ms = System.currentTimeMillis() - t0;
            assertFalse("still playing after 10 s", Resources.isPlaying(0));
            assertTrue("ended after " + ms + " ms", ms >= 900);
        }
        Resources.freeSound(0);
    }
}
