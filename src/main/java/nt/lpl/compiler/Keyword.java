/*
 * Defines the reserved words as a closed set of 26 singleton constants, plus a lookup from source
 * text to constant that is filled by reflection over the class's public static Keyword fields.
 * isKeyword and getKeyword answer from that map, and getKeyword returns null for other text.
 * Keywords report isKeyword true and isToken false, although they extend Token.
 */
package nt.lpl.compiler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public final class Keyword extends Token {

    public static final Keyword FUNCTION = new Keyword("function");
    public static final Keyword METHOD = new Keyword("method");
    public static final Keyword END = new Keyword("end");
    public static final Keyword IF = new Keyword("if");
    public static final Keyword ELSE = new Keyword("else");
    public static final Keyword ELSEIF = new Keyword("elseif");
    public static final Keyword WHILE = new Keyword("while");
    public static final Keyword FOR = new Keyword("for");
    public static final Keyword REPEAT = new Keyword("repeat");
    public static final Keyword RETURN = new Keyword("return");
    public static final Keyword CONTINUE = new Keyword("continue");
    public static final Keyword BREAK = new Keyword("break");
    public static final Keyword CLASS = new Keyword("class");
    public static final Keyword GLOBAL = new Keyword("global");
    public static final Keyword LOCAL = new Keyword("local");
    public static final Keyword ATTRIBUTE = new Keyword("attribute");
    public static final Keyword PRINT = new Keyword("print");
    /**
     * The constant named LEN matches the text length.
     */
    public static final Keyword LEN = new Keyword("length");
    public static final Keyword THEN = new Keyword("then");
    public static final Keyword DO = new Keyword("do");
    public static final Keyword THIS = new Keyword("this");
    public static final Keyword TRY = new Keyword("try");
    public static final Keyword EXCEPT = new Keyword("except");
    public static final Keyword RAISE = new Keyword("raise");
    public static final Keyword STRUCT = new Keyword("struct");
    public static final Keyword LOCKED = new Keyword("locked");

    /**
     * Must stay declared after every constant: static fields initialize in order, so the constants
     * are already built when this initializer reads them, while a constant placed below would be
     * read as null and throw NullPointerException on key.token during class initialization.
     */
    private static final HashMap<String, Keyword> keys
            = new HashMap<String, Keyword>() {
        {
            // getFields returns only public fields, so a non-public Keyword constant would never
            // enter the map.
            Field[] fields = Keyword.class.getFields();
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())
                        && field.getType() == Keyword.class) {
                    try {
                        Keyword key = (Keyword) field.get(null);
                        put(key.token, key);
                    } catch (IllegalArgumentException | IllegalAccessException ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
        }
    };

    public static final boolean isKeyword(String token) {
        return keys.containsKey(token);
    }

    public static final Keyword getKeyword(String token) {
        return keys.get(token);
    }

    /**
     * The private constructor keeps the declared constants as the only instances, which is what
     * makes the identity comparison in equals sufficient.
     */
    private Keyword(String token) {
        super(token);
    }

    @Override
    public final boolean isKeyword() {
        return true;
    }

    @Override
    public final boolean isToken() {
        return false;
    }

    @Override
    public final boolean equals(Object o) {
        return this == o;
    }
}
