/*
 * Evaluates an arithmetic formula to a double. Each {name} is first replaced with the
 * parenthesised value from a JSON object, then a recursive-descent parser runs over the text with
 * all whitespace removed. The static evaluate builds one parser whose position p and nesting
 * counter depth are shared by the chain sum, product, unary, power and primary, each calling the
 * next for tighter-binding operators. Each arithmetic step passes through finite, so overflow,
 * division by zero or NaN aborts with an exception.
 */
package za.co.renvolia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Substitutes {variables} first, then evaluates one closed parsed grammar.
 */
final class SafeFormula {
    private final String s;
    private int p, depth;

    private SafeFormula(String s) { this.s = s; }

    /** Substitutes {variables}, then parses a closed arithmetic/trigonometric grammar. */
    static double evaluate(String expression, JSONObject variables) throws Exception {
        // The 500-character limit applies to the text before substitution, so expanded variable
        // values can make the parsed string longer.
        if (expression.length() > 500) throw new Exception("Formula too long.");
        Matcher m = Pattern.compile("\\{([A-Za-z][A-Za-z0-9_]*)\\}").matcher(expression);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            if (!variables.has(name)) throw new Exception("Unknown variable: " + name);
            // Values are wrapped in parentheses so a negative or exponent-form value keeps its
            // sign and precedence: with x = -1, 2^{x} becomes 2^(-1.0) and evaluates to 0.5.
            m.appendReplacement(out, Matcher.quoteReplacement("(" + variables.getDouble(name) + ")"));
        }
        m.appendTail(out);
        SafeFormula parser = new SafeFormula(
                out.toString().replaceAll("\\s", ""));
        double value = parser.sum();
        // Leftover input means the grammar stopped early: "2pi" parses 2, stops at p and is
        // rejected, since there is no implicit multiplication.
        if (parser.p != parser.s.length()) throw new Exception("Use numbers, {variables}, + - * / ^ and parentheses.");
        return finite(value);
    }

    static double finite(double value) throws Exception {
        // Rejects NaN and infinities, such as those from 1/0 or asin(2), and any magnitude above
        // 1e15.
        if (!Double.isFinite(value) || Math.abs(value) > 1e15) throw new Exception("Formula result is undefined or too large.");
        return value;
    }
    /**
     * Returns 0 at end of input, which matches no operator and so ends every operator loop.
     */
    private char peek() { return p < s.length() ? s.charAt(p) : 0; }
    private double sum() throws Exception {
        double v = product();
        // Loops instead of recursing, so subtraction is left-associative: 5-2-1 gives (5-2)-1 = 2.
        while (peek() == '+' || peek() == '-') {
            char op = s.charAt(p++); double r = product();
            v = finite(op == '+' ? v + r : v - r);
        }
        return v;
    }
    private double product() throws Exception {
        double v = unary();
        while (peek() == '*' || peek() == '/') {
            char op = s.charAt(p++); double r = unary();
            v = finite(op == '*' ? v * r : v / r);
        }
        return v;
    }
    /** Accepts leading signs, but rejects expressions nested more deeply than 100 unary levels. */
    private double unary() throws Exception {
        // Parentheses and function arguments re-enter sum and thus unary, so this counter caps
        // bracket nesting as well as sign chains like ---1. It is only decremented on normal
        // return, which is enough because an exception ends the whole evaluation.
        if (++depth > 100) throw new Exception("Formula too deeply nested.");
        double v;
        if (peek() == '+') { p++; v = unary(); }
        else if (peek() == '-') { p++; v = -unary(); }
        else v = power();
        depth--;
        return v;
    }
    private double power() throws Exception {
        double v = primary();
        // The exponent is parsed by unary, which re-enters power, so ^ is right-associative and
        // takes a signed exponent: 2^3^2 = 2^9 = 512 and 2^-1 = 0.5.
        if (peek() == '^') { p++; v = finite(Math.pow(v, unary())); }
        return v;
    }
    /** Parses the closed number, pi, and parenthesised trigonometric primary forms. */
    private double primary() throws Exception {
        if (s.startsWith("pi", p)) { p += 2; return Math.PI; }
        // Matches an optional leading a for the inverse, the base name, an optional d for degrees,
        // and the opening bracket, e.g. asind( or cos(.
        Matcher trig = Pattern.compile("(a?(?:sin|cos|tan|cot))(d)?\\(").matcher(s.substring(p));
        if (trig.lookingAt()) {
            p += trig.end();
            double x = sum();
            if (peek() != ')') throw new Exception("Check function parentheses.");
            p++;
            String name = trig.group(1);
            boolean degrees = trig.group(2) != null;
            boolean inverse = name.startsWith("a");
            // Degree mode converts the argument of forward functions and the result of inverse
            // ones: sind(30) = sin(π/6) = 0.5, and asind(0.5) = 30.
            if (degrees && !inverse) x = Math.toRadians(x);
            double result;
            switch (name) {
                case "sin": result = Math.sin(x); break;
                case "cos": result = Math.cos(x); break;
                case "tan":
                    // Tangent is refused where the cosine is within 1e-12 of zero, e.g. tand(90),
                    // instead of returning a huge value.
                    if (Math.abs(Math.cos(x)) < 1e-12) throw new Exception("Tangent is undefined.");
                    result = Math.tan(x); break;
                case "cot":
                    if (Math.abs(Math.sin(x)) < 1e-12) throw new Exception("Cotangent is undefined.");
                    result = Math.cos(x) / Math.sin(x); break;
                case "asin": result = Math.asin(x); break;
                case "acos": result = Math.acos(x); break;
                case "atan": result = Math.atan(x); break;
                // atan2(1, x) yields results in (0, π), so acot(-1) is 3π/4 (135 in degree mode)
                // and acot(0) is π/2.
                case "acot": result = Math.atan2(1.0, x); break;
                default: throw new Exception("Unknown trigonometric function.");
            }
            return finite(degrees && inverse ? Math.toDegrees(result) : result);
        }
        if (peek() == '(') {
            p++;
            double v = sum();
            if (peek() != ')') throw new Exception("Check parentheses.");
            p++; return v;
        }
        // Accepts forms like 12, 3., .5 and 1.5e-3, with no sign, because signs are handled by
        // unary.
        Matcher number = Pattern.compile("(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?").matcher(s.substring(p));
        if (!number.lookingAt()) throw new Exception("Invalid arithmetic formula.");
        p += number.end();
        return finite(Double.parseDouble(number.group()));
    }
}
