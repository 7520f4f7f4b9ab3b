/*
 * Launches the interpreter in a separate JVM whose working directory is a temporary folder holding
 * a copy of test.lpl, and compares everything it prints with a fixed list of lines. Both runs
 * expect the same lines except the last, which prints the script's argument list. The second run
 * puts testjar.jar on the class path and starts class test with two arguments. The file also
 * checks how LPLJarBuilder treats "." and ".." in paths, and that a syntax error gives a nonzero
 * exit code and names its line.
 */
package nt.lpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as the README starts it: nt.lpl.Main in a directory holding test.lpl, then the
 * jar it wrote.
 */
class MainTest {

    /**
     * Expected lines shared by both runs, in order; each run appends its own final "args:" line
     * because that line depends on the command-line arguments.
     */
    static final List<String> LINES = List.of(
            "a=3, b=4, sum=7",
            "list[1]=2 m[y]=2 length=3",
            "for: 8",
            "while: n=9 total=108",
            "repeat: 111",
            "fact(5)=120",
            "halvings: 1",
            "hello, world",
            "varargs: 1+3",
            "closure: 5",
            "later: 12",
            "method: pt:7",
            "except: boom 42",
            "if-expression: lt",
            "struct: 11",
            "class: 5",
            "attribute: L");

    /**
     * JUnit gives each test a fresh directory, so relative names such as test.lpl and testjar.jar
     * never collide between tests.
     */
    @TempDir
    Path dir;

    private Process java(String classPath, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("java", "-cp", classPath));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets error messages reach the compared lines, and the
        // syntax-error test searches them for the line number.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    private static List<String> lines(Process p) throws IOException, InterruptedException {
        // The output is read to the end before waitFor, because a child blocked on a full pipe
        // would otherwise never exit.
        List<String> lines = new String(p.getInputStream().readAllBytes()).lines().toList();
        p.waitFor();
        return lines;
    }

    @Test
    void mainRunsTestScriptAndItsJar() throws Exception {
        Files.copy(Path.of("test.lpl"), dir.resolve("test.lpl"));
        // Reusing the test JVM's class path lets the child load nt.lpl.Main and its dependencies
        // without a packaged build.
        String cp = System.getProperty("java.class.path");
        List<String> expected = new ArrayList<>(LINES);
        expected.add("args: []");
        assertEquals(expected, lines(java(cp, "nt.lpl.Main")));
        expected.set(expected.size() - 1, "args: [a, b]");
        // With the jar added to the class path, the entry class is test, and "a" and "b" must
        // reach the script as its arguments.
        assertEquals(expected, lines(java(cp + File.pathSeparator + "testjar.jar", "test", "a", "b")));
        // A root written with "." holds its files, and "sub/../" leads out of sub.
        File dot = new File(dir.toFile(), "."), test = dir.resolve("test.lpl").toFile();
        LPLJarBuilder.createJar(dot, new File[] {test}, test, new File(dot, "dot.jar"));
        File sub = Files.createDirectory(dir.resolve("sub")).toFile(), out = new File(sub, "../test.lpl");
        // out resolves to dir/test.lpl, which lies outside the root sub, so createJar must reject
        // it.
        assertThrows(IllegalArgumentException.class, () -> LPLJarBuilder.createJar(sub, new File[] {out}, out, new File(dot, "x.jar")));
    }

    @Test
    void mainReportsSyntaxErrorLine() throws Exception {
        Files.writeString(dir.resolve("test.lpl"), "x = 1\ny = (2\n");
        Process p = java(System.getProperty("java.class.path"), "nt.lpl.Main");
        List<String> out = lines(p);
        assertNotEquals(0, p.exitValue());
        assertTrue(out.stream().anyMatch(l -> l.contains("line 2")), out.toString());
    }
}
