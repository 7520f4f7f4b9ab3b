/*
 * Wraps a Java String as a primitive language value. Conversions parse or return the text, plus
 * concatenates, and comparisons and equality use the other operand's toJavaString. Numeric
 * attribute keys index single characters. Other attribute lookups and method calls go through
 * wrap(), which makes an object instance of the string class around this value.
 */
package nt.lpl.types;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import nt.lpl.compiler.SupportOperations;
import nt.lpl.types.objects.LPLObjectDefaults;

public final class LPLString extends LPLPrimitive {

    private final String string;

    public LPLString(String string) {
        this.string = string;
    }

    // type introspection
    @Override
    public final LPLType getType() {
        return LPLType.STRING;
    }

    // boxing conversion
    @Override
    public final int toJavaInt() {
        // Integer.decode accepts radix prefixes: "0x1F" and "#1F" both give 31, and a leading zero
        // means octal, so "010" gives 8. Text that is not a number throws NumberFormatException.
        return Integer.decode(string);
    }

    @Override
    public final long toJavaLong() {
        return Long.decode(string);
    }

    @Override
    public final float toJavaFloat() {
        return Float.parseFloat(string);
    }

    @Override
    public final double toJavaDouble() {
        return Double.parseDouble(string);
    }

    @Override
    public final boolean toJavaBoolean() {
        // Truth is non-emptiness alone, so the text "false" converts to true and "" converts to
        // false.
        return !string.isEmpty();
    }

    @Override
    public final String toJavaString() {
        return string;
    }

    @Override
    public final List<LPLValue> toJavaList() {
        // Returns a fixed-size list whose single element is this string, not a list of its
        // characters.
        return Arrays.asList(this);
    }

    @Override
    public final LPLString toLPLString() {
        return this;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof LPLString) {
            // Java equality requires another LPLString with the same text. The language-level
            // equals below instead compares against any value's toJavaString.
            return ((LPLString) o).string.equals(string);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        int hash = 7;
        // The hash is 553 plus the text's hash, since 79 * 7 is 553. A null string contributes 0.
        hash = 79 * hash + Objects.hashCode(this.string);
        return hash;
    }

    // mathematics
    @Override
    public final LPLValue plus(LPLValue value) {
        return new LPLString(string.concat(value.toJavaString()));
    }

    // logics
    @Override
    public final LPLValue equals(LPLValue value) {
        return string.equals(value.toJavaString()) ? TRUE : FALSE;
    }

    @Override
    public final LPLValue notEquals(LPLValue value) {
        return string.equals(value.toJavaString()) ? FALSE : TRUE;
    }

    @Override
    public final LPLValue greaterThan(LPLValue value) {
        // Comparisons are lexicographic by UTF-16 code unit, not numeric. For example, "10" is
        // smaller than "9" because '1' sorts before '9'.
        return string.compareTo(value.toJavaString()) > 0 ? TRUE : FALSE;
    }

    @Override
    public final LPLValue smallerThan(LPLValue value) {
        return string.compareTo(value.toJavaString()) < 0 ? TRUE : FALSE;
    }

    @Override
    public final LPLValue greaterOrEqualsThan(LPLValue value) {
        return string.compareTo(value.toJavaString()) >= 0 ? TRUE : FALSE;
    }

    @Override
    public final LPLValue smallerOrEqualsThan(LPLValue value) {
        return string.compareTo(value.toJavaString()) <= 0 ? TRUE : FALSE;
    }

    @Override
    public final LPLValue negate() {
        return string.isEmpty() ? TRUE : FALSE;
    }

    @Override
    public final LPLValue length() {
        // Counts UTF-16 code units, so a character outside the Basic Multilingual Plane counts as
        // 2.
        return new LPLNumber.LPLInteger(string.length());
    }

    @Override
    public final LPLValue in(LPLValue value) {
        // The receiver is the container. For example, "hello".in("ell") is TRUE, because the check
        // is whether this string contains the argument's text.
        return string.contains(value.toJavaString()) ? LPLPrimitive.TRUE : LPLPrimitive.FALSE;
    }

    @Override
    public final LPLValue getAttribute(LPLValue key) {
        if (key.isNumber()) {
            // Indexes by UTF-16 position, so key 1 on "abc" gives "b". An index outside 0 to
            // length minus 1 throws StringIndexOutOfBoundsException.
            return new LPLString(Character.toString(string.charAt(key.toJavaInt())));
        }

        return wrap().getAttribute(key);
    }

    @Override
    final LPLValue wrap() {
        // This runs for each non-numeric attribute lookup, each setAttribute and each invoke. No
        // wrapper is cached in this class.
        return SupportOperations.createObjectInstance(LPLObjectDefaults.STRING_CLASS, this);
    }
}
