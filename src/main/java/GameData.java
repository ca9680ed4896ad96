/** Extras (settings[4]) and the career hub options. */
final class GameData {
    /** One row per extra: {name text id, sprite id, description text id, rank needed}. */
    static final int[][] entries = {{258, 30, 261, 5}, {259, 32, 262, 10}, {260, 31, 263, 16}};
    /** Size of achievements: one per extra. */
    static final int itemCount = entries.length;
    /** The extras' sprites, loaded from id 30 (30..32). */
    static final int extraSpriteCount = 3;
    /** Career hub options (car dealer, upgrades, extras, race): the text ids of those screens' titles. */
    static final int[] optionLabels = {183, 187, 186, 182};
    /** Frames in sprites[34]: the same screens' title icons. */
    static final int[] optionIcons = {6, 14, 12, 5};
}
