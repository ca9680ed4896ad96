import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's resource, text, sound and maths helper. Everything is static, and no member declares
 * a checked exception: callers use them outside any try. A failure that the caller cannot go on
 * from (a missing pack, a read past the end of an entry) is thrown as an IllegalStateException.
 *
 * <p><b>Packs.</b> One pack is open at a time; opening one closes the one that was open. A pack is
 * a file in the jar ("/1" ... "/7", "/3" + language suffix) laid out as:
 * <pre>
 *   u16 count                      big-endian, like every number below
 *   u32 offset[count + 1]          entry i is the bytes offset[i] .. offset[i + 1] - 1
 *   data                           offsets count from the first byte after the table
 * </pre>
 * Reads go on in order inside the entry chosen by {@link #seek}: bytes unsigned, shorts signed,
 * both big-endian. src/data/make_packs.py writes the packs.
 *
 * <p><b>Texts.</b> A string table is one entry of a language pack: u16 count, then for each
 * string u16 length and that many bytes of UTF-8. Loading a table replaces the current one; the
 * getters read the current one and give null for an id outside it.
 *
 * <p><b>Sound.</b> One Player per loaded sound id (a MIDI file in pack "/7"). A channel plays one
 * sound at a time; {@link #channels}[ch] is the id of the sound last started on channel ch, or -1.
 * Ids below 7 are music and jingles, 7 is the short confirm click: the callers stop or pause
 * channel 0 only while it holds music, and let a click finish.
 */
final class Resources {

    private Resources() {
    }

    // ------------------------------------------------------------------------------------------
    // Packs

    private static String packName;
    /** The whole open pack, or null. */
    private static byte[] pack;
    /** Where entry data starts in pack, and the entry offsets relative to it. */
    private static int dataStart;
    private static int[] offsets;
    /** The selected entry, the read position in pack and the end of the entry. */
    private static int entry;
    private static int pos;
    private static int end;

    /** Opens pack {@code name} from the jar, closing the pack that was open. */
    static void openPack(String name) {
        closePack();
        byte[] data = readResource(name);
        if (data == null) {
            throw new IllegalStateException("no pack " + name);
        }
        int count = data.length >= 2 ? (data[0] & 0xFF) << 8 | data[1] & 0xFF : -1;
        int table = 2 + 4 * (count + 1);
        if (count < 0 || data.length < table) {
            throw new IllegalStateException("pack " + name + " has no entry table");
        }
        int[] offs = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            int p = 2 + 4 * i;
            offs[i] = (data[p] & 0xFF) << 24 | (data[p + 1] & 0xFF) << 16
                    | (data[p + 2] & 0xFF) << 8 | data[p + 3] & 0xFF;
        }
        for (int i = 0; i < count; i++) {
            if (offs[i] < 0 || offs[i] > offs[i + 1] || table + offs[i + 1] > data.length) {
                throw new IllegalStateException("pack " + name + ": bad offset for entry " + i);
            }
        }
        packName = name;
        pack = data;
        dataStart = table;
        offsets = offs;
        pos = end = table;
        if (count > 0) {
            seek(0);
        }
    }

    /** Closes the open pack, if any. */
    static void closePack() {
        packName = null;
        pack = null;
        offsets = null;
        entry = pos = end = 0;
    }

    /** Moves the read position to the start of entry i of the open pack. */
    static void seek(int i) {
        checkEntry(i);
        entry = i;
        pos = dataStart + offsets[i];
        end = dataStart + offsets[i + 1];
    }

    /** Preloads entries first..last (last -1: to the end) of the open pack. The whole pack is
     * read when it is opened, so this only checks that the entries are there. */
    static void loadEntries(int first, int last, int unused) {
        int count = entryCount();
        if (last < 0) {
            last = count - 1;
        }
        if (count > 0) {
            checkEntry(first);
            checkEntry(last);
        }
    }

    /** The next byte of the entry, 0..255. */
    static int readByte() {
        need(1);
        return pack[pos++] & 0xFF;
    }

    /** The next two bytes of the entry, big-endian, as a signed 16-bit value. */
    static int readShort() {
        need(2);
        int v = (short) ((pack[pos] & 0xFF) << 8 | pack[pos + 1] & 0xFF);
        pos += 2;
        return v;
    }

    /** Reads len bytes of the entry into b from index off. */
    static void readBytes(byte[] b, int off, int len) {
        need(len);
        System.arraycopy(pack, pos, b, off, len);
        pos += len;
    }

    /** Skips n bytes of the entry. */
    static void skip(int n) {
        need(n);
        pos += n;
    }

    /** Entry i of the open pack as a new array (the reader may keep it after the pack closes). */
    static byte[] readEntry(int i) {
        seek(i);
        byte[] b = new byte[end - pos];
        readBytes(b, 0, b.length);
        return b;
    }

    /** Entry i of the open pack decoded as an image (PNG). */
    static Image loadImage(int i) {
        seek(i);
        try {
            return Image.createImage(pack, pos, end - pos);
        } catch (RuntimeException e) {
            throw new IllegalStateException("entry " + i + " of " + packName + " is no image: " + e);
        }
    }

    /** Resources keeps no decoded images (loadImage decodes anew each call), so there is nothing
     * to drop here; the unload paths call it after clearing their own references. */
    static void releaseImages() {
    }

    private static int entryCount() {
        if (pack == null) {
            throw new IllegalStateException("no pack is open");
        }
        return offsets.length - 1;
    }

    private static void checkEntry(int i) {
        if (i < 0 || i >= entryCount()) {
            throw new IllegalStateException("pack " + packName + " has no entry " + i);
        }
    }

    private static void need(int n) {
        if (pack == null) {
            throw new IllegalStateException("no pack is open");
        }
        if (n < 0 || n > end - pos) {
            throw new IllegalStateException("read of " + n + " bytes past the end of entry "
                    + entry + " of " + packName);
        }
    }

    /** The whole of a jar resource, or null when there is none. */
    private static byte[] readResource(String name) {
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read " + name + ": " + e);
        } finally {
            try {
                in.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Texts

    /** The current string table: UTF-8 bytes, and the Strings decoded so far. */
    private static byte[][] texts;
    private static String[] strings;

    /** Loads the string table in entry i of the open (language) pack; it replaces the current
     * one. Entry 0 is the menu table, 1 the race table, 2 the boot table. */
    static void loadStrings(int i) {
        seek(i);
        int count = readShort() & 0xFFFF;
        byte[][] t = new byte[count][];
        for (int k = 0; k < count; k++) {
            t[k] = new byte[readShort() & 0xFFFF];
            readBytes(t[k], 0, t[k].length);
        }
        texts = t;
        strings = new String[count];
    }

    /** Text id n of the current table as a String, or null outside the table. */
    static String getString(int n) {
        if (texts == null || n < 0 || n >= texts.length) {
            return null;
        }
        if (strings[n] == null) {
            try {
                strings[n] = new String(texts[n], "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                strings[n] = new String(texts[n]);
            }
        }
        return strings[n];
    }

    /** Text id n of the current table as UTF-8 bytes (shared: do not change them), or null
     * outside the table. The array stays valid after another table is loaded. */
    static byte[] getTextBytes(int n) {
        if (texts == null || n < 0 || n >= texts.length) {
            return null;
        }
        return texts[n];
    }

    // ------------------------------------------------------------------------------------------
    // Sound

    /** Per channel: the id of the sound last started on it, or -1. */
    static int[] channels;
    /** Per channel: the volume in percent, and whether pause() stopped it. */
    private static int[] volumes;
    private static boolean[] paused;
    /** Per sound id: its file, and its player (null until loaded or after it failed). */
    private static byte[][] soundData;
    private static Player[] players;

    static {
        initSound(8, 100);
    }

    /** Sets up count sound ids (and as many channels), all channels at volume percent. Sounds
     * loaded before are freed. */
    static synchronized void initSound(int count, int volume) {
        if (players != null) {
            for (int id = 0; id < players.length; id++) {
                freeSound(id);
            }
        }
        soundData = new byte[count][];
        players = new Player[count];
        channels = new int[count];
        volumes = new int[count];
        paused = new boolean[count];
        for (int ch = 0; ch < count; ch++) {
            channels[ch] = -1;
            volumes[ch] = volume;
        }
    }

    /** Loads sound id from entry id of the open pack ("/7") and readies a player for it. */
    static synchronized void loadSound(int id) {
        byte[] data = readEntry(id);
        freeSound(id);
        soundData[id] = data;
        players[id] = createPlayer(data);
    }

    /** Readies the already loaded sound id for channel ch: makes a new player when the last one
     * has ended or failed (no pack is needed). */
    static synchronized void loadSound(int id, int ch) {
        if (id >= 0 && id < players.length && soundData[id] != null && !isUsable(players[id])) {
            closePlayer(players[id]);
            players[id] = createPlayer(soundData[id]);
        }
    }

    /**
     * Plays sound id on channel ch, stopping what the channel played. loops is how many times
     * it plays, 0 = until stopped. Returns true when the player started.
     */
    static synchronized boolean playSound(int id, int ch, int loops) {
        if (id < 0 || id >= players.length || soundData[id] == null
                || ch < 0 || ch >= channels.length) {
            return false;
        }
        // One player per sound: stop it wherever it plays, and what plays on channel ch.
        for (int c = 0; c < channels.length; c++) {
            if (c == ch || channels[c] == id) {
                stopSound(c);
                if (c != ch) {
                    channels[c] = -1;
                }
            }
        }
        loadSound(id, ch);
        Player p = players[id];
        if (p == null) {
            return false;
        }
        try {
            p.setLoopCount(loops <= 0 ? -1 : loops);
            setLevel(p, volumes[ch]);
            p.start();
        } catch (Exception e) {
            // Also catches what a player's start throws beyond MediaException.
            return false;
        }
        channels[ch] = id;
        paused[ch] = false;
        return true;
    }

    /** Whether channel ch is playing (its player is STARTED). */
    static synchronized boolean isPlaying(int ch) {
        Player p = playerOn(ch);
        return p != null && p.getState() == Player.STARTED;
    }

    /** Stops channel ch; the next play of its sound starts from the beginning. */
    static synchronized void stopSound(int ch) {
        Player p = playerOn(ch);
        if (ch >= 0 && ch < paused.length) {
            paused[ch] = false;
        }
        if (p != null && p.getState() != Player.CLOSED) {
            try {
                if (p.getState() == Player.STARTED) {
                    p.stop();
                }
                rewind(p);
            } catch (Exception ignored) {
            }
        }
    }

    /** Stops every channel. */
    static synchronized void stopSounds() {
        for (int ch = 0; ch < channels.length; ch++) {
            stopSound(ch);
        }
    }

    /** Stops channel ch where it is, to go on with resume(ch); does nothing if it is not
     * playing. */
    static synchronized void pause(int ch) {
        if (isPlaying(ch)) {
            try {
                playerOn(ch).stop();
                paused[ch] = true;
            } catch (Exception ignored) {
            }
        }
    }

    /** Goes on playing channel ch from where pause(ch) stopped it. */
    static synchronized void resume(int ch) {
        if (ch < 0 || ch >= paused.length || !paused[ch]) {
            return;
        }
        paused[ch] = false;
        Player p = playerOn(ch);
        if (isUsable(p)) {
            try {
                p.start();
            } catch (Exception ignored) {
            }
        }
    }

    /** Frees sound id: stops it and closes its player. */
    static synchronized void freeSound(int id) {
        if (id < 0 || id >= players.length) {
            return;
        }
        for (int ch = 0; ch < channels.length; ch++) {
            if (channels[ch] == id) {
                stopSound(ch);
                channels[ch] = -1;
            }
        }
        closePlayer(players[id]);
        players[id] = null;
        soundData[id] = null;
    }

    /** Sets channel ch's volume in percent (0 = silent), now and for what it plays later. */
    static synchronized void setVolume(int ch, int percent) {
        if (ch < 0 || ch >= volumes.length) {
            return;
        }
        volumes[ch] = Math.max(0, Math.min(100, percent));
        setPlayerVolume(ch);
    }

    private static Player playerOn(int ch) {
        if (ch < 0 || ch >= channels.length || channels[ch] < 0) {
            return null;
        }
        return players[channels[ch]];
    }

    private static void setPlayerVolume(int ch) {
        Player p = playerOn(ch);
        if (isUsable(p)) {
            setLevel(p, volumes[ch]);
        }
    }

    private static void setLevel(Player p, int percent) {
        try {
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(percent);
            }
        } catch (Exception ignored) {
        }
    }

    /** A player that can still start. A player that reached its end may be CLOSED (as in
     * MicroEmulator) and must then be made anew. */
    private static boolean isUsable(Player p) {
        return p != null && p.getState() != Player.CLOSED;
    }

    private static Player createPlayer(byte[] data) {
        String type = data.length >= 4 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F'
                && data[3] == 'F' ? "audio/x-wav" : "audio/midi";
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), type);
            if (p != null) {
                p.realize();
                p.prefetch();
            }
            return p;
        } catch (Exception e) {
            // No player: playSound then reports false.
            return null;
        }
    }

    private static void rewind(Player p) {
        try {
            p.setMediaTime(0);
        } catch (Exception ignored) {
            // Some players cannot seek; they start where they are.
        }
    }

    private static void closePlayer(Player p) {
        if (p != null) {
            try {
                p.close();
            } catch (Exception ignored) {
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Maths

    private static final Random RANDOM = new Random();

    /** A uniform random int in [lo, hi); lo when the range is empty. */
    static int random(int lo, int hi) {
        return hi > lo ? lo + RANDOM.nextInt(hi - lo) : lo;
    }

    /** Sine of a 2048-step angle in 4.12 fixed point: sin[a & 0x7ff]; the cosine is
     * sin[512 - a & 0x7ff]. */
    static final short[] sin = new short[2048];

    static {
        for (int i = 0; i < 2048; i++) {
            sin[i] = (short) Math.floor(4096 * Math.sin(Math.PI * i / 1024) + 0.5);
        }
    }

    /** v in 4.12 fixed point divided by 2 to the power shift: (v << 12) >> shift. */
    static int scale(int v, int shift) {
        return (v << 12) >> shift;
    }
}
