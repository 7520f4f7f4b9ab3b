/*
 * Enumerates LPL value types. Each constant keeps its lowercase name, and decode maps such a name
 * back, returning null for anything unknown.
 */
package nt.lpl.types;

public enum LPLType {

    UNDEFINED,
    NULL,
    NUMBER,
    BOOLEAN,
    STRING,
    ARRAY,
    FUNCTION,
    ITERATOR,
    THREAD,
    STRUCT,
    OBJECT;

    private final String name;

    private LPLType() {
        this.name = name().toLowerCase();
    }

    public final String getTypeName() {
        return name;
    }

    /**
     * Relies on declaration order: NULL through ARRAY (ordinals 1 to 5) count as primitive.
     * Inserting or reordering constants changes this result.
     */
    public final boolean isPrimitive() {
        int id = ordinal();
        return id > 0 && id < FUNCTION.ordinal();
    }

    /**
     * True for FUNCTION, ITERATOR, THREAD, STRUCT and OBJECT. UNDEFINED is neither primitive nor
     * composed.
     */
    public final boolean isComposed() {
        return this != UNDEFINED && !isPrimitive();
    }

    public static final LPLType decode(String name) {
        switch (name) {
            case "undefined":
                return UNDEFINED;
            case "null":
                return NULL;
            case "number":
                return NUMBER;
            case "boolean":
                return BOOLEAN;
            case "string":
                return STRING;
            case "array":
                return ARRAY;
            case "function":
                return FUNCTION;
            case "thread":
                return THREAD;
            case "iterator":
                return ITERATOR;
            case "struct":
                return STRUCT;
            case "object":
                return OBJECT;
            default:
                return null;
        }
    }

}
