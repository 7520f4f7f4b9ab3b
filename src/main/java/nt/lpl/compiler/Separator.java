package nt.lpl.compiler;

import java.util.Set;

/**
 * Each separator has exactly one instance, so equals is identity. Some are never written in the
 * source: the lexer inserts them, and their spelling only shows in dumps.
 */
final class Separator extends CodeToken {

    static final Separator L_BRACKET = new Separator("(");
    static final Separator R_BRACKET = new Separator(")");
    static final Separator L_SBRACKET = new Separator("[");
    static final Separator R_SBRACKET = new Separator("]");
    /**
     * Around the key of an index store `a[k] = v`.
     */
    static final Separator L_SP_BRACKET = new Separator("[=");
    static final Separator R_SP_BRACKET = new Separator("=]");
    static final Separator COMMA = new Separator(",");
    static final Separator TWO_POINTS = new Separator(":");
    static final Separator POINT = new Separator(".");
    static final Separator THREE_POINTS = new Separator("...");
    static final Separator EQUALS = new Separator("=");
    /**
     * An '=' inside a function parameter list: `p = default`.
     */
    static final Separator DEFAULT_ASSIGNATOR = new Separator("=");
    static final Separator SEQ_FUNC = new Separator("#");
    /**
     * After `->name`: the member is read, or assigned the rest of the line.
     */
    static final Separator METHOD_GET = new Separator("<get>");
    static final Separator METHOD_SET = new Separator("<set>");
    static final Separator TO = new Separator("to");

    /**
     * The spellings found in the source; the lexer's own markers are left out.
     */
    private static final Set<String> SPELLINGS
            = Set.of("(", ")", "[", "]", ",", ":", ".", "...", "=", "#", "to");

    private final String separator;

    private Separator(String separator) {
        this.separator = separator;
    }

    static boolean isSeparator(String s) {
        return SPELLINGS.contains(s);
    }

    @Override
    public final boolean isSeparator() {
        return true;
    }

    @Override
    public final String toString() {
        return separator;
    }
}
