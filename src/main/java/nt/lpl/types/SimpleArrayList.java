/*
 * Backs list values with a plain array whose first size slots are live. Reads and writes are
 * bounds-checked against size, not array length. Inserts shift the tail right and grow the array
 * when it is full; removals shift it left.
 */
package nt.lpl.types;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;
import java.util.RandomAccess;

/**
 * Growable list over a given array, which it adopts as its backing store with the given size.
 */
final class SimpleArrayList extends AbstractList<LPLValue> implements RandomAccess {

    private LPLValue[] array;
    private int size;

    /**
     * array.length must be at least size; slots from size on are free room for later inserts.
     */
    SimpleArrayList(LPLValue[] array, int size) {
        this.array = array;
        this.size = size;
    }

    @Override
    public final LPLValue get(int index) {
        return array[Objects.checkIndex(index, size)];
    }

    @Override
    public final LPLValue set(int index, LPLValue value) {
        LPLValue old = array[Objects.checkIndex(index, size)];
        array[index] = value;
        return old;
    }

    @Override
    public final int size() {
        return size;
    }

    @Override
    public final void add(int index, LPLValue value) {
        Objects.checkIndex(index, size + 1);
        if (size == array.length)
            array = Arrays.copyOf(array, size * 2 + 4);
        // index may equal size, in which case nothing moves and the value is appended.
        System.arraycopy(array, index, array, index + 1, size - index);
        array[index] = value;
        size++;
        modCount++;
    }

    @Override
    public final LPLValue remove(int index) {
        LPLValue old = array[Objects.checkIndex(index, size)];
        System.arraycopy(array, index + 1, array, index, size - index - 1);
        // Clearing the vacated slot drops the reference so the removed value can be collected.
        array[--size] = null;
        modCount++;
        return old;
    }
}
