package nt.lpl.builder;

/**
 * Function body: a named function, an anonymous closure (name null) or, when root is set, the
 * top-level script itself, which renders no header and no "end".
 */
public class FunctionBuilder extends BlockBuilder<FunctionBuilder> {

    private final String name;
    private final String[] args;
    private final boolean root;
    private final boolean varargs;

    /**
     * prefix is the indentation of the body lines. The closing "end" sits four spaces less, at the
     * indentation of the caller.
     */
    FunctionBuilder(String name, String[] args, boolean root, boolean varargs, String prefix) {
        super(prefix.length() >= 4 ? prefix.substring(0, prefix.length() - 4) : "", prefix);
        this.name = name;
        this.args = args;
        this.root = root;
        this.varargs = varargs;
    }

    @Override
    public final String toCode() {
        final StringBuilder sb = new StringBuilder();
        if (!root) {
            sb.append("function");
            if (name != null)
                sb.append(" ").append(name);
            // With varargs the last parameter collects the remaining arguments, e.g. "rest...".
            sb.append("(").append(String.join(", ", args)).append(varargs ? "...)\n" : ")\n");
        }
        code.stream().forEach(c -> sb.append(sprefix)
                                     .append(c.toCode()).append("\n"));
        if (!root)
            sb.append(oldsprefix).append("end");
        return sb.toString();
    }

    /**
     * Renders lazily, so body code added after the statement was placed still appears. It is not
     * a Literal: a closure stays in parentheses when called or used in an operator expression.
     */
    public Statement toStatement() {
        return this::toCode;
    }
}
