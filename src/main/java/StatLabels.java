/** Text ids of labels. */
final class StatLabels {
    /** The four car stats, in baseStats order. */
    static final int[] textIds = {27, 28, 29, 30};
    /** Stats screen rows: the medal names 283..285 (as 283 + bestRanks), cars, extras. */
    static final int[] ids = {283, 284, 285, 183, 186};
}
