import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

    /** Writes a pack of these entries (u16 count, u32 offsets, data) where the class path finds it. */
    private static void writePack(String name, byte[]... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream pack = new DataOutputStream(bytes);
        pack.writeShort(entries.length);
        int offset = 0;
        pack.writeInt(0);
        for (byte[] e : entries) {
            pack.writeInt(offset += e.length);
        }
        for (byte[] e : entries) {
            pack.write(e);
        }
        File root = new File(ResourcesTest.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI());
        try (FileOutputStream f = new FileOutputStream(new File(root, name))) {
            f.write(bytes.toByteArray());
        }
    }

    /** Entry i is read on in order from its start: bytes unsigned, shorts signed, both big-endian. */
    @Test
    public void readsAnEntryOfAPack() throws Exception {
        writePack("read-test-pack", new byte[] {1, 2}, new byte[] {(byte) 255, (byte) 0xFF, (byte) 0xFE, 9, 7});
        Resources.openPack("/read-test-pack");
        Resources.seek(1);
        assertEquals(255, Resources.readByte());
        assertEquals(-2, Resources.readShort());
        Resources.skip(1);
        assertEquals(7, Resources.readByte());
        assertArrayEquals(new byte[] {1, 2}, Resources.readEntry(0));
        Resources.closePack();
    }

    /** Text ids are looked up in the table loaded last; the boot table and the menu table of the
     * first language pack give different texts for id 5. */
    @Test
    public void looksTextsUpInTheTableLoadedLast() throws Exception {
        Resources.openPack("/3" + StringTable.languageFiles[0]);
        Resources.loadStrings(2);
        String boot = Resources.getString(5);
        Resources.loadStrings(0);
        assertFalse(boot.equals(Resources.getString(5)));
        assertEquals(Resources.getString(5), new String(Resources.getTextBytes(5), "UTF-8"));
        Resources.loadStrings(2);
        assertEquals(boot, Resources.getString(5));
        Resources.closePack();
    }

    /** A sound starts, plays for the file's length and ends, and plays again after its end. */
    @Test
    public void soundStartsPlaysAndEnds() throws Exception {
        writePack("sound-test-pack", midi(1000));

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
