/*
 * Base of the token kinds: every type query answers false here, and subclasses override the ones
 * that apply to them; getString returns toString.
 */
package nt.lpl.compiler;

abstract class CodeToken {

    public final String getString() {
        return toString();
    }

    public boolean isOperator() {
        return false;
    }

    public boolean isSeparator() {
        return false;
    }

    public boolean isKeyword() {
        return false;
    }

    public boolean isLiteral() {
        return false;
    }

    public boolean isToken() {
        return false;
    }

    public boolean isBlock() {
        return false;
    }

    public boolean isMetaClass() {
        return false;
    }
}
