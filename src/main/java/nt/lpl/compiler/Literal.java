package nt.lpl.compiler;

import java.util.regex.Pattern;

import nt.lpl.types.LPLNumber;
import nt.lpl.types.LPLString;
import nt.lpl.types.LPLValue;

/**
 * A constant value. It extends Token and reports isToken() too, so a literal can stand where a
 * name does: the builder's `o."m"(...)` and `o->"m"(...)` lex like `o.m(...)` and `o->m(...)`.
 * The text is the raw source word, or the unquoted string. Two literals are equal when their
 * values are (an LPLNumber keeps its kind), which is what the constant table relies on.
 */
final class Literal extends Token {

    static final Literal ZERO = new Literal("0", LPLValue.ZERO);

    /**
     * Optional sign, digits, and a '.' only between digits. The lexer glues a prefix '-' to the
     * number that follows it.
     */
    private static final Pattern NUMBER = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");

    private final LPLValue value;

    private Literal(String text, LPLValue value) {
        super(text);
        this.value = value;
    }

    /**
     * Returns null when the word is not a literal.
     */
    static Literal decode(String word) {
        switch (word) {
            case "null":
                return new Literal(word, LPLValue.NULL);
            case "true":
                return new Literal(word, LPLValue.TRUE);
            case "false":
                return new Literal(word, LPLValue.FALSE);
            default:
        }
        if (!NUMBER.matcher(word).matches()) {
            return null;
        }
        if (word.indexOf('.') >= 0) {
            return new Literal(word, new LPLNumber.LPLDouble(Double.parseDouble(word)));
        }
        long l = Long.parseLong(word);
        if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
            return new Literal(word, new LPLNumber.LPLInteger((int) l));
        }
        return new Literal(word, new LPLNumber.LPLLong(l));
    }

    static Literal stringLiteral(String text) {
        return new Literal(text, new LPLString(text));
    }

    LPLValue getValue() {
        return value;
    }

    @Override
    public boolean isLiteral() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // The Object overload: equals(LPLValue) is the script-level comparison.
        return o instanceof Literal && value.equals((Object) ((Literal) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
