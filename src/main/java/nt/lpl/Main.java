/*
 * Packs test.lpl from the working directory into testjar.jar, then compiles the same file under
 * the name "test" in a fresh environment and runs it once.
 */
package nt.lpl;

import java.io.File;
import java.io.IOException;

import nt.lpl.compiler.LPLCompilerException;
import nt.lpl.types.LPLFunction;

public class Main {
    
    public static void main(String[] args) throws LPLCompilerException, IOException {
        LPLEnvironment env = new LPLEnvironment();
        File file = new File("test.lpl");
        LPLJarBuilder.createJar(new File(System.getProperty("user.dir")), new File[] {file}, file, new File("testjar.jar"));
        LPLFunction fnc = env.compile(file, "test");
        fnc.call();
    }
    
}
