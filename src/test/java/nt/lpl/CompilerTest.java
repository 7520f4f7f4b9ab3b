/*
 * Compiles and runs small scripts through Scripts.run and checks the returned values as strings.
 * This covers the parsing of declarations, operator precedence, statement placement and
 * syntax-error reporting. Each test packs many constructs into one script and returns them as one
 * multi-value result, so a single wrong value pins down which construct broke.
 */
package nt.lpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nt.lpl.compiler.LPLCompilerException;
import nt.lpl.types.LPLVarargs;

class CompilerTest {

    @Test
    void compilesAndRunsEachConstruct() throws Exception {
        // One script uses default parameters, closures over locals, object-literal methods,
        // classes with __init__, globals set from inside a function, members defined into a
        // namespace with ->, structs, per-iteration loop captures and multiple assignment.
        LPLVarargs r = Scripts.run("function greet(name, greeting = \"hi\")\n"
                + "  return greeting .. \" \" .. name\n"
                + "end\n"
                + "local count = 0\n"
                + "bump = function() count = count + 1 end\n"
                + "bump()\n"
                + "bump()\n"
                + "o = { v = 5; method twice() return self.v * 2 end }\n"
                + "class Point\n"
                + "  method __init__(x, y)\n"
                + "    self.x = x\n"
                + "    self.y = y\n"
                + "  end\n"
                + "end\n"
                + "p = new Point(3, 4)\n"
                + "function sum4(a, b, c, d) return a + b + c + d end\n"
                + "function setGlobal()\n"
                + "  local v = 3\n"
                + "  global G2 = v\n"
                + "end\n"
                + "setGlobal()\n"
                + "ns = {}\n"
                + "function ns->setter(v) return v end\n"
                + "class ns->Box\n  method __init__(x)\n    self.x = x\n  end\nend\n"
                + "box = new ns.Box(3)\n"
                + "struct ns->Pair\n  left = 1\n  right = 2\nend\n"
                + "fs = []\n"
                + "for v in [1, 2, 3] do\n"
                + "  local w = v * 10\n"
                + "  fs->add(function() return w end)\n"
                + "end\n"
                + "local a, b, c = 6, 7, 8\n"
                + "return 1 + 2 * 3 - 4, greet(\"bob\"), count, o->twice(), p.x + p.y, sum4(1, 2, 3, 4), "
                + "G2, ns.setter(5), a .. b .. c .. \" \" .. fs[2](), box.x, ns.Pair(5, 6).right\n");
        assertEquals("3", r.arg0().toJavaString());
        // greet was called with one argument, so greeting took its default "hi".
        assertEquals("hi bob", r.arg(1).toJavaString());
        // bump ran twice and each run increased the captured local count, giving 2.
        assertEquals("2", r.arg(2).toJavaString());
        assertEquals("10", r.arg(3).toJavaString());
        assertEquals("7", r.arg(4).toJavaString());
        assertEquals("10", r.arg(5).toJavaString());
        assertEquals("3", r.arg(6).toJavaString());
        assertEquals("5", r.arg(7).toJavaString());
        // Numbers concatenate as their digits, "678", and fs[2] returns the w of the third
        // iteration, 30, showing each closure kept its own w.
        assertEquals("678 30", r.arg(8).toJavaString());
        assertEquals("3", r.arg(9).toJavaString());
        // The struct ns.Pair is called positionally, so 5 and 6 replace the defaults 1 and 2, and
        // right reads 6.
        assertEquals("6", r.arg(10).toJavaString());
    }

    @Test
    void operatorsGroupByPriorityAndAssociativity() throws Exception {
        // Subtraction and division group left: 10 - 6 - 1 is 3 and 100 / 10 / 5 is 2. The sum
        // binds tighter than .., so 1 + 2 .. "x" is "3x".
        LPLVarargs r = Scripts.run("return 10 - 2 * 3 - 1, 100 / 10 / 5, 2 - -3, !!true, 1 + 2 .. \"x\"\n");
        assertEquals("3", r.arg0().toJavaString());
        assertEquals("2", r.arg(1).toJavaString());
        assertEquals("5", r.arg(2).toJavaString());
        assertEquals("true", r.arg(3).toJavaString());
        assertEquals("3x", r.arg(4).toJavaString());
        // This script covers and/or as a conditional, prefix decrement, bitwise not and a call
        // without parentheses.
        r = Scripts.run("a = 5\ni = 5\nm = --i\n"
                + "function dbl(v) return v * 2 end\n"
                + "function id(v) return v end\n"
                + "return false and true or true, a == 0 and \"zero\" or \"nonzero\", false and 1 + 1 or 5, "
                + "i .. \" \" .. m, ~5, id(dbl 4)\n");
        assertEquals("true", r.arg0().toJavaString());
        assertEquals("nonzero", r.arg(1).toJavaString());
        assertEquals("5", r.arg(2).toJavaString());
        // Prefix decrement changes i and yields the new value, so i and m both read 4.
        assertEquals("4 4", r.arg(3).toJavaString());
        // Bitwise not of 5 is -6, as in two's complement.
        assertEquals("-6", r.arg(4).toJavaString());
        // dbl 4 is a call without parentheses, passing 4 and giving 8.
        assertEquals("8", r.arg(5).toJavaString());
    }

    @Test
    void statementsCompileWhereverTheyStand() throws Exception {
        // This script places statements where the parser could stumble: after code on the same
        // line, inside repeat, nested structs, string and array literals holding delimiters, block
        // comments with extra stars or slashes, a backslash line continuation, and if used as an
        // expression.
        LPLVarargs r = Scripts.run("x = 1 // a comment after code\n"
                + "function countdown(n)\n"
                + "  while n > 0 do\n"
                + "    n = n - 1\n"
                + "  end\n"
                + "  local x = 5\n"
                + "  return n\n"
                + "end\n"
                + "repeat 2 this\n"
                + "  struct P\n"
                + "    a = 4\n"
                + "    b = countdown 3\n"
                + "    c = struct\n      v = 9\n    end\n"
                + "  end\n"
                + "end\n"
                + "class C\n"
                + "  countdown = 3\n"
                + "end\n"
                + "o = {}\n"
                + "o.k = (2)\n"
                + "words = \"x;(y\"->split(\";\")\n"
                + "marks = [\"]\", \";\"]\n"
                + "/* note **/ /*/ x */\n"
                + "sum = 1 + \\\n"
                + "  2\n"
                + "braces = { s = \"}\"; t = \"{\" }\n"
                + "return x, countdown(3), P().a .. P().b .. P().c().v, C.countdown, o.k, words[1] .. marks[0], "
                + "(if false then 1 else 2 end) + 10, [if true then 1 else 2 end, 5], sum, braces.s .. braces.t\n");
        assertEquals("1", r.arg0().toJavaString());
        assertEquals("0", r.arg(1).toJavaString());
        // P().a is 4, P().b is countdown 3, which is 0, and the nested struct's v is 9, joined as
        // "409".
        assertEquals("409", r.arg(2).toJavaString());
        // Inside the class body, countdown is a plain field, not the global function.
        assertEquals("3", r.arg(3).toJavaString());
        assertEquals("2", r.arg(4).toJavaString());
        // The ; and ( inside the string literal do not end the statement: splitting "x;(y" on ";"
        // puts "(y" at index 1.
        assertEquals("(y]", r.arg(5).toJavaString());
        // The parenthesized if-expression yields 2, then 10 is added.
        assertEquals("12", r.arg(6).toJavaString());
        assertEquals("[1, 5]", r.arg(7).toJavaString());
        assertEquals("3", r.arg(8).toJavaString());
        assertEquals("}{", r.arg(9).toJavaString());
    }

    @Test
    void syntaxErrorNamesItsLine() {
        LPLCompilerException ex = assertThrows(LPLCompilerException.class,
                () -> Scripts.run("x = 1\ny = (2\n"));
        // The error message must mention the line number, 2.
        assertTrue(ex.getMessage().contains("2"), ex.getMessage());
    }
}
