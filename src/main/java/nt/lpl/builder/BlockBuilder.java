/*
 * Builds indented source text for nested blocks of a scripting language: while, repeat and for
 * loops, if/elseif/else chains and brace-delimited objects. Each block keeps an ordered list of
 * child InstructionCode items and renders nothing until toCode is called. It then writes each
 * child on its own line after the block's body indent and closes with its parent's indent. Every
 * nested block takes the current body indent as its closing indent and adds four spaces for its
 * own body, so nesting depth lives in these strings. The insert methods add the new block to the
 * parent first and return it to be filled.
 */
package nt.lpl.builder;

import java.util.LinkedList;
import java.util.Objects;

public abstract class BlockBuilder<BB extends BlockBuilder> implements InstructionCode {

    /**
     * Indent written before the closing keyword. It equals the parent's body indent, so end lines
     * up with the line that opened the block.
     */
    protected final String oldsprefix;
    /**
     * Indent written before every child line. The block's own first line gets no indent from here,
     * because the parent's loop supplies it.
     */
    protected final String sprefix;

    /**
     * Children in insertion order. Each toCode walks them again, so items added after this block
     * was inserted into a parent still render.
     */
    protected final LinkedList<InstructionCode> code;
    
    BlockBuilder(String oldsprefix, String sprefix) {
        this.code = new LinkedList<>();
        this.oldsprefix = oldsprefix;
        this.sprefix = sprefix;
    }

    /**
     * BB is the concrete subclass itself, so this unchecked cast returns, say, a While from a
     * While for chained calls.
     */
    public final BB insertCode(InstructionCode c) {
        code.add(c);
        return (BB)this;
    }

    /**
     * Name and args must be non-null. The function's statement is inserted here, before the caller
     * fills the returned builder, so its position among this block's children is fixed now.
     */
    public final FunctionBuilder declarateFunction(String name, boolean varargs, String... args) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(args);

        FunctionBuilder f = new FunctionBuilder(name, args, false, varargs, (sprefix+"    "));
        insertCode(f.toStatement());
        return f;
    }

    /**
     * Uses the same indent as declarateFunction but a null name, and inserts nothing; the caller
     * places the closure itself.
     */
    public final FunctionBuilder createClosure(boolean varargs, String... args) {
        Objects.requireNonNull(args);
        return new FunctionBuilder(null, args, false, varargs, (sprefix+"    "));
    }

    /**
     * Type 1 makes an if branch. The returned block takes the branch body and continues the chain
     * through setElseif or setElse.
     */
    public final ConditionalBlock insertIf(Statement statement) {
        Objects.requireNonNull(statement);

        ConditionalBlock cb = new ConditionalBlock(1, statement, sprefix, (sprefix+"    "));
        insertCode(cb);
        return cb;
    }

    /**
     * Either bound may be null. If only to is given, it moves to the first slot and renders as a
     * lone from would: insertRepeat(null, literal(3)) gives repeat 3 this. With neither bound, the
     * header is just repeat.
     */
    public final BlockBuilder<?> insertRepeat(Statement from, Statement to) {
        Repeat r;
        if (from == null && to == null) {
            r = new Repeat(null, null, sprefix, (sprefix+"    "));
        } else if (from == null && to != null) {
            r = new Repeat(to, null, sprefix, (sprefix+"    "));
        } else if (from != null && to == null) {
            r = new Repeat(from, null, sprefix, (sprefix+"    "));
        } else {
            r = new Repeat(from, to, sprefix, (sprefix+"    "));
        }
        insertCode(r);
        return r;
    }

    public final BlockBuilder<?> insertRepeat(Statement to) {
        return insertRepeat(null, to);
    }

    public final BlockBuilder<?> insertRepeat() {
        return insertRepeat(null, null);
    }

    public final BlockBuilder<?> insertWhile(Statement cond) {
        While w = new While(Objects.requireNonNull(cond), sprefix, (sprefix+"    "));
        insertCode(w);
        return w;
    }

    /**
     * Only the array length is checked here. Each name is escaped and checked for emptiness later,
     * when toCode runs.
     */
    public final BlockBuilder<?> insertFor(Statement inCond, String... vars) {
        if (vars == null || vars.length < 1)
            throw new IllegalArgumentException("Required 1 or more varnames");
        For f = new For(Objects.requireNonNull(inCond), vars, sprefix, (sprefix+"    "));
        insertCode(f);
        return f;
    }

    /**
     * The object is not inserted. It is a Statement meant to be used as a value, for example as an
     * argument.
     */
    public final MetaObject createObject() {
        return new MetaObject(sprefix, (sprefix+"    "));
    }

    // WHILE **************************************************************************************

    private final static class While extends BlockBuilder<While> {

        private final Statement cond;

        private While(Statement cond, String oldsprefix, String sprefix) {
            super(oldsprefix, sprefix);

            this.cond = cond;
        }

        @Override
        public final String toCode() {
            final StringBuilder sb = new StringBuilder();
            // With an empty parent indent, a four-space body indent and one child a(), this gives
            // while x do, then a() on the next line after four spaces, then end.
            sb.append("while ").append(cond.toCode()).append(" do\n");
            code.stream().forEach(c -> sb.append(sprefix)
                                         .append(c.toCode()).append("\n"));
            sb.append(oldsprefix).append("end");
            return sb.toString();
        }
    }

    // REPEAT *************************************************************************************

    private final static class Repeat extends BlockBuilder<Repeat> {

        private final Statement left;
        private final Statement right;

        private Repeat(Statement left, Statement right, String oldsprefix, String sprefix) {
            super(oldsprefix, sprefix);

            this.left = left;
            this.right = right;
        }

        @Override
        public final String toCode() {
            StringBuilder sb = new StringBuilder();
            sb.append("repeat");
            // Three headers: repeat alone, repeat L this, or repeat L to R this. The bounds render
            // unwrapped.
            if (left == null) {
                sb.append("\n");
            } else {
                if (right == null) {
                    sb.append(" ").append(left.toCode()).append(" this\n");
                } else {
                    sb.append(" ").append(left.toCode()).append(" to ").append(right.toCode()).append(" this\n");
                }
            }
            code.stream().forEach(c -> sb.append(sprefix)
                                         .append(c.toCode()).append("\n"));
            sb.append(oldsprefix).append("end");
            return sb.toString();
        }
    }

    // FOR ****************************************************************************************

    private final static class For extends BlockBuilder<For> {

        private final Statement itGen;
        private final String[] vars;

        private For(Statement itGen, String[] vars, String oldsprefix, String sprefix) {
            super(oldsprefix, sprefix);

            this.itGen = itGen;
            this.vars = vars;
        }

        @Override
        public final String toCode() {
            final StringBuilder sb = new StringBuilder();
            sb.append("for ");
            for (String var : vars) {
                // Names get the same escapes as Statement.literal but no quotes. An empty name
                // throws here, during rendering, not when the loop was inserted.
                var = var.replace("\\", "\\\\")
                         .replace("\n", "\\n")
                         .replace("\r", "\\r")
                         .replace("\t", "\\t")
                         .replace("\"", "\\\"")
                         .replace("'", "\\'");
                if (var.isEmpty()) {
                    throw new IllegalArgumentException("Invalid empty namevar");
                }
                sb.append(var).append(", ");
            }
            // Drops the comma and space left after the last name.
            sb.delete((sb.length()-2), sb.length());
            // The generator is parenthesized unless it is a Literal, so vars k, v over
            // variable("t") give for k, v in t do.
            sb.append(" in ").append(itGen.toCodeWrapped()).append(" do\n");
            code.stream().forEach(c -> sb.append(sprefix)
                                         .append(c.toCode()).append("\n"));
            sb.append(oldsprefix).append("end");
            return sb.toString();
        }
    }

    // IF *****************************************************************************************

    public final static class ConditionalBlock extends BlockBuilder<ConditionalBlock> {

        /**
         * Branch kind: 1 renders if, 2 renders elseif, and any other value, 0 as used here,
         * renders else.
         */
        private final int type;
        private final Statement statement;
        private ConditionalBlock endBlock;

        ConditionalBlock(int type, Statement statement, String oldsprefix, String sprefix) {
            super(oldsprefix, sprefix);
            this.type = type;
            this.statement = statement;
            this.endBlock = null;
        }

        /**
         * Else branches cannot be followed. The new branch reuses this branch's indents so both
         * headers sit at the same depth. Calling this twice replaces the earlier successor, and
         * the chain continues from the returned block.
         */
        public final ConditionalBlock setElseif(Statement statement) {
            if (type == 0)
                throw new IllegalStateException("Invalid operation in else block");
            Objects.requireNonNull(statement);

            return (endBlock = new ConditionalBlock(2, statement, oldsprefix, sprefix));
        }

        public final ConditionalBlock setElse() {
            if (type == 0)
                throw new IllegalStateException("Invalid operation in else block");

            return (endBlock = new ConditionalBlock(0, null, oldsprefix, sprefix));
        }

        @Override
        public final String toCode() {
            final StringBuilder sb = new StringBuilder();
            switch (type) {
                case 1: // IF
                    sb.append("if").append(" ").append(statement.toCode()).append(" then\n");
                    break;
                case 2: // ELSEIF
                    sb.append("elseif").append(" ").append(statement.toCode()).append(" then\n");
                    break;
                default: // ELSE
                    sb.append("else\n");
                    break;
            }
            code.stream().forEach(c -> sb.append(sprefix)
                                         .append(c.toCode()).append("\n"));
            // A branch with a successor writes that successor instead of end, so only the last
            // branch closes the chain. The result reads if a then, body, else, body, end, with
            // each header and the end at the closing indent.
            if (endBlock != null) {
                sb.append(oldsprefix).append(endBlock.toCode());
            } else {
                sb.append(oldsprefix).append("end");
            }
            return sb.toString();
        }
    }

    // META OBJECT *******************************************************************************

    public final static class MetaObject extends BlockBuilder<MetaObject> implements Statement {

        private MetaObject(String oldsprefix, String sprefix) {
            super(oldsprefix, sprefix);
        }

        /**
         * assign(true, key) yields key = value with no local prefix. The key is written unescaped,
         * and a null value throws a NullPointerException.
         */
        public final MetaObject set(String key, Statement value) {
            insertCode(value.assign(true, key));
            return this;
        }

        @Override
        public final String toCode() {
            // An empty object renders on one line without a newline.
            if (code.isEmpty())
                return "{}";
            final StringBuilder sb = new StringBuilder(code.size() * 12);
            sb.append("{\n");
            // Each entry goes on its own line at the body indent, and no separator is added
            // between entries.
            code.stream().forEach(c -> sb.append(sprefix)
                                         .append(c.toCode()).append("\n"));
            sb.append(oldsprefix).append("}");
            return sb.toString();
        }
    }
}
