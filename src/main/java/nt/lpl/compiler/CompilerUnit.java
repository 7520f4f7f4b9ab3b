/*
 * Compiles source text of the language into class bytes. parseLine turns characters from a
 * CodeReader into token statements (SourceData), and parseAllInstructions collects them into
 * Instructions. compile then walks each statement and dispatches on its leading keyword to compute
 * methods, which emit code through Bytecode and JavaBuilder. While emitting, Variables resolves
 * names through nested scope maps and a parent chain to enclosing units, Stack models slot use,
 * Literals numbers the constants, and Scopes keeps the instruction handles of open if, loop and
 * try blocks until their `end` patches the jumps. Function, class and object-literal bodies
 * compile in child units whose Variables parent is this unit's, and their loaded classes are
 * referenced from the parent's code. The reader is set only while parsing and is cleared before
 * emitting.
 */
package nt.lpl.compiler;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Objects;
import java.util.function.Consumer;

import nt.lpl.LPLClassLoader;
import nt.lpl.types.LPLFunction;
import nt.lpl.types.LPLValue;

import org.apache.bcel.generic.InstructionHandle;

public final class CompilerUnit {

    private final LPLClassLoader cl;
    private final JavaBuilder jb;
    /**
     * Optional log sink, null after construction; while it is null, every logging helper returns
     * at once.
     */
    private CompilerLog log;
    /**
     * Character reader used only while parsing. The public compile methods set it before
     * parseAllInstructions and null it right after, and computeObject hands a child unit the
     * MetaClass reader the same way.
     */
    private CodeReader source;
    /**
     * Parsed statements plus the cursor of the statement being compiled. Child units for functions
     * and classes receive theirs directly from a Block token instead of parsing.
     */
    Instructions instrs;
    private final Bytecode bytecode;
    /**
     * Compile-time slot model, shared by all the emitting steps of this unit.
     */
    final Stack stack;
    private final Variables vars;
    /**
     * Constant pool of this unit; getValues turns it into the value array in index order.
     */
    final Literals lits;
    private final Scopes scopes;
    private final Closures closures;
    /**
     * Null until compile(boolean) finishes linking the class.
     */
    private byte[] compiledData;
    /**
     * Counts the return statements compiled.
     */
    private int returns;
    /**
     * Set by parseLine when the reader reaches end of input. parseAllInstructions loops until then
     * and then clears it, because the compile loop also stops while it is set.
     */
    private boolean finish;
    /**
     * When set, an expression statement that is the unit's last and lies outside every open block
     * is compiled as a return of its value.
     */
    private final boolean evalMode;
    /**
     * The states used here, SCRIPT, FUNCTION and CLASS, decide the prologue and epilogue that
     * compile emits and which statements are accepted.
     */
    private CompilerState state;
    /**
     * When non-null, receives each unit's bytes after linking, with a flag telling scripts apart.
     */
    private final ClassRepository repository;

    /**
     * One statement's tokens, with a shared cursor idx and the source line used in error messages.
     * It is its own iterator, so a for-each starts at the current idx and moves it. Helpers that
     * derive new instances copy the tokens and start at index 0. The exception is insertFirst and
     * append called with no tokens, which share the array.
     */
    final class SourceData implements Iterable<CodeToken>, Iterator<CodeToken> {

        /**
         * Line reported in errors; every derived piece keeps the line of the statement it came
         * from.
         */
        final int line;
        /**
         * Cursor read by get, advanced by next, increase and move. Callers also set it directly,
         * for example back to 0 to reread a statement from its start.
         */
        public int idx = 0;
        private final CodeToken[] data;

        private SourceData(CodeToken[] part, int line) {
            this.data = part;
            this.line = line;
        }

        /**
         * Takes the line from the reader, so it needs source to be set and fits only the parsing
         * phase. Code that runs while emitting passes a line explicitly, because source is null by
         * then.
         */
        public SourceData(CodeToken[] part) {
            this(part, source.getCurrentLine());
        }

        private SourceData(Collection<? extends CodeToken> c, int line) {
            this(c.toArray(new CodeToken[c.size()]), line);
        }

        public SourceData(Collection<? extends CodeToken> c) {
            this(c.toArray(new CodeToken[c.size()]));
        }

        public final int size() {
            return data.length;
        }

        public final boolean isEmpty() {
            return data.length <= 0;
        }

        public final int increase() {
            return ++idx;
        }

        public final int decrease() {
            return --idx;
        }

        public final boolean isEnd() {
            return idx >= data.length;
        }

        /**
         * True when idx + positions reaches past the last token. E.g. with 3 tokens and idx 1,
         * isEnd(1) is false (2 < 3) and isEnd(2) is true (3 >= 3).
         */
        public final boolean isEnd(int positions) {
            return idx + positions >= data.length;
        }

        public final CodeToken get() {
            return data[idx];
        }

        public final int getIndex() {
            return idx;
        }

        /**
         * Relative read without a bounds check. Negative offsets read earlier tokens, as the dot
         * post-pass does with get(-1).
         */
        public final CodeToken get(int positions) {
            return data[idx + positions];
        }

        public final int getIndex(int positions) {
            return idx + positions;
        }

        public final int move(int positions) {
            return idx += positions;
        }

        /**
         * Returns this, not a fresh iterator: a for-each goes on from idx and leaves idx just past
         * the last token it yielded, which extract and the parser's body loops rely on.
         */
        @Override
        public final Iterator<CodeToken> iterator() {
            return this;
        }

        @Override
        public final boolean hasNext() {
            return idx < data.length;
        }

        @Override
        public final CodeToken next() {
            return data[idx++];
        }

        public final void setIndex(int index) {
            this.idx = index;
        }

        /**
         * Copies length tokens from an absolute offset, ignoring idx. E.g. for [a, b, c],
         * subdata(1, 2) is [b, c] with its own cursor at 0.
         */
        public final SourceData subdata(int offset, int length) {
            CodeToken[] newData = new CodeToken[length];
            System.arraycopy(data, offset, newData, 0, length);
            return new SourceData(newData, line);
        }

        public final SourceData subdata(int offset) {
            return subdata(offset, data.length - offset);
        }

        /**
         * Builds start + tokens + end. subOperations uses it to turn the rest of an expression
         * into a bracketed argument list.
         */
        public final SourceData wrap(CodeToken start, CodeToken end) {
            CodeToken[] newData = new CodeToken[this.data.length + 2];
            newData[0] = start;
            newData[newData.length - 1] = end;
            System.arraycopy(data, 0, newData, 1, this.data.length);
            return new SourceData(newData, line);
        }

        public final SourceData insertFirst(CodeToken... tokens) {
            if (tokens.length < 1) {
                // With no tokens the result wraps this same array, so a write through one of them
                // shows in the other.
                return new SourceData(data, line);
            }
            CodeToken[] newData = new CodeToken[this.data.length + tokens.length];
            System.arraycopy(tokens, 0, newData, 0, tokens.length);
            System.arraycopy(data, 0, newData, tokens.length, this.data.length);
            return new SourceData(newData, line);
        }

        public final SourceData append(CodeToken... tokens) {
            if (tokens.length < 1) {
                return new SourceData(data, line);
            }
            CodeToken[] newData = new CodeToken[this.data.length + tokens.length];
            System.arraycopy(data, 0, newData, 0, this.data.length);
            System.arraycopy(tokens, 0, newData, this.data.length, tokens.length);
            return new SourceData(newData, line);
        }

        /**
         * Scans from the current idx with the shared cursor. Once next() yields the start token,
         * idx already points past it, so offset is the first inner token. len then counts tokens
         * up to the first end token, without nesting. E.g. [x, (, a, b, ), y] from idx 0 gives [a,
         * b] and leaves idx past ')'.
         */
        public final SourceData extract(CodeToken start, CodeToken end) {
            boolean init = false;
            int offset = -1;
            int len = 0;
            for (CodeToken ct : this) {
                if (!init) {
                    if (ct.equals(start)) {
                        init = true;
                        offset = idx;
                    }
                } else {
                    if (ct.equals(end)) {
                        break;
                    }
                    len++;
                }
            }
            return subdata(offset, len);
        }

        /**
         * Counts over the whole array whatever idx is.
         */
        public final int countTokens(CodeToken token) {
            int count = 0;
            for (CodeToken ct : data) {
                if (ct.equals(token)) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Maps a SCOPE_TYPE constant to its opening or closing separator; any other value throws
         * IllegalStateException.
         */
        private Separator selectSeparator(int type, boolean start) {
            switch (type) {
                case SCOPE_TYPE_BRACKET:
                    return start ? Separator.L_BRACKET : Separator.R_BRACKET;
                case SCOPE_TYPE_SQUARE:
                    return start ? Separator.L_SBRACKET : Separator.R_SBRACKET;
                case SCOPE_TYPE_SP:
                    return start ? Separator.L_SP_BRACKET : Separator.R_SP_BRACKET;
                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * Bracket kinds for getScope: round brackets, square brackets, and the special pair the
         * parser puts around an index that is being assigned.
         */
        public static final int SCOPE_TYPE_BRACKET = 0;

        public static final int SCOPE_TYPE_SQUARE = 1;

        public static final int SCOPE_TYPE_SP = 2;

        /**
         * Precondition: the current token is the opening separator, otherwise
         * IllegalStateException. Returns the tokens strictly inside the matching pair, counting
         * only nested pairs of the same kind, and leaves idx on the closing token, so callers step
         * past it with increase. E.g. at the first '(' of ( a ( b ) ) c it returns a ( b ) and
         * stops on the second ')'.
         */
        public final SourceData getScope(int scopeType) throws LPLCompilerException {
            Separator start = selectSeparator(scopeType, true);
            Separator end = selectSeparator(scopeType, false);
            if (!get().equals(start)) {
                throw new IllegalStateException();
            }
            LinkedList<CodeToken> tokens = new LinkedList<>();
            CodeToken token;
            // Depth of nested openers of the same kind; the closer that takes it below zero is the
            // match.
            int scope = 0;
            while (!isEnd()) {
                increase();
                token = get();
                if (token.equals(start)) {
                    scope++;
                    tokens.add(token);
                } else if (token.equals(end)) {
                    --scope;
                    if (scope < 0) {
                        return new SourceData(tokens, line);
                    } else {
                        tokens.add(token);
                    }
                } else {
                    tokens.add(token);
                }
            }
            throw new LPLCompilerException(this, "Syntax error. Expected '" + end.getString() + "'");
        }

        /**
         * Collects tokens from idx up to the first keyword found at bracket depth 0 and block
         * depth 0, and leaves idx on that keyword. Returns null at the end of tokens when
         * errorIfNotFound is false. Starting at the end is an empty-statement error.
         */
        public final SourceData getUntil(CodeToken keyword, boolean errorIfNotFound) throws LPLCompilerException {
            if (isEnd()) {
                throw new LPLCompilerException(this, "Invalid empty statement");
            }
            LinkedList<CodeToken> tokens = new LinkedList<>();
            // br counts open round brackets. ends counts if, for, while, repeat and try openers
            // still waiting for their `end`. Together they keep a keyword that sits inside a call
            // or a nested block as plain data.
            int br = 0;
            int ends = 0;
            while (!isEnd()) {
                CodeToken token = get();
                if (token.equals(Separator.L_BRACKET)) {
                    br++;
                } else if (token.equals(Separator.R_BRACKET)) {
                    br--;
                    if (br < 0) {
                        throw new LPLCompilerException(line, "Unexpected ')'");
                    }
                } else if (token.equals(Keyword.IF)
                        || token.equals(Keyword.FOR)
                        || token.equals(Keyword.WHILE)
                        || token.equals(Keyword.REPEAT)
                        || token.equals(Keyword.TRY)) {
                    ends++;
                } else if (token.equals(Keyword.END)) {
                    ends--;
                    // An `end` that closes a block opened before this scan stops it. That is a
                    // match only when END is the keyword sought; otherwise the `end` is out of
                    // place. E.g. scanning `x then y end` for END returns `x then y`.
                    if (ends == -1 && br == 0) {
                        if (keyword == Keyword.END) {
                            return new SourceData(tokens, line);
                        }
                        throw new LPLCompilerException(line, "Unexpected 'end'");
                    }
                } else if (token.equals(keyword)) {
                    // A match counts only outside brackets and nested blocks. E.g. scanning `a ( b
                    // then c ) then d` for THEN stops at the second then.
                    if (br == 0 && ends == 0) {
                        return new SourceData(tokens, line);
                    }
                }
                tokens.add(token);
                increase();
            }
            // Running out of tokens with brackets or blocks still open is reported before the
            // keyword that was not found.
            if (br > 0) {
                throw new LPLCompilerException(line, "Expected ')'");
            }
            if (ends > 0) {
                throw new LPLCompilerException(line, "Expected 'end'");
            }
            if (errorIfNotFound) {
                throw new LPLCompilerException(this, "Expected '" + keyword + "' keyword");
            } else {
                return null;
            }
        }

        /**
         * Like getUntil, but for several keywords at once. Returns a pair: the tokens before the
         * match, and the keyword that matched, so the caller learns which one ended the scan.
         * Keywords are compared only at depth 0, and END is recognised through the block counter
         * rather than by plain comparison.
         */
        public final Object[] getsUntil(boolean errorIfNotFound, CodeToken... keywords) throws LPLCompilerException {
            if (isEnd()) {
                throw new LPLCompilerException(this, "Invalid empty statement");
            }
            LinkedList<CodeToken> tokens = new LinkedList<>();
            int br = 0;
            int ends = 0;
            while (!isEnd()) {
                CodeToken token = get();
                if (token.equals(Separator.L_BRACKET)) {
                    br++;
                } else if (token.equals(Separator.R_BRACKET)) {
                    br--;
                    if (br < 0) {
                        throw new LPLCompilerException(line, "Unexpected ')'");
                    }
                } else if (token.equals(Keyword.IF)
                        || token.equals(Keyword.FOR)
                        || token.equals(Keyword.WHILE)
                        || token.equals(Keyword.REPEAT)
                        || token.equals(Keyword.TRY)) {
                    ends++;
                } else if (token.equals(Keyword.END)) {
                    ends--;
                    if (ends == -1 && br == 0) {
                        // An `end` that closes an enclosing block matches only when END is among
                        // the keywords.
                        for (CodeToken key : keywords) {
                            if (key == Keyword.END) {
                                return new Object[]{
                                    new SourceData(tokens, line),
                                    key
                                };
                            }
                        }
                        throw new LPLCompilerException(line, "Unexpected 'end'");
                    }
                } else if (br == 0 && ends == 0) {
                    for (CodeToken key : keywords) {
                        if (token.equals(key)) {
                            return new Object[]{
                                new SourceData(tokens, line),
                                key
                            };
                        }
                    }
                }
                tokens.add(token);
                increase();
            }
            if (br > 0) {
                throw new LPLCompilerException(line, "Expected ')'");
            }
            if (ends > 0) {
                throw new LPLCompilerException(line, "Expected 'end'");
            }
            if (errorIfNotFound) {
                throw new LPLCompilerException(this, "Expected any '" + Arrays.toString(keywords) + "' keyword");
            } else {
                return null;
            }
        }

        /**
         * Splits the whole token array at every sep, ignoring idx and any nesting.
         */
        public final SourceData[] splitByToken(CodeToken sep) {
            return splitByToken(sep, -1);
        }

        /**
         * Cuts at the first limit occurrences of sep. A negative limit means no limit; 0 keeps
         * everything in one part. There is one more part than cuts, so empty input or a trailing
         * sep gives an empty part. E.g. a , b , c with limit 1 gives [a] and [b , c].
         */
        public final SourceData[] splitByToken(CodeToken sep, int limit) {
            LinkedList<SourceData> part = new LinkedList<>();
            LinkedList<CodeToken> tokens = new LinkedList<>();
            for (CodeToken token : data) {
                if (token.equals(sep) && limit != 0) {
                    // The list is copied into an array by this constructor, which lets the same
                    // list be cleared and reused for the next part.
                    part.add(new SourceData(tokens, line));
                    tokens.clear();
                    --limit;
                } else {
                    tokens.add(token);
                }
            }
            part.add(new SourceData(tokens, line));
            tokens.clear();
            return part.toArray(new SourceData[part.size()]);
        }

        /**
         * Splits at sep only outside round and square brackets, and rejects unbalanced brackets of
         * those two kinds; other bracket kinds are not tracked. E.g. f ( a , b ) , [ c , d ] split
         * at ',' gives f ( a , b ) and [ c , d ].
         */
        public final SourceData[] splitBySeparatorInScope(Separator sep) throws LPLCompilerException {
            LinkedList<SourceData> part = new LinkedList<>();
            LinkedList<CodeToken> tokens = new LinkedList<>();
            int pars = 0;
            int cors = 0;
            for (CodeToken token : data) {
                if (token.equals(sep)) {
                    if (pars > 0 || cors > 0) {
                        tokens.add(token);
                    } else {
                        part.add(new SourceData(tokens, line));
                        tokens.clear();
                    }
                } else if (token.equals(Separator.L_BRACKET)) {
                    pars++;
                    tokens.add(token);
                } else if (token.equals(Separator.R_BRACKET)) {
                    if (pars <= 0) {
                        throw new LPLCompilerException(this, "Syntax error. Unexpected ')'");
                    }
                    pars--;
                    tokens.add(token);
                } else if (token.equals(Separator.L_SBRACKET)) {
                    cors++;
                    tokens.add(token);
                } else if (token.equals(Separator.R_SBRACKET)) {
                    if (cors <= 0) {
                        throw new LPLCompilerException(this, "Syntax error. Unexpected ']'");
                    }
                    cors--;
                    tokens.add(token);
                } else {
                    tokens.add(token);
                }
            }
            if (pars > 0) {
                throw new LPLCompilerException(this, "Syntax error. Unexpected '('");
            }
            if (cors > 0) {
                throw new LPLCompilerException(this, "Syntax error. Unexpected '['");
            }
            part.add(new SourceData(tokens, line));
            tokens.clear();
            return part.toArray(new SourceData[part.size()]);
        }
    }

    /**
     * Ordered statements of one unit with the index of the one being compiled. compile advances it
     * one statement at a time, and computeSequence asks isLast to spot the final statement in eval
     * mode.
     */
    static final class Instructions {

        private int idx;
        private final SourceData[] instrs;

        Instructions(SourceData[] instrs) {
            this.instrs = instrs;
            idx = 0;
        }

        Instructions(Collection<SourceData> c) {
            this(c.toArray(new SourceData[c.size()]));
        }

        public final boolean isEnd() {
            return idx >= instrs.length;
        }

        public final boolean isEnd(int positions) {
            return idx + positions >= instrs.length;
        }

        /**
         * For an empty list this is false, since idx starts at 0.
         */
        public final boolean isLast() {
            return idx == instrs.length - 1;
        }

        public final int size() {
            return instrs.length;
        }

        public final int increase() {
            return ++idx;
        }

        public final int decrease() {
            return --idx;
        }

        public final SourceData current() {
            return instrs[idx];
        }

        public final int getCurrentIndex() {
            return idx;
        }

        /**
         * Reads the last statement, so it needs at least one.
         */
        public final int getLastLine() {
            return instrs[instrs.length - 1].line;
        }

        /**
         * Debug dump: one statement per line, tokens separated by spaces, written in the
         * platform's default charset. An IOException is printed to stderr and not rethrown.
         */
        public final void writeInFile(File file) {
            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)))) {
                for (SourceData data : instrs) {
                    for (int i = 0; i < data.data.length; i++) {
                        bw.append(data.data[i].getString()).write(" ");
                    }
                    bw.write("\n");
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * Accumulates the characters of the word being read in parseLine. getAndClear hands the word
     * to decodeWordToken and leaves the buffer empty for the next word.
     */
    static final class WordBuilder {

        private final StringBuilder sb = new StringBuilder();

        public final WordBuilder append(byte data) {
            sb.append(data);
            return this;
        }

        public final WordBuilder append(short data) {
            sb.append(data);
            return this;
        }

        public final WordBuilder append(int data) {
            sb.append(data);
            return this;
        }

        public final WordBuilder append(long data) {
            sb.append(data);
            return this;
        }

        public final WordBuilder append(float data) {
            sb.append(data);
            return this;
        }

        public final WordBuilder append(double data) {
            sb.append(data);
            return this;
        }

        public final WordBuilder append(char data) {
            sb.append(data);
            return this;
        }

        public final WordBuilder append(boolean data) {
            sb.append(data);
            return this;
        }

        public final WordBuilder append(CharSequence data) {
            sb.append(data);
            return this;
        }

        public final WordBuilder append(String data) {
            sb.append(data);
            return this;
        }

        public final WordBuilder append(Object data) {
            sb.append(data);
            return this;
        }

        public final int length() {
            return sb.length();
        }

        public final boolean isEmpty() {
            return sb.length() <= 0;
        }

        /**
         * Empties the buffer in place, so one builder serves a whole parseLine call.
         */
        public final void clear() {
            sb.delete(0, sb.length());
        }

        public final String getAndClear() {
            String text = sb.toString();
            clear();
            return text;
        }

        @Override
        public final String toString() {
            return sb.toString();
        }

        /**
         * An overload, not an override of Object.equals: it compares the text read so far with
         * str, e.g. to spot the words class, struct, function, method and end.
         */
        public final boolean equals(String str) {
            return sb.toString().equals(str);
        }
    }

    /**
     * Compile-time record of a name. It holds the kind, a slot or pointer index in ref (-1 for
     * globals and class attributes), the lock state and, for an UP_POINTER, the enclosing unit's
     * variable it stands for.
     */
    static final class Variable {

        private VariableType type;
        private final String name;
        private final int ref;
        /**
         * <li>-1: no locked</li>
         * <li>0: locked used</li>
         * <li>&gt;0: locked setted</li>
         */
        private int locked;
        /**
         * Set only for UP_POINTER entries, to the enclosing unit's variable; that variable may
         * itself be an UP_POINTER further out.
         */
        private Variable pointerRef;

        /**
         * A locked variable starts at 0 (used, not yet set) and is accepted only for LOCAL,
         * UP_POINTER, LOCAL_POINTER and GLOBAL; any other kind throws IllegalStateException.
         */
        public Variable(VariableType type, String name, int ref, boolean locked) {
            this.type = type;
            this.name = name;
            this.ref = ref;
            this.locked = locked ? 0 : -1;
            this.pointerRef = null;
            if (locked) {
                switch (type) {
                    case LOCAL:
                    case UP_POINTER:
                    case LOCAL_POINTER:
                    case GLOBAL:
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }
        }

        public final boolean isLocal() {
            return type == VariableType.LOCAL;
        }

        public final boolean isGlobal() {
            return type == VariableType.GLOBAL;
        }

        public final boolean isLocalPointer() {
            return type == VariableType.LOCAL_POINTER;
        }

        public final boolean isUpPointer() {
            return type == VariableType.UP_POINTER;
        }

        public final boolean isClassAttribute() {
            return type == VariableType.CLASS_ATTRIBUTE;
        }

        public final boolean isClass() {
            return type == VariableType.CLASS;
        }

        public final boolean isStructList() {
            return type == VariableType.STRUCT_LIST;
        }

        public final boolean isLocked() {
            return locked >= 0;
        }

        public final boolean isLockSetted() {
            return locked > 0;
        }

        /**
         * Moves a locked variable to the set state. An unlocked one (-1) cannot be locked
         * afterwards.
         */
        public final void lock() {
            if (locked < 0) {
                throw new IllegalStateException();
            }
            locked = 1;
        }

        public final String getName() {
            return name;
        }

        public final int getReference() {
            return ref;
        }

        public final Variable getPointerReference() {
            return pointerRef;
        }

        /**
         * Only a LOCAL can become a LOCAL_POINTER; its slot in ref is kept.
         */
        public final void transformIntoLocalPointer() {
            if (type != VariableType.LOCAL) {
                throw new IllegalStateException();
            }
            this.type = VariableType.LOCAL_POINTER;
        }
    }

    /**
     * Kinds of Variable. As created in Variables, GLOBAL and CLASS_ATTRIBUTE carry ref -1, LOCAL
     * gets a stack slot, and UP_POINTER gets an index among the unit's captured pointers.
     */
    enum VariableType {
        GLOBAL,
        LOCAL,
        LOCAL_POINTER,
        UP_POINTER,
        CLASS_ATTRIBUTE,
        CLASS,
        STRUCT_LIST,;
    }

    /**
     * Compile-time model of the frame. Declared variables take the low slots (varsUsed),
     * expression temporaries sit above them (tempUsed), and capacity keeps the high-water mark,
     * limited to 4096. It emits no code: callers keep it in step with the bytecode they emit.
     */
    final class Stack {

        private static final int MAX_STACK_CAPACITY = 4096;
        private int varsUsed;
        private int tempUsed;
        private int capacity = 0;

        public Stack() {
            tempUsed = 0;
            varsUsed = 0;
        }

        public final int getTempUsed() {
            return tempUsed;
        }

        /**
         * Adds |amount| temporaries and returns the index of the new top slot. E.g. with 2
         * variables and no temporaries, push() makes tempUsed 1, returns 2 and raises capacity to
         * at least 3.
         */
        public final int push(int amount) throws LPLCompilerException {
            // The sign is dropped, so push(-2) also pushes two.
            amount = StrictMath.abs(amount);
            tempUsed += amount;
            if (varsUsed + tempUsed > capacity) {
                capacity = varsUsed + tempUsed;
            }
            if (capacity > MAX_STACK_CAPACITY) {
                throw new LPLCompilerException(instrs,
                        "Memory Stack over of capacity");
            }
            log("STATE", "Push object onto the stack. Head ref = "
                    + (varsUsed + tempUsed - 1));
            log("STATE", "tempUsed = " + tempUsed
                    + "; capacity = " + capacity + ";");
            return varsUsed + tempUsed - 1;
        }

        public final int push() throws LPLCompilerException {
            return push(1);
        }

        /**
         * Removes |amount| temporaries and returns the index the old top held. E.g. with 2
         * variables and 1 temporary, pop() leaves tempUsed 0 and returns 2. Dropping below zero
         * temporaries is an error.
         */
        public final int pop(int amount) throws LPLCompilerException {
            amount = StrictMath.abs(amount);
            tempUsed -= amount;
            if (tempUsed < 0) {
                throw new LPLCompilerException(instrs, "Prototype Stack out of range");
            }
            log("STACK", "Pop object from the stack. Last ref = " + (varsUsed + tempUsed));
            log("STATE", "used = " + tempUsed
                    + "; capacity = " + capacity + ";");
            return varsUsed + tempUsed;
        }

        public final int pop() throws LPLCompilerException {
            return pop(1);
        }

        /**
         * Returns the new variable's slot index, counting variables only: the first gets 0, the
         * second 1, and so on.
         */
        public final int allocateVariable() throws LPLCompilerException {
            varsUsed++;
            if (varsUsed + tempUsed > capacity) {
                capacity = varsUsed + tempUsed;
            }
            if (capacity > MAX_STACK_CAPACITY) {
                throw new LPLCompilerException(instrs,
                        "Memory Stack over of capacity");
            }
            return varsUsed - 1;
        }

        /**
         * Releases the given number of variable slots when a scope closes; destroyScope computes
         * the count from its scope markers.
         */
        public final int deallocateVariables(int spaces) throws LPLCompilerException {
            varsUsed -= spaces;
            if (varsUsed < 0) {
                throw new LPLCompilerException(instrs,
                        "Prototype Stack Vars out of range");
            }
            return varsUsed;
        }

        /**
         * Index of the top slot, or -1 when nothing is allocated.
         */
        public final int peek() {
            return varsUsed + tempUsed - 1;
        }

        public final int capacity() {
            return capacity;
        }
    }

    /**
     * Name table of one unit. vars is a stack of maps, one per block scope, searched innermost
     * first; its first map is the unit-level scope where up-pointers are stored. scope runs
     * parallel to vars: each entry holds the slot of the last local made in that scope, or the
     * value it inherited, so destroyScope can free the slots the scope added. parent links to the
     * enclosing unit's table and is set by the code that creates the child unit.
     */
    final class Variables {

        private Variables parent;
        private final LinkedList<HashMap<String, Variable>> vars;
        private final LinkedList<Integer> scope;
        /**
         * Up-pointers in creation order. getPointersInfo hands them to the closure and object
         * builders, and their count sizes the up-pointer array in compile. Refs come from
         * localRefs++ at the same point they are added, so the entry at index i has ref i.
         */
        private final LinkedList<Variable> pointers;
        private int localRefs;

        public Variables() {
            parent = null;
            vars = new LinkedList<>();
            scope = new LinkedList<>();
            pointers = new LinkedList<>();
            localRefs = 0;
        }

        /**
         * A new scope starts with the marker of the scope around it, so the count freed at exit
         * covers only the slots made inside it.
         */
        public final void createScope() {
            if (scope.isEmpty()) {
                scope.add(0);
                vars.add(new HashMap<>());
                log("INFO", "Create Scope " + (scope.size() - 1) + ".");
            } else {
                scope.add(scope.getLast());
                vars.add(new HashMap<>());
                log("SCOPE", "Create Scope " + (scope.size() - 1) + ".");
            }
        }

        /**
         * Frees the difference between this scope's marker and the one below. E.g. outer marker 1
         * (locals at 0 and 1); inner locals at 2 and 3 set the inner marker to 3; destroying it
         * frees 3 - 1 = 2 slots. It reads the entry below after removing its own, so the root
         * scope from the constructor has to stay open.
         */
        public final void destroyScope() throws LPLCompilerException {
            if (scope.isEmpty()) {
                throw new IllegalStateException();
            }
            vars.removeLast().clear();
            int count = scope.removeLast();
            stack.deallocateVariables(count - scope.getLast());
            log("SCOPE", "Destroy Scope " + scope.size() + ".");
        }

        /**
         * Declares each given name as a global with no slot in the innermost scope.
         */
        public final void setInitialGlobals(Collection<String> initGlobals) {
            HashMap<String, Variable> current = current();
            initGlobals.stream().forEach((varName) -> {
                Variable var = new Variable(
                        VariableType.GLOBAL, varName, -1, false);
                current.put(varName, var);
                log("VARS", "Get init Global var, name = " + varName
                        + ", ref = " + (-1) + ".");
            });
        }

        private HashMap<String, Variable> current() {
            return vars.getLast();
        }

        /**
         * Returns an existing global of that name as it is, fails when the name already resolves
         * to a non-global, and otherwise records a new global in the innermost scope. The lookup
         * goes through get with localKeyword false, so in a child unit it also reaches up the
         * parent chain.
         */
        public final Variable createGlobal(String name, boolean locked)
                throws LPLCompilerException {
            Variable var = get(name, false, locked);
            if (var != null) {
                if (var.isGlobal()) {
                    return var;
                }
                throw new LPLCompilerException(instrs,
                        "Variable '" + name + "' has already exists"
                        + " in local form");
            }
            var = new Variable(
                    VariableType.GLOBAL, name, -1, locked);
            current().put(name, var);
            log("VARS", "Get new Global var, name = " + name
                    + ", ref = " + (-1) + ".");
            return var;
        }

        /**
         * Not a pure test. When localKeyword is false and the name is found nowhere, it declares a
         * global and answers true, so with false it only returns true or throws. With true it
         * answers whether the name is in this unit's scopes or is a non-global of an enclosing
         * unit.
         */
        public final boolean exists(String name, boolean localKeyword, boolean locked)
                throws LPLCompilerException {
            ListIterator<HashMap<String, Variable>> it = vars.listIterator(vars.size());
            HashMap<String, Variable> v;
            while (it.hasPrevious()) {
                v = it.previous();
                if (v.containsKey(name)) {
                    return true;
                }
            }
            // With localKeyword false, the recursive call already declares an unknown name as a
            // global of the outermost unit, so this unit adds nothing.
            if (parent != null) {
                // A global of an enclosing unit does not count for `local` and class bodies, which
                // declare their own variable instead.
                if (parent.exists(name, localKeyword, locked)
                        && !(localKeyword && parent.get(name, false, locked).isGlobal())) {
                    return true;
                }
            }
            if (!localKeyword) {
                createGlobal(name, false);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Searches this unit's scopes innermost first; in the outermost unit (no parent) a miss is
         * null. Otherwise the parent chain is asked. A miss there becomes a new global when
         * localKeyword is false. A global found there is returned, or hidden when localKeyword is
         * true. Any other variable is captured as an UP_POINTER in this unit's first scope, so the
         * next lookup of that name finds the pointer directly.
         */
        public final Variable get(String name, boolean localKeyword,
                boolean locked)
                throws LPLCompilerException {
            ListIterator<HashMap<String, Variable>> it = vars.listIterator(vars.size());
            HashMap<String, Variable> v;
            Variable var;
            while (it.hasPrevious()) {
                v = it.previous();
                var = v.get(name);
                if (var != null) {
                    return var;
                }
            }
            if (parent == null) {
                return null;
            }
            var = parent.get(name, localKeyword, locked);
            if (var == null) {
                if (!localKeyword) {
                    return createGlobal(name, false);
                } else {
                    return null;
                }
            } else {
                Variable p;
                if (var.isGlobal()) {
                    return localKeyword ? null : var;
                }
                // Pointer indices come from their own counter, apart from stack slots: the first
                // captured name gets ref 0, the second ref 1. A captured variable that is locked
                // is moved to the set state here.
                p = new Variable(
                        VariableType.UP_POINTER,
                        var.name, localRefs++, var.locked >= 0);
                if (p.isLocked()) {
                    p.lock();
                }
                p.pointerRef = var;
                // Stored in the unit-level map, not the innermost one, so it outlives the block
                // where the name was first used.
                vars.getFirst().put(name, p);
                pointers.add(p);
                log("VARS", "Create new Local Pointer to variable '" + p.name
                        + ", with ref = " + p.ref + ".");
                return p;
            }
        }

        /**
         * Visits the non-global entries of the unit-level scope, up-pointers included, in HashMap
         * order, which is not fixed.
         */
        public final void iterateFirstLocalVariables(Consumer<Variable> c) {
            vars.getFirst().values().stream()
                    .filter((var) -> (!var.isGlobal()))
                    .forEach((var) -> {
                        c.accept(var);
                    });
        }

        /**
         * Declares a new slot-backed local in the innermost scope and moves the scope marker to
         * its slot. The lookup uses localKeyword true, so enclosing globals do not block it. Any
         * name already in this unit's scopes, even a global or one in an outer block, is an error,
         * and so is a local of an enclosing unit, which the lookup turns into an UP_POINTER. The
         * exception is a LOCAL_POINTER, which is returned for reuse.
         */
        public final Variable createLocal(String name, boolean locked)
                throws LPLCompilerException {
            Variable var;
            if ((var = get(name, true, locked)) != null) {
                if (var.isLocalPointer()) {
                    return var;
                }
                throw new LPLCompilerException(instrs,
                        "Variable '" + name + "' has already exists");
            }
            var = new Variable(
                    VariableType.LOCAL, name, stack.allocateVariable(), locked);
            scope.set(scope.size() - 1, var.ref);
            jb.releasePointer(var.ref);
            current().put(name, var);
            log("VARS", "Create new Local var, name = " + name
                    + ", ref = " + var.ref + ".");
            return var;
        }

        /**
         * Checks for duplicates with exists(name, true, ...), which also consults the parent.
         * createFunction calls this before it links the parent, so only repeated parameter names
         * clash, not the enclosing unit's names.
         */
        public final Variable createParameter(String name)
                throws LPLCompilerException {
            if (exists(name, true, false)) {
                throw new LPLCompilerException(instrs,
                        "Variable '" + name + "' has already exists");
            }
            Variable var = new Variable(
                    VariableType.LOCAL, name, stack.allocateVariable(), false);
            scope.set(scope.size() - 1, var.ref);
            current().put(name, var);
            log("VARS", "Create new Local Parameter var, name = " + name
                    + ", ref = " + var.ref + ".");
            return var;
        }

        /**
         * Attributes get no slot (ref -1) and use the same duplicate check as parameters.
         */
        public final Variable createClassAttribute(String name)
                throws LPLCompilerException {
            if (exists(name, true, false)) {
                throw new LPLCompilerException(instrs,
                        "Variable '" + name + "' has already exists");
            }
            Variable var = new Variable(
                    VariableType.CLASS_ATTRIBUTE, name, -1, false);
            current().put(name, var);
            log("VARS", "Create new Class Attribute var, name = " + name
                    + ", ref = " + var.ref + ".");
            return var;
        }

        /**
         * Declares the locked local `self` in the next slot, without a duplicate check. compile
         * calls it before any other declaration in the class units built here, so self gets slot 0
         * there.
         */
        public final Variable createClass()
                throws LPLCompilerException {
            Variable var = new Variable(
                    VariableType.LOCAL, "self", stack.allocateVariable(), true);
            scope.set(scope.size() - 1, var.ref);
            current().put("self", var);
            log("VARS", "Create new Local var, name = self"
                    + ", ref = " + var.ref + ".");
            return var;
        }

        public final Variable[] getPointersInfo() {
            return pointers.toArray(new Variable[pointers.size()]);
        }

        public final Variable[] getFirstLocals() {
            return vars.getFirst().values().stream()
                    .filter((var) -> (var.isLocal()))
                    .toArray((int size) -> new Variable[size]);
        }
    }

    /**
     * Constant pool of the unit: each distinct literal gets the next index the first time it is
     * seen, as decided by Literal's equals and hashCode. E.g. registering "a", 1, "a" assigns 0
     * and 1, and getValues has length 2.
     */
    final class Literals {

        private final HashMap<Literal, Integer> lits;
        private int count;

        public Literals() {
            lits = new HashMap<>();
            count = 0;
        }

        /**
         * Hands back the literal itself, not its number; the call only makes sure the literal is
         * registered.
         */
        public final Literal getLiteralIndex(Literal lit) {
            if (lits.get(lit) != null) {
                return lit;
            }
            lits.put(lit, count++);
            return lit;
        }

        /**
         * Places each value at its assigned index; the indices run densely from 0, so every array
         * cell is filled.
         */
        public final LPLValue[] getValues() {
            LPLValue[] values = new LPLValue[lits.size()];
            lits.entrySet().stream().forEach(
                    (e) -> {
                        values[e.getValue()] = e.getKey().getValue();
                    });
            return values;
        }
    }

    static final class Closures {
    }

    enum ScopeType {
        IF,
        ELIF,
        ELSE,
        WHILE,
        FOR,
        REPEAT,
        TRY,
        EXCEPT,;
    }

    /**
     * One open control block. For if, elseif and else, flag1 is the pending jump to patch when the
     * branch ends, and links holds jumps from earlier branches to the end of the chain. For loops,
     * flag1 is the handle before the loop head (null when the loop starts the unit), flag2 the
     * exit jump, and links the break jumps. For try, flag1 is the handle before the body. For
     * except, flag1 is the start handle and flag2 the jump that skips the handler.
     */
    final class Scope {

        private final ScopeType type;
        private InstructionHandle flag1;
        private InstructionHandle flag2;
        private final LinkedList<InstructionHandle> links;

        public Scope(ScopeType type) {
            this.type = type;
            this.links = new LinkedList<>();
        }

        public final void setFlag1(InstructionHandle flag) {
            this.flag1 = flag;
        }

        public final void setFlag2(InstructionHandle flag) {
            this.flag2 = flag;
        }

        public final InstructionHandle getFlag1() {
            return flag1;
        }

        public final InstructionHandle getFlag2() {
            return flag2;
        }

        public final void addLink(InstructionHandle ih) {
            this.links.add(ih);
        }

        public final void forEachLink(Consumer<InstructionHandle> consumer) {
            this.links.forEach(consumer);
        }

        public final boolean is(ScopeType type) {
            return this.type == type;
        }

        public final boolean is(ScopeType... types) {
            for (ScopeType t : types) {
                if (type == t) {
                    return true;
                }
            }
            return false;
        }

        public final boolean isLoop() {
            return is(ScopeType.REPEAT, ScopeType.WHILE, ScopeType.FOR);
        }
    }

    /**
     * Stack of open blocks; `end` pops the top. Lookups by type search from the innermost block
     * outward, so break and continue bind to the nearest loop.
     */
    final class Scopes {

        private final LinkedList<Scope> scopes;

        public Scopes() {
            scopes = new LinkedList<>();
        }

        public final void push(Scope scope) {
            this.scopes.add(scope);
        }

        public final void push(ScopeType scopeType) {
            this.scopes.add(new Scope(scopeType));
        }

        public final void push(ScopeType scopeType, InstructionHandle flag1) {
            Scope s;
            this.scopes.add(s = new Scope(scopeType));
            s.flag1 = flag1;
        }

        public final void push(ScopeType scopeType, InstructionHandle flag1, InstructionHandle flag2) {
            Scope s;
            this.scopes.add(s = new Scope(scopeType));
            s.flag1 = flag1;
            s.flag2 = flag2;
        }

        public final Scope peek() {
            return scopes.getLast();
        }

        public final Scope pop() {
            return scopes.removeLast();
        }

        public final boolean isEmpty() {
            return scopes.isEmpty();
        }

        public final boolean containsScopeType(ScopeType type) {
            return scopes.stream().anyMatch((scope) -> (scope.type == type));
        }

        public final Scope getLastScopeByType(ScopeType type) {
            ListIterator<Scope> it = scopes.listIterator(scopes.size());
            Scope s;
            while (it.hasPrevious()) {
                s = it.previous();
                if (s.type == type) {
                    return s;
                }
            }
            return null;
        }

        public final Scope getLastScopeByType(ScopeType... types) {
            ListIterator<Scope> it = scopes.listIterator(scopes.size());
            Scope s;
            while (it.hasPrevious()) {
                s = it.previous();
                for (ScopeType type : types) {
                    if (s.type == type) {
                        return s;
                    }
                }
            }
            return null;
        }

        public final InstructionHandle peekGetFlag1() {
            return peek().flag1;
        }

        public final InstructionHandle peekGetFlag2() {
            return peek().flag2;
        }

        public final void peekSetFlag1(InstructionHandle flag) {
            peek().flag1 = flag;
        }

        public final void peekSetFlag2(InstructionHandle flag) {
            peek().flag2 = flag;
        }
    }

    /**
     * Default values and packed extra arguments exclude each other. The builder gets the unit's
     * name both as class name and as file name. The root variable scope opened at the end stays
     * open for the unit's life, and destroyScope relies on that.
     */
    public CompilerUnit(LPLClassLoader cl, String name, int argsLen,
            int defaultValues, CompilerState state,
            ClassRepository repository,
            boolean packedExtraArgs, boolean evalMode) {
        if (defaultValues > 0 && packedExtraArgs) {
            throw new IllegalStateException();
        }
        this.cl = Objects.requireNonNull(cl);
        this.jb = new JavaBuilder(name, name + ".class", argsLen, packedExtraArgs, defaultValues);
        this.stack = new Stack();
        this.vars = new Variables();
        this.lits = new Literals();
        this.scopes = new Scopes();
        this.closures = new Closures();
        this.compiledData = null;
        this.returns = 0;
        this.finish = false;
        this.evalMode = evalMode;
        this.state = state;
        this.repository = repository;
        this.log = null;
        this.source = null;
        this.bytecode = new Bytecode(this, jb);
        vars.createScope();
    }

    /**
     * Lets embedding code declare names before compiling. Compiler errors come out as the
     * unchecked IllegalArgumentException.
     */
    public final void insertLocalVariable(String name, boolean locked) throws IllegalArgumentException {
        try {
            vars.createLocal(name, locked);
        } catch (LPLCompilerException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public final void insertGlobalVariable(String name, boolean locked) throws IllegalArgumentException {
        try {
            vars.createGlobal(name, locked);
        } catch (LPLCompilerException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Reads statements until parseLine sets finish at end of input, dropping empty ones such as
     * blank lines or a lone ';'. finish is cleared afterwards because compile(boolean) also stops
     * while it is set.
     */
    private void parseAllInstructions() throws LPLCompilerException {
        LinkedList<SourceData> data = new LinkedList<>();
        SourceData sd;
        while (!finish) {
            sd = parseLine(-1);
            if (!sd.isEmpty()) {
                data.add(sd);
            }
        }
        finish = false;
        instrs = new Instructions(data);
    }

    /**
     * The order matters: the reader must be set while parsing, and it is cleared before emitting,
     * because compile(boolean) works only from instrs.
     */
    public final void compile(InputStream inputSource, boolean createMain)
            throws LPLCompilerException {
        log("INFO", "Start compilation at " + new Date());
        Objects.requireNonNull(inputSource);
        this.source = new CodeReader(inputSource);
        parseAllInstructions();
        this.source = null;
        compile(createMain);
    }

    public final void compile(String scode, boolean createMain)
            throws LPLCompilerException {
        log("INFO", "Start compilation at " + new Date());
        Objects.requireNonNull(scode);
        this.source = new CodeReader(scode);
        parseAllInstructions();
        this.source = null;
        compile(createMain);
    }

    /**
     * Emits code for instrs and links the class. A class unit with 0 arguments, as computeObject
     * makes it, first builds its instance object and then binds `self`; with 1 argument, as
     * createClass makes it, only `self` is declared. Class and function units reserve up-pointer
     * slots before the body. The up-pointer array is sized only after the body, once every capture
     * made while compiling it is known.
     */
    private void compile(boolean createMain) throws LPLCompilerException {
        try {
            log("INFO", "Compiling code");
            if (state == CompilerState.CLASS) {
                switch (jb.getArgsCount()) {
                    case 0:
                        jb.createClassObject(0);
                        vars.createClass();
                        break;
                    case 1:
                        vars.createClass();
                        break;
                    default:
                        throw new IllegalStateException();
                }
                jb.createUpPointerSlots();
            }
            if (state == CompilerState.FUNCTION) {
                jb.createUpPointerSlots();
            }
            SourceData data;
            while (!instrs.isEnd() && !finish) {
                data = instrs.current();
                compileSourceData(data);
                instrs.increase();
            }
            // Class bodies end without Return here; every other unit gets a final Return, which
            // also covers a body whose last statement is not a return.
            if (state != CompilerState.CLASS) {
                bytecode.Return();
            }
            // Scripts skip the up-pointer array; nested units size it by the captures collected in
            // vars.pointers.
            if (state != CompilerState.SCRIPT) {
                jb.initiateUpPointersArray(vars.pointers.size());
            }
            log("INFO", "Linking code");
            compiledData = jb.completeClass(state, createMain, 0);
            log("INFO", "Code Compiled");
            if (repository != null) {
                repository.registerClass(state == CompilerState.SCRIPT,
                        jb.getClassName(), compiledData);
            }
        } catch (Throwable th) {
            // Any other throwable is wrapped together with instrs, so the error points at the
            // statement being compiled.
            if (th instanceof LPLCompilerException) {
                throw (LPLCompilerException) th;
            } else {
                throw new LPLCompilerException(instrs, th);
            }
        }
    }

    /**
     * The leading keyword is consumed before dispatch. `local`, `global`, `locked` and `attribute`
     * hand over the tokens after the keyword. An empty statement emits nothing.
     */
    private void compileSourceData(SourceData data)
            throws LPLCompilerException {
        if (data.isEmpty()) {
            return;
        }
        Keyword keyword;
        // The cursor now points past the keyword. A keyword with no branch below emits nothing for
        // the statement.
        if (data.get().isKeyword()) {
            keyword = (Keyword) data.get();
            data.increase();
            if (keyword.equals(Keyword.END)) {
                computeEnd(data, true);
                return;
            }
            if (keyword.equals(Keyword.IF)) {
                computeIf(data);
                return;
            }
            if (keyword.equals(Keyword.ELSEIF)) {
                computeElseIf(data);
                return;
            }
            if (keyword.equals(Keyword.ELSE)) {
                computeElse(data);
                return;
            }
            if (keyword.equals(Keyword.WHILE)) {
                computeWhile(data);
                return;
            }
            if (keyword.equals(Keyword.REPEAT)) {
                computeRepeat(data);
                return;
            }
            if (keyword.equals(Keyword.FOR)) {
                computeFor(data);
                return;
            }
            if (keyword.equals(Keyword.CONTINUE)) {
                computeContinue(data);
                return;
            }
            if (keyword.equals(Keyword.BREAK)) {
                computeBreak(data);
                return;
            }
            if (keyword.equals(Keyword.LOCAL)) {
                // subdata counts from the array start, not from idx, so subdata(1, size - 1) is
                // exactly the tokens after the leading keyword.
                computeSequence(data.subdata(1, data.size() - 1), true, false);
                return;
            }
            if (keyword.equals(Keyword.GLOBAL)) {
                computeSequence(data.subdata(1, data.size() - 1), false, false);
                return;
            }
            if (keyword.equals(Keyword.LOCKED)) {
                computeLocked(data.subdata(1, data.size() - 1));
                return;
            }
            if (keyword.equals(Keyword.RETURN)) {
                computeReturn(data);
                return;
            }
            if (keyword.equals(Keyword.TRY)) {
                computeTry(data);
                return;
            }
            if (keyword.equals(Keyword.EXCEPT)) {
                computeExcept(data);
                return;
            }
            if (keyword.equals(Keyword.RAISE)) {
                computeRaise(data);
                return;
            }
            // `print` compiles the rest of the statement as one expression and prints its value.
            if (keyword.equals(Keyword.PRINT)) {
                operate(data, false);
                bytecode.print();
                return;
            }
            if (keyword.equals(Keyword.ATTRIBUTE)) {
                createAttributes(data.subdata(1, data.size() - 1));
                return;
            }
        } else {
            // Statements without a leading keyword are assignments, declarations or expression
            // statements.
            computeSequence(data, false, false);
        }
    }

    public final byte[] getCompiledData() {
        return compiledData;
    }

    /**
     * Closes the innermost open block. requireOnly is true for a standalone `end` statement; the
     * inline if passes false, since more tokens share its line. Each branch destroys the variable
     * scope that the opening statement created.
     */
    private void computeEnd(SourceData data, boolean requireOnly)
            throws LPLCompilerException {
        if (requireOnly && data.size() != 1) {
            throw new LPLCompilerException(data, "Unexpected more instructions after 'end'.");
        }
        if (scopes.isEmpty()) {
            throw new LPLCompilerException(data, "Unexpected 'end' instruction.");
        }
        Scope scope = scopes.pop();
        // A try block must be turned into except before its end.
        if (scope.is(ScopeType.TRY)) {
            throw new LPLCompilerException(instrs, "Require 'excep' directive before 'end' in try/except block.");
        } else if (scope.is(ScopeType.EXCEPT)) {
            // Hands over the start of the guarded code and the jump emitted at the end of the try
            // body.
            bytecode.createTryExceptHandle(scope.getFlag1(), scope.getFlag2());
            vars.destroyScope();
        } else if (scope.is(ScopeType.IF, ScopeType.ELIF, ScopeType.ELSE)) {
            // The last branch's pending jump and the skip jumps of the earlier branches are all
            // patched here, at the end of the chain.
            bytecode.modifyJump(scope.getFlag1(), data.line);
            vars.destroyScope();
            scope.forEachLink((ih) -> {
                bytecode.modifyJump(ih, data.line);
            });
        } else if (scope.isLoop()) {
            // Back edge to the loop head: the instruction after flag1, or the unit's first
            // instruction when the loop began the unit. flag2 is the exit test, which a bare
            // repeat does not have. The break jumps in links are patched here too.
            bytecode.jump(scope.getFlag1() == null ? jb.getFirstHandle() : scope.getFlag1().getNext());
            if (scope.getFlag2() != null) {
                bytecode.modifyJump(scope.getFlag2(), data.line);
            }
            vars.destroyScope();
            scope.forEachLink((ih) -> {
                bytecode.modifyJump(ih, data.line);
            });
        }
    }

    /**
     * Jumps to the same head that the loop's end jumps to. For a counting repeat that head is the
     * counter increment, so continue advances the counter; for while it is the condition.
     */
    private void computeContinue(SourceData data) throws LPLCompilerException {
        if (data.size() != 1) {
            throw new LPLCompilerException(data, "Invalid use of 'continue' command.");
        }
        Scope s = scopes.getLastScopeByType(ScopeType.FOR, ScopeType.REPEAT, ScopeType.WHILE);
        if (s == null) {
            throw new LPLCompilerException(data, "'continue' command only works in loops scope.");
        }
        bytecode.jump(s.getFlag1() == null ? jb.getFirstHandle() : s.getFlag1().getNext());
    }

    /**
     * Emits a jump with no target yet and files it in the nearest loop's links; that loop's end
     * patches it.
     */
    private void computeBreak(SourceData data) throws LPLCompilerException {
        if (data.size() != 1) {
            throw new LPLCompilerException(data, "Invalid use of 'break' command.");
        }
        Scope s = scopes.getLastScopeByType(ScopeType.FOR, ScopeType.REPEAT, ScopeType.WHILE);
        if (s == null) {
            throw new LPLCompilerException(data, "'break' command only works in loops scope.");
        }
        bytecode.emptyJump();
        s.addLink(bytecode.getLastHandle());
    }

    /**
     * Shared by all units, so generated names such as Foo$0, Foo$obj$1 and Foo$class$2 do not
     * repeat while the class is loaded.
     */
    private static long closureCounter = 0;

    /**
     * Compiles `( params ) Block`, starting at '(', into a child FUNCTION unit and emits a closure
     * over it. A parameter is a name, `name...` for variadic (last only, and not together with
     * defaults), or `name = expr`. Methods get an implicit first parameter, self. Default
     * expressions are compiled here, in the defining unit, each leaving one value on this unit's
     * stack before the closure is emitted.
     */
    private void createFunction(SourceData data, boolean isMethod)
            throws LPLCompilerException {
        if (!data.get().equals(Separator.L_BRACKET)) {
            throw new LPLCompilerException(data, "Syntax error."
                    + " Expected '(' in a 'function' or 'method' definition");
        }
        SourceData[] args = data.getScope(SourceData.SCOPE_TYPE_BRACKET).splitByToken(Separator.COMMA);
        // An empty list `()` splits into one empty part, which means no parameters.
        if (args.length == 1 && args[0].isEmpty()) {
            args = new SourceData[0];
        }
        LinkedList<String> parameters = new LinkedList<>();
        if (isMethod) {
            parameters.add("self");
        }
        boolean varargs = false;
        int defaultValues = 0;
        for (SourceData arg : args) {
            if (arg.size() != 1 || !arg.get().isToken()) {
                if (arg.size() > 2 && arg.get().isToken()) {
                    if (varargs) {
                        throw new LPLCompilerException(data, "Cannot use varargs with default values");
                    }
                    arg.increase();
                    if (!arg.get().equals(Separator.DEFAULT_ASSIGNATOR)) {
                        throw new LPLCompilerException(data, "Expected '=' in a default value declaration");
                    }
                    arg.increase();
                    operate(arg, false);
                    if (!arg.isEnd()) {
                        throw new LPLCompilerException(data, "Expected end of sequence after value declaration");
                    }
                    // Resets the cursor so the name is read from index 0 below.
                    arg.idx = 0;
                    defaultValues++;
                }
                if (!arg.get().isToken()
                        || (!arg.get(1).equals(Separator.THREE_POINTS) && defaultValues <= 0)) {
                    throw new LPLCompilerException(data,
                            "Expected a valid argname into 'function' or 'method' declaration");
                }
            }
            if (varargs) {
                throw new LPLCompilerException(data,
                        "Invalid varagrs position into 'function' or 'method' declaration");
            }
            if (arg.size() == 2 && arg.get(1).equals(Separator.THREE_POINTS)) {
                if (defaultValues > 0) {
                    throw new LPLCompilerException(data, "Cannot use varargs with default values");
                }
                varargs = true;
            }
            parameters.add(arg.get().getString());
        }
        // The argument count includes self for methods, and varargs tells the child how to pack
        // extra arguments.
        CompilerUnit closureComp = new CompilerUnit(cl, jb.getClassName() + "$"
                + (closureCounter++), isMethod ? args.length + 1 : args.length,
                defaultValues, CompilerState.FUNCTION, repository, varargs, false);
        // Parameters are declared before the parent link is set, so the duplicate check sees only
        // the other parameters and not the enclosing unit's names.
        for (String parameter : parameters) {
            closureComp.vars.createParameter(parameter);
        }
        // From here on, names the body does not declare resolve through this unit: its locals
        // become up-pointers and unknown names become globals.
        closureComp.vars.parent = this.vars;
        // getScope left idx on ')'. The next token must be the Block the parser built from the
        // body lines.
        data.increase();
        if (!data.get().isBlock()) {
            throw new LPLCompilerException(data, "Function error. Unknown error");
        }
        Block block = (Block) data.get();
        closureComp.instrs = block.getInstructions();
        // The child has no reader; it compiles the Block's statements directly.
        closureComp.compile(false);
        Class<? extends LPLFunction> fclosure
                = Bytecode.compileData(cl, closureComp.jb.getClassName(), closureComp.compiledData);
        // The pointer list tells the closure which outer variables the child captured, in ref
        // order.
        bytecode.closure(fclosure, closureComp.jb, closureComp.vars.getPointersInfo());
        data.increase();
    }

    /**
     * Turns `#expr` into a zero-argument function whose body is `return expr`. expr runs to the
     * next comma at depth 0, or to the end of the statement; if a comma is found, idx stays on it
     * for the caller. E.g. `# x + 1` becomes ( ) followed by a Block holding `return x + 1`.
     */
    private void createSequenceFunction(SourceData data)
            throws LPLCompilerException {
        int index = data.idx;
        SourceData data2 = data.getUntil(Separator.COMMA, false);
        if (data2 == null) {
            data2 = data.subdata(index);
            data.setIndex(data.size());
        }
        // The synthetic statement: the return keyword followed by the expression tokens.
        CodeToken[] tline = new CodeToken[data2.size() + 1];
        tline[0] = Keyword.RETURN;
        System.arraycopy(data2.data, 0, tline, 1, data2.size());
        CodeToken[] tokens = new CodeToken[3];
        tokens[0] = Separator.L_BRACKET;
        tokens[1] = Separator.R_BRACKET;
        // Lines are passed explicitly because source is null while emitting.
        tokens[2] = new
                Block(new SourceData[]{new SourceData(tline, data.line)});
        data2 = new SourceData(tokens, data.line);
        createFunction(data2, false);
    }

    /**
     * The values after `return` are split at top-level commas. If any part ends in a call that can
     * yield several results, wrapVarargsTail packs them; otherwise wrapArgsToVarargs packs the
     * fixed count. A bare `return` emits only Return.
     */
    private void computeReturn(SourceData data) throws LPLCompilerException {
        if (state == CompilerState.CLASS) {
            throw new LPLCompilerException(instrs,
                    "Cannot use 'return' directive in class definition.");
        }
        if (data.size() > 1) {
            SourceData[] parts = data.subdata(1).splitBySeparatorInScope(Separator.COMMA);
            boolean multiresponse = false;
            for (SourceData part : parts) {
                if (operate(part, true) && !multiresponse) {
                    multiresponse = true;
                }
            }
            if (multiresponse) {
                bytecode.wrapVarargsTail(parts.length);
            } else {
                bytecode.wrapArgsToVarargs(parts.length);
            }
        }
        ++returns;
        bytecode.Return();
    }

    /**
     * Packs the values the same way as return, between initRaise and raise.
     */
    private void computeRaise(SourceData data) throws LPLCompilerException {
        bytecode.initRaise();
        if (data.size() > 1) {
            SourceData[] parts = data.subdata(1).splitBySeparatorInScope(Separator.COMMA);
            boolean multiresponse = false;
            for (SourceData part : parts) {
                if (operate(part, true) && !multiresponse) {
                    multiresponse = true;
                }
            }
            if (multiresponse) {
                bytecode.wrapVarargsTail(parts.length);
            } else {
                bytecode.wrapArgsToVarargs(parts.length);
            }
        }
        bytecode.raise();
    }

    /**
     * Block form: `if cond then` or `if cond` opens an IF scope whose flag1 is the conditional
     * jump. Inline form: `if cond then stmt end` or `if cond then stmt else stmt end` on one line
     * compiles one statement per branch and closes the scope at once. The variable scope opens
     * before the condition is compiled.
     */
    private void computeIf(SourceData data)
            throws LPLCompilerException {
        int index = data.idx;
        SourceData data2;
        boolean sepword = true;
        // Without `then`, the whole rest is the condition. The cursor is put on the last token so
        // that the increase below reaches the end.
        data2 = data.getUntil(Keyword.THEN, false);
        if (data2 == null) {
            sepword = false;
            data2 = data.subdata(index);
            data.setIndex(data.size() - 1);
        }
        data.increase();
        vars.createScope();
        if (!data.isEnd() && !sepword) {
            throw new LPLCompilerException(data, "Syntax error. Expected 'End of instruction after 'if'.");
        }
        operate(data2, false);
        bytecode.If();
        scopes.push(ScopeType.IF, bytecode.getLastHandle());
        if (sepword && !data.isEnd()) {
            // Each branch body is exactly one statement. It ends at this if's own `end` or `else`,
            // found past any nested blocks.
            Object[] datares = data.getsUntil(true, Keyword.END, Keyword.ELSE);
            compileSourceData((SourceData) datares[0]);
            data.increase();
            // requireOnly is false because this `end` shares its line with the if.
            if (datares[1].equals(Keyword.END)) {
                computeEnd(data, false);
                return;
            }
            // The else part repeats computeElse inline: a fresh variable scope, a jump that ends
            // the then branch, the conditional jump patched, and an ELSE scope that inherits the
            // pending links.
            vars.destroyScope();
            vars.createScope();
            Scope scope = scopes.pop();

            bytecode.emptyJump();
            bytecode.modifyJump(scope.getFlag1(), data.line);
            scopes.push(ScopeType.ELSE, bytecode.getLastHandle());
            scope.forEachLink((tail)
                    -> {
                scopes.peek().addLink(tail);
            });
            data2 = data.getUntil(Keyword.END, true);
            data.increase();
            compileSourceData(data2);
            computeEnd(data, false);
        }
    }

    /**
     * Collects the tokens of an inline `if ... end` expression from idx up to and including its
     * own `end`. It skips the ends of nested blocks and checks round, special and square brackets,
     * and it leaves idx on that `end`. E.g. from `a then b else c end + 1` it returns `a then b
     * else c end`.
     */
    private SourceData findInlineStatement(SourceData data)
            throws LPLCompilerException {
        LinkedList<CodeToken> tokens = new LinkedList<>();
        CodeToken token;
        int par = 0;
        int sq = 0;
        int ends = 0;
        if (data.isEnd()) {
            throw new LPLCompilerException(data, "Illegal inline if empty statement");
        }
        while (!data.isEnd()) {
            token = data.get();
            if (token.equals(Keyword.END)) {
                if (ends == 0) {
                    if (par > 0) {
                        throw new LPLCompilerException(data, "Expected ')'");
                    }
                    if (sq > 0) {
                        throw new LPLCompilerException(data, "Expected ']'");
                    }
                    tokens.add(token);
                    return new SourceData(tokens, data.line);
                }
                ends--;
            } else if (token.equals(Keyword.IF)
                    || token.equals(Keyword.FOR)
                    || token.equals(Keyword.WHILE)
                    || token.equals(Keyword.REPEAT)
                    || token.equals(Keyword.TRY)) {
                ends++;
            } else if (token.equals(Separator.L_BRACKET) || token.equals(Separator.L_SP_BRACKET)) {
                par++;
            } else if (token.equals(Separator.L_SBRACKET)) {
                sq++;
            } else if (token.equals(Separator.R_BRACKET) || token.equals(Separator.R_SP_BRACKET)) {
                par--;
                if (par < 0) {
                    throw new LPLCompilerException(data, "Unexpected ')'");
                }
            } else if (token.equals(Separator.R_SBRACKET)) {
                sq--;
                if (sq < 0) {
                    throw new LPLCompilerException(data, "Unexpected ']'");
                }
            }
            tokens.add(token);
            data.increase();
        }
        throw new LPLCompilerException(data, "Expected 'end' at end of inline statement");
    }

    /**
     * Compiles `if cond then x else y end` as an expression that leaves one value: the test, the
     * then-value, a jump over the else-value, then the else-value. Both branches are required. A
     * nested if inside a branch raises the block count, so its own else and end are skipped by the
     * scans.
     */
    private void computeInlineIf(SourceData data)
            throws LPLCompilerException {
        SourceData base = findInlineStatement(data);
        //condition
        SourceData data2;
        data2 = base.getUntil(Keyword.THEN, true);
        operate(data2, false);
        InstructionHandle ifHand = bytecode.If();
        base.increase();
        //then
        data2 = base.getUntil(Keyword.ELSE, true);
        operate(data2, false);
        InstructionHandle elseHand = bytecode.emptyJump();
        bytecode.modifyJump(ifHand, data.line);
        // Both branch values were counted as pushes, but only one exists at run time, so one is
        // taken back from the model.
        stack.pop();
        base.increase();
        //else
        data2 = base.getUntil(Keyword.END, true);
        operate(data2, false);
        bytecode.modifyJump(elseHand, data.line);
        // Steps the outer statement past the `end` where findInlineStatement stopped.
        data.increase();
    }

    /**
     * Valid only after if or elseif; a fresh variable scope replaces the previous branch's. The
     * skip jump for the previous branch is emitted before that branch's conditional jump is
     * patched, and then the new condition and its test follow. The new ELIF scope inherits all
     * pending skip jumps.
     */
    private void computeElseIf(SourceData data)
            throws LPLCompilerException {
        if (scopes.isEmpty() || !(scopes.peek().is(ScopeType.IF, ScopeType.ELIF))) {
            throw new LPLCompilerException(data, "'elseif' require an 'if' or another 'elseif' instruction previously.");
        }
        int index = data.idx;
        SourceData condition;
        condition = data.getUntil(Keyword.THEN, false);
        if (condition == null) {
            condition = data.subdata(index);
            data.setIndex(data.size() - 1);
        }
        data.increase();
        vars.destroyScope();
        vars.createScope();
        if (!data.isEnd()) {
            throw new LPLCompilerException(data, "Syntax error. Expected 'End of instruction after 'elseif'.");
        }
        Scope scope = scopes.pop();
        InstructionHandle ih = bytecode.emptyJump();
        bytecode.modifyJump(scope.getFlag1(), data.line);
        operate(condition, false);
        bytecode.If();
        scopes.push(ScopeType.ELIF, bytecode.getLastHandle());
        scope.forEachLink((tail)
                -> {
            scopes.peek().addLink(tail);
        });
        // The new skip jump joins the inherited ones; all of them are patched at the end of the
        // chain.
        scopes.peek().addLink(ih);
    }

    /**
     * Like elseif without a condition. The ELSE scope's flag1 is the jump that ends the previous
     * branch, and it is patched at `end`.
     */
    private void computeElse(SourceData data)
            throws LPLCompilerException {
        if (data.size() != 1) {
            throw new LPLCompilerException(data, "Syntax error. Unexpected '(' after 'else'.");
        }
        if (scopes.isEmpty() || !(scopes.peek().is(ScopeType.IF, ScopeType.ELIF))) {
            throw new LPLCompilerException(data, "'else' require an 'if' or another 'elseif' instruction previously.");
        }
        vars.destroyScope();
        vars.createScope();
        Scope scope = scopes.pop();
        bytecode.emptyJump();
        bytecode.modifyJump(scope.getFlag1(), data.line);
        scopes.push(ScopeType.ELSE, bytecode.getLastHandle());
        scope.forEachLink((tail)
                -> {
            scopes.peek().addLink(tail);
        });
    }

    /**
     * `while cond do` or `while cond`. flag2 is the conditional exit jump, patched when the loop
     * ends.
     */
    private void computeWhile(SourceData data)
            throws LPLCompilerException {
        int index = data.idx;
        SourceData condition;
        condition = data.getUntil(Keyword.DO, false);
        if (condition == null) {
            condition = data.subdata(index);
            data.setIndex(data.size() - 1);
        }
        data.increase();
        vars.createScope();
        // flag1 is the last instruction before the condition. Its getNext() is the condition's
        // first instruction, where `end` and `continue` jump back to; when the loop is the unit's
        // first code, flag1 is null and the head is the unit's first instruction.
        scopes.push(ScopeType.WHILE, bytecode.getLastHandle());
        operate(condition, false);
        bytecode.If();
        scopes.peekSetFlag2(bytecode.getLastHandle());
    }

    /**
     * `repeat` or `repeat this` loops until break, with no exit test. `repeat n this` runs a
     * hidden local from 0, compared with n on each pass; `repeat a to b this` starts it at a. The
     * counter is named repeat$itN with the first N not yet visible, so nested repeats get distinct
     * counters.
     */
    private void computeRepeat(SourceData data)
            throws LPLCompilerException {
        if (data.size() == 1 || (data.size() == 2 && data.data[1].equals(Keyword.THIS))) {
            vars.createScope();
            scopes.push(ScopeType.REPEAT, bytecode.getLastHandle(), null);
            return;
        }
        int index = data.idx;
        SourceData data2;
        data2 = data.getUntil(Keyword.THIS, false);
        if (data2 == null) {
            data2 = data.subdata(index);
            data.setIndex(data.size() - 1);
        }
        data.increase();
        vars.createScope();
        if (!data.isEnd()) {
            throw new LPLCompilerException(data, "Syntax error. Expected 'End of instruction after 'repeat'.");
        }
        SourceData[] parts = data2.splitByToken(Separator.TO);
        int itvarId = 0;
        while (vars.exists("repeat$it" + itvarId, true, false)) {
            itvarId++;
        }
        Variable it = vars.createLocal("repeat$it" + itvarId, false);
        InstructionHandle ihj;
        // One part means counting from 0 against a bound; two parts mean a start and a bound.
        if (parts.length == 1) {
            bytecode.load_c(lits.getLiteralIndex(Literal.ZERO));
            bytecode.store(it);
            // Layout: on entry, a jump over the increment; then the increment, which is the head
            // that end and continue return to; then the test of the counter against the bound. The
            // bound is compiled inside the loop, so it is evaluated on every pass.
            ihj = bytecode.emptyJump();
            scopes.push(ScopeType.REPEAT, ihj);
            bytecode.repeat_increase_it(it);
            bytecode.modifyJump(ihj, data.line);
            bytecode.load(it);
            operate(parts[0], false);
            bytecode.repeat_comparator();
            scopes.peekSetFlag2(bytecode.getLastHandle());
        } else if (parts.length == 2) {
            operate(parts[0], false);
            bytecode.store(it);
            ihj = bytecode.emptyJump();
            scopes.push(ScopeType.REPEAT, ihj);
            bytecode.repeat_increase_it(it);
            bytecode.modifyJump(ihj, data.line);
            bytecode.load(it);
            operate(parts[1], false);
            bytecode.repeat_comparator();
            scopes.peekSetFlag2(bytecode.getLastHandle());
        } else {
            throw new LPLCompilerException(data, "Syntax error. 'repeat' only supports one 'to' separator.");
        }
    }

    /**
     * `for a, b in expr do`: the loop names become new locals, then comes a hidden iterator
     * for$itN, and expr is compiled once before for_init. flag1 is for_init's last handle, so the
     * loop head is for_next. The handle that for_next returns becomes flag2, which the loop's end
     * patches as the exit.
     */
    private void computeFor(SourceData data)
            throws LPLCompilerException {
        int index = data.idx;
        SourceData data2;
        data2 = data.getUntil(Keyword.DO, false);
        if (data2 == null) {
            data2 = data.subdata(index);
            data.setIndex(data.size() - 1);
        }
        data.increase();
        vars.createScope();
        if (!data.isEnd()) {
            throw new LPLCompilerException(data, "Syntax error. Expected 'End of instruction after 'for'.");
        }
        // Only the first IN splits, so an IN inside the expression stays part of it.
        SourceData[] parts = data2.splitByToken(Operator.IN, 1);
        if (parts.length != 2) {
            throw new LPLCompilerException(data, "Syntax error. 'for' require a 'in' operator.");
        }
        SourceData[] pvars = parts[0].splitBySeparatorInScope(Separator.COMMA);
        Variable[] vvars = new Variable[pvars.length];
        for (int i = 0; i < pvars.length; i++) {
            if (pvars[i].size() != 1 || !pvars[i].get().isToken()) {
                throw new LPLCompilerException(data, "Syntax error. left part of 'for' requeries only a valid namevar.");
            }
            vvars[i] = vars.createLocal(pvars[i].get().toString(), false);
        }
        int itvarId = 0;
        while (vars.exists("for$it" + itvarId, true, false)) {
            itvarId++;
        }
        Variable it = vars.createLocal("for$it" + itvarId, false);
        operate(parts[1], false);
        bytecode.for_init(it);
        scopes.push(ScopeType.FOR, bytecode.getLastHandle());
        scopes.peekSetFlag2(bytecode.for_next(it, vvars));
    }

    /**
     * `try` must stand alone on its line. flag1 records the handle before the guarded code.
     */
    private void computeTry(SourceData data)
            throws LPLCompilerException {
        if (!data.isEnd()) {
            throw new LPLCompilerException(data, "Expected end of line after 'try' keyword");
        }
        vars.createScope();
        scopes.push(ScopeType.TRY, bytecode.getLastHandle());
    }

    /**
     * Turns the open TRY into an EXCEPT. A jump at the end of the guarded code skips the handler,
     * and the handler gets a fresh variable scope. `except a, b` binds to those names, reusing
     * visible variables and declaring new locals otherwise. A try at the very start of the unit
     * has no handle before it, so the unit's first instruction marks the start.
     */
    private void computeExcept(SourceData data)
            throws LPLCompilerException {
        if (scopes.isEmpty() || !(scopes.peek().is(ScopeType.TRY))) {
            throw new LPLCompilerException(data, "'except' require an 'try' instruction previously.");
        }
        Scope scope = scopes.pop();
        InstructionHandle start = scope.getFlag1();
        InstructionHandle end = bytecode.emptyJump();
        if (start == null) {
            start = jb.getFirstHandle();
        }
        SourceData svarname;
        // subdata(1) counts from the array start, so it drops exactly `except`.
        SourceData[] part = (data.isEnd()) ? new SourceData[0] : data.subdata(1).splitBySeparatorInScope(Separator.COMMA);
        vars.destroyScope();
        vars.createScope();
        Variable[] tvars = new Variable[part.length];
        for (int i = 0; i < part.length; i++) {
            svarname = part[i];
            if (svarname.size() != 1 || !svarname.get().isToken()) {
                throw new LPLCompilerException("Expected a valid varnames");
            }
            String name = svarname.get().getString();
            if (vars.exists(name, true, false)) {
                tvars[i] = vars.get(name, true, false);
            } else {
                tvars[i] = vars.createLocal(name, false);
            }
        }
        bytecode.initExcept(tvars);
        scopes.push(ScopeType.EXCEPT, start, end);
    }

    /**
     * Receives the tokens after `locked`: `locked local` declares locked locals, and plain
     * `locked` takes the global path.
     */
    private void computeLocked(SourceData data)
            throws LPLCompilerException {
        if (data.isEmpty()) {
            throw new LPLCompilerException(data, "Unexpected end of line in 'locked' declaration");
        }
        if (data.get().equals(Keyword.LOCAL)) {
            data.increase();
            if (data.isEmpty()) {
                throw new LPLCompilerException(data, "Unexpected end of line in 'locked' declaration");
            }
            // subdata(1) counts from the array start and so drops `local` whatever idx is.
            computeSequence(data.subdata(1), true, true);
        } else {
            computeSequence(data, false, true);
        }
    }

    /**
     * Handles statements without a leading keyword and the bodies of local, global and locked.
     * Without '=', a multi-token statement is an expression whose value is dropped, and a list of
     * names is a declaration. With one '=', comma lists on both sides are assigned pairwise, and a
     * final right-hand call can fill the remaining names.
     */
    private void computeSequence(SourceData data, boolean localKeyword, boolean locked)
            throws LPLCompilerException {
        // Eval applies only to the last statement at top level, so the last line of a block body
        // is not turned into a return.
        boolean eval = evalMode && (instrs.isLast() && scopes.isEmpty());
        boolean inClass = (state == CompilerState.CLASS);
        SourceData[] part = data.splitByToken(Separator.EQUALS);
        if (part.length == 1) {//no init variable statement
            if (!localKeyword) {
                if (part[0].size() > 1) {
                    if (eval) {
                        compileSourceData(part[0].insertFirst(Keyword.RETURN));
                    } else {
                        operateIgnoreReturn(part[0]);
                    }
                    return;
                } else if (part[0].isEmpty()) {
                    throw new LPLCompilerException(data, "Illegal empty instruction.");
                }
            }
            SourceData[] svars = part[0].splitBySeparatorInScope(Separator.COMMA);
            if (svars.length == 1) {
                if (svars[0].size() > 1) {
                    if (eval) {
                        compileSourceData(part[0].insertFirst(Keyword.RETURN));
                    } else {
                        operateIgnoreReturn(svars[0]);
                    }
                    return;
                } else if (svars[0].isEmpty()) {
                    throw new LPLCompilerException(data, "Illegal empty instruction.");
                } else if (eval && svars[0].size() == 1) {
                    compileSourceData(part[0].insertFirst(Keyword.RETURN));
                    return;
                }
            }
            Variable[] tvars = new Variable[svars.length];
            CodeToken token;
            for (int i = 0; i < svars.length; i++) {
                if (svars[i].size() != 1) {
                    throw new LPLCompilerException(
                            data, "In left side of equals operator can are only a namevars.");
                }
                token = svars[i].get();
                if (token.isToken()) {
                    String varname = token.getString();
                    // In a class body, lookups behave as with `local`: an unknown name is not
                    // declared global by the lookup itself, and the branch below picks its kind.
                    if (vars.exists(varname, (localKeyword || inClass), locked)) {
                        tvars[i] = vars.get(varname, (localKeyword || inClass), locked);
                    } else {
                        // A new name becomes a local with `local`, a class attribute at a class
                        // body's top scope (scope list of size 1), and a global otherwise.
                        tvars[i] = localKeyword
                                ? vars.createLocal(varname, locked)
                                : (inClass && vars.scope.size() == 1)
                                ? vars.createClassAttribute(varname)
                                : vars.createGlobal(varname, locked);
                        // New slot-backed names and attributes start out undefined; globals get no
                        // store.
                        if (!tvars[i].isGlobal()) {
                            bytecode.storeUndefined(tvars[i]);
                        }
                    }
                } else {
                    throw new LPLCompilerException(data, "In left side of equals operator can are only a namevars.");
                }
            }
        } else if (part.length == 2) {
            // The left-hand names are split at every comma without bracket tracking, since only
            // bare names are allowed there.
            SourceData[] svars = part[0].splitByToken(Separator.COMMA);
            Variable[] tvars = new Variable[svars.length];
            CodeToken token;
            for (int i = 0; i < svars.length; i++) {
                if (svars[i].size() != 1) {
                    throw new LPLCompilerException(
                            data, "In left side of equals operator can are only a namevars.");
                }
                token = svars[i].get();
                if (token.isToken()) {
                    String varname = token.getString();
                    if (vars.exists(varname, (localKeyword || inClass), locked)) {
                        tvars[i] = vars.get(varname, (localKeyword || inClass), locked);
                    } else {
                        tvars[i] = localKeyword
                                ? vars.createLocal(varname, locked)
                                : (inClass && vars.scope.size() == 1)
                                ? vars.createClassAttribute(varname)
                                : vars.createGlobal(varname, locked);
                    }
                } else {
                    throw new LPLCompilerException(
                            data, "In left side of equals operator can are only a namevars.");
                }
            }
            SourceData[] sops = part[1].splitBySeparatorInScope(Separator.COMMA);
            // Fewer right-hand values than names is allowed; more is an error.
            if (sops.length > tvars.length) {
                throw new LPLCompilerException(data, "There can be more commas in the right than on the left side of the '=' operator.");
            }
            for (int i = 0; i < sops.length; i++) {
                // Applies to the last right-hand expression when names remain. E.g. `a, b, c =
                // f()` compiles f() as a multi-result. For a and b it duplicates the result and
                // stores elements 0 and 1; element 2 is taken from the result itself and stored
                // into c. When the expression is single-valued, getVarargsValue(0) is stored into
                // the current name and later names get no store.
                if (i == sops.length - 1 && tvars.length > sops.length) {//Multi response final operation.
                    if (!operate(sops[i], true)) {//not multiresponse
                        bytecode.getVarargsValue(0);
                        bytecode.store(tvars[i]);
                    } else {
                        int len = tvars.length - i;
                        for (int j = 0; j < len; j++) {
                            if (j < len - 1) {
                                bytecode.dup();
                                // The copy made by dup is recorded in the stack model here.
                                stack.push();
                                bytecode.getVarargsValue(j);
                                bytecode.store(tvars[i]);
                                i++;
                            } else {
                                bytecode.getVarargsValue(j);
                                bytecode.store(tvars[i]);
                            }
                        }
                    }
                } else {
                    // A locked global assigned here and not yet set is marked used (0).
                    if (tvars[i].isGlobal()) {
                        if (locked && !tvars[i].isLockSetted()) {
                            tvars[i].locked = 0;//used
                        }
                    }
                    operate(sops[i], false);
                    bytecode.store(tvars[i]);
                }
            }
        } else {
            throw new LPLCompilerException(data,
                    "Operator = can only appear 1 time per instruction.");
        }
    }

    /**
     * `attribute a, b` in a class body: each name becomes a class attribute, and createAttribute's
     * result is stored into it.
     */
    private void createAttributes(SourceData data) throws LPLCompilerException {
        if (state != CompilerState.CLASS) {
            throw new LPLCompilerException(instrs, "invalid use of 'atribute' directive out of class definition.");
        }
        SourceData[] sops = data.splitBySeparatorInScope(Separator.COMMA);
        if (sops.length == 0 || (sops.length == 1 && sops[0].isEmpty())) {
            throw new LPLCompilerException(instrs, "Required one or more valid varnames.");
        }
        for (SourceData svarname : sops) {
            if (svarname.size() != 1) {
                throw new LPLCompilerException(instrs, "Required one or more valid varnames.");
            }
            String name = svarname.get().getString();
            Variable var = vars.createClassAttribute(name);
            bytecode.createAttribute(name);
            bytecode.store(var);
        }
    }

    /**
     * Called with idx just after '['. It reads the bracket contents as comma-separated entries:
     * `[:]` is an empty map, and entries of the form key : value fill a map through PUT_AT. If the
     * first entry is not key : value, idx is restored and false tells the caller to build a list;
     * a bad later entry is an error. E.g. `[]` gives one empty entry, which does not split into
     * two, so it becomes an empty list.
     */
    private boolean tryCreateMap(SourceData data) throws LPLCompilerException {
        final int lastPos = data.getIndex();
        // getScope needs idx on the '[' itself, and the increase afterwards steps past ']'.
        data.decrease();
        SourceData[] entries = data.getScope(SourceData.SCOPE_TYPE_SQUARE).splitBySeparatorInScope(Separator.COMMA);
        data.increase();
        if (entries.length > 0) {
            SourceData[] keyValue;
            if (entries.length == 1
                    && entries[0].size() == 1
                    && entries[0].get().equals(Separator.TWO_POINTS)) {
                bytecode.newMap();
                return true;
            }
            boolean first = true;
            for (SourceData entry : entries) {
                keyValue = entry.splitBySeparatorInScope(Separator.TWO_POINTS);
                if (keyValue.length != 2) {
                    if (first) {
                        data.setIndex(lastPos);
                        return false;
                    } else {
                        throw new LPLCompilerException(data, "Syntax error in map declaration");
                    }
                } else if (keyValue[0].isEmpty() || keyValue[1].isEmpty()) {
                    throw new LPLCompilerException(data, "Key map or Value map are not empty");
                }
                if (first) {
                    first = false;
                    bytecode.newMap();
                }
                operate(keyValue[0], false);
                operate(keyValue[1], false);
                bytecode.operator(Operator.PUT_AT);
            }
            return true;
        } else {
            data.setIndex(lastPos);
            return false;
        }
    }

    /**
     * Same bracket handling as the map. Each element is compiled and added in order, and `[]`
     * yields an empty list.
     */
    private void computeList(SourceData data)
            throws LPLCompilerException {
        data.decrease();
        SourceData[] parts = data.getScope(SourceData.SCOPE_TYPE_SQUARE).splitBySeparatorInScope(Separator.COMMA);
        data.increase();
        bytecode.newList();
        if (parts.length == 1 && parts[0].isEmpty()) {
            return;
        }
        for (SourceData part : parts) {
            operate(part, false);
            bytecode.listAdd();
        }
    }

    /**
     * idx must be on the opening bracket, and it ends past the closing one. Returns the argument
     * count, 0 for an empty list, or -1 when some argument ends in a multi-result call, in which
     * case wrapVarargsTail has packed the arguments.
     */
    private int computeArgs(SourceData data, boolean squareBrackets)
            throws LPLCompilerException {
        SourceData[] parts = data.getScope(
                squareBrackets ? SourceData.SCOPE_TYPE_SQUARE : SourceData.SCOPE_TYPE_BRACKET)
                .splitBySeparatorInScope(Separator.COMMA);
        data.increase();
        if (parts.length == 1 && parts[0].isEmpty()) {
            return 0;
        }
        boolean multiresponse = false;
        for (SourceData part : parts) {
            if (operate(part, true) && !multiresponse) {
                multiresponse = true;
            }
        }
        if (multiresponse) {
            bytecode.wrapVarargsTail(parts.length);
        }
        return multiresponse ? -1 : parts.length;
    }

    /**
     * Emits a plain call (doInvoke false) or a method invocation (true) on the operand compiled
     * just before. Results may be spread only when the call ends the expression and the caller
     * asked for multiple results. For methods, the end of tokens or METHOD_GET means a
     * zero-argument getter. METHOD_SET makes the whole rest of the expression the single value, or
     * -1 when that value is a multi-result. Otherwise a bracketed argument list follows.
     */
    private boolean computeFunction(SourceData data, boolean doInvoke, boolean multiresult)
            throws LPLCompilerException {
        if (!doInvoke) {
            int args = computeArgs(data, false);
            bytecode.call(args, multiresult && data.isEnd());
        } else {
            if (data.isEnd()) {//getter
                bytecode.method_call(0, multiresult && data.isEnd());
            } else {
                CodeToken mark = data.get();
                if (mark.equals(Separator.METHOD_GET)) {
                    data.increase();
                    bytecode.method_call(0, multiresult && data.isEnd());
                } else if (mark.equals(Separator.METHOD_SET)) {
                    data.increase();
                    boolean multiresponse = operate(data, true);
                    bytecode.method_call(multiresponse ? -1 : 1, multiresult && data.isEnd());
                } else {
                    int args = computeArgs(data, false);
                    bytecode.method_call(args, multiresult && data.isEnd());
                }
            }
        }
        // Always true; callers read data.isEnd to learn whether the result may be multiple.
        return true;
    }

    /**
     * `{ ... }` object literal. An empty body creates a plain object. Otherwise the body text is
     * parsed and compiled as a CLASS unit with no arguments, linked to this unit's variables, and
     * its class is instantiated along with the captured pointers.
     */
    private void computeObject(MetaClass mc) throws LPLCompilerException {
        if (!mc.getCodeReader().canPeek(0)) {
            bytecode.createObject();
            return;
        }
        CompilerUnit classComp
                = new CompilerUnit(cl, jb.getClassName() + "$obj$" + closureCounter++,
                        0, 0, CompilerState.CLASS, repository, false, false);
        // The MetaClass reader takes the place of source during parsing and is dropped before
        // emitting, as in the public compile methods.
        classComp.source = mc.getCodeReader();
        classComp.vars.parent = this.vars;
        classComp.parseAllInstructions();
        classComp.source = null;
        classComp.compile(false);
        Class<? extends LPLFunction> fclass
                = Bytecode.compileData(cl, classComp.jb.getClassName(), classComp.compiledData);
        bytecode.createObject(fclass, classComp.jb, classComp.vars.getPointersInfo());
    }

    /**
     * Expects the tokens the parser makes for a class declaration: a Block, then a bracketed list,
     * which the parser fills with `Object` when none was written. The body compiles as a CLASS
     * unit with one argument. The list after the block is compiled as arguments to newClass, and
     * the result is called with one argument.
     */
    private void createClass(SourceData data) throws LPLCompilerException {
        if (!data.get().isBlock()) {
            throw new LPLCompilerException(data, "Expected valid class block");
        }
        Block block = (Block) data.get();
        data.increase();
        if (data.isEnd(1)
                || !data.get().equals(Separator.L_BRACKET)) {
            throw new LPLCompilerException(data, "Invalid use of 'class' identifier.");
        }
        CompilerUnit classComp
                = new CompilerUnit(cl, jb.getClassName() + "$class$" + closureCounter++,
                        1, 0, CompilerState.CLASS, repository, false, false);
        classComp.vars.parent = this.vars;
        classComp.instrs = block.getInstructions();
        classComp.compile(false);
        Class<? extends LPLFunction> fclass
                = Bytecode.compileData(cl, classComp.jb.getClassName(), classComp.compiledData);
        bytecode.closure(fclass, classComp.jb, classComp.vars.getPointersInfo());
        int args = computeArgs(data, false);
        bytecode.newClass(args);
        bytecode.call(1, false);
    }

    /**
     * Each non-empty line of the struct block declares `[locked] name [= expr]`; a field without a
     * value gets undefined. Values are compiled in this unit between preInsertInStructDataList and
     * insertInStructDataList, into the list variable that is finally passed to createStruct.
     */
    private void createStruct(SourceData data) throws LPLCompilerException {
        if (!data.get().isBlock()) {
            throw new LPLCompilerException(data, "Expected valid struct block");
        }
        Block block = (Block) data.get();
        data.increase();
        Variable listVar = bytecode.initStructDataList();
        for (SourceData data2 : block.getInstructions().instrs) {
            if (!data2.isEmpty()) {
                boolean locked = false;
                if (data2.get().equals(Keyword.LOCKED)) {
                    locked = true;
                    data2.increase();
                }
                if (!data2.get().isToken()) {
                    throw new LPLCompilerException(data, "Expected valid varname for struct data");
                }
                String name = data2.get().toString();
                data2.increase();
                bytecode.preInsertInStructDataList(listVar, name, locked);
                if (data2.isEnd()) {
                    bytecode.loadUndefined();
                } else if (data2.get().equals(Separator.EQUALS)) {
                    data2.increase();
                    operate(data2, false);
                    if (!data2.isEnd()) {
                        throw new LPLCompilerException(data, "Expected end of instruction after struct data default value");
                    }
                } else {
                    throw new LPLCompilerException(
                            data, "Expected '=' after struct data name declaration or end of instruction");
                }
                bytecode.insertInStructDataList();
            }
        }
        bytecode.createStruct(listVar);
    }

    /**
     * Compiles one operand starting at idx, including any prefix operator and the operand it binds
     * to, and leaves idx after it. The token is consumed first, so branches that need it again,
     * like bracket groups, step back one.
     */
    private void computeToken(SourceData data)
            throws LPLCompilerException {
        CodeToken token = data.get();
        data.increase();
        if (token.isMetaClass()) {
            computeObject((MetaClass) token);
            return;
        }
        // A bracket group is compiled as a whole expression, and the increase steps past its ')'.
        if (token.equals(Separator.L_BRACKET)) {
            data.decrease();//inverse scope control
            SourceData data2 = data.getScope(SourceData.SCOPE_TYPE_BRACKET);
            operate(data2, false);
            data.increase();
            return;
        }
        if (token.equals(Separator.L_SP_BRACKET)) {
            data.decrease();//inverse scope control
            SourceData data2 = data.getScope(SourceData.SCOPE_TYPE_SP);
            operate(data2, false);
            data.increase();
            return;
        }
        if (token.equals(Separator.SEQ_FUNC)) {
            createSequenceFunction(data);
            return;
        }
        if (token.equals(Operator.NOT)) {
            // superOperator gathers the operand of not, ending before the first top-level operator
            // that ranks below it. It leaves idx one short, so the increase lands on that
            // operator.
            SourceData data2 = superOperator(data, Operator.NOT);
            operate(data2, false);
            data.increase();
            bytecode.operator(Operator.NOT);
            return;
        }
        if (token.equals(Operator.UNARY_MINUS) || token.equals(Operator.LOGIC_NOT)) {
            // Unary minus and `~` bind to the next single operand only, so `-x * y` is (-x) * y.
            computeToken(data);
            bytecode.operator((Operator) token);
            return;
        }
        if (token.equals(Operator.NEW)) {
            // The parser turns `X(args)` into X CALL ( args ). The constructor expression is
            // everything before CALL, and its arguments are read from the bracket after it.
            SourceData data2 = data.getUntil(Operator.CALL, false);
            if (data2 == null) {
                throw new LPLCompilerException(instrs, "Expected constructor call after new operator");
            }
            operate(data2, false);
            data.increase();
            int args = computeArgs(data, false);
            bytecode.New(args);
            return;
        }
        if (token.equals(Keyword.CLASS)) {
            createClass(data);
            data.increase();
            return;
        }
        if (token.equals(Keyword.STRUCT)) {
            createStruct(data);
            data.increase();
            return;
        }
        if (token.equals(Keyword.FUNCTION)) {
            createFunction(data, false);
            return;
        }
        if (token.equals(Keyword.METHOD)) {
            createFunction(data, true);
            return;
        }
        // `len ( expr )`: the bracket content is the whole operand.
        if (token.equals(Keyword.LEN)) {
            SourceData data2 = data.getScope(SourceData.SCOPE_TYPE_BRACKET);
            data.increase();
            operate(data2, false);
            if (!data2.isEnd()) {
                throw new LPLCompilerException(data, "Invalid format in cast operation.");
            }
            bytecode.get_length();
            return;
        }
        if (token.equals(Keyword.IF)) {
            computeInlineIf(data);
            return;
        }
        // Literals decoded by the parser and words that decode as literals now both go through the
        // constant pool.
        if (token.isLiteral()) {
            Literal lit = (Literal) token;
            bytecode.load_c(lits.getLiteralIndex(lit));
            return;
        }
        Literal lit;
        if ((lit = Literal.decode(token.getString())) != null) {
            bytecode.load_c(lits.getLiteralIndex(lit));
            return;
        }
        // '[' starts a literal; a map is tried first because that attempt can back out.
        if (token.equals(Separator.L_SBRACKET)) {
            if (tryCreateMap(data)) {
                return;
            }
            computeList(data);
            return;
        }
        // Prefix ++ or -- needs a name right after it; increaseDecrease gets true for the prefix
        // form.
        if (token.equals(Operator.INCREASE)
                || token.equals(Operator.DECREASE)) {
            if (data.isEnd()) {
                throw new LPLCompilerException(data, "Expected valid varname after "
                        + token + " operator");
            }
            CodeToken token2 = data.get();
            data.increase();
            if (!token2.isToken()) {
                throw new LPLCompilerException(data, "Invalid token '"
                        + token + "' here.");
            }
            String word = token2.getString();
            if (vars.exists(word, false, false)) {
                Variable var = vars.get(word, false, false);
                bytecode.increaseDecrease(var, token.equals(Operator.INCREASE), true);
                return;
            } else {
                throw new LPLCompilerException(data, "Unknown token '" + word + "'.");
            }
        }
        if (token.isToken()) {
            String word = token.getString();
            // The lookup with localKeyword false declares a name not seen before as a global, so
            // such a name loads as a global here.
            if (vars.exists(word, false, false)) {
                Variable var = vars.get(word, false, false);
                // A following ++ or -- makes this the postfix form.
                if (!data.isEnd()
                        && (data.get().equals(Operator.INCREASE)
                        || data.get().equals(Operator.DECREASE))) {
                    boolean isIncrease = data.get().equals(Operator.INCREASE);
                    data.increase();
                    bytecode.increaseDecrease(var, isIncrease, false);
                    return;
                } else {
                    bytecode.load(var);
                    return;
                }
            } else {
                throw new LPLCompilerException(data, "Unknown token '" + word + "'.");
            }
        } else {
            throw new LPLCompilerException(data, "Invalid token '" + token + "' here.");
        }
    }

    /**
     * For expression statements: compiles the value, then discards it in the emitted code and in
     * the stack model alike.
     */
    private boolean operateIgnoreReturn(SourceData data)
            throws LPLCompilerException {
        boolean multiresponse = operate(data, false);
        bytecode.pop();
        stack.pop();
        return multiresponse;
    }

    /**
     * Every expression must leave exactly one net value in the stack model; anything else throws
     * IllegalStateException. Returns whether that value is a multi-result from a trailing call.
     */
    private boolean operate(SourceData data, boolean multiresult)
            throws LPLCompilerException {
        int current = stack.tempUsed;
        boolean multiresponse = operations(data, multiresult);
        if (stack.tempUsed != current + 1) {
            throw new IllegalStateException();
        }
        return multiresponse;
    }

    /**
     * computeToken compiles the first operand; any remaining tokens are operators and operands
     * chained by subOperations.
     */
    private boolean operations(SourceData data, boolean multiresult)
            throws LPLCompilerException {
        if (data.isEnd()) {
            throw new LPLCompilerException(data, "Unexpected end of instruction.");
        }
        computeToken(data);
        if (data.isEnd()) {
            return false;
        }
        return subOperations(data, multiresult);
    }

    /**
     * The left operand is already compiled. This compiles the next operator with its right operand
     * and recurses on whatever is left. The right operand is a single token unless the next
     * top-level operator has to bind first; then superOperator takes the whole tighter-binding
     * run. E.g. if * ranks above +, `a + b * c` compiles b * c before the +, while `a * b + c`
     * applies * to b and then recurses for + c.
     */
    private boolean subOperations(SourceData data, boolean multiresult)
            throws LPLCompilerException {
        boolean multiresponse = false;
        // A non-operator after an operand is a call without brackets: the rest is wrapped in ( )
        // as its arguments, so `f x , y` calls f with x and y.
        if (!data.get().isOperator()) {
            SourceData data2 = data.subdata(data.idx);
            data2 = data2.wrap(Separator.L_BRACKET, Separator.R_BRACKET);
            computeFunction(data2, false, multiresult);
            data.setIndex(data.size());
            return multiresult && data2.isEnd();
        }
        Operator op = (Operator) data.get();
        Operator nextOp = nextOperator(data, 1);
        if (nextOp != null) {
            // nextOp is dropped when op ranks at least as high as it, except at equal rank with
            // right-to-left order, where the right side groups first.
            if (op.comparePriority(nextOp) >= 0
                    && (op.getPriority() != nextOp.getPriority()
                    || !op.isRightToLeftOrder())) {
                nextOp = null;
            }
        }
        data.increase();
        // A ternary operator takes the next single operand as its middle part, and precedence is
        // then judged from the token after that operand.
        if (op.isTernary()) {
            computeToken(data);
            nextOp = nextOperator(data, 0);
            if (nextOp != null) {
                if (op.comparePriority(nextOp) >= 0
                        && (op.getPriority() != nextOp.getPriority()
                        || !op.isRightToLeftOrder())) {
                    nextOp = null;
                }
            }
        }
        if (nextOp != null) {
            SourceData data2 = superOperator(data, op);
            InstructionHandle pos;
            // Short-circuit for and/or: the left value is duplicated and tested. When the test
            // decides the result, the jump skips the right side and the copy remains as the
            // result; otherwise the copy is popped and the right side is computed in its place.
            if (op.equals(Operator.AND) || op.equals(Operator.OR)) {
                bytecode.dup();
                if (op.equals(Operator.AND)) {
                    pos = bytecode.If();
                } else {
                    pos = bytecode.inverseIf();
                }
                bytecode.pop();
                operate(data2, false);
                bytecode.modifyJump(pos, data.line);
                data.increase();
                if (!data.isEnd()) {
                    return subOperations(data, multiresult);
                }
                return false;
            }
            operate(data2, false);
            data.increase();
        } else {
            if (op.equals(Operator.AND) || op.equals(Operator.OR)) {
                bytecode.dup();
                InstructionHandle pos;
                if (op.equals(Operator.AND)) {
                    pos = bytecode.If();
                } else {
                    pos = bytecode.inverseIf();
                }
                bytecode.pop();
                computeToken(data);
                bytecode.modifyJump(pos, data.line);
                if (!data.isEnd()) {
                    return subOperations(data, multiresult);
                }
                return false;
            } else if (op.equals(Operator.CALL)) {
                // CALL: the argument list follows, and the result can be multiple only when the
                // call is last.
                computeFunction(data, false, multiresult);
                multiresponse = multiresult && data.isEnd();
            } else if (op.equals(Operator.METHOD_CALL)) {
                // METHOD_CALL: after the method name, a call, a getter marker or a setter marker
                // may follow. Any other operator is rejected, and any other token starts
                // bracketless arguments.
                if (data.get().equals(Operator.CALL)
                        || data.get().equals(Separator.METHOD_GET)
                        || data.get().equals(Separator.METHOD_SET)) {
                    if (data.get().equals(Operator.CALL)) {
                        data.increase();
                    }
                    computeFunction(data, true, multiresult);
                    multiresponse = multiresult && data.isEnd();
                } else if (data.get().isOperator()) {
                    throw new LPLCompilerException(data,
                            "Operator '->' only works with calling method, setter or getter.");
                } else {
                    SourceData data2 = data.subdata(data.idx);
                    data2 = data2.wrap(Separator.L_BRACKET, Separator.R_BRACKET);
                    computeFunction(data2, true, multiresult);
                    data.setIndex(data.size());
                    return multiresult && data2.isEnd();
                }
            } else {
                computeToken(data);
            }
        }
        // Emitted after its operands, so the operator works on the values just compiled.
        bytecode.operator(op);
        if (!data.isEnd()) {
            return subOperations(data, multiresult);
        }
        return multiresponse;
    }

    /**
     * Finds the first operator at bracket depth 0, from the token at offset from: 1 to skip the
     * current operator, 0 when the current token already starts an operand. Only round brackets
     * are counted, and unbalanced ones are syntax errors.
     */
    private Operator nextOperator(SourceData data, int from) throws LPLCompilerException {
        int br = 0;
        for (int i = from; !data.isEnd(i); i++) {
            CodeToken token = data.get(i);
            if (token.equals(Separator.L_BRACKET)) {
                br++;
            } else if (token.equals(Separator.R_BRACKET)) {
                br--;
                if (br < 0) {
                    throw new LPLCompilerException(data, "Syntax error. Unexpected ')'");
                }
            } else if (br == 0) {
                // Tokens inside round brackets are skipped, so `( a + b ) * c` finds the *.
                if (token.isOperator()) {
                    return (Operator) token;
                }
            }
        }
        if (br > 0) {
            throw new LPLCompilerException(data, "Syntax error. Unexpected '('");
        }
        return null;
    }

    /**
     * Collects the right operand of opBase starting at idx: tokens up to the first top-level
     * operator that ranks below opBase, with round brackets kept whole. On that stop idx is left
     * one before the operator, so the caller's increase lands on it. At the end of tokens idx is
     * already past the end and stays past it after the increase.
     */
    private SourceData superOperator(SourceData data, Operator opBase)
            throws LPLCompilerException {
        LinkedList<CodeToken> tokens = new LinkedList<>();
        int br = 0;
        CodeToken token;
        while (!data.isEnd()) {
            token = data.get();
            if (token.equals(Separator.L_BRACKET)) {
                br++;
                tokens.add(token);
                data.increase();
                continue;
            } else if (token.equals(Separator.R_BRACKET)) {
                br--;
                if (br < 0) {
                    throw new LPLCompilerException(data, "Syntax error. Unexpected ')'");
                }
                tokens.add(token);
                data.increase();
                continue;
            } else if (br == 0) {
                if (token.isOperator()) {
                    Operator op = (Operator) token;
                    if (opBase.comparePriority(op) > 0) {
                        data.decrease();
                        break;
                    }
                }
            }
            data.increase();
            tokens.add(token);
        }
        if (br > 0) {
            throw new LPLCompilerException(data, "Syntax error. Unexpected '('");
        }
        return new SourceData(tokens, data.line);
    }

    /**
     * Classifies a finished word: operator words first, then keywords, then `=` and `to`, then
     * literals, and anything else becomes a name Token. So a word spelled like an operator or
     * keyword is never read as a name.
     */
    private static CodeToken decodeWordToken(String word) {
        if (Operator.isOperator(word)) {
            return Operator.getOperator(word);
        }
        if (Keyword.isKeyword(word)) {
            return Keyword.getKeyword(word);
        }
        switch (word) {
            case "=":
                return Separator.EQUALS;
            case "to":
                return Separator.TO;
            default:
                final Literal l;
                if ((l = Literal.decode(word)) != null) {
                    return l;
                }
                return new Token(word);
        }
    }

    private SourceData parseLine(int limit) throws LPLCompilerException {
        return parseLine(limit, false, false);
    }

    /**
     * Reads one statement from source into tokens. It stops at ';', at a newline unless
     * ignoreEndLine is set, once the reader index reaches limit when limit >= 0, or right after an
     * `end` when breakInEnd is set. Brackets, calls, indexes and string interpolation are handled
     * by scanning ahead for the matching close, rewinding, and parsing the inner range recursively
     * with that limit. class, struct, function and method declarations take in their whole body up
     * to the matching `end` as a Block.
     */
    private SourceData parseLine(int limit, boolean ignoreEndLine, boolean breakInEnd) throws LPLCompilerException {
        WordBuilder sb = new WordBuilder();
        LinkedList<CodeToken> tokens = new LinkedList<>();
        char c, cend;
        // False while inside a construct that still needs its closing part; end of input at that
        // point is a syntax error.
        boolean canend = true;
        // Set when the post-pass must run: for a point, for ->, and for '{'.
        boolean dot = false;
        try {
            parse:
            while (true) {
                c = source.next();
                // A range parse stops once the reader reaches limit, flushing the pending word.
                if (limit >= 0 && source.getCurrentIndex() >= limit) {
                    if (!sb.isEmpty()) {
                        tokens.add(decodeWordToken(sb.getAndClear()));
                    }
                    break;
                }
                // A word is known to be complete only when a delimiter follows, so `class` is
                // checked here with that delimiter in c.
                if (!sb.isEmpty() && sb.equals("class")) {
                    if (c == ' '
                            || c == '\t'
                            || c == '\n'
                            || c == ';'
                            || Separator.isSeparator(Character.toString(c))
                            || Operator.isOperator(c)
                            || Operator.canDoubleOperator(c)) {
                        // After a point, `class` is a member name, as in `x.class`.
                        if (!tokens.isEmpty() && tokens.getLast().equals(Separator.POINT)) {
                            sb.clear();
                            tokens.add(new Token("class"));
                            continue;
                        }
                        // With ';' right after it, the word is not treated as a declaration; it
                        // stays pending and is flushed as a token below.
                        if (c != ';') {
                            sb.clear();
                            canend = false;
                            SourceData fname;
                            // The name part runs from here to the newline or to the '(' of the
                            // bracketed list and is parsed as a range. No name means an anonymous
                            // class expression.
                            if (c == '\n' || c == '(') {
                                fname = new SourceData(new CodeToken[0], source.getCurrentLine());
                            } else {
                                final int first = source.getCurrentIndex();
                                int end = -1;
                                do {
                                    c = source.next();
                                    if (c == ';') {
                                        throw new LPLCompilerException(source.getCurrentLine(),
                                                "Synrax error. Unexpected end of instruction. Required ']'");
                                    }
                                } while (!(c == '\n' || c == '('));
                                end = source.getCurrentIndex();
                                if (end < 0) {
                                    throw new IllegalStateException();
                                }
                                source.setIndex(first);
                                fname = parseLine(end);
                            }
                            final LinkedList<CodeToken> ext = new LinkedList<>();
                            // A written list is parsed as a range; without one, `( Object )` is
                            // supplied.
                            if (c == '(') {
                                int br = 1;
                                final int first = source.getCurrentIndex();
                                int end = -1;
                                while (true) {
                                    c = source.next();
                                    if (c == '\n') {
                                        throw new LPLCompilerException(source.getCurrentLine(),
                                                "Synrax error. Unexpected end of instruction. Required ']'");
                                    }
                                    if (c == '(') {
                                        br++;
                                    } else if (c == ')') {
                                        br--;
                                        if (br == 0) {
                                            end = source.getCurrentIndex();
                                            break;
                                        }
                                    }
                                }
                                if (end < 0) {
                                    throw new IllegalStateException();
                                }
                                source.setIndex(first);
                                final SourceData fargs = parseLine(end);
                                source.next();
                                ext.add(Separator.L_BRACKET);
                                ext.addAll(Arrays.asList(fargs.data));
                                ext.add(Separator.R_BRACKET);
                            } else {
                                ext.add(Separator.L_BRACKET);
                                ext.add(new Token("Object"));
                                ext.add(Separator.R_BRACKET);
                            }
                            // After the header, the reader must sit on the line end.
                            if (source.peek() != '\n') {
                                throw new IllegalArgumentException();
                            }
                            // A named declaration becomes an assignment: `class Foo` gives Foo =
                            // class Block ( Object ). When the target ends in an index or a
                            // member, its last top-level GET_AT or METHOD_CALL becomes PUT_AT and
                            // no '=' is added. So `class a.b` gives a PUT_AT "b" class Block (
                            // Object ).
                            if (!fname.isEmpty()) {
                                int br = 0;
                                boolean put_at = false;
                                // Scans backwards, skipping bracketed parts, to find the outermost
                                // operator of the target.
                                for (int idx = fname.data.length - 1; idx >= 0; idx--) {
                                    if (fname.data[idx].equals(Separator.R_SBRACKET)) {
                                        throw new LPLCompilerException(source.getCurrentLine(),
                                                "Unexpected ']' in function assignation");
                                    } else if (fname.data[idx].equals(Separator.R_BRACKET)) {
                                        br++;
                                    } else if (fname.data[idx].equals(Separator.L_BRACKET)) {
                                        br--;
                                    } else if (br == 0) {
                                        if (fname.data[idx].isOperator()) {
                                            if (fname.data[idx].equals(Operator.GET_AT)) {
                                                fname.data[idx] = Operator.PUT_AT;
                                                put_at = true;
                                            } else if (fname.data[idx].equals(Operator.METHOD_CALL)) {
                                                fname.data[idx] = Operator.PUT_AT;
                                                put_at = true;
                                                // The getter marker after the name goes too.
                                                fname = fname.subdata(0, fname.data.length - 1);
                                            }
                                            break;
                                        }
                                    }
                                }
                                tokens.addAll(Arrays.asList(fname.data));
                                if (!put_at) {
                                    tokens.add(Separator.EQUALS);
                                }
                            }
                            tokens.add(Keyword.CLASS);
                            CodeToken token;
                            int end = 0;
                            // Body lines are read one statement at a time. end counts the blocks
                            // opened in the body, and breakInEnd is on only at depth 0, so the
                            // closing `end` ends its read.
                            final LinkedList<SourceData> finstrs = new LinkedList<>();
                            final int initLine = source.getCurrentLine();
                            while (true) {
                                if (!source.canPeek(0)) {
                                    throw new LPLCompilerException(initLine,
                                            "Expected 'end' at the end of class declaration");
                                }
                                SourceData lastData = parseLine(-1, false, end <= 0);
                                for (Iterator<CodeToken> iterator = lastData.iterator(); iterator.hasNext();) {
                                    token = iterator.next();
                                    // The `end` that takes the count to -1 closes the declaration,
                                    // and the tokens before it on that line form the last body
                                    // statement.
                                    if (token.equals(Keyword.END)) {
                                        end--;
                                        if (end == -1) {
                                            // lastData.idx is one past that `end` here, because
                                            // the iterator is the statement itself.
                                            finstrs.add(lastData.subdata(0, lastData.idx - 1));
                                            tokens.add(new Block(finstrs.toArray(new SourceData[finstrs.size()])));
                                            tokens.addAll(ext);
                                            // Moves the reader back by the number of tokens that
                                            // followed that `end` in the statement just read.
                                            int toMove = -(lastData.size() - lastData.idx);
                                            if (toMove != 0) {
                                                source.move(toMove);
                                            }
                                            canend = true;
                                            // At end of input, a line end or ';', the statement is
                                            // complete. Otherwise parsing goes on within the same
                                            // statement, e.g. for an operator or call right after
                                            // `end`.
                                            if (!source.canPeek(0)) {
                                                break parse;
                                            }
                                            c = source.peek();
                                            if (c == '\n' || c == ';') {
                                                break parse;
                                            }
                                            source.move(-1);
                                            continue parse;
                                        }
                                    } else if (token.equals(Keyword.IF)
                                            || token.equals(Keyword.FOR)
                                            || token.equals(Keyword.WHILE)
                                            || token.equals(Keyword.REPEAT)
                                            || token.equals(Keyword.TRY)) {
                                        end++;
                                    }
                                }
                                // The iteration moved the cursor, so it is reset before the line
                                // is stored.
                                lastData.idx = 0;
                                finstrs.add(lastData);
                            }
                        }
                    }
                }
                // Same scheme as class but without the bracketed list: `struct Name` gives Name =
                // struct Block, and the name part runs to the line end.
                if (!sb.isEmpty() && sb.equals("struct")) {
                    if (c == ' '
                            || c == '\t'
                            || c == '\n'
                            || c == ';'
                            || Separator.isSeparator(Character.toString(c))
                            || Operator.isOperator(c)
                            || Operator.canDoubleOperator(c)) {
                        sb.clear();
                        canend = false;
                        SourceData fname;
                        if (c == '\n' || c == '(') {
                            fname = new SourceData(new CodeToken[0], source.getCurrentLine());
                        } else {
                            final int first = source.getCurrentIndex();
                            int end = -1;
                            do {
                                c = source.next();
                                if (c == ';') {
                                    throw new LPLCompilerException(source.getCurrentLine(),
                                            "Synrax error. Unexpected end of instruction. Required ']'");
                                }
                            } while (!(c == '\n'));
                            end = source.getCurrentIndex();
                            if (end < 0) {
                                throw new IllegalStateException();
                            }
                            source.setIndex(first);
                            fname = parseLine(end);
                        }
                        if (source.peek() != '\n') {
                            throw new IllegalArgumentException();
                        }
                        if (!fname.isEmpty()) {
                            int br = 0;
                            boolean put_at = false;
                            for (int idx = fname.data.length - 1; idx >= 0; idx--) {
                                if (fname.data[idx].equals(Separator.R_SBRACKET)) {
                                    throw new LPLCompilerException(source.getCurrentLine(),
                                            "Unexpected ']' in function assignation");
                                } else if (fname.data[idx].equals(Separator.R_BRACKET)) {
                                    br++;
                                } else if (fname.data[idx].equals(Separator.L_BRACKET)) {
                                    br--;
                                } else if (br == 0) {
                                    if (fname.data[idx].isOperator()) {
                                        if (fname.data[idx].equals(Operator.GET_AT)) {
                                            fname.data[idx] = Operator.PUT_AT;
                                            put_at = true;
                                        } else if (fname.data[idx].equals(Operator.METHOD_CALL)) {
                                            fname.data[idx] = Operator.PUT_AT;
                                            put_at = true;
                                            // The getter marker after the name goes too.
                                            fname = fname.subdata(0, fname.data.length - 1);
                                        }
                                        break;
                                    }
                                }
                            }
                            tokens.addAll(Arrays.asList(fname.data));
                            if (!put_at) {
                                tokens.add(Separator.EQUALS);
                            }
                        }
                        tokens.add(Keyword.STRUCT);
                        CodeToken token;
                        int end = 0;
                        final LinkedList<SourceData> finstrs = new LinkedList<>();
                        final int initLine = source.getCurrentLine();
                        while (true) {
                            if (!source.canPeek(0)) {
                                throw new LPLCompilerException(initLine,
                                        "Expected 'end' at the end of struct declaration");
                            }
                            SourceData lastData = parseLine(-1, false, end <= 0);
                            for (Iterator<CodeToken> iterator = lastData.iterator(); iterator.hasNext();) {
                                token = iterator.next();
                                if (token.equals(Keyword.END)) {
                                    end--;
                                    if (end == -1) {
                                        finstrs.add(lastData.subdata(0, lastData.idx - 1));
                                        tokens.add(new Block(finstrs.toArray(new SourceData[finstrs.size()])));
                                        int toMove = -(lastData.size() - lastData.idx);
                                        if (toMove != 0) {
                                            source.move(toMove);
                                        }
                                        canend = true;
                                        if (!source.canPeek(0)) {
                                            break parse;
                                        }
                                        c = source.peek();
                                        if (c == '\n' || c == ';') {
                                            break parse;
                                        }
                                        source.move(-1);
                                        continue parse;
                                    }
                                } else if (token.equals(Keyword.IF)
                                        || token.equals(Keyword.FOR)
                                        || token.equals(Keyword.WHILE)
                                        || token.equals(Keyword.REPEAT)
                                        || token.equals(Keyword.TRY)) {
                                    end++;
                                }
                            }
                            lastData.idx = 0;
                            finstrs.add(lastData);
                        }
                    }
                }
                if (!sb.isEmpty()
                        && (sb.equals("function") || sb.equals("method"))) {
                    // Checked only while source.canPeek(2) holds. The name part runs to '(' and
                    // may not cross a line end or ';'.
                    if (source.canPeek(2)) {
                        if (c == ' '
                                || c == '\t'
                                || Separator.isSeparator(Character.toString(c))
                                || Operator.isOperator(c)
                                || Operator.canDoubleOperator(c)) {
                            canend = false;
                            boolean isMethod = sb.equals("method");
                            sb.clear();
                            SourceData fname;
                            // With '(' right after the word there is no name; a name part made
                            // only of spaces also parses to nothing.
                            if (c == '(') {
                                fname = new SourceData(new CodeToken[0], source.getCurrentLine());
                            } else {
                                final int first = source.getCurrentIndex();
                                int end = -1;
                                do {
                                    c = source.next();
                                    if (c == '\n' || c == ';') {
                                        throw new LPLCompilerException(source.getCurrentLine(),
                                                "Synrax error. Unexpected end of instruction. Required ']'");
                                    }
                                } while (!(c == '('));
                                end = source.getCurrentIndex();
                                if (end < 0) {
                                    throw new IllegalStateException();
                                }
                                source.setIndex(first);
                                fname = parseLine(end);
                            }
                            if (source.peek() != '(') {
                                throw new IllegalArgumentException();
                            }
                            if (!fname.isEmpty()) {
                                int br = 0;
                                boolean put_at = false;
                                for (int idx = fname.data.length - 1; idx >= 0; idx--) {
                                    if (fname.data[idx].equals(Separator.R_SBRACKET)) {
                                        throw new LPLCompilerException(source.getCurrentLine(),
                                                "Unexpected ']' in function assignation");
                                    } else if (fname.data[idx].equals(Separator.R_BRACKET)) {
                                        br++;
                                    } else if (fname.data[idx].equals(Separator.L_BRACKET)) {
                                        br--;
                                    } else if (br == 0) {
                                        if (fname.data[idx].isOperator()) {
                                            if (fname.data[idx].equals(Operator.GET_AT)) {
                                                fname.data[idx] = Operator.PUT_AT;
                                                put_at = true;
                                            } else if (fname.data[idx].equals(Operator.METHOD_CALL)) {
                                                fname.data[idx] = Operator.PUT_AT;
                                                put_at = true;
                                                // The getter marker after the name goes too.
                                                fname = fname.subdata(0, fname.data.length - 1);
                                            }
                                            break;
                                        }
                                    }
                                }
                                tokens.addAll(Arrays.asList(fname.data));
                                if (!put_at) {
                                    tokens.add(Separator.EQUALS);
                                }
                            }
                            // The output has the form name = function ( params ) Block, or method
                            // in place of function.
                            tokens.add(isMethod ? Keyword.METHOD : Keyword.FUNCTION);
                            int br = 1;
                            final int first = source.getCurrentIndex();
                            int end = -1;
                            while (true) {
                                c = source.next();
                                if (c == '\n') {
                                    throw new LPLCompilerException(source.getCurrentLine(),
                                            "Synrax error. Unexpected end of instruction. Required ']'");
                                }
                                if (c == '(') {
                                    br++;
                                } else if (c == ')') {
                                    br--;
                                    if (br == 0) {
                                        end = source.getCurrentIndex();
                                        break;
                                    }
                                }
                            }
                            if (end < 0) {
                                throw new IllegalStateException();
                            }
                            source.setIndex(first);
                            final SourceData fargs = parseLine(end);
                            // Inside the parameter list '=' introduces a default value. It is
                            // retyped as DEFAULT_ASSIGNATOR so that createFunction recognises it
                            // and the statement is not split at it as an assignment.
                            for (int i = 0; i < fargs.data.length; i++) {
                                if (fargs.data[i] == Separator.EQUALS) {
                                    fargs.data[i] = Separator.DEFAULT_ASSIGNATOR;
                                }
                            }
                            tokens.add(Separator.L_BRACKET);
                            tokens.addAll(Arrays.asList(fargs.data));
                            tokens.add(Separator.R_BRACKET);
                            CodeToken token;
                            end = 0;
                            final LinkedList<SourceData> finstrs = new LinkedList<>();
                            final int initLine = source.getCurrentLine();
                            while (true) {
                                if (!source.canPeek(0)) {
                                    throw new LPLCompilerException(initLine,
                                            "Expected 'end' at the end of function declaration");
                                }
                                // The body is read the same way as for class declarations.
                                SourceData lastData = parseLine(-1, false, end <= 0);
                                for (Iterator<CodeToken> iterator = lastData.iterator(); iterator.hasNext();) {
                                    token = iterator.next();
                                    if (token.equals(Keyword.END)) {
                                        end--;
                                        if (end == -1) {
                                            finstrs.add(lastData.subdata(0, lastData.idx - 1));
                                            tokens.add(new Block(finstrs.toArray(new SourceData[finstrs.size()])));
                                            int toMove = -(lastData.size() - lastData.idx);
                                            if (toMove != 0) {
                                                source.move(toMove);
                                            }
                                            canend = true;
                                            if (!source.canPeek(0)) {
                                                break parse;
                                            }
                                            c = source.peek();
                                            if (c == '\n' || c == ';') {
                                                break parse;
                                            }
                                            source.move(-1);
                                            continue parse;
                                        }
                                    } else if (token.equals(Keyword.IF)
                                            || token.equals(Keyword.FOR)
                                            || token.equals(Keyword.WHILE)
                                            || token.equals(Keyword.REPEAT)
                                            || token.equals(Keyword.TRY)) {
                                        end++;
                                    }
                                }
                                lastData.idx = 0;
                                finstrs.add(lastData);
                            }
                        }
                    }
                }
                // `end` is emitted as a keyword once a delimiter follows it, and the delimiter is
                // then read as usual. With breakInEnd it also ends this read.
                if (!sb.isEmpty() && sb.equals("end")) {
                    if (source.canPeek(2)) {
                        if (c == ' '
                                || c == '\t'
                                || Separator.isSeparator(Character.toString(c))
                                || Operator.isOperator(c)
                                || Operator.canDoubleOperator(c)) {
                            tokens.add(Keyword.END);
                            sb.clear();
                            if (breakInEnd) {
                                break;
                            }
                        }
                    }
                }
                // A block comment may span lines and leaves no token; the loop then reads the next
                // character.
                if (c == '/' && source.canPeek(1)) {
                    if (source.peek(1) == '/') {
                        // The comment's newline goes on below and ends the statement.
                        do {
                            c = source.next();
                        } while (c != '\n');
                    } else if (source.peek(1) == '*') {
                        source.next();
                        while (true) {
                            c = source.next();
                            if (c == '*' && source.canPeek(1) && source.peek(1) == '/') {
                                source.next();
                                break;
                            }
                        }
                        continue;
                    }
                }
                // ';' and newline end the statement after flushing the pending word. With
                // ignoreEndLine, used for bracket contents, newlines are skipped instead.
                if (c == ';') {
                    if (!sb.isEmpty()) {
                        tokens.add(decodeWordToken(sb.getAndClear()));
                    }
                    break;
                } else if (c == '\n') {
                    if (!sb.isEmpty()) {
                        tokens.add(decodeWordToken(sb.getAndClear()));
                    }
                    if (ignoreEndLine) {
                        continue;
                    }
                    break;
                } else if (c == '\t' || c == ' ') {
                    // A space or tab only ends the current word.
                    if (!sb.isEmpty()) {
                        tokens.add(decodeWordToken(sb.getAndClear()));
                    }
                } else if (c == '#') {
                    if (!sb.isEmpty()) {
                        tokens.add(decodeWordToken(sb.getAndClear()));
                    }
                    // '#' marks a sequence function; see createSequenceFunction.
                    tokens.add(Separator.SEQ_FUNC);
                } else if (c == '(' || c == ')') {
                    if (!sb.isEmpty()) {
                        tokens.add(decodeWordToken(sb.getAndClear()));
                    }
                    // '(' right after a name, ')' or ']' is a call and becomes CALL ( args ). E.g.
                    // f(a, b) gives f CALL ( a , b ), and g()(1) chains two calls. Anywhere else
                    // '(' is a grouping bracket.
                    if (c == '(' && !tokens.isEmpty()) {
                        CodeToken tlast = tokens.getLast();
                        if (c == '('
                                && (tlast.isToken()
                                || tlast.equals(Separator.R_BRACKET)
                                || tlast.equals(Separator.R_SBRACKET))) {
                            int br = 1;
                            final int first = source.getCurrentIndex();
                            int end = -1;
                            canend = false;
                            while (true) {
                                c = source.next();
                                // Quoted text is skipped so that brackets or ';' inside strings do
                                // not count.
                                if (c == '"' || c == '\'') {
                                    skipString(c);
                                } else if (c == ';') {
                                    throw new LPLCompilerException(source.getCurrentLine(),
                                            "Synrax error. Unexpected end of instruction. Required ')'");
                                }
                                if (c == '(') {
                                    br++;
                                } else if (c == ')') {
                                    br--;
                                    if (br == 0) {
                                        end = source.getCurrentIndex();
                                        canend = true;
                                        break;
                                    }
                                }
                            }
                            if (end < 0) {
                                throw new IllegalStateException();
                            }
                            // The scanned range is rewound and parsed again into tokens; the scan
                            // only found where the range ends.
                            source.setIndex(first);
                            final SourceData data2 = parseLine(end, false, false);
                            tokens.add(Operator.CALL);
                            if (data2.isEmpty()) {
                                tokens.add(Separator.L_BRACKET);
                                tokens.add(Separator.R_BRACKET);
                                continue;
                            } else {
                                tokens.add(Separator.L_BRACKET);
                                tokens.addAll(Arrays.asList(data2.data));
                                tokens.add(Separator.R_BRACKET);
                                continue;
                            }

                        }
                    }
                    tokens.add(c == '(' ? Separator.L_BRACKET : Separator.R_BRACKET);
                } else if (c == '.') {
                    // A point needs a character on both sides. `...` is THREE_POINTS, `..` is
                    // CONCAT, a point between digits stays in the number, and any other point is a
                    // member access resolved in the post-pass.
                    if (!source.canPeek(1) || !source.canPeek(-1)) {
                        throw new LPLCompilerException(source.getCurrentLine(),
                                "Syntax error. Unexpected end of file");
                    } else if (source.canPeek(2)
                            && source.peek(1) == '.'
                            && source.peek(2) == '.') {
                        if (!sb.isEmpty()) {
                            tokens.add(decodeWordToken(sb.getAndClear()));
                        }
                        tokens.add(Separator.THREE_POINTS);
                        source.move(2);
                    } else if (source.peek(1) == '.') {
                        if (!sb.isEmpty()) {
                            tokens.add(decodeWordToken(sb.getAndClear()));
                        }
                        tokens.add(Operator.CONCAT);
                        source.move(1);
                    } else if (Character.isDigit(source.peek(-1))
                            && Character.isDigit(source.peek(1))) {
                        sb.append(c);
                    } else {
                        if (!sb.isEmpty()) {
                            tokens.add(decodeWordToken(sb.getAndClear()));
                        }
                        tokens.add(Separator.POINT);
                        dot = true;
                    }
                } else if (c == ',') {
                    if (!sb.isEmpty()) {
                        tokens.add(decodeWordToken(sb.getAndClear()));
                    }
                    tokens.add(Separator.COMMA);
                } else if (c == ':') {
                    if (!sb.isEmpty()) {
                        tokens.add(decodeWordToken(sb.getAndClear()));
                    }
                    tokens.add(Separator.TWO_POINTS);
                } else if (Operator.isOperator(c)) {
                    if (Operator.canDoubleOperator(c)) {
                        // '-' handling: `->` is the method operator, and `--` is left to the
                        // two-character operators below. Another '-' at line start or after a
                        // separator other than ')' or ']', an operator or a keyword is unary.
                        // When a digit follows, it joins the number instead: after ',' `-5` is one
                        // literal, while in `a - 5` it stays binary.
                        if (c == '-' && source.canPeek(1)) {
                            if (source.peek(1) == '>') {
                                if (!sb.isEmpty()) {
                                    tokens.add(decodeWordToken(sb.getAndClear()));
                                }
                                tokens.add(Operator.METHOD_CALL);
                                source.next();
                                dot = true;
                                continue;
                            } else if (source.peek(1) != '-' && (tokens.isEmpty()
                                    || (tokens.getLast().isSeparator()
                                    && tokens.getLast() != Separator.R_BRACKET
                                    && tokens.getLast() != Separator.R_SBRACKET)
                                    || tokens.getLast().isOperator()
                                    || tokens.getLast().isKeyword())) {
                                if (sb.isEmpty() && Character.isDigit(source.peek(1))) {
                                    sb.append('-');
                                    continue;
                                } else if (sb.isEmpty()) {
                                    tokens.add(Operator.UNARY_MINUS);
                                    continue;
                                } else {
                                    final CodeToken ct = decodeWordToken(sb.getAndClear());
                                    tokens.add(ct);
                                    // When the flushed word is itself a separator, operator or
                                    // keyword, the '-' after it is unary. After a name it falls
                                    // through to the binary handling below, so in `x = a-b` the
                                    // flushed a keeps the minus binary.
                                    if ((ct.isSeparator()
                                            && ct != Separator.R_BRACKET
                                            && ct != Separator.R_SBRACKET)
                                            || ct.isOperator()
                                            || ct.isKeyword()) {
                                        tokens.add(Operator.UNARY_MINUS);
                                        continue;
                                    }
                                }
                            }
                        }
                        if (!sb.isEmpty()) {
                            tokens.add(decodeWordToken(sb.getAndClear()));
                        }
                        if (!source.canPeek(1)) {
                            throw new LPLCompilerException(source.getCurrentLine(),
                                    "Syntax error. Unexpected End Of File");
                        }
                        // The pair of c and the next character is tried as a two-character
                        // operator first; if the pair is not one, c alone is used.
                        char c2 = source.peek(1);
                        String sop = Character.toString(c) + c2;
                        if (Operator.isOperator(sop)) {
                            source.next();
                            tokens.add(Operator.getOperator(sop));
                            continue;
                        }
                    }
                    if (!sb.isEmpty()) {
                        tokens.add(decodeWordToken(sb.getAndClear()));
                    }
                    tokens.add(Operator.getOperator(c));
                } else if (c == '\\' && source.canPeek(1) && source.peek(1) == '\n') {
                    // line continuation
                    source.next();
                    continue;
                } else if (c == '{' || c == '}') {
                    // '{' starts an object literal. Its text up to the matching '}' is kept
                    // unparsed in a MetaClass for computeObject, and a body of only whitespace
                    // gives an empty reader. Unlike the other scans, this one does not rewind the
                    // reader, so parsing goes on after '}'.
                    if (c == '}') {
                        throw new LPLCompilerException(source.getCurrentLine(), "Unexpected '}'");
                    }
                    dot = true;
                    if (!sb.isEmpty()) {
                        tokens.add(decodeWordToken(sb.getAndClear()));
                    }
                    int br = 1;
                    final int first = source.getCurrentIndex();
                    int end = -1;
                    canend = false;
                    boolean initiate = false;
                    while (true) {
                        c = source.next();
                        if (c == '"' || c == '\'') {
                            skipString(c);
                        }
                        if (c == '}') {
                            br--;
                            if (br == 0) {
                                end = source.getCurrentIndex();
                                canend = true;
                                break;
                            }
                        } else if (!initiate) {
                            if (c == ' ' || c == '\t' || c == '\n') {
                                continue;
                            }
                            initiate = true;
                        }
                        if (c == '{') {
                            br++;
                        }
                    }
                    if (end < 0) {
                        throw new IllegalStateException();
                    }
                    CodeReader cr;
                    if (!initiate) {
                        cr = CodeReader.empty();
                    } else {
                        if (first < end - 1) {
                            cr = source.subpart(first, end - 1);
                            cr.setIndex(first);
                        } else {
                            cr = CodeReader.empty();
                        }
                    }
                    tokens.add(new MetaClass(cr));
                } else if (c == '[') {
                    // '[' scans to its ']' across newlines and strings, then parses the inside
                    // with newlines ignored. After a name, ')' or ']' it is an index: `t[k]` gives
                    // t GET_AT ( k ). `t[k] = v` gives t PUT_AT, then k in special brackets, with
                    // the '=' consumed, so the assignment becomes a ternary expression statement.
                    // Anywhere else it is a list or map literal kept in square brackets.
                    if (!sb.isEmpty()) {
                        tokens.add(decodeWordToken(sb.getAndClear()));
                    }
                    int br = 1;
                    final int first = source.getCurrentIndex();
                    int end = -1;
                    canend = false;
                    boolean endl = false;
                    while (true) {
                        c = source.next();
                        if (c == '"' || c == '\'') {
                            skipString(c);
                        } else if (c == ';') {
                            throw new LPLCompilerException(source.getCurrentLine(),
                                    "Synrax error. Unexpected end of instruction. Required ']'");
                        }
                        if (c == '\n') {
                            endl = true;
                            continue;
                        } else if (c == '[') {
                            br++;
                            continue;
                        } else if (c == ']') {
                            br--;
                            if (br == 0) {
                                end = source.getCurrentIndex();
                                canend = true;
                                break;
                            }
                        }
                    }
                    if (end < 0) {
                        throw new IllegalStateException();
                    }
                    source.setIndex(first);
                    final SourceData data2 = parseLine(end, true, false);
                    CodeToken tlast = tokens.isEmpty() ? null : tokens.getLast();
                    if (tlast != null
                            && !tlast.isOperator()
                            && !tlast.equals(Separator.R_SP_BRACKET)
                            && (tlast.isToken()
                            || tlast.equals(Separator.R_SBRACKET)
                            || tlast.equals(Separator.R_BRACKET))) {
                        if (data2.isEmpty()) {
                            throw new LPLCompilerException(source.getCurrentLine(),
                                    "Illegal empty instruction [] operator.");
                        } else if (endl) {
                            throw new LPLCompilerException(source.getCurrentLine(),
                                    "Illegal end of line into [] operator.");
                        }
                        canend = false;
                        boolean assign = false;
                        // Looks at the first non-blank character after ']'. A '=' that does not
                        // start a two-character operator means assignment.
                        while (true) {
                            c = source.next();
                            if (c == '\n' || c == ';') {
                                break;
                            } else if (c == ' ' || c == '\t' || c == '\n' || c == ';') {
                                continue;
                            } else if (c == '='
                                    && source.canPeek(1)
                                    && !Operator.isOperator(Character.toString(c) + source.peek(1))) {
                                assign = true;
                            }
                            break;
                        }
                        canend = true;
                        // Without assignment, the character just examined is given back to the
                        // reader.
                        if (!assign) {
                            source.move(-1);
                        }
                        tokens.add(assign ? Operator.PUT_AT : Operator.GET_AT);
                        tokens.add(assign ? Separator.L_SP_BRACKET : Separator.L_BRACKET);
                        tokens.addAll(Arrays.asList(data2.data));
                        tokens.add(assign ? Separator.R_SP_BRACKET : Separator.R_BRACKET);
                    } else {
                        tokens.add(Separator.L_SBRACKET);
                        tokens.addAll(Arrays.asList(data2.data));
                        tokens.add(Separator.R_SBRACKET);
                    }
                } else if (c == '\'' || c == '"') {
                    // Supported escapes are the two quotes, backslash, tab, newline and carriage
                    // return. `${expr}` splits the string into text CONCAT ( expr ) CONCAT and
                    // continues, so "a${x}b" gives "a" CONCAT ( x ) CONCAT "b". A newline inside a
                    // string is an error.
                    if (!sb.isEmpty()) {
                        tokens.add(decodeWordToken(sb.getAndClear()));
                    }
                    cend = c;
                    canend = false;
                    mainc:
                    while (true) {
                        c = source.next();
                        if (c == '\\') {
                            c = source.next();
                            switch (c) {
                                case '"':
                                    sb.append('"');
                                    break;
                                case '\'':
                                    sb.append('\'');
                                    break;
                                case '\\':
                                    sb.append('\\');
                                    break;
                                case 't':
                                    sb.append('\t');
                                    break;
                                case 'n':
                                    sb.append('\n');
                                    break;
                                case 'r':
                                    sb.append('\r');
                                    break;
                                default:
                                    throw new LPLCompilerException(source.getCurrentLine(),
                                            "Syntax error. Illega charcater after \\");
                            }
                            continue;
                        }
                        if (c == '$'
                                && source.canPeek(1)
                                && source.peek(1) == '{') {
                            source.next();
                            int br = 1;
                            final int first = source.getCurrentIndex();
                            int end = -1;
                            while (true) {
                                c = source.next();
                                if (c == '{') {
                                    br++;
                                } else if (c == '}') {
                                    br--;
                                    if (br == 0) {
                                        end = source.getCurrentIndex();
                                        break;
                                    }
                                }
                            }
                            if (end < 0) {
                                throw new IllegalStateException();
                            }
                            source.setIndex(first);
                            final SourceData data2 = parseLine(end, true, false);
                            if (data2.isEmpty()) {
                                throw new LPLCompilerException(data2,
                                        "Illegal empty string inline statement");
                            }
                            tokens.add(Literal.stringLiteral(sb.getAndClear()));
                            tokens.add(Operator.CONCAT);
                            tokens.add(Separator.L_BRACKET);
                            tokens.addAll(Arrays.asList(data2.data));
                            tokens.add(Separator.R_BRACKET);
                            tokens.add(Operator.CONCAT);
                            continue mainc;
                        } else {
                            if (c == '\n') {
                                throw new LPLCompilerException(source.getCurrentLine(),
                                        "Syntax error. Unexpected end of line in a string");
                            } else if (c == cend) {
                                tokens.add(Literal.stringLiteral(sb.getAndClear()));
                                canend = true;
                                continue parse;
                            }
                        }
                        sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
        } catch (EOFException ex) {
            // End of input ends the whole parse: finish stops parseAllInstructions, and the tokens
            // collected so far are still returned. It is an error inside an unclosed construct,
            // and in a FUNCTION unit.
            finish = true;
            if (!canend || state == CompilerState.FUNCTION) {
                throw new LPLCompilerException(source.getCurrentLine(), "Syntax error. Unexpected End Of File");
            }
        }
        // Post-pass over the finished tokens. After a name, ')' or ']', `.name = v` becomes PUT_AT
        // "name" v with the '=' dropped, and `.name` becomes GET_AT "name". After function or
        // method, `.name` becomes PUT_AT "name". `->name` becomes METHOD_CALL "name", followed by
        // METHOD_SET in place of a following '=', by nothing before a call, and by METHOD_GET
        // otherwise.
        if (dot) {
            SourceData data = new SourceData(tokens);
            tokens.clear();
            CodeToken token;
            while (!data.isEnd()) {
                token = data.get();
                if (token.equals(Separator.POINT)
                        && data.getIndex() > 0
                        && !data.isEnd(1)
                        && data.get(1).isToken()
                        && (data.get(-1).equals(Separator.R_SBRACKET)
                        || data.get(-1).equals(Separator.R_BRACKET)
                        || data.get(-1).isToken()
                        || data.get(-1).equals(Keyword.FUNCTION)
                        || data.get(-1).equals(Keyword.METHOD))) {
                    if (data.get(-1).equals(Keyword.FUNCTION)
                            || data.get(-1).equals(Keyword.METHOD)) {
                        tokens.add(Operator.PUT_AT);
                        data.increase();
                        tokens.add(Literal.stringLiteral(data.get().getString()));
                    } else if (!data.isEnd(2)
                            && data.get(2).equals(Separator.EQUALS)) {
                        tokens.add(Operator.PUT_AT);
                        data.increase();
                        tokens.add(Literal.stringLiteral(data.get().getString()));
                        data.increase();
                    } else {
                        tokens.add(Operator.GET_AT);
                        data.increase();
                        tokens.add(Literal.stringLiteral(data.get().getString()));
                    }
                } else if (token.equals(Operator.METHOD_CALL)
                        && data.getIndex() > 0
                        && !data.isEnd(1)
                        && data.get(1).isToken()
                        && (data.get(-1).equals(Separator.R_SBRACKET)
                        || data.get(-1).equals(Separator.R_BRACKET)
                        || data.get(-1).isToken())) {
                    tokens.add(Operator.METHOD_CALL);
                    data.increase();
                    tokens.add(Literal.stringLiteral(data.get().getString()));
                    if (data.isEnd(1)) {
                        tokens.add(Separator.METHOD_GET);
                    } else if (!data.get(1).equals(Operator.CALL)) {
                        if (data.get(1).equals(Separator.EQUALS)) {
                            data.increase();
                            tokens.add(Separator.METHOD_SET);
                        } else {
                            tokens.add(Separator.METHOD_GET);
                        }
                    }
                } else {
                    tokens.add(token);
                }
                data.increase();
            }
        }
        return new SourceData(tokens);
    }

    /**
     * Steps over the rest of a string literal whose opening quote was just read, so that a scan
     * for the closing bracket does not count the brackets and ';' written inside it.
     */
    private void skipString(char quote) throws EOFException {
        char c;
        while ((c = source.next()) != quote && c != '\n') {
            if (c == '\\') {
                source.next();
            }
        }
    }

    /**
     * Comment lines go to the log only when one is attached; a failing sink prints its IOException
     * to stderr.
     */
    private void logc(String comment) {
        if (log == null) {
            return;
        }
        try {
            log.printComment(comment);
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Logging never throws: with no log it does nothing, and a failing sink prints its IOException
     * to stderr.
     */
    private void log(String tag, String msg) {
        if (log == null) {
            return;
        }
        try {
            log.print(tag, msg);
        } catch (IOException ex) {
            ex.printStackTrace(System.err);

        }
    }

    private void log(String tag, String msg, Throwable th) {
        if (log == null) {
            return;
        }
        try {
            log.print(tag, msg, th);
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }
}
