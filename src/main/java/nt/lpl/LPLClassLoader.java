package nt.lpl;

import java.util.HashMap;

import nt.lpl.types.LPLFunction;

/**
 * Defines the classes generated for scripts and finds them again by name.
 */
public class LPLClassLoader extends ClassLoader {

    private final HashMap<String, Class<? extends LPLFunction>> cache = new HashMap<>();

    public LPLClassLoader(ClassLoader parent) {
        super(parent);
    }

    public Class<? extends LPLFunction> createLPLClass(String name, byte[] data) {
        return createLPLClass(name, data, 0, data.length);
    }

    /**
     * A name already defined by this loader gives the class defined first, so a script compiled
     * again under the same name, such as an include that failed, reuses it.
     */
    public synchronized Class<? extends LPLFunction> createLPLClass(String name, byte[] data, int off, int len) {
        Class<? extends LPLFunction> clazz = cache.get(name);
        if (clazz == null) {
            clazz = defineClass(name, data, off, len).asSubclass(LPLFunction.class);
            cache.put(name, clazz);
        }
        return clazz;
    }

    /**
     * Returns null when this loader defined no class of that name.
     */
    public synchronized Class<? extends LPLFunction> findClassInCache(String name) {
        return cache.get(name);
    }
}
