/*
 * Builds a one-line session label of the form classroom · title · optional date · code and keeps
 * the whole label within 131 UTF-8 bytes. The classroom part is capped at 32 bytes, and the
 * uppercased code and the optional date are kept whole. The title gets whatever byte budget
 * remains.
 */
package za.co.renvolia;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Builds the session label from classroom, title, optional date and quiz code. */
final class QuizSessionName {
    private QuizSessionName() {
    }

    static String format(String classroom, String title, String rawCode, long createdAt) {
        String classPart = fit(classroom, 32) + " · ";
        String code = rawCode.toUpperCase(Locale.ROOT);
        String suffix = (createdAt > 0L ? " · " + TestMenus.dateTime(createdAt) : "") + " · " + code;
        int available = 131 - bytes(classPart) - bytes(suffix);
        return classPart + fit(title, available) + suffix;
    }

    /** Collapses whitespace and shortens to the UTF-8 byte limit, ending with an ellipsis. */
    private static String fit(String value, int maxBytes) {
        String result = value.replaceAll("[\\p{Cntrl}\\p{javaWhitespace}]+", " ").trim();
        if (bytes(result) <= maxBytes) return result;
        String marker = "…";
        // Starting at maxBytes code points is enough because every code point takes at least one
        // byte. The loop then steps back one code point at a time until the prefix plus the
        // three-byte UTF-8 ellipsis fits, so surrogate pairs are never split.
        int end = result.offsetByCodePoints(0, Math.min(result.codePointCount(0, result.length()), maxBytes));
        while (bytes(result.substring(0, end)) > maxBytes - bytes(marker)) {
            end = result.offsetByCodePoints(end, -1);
        }
        return result.substring(0, end).trim() + marker;
    }

    private static int bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }
}
