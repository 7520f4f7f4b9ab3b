/*
 * Single rendering contract for every code fragment, with a parenthesized form by default.
 */
package nt.lpl.builder;

@FunctionalInterface
public interface InstructionCode {
    public String toCode();
    default String toCodeWrapped() {
        return ("("+toCode()+")");
    }
}
