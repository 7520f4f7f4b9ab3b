package nt.lpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

import nt.lpl.compiler.LPLCompilerException;
import nt.lpl.types.LPLVarargs;

/**
 * Compiles and runs script text in an environment, as an embedding program does.
 */
final class Scripts {

    private Scripts() {
    }

    static LPLVarargs run(LPLEnvironment env, String code) throws LPLCompilerException {
        return env.compile(new ByteArrayInputStream(code.getBytes()), "script").call();
    }

    static LPLVarargs run(String code) throws LPLCompilerException {
        return run(new LPLEnvironment(), code);
    }

    /**
     * Runs the code in env with its standard output captured, and returns that output.
     */
    static String output(LPLEnvironment env, String code) throws LPLCompilerException, IOException {
        StringWriter out = new StringWriter();
        env.setStdout(out);
        run(env, code);
        env.getStdout().flush();
        return out.toString();
    }

    static String output(String code) throws LPLCompilerException, IOException {
        return output(new LPLEnvironment(), code);
    }
}
