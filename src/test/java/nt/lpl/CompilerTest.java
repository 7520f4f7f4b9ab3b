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
                + "return 1 + 2 * 3 - 4, greet(\"bob\"), count, o->twice(), p.x + p.y, sum4(1, 2, 3, 4)\n");
        assertEquals("3", r.arg0().toJavaString());
        assertEquals("hi bob", r.arg(1).toJavaString());
        assertEquals("2", r.arg(2).toJavaString());
        assertEquals("10", r.arg(3).toJavaString());
        assertEquals("7", r.arg(4).toJavaString());
        assertEquals("10", r.arg(5).toJavaString());
    }

    @Test
    void operatorsGroupByPriorityAndAssociativity() throws Exception {
        LPLVarargs r = Scripts.run("return 10 - 2 * 3 - 1, 100 / 10 / 5, 2 - -3, !!true, 1 + 2 .. \"x\"\n");
        assertEquals("3", r.arg0().toJavaString());
        assertEquals("2", r.arg(1).toJavaString());
        assertEquals("5", r.arg(2).toJavaString());
        assertEquals("true", r.arg(3).toJavaString());
        assertEquals("3x", r.arg(4).toJavaString());
    }

    @Test
    void statementsCompileWhereverTheyStand() throws Exception {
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
                + "  end\n"
                + "end\n"
                + "class C\n"
                + "  countdown = 3\n"
                + "end\n"
                + "o = {}\n"
                + "o.k = (2)\n"
                + "words = \"x;(y\"->split(\";\")\n"
                + "marks = [\"]\", \";\"]\n"
                + "return x, countdown(3), P().a, C.countdown, o.k, words[1] .. marks[0]\n");
        assertEquals("1", r.arg0().toJavaString());
        assertEquals("0", r.arg(1).toJavaString());
        assertEquals("4", r.arg(2).toJavaString());
        assertEquals("3", r.arg(3).toJavaString());
        assertEquals("2", r.arg(4).toJavaString());
        assertEquals("(y]", r.arg(5).toJavaString());
    }

    @Test
    void syntaxErrorNamesItsLine() {
        LPLCompilerException ex = assertThrows(LPLCompilerException.class,
                () -> Scripts.run("x = 1\ny = (2\n"));
        assertTrue(ex.getMessage().contains("2"), ex.getMessage());
    }
}
