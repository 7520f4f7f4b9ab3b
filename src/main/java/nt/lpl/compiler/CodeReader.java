package nt.lpl.compiler;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Character cursor over a whole source text. Indices are absolute: a subpart keeps the indices
 * and line numbers of the text it was cut from. The current character is the one last returned
 * by next(), and a new reader stands just before its first character.
 * <p>
 * '\r' is dropped, and a text or subpart that does not end with '\n' reads as if it did, because
 * the lexer only flushes its pending word on a separator, never at end of input.
 */
final class CodeReader {

    private final char[] text;
    /**
     * Line of each character, a '\n' belonging to the line it ends; the extra last entry is the
     * line reported after end of input.
     */
    private final int[] lines;
    /**
     * Absolute index of text[0].
     */
    private final int offset;
    private int index;

    CodeReader(InputStream in) throws LPLCompilerException {
        this(read(in));
    }

    CodeReader(String code) {
        this(code.replace("\r", "").toCharArray(), 0, 1);
    }

    private CodeReader(char[] chars, int offset, int firstLine) {
        if (chars.length > 0 && chars[chars.length - 1] != '\n') {
            chars = Arrays.copyOf(chars, chars.length + 1);
            chars[chars.length - 1] = '\n';
        }
        text = chars;
        lines = new int[chars.length + 1];
        lines[0] = firstLine;
        for (int i = 1; i <= chars.length; i++) {
            lines[i] = chars[i - 1] == '\n' && i < chars.length ? lines[i - 1] + 1 : lines[i - 1];
        }
        this.offset = offset;
        index = offset - 1;
    }

    /**
     * Decoded with the default charset, as LPLCompiler encodes eval code with String.getBytes().
     */
    private static String read(InputStream in) throws LPLCompilerException {
        try {
            return new String(in.readAllBytes());
        } catch (IOException ex) {
            throw new LPLCompilerException(ex.getLocalizedMessage());
        }
    }

    static CodeReader empty() {
        return new CodeReader(new char[0], 0, 1);
    }

    /**
     * Past the end it throws, and leaves the index past the end, so canPeek(0) is false.
     */
    char next() throws EOFException {
        if (++index - offset >= text.length) {
            throw new EOFException();
        }
        return text[index - offset];
    }

    char peek() {
        return text[index - offset];
    }

    char peek(int k) {
        return text[index - offset + k];
    }

    boolean canPeek(int k) {
        int i = index - offset + k;
        return i >= 0 && i < text.length;
    }

    int getCurrentIndex() {
        return index;
    }

    /**
     * The next call to next() returns the character after this index.
     */
    void setIndex(int index) {
        this.index = index;
    }

    void move(int delta) {
        index += delta;
    }

    int getCurrentLine() {
        return lines[Math.max(0, Math.min(index - offset, text.length))];
    }

    /**
     * A reader over the characters from..to (inclusive) of this text, with the same indices and
     * lines. from is part of its range, so after setIndex(from) canPeek(0) is true.
     */
    CodeReader subpart(int from, int to) {
        return new CodeReader(Arrays.copyOfRange(text, from - offset, to - offset + 1),
                from, lines[from - offset]);
    }
}
