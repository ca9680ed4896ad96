import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture made of modules (rectangles of palette indices), frames (lists of module, x, y,
 * flags) and animations (lists of frames). The three fonts are Sprites too: a character's glyph
 * is the frame glyphIndex[char]. Module images are built per palette, on request or when first
 * drawn, and the raw pixel data is kept until flush().
 */
class Sprite {
    // Scratch ARGB buffer for decodeModule; GameScreen allocates it (int[10000]).
    static int[] tempBuffer;
    // Char range [textStart, textEnd) that the next drawString draws; -1 means the whole string.
    static int textStart = -1;
    static int textEnd = -1;
    // Width of the last measured or drawn string.
    static int lastWidth;
    private static final int[] box = new int[4];

    byte[] moduleWidths;
    byte[] moduleHeights;
    // Four signed bytes per entry: module, x, y, flags (bit 0 flips X, bit 1 flips Y).
    byte[] frameModules;
    byte[] frameModuleCounts;
    // First entry of each frame in frameModules, counted in entries.
    int[] frameModuleOffsets;
    // The sprite data, while the raw module pixels are still needed; null after flush().
    byte[] moduleData;
    private int[] moduleOffsets;
    // Palette colours in ARGB, [palette][colour].
    int[][] paletteColours;
    // Module images, [palette][module].
    Image[][] moduleImages;
    // Module count (2nd index of moduleImages) and palette count (1st index).
    int moduleCount;
    int paletteCount;
    private short[][] animations;
    // Current palette.
    int currentPalette;

    // Glyph (frame) of each char code; GameScreen stores glyphs 128+ as negative bytes.
    short[] glyphIndex;
    // Font metrics: [1] line height, [3] space width.
    short[] metrics;
    int lineSpacing;
    int letterSpacing;

    private static int readShort(byte[] d, int o) {
        return (d[o] & 0xFF) << 8 | d[o + 1] & 0xFF;
    }

    // Parses the sprite at data[off]. The module range first..last is applied by cacheModules.
    void load(byte[] data, int off, int first, int last) {
        int count = moduleCount = readShort(data, off);
        off += 2;
        moduleWidths = new byte[count];
        moduleHeights = new byte[count];
        for (int i = 0; i < count; i++) {
            moduleWidths[i] = data[off++];
            moduleHeights[i] = data[off++];
        }
        paletteCount = data[off++] & 0xFF;
        int colours = data[off++] & 0xFF;
        paletteColours = new int[paletteCount][colours];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colours; c++, off += 4) {
                paletteColours[p][c] = readShort(data, off) << 16 | readShort(data, off + 2);
            }
        }
        moduleImages = new Image[paletteCount][];
        moduleData = data;
        moduleOffsets = new int[count];
        for (int i = 0; i < count; i++) {
            moduleOffsets[i] = off;
            off += moduleWidths[i] * moduleHeights[i];
        }
        count = readShort(data, off);
        off += 2;
        frameModuleCounts = new byte[count];
        frameModuleOffsets = new int[count];
        int entries = 0;
        for (int i = 0, p = off; i < count; i++) {
            int n = data[p] & 0xFF;
            entries += n;
            p += 1 + (n << 2);
        }
        frameModules = new byte[entries << 2];
        entries = 0;
        for (int i = 0; i < count; i++) {
            int n = data[off++] & 0xFF;
            frameModuleCounts[i] = (byte) n;
            frameModuleOffsets[i] = entries;
            System.arraycopy(data, off, frameModules, entries << 2, n << 2);
            off += n << 2;
            entries += n;
        }
        count = readShort(data, off);
        off += 2;
        animations = new short[count][];
        for (int i = 0; i < count; i++) {
            animations[i] = new short[data[off++] & 0xFF];
            for (int j = 0; j < animations[i].length; j++, off += 2) {
                animations[i][j] = (short) readShort(data, off);
            }
        }
    }

    // Builds the images of modules first..last (-1: to the end) in palette pal.
    void cacheModules(int pal, int first, int last, int unused) {
        int current = currentPalette;
        currentPalette = pal;
        if (last < 0 || last >= moduleCount) last = moduleCount - 1;
        for (int m = first; m <= last; m++) cacheModule(m);
        currentPalette = current;
    }

    // Frees the raw pixel data; the built images stay.
    void flush() {
        moduleData = null;
        moduleOffsets = null;
        paletteColours = null;
    }

    void release() {
        flush();
        moduleImages = null;
    }

    // Builds module m's image in the current palette if it is missing and the raw data is kept.
    void cacheModule(int m) {
        if (moduleData == null) return;
        if (moduleImages[currentPalette] == null) moduleImages[currentPalette] = new Image[moduleCount];
        if (moduleImages[currentPalette][m] == null) {
            decodeModule(m, 0);
            moduleImages[currentPalette][m] = Image.createRGBImage(tempBuffer, moduleWidths[m], moduleHeights[m], true);
        }
    }

    void cacheFrame(int frame) {
        for (int i = 0; i < getModuleCount(frame); i++) cacheModule(getModule(frame, i));
    }

    // Writes module m's pixels, in the current palette, into tempBuffer from off.
    void decodeModule(int m, int off) {
        int[] colours = paletteColours[currentPalette];
        int src = moduleOffsets[m];
        for (int n = moduleWidths[m] * moduleHeights[m]; n > 0; n--) {
            tempBuffer[off++] = colours[moduleData[src++] & 0xFF];
        }
    }

    // Draws frame at x, y; flags bit 0 mirrors it about x, bit 1 about y.
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        int k = frameModuleOffsets[frame] << 2;
        for (int n = frameModuleCounts[frame] & 0xFF; n > 0; n--, k += 4) {
            int m = frameModules[k] & 0xFF;
            int w = moduleWidths[m];
            int h = moduleHeights[m];
            int f = frameModules[k + 3] ^ flags;
            cacheModule(m);
            if (moduleImages == null || moduleImages[currentPalette] == null || moduleImages[currentPalette][m] == null) continue;
            // MIDP transforms: 2 mirrors horizontally, 1 vertically, 3 both.
            g.drawRegion(moduleImages[currentPalette][m], 0, 0, w, h, (f & 1) << 1 | (f & 2) >> 1,
                    (flags & 1) != 0 ? x - frameModules[k + 1] - w : x + frameModules[k + 1],
                    (flags & 2) != 0 ? y - frameModules[k + 2] - h : y + frameModules[k + 2],
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawAnimationFrame(Graphics g, int anim, int step, int x, int y, int flags) {
        drawFrame(g, animations[anim][step], x, y, flags);
    }

    // out = {minX, minY, maxX, maxY} of the frame drawn at x, y with flags.
    void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
        int k = frameModuleOffsets[frame] << 2;
        int n = frameModuleCounts[frame] & 0xFF;
        out[0] = out[1] = n == 0 ? 0 : Integer.MAX_VALUE;
        out[2] = out[3] = n == 0 ? 0 : Integer.MIN_VALUE;
        for (; n > 0; n--, k += 4) {
            int m = frameModules[k] & 0xFF;
            int w = moduleWidths[m];
            int h = moduleHeights[m];
            int mx = x + ((flags & 1) != 0 ? -frameModules[k + 1] - w : frameModules[k + 1]);
            int my = y + ((flags & 2) != 0 ? -frameModules[k + 2] - h : frameModules[k + 2]);
            out[0] = Math.min(out[0], mx);
            out[1] = Math.min(out[1], my);
            out[2] = Math.max(out[2], mx + w);
            out[3] = Math.max(out[3], my + h);
        }
    }

    int getFrameWidth(int frame) {
        getFrameBounds(box, frame, 0, 0, 0);
        return box[2] - box[0];
    }

    int frameHeight(int frame) {
        getFrameBounds(box, frame, 0, 0, 0);
        return box[3] - box[1];
    }

    int getFrameCount(int anim) {
        return animations[anim].length;
    }

    int getFrame(int anim, int step) {
        return animations[anim][step];
    }

    int getModuleCount(int frame) {
        return frameModuleCounts[frame] & 0xFF;
    }

    int getModule(int frame, int i) {
        return frameModules[frameModuleOffsets[frame] + i << 2] & 0xFF;
    }

    int getFrameModuleX(int frame, int i) {
        return frameModules[(frameModuleOffsets[frame] + i << 2) + 1];
    }

    int getFrameModuleY(int frame, int i) {
        return frameModules[(frameModuleOffsets[frame] + i << 2) + 2];
    }

    void selectPalette(int pal) {
        currentPalette = pal;
    }

    // Puts the width of chars start..end-1 into lastWidth.
    void measureSubstring(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            w += (c == ' ' ? metrics[3] : getFrameWidth(glyphIndex[c] & 0xFF)) + (i > start ? letterSpacing : 0);
        }
        lastWidth = w;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor, false);
    }

    // Draws one line at x, y with a MIDP Graphics anchor, limited to [textStart, textEnd) if set.
    void drawString(Graphics g, String s, int x, int y, int anchor, boolean unused) {
        int start = textStart < 0 ? 0 : textStart;
        int end = textEnd < 0 ? s.length() : textEnd;
        measureSubstring(s, start, end);
        if ((anchor & Graphics.HCENTER) != 0) x -= lastWidth >> 1;
        else if ((anchor & Graphics.RIGHT) != 0) x -= lastWidth;
        if ((anchor & Graphics.VCENTER) != 0) y -= metrics[1] >> 1;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= metrics[1];
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                x += metrics[3];
            } else {
                drawFrame(g, glyphIndex[c] & 0xFF, x, y, 0);
                x += getFrameWidth(glyphIndex[c] & 0xFF);
            }
            x += letterSpacing;
        }
    }

    // Draws the '\n'-separated lines of s, each anchored at x, as one block anchored at y.
    // Returns the block's height.
    int drawWrapped(Graphics g, String s, int x, int y, int anchor) {
        int step = metrics[1] + lineSpacing;
        int height = step;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) height += step;
        if ((anchor & Graphics.VCENTER) != 0) y -= height >> 1;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= height;
        anchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
        for (int i = 0, j; i <= s.length(); i = j + 1, y += step) {
            j = s.indexOf('\n', i);
            if (j < 0) j = s.length();
            drawString(g, s.substring(i, j), x, y, anchor, false);
        }
        return height;
    }
}
