/*
 * Builds scripts with ScriptBuilder and its block builders, then checks the resulting source text.
 * One test compares the exact rendering of functions, closures, if/elseif/else, while, for, nested
 * repeat and object literals, indented four spaces per level. The other uses the Statement
 * operators to write a script, compiles and runs it in an LPLEnvironment, and compares what it
 * printed line by line. In both, code appears in the order it was inserted into the builder.
 */
package nt.lpl.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import static nt.lpl.builder.Statement.declarate;
import static nt.lpl.builder.Statement.list;
import static nt.lpl.builder.Statement.literal;
import static nt.lpl.builder.Statement.map;
import static nt.lpl.builder.Statement.variable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.time.DayOfWeek;

import org.junit.jupiter.api.Test;

import nt.lpl.LPLEnvironment;

class ScriptBuilderTest {

    static String render(ScriptBuilder s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write renders the whole script; the bytes are decoded with the platform default charset.
        s.write(out);
        return out.toString();
    }

    @Test
    void rendersEveryBlockKind() throws IOException {
        ScriptBuilder s = new ScriptBuilder();
        // true makes the last parameter variadic, which renders as "rest...".
        FunctionBuilder sum = s.declarateFunction("sum", true, "first", "rest");
        sum.insertCode(() -> "return first");
        // The closure appears only where its statement is inserted: assign(false, "dbl") renders
        // it once, as "local dbl = function(x)".
        FunctionBuilder dbl = s.createClosure(false, "x");
        dbl.insertCode(() -> "return x * 2");
        s.insertCode(dbl.toStatement().assign(false, "dbl"));
        Statement x = Statement.variable("x");
        BlockBuilder.ConditionalBlock cb = s.insertIf(x.opLsThan(Statement.literal(0)));
        cb.insertCode(Statement.literal("neg").print());
        // setElseif returns the new branch, so later inserts and setElse attach to it rather than
        // to the if.
        cb = cb.setElseif(x.opEq(Statement.literal(0)));
        cb.insertCode(Statement.literal("zero").print());
        cb.setElse().insertCode(Statement.literal("pos").print());
        s.insertWhile(x.opGrThan(Statement.literal(0))).insertCode(x.opMinus(Statement.literal(1)).assign("x"));
        // end() closes the list literal, rendered [5]; "v" and "i" name the value and the index.
        BlockBuilder<?> loop = s.insertFor(Statement.list().add(Statement.literal(5)).end(), "v", "i");
        // The repeat nested inside the for is indented two levels and renders as "repeat 2 this".
        loop.insertRepeat(Statement.literal(2)).insertCode(Statement.variable("v").print());
        s.insertCode(s.createObject().set("a", Statement.literal(1)).assign(false, "o"));
        assertEquals("function sum(first, rest...)\n"
                + "    return first\n"
                + "end\n"
                + "local dbl = function(x)\n"
                + "    return x * 2\n"
                + "end\n"
                + "if x < 0 then\n"
                + "    print \"neg\"\n"
                + "elseif x == 0 then\n"
                + "    print \"zero\"\n"
                + "else\n"
                + "    print \"pos\"\n"
                + "end\n"
                + "while x > 0 do\n"
                + "    x = x - 1\n"
                + "end\n"
                + "for v, i in [5] do\n"
                + "    repeat 2 this\n"
                + "        print v\n"
                + "    end\n"
                + "end\n"
                + "local o = {\n"
                + "    a = 1\n"
                + "}\n", render(s));
    }

    @Test
    void writtenScriptCompilesAndRuns() throws Exception {
        ScriptBuilder s = new ScriptBuilder();
        // The empty string later concatenates with "|" and prints only "|".
        s.insertCode(literal("").assign(false, "empty"));
        // declarate(false, ...) declares x and y without values; the plain assign("x") then sets x
        // without a local prefix.
        s.insertCode(declarate(false, "x", "y"));
        s.insertCode(literal(7).assign("x"));
        s.insertCode(literal(2.5).assign(true, "y"));
        // The quote and backslash must be escaped in the script so that it prints a"b\c unchanged.
        s.insertCode(literal("a\"b\\c").print());
        s.insertCode(variable("empty").opConcat(literal("|")).print());
        // The expected third printed line, 1, pins down both how this chain is grouped and how the
        // enum and long literals are rendered.
        s.insertCode(variable("x").opPlus(literal(DayOfWeek.TUESDAY)).opMult(literal(2L)).opMinus(literal(3)).opDiv(literal(2)).opMod(literal(5)).print());
        s.insertCode(variable("x").opGrThan(literal(1)).opAnd(variable("y").opLsThan(literal(3.5f))).opOr(literal(false)).print());
        // x == 7 is true and x ~= 7.0 is false, because the integer equals the decimal;
        // concatenated, they give "truefalse".
        s.insertCode(variable("x").opEq(literal(7)).opConcat(variable("x").opNoeq(literal(7.0))).print());
        s.insertCode(variable("x").opGrEqThan(literal(7)).opConcat(variable("x").opLsEqThan(literal(6))).print());
        // null is null gives true, not true gives false, and negating x gives -7, which
        // concatenate to "truefalse-7".
        s.insertCode(literal((String) null).opIs(Statement.LITERAL_NULL).opConcat(literal(true).opNot()).opConcat(variable("x").opNeg()).print());
        s.insertCode(list().add(literal(1)).add(literal(2)).end().assign("l"));
        s.insertCode(literal(2).opIn(variable("l")).print());
        s.insertCode(map().put(literal("k"), literal(1)).end().assign("m"));
        // Adds key j = 2 to the map, so m[j] + m[k] prints 3.
        s.insertCode(variable("m").opSet(literal("j"), literal(2)));
        s.insertCode(variable("m").opGet(literal("j")).opPlus(variable("m").opGet(literal("k"))).print());
        FunctionBuilder add = s.declarateFunction("add", false, "p", "q");
        add.insertCode(() -> "return p + q");
        s.insertCode(variable("add").opCall(literal(1), literal(2)).print());
        FunctionBuilder count = s.createClosure(true, "first", "rest");
        count.insertCode(() -> "return first .. length(rest)");
        // The variadic closure collects 1 and 2 in rest, printing "n" .. 2 as "n2".
        s.insertCode(count.toStatement().opCall(literal("n"), literal(1), literal(2)).print());
        BlockBuilder.MetaObject o = s.createObject().set("v", literal(4));
        s.insertCode(o.assign("obj"));
        FunctionBuilder get = s.createClosure(false, "self");
        get.insertCode(() -> "return self.v");
        // The key contains a quote, so the builder must quote it safely. Both calls print 4:
        // opInvoke supplies obj as self, and opCallMember passes obj explicitly.
        s.insertCode(variable("obj").opSet(literal("it's"), get.toStatement()));
        s.insertCode(variable("obj").opInvoke("it's").print());
        s.insertCode(variable("obj").opCallMember("it's", variable("obj")).print());
        s.insertCode(variable("Map").opCall().opNew().assign("nm"));
        s.insertCode(variable("nm").opInvoke("put", literal("z"), literal(9)).opGet(literal("z")).print());
        BlockBuilder.ConditionalBlock cb = s.insertIf(variable("x").opLsThan(literal(0)));
        cb.insertCode(literal("neg").print());
        // x is 7 here, so only the elseif branch prints "seven".
        cb = cb.setElseif(variable("x").opEq(literal(7)));
        cb.insertCode(literal("seven").print());
        cb.setElse().insertCode(literal("other").print());
        s.insertWhile(variable("x").opGrThan(literal(5))).insertCode(variable("x").opMinus(literal(1)).assign("x"));
        // The while loop left x at 5. Each iteration prints the value followed by its index,
        // giving "10" then "21", so indices start at 0.
        s.insertFor(variable("l"), "v", "i").insertCode(variable("v").opConcat(variable("i")).print());
        s.insertRepeat(literal(2)).insertCode(literal("r").print());
        // The expected output shows two iterations, each printing x as 5.
        s.insertRepeat(literal(1), literal(3)).insertCode(variable("x").print());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.write(out);
        LPLEnvironment env = new LPLEnvironment();
        StringWriter printed = new StringWriter();
        env.setStdout(printed);
        env.compile(new ByteArrayInputStream(out.toByteArray()), "built").call();
        // The final empty element means the printed output must end with a newline.
        assertEquals(String.join("\n", "a\"b\\c", "|", "1", "true", "truefalse", "truefalse",
                "truefalse-7", "true", "3", "3", "n2", "4", "4", "9", "seven", "10", "21", "r", "r",
                "5", "5", ""), printed.toString());
    }
}
