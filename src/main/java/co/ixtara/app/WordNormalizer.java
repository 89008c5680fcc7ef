package co.ixtara.app;

import java.util.Locale;

/** Turns a selected word into the form the dictionary keeps its words under. */
public class WordNormalizer {

    /** Lower case, without the punctuation around it or an English possessive: "Reader's," is "reader". */
    public static String normalize(String word) {
        int start = 0;
        int end = word.length();
        while (start < end && !Character.isLetterOrDigit(word.charAt(start))) {
            start++;
        }
        while (end > start && !Character.isLetterOrDigit(word.charAt(end - 1))) {
            end--;
        }
        String key = word.substring(start, end).replace('\u2019', '\'').toLowerCase(Locale.ROOT);
        return key.endsWith("'s") ? key.substring(0, key.length() - 2) : key;
    }
}
