/** Language packs: index = language 0..4. */
final class StringTable {
    /** "/3" + languageFiles[i] names the string pack of language i (/30../34). */
    static final String[] languageFiles = {"0", "1", "2", "3", "4"};
    /** Text ids of the language names in the menu table (the options value). */
    static final int[] labelIds = {339, 340, 341, 342, 343};
    /** Text ids of the language names in the start-up table (the language screen). */
    static final int[] languageNames = {6, 7, 8, 9, 10};
}
