package nt.lpl.types.objects.libs;

import java.util.Random;

import nt.lpl.types.LPLFunction;
import nt.lpl.types.LPLNumber;
import nt.lpl.types.LPLObject;
import nt.lpl.types.LPLValue;

/**
 * Math library looked up by name. Every function returns a double, even for integer input: abs(-3)
 * gives 3.0 and floor(2.7) gives 2.0. The random generator belongs to each instance, so seeding
 * affects only that instance.
 */
public final class MathLib extends LPLObject {

    /**
     * Retorna o valor de <code>Integer.MAX_VALUE</code>.
     * Constante que representa o maior valor que uma variavel
     * pode receber e ser <code>int</code>.
     */
    private static final LPLValue MAX_INTEGER = new LPLNumber.LPLInteger(Integer.MAX_VALUE);
    /**
     * Retorna o valor de <code>Integer.MIN_VALUE</code>.
     * Constante que representa o menor valor que uma variavel
     * pode receber e ser <code>int</code>.
     */
    private static final LPLValue MIN_INTEGER = new LPLNumber.LPLInteger(Integer.MIN_VALUE);
    /**
     * Retorna o valor de <code>Math.PI</code>.
     * Constante flutuante composta pela constante de proporção da divisão de
     * qualquer circunferência pelo no seu diâmetro
     */
    private static final LPLValue PI = new LPLNumber.LPLDouble(Math.PI);
    /**
     * Retorna o valor de absoluto de x.
     */
    private static final LPLValue ABS = LPLFunction.createFunction(x -> new LPLNumber.LPLDouble(StrictMath.abs(x.toJavaDouble())));
    /**
     * Retorna o valor o "arco-cosseno" de x.
     */
    private static final LPLValue ACOS = LPLFunction.createFunction(x -> new LPLNumber.LPLDouble(StrictMath.acos(x.toJavaDouble())));
    /**
     * Retorna o valor o "arco-seno" de x.
     */
    private static final LPLValue ASIN = LPLFunction.createFunction(x -> new LPLNumber.LPLDouble(StrictMath.asin(x.toJavaDouble())));
    /**
     * Retorna o valor o "arco-tangente" de x.
     */
    private static final LPLValue ATAN = LPLFunction.createFunction(x -> new LPLNumber.LPLDouble(StrictMath.atan(x.toJavaDouble())));
    /**
     * Retorna o menor valor inteiro maior ou igual a x.
     */
    private static final LPLValue CEIL = LPLFunction.createFunction(x -> new LPLNumber.LPLDouble(StrictMath.ceil(x.toJavaDouble())));
    /**
     * Retorna o valor o "cosseno" de x.
     */
    private static final LPLValue COS = LPLFunction.createFunction(x -> new LPLNumber.LPLDouble(StrictMath.cos(x.toJavaDouble())));
    /**
     * Converte o argumento em radianos para um ângulo de medida equivalente em graus.
     */
    private static final LPLValue DEG = LPLFunction.createFunction(x -> new LPLNumber.LPLDouble(x.toJavaDouble() / Math.PI * 180D));
    /**
     * Retorna o valor o "e^x".
     */
    private static final LPLValue EXP = LPLFunction.createFunction(x -> new LPLNumber.LPLDouble(StrictMath.exp(x.toJavaDouble())));
    /**
     * Retorna o maior valor inteiro menor ou igual a x.
     */
    private static final LPLValue FLOOR = LPLFunction.createFunction(x -> new LPLNumber.LPLDouble(StrictMath.floor(x.toJavaDouble())));
    /**
     * Retorna o valor de <code>Double.POSITIVE_INFINITY</code> que representa um valor infinito.
     */
    private static final LPLValue HUGE = new LPLNumber.LPLDouble(Double.POSITIVE_INFINITY);
    /**
     * Retorna o valor o "log" de x.
     */
    private static final LPLValue LOG = LPLFunction.createFunction(x -> new LPLNumber.LPLDouble(StrictMath.log(x.toJavaDouble())));
    /**
     * Retorna o valor da maior quantidade entre x e y.
     */
    private static final LPLValue MAX = LPLFunction.createFunction((x, y) -> new LPLNumber.LPLDouble(StrictMath.max(x.toJavaDouble(), y.toJavaDouble())));
    /**
     * Retorna o valor da menor quantidade entre x e y.
     */
    private static final LPLValue MIN = LPLFunction.createFunction((x, y) -> new LPLNumber.LPLDouble(StrictMath.min(x.toJavaDouble(), y.toJavaDouble())));
    /**
     * Retorna o valor o "x^y", para y independente do valor de x.
     */
    private static final LPLValue POW = LPLFunction.createFunction((x, y) -> new LPLNumber.LPLDouble(StrictMath.pow(x.toJavaDouble(), y.toJavaDouble())));
    /**
     * Converte o argumento em graus para um ângulo de medida equivalente em radianos.
     */
    private static final LPLValue RAD = LPLFunction.createFunction(x -> new LPLNumber.LPLDouble(x.toJavaDouble() / 180D * Math.PI));
    /**
     * Retorna o valor o "seno" de x.
     */
    private static final LPLValue SIN = LPLFunction.createFunction(x -> new LPLNumber.LPLDouble(StrictMath.sin(x.toJavaDouble())));
    /**
     * Retorna o valor o "raiz quadrada" de x.
     */
    private static final LPLValue SQRT = LPLFunction.createFunction(x -> new LPLNumber.LPLDouble(StrictMath.sqrt(x.toJavaDouble())));
    /**
     * Retorna o valor o "tangente" de x.
     */
    private static final LPLValue TAN = LPLFunction.createFunction(x -> new LPLNumber.LPLDouble(StrictMath.tan(x.toJavaDouble())));
    /**
     * Retorna o "arco-tangente" de x/y, considerando o quadrante.
     */
    private static final LPLValue ATAN2 = LPLFunction.createFunction((x, y) -> new LPLNumber.LPLDouble(StrictMath.atan2(x.toJavaDouble(), y.toJavaDouble())));
    /**
     * Implementação do gerador de números aleatórios utilizado pelas funções
     * associadas a <code>RANDOM</code> e <code>RANDOM_SEED</code> para criar
     * os valores.
     */
    private final Random rand = new Random();
    /**
     * Retorna um número gerado aleatoriamente limitado pelo argumento.
     * <B>Se o argumento não for passado, retorna um número aleatório do tipo
     * <code>double</code>.</B>
     *
     * @return <code>double</code>: caso não seja passado um argumento [0.0 - 1.0)<br>
     *         <code>long</code>: caso seja passado um argumento
     */
    private final LPLValue RANDOM = LPLFunction.createFunction(value -> {
        // With no argument, the result is a double in [0.0, 1.0).
        if(value == UNDEFINED)
            return new LPLNumber.LPLDouble(rand.nextDouble());
        // The remainder takes the sign of the argument, so an argument of 10 gives values from 0 to
        // 9 and 1 always gives 0. An argument of 0 throws ArithmeticException.
        return new LPLNumber.LPLLong(Math.floorMod(rand.nextLong(), value.toJavaLong()));
    });
    /**
     * Define uma seed para o gerador de números aleatórios a partir
     * de um valor inteiro.
     *
     * @param seed <i>(int)</i> o seed a ser definido.
     */
    private final LPLValue RANDOM_SEED = LPLFunction.createVFunction(seed -> rand.setSeed(seed.toJavaLong()));

    /**
     * Retorna o valor do atributo associado a unidade matemática.
     */
    @Override
    public final LPLValue getAttribute(LPLValue key) {
        // Names are case-sensitive and mixed-case, as in maxInteger; any other key gives
        // UNDEFINED.
        switch(key.toString()) {
            case "abs":
                return ABS;
            case "acos":
                return ACOS;
            case "asin":
                return ASIN;
            case "atan":
                return ATAN;
            // The first argument is the numerator, so atan2(1, 1) gives about 0.7854 (pi/4).
            case "atan2":
                return ATAN2;
            case "ceil":
                return CEIL;
            case "cos":
                return COS;
            // Computes x / pi * 180, so deg(pi) gives 180.0; rad computes x / 180 * pi, so rad(90)
            // gives about 1.5708.
            case "deg":
                return DEG;
            case "exp":
                return EXP;
            case "floor":
                return FLOOR;
            // A value, not a function: positive infinity.
            case "huge":
                return HUGE;
            case "log":
                return LOG;
            case "max":
                return MAX;
            case "maxInteger":
                return MAX_INTEGER;
            case "min":
                return MIN;
            case "minInteger":
                return MIN_INTEGER;
            case "pi":
                return PI;
            case "pow":
                return POW;
            case "rad":
                return RAD;
            case "sin":
                return SIN;
            case "sqrt":
                return SQRT;
            case "tan":
                return TAN;
            case "random":
                return RANDOM;
            // After seeding, this instance's random calls repeat the same sequence for the same
            // seed.
            case "randomSeed":
                return RANDOM_SEED;
            default:
                return LPLValue.UNDEFINED;
        }
    }

}
