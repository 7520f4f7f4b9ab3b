/*
 * Gives scripts file-system and console I/O through an object whose getAttribute maps each name to
 * a function value. Path functions build a File from the string form of their argument, and open
 * returns a FileImpl handle whose own attributes map to the static f_* functions, which take the
 * handle as their first argument. Console write and read use the environment's stdout and stdin,
 * so they are instance fields bound to env, while the other functions are static and shared. A
 * handle has one fixed mode, and calls that do not match it do no I/O. A byte-array object type
 * and its class are defined at the end.
 */
package nt.lpl.types.objects.libs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.stream.Collectors;

import nt.lpl.LPLEnvironment;
import nt.lpl.LPLRuntimeException;
import nt.lpl.types.LPLArray;
import nt.lpl.types.LPLFunction;
import nt.lpl.types.LPLIterator;
import nt.lpl.types.LPLNumber;
import nt.lpl.types.LPLObject;
import nt.lpl.types.LPLString;
import nt.lpl.types.LPLValue;
import nt.lpl.types.objects.LPLClass;
import nt.lpl.types.objects.LPLObjectDefaults;

public final class IOLib extends LPLObject {

    /**
     * Supplies the random number that becomes the name prefix of each file made by tmpfile.
     */
    private static final java.util.Random TEMP_GEN = new java.util.Random();
    /**
     * Read on every console call, not copied, so a stdout or stdin replaced in the environment
     * takes effect on the next call.
     */
    private LPLEnvironment env;
    /**
     * Both start null, and read compares stdinSource by identity with the environment's current
     * stdin, so the first read call always builds stdin.
     */
    private java.io.BufferedReader stdin;
    private java.io.Reader stdinSource;

    public IOLib(LPLEnvironment env) {
        this.env = Objects.requireNonNull(env);
    }

    @Override
    public final LPLValue getAttribute(LPLValue key) {
        // Names are matched exactly, and any other name, including one from a file handle such as
        // close, gives UNDEFINED.
        switch (key.toJavaString()) {
            case "absolute_path":
                return absolute_path;
            case "is_absolute_path":
                return is_absolute_path;
            case "exists":
                return exists;
            case "is_dir":
                return is_dir;
            case "lines":
                return lines;
            case "list_filenames":
                return list_filenames;
            case "mkdir":
                return mkdir;
            case "mkdirs":
                return mkdirs;
            case "open":
                return open;
            case "read":
                return read;
            case "tmpfile":
                return tmpfile;
            case "write":
                return write;
            default:
                return UNDEFINED;
        }
    }

    /**
     * The mode is matched as an exact string, so "rw" or "R" throws. FileImpl opens the stream
     * right away, so "w" empties an existing file as soon as open is called, before anything is
     * written.
     */
    private static final LPLValue open = LPLFunction.createFunction((path, modeName) -> {
        File file = new File(path.toString());
        switch (modeName.toString()) {
            case "w":
                return new FileImpl(file, FileImpl.OPENMODE_W);
            case "r":
                return new FileImpl(file, FileImpl.OPENMODE_R);
            case "a":
                return new FileImpl(file, FileImpl.OPENMODE_A);
            default:
                throw new LPLRuntimeException("Invalid open file mode");
        }
    });
    /**
     * The file is opened when lines is called, not when iteration starts, so a missing file throws
     * at this call.
     */
    private static final LPLValue lines = LPLFunction.createFunction(path -> {
        File file = new File(path.toString());
        return iterateLines(file);
    });
    private static final LPLValue tmpfile = LPLFunction.createFunction(() -> {
        try {
            // The suffix has no dot, so names end in "temp" straight after the random part.
            // deleteOnExit removes the file only when the JVM exits normally.
            File file = File.createTempFile(Long.toString(TEMP_GEN.nextLong()), "temp");
            file.deleteOnExit();
            // Opened for appending, so the handle can be written and flushed, but f_read, f_lines
            // and >> return NULL for it.
            return new FileImpl(file, FileImpl.OPENMODE_A);
        }
        catch (IOException ex) {
            // Failure to create the file gives NULL instead of an error, so callers must check the
            // result.
            return NULL;
        }
    });
    private static final LPLValue absolute_path = LPLFunction.createFunction(path -> {
        File file = new File(path.toJavaString());
        // Unlike a handle's absolute_path, this returns NULL when nothing exists at the path.
        return file.exists() ? new LPLString(file.getAbsolutePath()) : NULL;
    });
    private static final LPLValue is_absolute_path = LPLFunction.createFunction(path -> {
        File file = new File(path.toString());
        return file.isAbsolute() ? TRUE : FALSE;
    });
    private static final LPLValue list_filenames = LPLFunction.createFunction(path -> {
        File file = new File(path.toString());
        if(file.exists() && file.isDirectory()) {
            // Only the last name element of each entry is kept, not its full path, and the order
            // is whatever listFiles gives, which is unsorted.
            final List<LPLValue> files = Arrays.stream(file.listFiles())
                                               .map(file_ -> new LPLString(file_.getName()))
                                               .collect(Collectors.toList());
            return new LPLArray(files);
        }
        // A missing path and a plain file both give NULL, so an empty directory is the only case
        // that yields an empty array.
        return NULL;
    });
    private static final LPLValue mkdir = LPLFunction.createVFunction(path -> {
        File file = new File(path.toString());
        // The boolean result is dropped, so a failure, such as a missing parent directory, is
        // silent. mkdirs below also creates missing parents.
        file.mkdir();
    });
    private static final LPLValue mkdirs = LPLFunction.createVFunction(path -> {
        File file = new File(path.toString());
        file.mkdirs();
    });
    private static final LPLValue exists = LPLFunction.createFunction(path -> {
        File file = new File(path.toString());
        return file.exists() ? TRUE : FALSE;
    });
    private static final LPLValue is_dir = LPLFunction.createFunction(path -> {
        File file = new File(path.toString());
        return file.isDirectory() ? TRUE : FALSE;
    });

    /**
     * Imprime os argumentos passados na saída padrão de acordo com o valor do
     * atributo <code>env</code>. Se houver apenas um argumento, apenas o primeiro
     * será usado para a saída. Se houver vários, eles serão separados por um
     * espaço "em branco".
     *
     * <h2>Exemplo:</h2>
     *  <code>
     *  IO.write("Hello World") // Hello World
     *  IO.write("Multiple", "Arguments", "Separated", "by", "a space") // Multiple Arguments Separated by a space
     *  </code>
     */
    private final LPLValue write = LPLFunction.createVVarFunction(args -> {
        // One argument is written through toJavaString, while the many-argument path below appends
        // each value with toString.
        if(args.nargs() == 1) {
            try {
                env.getStdout().write(args.arg0().toJavaString());
                // Flushing after every call makes output appear at once, even when no newline is
                // written.
                env.getStdout().flush();
                return;
            }
            catch (IOException ex) {
                throw new LPLRuntimeException(ex);
            }
        }
        // Multiple arguments concatenation
        StringBuilder sb = new StringBuilder();
        // Each value is followed by a space, and the trailing one is removed, so ("a", 1) writes
        // "a 1". With no arguments the builder stays empty, and the length check keeps
        // deleteCharAt from failing.
        varargsStream(args).forEach(obj -> sb.append(obj).append(' '));
        if(sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);
        try {
            env.getStdout().write(sb.toString());
            env.getStdout().flush();
        }
        catch (IOException ex) {
            throw new LPLRuntimeException(ex);
        }
    });
    /**
     * Se não for passado argumento na função, ela lê uma linha.
     * <br> se passar um <code>int</code> a função ira ler <code>size</code> caracteres.
     */
    private final LPLValue read = LPLFunction.createFunction(size -> {
        try {
            // With no argument, returns one line without its terminator, and UNDEFINED at end of
            // input. With a size, returns up to that many characters and may return fewer. End of
            // input or a size of 0 gives NULL, and a negative size throws.
            // The reader is created once per env stdin (set later by setStdin), so characters it
            // buffers ahead stay available to later read calls instead of being lost.
            if(stdinSource != env.getStdin())
                stdin = new java.io.BufferedReader(stdinSource = env.getStdin());
            // Unlike a handle's read, which gives NULL, end of input gives UNDEFINED here in line
            // mode, so scripts test the two differently.
            if(size == UNDEFINED) {
                String line;
                if((line = stdin.readLine()) == null)
                    return UNDEFINED;
                return new LPLString(line);
            }
            final char[] buffer = new char[size.toJavaInt()];
            final int len;
            // A positive count below the size is a partial read. For example, with "hello world"
            // pending, read(5) gives "hello" and the next read(5) gives " worl".
            if((len = stdin.read(buffer)) <= 0)
                return NULL;
            return new LPLString(new String(buffer, 0, len));
        }
        catch (IOException ex) {
            throw new LPLRuntimeException(ex);
        }
    });

    /**
     * One open file: in and scan are set only in read mode, and out only in write or append mode.
     * Every method checks mode before touching a stream, so the null ones are never used.
     */
    private static final class FileImpl extends LPLObject implements Closeable {

        public static final int OPENMODE_R = 0, OPENMODE_W = 1, OPENMODE_A = 2;
        private final File file;
        public final int mode;
        public final BufferedReader in;
        public final PrintWriter out;
        /**
         * Wraps the same reader as in and reads ahead into its own buffer, so text taken by >> is
         * not seen by a later read on the same handle, and the reverse also holds.
         */
        private final Scanner scan;

        private FileImpl(File file, int openMode) {
            this.file = file;
            mode = openMode;
            try {
                switch (mode) {
                    case OPENMODE_R:
                        in = new BufferedReader(new FileReader(file));
                        scan = new Scanner(in);
                        out = null;
                        break;
                    case OPENMODE_W:
                        in = null;
                        scan = null;
                        out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                        break;
                    case OPENMODE_A:
                        in = null;
                        scan = null;
                        // The true flag makes FileWriter append to existing content instead of
                        // emptying the file as "w" does.
                        out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
                        break;
                    default:
                        // open passes only the three constants, so this case is reached only by a
                        // direct call with another number.
                        throw new LPLRuntimeException("Invalid open file mode");
                }
            }
            catch (IOException ex) {
                throw new LPLRuntimeException(ex);
            }
        }

        @Override
        public final LPLValue shiftLeft(LPLValue value) {
            // On a read handle << writes nothing but still returns the handle, so chained calls go
            // on without error.
            if(mode == OPENMODE_R)
                return this;
            // Writes the string form with no separator or newline, into a buffer that reaches the
            // file only on flush or close.
            out.write(value.toString());
            return this;
        }

        @Override
        public final LPLValue shiftRight(LPLValue value) {
            if(mode != OPENMODE_R)
                return NULL;
            // With no type name, the next whitespace-separated token is returned as a string.
            if(value == UNDEFINED)
                return new LPLString(scan.next());

            // A token that does not parse as the named type throws Scanner's
            // InputMismatchException, unwrapped, and input at its end throws
            // NoSuchElementException. An unknown type name gives UNDEFINED and consumes nothing.
            switch (value.toString()) {
                case "int":
                    return new LPLNumber.LPLInteger(scan.nextInt());
                case "long":
                    return new LPLNumber.LPLLong(scan.nextLong());
                case "float":
                    return new LPLNumber.LPLFloat(scan.nextFloat());
                case "double":
                    return new LPLNumber.LPLDouble(scan.nextDouble());
                case "boolean":
                    return LPLValue.valueOf(scan.nextBoolean());
                default:
                    return UNDEFINED;
            }
        }

        @Override
        public final LPLValue getAttribute(LPLValue key) {
            // Each entry is a shared static function, so the script call passes this handle as the
            // first argument.
            switch (key.toJavaString()) {
                case "close":
                    return IOLib.f_close;
                case "absolute_path":
                    return IOLib.f_fabsolute_path;
                case "flush":
                    return IOLib.f_flush;
                case "fname":
                    return IOLib.f_fname;
                case "lines":
                    return IOLib.f_lines;
                case "read":
                    return IOLib.f_read;
                case "write":
                    return IOLib.f_write;
                default:
                    return UNDEFINED;
            }
        }


        @Override
        public final void close() throws IOException {
            // Closing in also closes what scan wraps. Closing out flushes pending buffered text
            // first.
            switch (mode) {
                case OPENMODE_R:
                    in.close();
                    break;
                case OPENMODE_W:
                case OPENMODE_A:
                    out.close();
                    break;
            }
        }

    }

    /**
     * Escreve no arquivo associado ao handle, os argumentos passados.
     *
     * <h2>Exemplo:</h2>
     *  <code>
     *  f.write("Hello World") // Hello World
     *  f.write("Multiple", "Arguments", "Separated", "by", "a space") // Multiple Arguments Separated by a space
     *  </code>
     */
    private static final LPLValue f_write = LPLFunction.createVarFunction(args -> {
        // The first argument must be a FileImpl handle; any other object fails the cast with
        // ClassCastException.
        final FileImpl file = (FileImpl) args.arg0().toLPLObject();
        if(file.mode == FileImpl.OPENMODE_R)
            return FALSE;
        StringBuilder sb = new StringBuilder();
        // The values after the handle are joined by single spaces, so f.write("a", "b") writes "a
        // b". There is no flush, so text can stay buffered until flush or close.
        varargsStream(subVarargs(args, 1)).forEach(obj -> sb.append(obj).append(' '));
        if(sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);
        file.out.write(sb.toString());
        return TRUE;
    });
    /**
     * Se não for passado argumento na função, ela lê uma linha.
     * <br> se passar um <code>int</code> a função ira ler <code>size</code> caracteres.
     */
    private static final LPLValue f_read = LPLFunction.createFunction((handle, size) -> {
        final FileImpl file = (FileImpl) handle.toLPLObject();
        if(file.mode != FileImpl.OPENMODE_R)
            return NULL;
        try {
            if(size == UNDEFINED) {
                String line;
                // End of file gives NULL here, while console read gives UNDEFINED.
                if((line = file.in.readLine()) == null)
                    return NULL;
                return new LPLString(line);
            }
            // The size must not be negative, since new char[] throws NegativeArraySizeException. A
            // size of 0 makes read return 0 and so gives NULL.
            final char[] buffer = new char[size.toJavaInt()];
            final int len;
            if((len = file.in.read(buffer)) <= 0)
                return NULL;
            return new LPLString(new String(buffer, 0, len));
        }
        catch (IOException ex) {
            throw new LPLRuntimeException(ex);
        }
    });
    private static final LPLValue f_close = LPLFunction.createVFunction(handle -> {
        final FileImpl file = (FileImpl) handle.toLPLObject();
        try {
            file.close();
        }
        catch (IOException ex) {
            throw new LPLRuntimeException(ex);
        }
    });
    private static final LPLValue f_flush = LPLFunction.createVFunction(handle -> {
        final FileImpl file = (FileImpl) handle.toLPLObject();
        if(file.mode != FileImpl.OPENMODE_R)
            file.out.flush();
    });
    private static final LPLValue f_lines = LPLFunction.createFunction(handle -> {
        final FileImpl file = (FileImpl) handle.toLPLObject();
        if(file.mode != FileImpl.OPENMODE_R)
            return NULL;
        // Opens a fresh stream on the path, so iteration starts at the top of the file no matter
        // how much the handle has read, and it does not move the handle's reader.
        return iterateLines(file.file);
    });
    private static final LPLValue f_fname = LPLFunction.createFunction(handle -> {
        final FileImpl file = (FileImpl) handle.toLPLObject();
        // Gives only the last name element, e.g. "b.txt" for a handle opened on "a/b.txt".
        return new LPLString(file.file.getName());
    });
    private static final LPLValue f_fabsolute_path = LPLFunction.createFunction(handle -> {
        final FileImpl file = (FileImpl) handle.toLPLObject();
        // Unlike IO.absolute_path, this always returns a string, even if the file has since been
        // deleted.
        return new LPLString(file.file.getAbsolutePath());
    });

    /**
     * The stream is created in the anonymous class's field initializer, which runs inside this
     * try, so its IOException reaches the catch below.
     */
    private static LPLIterator iterateLines(File file) {
        try {
            return LPLIterator.valueOf(new Iterator<LPLValue>() {

                // Files.lines decodes as UTF-8, while FileReader uses the platform default
                // charset. A failure to open is rethrown here; a decoding error appears during
                // iteration. The stream is closed once the last line has been passed.
                private final java.util.stream.Stream<String> lines = java.nio.file.Files.lines(file.toPath());
                private final Iterator<String> it = lines.iterator();

                @Override
                public boolean hasNext() {
                    if (it.hasNext())
                        return true;
                    lines.close();
                    return false;
                }

                @Override
                public LPLString next() {
                    // No hasNext check is made here, so calling next after the end throws
                    // NoSuchElementException from the stream iterator.
                    return new LPLString(it.next());
                }

            });
        }
        catch (IOException ex) {
            throw new LPLRuntimeException(ex);
        }
    }

    /**
     * A fixed-length byte array indexed by number. Any other attribute name except length falls
     * through to BYTE_BUFFER_CLASS, which provides resize and copy.
     */
    private static final class ByteBuffer extends LPLObject {

        private byte[] buffer;

        /**
         * Used by the class factory, so buffer stays null until __init__ runs; length or indexing
         * before that fails.
         */
        private ByteBuffer() {}

        public ByteBuffer(int length) {
            this();
            buffer = new byte[length];
        }

        @Override
        public final LPLValue getAttribute(LPLValue key) {
            if(key.isNumber())
                return new LPLNumber.LPLInteger(buffer[key.toJavaInt()]);
            switch (key.toString()) {
                case "length":
                    return new LPLNumber.LPLInteger(buffer.length);
                default:
                    return BYTE_BUFFER_CLASS.getAttribute(key);
            }
        }

        @Override
        public final LPLValue setAttribute(LPLValue key, LPLValue value) {
            if(key.isNumber()) {
                // Only the low 8 bits are kept, so setting 300 stores 44 (300 - 256).
                buffer[key.toJavaInt()] = (byte) value.toJavaInt();
                return value;
            }
            // Names cannot be assigned, so length changes only through resize.
            throw new LPLRuntimeException("Expected a valid number");
        }

    }

    /**
     * Instances come from the factory's empty ByteBuffer, and __init__ then allocates size zeroed
     * bytes.
     */
    private static final LPLClass BYTE_BUFFER_CLASS = LPLClass.createClassInstance(new HashMap<String, LPLValue>() {{
        put("__init__",  LPLFunction.createVFunction((handle, size) -> ((ByteBuffer) handle.toLPLObject()).buffer = new byte[size.toJavaInt()]));
        put("resize", LPLFunction.createVFunction((handle, size) -> {
            final ByteBuffer bb = (ByteBuffer) handle.toLPLObject();
            // copyOf keeps the common prefix and pads with zeros, so [1,2,3] resized to 5 gives
            // [1,2,3,0,0] and resized to 2 gives [1,2].
            bb.buffer = Arrays.copyOf(bb.buffer, size.toJavaInt());
        }));
        put("copy", LPLFunction.createVFunction(varargs -> {
            final ByteBuffer src = (ByteBuffer) varargs.arg0().toLPLObject();
            // Arguments are (src, srcPos, dst, dstPos, length) in System.arraycopy order. A range
            // past either end throws IndexOutOfBoundsException, and src equal to dst copies as if
            // through a temporary array.
            final ByteBuffer dst = (ByteBuffer) varargs.arg(2).toLPLObject();
            System.arraycopy(src.buffer, varargs.arg(1).toJavaInt(),
                            dst.buffer, varargs.arg(3).toJavaInt(),
                            varargs.arg(4).toJavaInt());
        }));
    }}, (cls -> new ByteBuffer()), LPLObjectDefaults.OBJECT_CLASS);

}
