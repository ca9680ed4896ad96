/** Stakes of the mode-5 events, ascending money amounts; the chosen index goes to settings[3]. */
final class PriceTable {
    static final int[] amounts = {5000, 10000, 25000, 50000, 100000, 250000, 500000};
}
