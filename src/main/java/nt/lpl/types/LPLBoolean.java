/*
 * Holds one Java boolean as an LPL value and converts it to Java text, to a one-element list, or
 * to the opposite LPL constant when negated. Attribute reads go through an object instance of the
 * boolean class, and equality and hashing depend only on the stored flag, so two separate
 * instances holding the same flag compare equal.
 */
package nt.lpl.types;

import java.util.Arrays;
import java.util.List;

import nt.lpl.compiler.SupportOperations;
import nt.lpl.types.objects.LPLObjectDefaults;

/**
 * Low level implementation of {@link LPLType#BOOLEAN}.
 */
public final class LPLBoolean extends LPLPrimitive {

  /**
   * Java value of the boolean.
   */
  private final boolean bool;

  /**
   * Package-private, so only classes in nt.lpl.types can create instances directly.
   */
  LPLBoolean(boolean bool) {
    this.bool = bool;
  }

  @Override
  public final LPLType getType() {
    return LPLType.BOOLEAN;
  }

  @Override
  public final LPLBoolean toLPLBoolean() {
    return this;
  }

  @Override
  public final int toJavaInt() {
    return 0;
  }

  @Override
  public final long toJavaLong() {
    return 0L;
  }

  @Override
  public final float toJavaFloat() {
    return 0f;
  }

  @Override
  public final double toJavaDouble() {
    return 0;
  }

  @Override
  public final boolean toJavaBoolean() {
    return bool;
  }

  @Override
  public final String toJavaString() {
    return bool ? "true" : "false";
  }

  @Override
  public final List<LPLValue> toJavaList() {
    // A boolean used where a list is needed becomes a fixed-size list whose single element is this
    // value.
    return Arrays.asList(new LPLValue[]{this});
  }

  @Override
  public final LPLValue negate() {
    return bool ? FALSE : TRUE;
  }

  @Override
  public LPLValue getAttribute(LPLValue key) {
    // Booleans have no attributes of their own, so the lookup goes to the wrapping object
    // instance.
    return wrap().getAttribute(key);
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof LPLBoolean other) {
      return other.bool == this.bool;
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    int hash = 7;
    // Gives 79 * 7 + 1 = 554 for true and 553 for false, consistent with equals comparing only the
    // flag.
    hash = 79 * hash + (this.bool ? 1 : 0);
    return hash;
  }

  @Override
  final LPLValue wrap() {
    return SupportOperations.createObjectInstance(LPLObjectDefaults.BOOLEAN_CLASS, this);
  }
}
