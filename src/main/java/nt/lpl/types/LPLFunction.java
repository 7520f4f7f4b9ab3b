/*
 * Turns Java lambdas and subclasses into callable LPL function values whose declared arity is
 * fixed, while every call overload stays usable. Each nested kind makes one call method abstract
 * and makes the other overloads final and route to it: extra arguments are dropped, and missing
 * ones are filled with UNDEFINED or with stored defaults. The factory methods wrap one of the
 * functional interfaces at the end, and the void variants return EMPTY. The default kinds hold
 * mutable defaults that insertDefaults sets on an already built instance, so it must run before
 * the function is first called.
 */
package nt.lpl.types;

public abstract class LPLFunction extends LPLSpecialPrimitive {

  /**
   * Nested classes can still reach this private constructor, and anonymous subclasses of them
   * reach it through their constructors, so no outside class can add a new function kind.
   */
  private LPLFunction() {
    //Private so that only the nested function kinds can extend this class
  }

  @Override
  public final LPLType getType() {
    return LPLType.FUNCTION;
  }

  @Override
  public final LPLFunction toLPLFunction() {
    return this;
  }

  /**
   * The Java function's result is void, so the LPL call always returns EMPTY after running it.
   */
  public static final LPLFunction createVFunction(VoidZeroArgs function) {
    return new LPLFunction.LPLFunctionZeroArgs() {
      @Override
      public LPLVarargs call() {
        function.call();
        return EMPTY;
      }
    };
  }

  public static final LPLFunction createFunction(ZeroArgs function) {
    return new LPLFunction.LPLFunctionZeroArgs() {
      @Override
      public LPLVarargs call() {
        return function.call();
      }
    };
  }

  /**
   * The four overloads named createVFunction and the four named createFunction are picked by
   * lambda shape. The varargs forms use distinct names, which keeps lambdas with one parameter
   * from being ambiguous between OneArg and Varargs.
   */
  public static final LPLFunction createVFunction(VoidOneArg function) {
    return new LPLFunction.LPLFunctionOneArg() {
      @Override
      public LPLVarargs call(LPLValue arg0) {
        function.call(arg0);
        return EMPTY;
      }
    };
  }

  public static final LPLFunction createFunction(OneArg function) {
    return new LPLFunction.LPLFunctionOneArg() {
      @Override
      public LPLVarargs call(LPLValue arg0) {
        return function.call(arg0);
      }
    };
  }

  public static final LPLFunction createVFunction(VoidTwoArgs function) {
    return new LPLFunction.LPLFunctionTwoArgs() {
      @Override
      public LPLVarargs call(LPLValue arg0, LPLValue arg1) {
        function.call(arg0, arg1);
        return EMPTY;
      }
    };
  }

  public static final LPLFunction createFunction(TwoArgs function) {
    return new LPLFunction.LPLFunctionTwoArgs() {
      @Override
      public LPLVarargs call(LPLValue arg0, LPLValue arg1) {
        return function.call(arg0, arg1);
      }
    };
  }

  public static final LPLFunction createVFunction(VoidThreeArgs function) {
    return new LPLFunction.LPLFunctionThreeArgs() {
      @Override
      public LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2) {
        function.call(arg0, arg1, arg2);
        return EMPTY;
      }
    };
  }

  public static final LPLFunction createFunction(ThreeArgs function) {
    return new LPLFunction.LPLFunctionThreeArgs() {
      @Override
      public LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2) {
        return function.call(arg0, arg1, arg2);
      }
    };
  }

  public static final LPLFunction createVVarFunction(VoidVarargs function) {
    return new LPLFunction.LPLFunctionVarargs() {
      @Override
      public LPLVarargs call(LPLVarargs args) {
        function.call(args);
        return EMPTY;
      }
    };
  }

  public static final LPLFunction createVarFunction(Varargs function) {
    return new LPLFunction.LPLFunctionVarargs() {
      @Override
      public LPLVarargs call(LPLVarargs args) {
        return function.call(args);
      }
    };
  }

  /**
   * Every argument passed to a zero-argument function is ignored; all overloads end in call().
   */
  public static abstract class LPLFunctionZeroArgs extends LPLFunction {

    @Override
    public abstract LPLVarargs call();

    @Override
    public final LPLVarargs call(LPLValue arg0) {
      return call();
    }

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1) {
      return call();
    }

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2) {
      return call();
    }

    @Override
    public final LPLVarargs call(LPLVarargs args) {
      return call();
    }
  }

  /**
   * A missing argument becomes UNDEFINED, extra arguments are dropped, and a varargs call keeps
   * only its first value.
   */
  public static abstract class LPLFunctionOneArg extends LPLFunction {

    @Override
    public final LPLVarargs call() {
      return call(UNDEFINED);
    }

    @Override
    public abstract LPLVarargs call(LPLValue arg0);

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1) {
      return call(arg0);
    }

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2) {
      return call(arg0);
    }

    @Override
    public final LPLVarargs call(LPLVarargs args) {
      return call(args.arg0());
    }
  }

  /**
   * Same routing as LPLFunctionOneArg, except that a call with no arguments uses def0, which stays
   * UNDEFINED until insertDefaults replaces it.
   */
  public static abstract class LPLFunctionOneArgDefault extends LPLFunction {

    private LPLValue def0 = UNDEFINED;

    public static final LPLFunctionOneArgDefault insertDefaults(LPLValue def0,
            LPLFunctionOneArgDefault base) {

      // Mutates and returns the given instance instead of copying it, so every holder of that
      // instance sees the new default.
      base.def0 = def0;

      return base;
    }

    @Override
    public final LPLVarargs call() {
      return call(def0);
    }

    @Override
    public abstract LPLVarargs call(LPLValue arg0);

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1) {
      return call(arg0);
    }

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2) {
      return call(arg0);
    }

    @Override
    public final LPLVarargs call(LPLVarargs args) {
      return call(args.arg0());
    }
  }

  public static abstract class LPLFunctionTwoArgs extends LPLFunction {

    @Override
    public final LPLVarargs call() {
      return call(UNDEFINED, UNDEFINED);
    }

    @Override
    public final LPLVarargs call(LPLValue arg0) {
      return call(arg0, UNDEFINED);
    }

    @Override
    public abstract LPLVarargs call(LPLValue arg0, LPLValue arg1);

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2) {
      return call(arg0, arg1);
    }

    @Override
    public final LPLVarargs call(LPLVarargs args) {
      return call(args.arg0(), args.arg(1));
    }
  }

  /**
   * Missing arguments are taken from def0 and def1. For example, after insertDefaults(x, f),
   * f.call(a) runs call(a, x) and f.call() runs call(UNDEFINED, x), because def0 was never set.
   */
  public static abstract class LPLFunctionTwoArgsDefault extends LPLFunction {

    private LPLValue def0 = UNDEFINED;

    private LPLValue def1 = UNDEFINED;

    public static final LPLFunctionTwoArgsDefault insertDefaults(LPLValue def0,
            LPLValue def1,
            LPLFunctionTwoArgsDefault base) {

      base.def0 = def0;
      base.def1 = def1;

      return base;
    }

    /**
     * The one-value overload sets only the trailing default and leaves def0 as it was, which
     * matches declarations where only the last parameter has a default.
     */
    public static final LPLFunctionTwoArgsDefault insertDefaults(LPLValue def1,
            LPLFunctionTwoArgsDefault base) {

      base.def1 = def1;

      return base;
    }

    @Override
    public final LPLVarargs call() {
      return call(def0, def1);
    }

    @Override
    public final LPLVarargs call(LPLValue arg0) {
      return call(arg0, def1);
    }

    @Override
    public abstract LPLVarargs call(LPLValue arg0, LPLValue arg1);

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2) {
      return call(arg0, arg1);
    }

    @Override
    public final LPLVarargs call(LPLVarargs args) {
      // Only the first two values of a varargs call reach the two-argument body.
      return call(args.arg0(), args.arg(1));
    }
  }

  public static abstract class LPLFunctionThreeArgs extends LPLFunction {

    @Override
    public final LPLVarargs call() {
      return call(UNDEFINED, UNDEFINED, UNDEFINED);
    }

    @Override
    public final LPLVarargs call(LPLValue arg0) {
      return call(arg0, UNDEFINED, UNDEFINED);
    }

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1) {
      return call(arg0, arg1, UNDEFINED);
    }

    @Override
    public abstract LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2);

    @Override
    public final LPLVarargs call(LPLVarargs args) {
      return call(args.arg0(), args.arg(1), args.arg(2));
    }
  }

  /**
   * The three insertDefaults overloads fill the last one, two or three defaults, from right to
   * left. For example, after insertDefaults(y, z, f), f.call(a) runs call(a, y, z), while f.call()
   * passes def0, which is still UNDEFINED.
   */
  public static abstract class LPLFunctionThreeArgsDefault extends LPLFunction {

    private LPLValue def0 = UNDEFINED;

    private LPLValue def1 = UNDEFINED;

    private LPLValue def2 = UNDEFINED;

    public static final LPLFunctionThreeArgsDefault insertDefaults(LPLValue def0,
            LPLValue def1,
            LPLValue def2,
            LPLFunctionThreeArgsDefault base) {

      base.def0 = def0;
      base.def1 = def1;
      base.def2 = def2;

      return base;
    }

    public static final LPLFunctionThreeArgsDefault insertDefaults(LPLValue def1,
            LPLValue def2,
            LPLFunctionThreeArgsDefault base) {

      base.def1 = def1;
      base.def2 = def2;

      return base;
    }

    public static final LPLFunctionThreeArgsDefault insertDefaults(LPLValue def2,
            LPLFunctionThreeArgsDefault base) {

      base.def2 = def2;

      return base;
    }

    @Override
    public final LPLVarargs call() {
      return call(def0, def1, def2);
    }

    @Override
    public final LPLVarargs call(LPLValue arg0) {
      return call(arg0, def1, def2);
    }

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1) {
      return call(arg0, arg1, def2);
    }

    @Override
    public abstract LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2);

    @Override
    public final LPLVarargs call(LPLVarargs args) {
      // Values after the third are dropped.
      return call(args.arg0(), args.arg(1), args.arg(2));
    }
  }

  /**
   * The fixed-arity overloads pack their arguments into a varargs value, so the body always
   * receives a single LPLVarargs.
   */
  public static abstract class LPLFunctionVarargs extends LPLFunction {

    @Override
    public final LPLVarargs call() {
      return call(EMPTY);
    }

    @Override
    public final LPLVarargs call(LPLValue arg0) {
      // The single value is treated as the varargs itself instead of being wrapped. At runtime it
      // must be an LPLVarargs instance, because the cast throws ClassCastException otherwise.
      return call((LPLVarargs) arg0);
    }

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1) {
      return call(new LPLVarargs.PairVarargs(arg0, arg1));
    }

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2) {
      return call(new LPLVarargs.ArrayVarargs(arg0, arg1, arg2));
    }

    @Override
    public abstract LPLVarargs call(LPLVarargs args);
  }

  /**
   * Defaults apply only when the subclass body calls insertDefaults(args) itself. The call
   * overloads here only pack arguments, the same way as LPLFunctionVarargs.
   */
  public static abstract class LPLFunctionVarargsDefault extends LPLFunction {

    private int nodefaultArgs;

    private LPLVarargs defs;

    public static final LPLFunctionVarargsDefault insertDefaults(LPLVarargs defaults,
            int totalArgs,
            LPLFunctionVarargsDefault base) {

      base.defs = defaults;
      // Counts the leading parameters without defaults. For example, 4 declared parameters with 2
      // defaults give nodefaultArgs = 2.
      base.nodefaultArgs = totalArgs - defaults.nargs();

      return base;
    }

    /**
     * Passes the required-argument count, the actual arguments and the stored defaults to the
     * inherited defaultFunctionVarargs helper.
     */
    protected final LPLVarargs insertDefaults(LPLVarargs args) {
      return defaultFunctionVarargs(nodefaultArgs, args, defs);
    }

    @Override
    public final LPLVarargs call() {
      return call(EMPTY);
    }

    @Override
    public final LPLVarargs call(LPLValue arg0) {
      return call((LPLVarargs) arg0);
    }

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1) {
      return call(new LPLVarargs.PairVarargs(arg0, arg1));
    }

    @Override
    public final LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2) {
      return call(new LPLVarargs.ArrayVarargs(arg0, arg1, arg2));
    }

    @Override
    public abstract LPLVarargs call(LPLVarargs args);
  }

  /**
   * Lambda shapes accepted by the factory methods above. The Void interfaces produce functions
   * that return EMPTY.
   */
  @FunctionalInterface
  public static interface VoidZeroArgs {

    public abstract void call();
  }

  @FunctionalInterface
  public static interface ZeroArgs {

    public abstract LPLVarargs call();
  }

  @FunctionalInterface
  public static interface VoidOneArg {

    public abstract void call(LPLValue arg0);
  }

  @FunctionalInterface
  public static interface OneArg {

    public abstract LPLVarargs call(LPLValue arg0);
  }

  @FunctionalInterface
  public static interface VoidTwoArgs {

    public abstract void call(LPLValue arg0, LPLValue arg1);
  }

  @FunctionalInterface
  public static interface TwoArgs {

    public abstract LPLVarargs call(LPLValue arg0, LPLValue arg1);
  }

  @FunctionalInterface
  public static interface VoidThreeArgs {

    public abstract void call(LPLValue arg0, LPLValue arg1, LPLValue arg2);
  }

  @FunctionalInterface
  public static interface ThreeArgs {

    public abstract LPLVarargs call(LPLValue arg0, LPLValue arg1, LPLValue arg2);
  }

  @FunctionalInterface
  public static interface VoidVarargs {

    public abstract void call(LPLVarargs args);
  }

  @FunctionalInterface
  public static interface Varargs {

    public abstract LPLVarargs call(LPLVarargs args);
  }
}
