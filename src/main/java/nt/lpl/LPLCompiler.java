/*
 * Static entry points that turn LPL source into a runnable function. Each builds a CompilerUnit in
 * script state and compiles the input. Bytecode.compileData then turns the compiled data into a
 * class through a class loader, and the class is instantiated bound to the given globals. The
 * overloads differ only in where the loader comes from and whether a ClassRepository also receives
 * the produced classes. Eval compiles get a new child loader on every call.
 */
package nt.lpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import nt.lpl.compiler.Bytecode;
import nt.lpl.compiler.ClassRepository;
import nt.lpl.compiler.CompilerState;
import nt.lpl.compiler.CompilerUnit;
import nt.lpl.compiler.LPLCompilerException;
import nt.lpl.types.LPLFunction;

public final class LPLCompiler {

    private LPLCompiler() {

    }
    /**
     * Counter for eval class names, seeded with a random non-negative int; being a long, it does
     * not wrap at int range when incremented.
     */
    private static long EVAL_IDS = new Random().nextInt(Integer.MAX_VALUE);

    /**
     * Compile as an eval expression.
     *
     * @param code the source code
     * @param globals the globals
     * @param clParent the classloader parent
     * @return the compiled function
     * @throws LPLCompilerException
     */
    public static final LPLFunction compileAsEval(String code, LPLGlobals globals, LPLClassLoader clParent) throws LPLCompilerException {
        // The name is eval followed by the counter value, and the eval is compiled into its own
        // new child loader of clParent.
        String name = "eval" + (EVAL_IDS++);
        LPLClassLoader classLoader = new LPLClassLoader(clParent);
        CompilerUnit c = new CompilerUnit(classLoader,
                name,
                0,
                0,
                CompilerState.SCRIPT,
                null,
                false,
                true
        );
        // getBytes encodes the source with the platform default charset.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(code.getBytes())) {
            c.compile(bais, false);
            return Bytecode.createFunctionInstance(
                    Bytecode.compileData(classLoader, name, c.getCompiledData()),
                    globals
            );
        } catch (IOException ex) {
            // Only the message of the IOException is kept; the exception itself is not attached as
            // a cause.
            throw new LPLCompilerException(ex.getLocalizedMessage());
        }
    }

    /**
     * The overload the others reach, directly or through LPLEnvironment; repository may be null,
     * which the shorter overloads pass.
     */
    public static final LPLFunction compile(InputStream is, String name, LPLClassLoader classLoader, LPLGlobals globals, ClassRepository repository) throws LPLCompilerException {
        CompilerUnit c = new CompilerUnit(
                classLoader,
                name,
                0,
                0,
                CompilerState.SCRIPT,
                repository,
                false,
                false
        );
        c.compile(is, false);
        return Bytecode.createFunctionInstance(
                Bytecode.compileData(classLoader, name, c.getCompiledData()),
                globals);
    }

    public static final LPLFunction compile(InputStream is, String name, LPLClassLoader classLoader, LPLGlobals globals) throws LPLCompilerException {
        return compile(is, name, classLoader, globals, null);
    }

    /**
     * Overloads without a loader argument create a new LPLClassLoader, parented to this class's
     * loader, on each call.
     */
    public static final LPLFunction compile(InputStream is, String name, LPLGlobals globals, ClassRepository repository) throws LPLCompilerException {
        return compile(is, name, new LPLClassLoader(LPLCompiler.class.getClassLoader()), globals, repository);
    }

    public static final LPLFunction compile(InputStream is, String name, LPLGlobals globals) throws LPLCompilerException {
        return compile(is, name, new LPLClassLoader(LPLCompiler.class.getClassLoader()), globals, null);
    }

    /**
     * Uses the environment's own loader and current globals.
     */
    public static final LPLFunction compile(InputStream is, String name, LPLEnvironment env) throws LPLCompilerException {
        return env.compile(is, name);
    }
}
