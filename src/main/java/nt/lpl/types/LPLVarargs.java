package nt.lpl.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * A sequence of values: the arguments of a call or the results of a function. A single LPLValue
 * is a sequence of one. An index outside the sequence, negative ones included, yields UNDEFINED.
 */
public abstract class LPLVarargs {

    LPLVarargs() {
    }

    /**
     * Returns the number of values.
     *
     * @return number of values
     */
    public abstract int nargs();

    /**
     * Returns the value at a 0-based index, or UNDEFINED outside the sequence.
     *
     * @param i index
     * @return value
     */
    public abstract LPLValue arg(int i);

    public LPLValue arg0() {
        return arg(0);
    }

    /**
     * No values: the result of a function that returns nothing.
     */
    public static final LPLVarargs EMPTY = new LPLVarargs() {
        @Override
        public int nargs() {
            return 0;
        }

        @Override
        public LPLValue arg(int i) {
            // Read at call time: UNDEFINED is not yet built while this class initializes.
            return LPLValue.UNDEFINED;
        }
    };

    /**
     * The array is wrapped, not copied, so later writes to it show in the result.
     */
    public static LPLVarargs varargsOf(LPLValue[] values) {
        return new ArrayVarargs(values, EMPTY);
    }

    public static LPLVarargs varargsOf(LPLValue[] values, LPLVarargs rest) {
        return new ArrayVarargs(values, rest);
    }

    public static LPLVarargs varargsOf(LPLValue first, LPLVarargs rest) {
        return new PairVarargs(first, rest);
    }

    public static LPLVarargs varargsOf(LPLValue first, LPLValue second, LPLVarargs rest) {
        return new ArrayVarargs(new LPLValue[]{first, second}, rest);
    }

    public static LPLVarargs varargsOf(LPLValue first, LPLValue second, LPLValue third, LPLVarargs rest) {
        return new ArrayVarargs(new LPLValue[]{first, second, third}, rest);
    }

    /**
     * All values of head followed by all values of tail.
     */
    public static LPLVarargs varargsOf(LPLVarargs head, LPLVarargs tail) {
        return new ArrayVarargs(values(head, 0), tail);
    }

    /**
     * Values from index start on; EMPTY when start is past the last one.
     */
    public static LPLVarargs subVarargs(LPLVarargs args, int start) {
        return start >= args.nargs() ? EMPTY : new ArrayVarargs(values(args, start), EMPTY);
    }

    public static Iterable<LPLValue> iterableVarargs(LPLVarargs args) {
        return Arrays.asList(values(args, 0));
    }

    public static Stream<LPLValue> varargsStream(LPLVarargs args) {
        return Arrays.stream(values(args, 0));
    }

    public static List<LPLValue> varargsAsList(LPLVarargs args, int start) {
        return new ArrayList<>(Arrays.asList(values(args, start)));
    }

    /**
     * Packs the values from index start on into a new, growable array value.
     */
    public static LPLValue varargsAsLPLArray(LPLVarargs args, int start) {
        return new LPLArray(varargsAsList(args, start));
    }

    /**
     * Arguments of a function with totalArgs = nodefaultArgs + defs.nargs() parameters, where only
     * the missing trailing ones take their defaults.
     */
    static LPLVarargs defaultFunctionVarargs(int nodefaultArgs, LPLVarargs args, LPLVarargs defs) {
        int total = nodefaultArgs + defs.nargs();
        if (args.nargs() >= total)
            return args;
        LPLValue[] values = new LPLValue[total];
        for (int i = 0; i < total; i++) {
            // A missing parameter without a default gets defs.arg of a negative index: UNDEFINED.
            values[i] = i < args.nargs() ? args.arg(i) : defs.arg(i - nodefaultArgs);
        }
        return new ArrayVarargs(values, EMPTY);
    }

    private static LPLValue[] values(LPLVarargs args, int start) {
        LPLValue[] values = new LPLValue[Math.max(args.nargs() - start, 0)];
        for (int i = 0; i < values.length; i++)
            values[i] = args.arg(start + i);
        return values;
    }

    /**
     * The values of an array followed by those of rest. The array is not copied.
     */
    public static final class ArrayVarargs extends LPLVarargs {

        private final LPLValue[] values;
        private final LPLVarargs rest;

        public ArrayVarargs(LPLValue[] values, LPLVarargs rest) {
            this.values = values;
            this.rest = rest;
        }

        public ArrayVarargs(LPLValue first, LPLValue second, LPLValue third) {
            this(new LPLValue[]{first, second, third}, EMPTY);
        }

        @Override
        public int nargs() {
            return values.length + rest.nargs();
        }

        @Override
        public LPLValue arg(int i) {
            if (i < 0)
                return LPLValue.UNDEFINED;
            return i < values.length ? values[i] : rest.arg(i - values.length);
        }
    }

    /**
     * One value followed by the values of rest.
     */
    public static final class PairVarargs extends LPLVarargs {

        private final LPLValue first;
        private final LPLVarargs rest;

        public PairVarargs(LPLValue first, LPLVarargs rest) {
            this.first = first;
            this.rest = rest;
        }

        @Override
        public int nargs() {
            return 1 + rest.nargs();
        }

        @Override
        public LPLValue arg(int i) {
            if (i < 0)
                return LPLValue.UNDEFINED;
            return i == 0 ? first : rest.arg(i - 1);
        }
    }
}
