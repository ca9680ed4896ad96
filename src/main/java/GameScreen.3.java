import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas
        implements Runnable {
    static final int[][] armorTable;
    private static int armorCount;
    static Graphics graphics;
    static boolean running;
    private static int frameDelta;
    private static int adIndex;
    private static boolean initialized;
    static byte[] extraSaveBytes;
    static int gameMode;
    static boolean paused;
    static int[] raceStats;
    private static byte[][] bankData;
    private static int[][] carPartMasks;
    private static int[][] itemColors;
    private static byte[] flagTable;
    private static short[][] carParams;
    private static int[] objectLinks;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int bonusLevel;
    private static int allyCount;
    private static byte[][] bestRanks;
    private static int[][] bestScores;
    private static int bestScore;
    private static int bestTime;
    static int bonusPoints;
    static int cash;
    static int nitroLevel;
    static int nitroGainRate;
    private static int messageTimer;
    private static int messageId;
    private static int timeBonus;
    static int eventFlags;
    private static int eventQueueIndex;
    private static int[] eventQueueIds;
    private static int[] eventQueueTimers;
    private static boolean[] eventQueuePositive;
    private static int comboCash;
    private static int comboTimer;
    private static int comboCount;
    private static Sprite[] fonts;
    private static int takedownCount;
    private static int heatTimer;
    private static boolean heatActive;
    private static short[] glyphIndex;
    private static short[][] fontMetrics;
    private static int startPosition;
    static int raceClock;
    static GameObject playerCar;
    static GameObject targetCar;
    static boolean raceStarted;
    private static int countdown;
    private static int timeBonusBase;
    private static boolean specialTakedown;
    static final int[] bonusValues;
    private static int[] glyphCodes;
    private static String playerName;
    private static byte[][] unlockFlags;
    private static byte[] bonusClaimed;
    private static byte[] achievements;
    private static byte[][] dialogBytes;
    private static int progress;

    private static void drawText(byte[] text, int font, int x, int y, int anchor) {
        try {
            // If UTF-8 decoding or drawing fails, nothing is drawn.
            fonts[font].drawString(graphics, new String(text, "UTF-8"), x, y, anchor, false);
        } catch (Exception e) {
        }
    }

    private static int drawWrappedText(byte[] text, int font, int x, int y, int anchor) {
        try {
            // x is not used here; the width passed is always 320. Returns 0 if decoding fails.
            return fonts[font].drawWrapped(graphics, new String(text, "UTF-8"), 320, y, anchor);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int drawWrappedText(String text, int font, int x, int y, int anchor) {
        return fonts[font].drawWrapped(graphics, text, 320, y, anchor);
    }

    // Integers are stored big-endian.
    private static boolean saveData() throws RecordStoreException {
        // The record is one fixed-size block. loadData rejects any record whose length differs
        // from SaveLayout.TOTAL_SIZE, so every offset written here must stay inside it and match
        // the offsets read back there.
        byte[] data = new byte[SaveLayout.TOTAL_SIZE];
        RecordStore recordStore = RecordStore.openRecordStore("Asphalt4", true);
        data[0] = 1;
        data[1] = (byte) adIndex;
        data[2] = (byte) (soundEnabled ? 1 : 0);
        data[4] = (byte) bonusLevel;
        data[3] = (byte) (vibrationEnabled ? 1 : 0);
        data[5] = (byte) (initialized ? 1 : 0);
        for (int i = 0; i < bestRanks.length; i++) {
            // Five bytes per row from offset 6, so the rows must fit before the scores at 36. For
            // example, six rows end exactly at 36.
            System.arraycopy(bestRanks[i], 0, data, 6 + (i * 5), 5);
        }
        for (int i = 0; i < bestScores.length; i++) {
            for (int i2 = 0; i2 < bestScores[i].length; i2++) {
                // Each score takes 4 bytes from offset 36, indexed row-major. For example, row 1,
                // column 2 of a 5-wide table is slot 7, which starts at byte 64.
                data[36 + ((i * bestScores[i].length + i2) << 2)] = (byte) (bestScores[i][i2] >> 24);
                data[36 + ((i * bestScores[i].length + i2) << 2) + 1] = (byte) (bestScores[i][i2] >>> 16);
                data[36 + ((i * bestScores[i].length + i2) << 2) + 2] = (byte) (bestScores[i][i2] >>> 8);
                data[36 + ((i * bestScores[i].length + i2) << 2) + 3] = (byte) bestScores[i][i2];
            }
        }
        for (int i = 0; i < armorCount; i++) {
            // Nine bytes per entry from offset 156, one entry for each of the first armorCount
            // rows.
            System.arraycopy(bankData[i], 0, data, 156 + (i * 9), 9);
        }
        System.arraycopy(achievements, 0, data, SaveLayout.ACHIEVEMENTS_OFFSET, SaveLayout.ACHIEVEMENTS_LENGTH);
        for (int i = 0; i < 9; i++) {
            System.arraycopy(dialogBytes[i], 0, data, SaveLayout.DIALOG_OFFSET + (i << 2), 4);
        }
        for (int i = 0; i < unlockFlags.length; i++) {
            System.arraycopy(unlockFlags[i], 0, data, SaveLayout.UNLOCK_OFFSET + i * unlockFlags[i].length, unlockFlags[i].length);
        }
        System.arraycopy(bonusClaimed, 0, data, SaveLayout.BONUS_OFFSET, SaveLayout.BONUS_LENGTH);
        data[SaveLayout.PROGRESS_OFFSET] = (byte) (progress >> 24);
        data[SaveLayout.PROGRESS_OFFSET + 1] = (byte) (progress >>> 16);
        data[SaveLayout.PROGRESS_OFFSET + 2] = (byte) (progress >>> 8);
        data[SaveLayout.PROGRESS_OFFSET + 3] = (byte) progress;
        data[SaveLayout.BEST_SCORE_OFFSET] = (byte) (bestScore >> 24);
        data[SaveLayout.BEST_SCORE_OFFSET + 1] = (byte) (bestScore >>> 16);
        data[SaveLayout.BEST_SCORE_OFFSET + 2] = (byte) (bestScore >>> 8);
        data[SaveLayout.BEST_SCORE_OFFSET + 3] = (byte) bestScore;
        data[SaveLayout.BEST_TIME_OFFSET] = (byte) (bestTime >> 24);
        data[SaveLayout.BEST_TIME_OFFSET + 1] = (byte) (bestTime >>> 16);
        data[SaveLayout.BEST_TIME_OFFSET + 2] = (byte) (bestTime >>> 8);
        data[SaveLayout.BEST_TIME_OFFSET + 3] = (byte) bestTime;
        data[SaveLayout.ALLY_COUNT_OFFSET] = (byte) (allyCount >> 24);
        data[SaveLayout.ALLY_COUNT_OFFSET + 1] = (byte) (allyCount >>> 16);
        data[SaveLayout.ALLY_COUNT_OFFSET + 2] = (byte) (allyCount >>> 8);
        data[SaveLayout.ALLY_COUNT_OFFSET + 3] = (byte) allyCount;
        // The name is stored as a length byte followed by the bytes of getBytes(). When the name
        // is null or empty, nothing is written and the length byte stays 0, so loadData reads back
        // an empty name.
        if (playerName != null && playerName.length() > 0) {
            data[SaveLayout.NAME_OFFSET] = (byte) playerName.length();
            System.arraycopy(playerName.getBytes(), 0, data, SaveLayout.NAME_OFFSET + 1, playerName.length());
        }
        System.arraycopy(extraSaveBytes, 0, data, SaveLayout.EXTRA_OFFSET, 6);
        // Returns true when record 1 was overwritten. Returns false when the store was empty and a
        // first record was added.
        if (recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, data, 0, data.length);
            return true;
        }
        resetSaveData();
        recordStore.addRecord(data, 0, data.length);
        return false;
    }

    private static boolean loadData() throws RecordStoreException {
        RecordStore recordStore = RecordStore.openRecordStore("Asphalt4", true);
        byte[] data = null;
        if (recordStore.getNumRecords() > 0) {
            data = recordStore.getRecord(1);
        }
        // Only a record of exactly the expected size is read. A missing or differently sized
        // record leads to the reset below, which writes fresh defaults.
        if (data != null && data.length == SaveLayout.TOTAL_SIZE) {
            // A first byte other than 1 leaves every field as it was, yet the method still returns
            // true.
            if (data[0] == 1) {
                // Bytes are sign-extended here, so a stored value above 127 comes back negative.
                adIndex = data[1];
                soundEnabled = data[2] != 0;
                vibrationEnabled = data[3] != 0;
                bonusLevel = data[4];
                initialized = data[5] != 0;
                for (int i = 0; i < bestRanks.length; i++) {
                    System.arraycopy(data, 6 + (i * 5), bestRanks[i], 0, 5);
                }
                for (int i = 0; i < bestScores.length; i++) {
                    for (int i2 = 0; i2 < bestScores[i].length; i2++) {
                        bestScores[i][i2] = (data[36 + ((i * bestScores[i].length + i2) << 2)] & 0xff) << 24
                                | (data[36 + ((i * bestScores[i].length + i2) << 2) + 1] & 0xff) << 16
                                | (data[36 + ((i * bestScores[i].length + i2) << 2) + 2] & 0xff) << 8
                                | data[36 + ((i * bestScores[i].length + i2) << 2) + 3] & 0xff;
                    }
                }
                for (int i = 0; i < armorCount; i++) {
                    System.arraycopy(data, 156 + (i * 9), bankData[i], 0, 9);
                }
                System.arraycopy(data, SaveLayout.ACHIEVEMENTS_OFFSET, achievements, 0, SaveLayout.ACHIEVEMENTS_LENGTH);
                for (int i = 0; i < 9; i++) {
                    System.arraycopy(data, SaveLayout.DIALOG_OFFSET + (i << 2), dialogBytes[i], 0, 4);
                }
                for (int i = 0; i < unlockFlags.length; i++) {
                    System.arraycopy(data, SaveLayout.UNLOCK_OFFSET + i * unlockFlags[i].length, unlockFlags[i], 0, unlockFlags[i].length);
                }
                System.arraycopy(data, SaveLayout.BONUS_OFFSET, bonusClaimed, 0, SaveLayout.BONUS_LENGTH);
                progress = (data[SaveLayout.PROGRESS_OFFSET] & 0xff) << 24 | (data[SaveLayout.PROGRESS_OFFSET + 1] & 0xff) << 16
                        | (data[SaveLayout.PROGRESS_OFFSET + 2] & 0xff) << 8 | data[SaveLayout.PROGRESS_OFFSET + 3] & 0xff;
                bestScore = (data[SaveLayout.BEST_SCORE_OFFSET] & 0xff) << 24 | (data[SaveLayout.BEST_SCORE_OFFSET + 1] & 0xff) << 16
                        | (data[SaveLayout.BEST_SCORE_OFFSET + 2] & 0xff) << 8 | data[SaveLayout.BEST_SCORE_OFFSET + 3] & 0xff;
                bestTime = (data[SaveLayout.BEST_TIME_OFFSET] & 0xff) << 24 | (data[SaveLayout.BEST_TIME_OFFSET + 1] & 0xff) << 16
                        | (data[SaveLayout.BEST_TIME_OFFSET + 2] & 0xff) << 8 | data[SaveLayout.BEST_TIME_OFFSET + 3] & 0xff;
                allyCount = (data[SaveLayout.ALLY_COUNT_OFFSET] & 0xff) << 24 | (data[SaveLayout.ALLY_COUNT_OFFSET + 1] & 0xff) << 16
                        | (data[SaveLayout.ALLY_COUNT_OFFSET + 2] & 0xff) << 8 | data[SaveLayout.ALLY_COUNT_OFFSET + 3] & 0xff;
                // The name length is limited to what one byte can hold.
                byte nameLength = data[SaveLayout.NAME_OFFSET];
                byte[] nameBytes = new byte[nameLength];
                System.arraycopy(data, SaveLayout.NAME_OFFSET + 1, nameBytes, 0, nameLength);
                playerName = new String(nameBytes);
                System.arraycopy(data, SaveLayout.EXTRA_OFFSET, extraSaveBytes, 0, 6);
            }
            return true;
        }
        // The defaults are set before saving, so the record written matches the in-memory state.
        resetSaveData();
        saveData();
        return false;
    }

    private static void resetSaveData() {
        for (int i = 0; i < bestRanks.length; i++) {
            for (int i2 = 0; i2 < bestRanks[i].length; i2++) {
                // -1 marks an empty rank or score slot. The same i2 indexes bestScores, so each
                // bestScores row must be at least as long as its bestRanks row.
                bestRanks[i][i2] = (byte) -1;
                bestScores[i][i2] = -1;
            }
        }
        for (int i3 = 0; i3 < bonusClaimed.length; i3++) {
            // Seeded from column 6 of armorTable, which needs at least as many rows as
            // bonusClaimed has entries.
            bonusClaimed[i3] = (byte) armorTable[i3][6];
        }
        for (int i4 = 0; i4 < achievements.length; i4++) {
            achievements[i4] = (byte) 0;
        }
        for (int i5 = 0; i5 < unlockFlags.length; i5++) {
            for (int i6 = 0; i6 < unlockFlags[i5].length; i6++) {
                unlockFlags[i5][i6] = (byte) 0;
            }
        }
        for (int i7 = 0; i7 < dialogBytes.length; i7++) {
            for (int i8 = 0; i8 < dialogBytes[i7].length; i8++) {
                // Rows 0 and 1 are set to 2 in full. Every other row gets 2 only in its first
                // byte.
                if ((i7 == 0) || (i7 == 1) || (i8 == 0)) {
                    dialogBytes[i7][i8] = (byte) 2;
                } else {
                    dialogBytes[i7][i8] = (byte) 0;
                }
            }
        }
        // Done after the clearing loop above, which would otherwise overwrite it.
        unlockFlags[0][0] = (byte) 1;
    }

    static void startRace() {
        // Repeat calls while a race is running are ignored, so the start position is recorded
        // once.
        if (!raceStarted) {
            startPosition = playerCar.trackPosition;
            raceStarted = true;
            nitroLevel = 0;
            // 14336 is 3.5 × 4096, in the same units as the other timers.
            countdown = 14336;
            GameObject.resetAll();
            playerCar.lap = 1;
            setScene(48);
        }
    }

    /**
     * A valueIndex into bonusValues gives the cash amount. A countIndex of -1 means no counter in
     * raceStats is incremented.
     */
    private static void addBonus(boolean deduct, int valueIndex, int points, int nitroGain, int statIndex, int countIndex, boolean combo) {
        int value = bonusValues[valueIndex];
        bonusPoints += points;
        // nitroGainRate is a 4096-based multiplier. For example, gain 256 at rate 2048 adds 128,
        // and at rate 4096 adds 256.
        nitroLevel += (nitroGain * nitroGainRate) >> 12;
        if (nitroLevel > 4096) {
            nitroLevel = 4096;
        }
        eventFlags |= 0x80000;
        if (!(gameMode == 4 || gameMode == 5 || gameMode == 3 || gameMode == 2)) {
            eventFlags |= 4;
        }
        // In mode 4, deducting events take cash away instead of paying. The loss is clamped so a
        // non-negative balance stops at 0, and combos and doubling are skipped.
        if (gameMode == 4 && deduct) {
            if (value > cash) {
                value = cash;
            }
            cash -= value;
            eventFlags |= 0x40;
            raceStats[statIndex] -= value;
            if (countIndex >= 0) {
                raceStats[countIndex]++;
            }
            return;
        }
        boolean doubled = targetCar.doubleBonus;
        // Combo events add to the running combo and refresh its timer. Only non-combo events can
        // be doubled.
        if (combo) {
            comboCash += value;
            comboCount++;
            comboTimer = 8192;
        } else {
            if (doubled) {
                cash += value;
                // The doubled share is also counted in raceStats[13], on top of the normal credit
                // below.
                raceStats[13] += value;
            }
            eventFlags |= 0x40;
        }
        // Reached by both combo and non-combo events, so a doubled event pays twice its value in
        // total.
        cash += value;
        raceStats[statIndex] += value;
        if (countIndex >= 0) {
            raceStats[countIndex]++;
        }
    }

    static void queueEvent(int event, boolean isPositive) {
        eventQueueIds[eventQueueIndex] = event;
        eventQueueTimers[eventQueueIndex] = 4096;
        eventQueuePositive[eventQueueIndex] = isPositive;
        eventQueueIndex++;
        // The index wraps at 1, so there is a single slot. Each new event overwrites it and
        // restarts its timer.
        if (eventQueueIndex == 1) {
            eventQueueIndex = 0;
        }
    }

    static void showPoints(int x, int y) {
        // The bound of 1 matches the single queue slot used by queueEvent.
        for (int i = 0; i < 1; i++) {
            if (eventQueueTimers[i] > 0) {
                // rises up to 30 pixels while the timer runs out
                int offset = (4096 - eventQueueTimers[i]) * 30 / 4096;
                fonts[2].letterSpacing = 0;
                drawStringAt(new StringBuffer().append("+").append(bonusValues[eventQueueIds[i]]).toString(), 2, x, y - offset, 17);
                eventQueueTimers[i] -= frameDelta;
            }
        }
    }

    static void applyEvent(int eventType) {

        // Event types without a case, such as 5 and 9, change no score but still go through the
        // message step at the end.
        switch (eventType) {
            case 0:
                addBonus(false, 2, 2, 10, 5, 6, false);
                break;
            case 1:
                addBonus(false, 3, 3, 20, 7, 8, false);
                break;
            case 2:
                addBonus(true, 1, 2, 25, 13, -1, false);
                break;
            case 3:
                // 227555 is 200 run through the km/h conversion in loadCarData: (200 << 12) × 10 /
                // 36.
                if (playerCar.speed > 227555) {
                    addBonus(false, 3, 3, 512, 11, 12, false);
                }
                break;
            case 4:
                addBonus(false, 3, 1, 16, 9, 10, false);
                break;
            case 6:
                addBonus(true, 4, 2, 85, 3, 4, false);
                break;
            case 7:
                addBonus(true, 3, 5, 51, 3, 4, false);
                break;
            case 8:
                addBonus(true, 5, 5, 256, 3, 4, true);
                break;
            case 10:
                addBonus(true, 5, 5, 256, 3, 4, true);
                break;
            case 11:
                addBonus(true, 5, 5, 256, 3, 4, true);
                break;
            case 12:
                addBonus(true, 3, 5, 51, 3, 4, false);
                break;
            case 13:
                addBonus(true, 5, 5, 256, 3, 4, true);
                break;
            case 14:
                addBonus(false, 5, 5, 256, 3, 4, true);
                break;
            case 15:
                // The time bonus is computed only while fewer than 2 checkpoints have been passed.
                if (playerCar.checkpointsPassed >= 2) {
                    return;
                }
                timeBonus = (raceClock - playerCar.raceTime) + timeBonusBase;
                // Scales by 1024/100. For example, 500 becomes 5120.
                timeBonus = (timeBonus << 10) / 100;
                break;
            case 16:
                addBonus(false, 8, 15, 1536, 1, 2, true);
                break;
            case 17:
                addBonus(true, 9, 20, 2048, 1, 2, true);
                break;
            case 18:
                addBonus(false, 9, 20, 1536, 1, 2, true);
                break;
            case 19:
                addBonus(true, 8, 15, 768, 1, 2, true);
                break;
            case 20:
                specialTakedown = true;
                addBonus(false, 8, 15, 1536, 1, 2, true);
                break;
        }

        // These caps also cover paths that raised the values without checking them.
        if (bonusPoints > 600) {
            bonusPoints = 600;
        }
        if (nitroLevel > 4096) {
            nitroLevel = 4096;
        }

        // Modes 2 and 3 never show messages. A running message is replaced only by an event whose
        // type is the same or higher, and flag 128 marks that interruption.
        if (((messageTimer <= 0) || (eventType + 77 >= messageId)) && gameMode != 3 && gameMode != 2) {
            if (messageTimer > 0) {
                eventFlags |= 128;
            }
            eventFlags |= 1;
            messageId = eventType + 77;
            // The message lasts 16384, four times the 4096 used for a popup.
            messageTimer = 16384;
        }
    }

    static void activateHeat() {
        // 12288 is 3 × 4096.
        heatTimer = 12288;
        heatActive = true;
    }

    static void onContact(GameObject carA, int direction) {
        // Direction 0 is handled apart from all other directions. In mode 1, it also counts
        // takedowns of type 1 and type 3 objects.
        if (direction == 0) {
            if (gameMode == 4) {
                if (carA.type == 3) {
                    applyEvent(17);
                } else if (carA.variant == 0) {
                    applyEvent(20);
                } else {
                    applyEvent(19);
                }
            } else {
                if (gameMode == 1) {
                    if (carA.type == 3) {
                        takedownCount++;
                    } else if (carA.type == 1) {
                        takedownCount++;
                    }
                    eventFlags |= 16;
                }
                if (carA.type == 3) {
                    applyEvent(17);
                } else if (carA.type == 1) {
                    applyEvent(16);
                }
            }
        } else {
            if (carA.type == 2) {
                if (gameMode == 4) {
                    applyEvent(12);
                } else {
                    applyEvent(7);
                }
            } else if (carA.type == 1) {
                if (gameMode == 4) {
                    if (carA.variant == 0) {
                        applyEvent(14);
                    } else {
                        applyEvent(13);
                    }
                } else if (direction == 3) {
                    if (playerCar.lap > 1) {
                        applyEvent(9);
                    } else {
                        applyEvent(8);
                    }
                } else {
                    applyEvent(10);
                }
            } else if (carA.type == 3) {
                applyEvent(11);
            }
        }
    }

    /**
     * Reads one record from "/6" at offset i in a fixed field order. Returns its first byte, or -1
     * if reading fails. On failure, carObj keeps whatever fields were filled before the error.
     */
    private static int loadCarData(int i, GameObject carObj) {
        int result = -1;
        try {
            Resources.open("/6");
            Resources.seek(i);
            carObj.reset(0, 0, 0, 0);
            result = Resources.readByte();
            carObj.hasNitro = Resources.readByte() != 0;
            // loadCarRecord skips these 14 bytes (two bytes, six shorts) by reading one byte and
            // skipping 13, so both methods must change together.
            carObj.maxSpeed = Resources.readShort() << 12;
            carObj.acceleration = Resources.scale(Resources.readShort(), 8);
            // speeds are stored in km/h and converted to fixed-point m/s
            for (int i2 = 0; i2 < 4; i2++) {
                // For example, 100 becomes (100 << 12) × 10 / 36 = 113777.
                carObj.gearSpeeds[i2] = ((Resources.readShort() << 12) * 10) / 36;
            }
            // Entry 0 is always 0, followed by the count of entries read from the stream.
            carObj.speedLevels = new int[Resources.readByte() + 1];
            carObj.speedLevels[0] = 0;
            for (int i3 = 0; i3 < carObj.speedLevels.length - 1; i3++) {
                carObj.speedLevels[i3 + 1] = ((Resources.readShort() << 12) * 10) / 36;
            }
            carObj.specs = new short[12];
            // The byte is divided by 100 into 4096 units. For example, 50 gives 2048.
            int value = (Resources.readByte() * 10 << 12) / 1000;
            carObj.specs[0] = (short) value;
            value = (Resources.readByte() * 10 << 12) / 1000;
            carObj.specs[1] = (short) value;
            carObj.specs[2] = (short) (Resources.readByte() * 100);
            carObj.health = carObj.specs[2];
            carObj.specs[4] = (short) Resources.readByte();
            carObj.specs[5] = (short) Resources.readByte();
            carObj.specs[6] = (short) Resources.readByte();
            carObj.specs[7] = (short) Resources.readByte();
            carObj.specs[8] = (short) Resources.readByte();
            // The 11 bytes read into specs here are the "+ 11" skipped by loadCarRecord.
            carObj.specs[9] = (short) (Resources.readByte() * 10);
            carObj.specs[10] = (short) Resources.readByte();
            carObj.specs[11] = (short) Resources.readByte();
            int i4;
            int i5;
            // Only type 0 keeps the palettes. Other types skip the same bytes so that paletteIndex
            // is read from the right place.
            if (carObj.type == 0) {
                GameObject.paletteData = new byte[6][];
                for (i4 = 0; i4 < 6; i4++) {
                    i5 = Resources.readByte();
                    GameObject.paletteData[i4] = new byte[i5 * 3];
                    if (i5 > 0) {
                        Resources.readBytes(GameObject.paletteData[i4], 0, i5 * 3);
                    }
                }
            } else {
                for (i4 = 0; i4 < 6; i4++) {
                    Resources.skip(Resources.readByte() * 3);
                }
            }
            // loadCarRecord reads this same byte as its color count.
            carObj.paletteIndex = (byte) Resources.readByte();
        } catch (Exception e) {
        }
        return result;
    }

    private static void loadCarRecord(int i) {
        int i2;
        Resources.seek(armorTable[i][0]);
        objectLinks[i] = Resources.readByte();
        Resources.skip(13);
        Resources.skip((Resources.readByte() * 2) + 11);
        for (int i3 = 0; i3 < 6; i3++) {
            Resources.skip(Resources.readByte() * 3);
        }
        itemColors[i] = new int[Resources.readByte()];
        for (i2 = 0; i2 < itemColors[i].length; i2++) {
            // Colors are made fully opaque with alpha 0xff.
            itemColors[i][i2] = 0xff000000 | Resources.readByte() << 16 | (Resources.readByte() & 0xff) << 8 | Resources.readByte() & 0xff;
        }
        flagTable[i] = (byte) Resources.readByte();
        carParams[i][0] = (short) Resources.readShort();
        carParams[i][1] = (short) Resources.readShort();
        carParams[i][2] = (short) Resources.readByte();
        carParams[i][3] = (short) Resources.readByte();
        i2 = Resources.readByte();
        for (int i4 = 0; i4 < i2; i4++) {
            int part = Resources.readByte();
            carPartMasks[i][part] = Resources.readShort();
        }
        for (i2 = 0; i2 < 9; i2++) {
            // Bit 0 is forced on in parts 0 to 8, so each carPartMasks row needs at least 9
            // entries.
            carPartMasks[i][i2] = carPartMasks[i][i2] | 1;
        }
        // Part 0 gets one bit per color. For example, 5 colors give 0x1F.
        carPartMasks[i][0] = (1 << itemColors[i].length) - 1;
    }

    private static void loadGlyphs() {
        glyphIndex = new short[560];
        fontMetrics = new short[3][4];
        try {
            int length = glyphCodes.length;
            for (int i = 0; i < glyphIndex.length; i++) {
                // Codes not listed in glyphCodes map to position 0, the same as glyphCodes[0].
                // Every code must be below 560.
                glyphIndex[i] = (byte) 0;
            }
            for (int i2 = 0; i2 < length; i2++) {
                glyphIndex[glyphCodes[i2]] = (byte) i2;
            }
            for (int i = 0; i < 3; i++) {
                // Metrics for fonts 0 to 2 come from blocks 1 to 3, four shorts each. A read
                // failure leaves the remaining values at 0.
                Resources.seek(i + 1);
                for (int b = 0; b < 4; b++) {
                    fontMetrics[i][b] = (short) Resources.readShort();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void loadFont(int i, int i2) {
        fonts[i2] = new Sprite();
        fonts[i2].load(Resources.loadBlock(i), 0, 0, -1);
        // All fonts share one glyphIndex table. The slot i2 also picks the metrics row, so it must
        // be 0 to 2.
        fonts[i2].charMap = glyphIndex;
        fonts[i2].metrics = fontMetrics[i2];
    }

    private static void releaseFont() {
        // Only font slot 1 is released. The array still holds the sprite afterward.
        Sprite sprite = fonts[1];
        if (sprite != null) {
            if (sprite.glyphs != null) {
                for (int i = 0; i < sprite.glyphCount; i++) {
                    if (sprite.glyphs[i] != null) {
                        for (int i2 = 0; i2 < sprite.glyphs[i].length; i2++) {
                            // Glyph references are cleared before release() is called.
                            sprite.glyphs[i][i2] = null;
                        }
                        sprite.glyphs[i] = null;
                    }
                }
            }
            sprite.release();
        }
    }

}
