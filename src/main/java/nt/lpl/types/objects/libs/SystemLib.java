/*
 * Exposes script-callable system functions: getAttribute maps a name to one of the function values
 * held in this object's fields, or to UNDEFINED. The functions raise errors, make protected calls,
 * run another script file in a fresh environment, read and write this environment's globals, and
 * launch external processes. execute returns a ProcessImpl whose attributes resolve to the outer
 * fields p_isAlive, p_destroy and p_write, and each of these takes the process object as its first
 * argument. Output of a launched process reaches the script callback through two reader threads,
 * one per stream.
 */
package nt.lpl.types.objects.libs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import nt.lpl.LPLClassLoader;
import nt.lpl.LPLEnvironment;
import nt.lpl.LPLGlobals;
import nt.lpl.LPLRuntimeException;
import nt.lpl.compiler.Bytecode;
import nt.lpl.compiler.LPLCompilerException;
import nt.lpl.types.LPLFunction;
import nt.lpl.types.LPLObject;
import nt.lpl.types.LPLString;
import nt.lpl.types.LPLValue;
import nt.lpl.types.LPLVarargs;
import nt.lpl.types.objects.LPLMap;

/**
 * Содержит вспомагательные системные библиотеки:
 * <ul>
 * <li>Управление кодом</li>
 * <li>Управление системными процессами</li>
 * </ul>
 *
 */
public final class SystemLib extends LPLObject {

    @Override
    public final LPLValue getAttribute(LPLValue key) {
        // Keys are matched by their Java string form, and an unknown name yields UNDEFINED rather
        // than an error.
        switch (key.toJavaString()) {
            case "assert":
                return assertion;
            case "error":
                return error;
            case "exit":
                return exit;
            case "pcall":
                return pcall;
            case "userDir":
                return userDir;
            case "doFile":
                return doFile;
            case "setGlobalValue":
                return setGlobalValue;
            case "getGlobalValue":
                return getGlobalValue;
            case "execute":
                return execute;
            default:
                return LPLValue.UNDEFINED;
        }
    }
    //------------------Attributes-------------------//
    private final LPLValue exit = LPLFunction.createVFunction(code -> System.exit(code.toJavaInt()));
    
    /**
     * Throws only when the condition is false; with no message argument the exception text is
     * empty.
     */
    private final LPLValue assertion = LPLFunction.createVFunction((condition, message) -> {
        if (!condition.toJavaBoolean())
            throw new LPLRuntimeException(message == LPLValue.UNDEFINED ? "" : message.toString());
    });

    /**
     * Supports three call forms: error() throws with no message, error(v) uses v's string form,
     * and error(v, 3) produces "<error code = 3> " followed by v.
     */
    private final LPLValue error = LPLFunction.createVFunction((value, code) -> {
        if (value == UNDEFINED)
            throw new LPLRuntimeException();
        if (code == UNDEFINED)
            throw new LPLRuntimeException(value.toString());
        throw new LPLRuntimeException("<error code = " + code.toJavaInt() + "> " + value.toString());
    });

    /**
     * The first argument is the function to call and the rest are its arguments. On success the
     * result is TRUE followed by everything it returned. Any Throwable, not only script errors,
     * becomes FALSE plus the exception message, or its class name when it has none.
     */
    private final LPLValue pcall = LPLFunction.createVarFunction(args -> {
        try {
            // subVarargs(args, 1) drops the function itself, so pcall(f, 1, 2) calls f(1, 2) and
            // returns TRUE followed by f's results.
            return varargsOf(TRUE, args.arg0().call(subVarargs(args, 1)));
        } catch (final Throwable th) {
            // A NullPointerException without a message, for example, yields the text
            // "java.lang.NullPointerException".
            return LPLVarargs.varargsOf(FALSE, new LPLString(Objects.requireNonNullElse(th.getMessage(), th.getClass().getName())));
        }
    });

    /**
     * Returns the absolute root path of this environment, not the JVM working directory.
     */
    private final LPLValue userDir = LPLFunction.createFunction(() -> new LPLString(this.env.getRootPath().getAbsolutePath()));

    private final LPLValue doFile = LPLFunction.createVVarFunction(args -> {
        // A leading map shifts every index by one: doFile(m, "a/b.lpl", 1, 2) reads the path from
        // arg(1) and builds __args__ from index 2, while doFile("b.lpl", 1) reads arg(0) and
        // builds __args__ from index 1.
        int base = args.arg0() instanceof LPLMap ? 1 : 0;
        final File file = new File(args.arg(base).toString());

        // Rejects a directory as well as a missing path.
        if (!file.exists() || !file.isFile())
            throw new LPLRuntimeException("File " + file + " not found");

        // The script gets its own environment rooted at the file's directory. Without a map it
        // does not share this environment's globals. With one, its globals are the map over this
        // environment's globals; they do not chain to childEnv's root, so they go to compile.
        LPLEnvironment childEnv = new LPLEnvironment();
        childEnv.setRootPath(file.getAbsoluteFile().getParentFile());
        final LPLGlobals globals = base == 1 ? LPLGlobals.wrap(this.env.getGlobals(), args.arg0()) : childEnv.getGlobals();

        try {
            // __args__ is set before the script is compiled and run, so it is visible from the
            // script's first statement.
            globals.setGlobalValue("__args__", LPLValue.varargsAsLPLArray(args, base + 1));
            // The compiled unit is named after the file without its extension, and the value
            // returned by call is not used.
            childEnv.compile(file, getFileName(file), globals).call();
        } catch (final LPLCompilerException ex) {
            // Compiler errors are rethrown as runtime errors with the same localized message, so
            // pcall can catch them like any other script error.
            throw new LPLRuntimeException(ex.getLocalizedMessage());
        }
    });

    private final LPLValue setGlobalValue = LPLFunction.createVFunction((name, value) -> {
        // Writes to this environment's globals under the name's string form, whichever environment
        // the calling script runs in.
        this.env.getGlobals().setGlobalValue(name.toString(), value);
    });

    private final LPLValue getGlobalValue = LPLFunction.createFunction(name -> {
        return this.env.getGlobals().getGlobalValue(name.toString());
    });

    /**
     * Takes a command line, an optional working directory and an optional callback; any start
     * failure is thrown from the ProcessImpl constructor.
     */
    private final LPLValue execute = LPLFunction.createFunction((line, dir, outErr) -> {
        return new ProcessImpl(line, dir, outErr);
    });
    
    /**
     * Wraps a started Process together with the callback and a print stream on the child's stdin.
     */
    private final class ProcessImpl extends LPLObject {

        private final Process process;
        /**
         * Called with a text chunk and a flag: FALSE for stdout, TRUE for stderr.
         */
        private final LPLValue out_err;
        private final PrintStream in;

        private ProcessImpl(final LPLValue line, final LPLValue dir, final LPLValue out_err) {
            this.out_err = out_err;
            final List<String> pars;
            // An array passes each element as one argument without further splitting; a string is
            // tokenised by parseParameters.
            if (line.isArray())
                pars = line.toJavaList().stream().map(lpl -> lpl.toString()).collect(Collectors.toList());
            else
                pars = parseParameters(line.toString());

            final ProcessBuilder pb = new ProcessBuilder(pars);
            // The default directory is the JVM's user.dir, not the environment root path.
            pb.directory(dir == UNDEFINED ? new File(System.getProperty("user.dir")) : new File(dir.toString()));
            // Without a callback nothing reads the output, so it is discarded rather than left to
            // fill the pipes and block the child.
            if (!out_err.isFunction())
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
            try {
                // Failures such as a missing program or a bad directory become an
                // LPLRuntimeException.
                process = pb.start();
            } catch (final Exception ex) {
                throw new LPLRuntimeException(ex);
            }
            // The reader threads only use process and out_err, so starting them before in is
            // assigned is sufficient.
            startThreads();
            in = new PrintStream(process.getOutputStream());
        }

        @Override
        public final LPLValue getAttribute(LPLValue key) {
            switch (key.toString()) {
                case "isAlive":
                    return p_isAlive;
                case "destroy":
                    return p_destroy;
                case "write":
                    return p_write;
                default: 
                    return LPLValue.UNDEFINED;
            }
        }

        /**
         * Each stream gets its own thread so that a child filling one pipe cannot block reading of
         * the other.
         */
        private void startThreads() {
            // Without a callback, no readers are started; the constructor discards stdout and stderr.
            if (out_err.isFunction()) {

                new Thread(() -> {
                    final char[] buffer = new char[1024];
                    final BufferedReader stream = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // Read to the end of the stream, so output left when the process exits is
                    // still passed on; a failed read ends it.
                    for (int len = 0; len >= 0; ) {
                        try {
                            // read returns -1 at end of stream, which ends the loop.
                            len = stream.read(buffer);
                            if (len > 0)
                                out_err.call(new LPLString(new String(buffer, 0, len)), FALSE);
                            // The 10 ms pause throttles how often the callback runs; an interrupt
                            // during it is reported and ends reading.
                            Thread.sleep(10);
                        } catch (IOException | InterruptedException ex) {
                            // Read failures are passed to the callback as ordinary text with the
                            // stdout flag.
                            out_err.call(new LPLString(ex.getLocalizedMessage()), FALSE);
                            len = -1;
                        }
                    }
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }).start();

                // Same as the stdout reader, but over stderr and with the flag TRUE.
                new Thread(() -> {
                    final char[] buffer = new char[1024];
                    final BufferedReader stream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    // Read to the end of the stream, so output left when the process exits is
                    // still passed on; a failed read ends it.
                    for (int len = 0; len >= 0; )
                        try {
                            len = stream.read(buffer);
                            if (len > 0)
                                out_err.call(new LPLString(new String(buffer, 0, len)), TRUE);
                            Thread.sleep(10);
                        } catch (IOException | InterruptedException ex) {
                            out_err.call(new LPLString(ex.getLocalizedMessage()), TRUE);
                            len = -1;
                        }
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }).start();
            }
        }

        /**
         * Splits on space, tab and newline, while single quotes group text: "cp 'my file' b" gives
         * [cp, my file, b] and "x '' y" gives [x, "", y].
         */
        private List<String> parseParameters(final String spars) {
            final StringBuilder sb = new StringBuilder(spars.length());
            final LinkedList<String> pars = new LinkedList<>();
            boolean inString = false;

            for (final char c : spars.toCharArray())
                if (inString)
                    switch (c) {
                        // A closing quote always adds the token, even an empty one.
                        case '\'':
                            pars.add(sb.toString());
                            sb.delete(0, sb.length());
                            inString = false;
                            break;
                        default:
                            sb.append(c);
                            break;
                    } else
                    switch (c) {
                        case '\'':
                            // An opening quote ends any pending unquoted text, so a'b c' gives [a,
                            // b c].
                            if (sb.length() > 0) {
                                pars.add(sb.toString());
                                sb.delete(0, sb.length());
                            }
                            inString = true;
                            
                            break;
                        case '\n':
                        case '\t':
                        case ' ':
                            // Runs of separators collapse because an empty buffer is never added;
                            // '\r' is not a separator, so "a\r\nb" gives [a\r, b].
                            if (sb.length() > 0) {
                                pars.add(sb.toString());
                                sb.delete(0, sb.length());
                            }
                            break;
                        default:
                            sb.append(c);
                            break;
                    }

            // The last token is added when there is one, so input ending in whitespace or a closing
            // quote adds no empty argument. An unclosed quote takes the rest of the line.
            if (sb.length() > 0 || inString)
                pars.add(sb.toString());
            sb.delete(0, sb.length());

            return pars;
        }
    }

    private final LPLValue p_isAlive = LPLFunction.createFunction(value -> {
        final ProcessImpl p = (ProcessImpl) value.toLPLObject();
        // Receives the ProcessImpl as its argument and casts it back from the LPL object.
        return p.process.isAlive() ? TRUE : FALSE;
    });

    private final LPLValue p_destroy = LPLFunction.createVFunction(value -> ((ProcessImpl) value.toLPLObject()).process.destroy());

    /**
     * Concatenates the remaining arguments without separators, so write(p, "ab", "cd") sends
     * "abcd"; the flush delivers it to the child immediately instead of leaving it in the buffer.
     */
    private final LPLValue p_write = LPLFunction.createVVarFunction(args -> {
        final ProcessImpl p = (ProcessImpl) args.arg0().toLPLObject();
        final StringBuilder message = new StringBuilder();
        varargsStream(subVarargs(args, 1)).forEach(str -> message.append(str));
        p.in.print(message.toString());
        p.in.flush();
    });

    //------------------Helping methods-----------------------------//
    private static String getFileName(final File file) {
        final String name = file.getName();
        final int idx = name.lastIndexOf('.');
        // Strips only the last extension: "main.lpl" gives "main", "a.tar.gz" gives "a.tar", and
        // ".rc" gives an empty name.
        return idx < 0 ? name : name.substring(0, idx);
    }
    //-----------------Fields---------------------//
    private LPLEnvironment env;

    /**
     * The attribute lambdas read env only when they are called, so assigning it here after the
     * field initializers have run is enough.
     */
    public SystemLib(final LPLEnvironment env) {
        this.env = Objects.requireNonNull(env);
    }

    /**
     * Looks up a compiled class by name in the environment's loader cache, or in a new loader over
     * this class's loader when the environment has none; returns null when the class is absent,
     * otherwise an instance bound to this environment's globals.
     */
    private LPLFunction findLoadedFile(final String name) {
        LPLClassLoader cl = env.getClassLoader();
        cl = cl == null ? new LPLClassLoader(getClass().getClassLoader()) : cl;
        final Class<? extends LPLFunction> clazz = cl.findClassInCache(name);
        if (clazz == null)
            return null;
        return Bytecode.createFunctionInstance(clazz, env.getGlobals());
    }

    /**
     * Builds the pair (FALSE, message).
     */
    private final static LPLVarargs error(final String message) {
        return LPLVarargs.varargsOf(FALSE, new LPLString(message));
    }

    /**
     * Builds the pair (NULL, message).
     */
    private final static LPLVarargs null_error(final String message) {
        return LPLVarargs.varargsOf(NULL, new LPLString(message));
    }
}
