/*
 * Checks runtime rules through Scripts.run, which compiles and runs code in a new environment and
 * returns every value the script returned. The tests cover number promotion and cross-kind
 * comparison, passing more than three arguments, inheritance and isinstance with several bases, a
 * user-defined <= operator, and the message of an unsupported operation. Results are read by
 * position with arg0 and arg.
 */
package nt.lpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nt.lpl.types.LPLNumber;
import nt.lpl.types.LPLVarargs;
import nt.lpl.types.UnsupportedLPLOperationException;

class RuntimeRulesTest {

    @Test
    void numbersPromoteAndCompareAcrossKinds() throws Exception {
        // 7 / 2 on two integers stays an integer, 3, while 1 / 2.0 gives 0.5. 1 == 1.0 is true
        // across kinds. 3000000000 + 1 gives 3000000001, so values above 32-bit range do not wrap.
        // 2 < 2.5 compares an integer with a decimal.
        LPLVarargs r = Scripts.run("return 7 / 2, 1 / 2.0, 1 == 1.0, 3000000000 + 1, 2 < 2.5\n");
        assertTrue(r.arg0() instanceof LPLNumber.LPLInteger);
        assertEquals("3", r.arg0().toJavaString());
        assertEquals("0.5", r.arg(1).toJavaString());
        assertEquals("true", r.arg(2).toJavaString());
        assertEquals("3000000001", r.arg(3).toJavaString());
        assertEquals("true", r.arg(4).toJavaString());
        // Integer division by zero escapes run as Java's ArithmeticException, while 1 / 0.0
        // follows floating point and gives Infinity.
        assertThrows(ArithmeticException.class, () -> Scripts.run("return 1 / 0\n"));
        assertEquals("Infinity", Scripts.run("return 1 / 0.0\n").arg0().toJavaString());
    }

    @Test
    void moreThanThreeArgumentsArePacked() throws Exception {
        // m receives self plus three parameters. In f(1, 2, 3, two()), the last call's two results
        // fill d and e, so it matches f(1, 2, 3, 4, 5).
        LPLVarargs r = Scripts.run("function f(a, b, c, d, e)\n"
                + "  return a .. b .. c .. d .. e\n"
                + "end\n"
                + "o = { method m(x, y, z) return self.k .. x .. y .. z end; k = 0 }\n"
                + "function two() return 4, 5 end\n"
                + "return f(1, 2, 3, 4, 5), o->m(1, 2, 3), f(1, 2, 3, two())\n");
        assertEquals("12345", r.arg0().toJavaString());
        // self.k is 0, followed by x, y and z, giving "0123".
        assertEquals("0123", r.arg(1).toJavaString());
        assertEquals("12345", r.arg(2).toJavaString());
    }

    @Test
    void classWithBaseAnswersIsinstanceAndInherits() throws Exception {
        // Pet lists Dog as its fourth base, so isinstance(p, Animal) and p->name() must reach
        // Animal through Dog. isinstance(new Animal(), Dog) is false: a base object is no instance
        // of its subclass.
        LPLVarargs r = Scripts.run("class Animal\n"
                + "  method name() return \"animal\" end\n"
                + "end\n"
                + "class Dog(Animal)\n"
                + "end\n"
                + "class Cat\n"
                + "end\n"
                + "class Toy\n"
                + "end\n"
                + "class Pet(Cat, Toy, Object, Dog)\n"
                + "end\n"
                + "d = new Dog()\n"
                + "p = new Pet()\n"
                + "return isinstance(d, Animal), isinstance(d, Dog), isinstance(new Animal(), Dog), d->name(),"
                + " isinstance(p, Animal), p->name()\n");
        assertEquals("true", r.arg0().toJavaString());
        assertEquals("true", r.arg(1).toJavaString());
        assertEquals("false", r.arg(2).toJavaString());
        assertEquals("animal", r.arg(3).toJavaString());
        assertEquals("true", r.arg(4).toJavaString());
        assertEquals("animal", r.arg(5).toJavaString());
    }

    @Test
    void objectDefinesSmallerOrEquals() throws Exception {
        // With o on the left, <= calls __smeq__ with the right operand: o <= 2 tests 2 > 1, which
        // is true, and o <= 0 tests 0 > 1, which is false.
        LPLVarargs r = Scripts.run("o = { method __smeq__(x) return x > 1 end }\nreturn o <= 2, o <= 0\n");
        assertEquals("true", r.arg0().toJavaString());
        assertEquals("false", r.arg(1).toJavaString());
    }

    @Test
    void unsupportedOperationNamesIt() {
        // A list minus a number has no operation, and the exception message must name it as
        // "minus".
        UnsupportedLPLOperationException ex = assertThrows(UnsupportedLPLOperationException.class,
                () -> Scripts.run("return [1] - 1\n"));
        assertTrue(ex.getMessage().contains("minus"), ex.getMessage());
    }
}
