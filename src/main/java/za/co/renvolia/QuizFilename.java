/*
 * The file name of a quiz package: the title with each run of characters other than letters,
 * digits, dot, underscore and hyphen turned into one hyphen, at most 60 characters, ending in
 * ".cquiz". "Graad 8 · Wiskunde" gives "Graad-8-Wiskunde.cquiz"; a title with none of those
 * characters gives "quiz.cquiz".
 */
package za.co.renvolia;

final class QuizFilename {
    private QuizFilename() {}

    static String fromTitle(String title) {
        String base = title.trim().replaceAll("[^A-Za-z0-9._-]+", "-").replaceAll("^[-.]+|[-.]+$", "");
        if (base.length() > 60) base = base.substring(0, 60);
        return (base.isEmpty() ? "quiz" : base) + ".cquiz";
    }
}
