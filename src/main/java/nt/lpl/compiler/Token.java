package nt.lpl.compiler;

/**
 * A source word: a name, or the spelling of a keyword or literal in the subclasses.
 */
class Token extends CodeToken {

    final String token;

    Token(String token) {
        this.token = token;
    }

    @Override
    public boolean isToken() {
        return true;
    }

    /**
     * Equal only to a token of the same class with the same text, so a name never equals a
     * keyword or literal spelled alike.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((Token) o).token.equals(token);
    }

    @Override
    public int hashCode() {
        return token.hashCode();
    }

    @Override
    public final String toString() {
        return token;
    }
}
