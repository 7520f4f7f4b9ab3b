/*
 * Runs each script-facing library as a script through Scripts.output and compares the printed text
 * line by line. Environment-dependent tests create their own LPLEnvironment, to supply stdin or to
 * read globals afterwards. Waits on threads and processes poll in steps of 10 ms, up to 500 steps,
 * rather than assuming timing.
 */
package nt.lpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The script-facing libraries, one test per library, each run as a script whose printed output is
 * compared.
 */
class LibrariesTest {

    /**
     * IO.read must use the reader given to setStdin; reading the process stdin instead would block,
     * hence the timeout.
     */
    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void io(@TempDir Path dir) throws Exception {
        // A fresh environment lets stdin be replaced before the script runs.
        LPLEnvironment env = new LPLEnvironment();
        env.setStdin(new StringReader("first line\nrest\n"));
        // The temporary directory path is passed with forward slashes so the script can join it to
        // file names with "/".
        String out = Scripts.output(env, "d = \"" + dir.toString().replace("\\", "/") + "\"\n" + """
                f = IO.open(d .. "/a.txt", "w")
                f->write("head", 1)
                f << "\\n" << 3.5 << " " << 7 << "\\n"
                f->close()
                for line in IO.lines(d .. "/a.txt") do
                  print "line " .. line
                end
                fds = length(IO.list_filenames("/proc/self/fd"))
                n = 0
                while n < 100 do
                  for line in IO.lines(d .. "/a.txt") do
                  end
                  n = n + 1
                end
                print length(IO.list_filenames("/proc/self/fd")) < fds + 50
                g = IO.open(d .. "/a.txt", "r")
                print g->read() .. "|" .. (g >> "double") .. "|" .. (g >> "int")
                g->close()
                print IO.exists(d .. "/a.txt") .. " " .. IO.exists(d .. "/b.txt") .. " " .. IO.is_dir(d) .. " " .. IO.is_dir(d .. "/a.txt")
                IO.mkdir(d .. "/sub")
                names = IO.list_filenames(d)
                names->sort()
                print IO.is_dir(d .. "/sub") .. " " .. names
                print IO.read() .. "|" .. IO.read(3) .. "|" .. IO.read()
                """);
        // write puts a space between its arguments and << appends each value. The directory is
        // counted through /proc/self/fd before and after 100 passes of IO.lines, and the test
        // allows fewer than 50 new open descriptors. The file is then read back as a line ("head
        // 1"), a double (3.5) and an int (7). From stdin, IO.read() takes a line, IO.read(3) takes
        // three characters "res", and the next IO.read() gets the remaining "t".
        assertEquals("""
                line head 1
                line 3.5 7
                true
                head 1|3.5|7
                true false true false
                true [a.txt, sub]
                first line|res|t
                """, out);
    }

    @Test
    void math() throws Exception {
        // The random check runs 200 draws and flags any value outside 0 up to but not including 3.
        String out = Scripts.output("""
                print Math.sqrt(16) .. " " .. Math.max(3, 7) .. " " .. Math.max(-1, -5)
                print Math.floor(2.7) .. " " .. Math.floor(-2.5)
                inside = true
                n = 0
                while n < 200 do
                  r = Math.random(3)
                  if r < 0 or r >= 3 then
                    inside = false
                  end
                  n = n + 1
                end
                print inside .. " " .. Math.random(1)
                """);
        // sqrt, max and floor print as doubles, floor(-2.5) rounds down to -3.0, and
        // Math.random(1) can only give 0.
        assertEquals("""
                4.0 7.0 -1.0
                2.0 -3.0
                true 0
                """, out);
    }

    @Test
    void system() throws Exception {
        // Kept in a variable so the global set by the script can be read back after it finishes.
        LPLEnvironment env = new LPLEnvironment();
        // This script covers pcall, error, assert, try/except, process execution with a callback,
        // and global values.
        String out = Scripts.output(env, """
                function fails(x)
                  System.error("bad " .. x, 3)
                end
                ok, msg = System.pcall(fails, 1)
                print ok .. " " .. msg
                ok, sum = System.pcall(function(a, b)
                  return a + b
                end, 2, 3)
                print ok .. " " .. sum
                ok, msg = System.pcall(System.assert, 1 > 2, "not bigger")
                print ok .. " " .. msg
                ok, msg = System.pcall(System.error)
                print ok .. " [" .. msg .. "]"
                try
                  System.assert(false, "boom")
                except e
                  print "caught " .. e
                end
                out = []
                function cb(chunk, isErr)
                  out << chunk
                  out << isErr
                end
                p = System.execute(["echo", "a  b"], undefined, cb)
                waited = 0
                while length(out) < 2 and waited < 500 do
                  Thread.sleep(10)
                  waited = waited + 1
                end
                print out[0]->trim() .. "|" .. out[1]
                p = System.execute("printf [%s] 'a b' ", undefined, cb)
                q = System.execute(["seq", "100000"])
                waited = 0
                while (length(out) < 4 or q->isAlive()) and waited < 500 do
                  Thread.sleep(10)
                  waited = waited + 1
                end
                print out[2] .. "|" .. out[3] .. " " .. q->isAlive()
                System.setGlobalValue("answer", 42)
                print answer .. " " .. System.getGlobalValue("answer")
                """);
        // pcall returns false plus the message on failure and true plus the results on success.
        // error with a code prefixes "<error code = 3>", and error with no message yields the
        // exception class name. An argument array keeps "a  b" as one argument with its double
        // space, while the string command honours its quotes, printing "[a b]". Each callback call
        // passes a chunk and an isErr flag of false for standard output. seq ran without a
        // callback and had finished.
        assertEquals("""
                false <error code = 3> bad 1
                true 5
                false not bigger
                false [nt.lpl.LPLRuntimeException]
                caught boom
                a  b|false
                [a b]|false false
                42 42
                """, out);
        // setGlobalValue in the script writes the same globals the Java side reads.
        assertEquals("42", env.getGlobalValue("answer").toJavaString());
    }

    @Test
    void thread() throws Exception {
        // A created thread does not run until Thread.start, so state is still "new" at the first
        // print.
        String out = Scripts.output("""
                box = ["state": "new"]
                t = Thread.create(function()
                  Thread.sleep(20)
                  box["state"] = "done " .. 6 * 7
                end)
                print typename(t) .. " " .. box["state"]
                Thread.start(t)
                waited = 0
                while box["state"] == "new" and waited < 500 do
                  Thread.sleep(10)
                  waited = waited + 1
                end
                print box["state"]
                k = Thread.create(function()
                  Thread.sleep(200)
                  box["state"] = "late"
                end)
                Thread.start(k)
                Thread.kill(k)
                Thread.sleep(300)
                print box["state"]
                """);
        // Killing k before its 200 ms sleep ends keeps it from writing "late", so the last print
        // still shows "done 42".
        assertEquals("""
                thread new
                done 42
                done 42
                """, out);
    }

    @Test
    void struct() throws Exception {
        // Each field spec is a name, an optional locked flag and an optional default: y is locked
        // and tag defaults to "pt".
        String out = Scripts.output("""
                Point = Struct.create([["x"], ["y", true], ["tag", false, "pt"]])
                p = Point(1, 2)
                print p.x .. " " .. p.y .. " " .. p.tag
                print p[0] .. " " .. p[1] .. " " .. p[2]
                p.x = 10
                p[2] = "moved"
                print p.x .. " " .. p["tag"]
                ok, msg = System.pcall(function()
                  p.y = 3
                end)
                print ok .. " " .. msg .. " " .. p.y
                """);
        // Fields are reachable both by name and by position. The write to the locked y fails
        // inside pcall and leaves y at 2.
        assertEquals("""
                1 2 pt
                1 2 pt
                10 moved
                false Attribute 'y is locked 2
                """, out);
    }

    @Test
    void builtInTypes() throws Exception {
        // The script exercises string, array, map, number, iterator and boolean methods called
        // with ->.
        String out = Scripts.output("""
                parts = "a,b,,c"->split(",")
                print length(parts) .. " " .. parts[3]
                print String.format("%s=%s", "k", 5) .. " " .. "<%s>"->format("v") .. " " .. "%d|%.2f|%s"->format(3, 2.5, true)
                print "hello"->substring(1, 3) .. " " .. "hello"->substring(3) .. " " .. "a.b.c"->replace(".", "-")
                a = [5, 1, 4]
                a->add(9, 0)
                a->add(7)
                print a
                print a->remove(1) .. " " .. a
                a->sort(function(x, y)
                  return y - x
                end)
                print a .. " " .. a->subArray(1, 3) .. " [" .. []->concat() .. "]"
                f = [0.5, 0.2, 0.9]
                f->sort(function(x, y) return x - y end)
                print f
                m = ["a": 1]
                print m->put("b", 2)->get("b") .. " " .. typename(m->get("z")) .. " " .. typename(m->remove("zz"))
                keys = m->keys()
                keys->sort()
                seen = []
                for k, v in m do
                  seen << k .. v
                end
                seen->sort()
                print keys .. " " .. seen
                x = 255
                print x->toHexString() .. " " .. (7.9)->int() .. " " .. (5)->toString() .. " " .. new Number(3)
                it = iterator([10, 20])
                print !it
                print it->hasNext() .. " " .. it->next() .. " " .. it->next() .. " " .. it->hasNext()
                print !it
                b = true
                f = b.toNumber
                print f(b)
                """);
        // split keeps the empty piece, giving 4 parts. add(9, 0) inserts at index 0 and remove(1)
        // returns the value at index 1. The comparator y - x sorts descending, and subArray(1, 3)
        // excludes its end. Fractional comparator differences still sort [0.2, 0.5, 0.9]. Missing
        // map keys yield undefined. int truncates 7.9 to 7. !it is false while items remain and
        // true once exhausted. A method fetched with . is called with its receiver passed
        // explicitly.
        assertEquals("""
                4 c
                k=5 <v> 3|2.50|true
                el lo a-b-c
                [9, 5, 1, 4, 7]
                5 [9, 1, 4, 7]
                [9, 7, 4, 1] [7, 4] []
                [0.2, 0.5, 0.9]
                2 undefined undefined
                [a, b] [a1, b2]
                ff 7 5 3
                false
                true 10 20 false
                true
                1
                """, out);
    }

    @Test
    void globals() throws Exception {
        // This script covers typename, isinstance, two-function iterators, exception, assert and
        // range.
        String out = Scripts.output("""
                print typename(1) .. " " .. typename("s") .. " " .. typename([1]) .. " " .. typename(undefined) .. " " .. typename(typename)
                print typename(1, "number") .. " " .. typename(1, "string")
                class Animal
                end
                class Dog(Animal)
                end
                class Cat
                end
                d = new Dog()
                print isinstance(d, Animal) .. " " .. isinstance(d, Object) .. " " .. isinstance(d, Cat)
                n = 0
                it = iterator(function()
                  return n < 3
                end, function()
                  n = n + 1
                  return n * 10
                end)
                for v in it do
                  print v
                end
                a, b = exception(2.7, "msg")
                print a .. " " .. b .. " " .. exception(5.2) .. " " .. assert(1 > 2)
                print range(2, 5)
                print (3 in range(2, 5)) .. " " .. (5 in range(2, 5)) .. " " .. (1 in range(2, 5))
                print (7 in range(1, 10, 3)) .. " " .. (8 in range(1, 10, 3)) .. " " .. (4 in range(10, 0, -2))
                print range(5, 0) .. " " .. range(-2) .. " " .. (16777217 in range(20000000))
                """);
        // typename with a second argument tests the type instead of returning it. isinstance
        // follows bases up to Object. The two-function iterator stops when the first function
        // returns false. exception(2.7, "msg") returns 2 and "msg", and assert(1 > 2) returns
        // false. range excludes its end and prints doubles. Membership respects the step in both
        // directions, empty ranges print [], and 16777217, above 2^24, is still found inside
        // range(20000000).
        assertEquals("""
                number string array undefined function
                true false
                true true false
                10
                20
                30
                2 msg 5 false
                [2.0, 3.0, 4.0]
                true false false
                true false true
                [] [] true
                """, out);
    }
}
