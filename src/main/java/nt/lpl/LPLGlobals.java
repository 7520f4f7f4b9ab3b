/*
 * Scoped tables of global values, each chained to a parent. A lookup first asks this scope through
 * innerGetGlobalValue, and on null asks the parent, up to the environment's root, while writes go
 * only to this scope. getRoot likewise walks to the end of the chain, so an environment can tell
 * which root a scope belongs to. Two private implementations are reachable only through the static
 * factories: one backed by a Java map and one backed by an LPL value's attributes.
 */
package nt.lpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import nt.lpl.types.LPLString;
import nt.lpl.types.LPLValue;

/**
 * Wrap to a Globals object
 *
 */
public abstract class LPLGlobals extends AbstractGlobals implements Iterable<Map.Entry<String, LPLValue>> {

    /**
     * The public constructors reject null; the package-private one takes any AbstractGlobals, such
     * as a root, without a check.
     */
    private final AbstractGlobals parent;

    LPLGlobals(AbstractGlobals parent) {
        this.parent = parent;
    }

    public LPLGlobals(LPLGlobals parent) {
        this.parent = Objects.requireNonNull(parent);
    }

    public LPLGlobals(LPLEnvironment env) {
        this.parent = Objects.requireNonNull(env).globalsLink();
    }

    @Override
    public final LPLValue getGlobalValue(String name) {
        LPLValue value = innerGetGlobalValue(name);
        // Null means absent here, so with x defined only in the parent, a child lookup of x
        // returns the parent's value; a name not found anywhere gets whatever the root returns.
        return value == null ? parent.getGlobalValue(name) : value;
    }

    protected abstract LPLValue innerGetGlobalValue(String name);

    /**
     * Final, so every LPLGlobals delegates and the root is always decided by the first ancestor
     * that is not an LPLGlobals.
     */
    @Override
    final AbstractGlobals getRoot() {
        return parent.getRoot();
    }

    public abstract boolean contains(String key);

    public abstract Set<Map.Entry<String, LPLValue>> entrySet();

    public abstract Set<String> keySet();

    public abstract Collection<LPLValue> values();

    @Override
    public final Iterator<Map.Entry<String, LPLValue>> iterator() {
        return entrySet().iterator();
    }

    public static LPLGlobals createGlobals(LPLGlobals parent) {
        return new DefaultGlobals(parent, new HashMap<String, LPLValue>());
    }

    public static LPLGlobals createGlobals(LPLEnvironment env) {
        return new DefaultGlobals(env, new HashMap<String, LPLValue>());
    }

    /**
     * The map is stored as given, not copied, so later changes to it show through the scope and
     * writes to the scope land in it.
     */
    public static LPLGlobals wrap(LPLGlobals parent, Map<String, LPLValue> map) {
        return new DefaultGlobals(parent, map);
    }

    /**
     * Reads and writes go to the value's attributes, keyed by LPLString forms of the names.
     */
    public static LPLGlobals wrap(LPLGlobals parent, LPLValue value) {
        return new InnerGlobals(parent, value);
    }

    public static LPLGlobals createGlobals(LPLEnvironment env, Map<String, LPLValue> map) {
        return new DefaultGlobals(env, map);
    }

    /**
     * Map-backed scope; entrySet, keySet and values hand out the map's own views rather than
     * copies.
     */
    private static final class DefaultGlobals extends LPLGlobals {

        private final Map<String, LPLValue> globals;

        private DefaultGlobals(LPLGlobals parent, Map<String, LPLValue> globals) {
            super(parent);
            this.globals = Objects.requireNonNull(globals);
        }

        private DefaultGlobals(LPLEnvironment env, Map<String, LPLValue> globals) {
            super(env);
            this.globals = Objects.requireNonNull(globals);
        }

        @Override
        public final LPLValue innerGetGlobalValue(String name) {
            return globals.get(name);
        }

        @Override
        public final boolean contains(String key) {
            return globals.containsKey(key);
        }

        @Override
        public final Set<Map.Entry<String, LPLValue>> entrySet() {
            return globals.entrySet();
        }

        @Override
        public final Set<String> keySet() {
            return globals.keySet();
        }

        @Override
        public final Collection<LPLValue> values() {
            return globals.values();
        }

        @Override
        public final void setGlobalValue(String name, LPLValue value) {
            // Storing null keeps the key, so contains reports it while lookup treats it as absent
            // and asks the parent.
            globals.put(name, value);
        }
    }

    /**
     * Attribute-backed scope; entrySet and keySet build new sets on each call, so changing them
     * does not reach the wrapped value.
     */
    private static final class InnerGlobals extends LPLGlobals {

        private final LPLValue globals;

        private InnerGlobals(LPLGlobals parent, LPLValue globals) {
            super(parent);
            this.globals = Objects.requireNonNull(globals);
        }

        @Override
        public final LPLValue innerGetGlobalValue(String name) {
            // Names are wrapped as LPLString keys for the attribute lookup; an undefined
            // attribute counts as absent, so the name is looked up in the parent.
            LPLValue value = globals.getAttribute(new LPLString(name));
            return value == LPLValue.UNDEFINED ? null : value;
        }

        @Override
        public final boolean contains(String key) {
            return globals.toJavaMap().containsKey(new LPLString(key));
        }

        @Override
        public final Set<Map.Entry<String, LPLValue>> entrySet() {
            // Keys are turned back into Java strings; toMap throws IllegalStateException if two
            // keys give the same string.
            return globals.toJavaMap().entrySet()
                    .stream()
                    .collect(Collectors.toMap(
                            e -> e.getKey().toJavaString(),
                            e -> e.getValue()
                    )).entrySet();
        }

        @Override
        public final Set<String> keySet() {
            return globals.toJavaMap().keySet()
                    .stream()
                    .map(key -> key.toJavaString())
                    .collect(Collectors.toSet());
        }

        @Override
        public final Collection<LPLValue> values() {
            return globals.toJavaMap().values();
        }

        @Override
        public final void setGlobalValue(String name, LPLValue value) {
            // The write goes to the wrapped value itself, so any other holder of that value sees
            // it.
            globals.setAttribute(new LPLString(name), value);
        }
    }
}
