/*
 * Each value carries a kind tag fixed by its subclass, and the four nested classes store the
 * actual value and supply every toJava conversion. A binary operation picks its kind with
 * kind(rhs), converts both operands to that Java type, computes, and wraps the result in the
 * subclass of that kind. Comparisons use integral(rhs) to choose between long and double
 * arithmetic, while shifts, negative and logicNot look at this value's kind only. The results are
 * always new objects, apart from the shared constants that increase, decrease and the comparisons
 * use.
 */
package nt.lpl.types;

import java.util.Arrays;
import java.util.List;

import nt.lpl.compiler.SupportOperations;
import nt.lpl.types.objects.LPLObjectDefaults;

/**
 * Number value of one of four kinds: int, long, float or double. Arithmetic follows Java's binary
 * numeric promotion, so a result keeps the wider kind of its operands and 7 / 2 gives 3.
 * Comparisons and language equality are by value across kinds (1 == 1.0); Java equals/hashCode
 * are by kind and value.
 */
public abstract class LPLNumber extends LPLPrimitive {

    // Kinds, in the order of Java's binary numeric promotion.
    private static final int INT = 0;
    private static final int LONG = 1;
    private static final int FLOAT = 2;
    private static final int DOUBLE = 3;

    /**
     * Set once by the private constructor; only classes nested here can call it, so these four
     * kinds are the only ones.
     */
    private final int kind;

    private LPLNumber(int kind) {
        this.kind = kind;
    }

    public final boolean isInteger() {
        return kind == INT;
    }

    public final boolean isLong() {
        return kind == LONG;
    }

    public final boolean isFloat() {
        return kind == FLOAT;
    }

    public final boolean isDouble() {
        return kind == DOUBLE;
    }

    /**
     * Kind of this op rhs. A pointer reports NUMBER, so the kind is read from toLPLNumber(). A
     * non-number rhs counts as a double and is converted with toJavaDouble().
     */
    private int kind(LPLValue rhs) {
        // Math.max works because the kinds are numbered in promotion order, e.g. an int (0) with a
        // long (1) gives LONG, and a float (2) with an int gives FLOAT.
        return Math.max(kind, rhs.isNumber() ? rhs.toLPLNumber().kind : DOUBLE);
    }

    /**
     * Whether a comparison with rhs is done on longs. Otherwise it is done on doubles, which hold
     * every int and float exactly.
     */
    private boolean integral(LPLValue rhs) {
        // E.g. 3 < 4L is compared as longs, while 1 == 1.0 has kind DOUBLE and compares 1.0 with
        // 1.0.
        return kind(rhs) <= LONG;
    }

    // type introspection
    @Override
    public final LPLType getType() {
        return LPLType.NUMBER;
    }

    // boxing conversion
    @Override
    public final boolean toJavaBoolean() {
        // Only zero is false; NaN is true.
        return toJavaDouble() != 0;
    }

    @Override
    public final List<LPLValue> toJavaList() {
        // A fixed-size list whose single element is this number.
        return Arrays.asList(this);
    }

    @Override
    public final LPLNumber toLPLNumber() {
        return this;
    }

    // mathematics
    @Override
    public final LPLValue plus(LPLValue rhs) {
        // E.g. 3 + 2.5: the literal 2.5 is an LPLDouble, so the kind is DOUBLE and the result is
        // LPLDouble 5.5. An int sum that overflows wraps as Java int arithmetic does and stays an
        // int.
        return switch (kind(rhs)) {
            case INT -> new LPLInteger(toJavaInt() + rhs.toJavaInt());
            case LONG -> new LPLLong(toJavaLong() + rhs.toJavaLong());
            case FLOAT -> new LPLFloat(toJavaFloat() + rhs.toJavaFloat());
            default -> new LPLDouble(toJavaDouble() + rhs.toJavaDouble());
        };
    }

    @Override
    public final LPLValue minus(LPLValue rhs) {
        return switch (kind(rhs)) {
            case INT -> new LPLInteger(toJavaInt() - rhs.toJavaInt());
            case LONG -> new LPLLong(toJavaLong() - rhs.toJavaLong());
            case FLOAT -> new LPLFloat(toJavaFloat() - rhs.toJavaFloat());
            default -> new LPLDouble(toJavaDouble() - rhs.toJavaDouble());
        };
    }

    @Override
    public final LPLValue multiply(LPLValue rhs) {
        return switch (kind(rhs)) {
            case INT -> new LPLInteger(toJavaInt() * rhs.toJavaInt());
            case LONG -> new LPLLong(toJavaLong() * rhs.toJavaLong());
            case FLOAT -> new LPLFloat(toJavaFloat() * rhs.toJavaFloat());
            default -> new LPLDouble(toJavaDouble() * rhs.toJavaDouble());
        };
    }

    @Override
    public final LPLValue divide(LPLValue rhs) {
        // Integral division truncates and throws ArithmeticException on a zero divisor.
        return switch (kind(rhs)) {
            case INT -> new LPLInteger(toJavaInt() / rhs.toJavaInt());
            case LONG -> new LPLLong(toJavaLong() / rhs.toJavaLong());
            // Floating division by zero does not throw: 1.0 / 0 gives Infinity and 0.0 / 0 gives
            // NaN.
            case FLOAT -> new LPLFloat(toJavaFloat() / rhs.toJavaFloat());
            default -> new LPLDouble(toJavaDouble() / rhs.toJavaDouble());
        };
    }

    @Override
    public final LPLValue module(LPLValue rhs) {
        return switch (kind(rhs)) {
            // The sign follows the dividend, as Java's %: -7 % 2 gives -1 and 7 % -2 gives 1.
            case INT -> new LPLInteger(toJavaInt() % rhs.toJavaInt());
            case LONG -> new LPLLong(toJavaLong() % rhs.toJavaLong());
            case FLOAT -> new LPLFloat(toJavaFloat() % rhs.toJavaFloat());
            default -> new LPLDouble(toJavaDouble() % rhs.toJavaDouble());
        };
    }

    @Override
    public final LPLValue negative() {
        // Keeps this kind, with no rhs to widen it; negating the smallest int yields the same int.
        return switch (kind) {
            case INT -> new LPLInteger(-toJavaInt());
            case LONG -> new LPLLong(-toJavaLong());
            case FLOAT -> new LPLFloat(-toJavaFloat());
            default -> new LPLDouble(-toJavaDouble());
        };
    }

    @Override
    public final LPLValue increase() {
        // ONE is an int, so the result keeps this kind.
        return plus(ONE);
    }

    @Override
    public final LPLValue decrease() {
        // ONE is an int here too, so the kind is kept.
        return minus(ONE);
    }

    // bit operations: on ints when both are ints, otherwise on longs (floats truncated)
    @Override
    public final LPLValue shiftLeft(LPLValue rhs) {
        // As in Java, the left operand alone decides the kind of a shift.
        return kind == INT ? new LPLInteger(toJavaInt() << rhs.toJavaInt())
                : new LPLLong(toJavaLong() << rhs.toJavaLong());
    }

    @Override
    public final LPLValue shiftRight(LPLValue rhs) {
        // Arithmetic shift that keeps the sign: -8 >> 1 gives -4. Java uses only the low 5 bits of
        // an int shift count (6 for a long), so 1 << 33 on an int gives 2.
        return kind == INT ? new LPLInteger(toJavaInt() >> rhs.toJavaInt())
                : new LPLLong(toJavaLong() >> rhs.toJavaLong());
    }

    @Override
    public final LPLValue logicAnd(LPLValue rhs) {
        // E.g. 6 & 3 gives int 2, and 6 & 3.9 truncates to 6L & 3L and gives LPLLong 2.
        return kind(rhs) == INT ? new LPLInteger(toJavaInt() & rhs.toJavaInt())
                : new LPLLong(toJavaLong() & rhs.toJavaLong());
    }

    @Override
    public final LPLValue logicOr(LPLValue rhs) {
        return kind(rhs) == INT ? new LPLInteger(toJavaInt() | rhs.toJavaInt())
                : new LPLLong(toJavaLong() | rhs.toJavaLong());
    }

    @Override
    public final LPLValue logicNot() {
        // Any non-int is complemented as a long: ~2.7 truncates to 2 and gives LPLLong -3.
        return kind == INT ? new LPLInteger(~toJavaInt()) : new LPLLong(~toJavaLong());
    }

    @Override
    public final LPLValue logicXor(LPLValue rhs) {
        return kind(rhs) == INT ? new LPLInteger(toJavaInt() ^ rhs.toJavaInt())
                : new LPLLong(toJavaLong() ^ rhs.toJavaLong());
    }

    // logics
    @Override
    public final LPLValue equals(LPLValue rhs) {
        // Unlike arithmetic, which converts a non-number rhs, equality rejects it first, so 1 ==
        // "1" is FALSE.
        if (!rhs.isNumber()) {
            return FALSE;
        }
        return valueOf(integral(rhs) ? toJavaLong() == rhs.toJavaLong() : toJavaDouble() == rhs.toJavaDouble());
    }

    @Override
    public final LPLValue notEquals(LPLValue rhs) {
        // A non-number rhs therefore gives TRUE.
        return equals(rhs) == TRUE ? FALSE : TRUE;
    }

    @Override
    public final LPLValue greaterThan(LPLValue rhs) {
        // No isNumber check here: a non-number rhs counts as a double and is read with
        // toJavaDouble().
        return valueOf(integral(rhs) ? toJavaLong() > rhs.toJavaLong() : toJavaDouble() > rhs.toJavaDouble());
    }

    @Override
    public final LPLValue smallerThan(LPLValue rhs) {
        return valueOf(integral(rhs) ? toJavaLong() < rhs.toJavaLong() : toJavaDouble() < rhs.toJavaDouble());
    }

    @Override
    public final LPLValue greaterOrEqualsThan(LPLValue rhs) {
        return valueOf(integral(rhs) ? toJavaLong() >= rhs.toJavaLong() : toJavaDouble() >= rhs.toJavaDouble());
    }

    @Override
    public final LPLValue smallerOrEqualsThan(LPLValue rhs) {
        return valueOf(integral(rhs) ? toJavaLong() <= rhs.toJavaLong() : toJavaDouble() <= rhs.toJavaDouble());
    }

    @Override
    public final LPLValue negate() {
        // The complement of toJavaBoolean: TRUE only for zero, NaN gives FALSE.
        return toJavaDouble() == 0 ? TRUE : FALSE;
    }

    @Override
    final LPLValue wrap() {
        // Boxes through the one-argument createObjectInstance, so NUMBER_CLASS's __init__ receives
        // this number.
        return SupportOperations.createObjectInstance(LPLObjectDefaults.NUMBER_CLASS, this);
    }

    /**
     * Every conversion from int widens, so it is exact for long and double; float rounds above
     * 2^24.
     */
    public static final class LPLInteger extends LPLNumber {

        private final int value;

        public LPLInteger(int value) {
            super(INT);
            this.value = value;
        }

        @Override
        public int toJavaInt() {
            return value;
        }

        @Override
        public long toJavaLong() {
            return value;
        }

        @Override
        public float toJavaFloat() {
            return value;
        }

        @Override
        public double toJavaDouble() {
            return value;
        }

        @Override
        public String toJavaString() {
            return Integer.toString(value);
        }

        @Override
        public boolean equals(Object o) {
            // By kind: LPLInteger 1 does not equal LPLLong 1 here, though the language-level
            // equals finds them equal.
            return o instanceof LPLInteger n && n.value == value;
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(value);
        }
    }

    public static final class LPLLong extends LPLNumber {

        private final long value;

        public LPLLong(long value) {
            super(LONG);
            this.value = value;
        }

        @Override
        public int toJavaInt() {
            // The narrowing cast keeps the low 32 bits: 4294967297L gives 1.
            return (int) value;
        }

        @Override
        public long toJavaLong() {
            return value;
        }

        @Override
        public float toJavaFloat() {
            // long to float can round: 16777217L gives 16777216.0f.
            return value;
        }

        @Override
        public double toJavaDouble() {
            return value;
        }

        @Override
        public String toJavaString() {
            return Long.toString(value);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LPLLong n && n.value == value;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(value);
        }
    }

    public static final class LPLFloat extends LPLNumber {

        private final float value;

        public LPLFloat(float value) {
            super(FLOAT);
            this.value = value;
        }

        @Override
        public int toJavaInt() {
            // The cast truncates toward zero (2.9f gives 2, -2.9f gives -2), maps NaN to 0 and
            // clamps values out of range to the int limits.
            return (int) value;
        }

        @Override
        public long toJavaLong() {
            return (long) value;
        }

        @Override
        public float toJavaFloat() {
            return value;
        }

        @Override
        public double toJavaDouble() {
            return value;
        }

        @Override
        public String toJavaString() {
            // Always includes a fraction or exponent, e.g. 1.0f gives "1.0".
            return Float.toString(value);
        }

        @Override
        public boolean equals(Object o) {
            // As Float.equals: NaN equals NaN, 0.0 differs from -0.0.
            return o instanceof LPLFloat n && Float.compare(n.value, value) == 0;
        }

        @Override
        public int hashCode() {
            return Float.hashCode(value);
        }
    }

    public static final class LPLDouble extends LPLNumber {

        private final double value;

        public LPLDouble(double value) {
            super(DOUBLE);
            this.value = value;
        }

        @Override
        public int toJavaInt() {
            return (int) value;
        }

        @Override
        public long toJavaLong() {
            // Same cast rules as the float case: truncation, NaN to 0, clamping to the long
            // limits.
            return (long) value;
        }

        @Override
        public float toJavaFloat() {
            // Rounds to the nearest float; magnitudes past the float range become Infinity.
            return (float) value;
        }

        @Override
        public double toJavaDouble() {
            return value;
        }

        @Override
        public String toJavaString() {
            // From 10^7 upward the text switches to exponent form: 1.0E7.
            return Double.toString(value);
        }

        @Override
        public boolean equals(Object o) {
            // Same NaN and zero rule as LPLFloat; since the kind is part of equality, literals 1
            // and 1.0 stay separate constants.
            return o instanceof LPLDouble n && Double.compare(n.value, value) == 0;
        }

        @Override
        public int hashCode() {
            return Double.hashCode(value);
        }
    }
}
