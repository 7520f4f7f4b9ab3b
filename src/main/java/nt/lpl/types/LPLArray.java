package nt.lpl.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import nt.lpl.compiler.SupportOperations;
import nt.lpl.types.objects.LPLObjectDefaults;

/**
 * Low level implementation of {@link LPLType#ARRAY}.
 */
public final class LPLArray extends LPLPrimitive
        implements Iterable<LPLValue> {

  /**
   * Backing list of the array.
   */
  private final List<LPLValue> array;

  /**
   * Create a new LPL array with a constant size.
   *
   * @param length the size of the array
   */
  public LPLArray(int length) {
    // Every slot starts as Java null; reading it before set returns null, not an LPL value.
    this.array = new SimpleArrayList(new LPLValue[length], length);
  }

  /**
   * Create a new LPL array with a list as backend.
   *
   * @param list the java list that will be used as an backend
   */
  public LPLArray(List<LPLValue> list) {
    // The list is used as given, not copied, so changes made through either this array or the
    // caller's list show in both.
    this.array = list;
  }

  /**
   * Create a new LPL array with a copy of a collection as backend.
   *
   * @param c the java collection whose elements are copied
   */
  public LPLArray(Collection<? extends LPLValue> c) {
    array = new ArrayList<>(c);
  }

  /**
   * Create a new LPL array from a list of values.
   *
   * @param array the contents of the array
   */
  public LPLArray(LPLValue... array) {
    // Arrays.asList has a fixed size and writes through to the given array: set works, but append
    // and shiftLeft throw UnsupportedOperationException.
    this.array = Arrays.asList(array);
  }

  /**
   * Create a new LPL array.
   *
   * @param s the expression that creates that backend for the new array
   */
  public LPLArray(Supplier<List<LPLValue>> s) {
    this.array = s.get();
  }

  /**
   * Create a new LPL array with an {@link ArrayList} as backend.
   */
  public LPLArray() {
    this.array = new ArrayList<>();
  }

  @Override
  public final LPLType getType() {
    return LPLType.ARRAY;
  }

  @Override
  public int toJavaInt() {
    throw new UnsupportedLPLOperationException(this, "toJavaInt");
  }

  @Override
  public long toJavaLong() {
    throw new UnsupportedLPLOperationException(this, "toJavaLong");
  }

  @Override
  public float toJavaFloat() {
    throw new UnsupportedLPLOperationException(this, "toJavaFloat");
  }

  @Override
  public double toJavaDouble() {
    throw new UnsupportedLPLOperationException(this, "toJavaDouble");
  }

  @Override
  public final boolean toJavaBoolean() {
    // An empty array is falsy and any non-empty array is truthy, whatever its elements are.
    return !array.isEmpty();
  }

  @Override
  public final String toJavaString() {
    return array.toString();
  }

  @Override
  public final List<LPLValue> toJavaList() {
    return array;
  }

  @Override
  public final Map<LPLValue, LPLValue> toJavaMap() {
    // Keys are the element indices, so [a, b] becomes {0: a, 1: b}.
    var map = new HashMap<LPLValue, LPLValue>(array.size());
    int count = 0;
    for (LPLValue value : array) {
      map.put(new LPLNumber.LPLInteger(count++), value);
    }
    return map;
  }

  @Override
  public final LPLArray toLPLArray() {
    return this;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof LPLArray other) {
      // Equal when the element lists are equal in order, not only when they are the same object.
      return other.array.equals(this.array);
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    int hash = 5;
    hash = 29 * hash + Objects.hashCode(this.array);
    return hash;
  }

  @Override
  public final LPLValue plus(LPLValue value) {
    // A new array is built and both operands stay unchanged. The right side goes through
    // toJavaList, so [1] + [2, 3] gives [1, 2, 3], and adding a boolean appends it as one element.
    var list = new ArrayList<LPLValue>(array);
    list.addAll(value.toJavaList());

    return new LPLArray(list);
  }

  @Override
  public final LPLValue shiftLeft(LPLValue value) {
    // Unlike plus, this changes the array in place and returns it, so calls can be chained.
    array.add(value);
    return this;
  }

  @Override
  public final LPLValue shiftRight(LPLValue value) {
    // Removes only the first equal element. A value not in the array leaves it unchanged.
    array.remove(value);
    return this;
  }

  @Override
  public final LPLValue equals(LPLValue value) {
    return array.equals(value.toJavaList()) ? TRUE : FALSE;
  }

  @Override
  public final LPLValue notEquals(LPLValue value) {
    return array.equals(value.toJavaList()) ? FALSE : TRUE;
  }

  @Override
  public final LPLValue length() {
    return new LPLNumber.LPLInteger(array.size());
  }

  @Override
  public final LPLValue in(LPLValue value) {
    return array.contains(value) ? TRUE : FALSE;
  }

  @Override
  public final LPLValue append(LPLValue value) {
    array.add(value);
    return this;
  }

  @Override
  public final LPLValue setAttribute(LPLValue key, LPLValue value) {
    // Number keys index the backing list directly, so an index outside 0..size-1 throws. Any other
    // key goes to the wrapped array object.
    if (key.isNumber()) {
      this.array.set(key.toJavaInt(), value);
      return this;
    } else {
      return wrap().setAttribute(key, value);
    }
  }

  @Override
  public final LPLValue getAttribute(LPLValue key) {
    if (key.isNumber()) {
      return array.get(key.toJavaInt());
    } else {
      return wrap().getAttribute(key);
    }
  }

  @Override
  public final LPLIterator createIterator() {
    return new LPLArrayIterator();
  }

  /**
   * "Unpack" the array so the elements it contains can be uses as function arguments.
   *
   * @return a new varargs with this array as arguments
   */
  public final LPLVarargs expand() {
    // An empty array returns the shared EMPTY instead of building a new varargs.
    return array.isEmpty() ? EMPTY
            : LPLVarargs.varargsOf(array.toArray(new LPLValue[array.size()]), EMPTY);
  }

  public static final LPLVarargs expand(List<LPLValue> lst) {
    return lst.isEmpty() ? EMPTY
            : LPLVarargs.varargsOf(lst.toArray(new LPLValue[lst.size()]), EMPTY);
  }

  @Override
  final LPLValue wrap() {
    return SupportOperations.createObjectInstance(LPLObjectDefaults.ARRAY_CLASS, this);
  }

  @Override
  public final Iterator<LPLValue> iterator() {
    return array.iterator();
  }

  private final class LPLArrayIterator extends LPLIterator {

    private final Iterator<LPLValue> it = array.iterator();

    private int count = 0;

    @Override
    public final boolean hasNext() {
      return it.hasNext();
    }

    @Override
    public final LPLVarargs next() {
      // Each step yields the element first and its zero-based index second.
      return varargsOf(it.next(), new LPLNumber.LPLInteger(count++));
    }
  }
}
