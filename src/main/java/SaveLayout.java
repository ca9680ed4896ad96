/**
 * Byte offsets of the one save record, in the order saveData writes it. Fixed part: 0..5 header,
 * 6..35 bestRanks[6][5], 36..155 bestScores[6][5] (ints), 156..245 equippedUpgrades[10][9].
 */
final class SaveLayout {
    static final int ACHIEVEMENTS_OFFSET = 246;
    static final int ACHIEVEMENTS_LENGTH = 3;       // achievements, one per GameData.entries row
    static final int UPGRADE_STATES_OFFSET = 249;   // upgradeStates[9][4]
    static final int UNLOCK_OFFSET = 285;           // unlockFlags[6][5]
    static final int CAR_STATES_OFFSET = 315;
    static final int CAR_STATES_LENGTH = 10;        // carStates, one per carTable row
    static final int PROGRESS_OFFSET = 325;         // 4-byte ints from here on
    static final int MONEY_OFFSET = 329;
    static final int MONEY_SPENT_OFFSET = 333;
    static final int ALLY_COUNT_OFFSET = 337;
    static final int NAME_OFFSET = 341;             // length byte + up to 8 name bytes (name entry limit)
    static final int SETTINGS_OFFSET = 350;         // settings, 6 bytes
    static final int TOTAL_SIZE = 356;
}
