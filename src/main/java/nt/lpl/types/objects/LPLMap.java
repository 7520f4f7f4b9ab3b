/*
 * Wraps a Java map of language values as a script object, answering truthiness, length,
 * membership, equality and merging straight from the map rather than through dispatched operators.
 * getAttribute reads entries first and falls back to the shared map class, so stored keys shadow
 * its members. Iteration from scripts via createIterator and from Java via iterator both walk the
 * entry set and yield (key, value, index) triples.
 */
package nt.lpl.types.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nt.lpl.types.LPLIterator;
import nt.lpl.types.LPLNumber;
import nt.lpl.types.LPLObject;
import nt.lpl.types.LPLValue;
import nt.lpl.types.LPLVarargs;

public class LPLMap extends LPLObject implements Iterable<LPLVarargs> {

	private final Map<LPLValue, LPLValue> map;

	/**
	 * Keeps the given map itself, not a copy, so later changes through either reference are seen
	 * by both; toJavaMap hands that same map back out.
	 */
	public LPLMap(Map<LPLValue, LPLValue> map) {
		this.map = Objects.requireNonNull(map);
	}
	
	public LPLMap() {
		this(new HashMap<LPLValue, LPLValue>());
	}
	
	@Override
	public final boolean toJavaBoolean() {
		return !this.map.isEmpty();
	}
	
	@Override
	public final String toJavaString() {
		return this.map.toString();
	}
	
	@Override
	public final List<LPLValue> toJavaList() {
		return new ArrayList<LPLValue>(this.map.values());
	}
	
	@Override
	public final Map<LPLValue, LPLValue> toJavaMap() {
		return this.map;
	}
	
	@Override
	public final LPLValue plus(LPLValue value) {
		// Copies this map, then lays the right operand's map over it, so on duplicate keys the
		// right side wins: {a:1, b:2} + {b:3} gives {a:1, b:3}, and neither operand is changed.
		HashMap<LPLValue, LPLValue> nmap = new HashMap<LPLValue, LPLValue>(this.map);
		nmap.putAll(value.toJavaMap());
		return new LPLMap(nmap);
	}
	
	@Override
	public final LPLValue equals(LPLValue value) {
		return this.map.equals(value.toJavaMap()) ? TRUE : FALSE;
	}

	@Override
	public final LPLValue notEquals(LPLValue value) {
		return this.map.equals(value.toJavaMap()) ? FALSE : TRUE;
	}

	@Override
	public final LPLValue negate() {
		return this.map.isEmpty() ? TRUE : FALSE;
	}

	@Override
	public final LPLValue length() {
		return new LPLNumber.LPLInteger(this.map.size());
	}

	@Override
	public final LPLValue in(LPLValue value) {
		// Tests keys only; a value stored under some other key does not count.
		return this.map.containsKey(value) ? TRUE : FALSE;
	}
	
	@Override
	public final LPLValue setAttribute(LPLValue key, LPLValue value) {
		this.map.put(key, value);
		return this;
	}
	
	@Override
	public final LPLValue getAttribute(LPLValue key) {
		// A key absent from the map, or mapped to null, falls through to the map class's attribute
		// of that name.
		LPLValue value = this.map.get(key);
		if (value != null)
			return value;
		else
			return LPLObjectDefaults.MAP_CLASS.getAttribute(key);
	}
	
	@Override
	public final LPLIterator createIterator() {
		return new MapIterator();
	}	
	
	@Override
	public final Iterator<LPLVarargs> iterator() {
		return new MapIterator();
	}
	
	private final class MapIterator extends LPLIterator {

		private final Iterator<Map.Entry<LPLValue, LPLValue>> it;
		private final LPLValue[] values;
		private final LPLVarargs pars;
		private int count;

		private MapIterator() {
			it = LPLMap.this.map.entrySet().iterator();
			count = 0;

			values = new LPLValue[] {
					UNDEFINED,
					UNDEFINED,
					UNDEFINED};

			pars = LPLVarargs.varargsOf(values);
		}

		@Override
		public final boolean hasNext() {
			return it.hasNext();
		}

		// Reuses the same varargs instance: (key, value, index)
		@Override
		public final LPLVarargs next() {
			Map.Entry<LPLValue, LPLValue> e = it.next();
			values[0] = e.getKey();
			values[1] = e.getValue();
			// The index counts entries handed out by this iterator, starting at 0, in the wrapped
			// map's iteration order.
			values[2] = new LPLNumber.LPLInteger(count++);
			return pars;
		}

	}

}
