import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int textStart;
    private static int textEnd;
    static Sprite[] sprites;
    private static int bestScore;
    private static int comboCount2;
    private static int adIndex;
    private static int[] cacheIntsA;
    private static byte[][] spriteBounds;
    private static byte[][] bonusData;
    private static int screenId;
    static Graphics graphics;

    private static int mode;
    private static int armorCount;
    private static boolean hasBonus;
    private static boolean gameReady;
    private static boolean inputEnabled;
    private static int focusIndex;
    static byte[] keyState;
    private static byte[] keyStates;
    private static long lastKeyTime;
    private static int[] cacheIntsB;
    private static byte inputMode;
    static boolean exitRequested;
    private static boolean isOptionsMode;
    static byte[] settings;
    static boolean isRunning;
    private static Sprite[] fonts;
    private static int bestTime;
    private static int allyCount;
    private static int[][] cacheIntGrid;
    private static byte[][] animFrames2;
    private static byte[] bonusRates;
    private static byte[] cacheBytesA;
    private static int progress;
    private static int[] debugValues;
    private static int[] animTimes;
    private static int[][] spritePixels;
    private static int bonusLevel;
    private static int animPhase;
    private static int animTick;
    private static int animLength;
    private static byte[] debugBytes;
    private static String inputText;
    private static int messageTimer2;
    private static int lastKey;
    static int[] weights;
    static int[] hpList;

    private static byte[][][] cacheByteCube;

    private void drawOrientationWarning(Graphics graphics) {
        try {
            graphics.setColor(0);
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            int centerX = getWidth() >> 1;
            int centerY = getHeight() >> 1;
            switch (adIndex) {
                case 0:
                    // Anchor 17 is HCENTER|TOP. Lines are 20 px apart around the centre. An
                    // adIndex outside 0..4 leaves only the black fill.
                    graphics.drawString("THIS GAME IS NOT", centerX, centerY - 50, 17);
                    graphics.drawString("SUPPORTED IN", centerX, centerY - 30, 17);
                    graphics.drawString("PORTRAIT MODE.", centerX, centerY - 10, 17);
                    graphics.drawString("PLEASE TURN YOUR", centerX, centerY + 10, 17);
                    graphics.drawString("HANDSET TO", centerX, centerY + 30, 17);
                    graphics.drawString("LANDSCAPE VIEW.", centerX, centerY + 50, 17);
                    break;
                case 1:
                    graphics.drawString("CE JEU N'EST PAS", centerX, centerY - 50, 17);
                    graphics.drawString("SUPPORTÉ EN", centerX, centerY - 30, 17);
                    graphics.drawString("MODE PORTRAIT.", centerX, centerY - 10, 17);
                    graphics.drawString("VEUILLEZ TOURNER", centerX, centerY + 10, 17);
                    graphics.drawString("VOTRE APPAREIL", centerX, centerY + 30, 17);
                    graphics.drawString("POUR PASSER EN", centerX, centerY + 50, 17);
                    graphics.drawString("MODE PAYSAGE.", centerX, centerY + 70, 17);
                    break;
                case 2:
                    graphics.drawString("DIESES SPIEL", centerX, centerY - 50, 17);
                    graphics.drawString("FUNKTIONIERT NICHT", centerX, centerY - 30, 17);
                    graphics.drawString("IM HOCHFORMAT.", centerX, centerY - 10, 17);
                    graphics.drawString("WÄHLE BITTE DAS", centerX, centerY + 10, 17);
                    graphics.drawString("QUERFORMAT.", centerX, centerY + 30, 17);
                    break;
                case 3:
                    graphics.drawString("QUESTO GIOCO NON", centerX, centerY - 50, 17);
                    graphics.drawString("SUPPORTA LA", centerX, centerY - 30, 17);
                    graphics.drawString("MODALITÀ PORTRAIT.", centerX, centerY - 10, 17);
                    graphics.drawString("ATTIVA LA VISUALE", centerX, centerY + 10, 17);
                    graphics.drawString("LANDSCAPE SUL TUO", centerX, centerY + 30, 17);
                    graphics.drawString("DISPOSITIVO.", centerX, centerY + 50, 17);
                    return;
                case 4:
                    graphics.drawString("ESTE JUEGO NO ES", centerX, centerY - 50, 17);
                    graphics.drawString("COMPATIBLE EN", centerX, centerY - 30, 17);
                    graphics.drawString("MODO RETRATO. POR", centerX, centerY - 10, 17);
                    graphics.drawString("FAVOR, CAMBIA TU", centerX, centerY + 10, 17);
                    graphics.drawString("DISPOSITIVO A", centerX, centerY + 30, 17);
                    graphics.drawString("MODO APAISADO.", centerX, centerY + 50, 17);
                    break;
            }
        } catch (Exception ex) {
            return;
        }
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == 0x10000000) {
            try {
                hasBonus = true;
                // bonusLevel is kept within 0..3, and reaching 0 clears hasBonus.
                if (++bonusLevel >= 4) {
                    bonusLevel = 3;
                }
                applyVolume();
            } catch (Exception ex) {
            }
        } else if (keyCode == 0x10010000) try {
            if (--bonusLevel <= 0) {
                bonusLevel = 0;
                hasBonus = false;
            }
            applyVolume();
        } catch (Exception ex) {
        }
        // Presses within 100 ms of the last accepted one are dropped, including the two codes
        // above, after their bonusLevel step.
        if (System.currentTimeMillis() - lastKeyTime <= 100L) {
            return;
        }
        lastKeyTime = System.currentTimeMillis();
        lastKey = keyCode;
        byte button = mapKeyToButton(keyCode);
        // A button that is already held is not restarted.
        if (keyStates[button] > 0) {
            return;
        }
        // A new press marks every other held button as released
        for (int i = 0; i < 20; i++) {
            if (keyStates[i] > 0 && button != i) {
                byte[] anim = keyStates;
                anim[i] = (byte) (-anim[i]);
            }
        }
        keyStates[button] = 1;
    }

    protected final void keyRepeated(int i) {
    }

    protected final void keyReleased(int keyCode) {
        byte button = mapKeyToButton(keyCode);
        if (keyStates[button] > 0) {
            byte[] anim = keyStates;
            // Negating the held count marks the release. A button that is not held is left alone.
            anim[button] = (byte) (-anim[button]);
        }
    }

    private static byte mapKeyToButton(int keyCode) {
        int abs;
        // Math.abs lets negative key codes match the same cases. 48..57 are '0'..'9' for buttons
        // 1..10, 42 is '*' and 35 is '#'. Unknown codes map to button 0.
        switch (abs = Math.abs(keyCode)) {
            case 1:
                return 11;
            case 2:
                return 12;
            case 3:
                return 13;
            case 4:
                return 14;
            case 5:
                return 15;
            case 42:
                return 16;
            case 35:
                return 17;
            case 5308416:
                return 18;
            case 5242880:
                return 19;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
        }
        return 0;
    }

    // Positive states count frames held, negative ones mark a release for one frame
    private static void updateKeys() {
        for (int i = 0; i < 20; i++) {
            // The snapshot is taken before advancing, so callers see this frame's value.
            keyState[i] = keyStates[i];
            if (keyStates[i] != 0) {
                if (keyStates[i] < 0) {
                    keyStates[i] = 0;
                } else if (keyStates[i] < 126) {
                    keyStates[i]++;
                    // Buttons 18 and 19 are released automatically one frame after the press,
                    // whether or not keyReleased arrives.
                    if (i >= 18) {
                        byte[] anim = keyStates;
                        anim[i] = (byte) (-anim[i]);
                    }
                }
            }
        }
    }

    private static void clearKeys() {
        for (int i = 0; i < 20; i++) {
            keyState[i] = 0;
            keyStates[i] = 0;
        }
    }

    private static boolean hasReleasedKey() {
        // Button 0 collects unmapped keys, so it is ignored.
        for (int i = 1; i < 20; i++) {
            if (keyState[i] < 0) {
                return true;
            }
        }
        return false;
    }

    private static void setScene(int newScreenId) {
        // The previous screen is kept in mode.
        mode = screenId;
        screenId = newScreenId;
        inputMode = 0;
        exitRequested = true;
        isOptionsMode = true;
    }

    static void startScene(int sceneId, int focus) {
        setScene(sceneId);
        focusIndex = focus;
    }

    private static void resetGame() {
        bestScore = 0;
        progress = 0;
        barWidth = 0;
        bestTime = 0;
        allyCount = 0;
        updateRank();
        settings[4] = -1;
        settings[1] = 0;
        settings[2] = 0;
        settings[0] = 1;
        settings[3] = 0;
        settings[5] = 0;
        for (int i = 0; i < armorCount; i++) {
            for (int k = 0; k < 9; k++) {
                bonusData[i][k] = 0;
            }
        }
        comboCount2 = 0;
        gameReady = true;
        messageTimer2 = 0;
        inputEnabled = false;
        inputText = null;
    }

    static void startAnimation(int length) {
        animTick = 0;
        animPhase = 2;
        animLength = length;
    }

    private static void loadStages(int stageIndex) {
        Resources.selectBlock(4);
        bonusRates = new byte[5];
        for (int i = 1; i < 5; i++) {
            bonusRates[i] = (byte) Resources.readByte();
        }
        cacheIntsA = new int[9];
        cacheIntsB = new int[9];
        cacheBytesA = new byte[9];
        cacheIntGrid = new int[9][];
        animFrames2 = new byte[9][];
        cacheByteCube = new byte[9][][];
        for (int i = 0; i < 9; i++) {
            cacheIntsA[i] = Resources.readShort();
            cacheIntsB[i] = Resources.readByte();
            cacheBytesA[i] = (byte) Resources.readByte();
            cacheIntGrid[i] = new int[cacheBytesA[i]];
            cacheByteCube[i] = new byte[cacheBytesA[i]][5];
            animFrames2[i] = new byte[cacheBytesA[i]];
            // Row 0 gets only its int value; its columns stay zero. The count byte must be at
            // least 1 here or this index throws.
            cacheIntGrid[i][0] = Resources.readShort();
            for (int k = 1; k < cacheBytesA[i]; k++) {
                int packed = Resources.readShort();
                cacheIntGrid[i][k] = packed & 0x0FFF;
                animFrames2[i][k] = (byte) Resources.readByte();
                cacheByteCube[i][k][0] = (byte) Resources.readByte();
                // High bits of the first value hold the sign of each nibble in the second
                int flags = packed >> 12;
                int packed2 = Resources.readShort();
                for (int m = 1; m < 5; m++) {
                    // Each nibble of the second value becomes one column 1..4, and bit m-1 of the
                    // flags negates column m. For example, packed2 0x4321 with flags 0b0010 gives
                    // 1, -2, 3, 4. Only the four low flag bits are tested.
                    cacheByteCube[i][k][m] = (byte) (packed2 >> ((m - 1) << 2) & 0x0F);
                    if ((flags >> (m - 1) & 1) != 0) cacheByteCube[i][k][m] = (byte) (-cacheByteCube[i][k][m]);
                }
            }
        }
        debugValues = new int[5];
        for (int i = 1; i < 5; i++) {
            for (int k = 0; k < 9; k++) {
                // The scan starts from row 0, whose columns are all zero, so each summed maximum
                // is never below zero.
                byte best = cacheByteCube[k][0][i];
                for (int n = 1; n < cacheBytesA[k]; n++) {
                    if (best < cacheByteCube[k][n][i]) best = cacheByteCube[k][n][i];
                }
                debugValues[i] += best;
            }
        }
    }

    private static void computeStats(int[] stats, byte[] levels) {
        for (int i = 0; i < 5; i++) stats[i] = 0;
        for (int i = 0; i < 9; i++) {
            // Each levels[i] must be below cacheBytesA[i], or this throws.
            for (int k = 0; k < 5; k++) stats[k] += cacheByteCube[i][levels[i]][k];
        }
        for (int i = 0; i < 5; i++) {
            // This turns the column sum into a 4.12 fixed-point fraction of the percentage rate.
            // Multiplication binds tighter than the shift. For example, sum 5 at rate 20 gives 100
            // << 12 / 100 = 4096 (1.0). Column 0 always ends at zero because bonusRates[0] is
            // never read in.
            stats[i] = stats[i] * bonusRates[i] << 12;
            stats[i] /= 100;
        }
    }

    private static int applyStat(int value, int index, int[] stats) {
        int stat = stats[index];
        // Index 3 is inverted, so a positive stat shrinks the value.
        if (index == 3) stat = -stat;
        // This scales value by (1 + stat/4096). For example, value 200 with stat 2048 gives 300,
        // and index 3 gives 100. value * stat must fit in an int.
        return value + (value * stat >> 12);
    }

    private static void applyStatsTo(GameObject gameObject, int[] stats) {
        // All four values use stat column 1, and period uses column 3.
        for (int i = 0; i < 4; i++) gameObject.values[i] = applyStat(gameObject.values[i], 1, stats);
        gameObject.period = applyStat(gameObject.period, 3, stats);
    }

    // Renders one sprite frame into an ARGB buffer cached in the given slot
    private static void loadSprite(int slot, int spriteId, int frame) {
        Sprite sprite = sprites[spriteId];
        int[] bounds = new int[4];
        sprite.getFrameBounds(bounds, frame, 0, 0, 0);
        int minX = bounds[0];
        int minY = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        // This collects garbage before allocating the width*height buffer.
        System.gc();

        int[] pixels = new int[width * height];
        byte count = sprite.frameModuleCounts[frame];
        // Each frame module entry takes four bytes: tile, x, y, flags.
        int index = sprite.frameModuleOffsets[frame] << 2;

        for (int p = 0; p < count; p++) {
            byte tile = sprite.frameModules[index++];
            int x = sprite.frameModules[index++] - minX;
            int y = sprite.frameModules[index++] - minY;
            byte flags = sprite.frameModules[index++];
            byte w = sprite.moduleWidths[tile];
            byte h = sprite.moduleHeights[tile];
            int flipX = (flags & 1) != 0 ? 1 : 0;
            int flipY = (flags & 2) != 0 ? 1 : 0;

            // The copy below reads from animTimes in either branch.
            if (sprite.moduleData != null) {
                sprite.decodeModule(tile, 0);
            } else if (sprite.palettedModules != null && sprite.palettedModules[sprite.palette] != null && sprite.palettedModules[sprite.palette][tile] != null) {
                shearImage(sprite.palettedModules[sprite.palette][tile], animTimes, 0, w, 0, 0, w, h);
            }

            int src = 0, row, rowEnd, step;
            if (flipY != 0) {
                row = h - 1;
                rowEnd = -1;
                step = -1;
            } else {
                row = 0;
                rowEnd = h;
                step = 1;
            }

            for (; row != rowEnd; row += step) {
                int dst = (y + row) * width + x;
                if (flipX == 0) {
                    int remaining = w;
                    while (remaining-- > 0) {
                        // Pixels with a zero alpha byte are skipped, so overlapping modules only
                        // overwrite with visible pixels.
                        if ((animTimes[src] & 0xFF000000) != 0) pixels[dst] = animTimes[src];
                        src++;
                        dst++;
                    }
                } else {
                    // For a mirrored row, src jumps to the row's last pixel and is read backwards,
                    // then steps to the next row's start. For example, with w = 4, src 0 reads 3,
                    // 2, 1, 0 and then lands on 4.
                    src += w - 1;
                    for (int k = 0; k < w; k++) {
                        if ((animTimes[src - k] & 0xFF000000) != 0) pixels[dst] = animTimes[src - k];
                        dst++;
                    }
                    src++;
                }
            }
        }

        spritePixels[slot] = pixels;
        spriteBounds[slot] = new byte[4];
        // Width, height and offsets are stored as signed bytes, so they must stay within
        // -128..127. drawSprite reads them back signed.
        spriteBounds[slot][0] = (byte) width;
        spriteBounds[slot][1] = (byte) height;
        spriteBounds[slot][2] = (byte) minX;
        spriteBounds[slot][3] = (byte) minY;
    }

    // Draws a cached slot scaled by a 4.12 fixed-point factor
    static void drawSprite(int slot, int scale, int x, int y, int flags) {
        int[] pixels = spritePixels[slot];
        // 4096 is 1.0, so scale is capped at 2x. For example, w = 20 at 6144 draws 30 pixels wide.
        // A zero or negative scale yields no rows.
        if (scale > 8192) scale = 8192;
        byte w = spriteBounds[slot][0];
        byte h = spriteBounds[slot][1];
        byte ox = spriteBounds[slot][2];
        byte oy = spriteBounds[slot][3];
        int dw = w * scale >> 12;
        int dh = h * scale >> 12;
        int dx = ox * scale >> 12;
        int dy = oy * scale >> 12;
        int startCol, colStep, startRow, rowStep;

        // A flip is done by filling the destination from the far edge backwards.
        if ((flags & 1) == 0) {
            startCol = 0;
            colStep = 1;
        } else {
            startCol = dw - 1;
            colStep = -1;
        }
        if ((flags & 2) == 0) {
            startRow = 0;
            rowStep = 1;
        } else {
            startRow = dh - 1;
            rowStep = -1;
        }

        int destRow = startRow;
        for (int row = 0; row < dh; row++) {
            int destCol = startCol;
            for (int col = 0; col < dw; col++) {
                // This is nearest-neighbour sampling mirrored about the centre, clamped to the
                // source edges. animTimes must hold dw*dh ints.
                int srcX = (col - (dw >> 1) << 12) / scale + (w >> 1);
                int srcY = (row - (dh >> 1) << 12) / scale + (h >> 1);
                if (srcX < 0) srcX = 0;
                if (srcX >= w) srcX = w - 1;
                if (srcY < 0) srcY = 0;
                if (srcY >= h) srcY = h - 1;
                animTimes[destCol + destRow * dw] = pixels[srcX + srcY * w];
                destCol += colStep;
            }
            destRow += rowStep;
        }

        int drawX = x + dx;
        int drawY = y + dy;
        try {
            graphics.drawRGB(animTimes, 0, dw, drawX, drawY, dw, dh, true);
        } catch (Exception ex) {
        }
    }

    private static void setSpriteAlpha(int slot, int alpha) {
        int[] pixels = spritePixels[slot];
        int length = pixels.length;
        int alphaBits = alpha & 0xFF;
        for (int i = length - 1; i >= 0; i--) {
            if ((pixels[i] & 0xFF000000) != 0) {
                int color = pixels[i];
                // Only visible pixels get the new alpha. After alpha 0, later calls skip those
                // pixels, so that change cannot be undone here.
                pixels[i] = (color & 0x00FFFFFF) | (alphaBits << 24);
            }
        }
    }

    private static void fillClipped(int x, int y, int w, int h) {
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        // The rectangle is intersected with the current clip by hand before filling, and returns
        // early if it lies fully outside.
        if (x >= clipRight || x + w < clipX || y >= clipBottom || y + h < clipY) return;
        if (x < clipX) {
            int d = clipX - x;
            x += d;
            w -= d;
        }
        if (x + w >= clipRight) w -= (x + w) - clipRight;
        if (y < clipY) {
            int d = clipY - y;
            y += d;
            h -= d;
        }
        if (y + h >= clipBottom) h -= (y + h) - clipBottom;
        graphics.fillRect(x, y, w, h);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // Writes the number right-aligned into debugBytes, optionally followed by a text label
    private static void formatNumber(int value, int context, int groupPos) {
        int count = 0;
        int negative = 0;
        if (value < 0) {
            value = -value;
            negative = 1;
        }
        int pos = debugBytes.length - 1;
        if (context >= 0) {
            byte[] text = Resources.getTextBytes(context);
            int len = text.length;
            int start = pos - len;
            System.arraycopy(text, 0, debugBytes, start + 1, len);
            debugBytes[start] = 32;
            pos = start - 1;
        }
        do {
            count++;
            // Digits are written backwards from the end of debugBytes, after any label.
            debugBytes[pos--] = (byte) (value % 10 + '0');
            value /= 10;
            // After groupPos digits, a ',' is written when adIndex is 1 and a '.' otherwise.
            if (groupPos == count) {
                int sep = adIndex == 1 ? 44 : 46;
                debugBytes[pos--] = (byte) sep;
            }
            // Contexts 334 and 112 get a space every three digits, so 1234567 becomes "1 234 567".
            if (value > 0 && (context == 334 || context == 112) && count % 3 == 0) debugBytes[pos--] = 32;
        } while (pos >= 0 && value > 0);
        // The minus sign is added only if the buffer still has room.
        if (negative != 0 && pos >= 0) debugBytes[pos--] = 45;
        // textStart..textEnd marks the written range for the caller.
        textStart = pos + 1;
        textEnd = debugBytes.length;
    }

    private static int drawNumber(int value, int context, int unused1, int unused2, int x, int y, int align) {
        formatNumber(value, context, 0);
        Sprite.rangeStart = textStart;
        Sprite.rangeEnd = textEnd;
        drawLocalized(debugBytes, 2, x, y, align);
        // The range is reset to -1 so later draws are not limited to this number.
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;
        return Sprite.lastWidth;
    }

    // Returns the index where the line starting at start has to be broken
    private static int findLineBreak(String text, int fontIndex, int start, int maxWidth) {
        int pos = start;
        int length = text.length();
        boolean inWord = true;
        int width = 0;
        int lastBreak = start;
        int wordStart = start;
        while (true) {
            if (width >= maxWidth) break;
            if (pos == length || text.charAt(pos) == '\n') {
                if (inWord) {
                    fonts[fontIndex].measure(text, wordStart, pos);
                    width += Sprite.lastWidth;
                }
                // A single word wider than maxWidth still gets its own line rather than an empty
                // one.
                if (width < maxWidth || lastBreak == start) lastBreak = pos;
                break;
            } else if (inWord) {
                if (text.charAt(pos) == ' ') {
                    fonts[fontIndex].measure(text, wordStart, pos);
                    width += Sprite.lastWidth;
                    if (width >= maxWidth) {
                        // An overlong first word breaks right after itself.
                        if (lastBreak == start) lastBreak = pos;
                        break;
                    }
                    lastBreak = pos;
                    inWord = false;
                    continue;
                } else {
                    pos++;
                    continue;
                }
            } else {
                if (text.charAt(pos) == ' ') {
                    // Each extra space adds the font's space width from fontMetrics[3].
                    width += fonts[fontIndex].fontMetrics[3];
                    pos++;
                } else {
                    wordStart = pos;
                    inWord = true;
                }
            }
        }
        return lastBreak;
    }

    private static byte[] wrapTextBytes(byte[] bytes, int fontIndex, int maxWidth) {
        try {
            // This round-trips through UTF-8 and returns null if decoding or wrapping fails.
            String wrapped = wrapTextString(new String(bytes, "UTF-8"), fontIndex, maxWidth);
            return wrapped.getBytes("UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    private static String wrapTextString(String text, int fontIndex, int maxWidth) {
        int length = text.length();
        String result = new String(text);
        int lineEnd;
        for (int i = 0; i < length; i = lineEnd + 1) {
            lineEnd = findLineBreak(text, fontIndex, i, maxWidth);
            // If no break advances past i and the character is not a newline, the rest is left
            // unwrapped, which ends the loop.
            if (lineEnd == i && text.charAt(lineEnd) != '\n') lineEnd = length;
            if (lineEnd < length) {
                // The character at the break is replaced by '\n', so result keeps the length of
                // text and later indices from text still line up.
                result = new StringBuffer().append(result.substring(0, lineEnd)).append('\n').append(result.substring(lineEnd + 1)).toString();
            }
        }
        return result;
    }

    private static void drawTextAt(int textId, int fontIndex, int x, int y, int align) {
        fonts[fontIndex].drawString(graphics, Resources.getText(textId), x, y, align, false);
    }

    private static void drawTextAligned(int textId, int fontIndex, int x, int y, int align, boolean shadow) {
        fonts[fontIndex].drawString(graphics, Resources.getText(textId), x, y, align, false);
    }

    private static void drawStringAt(String text, int fontIndex, int x, int y, int align) {
        fonts[fontIndex].drawString(graphics, text, x, y, align, false);
    }

    private static void drawStringDefault(String text, int ignoredIndex, int x, int y, int align, boolean shadow) {
        fonts[0].drawString(graphics, text, x, y, align, false);
    }
}
