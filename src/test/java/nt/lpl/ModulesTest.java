/*
 * Exercises the ways a script loads other code: eval of strings, compiled .lplc files, include of
 * scripts and jars, and System.doFile. Each test gives a fresh LPLEnvironment a JUnit temporary
 * directory as its root, writes source files there, and checks either a call's first return value
 * or the captured output from Scripts.output. The include tests expect a target to run once per
 * environment, a compiled copy to sit next to the source with the same modification time, and a
 * missing target to give false plus a message instead of an exception.
 */
package nt.lpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nt.lpl.compiler.LPLCompiledFileCreator;

class ModulesTest {

    private static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        // Creates intermediate folders such as lib/ for nested names; directories that already
        // exist are left alone.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static LPLEnvironment env(File root) {
        LPLEnvironment env = new LPLEnvironment();
        // Relative names passed to include resolve against this root, so include("lib/greet")
        // finds root/lib/greet.lpl.
        env.setRootPath(root);
        return env;
    }

    @Test
    void evalGivesLastValueInEachScope(@TempDir File dir) throws Exception {
        LPLEnvironment env = env(dir);
        // compileAsEval yields the value of the last expression without a return statement: a = 2,
        // then a * 21 gives 42.
        assertEquals("42", LPLCompiler.compileAsEval("a = 2\na * 21\n", env.getGlobals(), env.getClassLoader())
                .call().arg0().toJavaString());
        // Expected trace: eval("x") alone does not see the script's x, so typename gives
        // undefined. With true, x is visible and prints 5. With the map, y = 3 times x = 5 gives
        // 15. A syntax error in the evaluated text is thrown as a script error that except
        // catches.
        assertEquals("undefined\n5\n15\ncaught\n", Scripts.output(env, "x = 5\n"
                + "print typename(eval(\"x\"))\n"
                + "print eval(\"x\", true)\n"
                + "print eval(\"y * x\", { y = 3 })\n"
                + "try\n"
                + "  eval(\"1 +\")\n"
                + "except m\n"
                + "  print \"caught\"\n"
                + "end\n"));
        // Compiling must still work with no class loader set; return 1 + 2 gives 3.
        env.setClassLoader(null);
        assertEquals("3", LPLCompiler.compile(new ByteArrayInputStream("return 1 + 2\n".getBytes()), "n", env)
                .call().arg0().toJavaString());
    }

    @Test
    void compiledFileRunsLikeItsSource(@TempDir File dir) throws Exception {
        // sq(7) + 1 gives 50.
        File src = write(dir, "calc.lpl", "function sq(n)\n  return n * n\nend\nreturn sq(7) + 1\n");
        LPLCompiledFileCreator cfc = new LPLCompiledFileCreator();
        LPLEnvironment env = env(dir);
        // Passing cfc records the compiled data, so compileAllData must come after this compile
        // for the .lplc to hold calc.
        assertEquals("50", env.compile(src, "calc", cfc).call().arg0().toJavaString());
        File dest = new File(dir, "calc.lplc");
        cfc.compileAllData(dest);
        // A fresh environment loads only the .lplc and must return the same 50 as the source.
        assertEquals("50", env(dir).readCompiledFile(dest).call().arg0().toJavaString());
    }

    @Test
    void includeRunsOnceAndReusesCompiledFile(@TempDir File dir) throws Exception {
        // The body increments count each time it runs, so the final count shows how many times
        // include executed it.
        File src = write(dir, "lib/greet.lpl", "count = count + 1\nfunction hello(n)\n  return \"hi \" .. n\nend\n");
        String script = "count = 0\n"
                + "print include(\"lib/greet\")\n"
                + "print include(\"lib/greet\")\n"
                + "print count .. hello(\"x\")\n"
                + "ok, msg = include(\"nope\")\n"
                + "print ok .. \" \" .. msg\n";
        // Both includes return true, yet count is 1, so the second include did not run the body
        // again. hello stays defined afterwards, and a missing script returns false and a message
        // as two values.
        String expected = "true\ntrue\n1hi x\nfalse Script 'nope' not found\n";
        assertEquals(expected, Scripts.output(env(dir), script));
        File lplc = new File(dir, "lib/greet.lplc");
        FileTime time = Files.getLastModifiedTime(src.toPath());
        // The compiled file carries the source's modification time, which the next check relies
        // on.
        assertEquals(time, Files.getLastModifiedTime(lplc.toPath()));
        // A changed source keeping the old time is not read: a new environment runs the .lplc.
        write(dir, "lib/greet.lpl", "count = 100\n");
        // Restoring the old time makes the changed source look unchanged. The expected output
        // stays the same only if the cached .lplc runs, because the new body would change the
        // count line.
        Files.setLastModifiedTime(src.toPath(), time);
        assertEquals(expected, Scripts.output(env(dir), script));
    }

    @Test
    void doFilePassesArgumentsAndMap(@TempDir File dir) throws Exception {
        // The script writes its first two arguments to a file, so the test can check them apart
        // from stdout: "a" .. 2 gives "a2".
        write(dir, "args.lpl", "f = IO.open(System.userDir() .. \"/out.txt\", \"w\")\n"
                + "f->write(__args__[0] .. __args__[1])\n"
                + "f->close()\n");
        write(dir, "map.lpl", "print greeting .. __args__[0] .. x\n");
        // "hi bob!" shows three things: the map entry greeting is visible inside map.lpl, "bob"
        // arrives as __args__[0], and the caller's global x still reads "!".
        assertEquals("hi bob!\n", Scripts.output(env(dir), "x = \"!\"\n"
                + "System.doFile(System.userDir() .. \"/args.lpl\", \"a\", 2)\n"
                + "System.doFile([ \"greeting\": \"hi \" ], System.userDir() .. \"/map.lpl\", \"bob\")\n"));
        assertEquals("a2", Files.readString(new File(dir, "out.txt").toPath()));
    }

    @Test
    void includeOfJarInitsItsLibrariesOnce(@TempDir File dir) throws Exception {
        File classes = new File(dir, "classes");
        // The init function named in the annotation increments the global loads, so its final
        // value counts how many times the jar was initialized.
        File lib = write(classes, "ext/Lib.java", "package ext;\n"
                + "@nt.lpl.lib.ExternLPLLibrary(initFunction = \"setup\")\n"
                + "public class Lib {\n"
                + "    public static void setup(nt.lpl.LPLEnvironment env) {\n"
                + "        int loads = env.getGlobalValue(\"loads\").toJavaInt() + 1;\n"
                + "        env.setGlobalValue(\"loads\", new nt.lpl.types.LPLNumber.LPLInteger(loads));\n"
                + "    }\n"
                + "}\n");
        // Without -d, javac writes Lib.class next to its source, which is where the jar step reads
        // it from. A result of 0 means the compile succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-classpath", System.getProperty("java.class.path"), lib.getPath()));
        File jar = new File(dir, "libs/ext.jar");
        jar.getParentFile().mkdirs();
        // The jar holds the class plus lplExternLibInfo.properties, which maps ext to ext.Lib.
        // Closing the stream here completes the jar before include reads it.
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
            jos.putNextEntry(new JarEntry("ext/Lib.class"));
            jos.write(Files.readAllBytes(new File(classes, "ext/Lib.class").toPath()));
            jos.putNextEntry(new JarEntry("lplExternLibInfo.properties"));
            jos.write("ext=ext.Lib\n".getBytes());
        }
        // Both includes return true, but loads is 1, so the library's init ran once.
        assertEquals("true\ntrue\n1\n", Scripts.output(env(dir),
                "loads = 0\nprint include(\"libs/ext.jar\")\nprint include(\"libs/ext.jar\")\nprint loads\n"));
        // A missing jar is reported the same way as a missing script: false and the message.
        assertEquals("false Script 'libs/missing.jar' not found\n", Scripts.output(env(dir),
                "r, msg = include(\"libs/missing.jar\")\nprint r .. \" \" .. msg\n"));
    }
}
