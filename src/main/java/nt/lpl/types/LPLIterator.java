/*
 * Base for iteration state exposed as an LPL value. Subclasses supply hasNext and next. Truthiness
 * follows hasNext and negation inverts it, while increase advances and yields the first value of
 * the step. createIterator returns this same object, so looping over an iterator continues from
 * its current position instead of restarting.
 */
package nt.lpl.types;

import java.util.Iterator;

import nt.lpl.LPLRuntimeException;

public abstract class LPLIterator extends LPLSpecialPrimitive
        implements Iterator<LPLVarargs> {

  @Override
  public final LPLType getType() {
    return LPLType.ITERATOR;
  }

  @Override
  public final boolean toJavaBoolean() {
    return hasNext();
  }

  @Override
  public final LPLIterator toLPLIterator() {
    return this;
  }

  @Override
  public final LPLValue increase() {
    return next().arg0();
  }

  @Override
  public final LPLValue negate() {
    return hasNext() ? FALSE : TRUE;
  }

  @Override
  public final LPLValue getAttribute(LPLValue key) {
    // Attributes are chosen by the key's string form. Only "hasNext" and "next" exist, and any
    // other name throws.
    switch (key.toString()) {
      case "hasNext" -> {
        return HAS_NEXT;
      }
      case "next" -> {
        return NEXT;
      }
      default -> throw new LPLRuntimeException("Attribute " + key + " does not exists in iterator value type");
    }
  }

  @Override
  public final LPLIterator createIterator() {
    return this;
  }

  @Override
  public abstract boolean hasNext();

  @Override
  public abstract LPLVarargs next();

  /**
   * Both functions are static and shared, so they act on the value passed as their argument, not
   * on the iterator they were fetched from. HAS_NEXT maps the Java result to the TRUE or FALSE
   * constant.
   */
  private static final LPLValue HAS_NEXT = LPLFunction.createFunction((LPLValue arg0) -> {
    return arg0.hasNext() ? TRUE : FALSE;
  }),
          NEXT = LPLFunction.createFunction((LPLValue arg0) -> {
            return arg0.next();
          });
}
