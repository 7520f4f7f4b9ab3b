/*
 * Builds expression trees for the generated script out of lambdas. Each Statement captures its
 * operands and produces text only when toCode runs, so a tree can be built first and rendered
 * later or more than once. Literals and variables are the leaves. The default op methods join the
 * receiver with other Statements and parenthesize every operand through toCodeWrapped, except
 * Literal operands, which stay bare. assign, declarate and print turn an expression into a line
 * for a block, and MetaList and MetaMap gather elements until end() yields a Literal constructor.
 */
package nt.lpl.builder;

import java.util.LinkedList;
import java.util.Objects;

public interface Statement extends InstructionCode {

    // UTIL LITERALS **************************************************************************

    public final static Literal LITERAL_NULL = () -> "null";
    public final static Literal LITERAL_TRUE = () -> "true"; 
    public final static Literal LITERAL_FALSE = () -> "false";
    public final static Literal LITERAL_EMPTY_STR = () -> "\"\"";
    public final static Literal LITERAL_ONE = () -> "1";
    public final static Literal LITERAL_ZERO = () -> "0";
    public final static Literal LITERAL_MINUSONE = () -> "-1";

    // TO LITERALS *****************************************************************************

    public static Literal literal(int i) {
        switch (i) {
            case -1:
                return LITERAL_MINUSONE;
            case 0:
                return LITERAL_ZERO;
            case 1:
                return LITERAL_ONE;
            default: {}
        }
        final String s = Integer.toString(i);
        return () -> s;
    }

    public static Literal literal(long l) {
        if (l == -1)
            return LITERAL_MINUSONE;
        if (l == 0)
            return LITERAL_ZERO;
        if (l == 1)
            return LITERAL_ONE;
        final String s = Long.toString(l);
        return () -> s;
    }

    /**
     * Only -1, 0 and 1 render as integers, so 1.0f gives 1 but 2.0f gives 2.0. Negative zero
     * compares equal to 0.0f and also gives 0, while NaN equals nothing and falls through to NaN.
     */
    public static Literal literal(float f) {
        if (f == -1.0f)
            return LITERAL_MINUSONE;
        if (f == 0.0f)
            return LITERAL_ZERO;
        if (f == 1.0f)
            return LITERAL_ONE;
        final String s = Float.toString(f);
        return () -> s;
    }

    /**
     * Same rules as the float overload, using Double.toString.
     */
    public static Literal literal(double d) {
        if (d == -1.0)
            return LITERAL_MINUSONE;
        if (d == 0.0)
            return LITERAL_ZERO;
        if (d == 1.0)
            return LITERAL_ONE;
        final String s = Double.toString(d);
        return () -> s;
    }

    public static Literal literal(boolean b) {
        return (b) ? LITERAL_TRUE : LITERAL_FALSE;
    }

    /**
     * A null string becomes the bare null keyword, and an empty one becomes two quote marks.
     */
    public static Literal literal(String s) {
        if (s == null)
            return LITERAL_NULL;
        if (s.isEmpty())
            return LITERAL_EMPTY_STR;
        /**
         * Wrap the value as a quoted string literal of the generated script,
         * escaping special characters such as a new line into "\\n".
         */
        s = "\"" + s.replace("\\", "\\\\")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\t", "\\t")
                    .replace("\"", "\\\"")
                    .replace("'", "\\'") + "\"";
        // s was reassigned above, so the lambda needs this effectively final copy.
        final String fs = s;
        return () -> fs;
    }

    /**
     * Emits the ordinal, so reordering the enum's constants changes the generated numbers. A null
     * enum throws a NullPointerException.
     */
    public static Literal literal(Enum<?> e) {
        return literal(e.ordinal());
    }

    // STATEMENT COMPACT **********************************************************************

    public static Literal variable(String name) {
        return () -> name;
    }

    /**
     * Produces a, b = expr with no local prefix. The expression is not parenthesized, and the
     * names are checked only for count.
     */
    public default InstructionCode assign(String... varnames) {
        if (varnames.length <= 0)
            throw new IllegalArgumentException("varnames.length cannot be 0");
        final Statement self = this;
        return () -> {
            final StringBuilder sb = new StringBuilder();
            for (String var : varnames) {
                sb.append(var).append(", ");
            }
            // Removes the last comma and space; the length check above keeps this in range.
            sb.delete((sb.length()-2), sb.length());
            sb.append(" = ").append(self.toCode());
            return sb.toString();
        };
    }

    /**
     * Declares without a value: local a, b, or just a, b when global is true.
     */
    public static InstructionCode declarate(boolean global, String... varnames) {
        if (varnames.length <= 0)
            throw new IllegalArgumentException("varnames.length cannot be 0");
        return () -> {
            final StringBuilder sb = new StringBuilder();
            if (!global)
                sb.append("local ");
            for (String var : varnames) {
                sb.append(var).append(", ");
            }
            sb.delete((sb.length()-2), sb.length());
            return sb.toString();
        };
    }

    /**
     * Works like the assign above but puts local in front unless global is true, so
     * literal(1).assign(false, "x") gives local x = 1.
     */
    public default InstructionCode assign(boolean global, String... varnames) {
        if (varnames.length <= 0)
            throw new IllegalArgumentException("varnames.length cannot be 0");
        final Statement self = this;
        return () -> {
            final StringBuilder sb = new StringBuilder();
            if (!global)
                sb.append("local ");
            for (String var : varnames) {
                sb.append(var).append(", ");
            }
            sb.delete((sb.length()-2), sb.length());
            sb.append(" = ").append(self.toCode());
            return sb.toString();
        };
    }

    /**
     * Gives print expr with the expression unparenthesized.
     */
    public default InstructionCode print() {
        final Statement self = this;
        return () -> ("print "+self.toCode());
    }


    // STATEMENT CODE ************************************************************************

    public default Statement opPlus(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " + " + statement.toCodeWrapped());
        };
    }

    public default Statement opMinus(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " - " + statement.toCodeWrapped());
        };
    }

    public default Statement opMult(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " * " + statement.toCodeWrapped());
        };
    }

    public default Statement opDiv(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " / " + statement.toCodeWrapped());
        };
    }

    public default Statement opMod(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " % " + statement.toCodeWrapped());
        };
    }

    /**
     * Logical operators render as the words and and or, with the same wrapping.
     */
    public default Statement opAnd(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " and " + statement.toCodeWrapped());
        };
    }

    public default Statement opOr(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " or " + statement.toCodeWrapped());
        };
    }

    /**
     * Prefix negation with !, so a == b gives !(a == b).
     */
    public default Statement opNot() {
        final Statement self = this;
        return () -> {
            return ("!" + self.toCodeWrapped());
        };
    }

    /**
     * Equality uses == and inequality uses !=, with each side wrapped as above.
     */
    public default Statement opEq(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " == " + statement.toCodeWrapped());
        };
    }

    public default Statement opNoeq(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " != " + statement.toCodeWrapped());
        };
    }

    public default Statement opGrThan(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " > " + statement.toCodeWrapped());
        };
    }

    public default Statement opLsThan(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " < " + statement.toCodeWrapped());
        };
    }

    public default Statement opGrEqThan(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " >= " + statement.toCodeWrapped());
        };
    }

    public default Statement opLsEqThan(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " <= " + statement.toCodeWrapped());
        };
    }

    public default Statement opIs(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " is " + statement.toCodeWrapped());
        };
    }

    /**
     * Renders an indexed assignment, t[k] = v, as a Statement. Since it is not a Literal, using it
     * as an operand wraps the whole assignment in parentheses.
     */
    public default Statement opSet(Statement keyStatement, Statement valueStatement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + "[" + keyStatement.toCodeWrapped() + "] = " + valueStatement.toCodeWrapped());
        };
    }

    public default Statement opGet(Statement keyStatement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + "[" + keyStatement.toCodeWrapped() + "]");
        };
    }

    public default Statement opIn(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + " in " + statement.toCodeWrapped());
        };
    }

    /**
     * Wraps twice: a non-literal a + b gives (-(a + b)), while a Literal x gives (-x).
     */
    public default Statement opNeg() {
        final Statement self = this;
        return () -> {
            return ("(-"+self.toCodeWrapped()+")");
        };
    }

    /**
     * Concatenation uses .. with no spaces around it.
     */
    public default Statement opConcat(Statement statement) {
        final Statement self = this;
        return () -> {
            return (self.toCodeWrapped() + ".." + statement.toCodeWrapped());
        };
    }

    public default Statement opNew() {
        final Statement self = this;
        // Not wrapped: the compiler takes `new` only before a call, as in new T(args).
        return () -> ("new "+self.toCode());
    }

    /**
     * The callee is wrapped like any operand, so variable("f").opCall(literal(1), variable("x"))
     * gives f(1, x), while a composed callee gets its own parentheses. With no arguments the
     * delete is skipped, because it would otherwise cut the opening parenthesis and the character
     * before it.
     */
    public default Statement opCall(Statement... args) {
        final Statement self = this;
        return () -> {
            StringBuilder sb = new StringBuilder();
            sb.append(self.toCodeWrapped()).append("(");
            if (args.length > 0) {
                for (Statement arg : args) {
                    sb.append(arg.toCodeWrapped()).append(", ");
                }
                sb.delete(sb.length()-2, sb.length());
            }
            sb.append(")");
            return sb.toString();
        };
    }

    /**
     * The member name passes through literal(String), so it is written quoted and escaped.
     * variable("o").opCallMember("size") gives o."size"(), and a null member gives o.null().
     */
    public default Statement opCallMember(String member, Statement... args) {
        final Statement self = this;
        return () -> {
            final StringBuilder sb = new StringBuilder();
            sb.append(self.toCodeWrapped()).append(".").append(literal(member).toCode()).append("(");
            if (args.length > 0) {
                for (Statement arg : args) {
                    sb.append(arg.toCodeWrapped()).append(", ");
                }
                sb.delete(sb.length()-2, sb.length());
            }
            sb.append(")");
            return sb.toString();
        };
    }

    /**
     * Same as opCallMember, with -> in place of the dot.
     */
    public default Statement opInvoke(String member, Statement... args) {
        final Statement self = this;
        return () -> {
            final StringBuilder sb = new StringBuilder();
            sb.append(self.toCodeWrapped()).append("->").append(literal(member).toCode()).append("(");
            if (args.length > 0) {
                for (Statement arg : args) {
                    sb.append(arg.toCodeWrapped()).append(", ");
                }
                sb.delete(sb.length()-2, sb.length());
            }
            sb.append(")");
            return sb.toString();
        };
    }

    /**
     * Marks a Statement as atomic. Its toCodeWrapped returns the bare text, so variables, literals
     * and finished lists and maps are never parenthesized as operands.
     */
    @FunctionalInterface
    public static interface Literal extends Statement {

        @Override public default String toCodeWrapped() {
            return toCode();
        }
    }

    // META LIST **********************************************************************************

    public static MetaList list() {
        return new MetaList();
    }

    /**
     * Collects list elements in order; add rejects nulls.
     */
    public static final class MetaList {

        private final LinkedList<Statement> list;

        private MetaList() {
            list = new LinkedList<>();
        }

        public final MetaList add(Statement statement) {
            list.add(Objects.requireNonNull(statement));
            return this;
        }

        /**
         * Emptiness is decided when end() runs. For a non-empty list the text is built from the
         * list at each toCode, so later adds also appear. literal(1) and a + b give [1, (a + b)].
         */
        public final Literal end() {
            if (list.isEmpty())
                return () -> "[]";
            return () -> {
                final StringBuilder sb = new StringBuilder(list.size() * 10);
                sb.append("[");
                list.stream().forEach(s -> sb.append(s.toCodeWrapped()).append(", "));
                sb.delete((sb.length()-2), sb.length()).append("]");
                return sb.toString();
            };
        }
    }

    // META MAP ***********************************************************************************

    public static MetaMap map() {
        return new MetaMap();
    }

    /**
     * Collects key-value pairs in order. Duplicate keys are kept as separate entries rather than
     * merged.
     */
    public static final class MetaMap {

        private final LinkedList<Entry> map;

        private MetaMap() {
            map = new LinkedList<>();
        }

        public final MetaMap put(Statement key, Statement value) {
            map.add(new Entry(Objects.requireNonNull(key), Objects.requireNonNull(value)));
            return this;
        }

        /**
         * Writes [ k: v, ... ] with a space inside each bracket, or [:] if the map is empty when
         * end() runs. map().put(literal("a"), literal(1)) gives [ "a": 1 ].
         */
        public final Literal end() {
            if (map.isEmpty())
                return () -> "[:]";
            return () -> {
                final StringBuilder sb = new StringBuilder(map.size() * 12);
                sb.append("[ ");
                map.stream().forEach(e -> sb.append(e.key.toCodeWrapped())
                                            .append(": ").append(e.value.toCodeWrapped()).append(", "));
                sb.delete((sb.length()-2), sb.length()).append(" ]");
                return sb.toString();
            };
        }

        /**
         * Immutable key-value pair; put guarantees both parts are non-null.
         */
        private final class Entry {
            private final Statement key;
            private final Statement value;

            private Entry(Statement key, Statement value) {
                this.key = key;
                this.value = value;
            }
        }
    }
}
