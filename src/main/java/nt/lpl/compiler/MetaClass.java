package nt.lpl.compiler;

/**
 * The lexer token for an object literal `{ ... }`. Its reader covers the body and is compiled
 * later as a class unit; an empty body gets CodeReader.empty().
 */
final class MetaClass extends CodeToken {

    private final CodeReader body;

    MetaClass(CodeReader body) {
        this.body = body;
    }

    CodeReader getCodeReader() {
        return body;
    }

    @Override
    public final boolean isMetaClass() {
        return true;
    }

    @Override
    public final String toString() {
        return "{...}";
    }
}
