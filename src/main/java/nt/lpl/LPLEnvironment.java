/*
 * Holds the settings an LPL program runs with: a root directory, file extensions for source and
 * compiled files, the standard streams, a class loader and the current globals scope. Every
 * globals chain made for it ends at a RootGlobals the environment owns, and setGlobals accepts
 * only scopes whose chain reports that same root. The compile and readCompiledFile methods use a
 * new loader when the stored one is null. They then hand off to LPLCompiler or
 * LPLCompiledFileReader and bind the result to a globals scope, by default the current one.
 */
package nt.lpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Objects;

import nt.lpl.compiler.Bytecode;
import nt.lpl.compiler.ClassRepository;
import nt.lpl.compiler.LPLCompilerException;
import nt.lpl.types.LPLFunction;
import nt.lpl.types.LPLValue;

public final class LPLEnvironment {

    /**
     * Starts as the process working directory and can be replaced only by an existing directory.
     */
    private File root;
    private String compiledFileFormat = "lplc";
    private String sourceFileFormat = "lpl";

    /**
     * End of every globals chain built for this environment; ownership of a scope is checked by
     * identity against it.
     */
    private final RootGlobals globalsRoot;
    private LPLGlobals globals;
    private LPLClassLoader classLoader;

    /**
     * PrintWriter over an OutputStream buffers without automatic flushing, so output written here
     * may need an explicit flush.
     */
    private Writer stdout = new PrintWriter(System.out);
    private Writer stderr = new PrintWriter(System.err);
    private Reader stdin = new InputStreamReader(System.in);

    public LPLEnvironment() {
        root = new File(System.getProperty("user.dir"));
        // globalsRoot must be assigned before createGlobals, because the
        // LPLGlobals(LPLEnvironment) constructor reads it through globalsLink.
        this.globalsRoot = new RootGlobals(this);
        this.globals = LPLGlobals.createGlobals(this);
        classLoader = new LPLClassLoader(LPLEnvironment.class.getClassLoader());
    }

    public final void setRootPath(File file) {
        // A missing path or a regular file raises IllegalArgumentException and leaves root
        // unchanged.
        if (file.exists() && file.isDirectory()) {
            root = file;
            return;
        }
        throw new IllegalArgumentException("Invalid root path");
    }

    public final File getRootPath() {
        return root;
    }

    public final void setCompiledFileFormat(String format) {
        this.compiledFileFormat = Objects.requireNonNull(format);
    }

    public final String getCompiledFileFormat() {
        return compiledFileFormat;
    }

    public final void setSourceFileFormat(String format) {
        this.sourceFileFormat = Objects.requireNonNull(format);
    }

    public final String getSourceFileFormat() {
        return sourceFileFormat;
    }

    /**
     * Package-private so only LPLGlobals constructors in this package can attach a new scope to
     * this root.
     */
    final RootGlobals globalsLink() {
        return globalsRoot;
    }

    public final void setGlobals(LPLGlobals globals) {
        // A scope chain built on another environment reports a different root and is rejected,
        // while child scopes at any depth over this root pass.
        if (globalsRoot != globals.getRoot())
            throw new IllegalArgumentException("Invalid globals root");
        this.globals = globals;
    }

    public final LPLGlobals getGlobals() {
        return globals;
    }

    public final boolean isGlobalsValid(LPLGlobals globals) {
        return globalsRoot == globals.getRoot();
    }

    public final LPLClassLoader getClassLoader() {
        return classLoader;
    }

    public final void setStdout(Writer stdout) {
        this.stdout = Objects.requireNonNull(stdout);
    }

    public final void setStderr(Writer stderr) {
        this.stderr = Objects.requireNonNull(stderr);
    }

    public final void setStdin(Reader stdin) {
        this.stdin = Objects.requireNonNull(stdin);
    }

    public final Writer getStdout() {
        return stdout;
    }

    public final Writer getStderr() {
        return stderr;
    }

    public final Reader getStdin() {
        return stdin;
    }

    public final void setGlobalValue(String name, LPLValue value) {
        globals.setGlobalValue(name, value);
    }

    public final LPLValue getGlobalValue(String name) {
        return globals.getGlobalValue(name);
    }

    /**
     * Null is accepted; every compile and readCompiledFile call then builds its own new loader.
     */
    public final void setClassLoader(LPLClassLoader cl) {
        this.classLoader = cl;
    }

    public final LPLFunction compile(InputStream is, String name, LPLGlobals globals, ClassRepository repository) throws LPLCompilerException {
        // The same loader fallback is repeated in each overload; overloads without a globals
        // argument bind to the current globals field.
        LPLClassLoader cl = classLoader == null ? new LPLClassLoader(this.getClass().getClassLoader()) : classLoader;
        return LPLCompiler.compile(is, name, cl, globals, repository);
    }

    public final LPLFunction compile(InputStream is, String name, LPLGlobals globals) throws LPLCompilerException {
        LPLClassLoader cl = classLoader == null ? new LPLClassLoader(this.getClass().getClassLoader()) : classLoader;
        return LPLCompiler.compile(is, name, cl, globals, null);
    }

    public final LPLFunction compile(InputStream is, String name, ClassRepository repository) throws LPLCompilerException {
        LPLClassLoader cl = classLoader == null ? new LPLClassLoader(this.getClass().getClassLoader()) : classLoader;
        return LPLCompiler.compile(is, name, cl, globals, repository);
    }

    public final LPLFunction compile(InputStream is, String name) throws LPLCompilerException {
        LPLClassLoader cl = classLoader == null ? new LPLClassLoader(this.getClass().getClassLoader()) : classLoader;
        return LPLCompiler.compile(is, name, cl, globals, null);
    }

    public final LPLFunction compile(File file, String name, LPLGlobals globals, ClassRepository repository) throws LPLCompilerException {
        // The stream is closed after compiling, and a missing file or read error becomes an
        // LPLCompilerException carrying only the message.
        try (FileInputStream fis = new FileInputStream(file)) {
            return compile(fis, name, globals, repository);
        } catch (IOException ex) {
            throw new LPLCompilerException(ex.getLocalizedMessage());
        }
    }

    public final LPLFunction compile(File file, String name, LPLGlobals globals) throws LPLCompilerException {
        return compile(file, name, globals, null);
    }

    public final LPLFunction compile(File file, String name, ClassRepository repository) throws LPLCompilerException {
        return compile(file, name, globals, repository);
    }

    public final LPLFunction compile(File file, String name) throws LPLCompilerException {
        return compile(file, name, globals, null);
    }

    /**
     * Unlike compile, read and format errors surface as IOException; the function is bound to the
     * current globals.
     */
    public final LPLFunction readCompiledFile(File file) throws IOException {
        LPLClassLoader cl = classLoader == null ? new LPLClassLoader(this.getClass().getClassLoader()) : classLoader;
        return Bytecode.createFunctionInstance(LPLCompiledFileReader.read(file, cl), globals);
    }

    /**
     * Binds to the given globals, which are not checked with isGlobalsValid.
     */
    public final LPLFunction readCompiledFile(File file, LPLGlobals globals) throws IOException {
        LPLClassLoader cl = classLoader == null ? new LPLClassLoader(this.getClass().getClassLoader()) : classLoader;
        return Bytecode.createFunctionInstance(LPLCompiledFileReader.read(file, cl), globals);
    }
}
