package nt.lpl.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class ScriptBuilderTest {

    static String render(ScriptBuilder s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.write(out);
        return out.toString();
    }

    @Test
    void rendersEveryBlockKind() throws IOException {
        ScriptBuilder s = new ScriptBuilder();
        FunctionBuilder sum = s.declarateFunction("sum", true, "first", "rest");
        sum.insertCode(() -> "return first");
        FunctionBuilder dbl = s.createClosure(false, "x");
        dbl.insertCode(() -> "return x * 2");
        s.insertCode(dbl.toStatement().assign(false, "dbl"));
        Statement x = Statement.variable("x");
        BlockBuilder.ConditionalBlock cb = s.insertIf(x.opLsThan(Statement.literal(0)));
        cb.insertCode(Statement.literal("neg").print());
        cb = cb.setElseif(x.opEq(Statement.literal(0)));
        cb.insertCode(Statement.literal("zero").print());
        cb.setElse().insertCode(Statement.literal("pos").print());
        s.insertWhile(x.opGrThan(Statement.literal(0))).insertCode(x.opMinus(Statement.literal(1)).assign("x"));
        BlockBuilder<?> loop = s.insertFor(Statement.list().add(Statement.literal(5)).end(), "v", "i");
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
}
