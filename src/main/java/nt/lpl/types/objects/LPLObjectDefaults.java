/*
 * Builds the built-in Object, Number, Boolean, String, Array and Map classes of the LPL runtime as
 * static LPLClass constants, each backed by prebuilt native function values. Each class gets a
 * NativeClassAttributeContainer whose switch lambda maps an attribute name to one of those
 * functions; its names array is run through that lambda once, at construction, to fill an
 * unmodifiable name-to-function map. Number, Boolean, String and Array keep their wrapped value
 * under the "primitive" attribute: their __init__ writes it and their conversion functions read it
 * back. For every class but Object, names its switch doesn't know fall through to OBJECT_CLASS.
 * Because the maps are filled eagerly during class initialization, each function field must be
 * declared above the class constant that names it, so ARRAY_CLASS and MAP_CLASS are assigned in a
 * static block placed after all their functions.
 */
package nt.lpl.types.objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import nt.lpl.LPLRuntimeException;
import nt.lpl.types.LPLArray;
import nt.lpl.types.LPLFunction;
import nt.lpl.types.LPLNumber.LPLDouble;
import nt.lpl.types.LPLNumber.LPLFloat;
import nt.lpl.types.LPLNumber.LPLInteger;
import nt.lpl.types.LPLNumber.LPLLong;
import nt.lpl.types.LPLString;
import nt.lpl.types.LPLStruct;
import nt.lpl.types.LPLValue;

/**
 * 默认对象<br>
 * 定义内置的基本类
 *
 */
public final class LPLObjectDefaults {

    /**
     * Object的初始化函数
     */
    private static final LPLValue OBJECT_INIT = LPLFunction.createVFunction((a, b) -> {
        // With no argument the instance keeps the attributes it already has; otherwise the
        // argument must convert to a Java map.
        if (b == LPLValue.UNDEFINED)
            return;
        // The cast throws ClassCastException when toLPLObject() yields anything other than an
        // LPLObjectInstance, so this init only suits plain object instances.
        var obj = (LPLObjectInstance) a.toLPLObject();
        // Copies each entry of the argument into the instance's attribute map, overwriting
        // attributes that have the same key.
        obj.attributes.putAll(b.toJavaMap());
    });

    /**
     * Object的强制转换函数
     */
    private static final LPLValue OBJECT_CAST =
        LPLFunction.createFunction(
            x -> {
                // Casting UNDEFINED, as with no argument, gives an empty instance instead of
                // converting anything.
                if (x == LPLValue.UNDEFINED)
                    return new LPLObjectInstance();
                // The entries go into a fresh HashMap, so later attribute writes on the new
                // instance leave the source value's map untouched.
                return new LPLObjectInstance(new HashMap<>(x.toJavaMap()));
            }
        );

    /**
     * Object的equals函数
     */
    private static final LPLValue OBJECT_EQUALS =
        LPLFunction.createFunction(
            (a, b) -> a == b ? LPLValue.TRUE : LPLValue.FALSE
        );

    /**
     * Object的notEquals函数
     */
    private static final LPLValue OBJECT_NOT_EQUALS =
        LPLFunction.createFunction(
            (a, b) -> a != b ? LPLValue.TRUE : LPLValue.FALSE
        );

    /**
     * Object的toBoolean函数
     */
    private static final LPLValue OBJECT_TO_BOOLEAN =
        LPLFunction.createFunction(
            x -> LPLValue.TRUE
        );

    /**
     * Object的toString函数, 输出Object::xxxxxx
     */
    private static final LPLValue OBJECT_TO_STRING =
        LPLFunction.createFunction(
            x -> {
                // Objects print by identity: a hash code of 255 gives "Object::ff". A receiver
                // that is not an object keeps its own Java string.
                if (x.isObject()) {
                    return LPLValue.valueOf(
                        "Object::" + Integer.toHexString(x.hashCode())
                    );
                }
                else {
                    return LPLValue.valueOf(x.toJavaString());
                }
            }
        );

    /**
     * 对象的基本类
     * 
     * <pre>
     * Object类
     * * __init__ : 对象的初始化方法, 用在定义类时
     * * __cast__ : 对象的强制转换方法
     * * toBoolean : 转换成bool成员
     * * toString : 转换成String成员
     * * equals : 判断是否等于
     * * notEquals : 判断是否不等于
     * </pre>
     */
    public static final LPLClass OBJECT_CLASS = LPLClass.createClassInstance(

        // @OFF
        new NativeClassAttributeContainer(
            name ->  
                    switch (name) {
                        // Each case returns the same shared static function value on every lookup.
                        // Names outside these six give UNDEFINED, and since OBJECT_CLASS has no
                        // superclass there is nowhere further to look.
                        case "__init__" : yield OBJECT_INIT;
                        case "__cast__" : yield OBJECT_CAST;
                        case "equals" : yield OBJECT_EQUALS;
                        case "notEquals" : yield OBJECT_NOT_EQUALS;
                        case "toBoolean" : yield OBJECT_TO_BOOLEAN;
                        case "toString"   : yield OBJECT_TO_STRING;
                        default : yield LPLValue.UNDEFINED;
                    },
            new String[]{ "__init__", "__cast__", "equals", "notEquals", "toBoolean", "toString" }, null 
        ),
        
        // @ON
        true
        
    );

    /**
     * Attribute key under which __init__ of Number, Boolean, String and Array stores the wrapped
     * value; their toNumber, toBoolean, toString and similar readers fetch it back with
     * getAttribute(PRIMITIVE).
     */
    private static final LPLValue PRIMITIVE = new LPLString( "primitive" );

    /**
     * NUMBER的初始化函数
     */
    private static final LPLValue NUMBER_INIT =
        LPLFunction.createVFunction(
            (a, b) -> a.setAttribute(PRIMITIVE, b.isNumber() ? b.toLPLNumber() : new LPLDouble(b.toJavaDouble()))
        );

    /**
     * NUMBER的强制转换函数
     */
    private static final LPLValue NUMBER_CAST =
        LPLFunction.createFunction(
            x -> new LPLDouble(x.toJavaDouble())
        );

    /**
     * INT的转换函数
     */
    private static final LPLValue INT =
        LPLFunction.createFunction(
            x -> new LPLInteger(x.toJavaInt())
        );

    /**
     * LONG的转换函数
     */
    private static final LPLValue LONG =
        LPLFunction.createFunction(
            x -> new LPLLong(x.toJavaLong())
        );

    /**
     * FLOAT的转换函数
     */
    private static final LPLValue FLOAT =
        LPLFunction.createFunction(
            x -> new LPLFloat(x.toJavaFloat())
        );

    /**
     * DOUBLE的转换函数
     */
    private static final LPLValue DOUBLE =
        LPLFunction.createFunction(
            x -> new LPLDouble(x.toJavaDouble())
        );

    /**
     * Uses the long's two's complement bits: 5 gives "101", while -1 gives sixty-four 1 digits and
     * no minus sign.
     */
    private static final LPLValue BIN_STRING =
        LPLFunction.createFunction(
            x -> new LPLString(Long.toBinaryString(x.toJavaLong()))
        );

    /**
     * 8 gives "10"; negative values also print their unsigned two's complement form.
     */
    private static final LPLValue OCT_STRING =
        LPLFunction.createFunction(
            x -> new LPLString(Long.toOctalString(x.toJavaLong()))
        );

    /**
     * 255 gives "ff"; -1 gives sixteen "f" digits.
     */
    private static final LPLValue HEX_STRING =
        LPLFunction.createFunction(
            x -> new LPLString(Long.toHexString(x.toJavaLong()))
        );

    /**
     * 数字的基础运算, 从上到下依次是
     * 
     * <pre>
     * toNumber, toBoolean, toString,
     * plus, minus, multiply, divide, module, negative, increase, decrease,
     * shtleft, shtright, logicand, logicor, logicnot, logicxor,
     * equals, notEquals, gr, sm, greq, smeq,
     * negate
     * </pre>
     */
    private final static LPLValue NUMBER_OPERATORS[] = {
        LPLFunction.createFunction(
            x -> x.getAttribute( PRIMITIVE ) ),
        LPLFunction.createFunction(
            x -> x.getAttribute( PRIMITIVE )
                .toJavaBoolean() ? LPLValue.TRUE : LPLValue.FALSE ),
        LPLFunction.createFunction(
            x -> new LPLString( x.getAttribute( PRIMITIVE )
                .toJavaString() ) ),

        LPLFunction.createFunction(
            (a, b) -> new LPLDouble( a.toJavaDouble() + b.toJavaDouble() ) ),
        LPLFunction.createFunction(
            (a, b) -> new LPLDouble( a.toJavaDouble() - b.toJavaDouble() ) ),
        LPLFunction.createFunction(
            (a, b) -> new LPLDouble( a.toJavaDouble() * b.toJavaDouble() ) ),
        LPLFunction.createFunction(
            (a, b) -> new LPLDouble( a.toJavaDouble() / b.toJavaDouble() ) ),
        LPLFunction.createFunction(
            (a, b) -> new LPLLong( a.toJavaLong() % b.toJavaLong() ) ),
        LPLFunction.createFunction(
            (a) -> new LPLDouble( -a.toJavaDouble() ) ),
        LPLFunction.createFunction(
            (a) -> new LPLDouble( a.toJavaDouble() + 1 ) ),
        LPLFunction.createFunction(
            (a) -> new LPLDouble( a.toJavaDouble() - 1 ) ),

        LPLFunction.createFunction(
            (a, b) -> new LPLLong( a.toJavaLong() << b.toJavaLong() ) ),
        LPLFunction.createFunction(
            (a, b) -> new LPLLong( a.toJavaLong() >> b.toJavaLong() ) ),

        LPLFunction.createFunction(
            (a, b) -> new LPLLong( a.toJavaLong() & b.toJavaLong() ) ),
        LPLFunction.createFunction(
            (a, b) -> new LPLLong( a.toJavaLong() | b.toJavaLong() ) ),
        LPLFunction.createFunction(
            a -> new LPLLong( ~a.toJavaLong() ) ),
        LPLFunction.createFunction(
            (a, b) -> new LPLLong( a.toJavaLong() ^ b.toJavaLong() ) ),

        LPLFunction.createFunction(
            (a, b) -> a.toJavaDouble() == b.toJavaDouble() ? LPLValue.TRUE : LPLValue.FALSE ),
        LPLFunction.createFunction(
            (a, b) -> a.toJavaDouble() != b.toJavaDouble() ? LPLValue.TRUE : LPLValue.FALSE ),

        LPLFunction.createFunction(
            (a, b) -> a.toJavaDouble() > b.toJavaDouble() ? LPLValue.TRUE : LPLValue.FALSE ),
        LPLFunction.createFunction(
            (a, b) -> a.toJavaDouble() < b.toJavaDouble() ? LPLValue.TRUE : LPLValue.FALSE ),
        LPLFunction.createFunction(
            (a, b) -> a.toJavaDouble() >= b.toJavaDouble() ? LPLValue.TRUE : LPLValue.FALSE ),
        LPLFunction.createFunction(
            (a, b) -> a.toJavaDouble() <= b.toJavaDouble() ? LPLValue.TRUE : LPLValue.FALSE ),

        LPLFunction.createFunction(
            a -> a.toJavaDouble() == 0 ? LPLValue.TRUE : LPLValue.FALSE )
    };

    /**
     * 数字的基本类
     *
     * <pre>
     * Number类
     * * __init__
     * * __cast__ : 强制转换
     * * toNumber : 转换成number成员
     * * toBoolean : 转换成Boolean
     * * plus
     * * minus
     * * multiply
     * * divide
     * * module
     * * negative
     * * increase
     * * decrease
     * * shtLeft
     * * shtRight
     * * logicAnd
     * * logicOr
     * * logicNot
     * * logicXor
     * * equals
     * * notEquals
     * * gr
     * * sm
     * * greq
     * * smeq
     * * not
     * * int : 转成Integer的函数
     * * long : 转成Long的函数
     * * float : 转成Float的函数
     * * double : 转成Double的函数
     * * toBinaryString : 转成二进制字符串
     * * toOctalString : 转成八进制字符串
     * * toHexString : 转成十六进制字符串
     * </pre>
     */
    public static final LPLClass NUMBER_CLASS =
        LPLClass.createClassInstance(
            new NativeClassAttributeContainer(
                name -> switch (name) {
                    // NUMBER_INIT keeps an argument that is already a number in its own kind, so
                    // an integer stays an LPLInteger; any other argument is stored as an LPLDouble
                    // from toJavaDouble().
                    case "__init__" : yield NUMBER_INIT;
                    // Unlike __init__, a cast always yields an LPLDouble, even from an integer:
                    // casting 3 gives 3.0.
                    case "__cast__" : yield NUMBER_CAST;
                    case "toNumber" : yield NUMBER_OPERATORS[0];
                    case "toBoolean" : yield NUMBER_OPERATORS[1];
                    // Each index must match the order of NUMBER_OPERATORS.
                    case "toString" : yield NUMBER_OPERATORS[2];
                    // Plus, minus, multiply, divide, negative, increase and decrease all compute
                    // in double and return LPLDouble, so 1 + 2 gives 3.0 and 7 / 2 gives 3.5;
                    // dividing by zero follows Java double rules and gives Infinity or NaN.
                    case "__plus__" : yield NUMBER_OPERATORS[3];
                    case "__minus__" : yield NUMBER_OPERATORS[4];
                    case "__multiply__" : yield NUMBER_OPERATORS[5];
                    case "__divide__" : yield NUMBER_OPERATORS[6];
                    // Modulo reduces both sides to long and returns an LPLLong: 7 % 3 gives 1, and
                    // -7 % 3 gives -1 because Java keeps the dividend's sign. A zero divisor
                    // throws ArithmeticException from long division.
                    case "__module__" : yield NUMBER_OPERATORS[7];
                    case "__negative__" : yield NUMBER_OPERATORS[8];
                    case "__increase__" : yield NUMBER_OPERATORS[9];
                    case "__decrease__" : yield NUMBER_OPERATORS[10];
                    // Shifts are Java long shifts, which use only the low six bits of the count: 1
                    // << 3 gives 8, but 1 << 65 gives 2. The right shift keeps the sign, so -8 >>
                    // 1 gives -4.
                    case "__shtleft__" : yield NUMBER_OPERATORS[11];
                    case "__shtright__" : yield NUMBER_OPERATORS[12];
                    // Bitwise and, or, not and xor work on long: 6 & 3 gives 2, 6 | 3 gives 7, 6 ^
                    // 3 gives 5 and not 0 gives -1.
                    case "__logicand__" : yield NUMBER_OPERATORS[13];
                    case "__logicor__" : yield NUMBER_OPERATORS[14];
                    case "__logicnot__" : yield NUMBER_OPERATORS[15];
                    case "__logicxor__" : yield NUMBER_OPERATORS[16];
                    // Equality compares doubles, so 1 equals 1.0 is TRUE, and NaN is never equal
                    // to itself, which makes notEquals TRUE for it.
                    case "equals" : yield NUMBER_OPERATORS[17];
                    case "notEquals" : yield NUMBER_OPERATORS[18];
                    // Ordering also compares doubles, so mixed integer and double operands compare
                    // by value.
                    case "__gr__" : yield NUMBER_OPERATORS[19];
                    case "__sm__" : yield NUMBER_OPERATORS[20];
                    case "__greq__" : yield NUMBER_OPERATORS[21];
                    case "__smeq__" : yield NUMBER_OPERATORS[22];
                    // Logical negation: only a value whose double is 0, including -0.0, gives
                    // TRUE.
                    case "__negate__" : yield NUMBER_OPERATORS[23];
                    // Each of these converts through the matching toJava* call and wraps the
                    // result in that kind, unlike __cast__, which always produces a double.
                    case "int" : yield INT;
                    case "long" : yield LONG;
                    case "float" : yield FLOAT;
                    case "double" : yield DOUBLE;
                    // The radix strings start from toJavaLong(), so a fractional number is first
                    // reduced to a long by that call.
                    case "toBinaryString" : yield BIN_STRING;
                    case "toOctalString" : yield OCT_STRING;
                    case "toHexString" : yield HEX_STRING;
                    // Other names give UNDEFINED here and are then looked up in OBJECT_CLASS by
                    // the container's getClassAttribute.
                    default : yield LPLValue.UNDEFINED;
                },
                new String[] {
                    "__init__", "__cast__", "toNumber", "toBoolean", "toString",
                    "__plus__", "__minus__", "__multiply__", "__divide__", "__module__", "__negative__", "__increase__", "__decrease__",
                    "__shtleft__", "__shtright__"
                    , "__logicand__", "__logicor__", "__logicnot__", "__logicxor__", "equals", "notEquals", "__gr__", "__sm__"
                    , "__greq__", "__smeq__", "__negate__", 
                    "int", "long", "float", "double",
                    "toBinaryString", "toOctalString", "toHexString"
                }, OBJECT_CLASS
            ),
            OBJECT_CLASS
        );

    /**
     * Boolean的初始化函数
     */
    private static final LPLValue BOOLEAN_INIT =
        LPLFunction.createVFunction(
            (a, b) -> a.setAttribute( PRIMITIVE, LPLValue.valueOf( b.toJavaBoolean() ) )
        );

    /**
     * Boolean的强制转换函数
     */
    private static final LPLValue BOOLEAN_CAST =
        LPLFunction.createFunction(
            x -> LPLValue.valueOf( x.toJavaBoolean() )
        );

    /**
     * Order is toNumber, toBoolean, toString, equals, notEquals, negate; the BOOLEAN_CLASS switch
     * relies on these indexes.
     */
    private final static LPLValue BOOLEAN_OPERATORS[] = {
        LPLFunction.createFunction(
            x -> x.getAttribute( PRIMITIVE )
                .toJavaBoolean() ? LPLValue.ONE : LPLValue.ZERO ),
        LPLFunction.createFunction(
            x -> x.getAttribute( PRIMITIVE ) ),
        LPLFunction.createFunction(
            x -> new LPLString( x.getAttribute( PRIMITIVE )
                .toJavaString() ) ),
        LPLFunction.createFunction(
            (a, b) -> a.toJavaBoolean() == b.toJavaBoolean() ? LPLValue.TRUE : LPLValue.FALSE ),
        LPLFunction.createFunction(
            (a, b) -> a.toJavaBoolean() != b.toJavaBoolean() ? LPLValue.TRUE : LPLValue.FALSE ),
        LPLFunction.createFunction(
            x -> !x.toJavaBoolean() ? LPLValue.TRUE : LPLValue.FALSE )
    };

    /**
     * 布尔类
     * 
     * <pre>
     * Boolean类
     * * __init__ : 将里面内置为布尔值的类型
     * * toNumber : 转换成数字
     * * equals : 判断是否相等
     * * notEquals : 判断是否不等
     * * not : 获取相反值
     * </pre>
     */
    public static final LPLClass BOOLEAN_CLASS =
        LPLClass.createClassInstance(
            new NativeClassAttributeContainer(
                name -> switch (name) {
                    // Stores the argument's truth value through LPLValue.valueOf, so init with any
                    // value collapses it to TRUE or FALSE.
                    case "__init__" : yield BOOLEAN_INIT;
                    case "__cast__" : yield BOOLEAN_CAST;
                    // TRUE becomes LPLValue.ONE and FALSE becomes LPLValue.ZERO.
                    case "toNumber" : yield BOOLEAN_OPERATORS[0];
                    case "toBoolean" : yield BOOLEAN_OPERATORS[1];
                    case "toString" : yield BOOLEAN_OPERATORS[2];
                    // equals compares the truth values of both sides, so TRUE equals any operand
                    // whose toJavaBoolean() is true.
                    case "equals" : yield BOOLEAN_OPERATORS[3];
                    case "notEquals" : yield BOOLEAN_OPERATORS[4];
                    // Negation flips the receiver's truth value.
                    case "__negate__" : yield BOOLEAN_OPERATORS[5];
                    default : yield LPLValue.UNDEFINED;
                },
                new String[] {
                    "__init__", "__cast__", "toNumber", "toBoolean", "toString", "equals", "notEquals", "__negate__"
                }, OBJECT_CLASS
            ),
            OBJECT_CLASS
        );

    /**
     * STRING的初始化函数
     */
    private static final LPLValue STRING_INIT =
        LPLFunction.createVFunction(
            (a, b) -> a.setAttribute( PRIMITIVE, new LPLString( b.toJavaString() ) )
        );

    /**
     * STRING的强制转换函数
     */
    private static final LPLValue STRING_CAST =
        LPLFunction.createFunction(
            x -> new LPLString( x.toJavaString() )
        );

    /**
     * 文本的基础运算, 从上到下依次是
     * 
     * <pre>
     * toNumber, toBoolean, toString, toList
     * plus, equals, notequals, gr, sm, greq, smeq
     * </pre>
     */
    private final static LPLValue STRING_OPERATORS[] = {
        LPLFunction.createFunction(
            x -> new LPLDouble( x.getAttribute( PRIMITIVE )
                .toJavaDouble() ) ),
        LPLFunction.createFunction(
            x -> x.getAttribute( PRIMITIVE )
                .toJavaBoolean() ? LPLValue.TRUE : LPLValue.FALSE ),
        LPLFunction.createFunction(
            x -> x.getAttribute( PRIMITIVE ) ),
        LPLFunction.createFunction(
            x -> new LPLArray( x.getAttribute( PRIMITIVE )
                .toJavaList() ) ),
        LPLFunction.createFunction(
            (a, b) -> new LPLString( a.toJavaString() + b.toJavaString() ) ),

        LPLFunction.createFunction(
            (a, b) -> a.toJavaString()
                .equals( b.toJavaString() ) ? LPLValue.TRUE : LPLValue.FALSE ),

        LPLFunction.createFunction(
            (a, b) -> a.toJavaString()
                .equals( b.toJavaString() ) ? LPLValue.FALSE : LPLValue.TRUE ),

        LPLFunction.createFunction(
            (a, b) -> a.toJavaString()
                .compareTo( b.toJavaString() ) > 0 ? LPLValue.TRUE : LPLValue.FALSE ),

        LPLFunction.createFunction(
            (a, b) -> a.toJavaString()
                .compareTo( b.toJavaString() ) < 0 ? LPLValue.TRUE : LPLValue.FALSE ),

        LPLFunction.createFunction(
            (a, b) -> a.toJavaString()
                .compareTo( b.toJavaString() ) >= 0 ? LPLValue.TRUE : LPLValue.FALSE ),

        LPLFunction.createFunction(
            (a, b) -> a.toJavaString()
                .compareTo( b.toJavaString() ) <= 0 ? LPLValue.TRUE : LPLValue.FALSE )
    };

    /**
     * Plain substring test on Java strings: "hello" contains "ell" is TRUE, and every string
     * contains "".
     */
    private static final LPLValue CONTAINS = LPLFunction.createFunction(
        (x, y) -> x.toJavaString().contains( y.toJavaString() ) ? LPLValue.TRUE : LPLValue.FALSE
    );

    /**
     * Returns a one-character string, not a number; an index outside 0 to length-1 makes charAt
     * throw StringIndexOutOfBoundsException.
     */
    private static final LPLValue CHAR_AT = LPLFunction.createFunction(
        (x, i) -> new LPLString( Character.toString( x.toJavaString().charAt( i.toJavaInt() ) ) )
    );

    /**
     * Also serves as the String __negate__, so negating "" gives TRUE and negating "a" gives
     * FALSE.
     */
    private static final LPLValue IS_EMPTY =
        LPLFunction.createFunction(
            x -> x.toJavaString().isEmpty() ? LPLValue.TRUE : LPLValue.FALSE
        );

    private static final LPLValue ENDS_WITH =
        LPLFunction.createFunction(
            (a, b) -> a.toJavaString().endsWith( b.toJavaString() ) ? LPLValue.TRUE : LPLValue.FALSE
        );

    private static final LPLValue EQUALS_IGNORE_CASE =
        LPLFunction.createFunction(
            (a, b) -> a.toJavaString().equalsIgnoreCase( b.toJavaString() ) ? LPLValue.TRUE : LPLValue.FALSE
        );

    /**
     * Formatting goes through String.format, so the pattern uses Java format specifiers such as %d
     * and %s.
     */
    private static final LPLValue FORMAT =
        LPLFunction.createVarFunction(
            args -> {
                // No arguments give UNDEFINED. Arg 0 is the format, and each remaining arg goes on
                // as its Java value: a number by its kind, a boolean as a Boolean, else its string.
                if (args.nargs() < 1)
                return LPLValue.UNDEFINED;
                // Arguments from index 1 onward become the Java values handed to String.format.
                var formatArgs = LPLValue.varargsAsList( args, 1 ).stream().map( v -> {
                    // Booleans are checked before numbers so %b receives a real Boolean.
                    if (v.isBoolean())
                    return (Object) v.toJavaBoolean();
                    // Non-numbers use toString(), so %d given a string argument fails with
                    // IllegalFormatConversionException.
                    if (!v.isNumber())
                    return v.toString();
                    var n = v.toLPLNumber();
                    // Checks the number kind in the order integer, long, float, else double, so
                    // format("%d", 5) receives an Integer and works, while a double given to %d
                    // throws IllegalFormatConversionException.
                    return n.isInteger() ? (Object) n.toJavaInt() : n.isLong() ? (Object) n.toJavaLong() : n.isFloat() ? (Object) n.toJavaFloat() : (Object) n.toJavaDouble();
                } );
                // A pattern with more specifiers than arguments makes String.format throw
                // MissingFormatArgumentException.
                return new LPLString( String.format( args.arg0().toString(), formatArgs.toArray() ) );
            }
        );

    /**
     * Returns -1 when the substring is absent; indexOf of "b" in "abcb" gives 1.
     */
    private static final LPLValue INDEX_OF =
        LPLFunction.createFunction(
            (a, b) -> new LPLInteger( a.toJavaString().indexOf( b.toJavaString() ) )
        );

    /**
     * The first argument is the separator and every later one is a part.
     */
    private static final LPLValue JOIN =
        LPLFunction.createVarFunction(
            args -> {
                // With only a separator, or no arguments at all, there are no parts, so the result
                // is "".
                if (args.nargs() < 2)
                return new LPLString( "" );
                var joiner = new StringJoiner( args.arg0().toString() );
                // Each part uses toString(): join(", ", "a", "b") gives "a, b", and a single part
                // comes back alone with no separator.
                for (int i = 1, len = args.nargs() ; i < len ; i++)
                    joiner.add( args.arg(i).toString() );
                return new LPLString( joiner.toString() );
            }
        );

    /**
     * lastIndexOf of "b" in "abcb" gives 3; an absent substring gives -1.
     */
    private static final LPLValue LAST_INDEX_OF =
        LPLFunction.createFunction(
            (a, b) -> new LPLInteger( a.toJavaString().lastIndexOf( b.toJavaString() ) )
        );

    /**
     * toLowerCase() with no argument uses the JVM default locale, so some letters can convert
     * differently between locales; the same holds for toUpperCase below.
     */
    private static final LPLValue TO_LOWER_CASE =
        LPLFunction.createFunction(
            a -> new LPLString( a.toJavaString().toLowerCase() )
        );

    /**
     * matches needs the whole string to match the regex: "abc" against "b" is FALSE, against
     * ".*b.*" TRUE. An invalid pattern throws PatternSyntaxException.
     */
    private static final LPLValue MATCHES =
        LPLFunction.createFunction(
            (a, b) -> a.toJavaString().matches( b.toJavaString() ) ? LPLValue.TRUE : LPLValue.FALSE
        );

    /**
     * replace treats the target literally and replaces every occurrence: replacing "." with "-" in
     * "a.b" gives "a-b".
     */
    private static final LPLValue REPLACE =
        LPLFunction.createFunction(
            (a, b, c) -> new LPLString( a.toJavaString().replace( b.toJavaString(), c.toJavaString() ) )
        );

    /**
     * replaceAll treats the target as a regex and the replacement may refer to groups with $:
     * replacing "." with "-" in "a.b" gives "---".
     */
    private static final LPLValue REPLACE_ALL =
        LPLFunction.createFunction(
            (a, b, c) -> new LPLString( a.toJavaString().replaceAll( b.toJavaString(), c.toJavaString() ) )
        );

    /**
     * The separator is a regex, as in String.split, and an absent third argument means no limit.
     */
    private static final LPLValue SPLIT =
        LPLFunction.createFunction(
            (a, b, c) -> {
                // Without a limit trailing empty strings are dropped: "a,b,," split on "," gives
                // ["a", "b"]. With limit 2 the same call gives ["a", "b,,"].
                String[] strs = c == LPLValue.UNDEFINED
                    ? a.toString().split( b.toString() )
                    : a.toString().split( b.toString(), c.toJavaInt() );
                // Each piece is wrapped as an LPLString, and the list of them becomes a new
                // LPLArray.
                return new LPLArray( Arrays.stream( strs ).map( x -> new LPLString( x ) ).collect( Collectors.toList() ) );
            }
        );

    /**
     * Follows String.startsWith, so a prefix of "" always gives TRUE.
     */
    private static final LPLValue STARTS_WITH =
        LPLFunction.createFunction(
            (a, b) -> a.toJavaString().startsWith( b.toJavaString() ) ? LPLValue.TRUE : LPLValue.FALSE
        );

    private static final LPLValue SUBSTRING =
        LPLFunction.createFunction(
            (a, b, c) -> {
                // Without an end index the result runs to the end of the string:
                // substring("hello", 1) gives "ello", and with end 3 gives "el"; out-of-range
                // bounds or an end before the start throw StringIndexOutOfBoundsException.
                if (c == LPLValue.UNDEFINED)
                return new LPLString( a.toString().substring( b.toJavaInt() ) );
                return new LPLString( a.toString().substring( b.toJavaInt(), c.toJavaInt() ) );
            }
        );

    /**
     * trim strips only characters up to U+0020 at both ends, not every Unicode space.
     */
    private static final LPLValue TRIM =
        LPLFunction.createFunction(
            a -> new LPLString( a.toJavaString().trim() )
        );

    private static final LPLValue TO_UPPER_CASE =
        LPLFunction.createFunction(
            a -> new LPLString( a.toJavaString().toUpperCase() )
        );

    /**
     * Length counts UTF-16 code units, so a character outside the Basic Multilingual Plane counts
     * as 2.
     */
    private static final LPLValue LENGTH =
        LPLFunction.createFunction(
            x -> new LPLInteger(
                x.toJavaString()
                    .length() ) );

    /**
     * 文本类
     * 
     * <pre>
     * String类
     * * __init__ : 将里面内置为文本类型
     * * plus : 加号可用
     * * equals : 判断是否相等
     * * notEquals : 判断是否不等
     * * gr : 判断是否大于
     * * sm : 判断是否小于
     * * greq : 判断是否大于等于
     * * smeq : 判断是否小于等于
     * * not : 判断是否为空
     * * charAt : 查询某一个(索引)值的字符
     * * contains : 判断文本是否包含
     * * isEmpty : 判断是否为空
     * * length : 长度
     * * endsWith : 是否以指定字符串结尾
     * * equalsIgnoreCase : 忽略大小写判断是否相等
     * * format : 格式化文本
     * * indexOf : 获取字符串的某个子字符串出现的索引
     * * join : 以第一个参数为分隔符拼接其余参数
     * * lastIndexOf : 最后一次查到的索引
     * * toLowerCase : 全部转成小写
     * * toUpperCase : 全部转成大写
     * * toString : 转成字符串
     * * matches : 是否可以匹配正则表达式
     * * replace : 替换对应字符串
     * * replaceAll : 替换全部对应字符串
     * * split : 按照指定文本切割
     * * startsWith : 是否以指定字符串开头
     * * substring : 获取指定范围的字面量
     * * trim : 去除左右两端的空白
     * </pre>
     */
    public static final LPLClass STRING_CLASS =
        LPLClass.createClassInstance(
            new NativeClassAttributeContainer(
                name -> switch (name) {
                    // STRING_INIT stores the argument's Java string as a new LPLString under
                    // PRIMITIVE.
                    case "__init__" : yield STRING_INIT;
                    case "__cast__" : yield STRING_CAST;
                    // toNumber reads the stored text with toJavaDouble() and always gives an
                    // LPLDouble.
                    case "toNumber" : yield STRING_OPERATORS[0];
                    case "toBoolean" : yield STRING_OPERATORS[1];
                    case "toString" : yield STRING_OPERATORS[2];
                    // toList hands the stored string's toJavaList() to a new LPLArray.
                    case "toList" : yield STRING_OPERATORS[3];
                    // Plus concatenates the Java strings of both sides, so a number on the right
                    // is joined in its string form.
                    case "__plus__" : yield STRING_OPERATORS[4];
                    // equals and the four orderings compare Java strings with equals and
                    // compareTo, so ordering is by UTF-16 code unit: "Z" is smaller than "a", and
                    // "apple" is smaller than "banana".
                    case "equals" : yield STRING_OPERATORS[5];
                    case "notEquals" : yield STRING_OPERATORS[6];
                    case "__gr__" : yield STRING_OPERATORS[7];
                    case "__sm__" : yield STRING_OPERATORS[8];
                    case "__greq__" : yield STRING_OPERATORS[9];
                    case "__smeq__" : yield STRING_OPERATORS[10];
                    case "__negate__" : yield IS_EMPTY;
                    // __length__ and length resolve to the same function.
                    case "__length__" : yield LENGTH;
                    case "contains" : yield CONTAINS;
                    case "charAt" : yield CHAR_AT;
                    case "isEmpty" : yield IS_EMPTY;
                    case "endsWith" : yield ENDS_WITH;
                    case "equalsIgnoreCase" : yield EQUALS_IGNORE_CASE;
                    case "format" : yield FORMAT;
                    case "indexOf" : yield INDEX_OF;
                    case "join" : yield JOIN;
                    case "lastIndexOf" : yield LAST_INDEX_OF;
                    case "toLowerCase" : yield TO_LOWER_CASE;
                    case "matches" : yield MATCHES;
                    case "replace" : yield REPLACE;
                    case "replaceAll" : yield REPLACE_ALL;
                    case "split" : yield SPLIT;
                    case "startsWith" : yield STARTS_WITH;
                    case "substring" : yield SUBSTRING;
                    case "trim" : yield TRIM;
                    case "toUpperCase" : yield TO_UPPER_CASE;
                    case "length" : yield LENGTH;
                    // Names not handled here are looked up in OBJECT_CLASS.
                    default : yield LPLValue.UNDEFINED;
                },
                new String[] {
                    "__init__", "__cast__", "toNumber", "toBoolean", "toString", "toList",
                    "__plus__", "equals", "notEquals", "__gr__", "__sm__", "__greq__", "__smeq__", "__negate__",
                    "__length__", "contains", "charAt", "isEmpty", "endsWith", "equalsIgnoreCase", "format",
                    "indexOf", "join", "lastIndexOf", "toLowerCase", "matches", "replace", "replaceAll", "split",
                    "startsWith", "substring", "trim", "toUpperCase", "length"
                }, OBJECT_CLASS
            ),
            OBJECT_CLASS
        );

    /**
     * ARRAY的初始化函数
     */
    private static final LPLValue ARRAY_INIT =
        LPLFunction.createVFunction(
            (a, b) -> {
                // Three shapes of argument: none gives a new empty LPLArray, a number goes to the
                // LPLArray(int) constructor, and anything else is converted with toJavaList().
                if (b == LPLValue.UNDEFINED)
                    a.setAttribute(PRIMITIVE, new LPLArray());
                else if (b.isNumber())
                    a.setAttribute(PRIMITIVE, new LPLArray(b.toJavaInt()));
                else
                    a.setAttribute(PRIMITIVE, new LPLArray(b.toJavaList()));
            }
        );

    /**
     * ARRAY的强制转换函数
     */
    private static final LPLValue ARRAY_CAST =
        LPLFunction.createFunction(
            x -> {
                // Same number-versus-list choice as ARRAY_INIT, but without the UNDEFINED branch.
                if (x.isNumber())
                    return new LPLArray(x.toJavaInt());
                return new LPLArray(x.toJavaList());
            }
        );

    /**
     * Arguments are the list, then an optional separator, start index and end index; each optional
     * one counts as missing when it is UNDEFINED.
     */
    private static final LPLValue CONCAT =
        LPLFunction.createVarFunction(
            (args) -> {
                var list = args.arg0()
                    .toJavaList();
                var arg = args.arg(1);
                // A missing separator gives "", so elements are joined with nothing between them.
                String del = arg == LPLValue.UNDEFINED ? "" : arg.toString();
                int from = (arg = args.arg(2)) == LPLValue.UNDEFINED ? 0 : arg.toJavaInt();
                int to = (arg = args.arg(3)) == LPLValue.UNDEFINED ? list.size() : arg.toJavaInt();
                // The check runs on the raw bounds, before clamping. from -2, to 3 passes and is
                // then clamped to 0 and 3; from 2, to 2 gives ""; from 2, to 1 throws.
                if (to < from)
                    throw new LPLRuntimeException("'to' value cannot small than 'from'");
                // Clamping pins a negative start at 0 and an end past the list at its size, so the
                // loop below needs no further bounds checks.
                from = from < 0 ? 0 : from;
                to = to > list.size() ? list.size() : to;
                var sj = new StringJoiner( del );
                int count = 0;
                // count is incremented before each comparison, so from is an inclusive start and
                // to an exclusive end: with [a, b, c, d], separator "," and from 1, to 3, a is
                // skipped, b and c are added, and d ends the loop, giving "b,c".
                for (var val : list)
                    if (count++ < from)
                        continue;
                    else if (count > to)
                        break;
                    else
                        sj.add( val.toJavaString() );
                return new LPLString( sj.toString() );
            }
        );

    private static final LPLValue ADD =
        LPLFunction.createVFunction(
            (arr, x, i) -> {
                // Inserts into the list returned by toJavaList() directly.
                var list = arr.toJavaList();
                // Without an index x is appended; with one it is inserted there and later elements
                // shift right: adding z at 1 to [a, b] gives [a, z, b].
                if (i == LPLValue.UNDEFINED)
                list.add( x );
                else
                list.add( i.toJavaInt(), x );
            }
        );

    private static final LPLValue ADD_ALL =
        LPLFunction.createVVarFunction(
            (args) -> {
                // The argument count selects which form of addAll runs; fewer than two arguments
                // does nothing.
                int len = args.nargs();
                if (len < 2)
                return;
                var list = args.arg0()
                    .toJavaList();
                switch (len) {
                    // Two arguments append every element of the second argument's list.
                    case 2 : list.addAll(args.arg(1).toJavaList()); break;
                    // Three arguments insert the third argument's elements at the index given by
                    // the second.
                    case 3 : list.addAll(args.arg(1).toJavaInt(), args.arg(2).toJavaList()); break;
                    default : {
                        // Four or more arguments treat everything from index 2 as single values;
                        // an UNDEFINED index appends them, and addAll(arr, 1, x, y) on [a, b]
                        // gives [a, x, y, b].
                        if (args.arg(1) == LPLValue.UNDEFINED)
                        list.addAll( LPLValue.varargsAsList( args, 2 ) );
                        else
                        list.addAll( args.arg(1).toJavaInt(), LPLValue.varargsAsList( args, 2 ) );
                    }
                }
            }
        );

    private static final LPLValue REMOVE =
        LPLFunction.createFunction(
            (x, b) -> {
                var list = x.toJavaList();
                // With no argument the last element is popped and returned; on an empty list this
                // asks for index -1.
                if (b == LPLValue.UNDEFINED)
                return list.remove( list.size()-1 );
                else if (b.isNumber())
                return list.remove( b.toJavaInt() );
                // A number argument is taken as an index and the removed element is returned; any
                // other value removes its first equal element, and the array itself is returned.
                list.remove(b);
                return x;
            }
        );

    @SuppressWarnings ("unchecked")
    private static final LPLValue SORT =
        LPLFunction.createVFunction(
            (x, fun) -> {
                // Sorts the receiver's list in place.
                var list = x.toJavaList();
                // Without a comparator, order comes from the values' own equals and smallerThan,
                // and a pair that is neither equal nor smaller counts as greater. With a function,
                // its result goes through Math.signum, so 2.5 counts as 1, -0.3 as -1 and 0 as
                // equal.
                if (fun == LPLValue.UNDEFINED)
                    Collections.sort(
                        list,
                        (a, b) -> a.equals(b) .toJavaBoolean() ? 0 : a.smallerThan(b).toJavaBoolean() ? -1 : 1
                    );
                else
                    Collections.sort(
                        list,
                        (LPLValue a, LPLValue b) -> (int) Math.signum(fun.callLimited(a, b).toJavaDouble())
                    );
            }
        );

    private static final LPLValue SUB_ARRAY =
        LPLFunction.createFunction(
            (arr, from, to) -> {
                var list = arr.toJavaList();
                // subList takes an inclusive start and exclusive end, and without an end it runs
                // to the list's size: subArray(1, 3) on [a, b, c, d] gives [b, c]; bounds outside
                // the list throw IndexOutOfBoundsException.
                if (to == LPLValue.UNDEFINED)
                return new LPLArray( list.subList( from.toJavaInt(), list.size() ) );
                return new LPLArray( list.subList( from.toJavaInt(), to.toJavaInt() ) );
            }
        );

    private static final LPLValue EXPAND =
        LPLFunction.createFunction(
            x -> {
                var list = x.toJavaList();
                // An empty list gives LPLValue.EMPTY directly; otherwise the elements are copied
                // into an array and become a varargs value with EMPTY as its tail.
                return list.isEmpty() ?
                               LPLValue.EMPTY :
                               LPLValue.varargsOf(
                                   list.toArray( new LPLValue[list.size()] ),
                                   LPLValue.EMPTY
                               );
            }
        );

    private static final LPLValue SIZE =
        LPLFunction.createFunction(
            x -> new LPLInteger( x.toJavaList().size() )
        );

    /**
     * Backed by Collections.EMPTY_LIST, which throws UnsupportedOperationException on add or
     * remove, and the same object is returned for every ImmutableEmptyArray lookup.
     */
    private static final LPLValue IMMUTABLE_EMPTY_ARRAY = new LPLArray( Collections.EMPTY_LIST );

    /**
     * Order is toBoolean, toString, toList, toMap, plus, equals, notEquals, contains, iterator,
     * matching the ARRAY_CLASS switch. equals uses Java List.equals, so element order matters and
     * elements compare with their Java equals; contains uses the list's Java contains.
     */
    private final static LPLValue ARRAY_OPERATORS[] = {
        LPLFunction.createFunction(
            x -> x.getAttribute(PRIMITIVE).toJavaBoolean() ? LPLValue.TRUE : LPLValue.FALSE ),
        LPLFunction.createFunction(
            x -> new LPLString( x.getAttribute(PRIMITIVE).toJavaString())),
        LPLFunction.createFunction(
            x -> x.getAttribute(PRIMITIVE)),
        LPLFunction.createFunction(
            x -> new LPLMap( x.getAttribute( PRIMITIVE )
                .toJavaMap())),
        LPLFunction.createFunction(
            (a, b) -> {
                // Copies the left list first, so plus builds a new array and leaves both operands
                // unchanged: [1, 2] + [3] gives [1, 2, 3].
                var list = new ArrayList<>( a.toJavaList() );
                list.addAll( b.toJavaList() );
                return new LPLArray( list );
            }
        ),
        LPLFunction.createFunction(
            (a, b) -> a.toJavaList().equals( b.toJavaList() ) ? LPLValue.TRUE : LPLValue.FALSE
        ),
        LPLFunction.createFunction(
            (a, b) -> a.toJavaList().equals( b.toJavaList() ) ? LPLValue.FALSE : LPLValue.TRUE
        ),
        LPLFunction.createFunction(
            (a, b) -> a.toJavaList().contains( b ) ? LPLValue.TRUE : LPLValue.FALSE
        ),
        LPLFunction.createFunction(
            a -> a.getAttribute(PRIMITIVE).createIterator()
        )
    };

    /**
     * 数组类
     * 
     * <pre>
     * * __init__ : 将里面内置为数组类型
     * * plus : 加号可用
     * * leftShift : 左移运算符号, 向内部装值
     * * rightShift : 右移运算符号, 向内部弹出值
     * * equals : 判断是否相等
     * * notEquals : 判断是否不等
     * * contains : 判断值是否包含在当前数组中
     * * iter : 转换成一个迭代器
     * * add : 内部装值
     * * remove : 内部移除值
     * * expand : 扩展成一个Tuple
     * * concat([del = "", from, to]) : 内部连接字符串
     * * sort([lambda = default]) : 排序
     * * addAll(index, List value) : 向index位置装另外的这么多值
     * * subArray(start, end) : 子数组
     * * size : 长度
     * </pre>
     */
    public static final LPLClass ARRAY_CLASS;

    /**
     * map的初始化函数
     */
    private static final LPLValue MAP_INIT =
        LPLFunction.createVFunction(
            (a, b) -> {
                // With no argument the map is left as created; otherwise every entry of the
                // argument is copied in, replacing values under keys already present.
                if (b != LPLValue.UNDEFINED)
                    a.toJavaMap().putAll( b.toJavaMap() );
            }
        );

    /**
     * map的强制转换函数
     */
    private static final LPLValue MAP_CAST =
        LPLFunction.createFunction(
            x -> new LPLMap( x.toJavaMap() )
        );

    /**
     * map的put函数
     */
    private static final LPLValue PUT =
        LPLFunction.createFunction(
            (x, k, v) -> {
                // Overwrites any value already under k and returns the map itself, so puts can be
                // chained.
                x.toJavaMap().put( k, v );
            return x;
            }
        );
    
    /**
     * map的插入全部函数
     */
    private static final LPLValue PUT_ALL =
        LPLFunction.createVFunction(
            (x, y) -> {
                // Copies in every entry of y, replacing existing values for shared keys.
                x.toJavaMap().putAll( y.toJavaMap() );
            }
        );

    /**
     * map的get函数
     */
    private static final LPLValue GET =
        LPLFunction.createFunction(
            (x, k) -> {
                var result = x.toJavaMap().get( k );
                // A missing key gives UNDEFINED instead of a Java null.
                return result == null ? LPLValue.UNDEFINED : result;
            }
        );

    /**
     * map的remove函数
     */
    private static final LPLValue MAP_REMOVE =
        LPLFunction.createFunction(
            (x, k) -> Objects.requireNonNullElse( x.toJavaMap().remove( k ), LPLValue.UNDEFINED )
        );

    /**
     * map的clear函数
     */
    private static final LPLValue CLEAR =
        LPLFunction.createVFunction(
            x -> x.toJavaMap().clear()
        );

    /**
     * map的size函数
     */
    private static final LPLValue MAP_SIZE =
        LPLFunction.createFunction(
            x -> new LPLInteger( x.toJavaMap().size() )
        );

    /**
     * map的isEmpty函数
     */
    private static final LPLValue MAP_IS_EMPTY =
        LPLFunction.createFunction(
            x -> x.toJavaMap().isEmpty() ? LPLValue.TRUE : LPLValue.FALSE
        );

    /**
     * map的containsKey函数
     */
    private static final LPLValue CONTAINS_KEY =
        LPLFunction.createFunction(
            (x, k) -> x.toJavaMap().containsKey( k ) ? LPLValue.TRUE : LPLValue.FALSE
        );

    /**
     * map的containsValue函数
     */
    private static final LPLValue CONTAINS_VALUE =
        LPLFunction.createFunction(
            (x, k) -> x.toJavaMap().containsValue( k ) ? LPLValue.TRUE : LPLValue.FALSE
        );

    /**
     * map的keys函数
     */
    private static final LPLValue KEYS =
        LPLFunction.createFunction(
            x -> new LPLArray( x.toJavaMap().keySet() )
        );

    /**
     * map的values函数
     */
    private static final LPLValue VALUES =
        LPLFunction.createFunction(
            x -> new LPLArray( x.toJavaMap().values() )
        );

    /**
     * map的entries函数
     */
    private static final LPLValue ENTRIES =
        LPLFunction.createFunction(
            x -> new LPLArray( x.toJavaMap().entrySet().stream().map( e -> new LPLArray( e.getKey(), e.getValue() ) ).collect( Collectors.toList() ) )
        );

    /**
     * 映射类
     * <pre>
     * * __init__ : 将内部设为Map类型
     * * put : 向内部插入一个键值对
     * * putAll : 向内部插入另一个Map的所有键值对
     * * get : 通过key取出value
     * * remove : 通过key删除
     * * clear : 清空
     * * length / size : 大小
     * * containsKey : 判断是否有key
     * * containsValue : 判断是否有value
     * * contains : 判断是否有key
     * * keys : 获取key们
     * * values : 获取value们
     * * entries : 获取键值对们
     * </pre>
     */
    public static final LPLClass MAP_CLASS;

    static {

    // @OFF
    ARRAY_CLASS = LPLClass.createClassInstance(
        new NativeClassAttributeContainer(
            name -> switch (name) {
                case "__init__" : yield ARRAY_INIT;
                case "__cast__" : yield ARRAY_CAST;
                case "toBoolean" : yield ARRAY_OPERATORS[0];
                case "toString" : yield ARRAY_OPERATORS[1];
                case "toList" : yield ARRAY_OPERATORS[2];
                case "toMap" : yield ARRAY_OPERATORS[3];
                case "__plus__" : yield ARRAY_OPERATORS[4];
                // The shift-left operator appends like add, so arr << x pushes x.
                case "__shtleft__" : yield ADD;//**shtleft
                // The shift-right operator is remove, so arr >> with no operand pops the last
                // element.
                case "__shtright__" : yield REMOVE;//**shtright
                case "equals" : yield ARRAY_OPERATORS[5];
                case "notEquals" : yield ARRAY_OPERATORS[6];
                // __length__ and size share SIZE, which counts the toJavaList() elements.
                case "__length__" : yield SIZE;
                case "contains" : yield ARRAY_OPERATORS[7];
                // The iterator comes from createIterator() on the stored PRIMITIVE value.
                case "__it__" : yield ARRAY_OPERATORS[8];//**iter
                case "concat" : yield CONCAT;
                case "add" : yield ADD;
                case "addAll" : yield ADD_ALL;
                case "remove" : yield REMOVE;
                case "sort" : yield SORT;
                case "subArray" : yield SUB_ARRAY;
                case "expand" : yield EXPAND;
                case "size" : yield SIZE;
                // Every array sees the same empty constant through this name.
                case "ImmutableEmptyArray" : yield IMMUTABLE_EMPTY_ARRAY;
                default : yield LPLValue.UNDEFINED;
            },
            new String[] {
                "__init__", "__cast__", "toBoolean", "toString", "toList", "toMap",
                "__plus__", "__shtleft__", "__shtright__", "equals", "notEquals", "__length__",
                "contains", "__it__", "concat", "add", "addAll", "remove", "sort", "subArray", "expand", "size", "ImmutableEmptyArray"
            }, OBJECT_CLASS
        ),
        objClass -> new LPLObjectInstanceFromClass( objClass ) {
            // Array instances use an anonymous subclass so numeric keys index the list: arr[1] = x
            // calls set(1, x), replacing rather than inserting, and an index outside the list
            // throws IndexOutOfBoundsException.
            @Override
            public final LPLValue setAttribute(LPLValue key, LPLValue value) {
                if (key.isNumber()) {
                    toJavaList().set( key.toJavaInt(), value );
                    return this;
                }
                // Non-numeric keys take the ordinary attribute path, so names such as add still
                // resolve through the class.
                return super.setAttribute(key, value);
            }
            @Override
            public final LPLValue getAttribute(LPLValue key) {
                // Reads follow the same rule: arr[2] returns the third element.
                if (key.isNumber())
                    return toJavaList().get( key.toJavaInt() );
                return super.getAttribute(key);
            }
        },
        OBJECT_CLASS
    );

    // The map factory creates a plain new LPLMap for each instance rather than an
    // LPLObjectInstanceFromClass.
    MAP_CLASS = LPLClass.createClassInstance(
        new NativeClassAttributeContainer(
            name -> switch (name) {
                case "__init__" : yield MAP_INIT;
                case "__cast__" : yield MAP_CAST;
                case "put" : yield PUT;
                case "putAll" : yield PUT_ALL;
                case "get" : yield GET;
                case "remove" : yield MAP_REMOVE;
                case "clear" : yield CLEAR;
                case "size" : yield MAP_SIZE;
                // length and size share one function, as do contains and containsKey.
                case "length" : yield MAP_SIZE;
                case "isEmpty" : yield MAP_IS_EMPTY;
                case "containsKey" : yield CONTAINS_KEY;
                case "containsValue" : yield CONTAINS_VALUE;
                case "contains" : yield CONTAINS_KEY;
                case "keys" : yield KEYS;
                case "values" : yield VALUES;
                case "entries" : yield ENTRIES;
                default : yield LPLValue.UNDEFINED;
            },
            new String[] {
                "__init__", "__cast__", "put", "putAll", "get", "remove", "clear",
                "size", "length", "isEmpty", "containsKey", "containsValue", "contains", "keys", "values", "entries"
            }, OBJECT_CLASS
        ),
        objClass -> new LPLMap(),
        OBJECT_CLASS
    );
    }

    /**
     * 结构类
     */
    public static final LPLValue STRUCT_LIB =
        LPLStruct.STRUCT_BASE;

    /**
     * Private constructor: only the static constants are meant to be used.
     */
    private LPLObjectDefaults() {}

    /**
     * Class attribute container with a fixed set of native functions: lookups go through the
     * accessor lambda, the names array only feeds the map() snapshot, and writes to class
     * attributes are refused.
     */
    private final static class NativeClassAttributeContainer extends LPLClass.ClassAttributeContainer {

        /**
         * Consulted only when the accessor gives UNDEFINED; null for OBJECT_CLASS, which ends the
         * chain.
         */
        private final LPLClass superClass;
        private final Map<String, LPLValue> map;
        private final Function<String, LPLValue> accessor;

        /**
         * Bound once each by setClassSelfObject and setClassSuperObject and served under the names
         * "class" and "super"; both stay null until then.
         */
        private LPLValue __class;
        private LPLValue __super;

        NativeClassAttributeContainer(
            Function<String, LPLValue> accessor, String[] names, LPLClass superClass
         ) {
            // Builds the map from the names before delegating, so each name's accessor result is
            // captured at construction time.
            this(
                accessor,
                generateMap( accessor, names ), superClass
            );
        }

        private static Map<String, LPLValue> generateMap(Function<String, LPLValue> accessor, String[] names) {
            var map = new HashMap<String, LPLValue>();
            // Calls the accessor for every name right now; a function field not yet initialized
            // would be stored as null, and a name missing from the switch is stored as UNDEFINED.
            for (String name : names)
                map.put(name, accessor.apply(name));
            return map;
        }

        NativeClassAttributeContainer(
            Function<String, LPLValue> accessor, Map<String, LPLValue> mappedAccessor, LPLClass superClass
         ) {
            this.superClass = superClass;
            // accessor and the map must be non-null; superClass may be null.
            this.accessor = Objects.requireNonNull( accessor );
            // map() hands out this unmodifiable view, so callers cannot add or replace entries
            // through it.
            this.map = Collections.unmodifiableMap( Objects.requireNonNull( mappedAccessor ) );
        }

        @Override
        public void setClassAttribute(String name, LPLValue value) {
            // Native classes are fixed, so every attempt to set a class attribute throws.
            throw new IllegalStateException();
        }

        @Override
        public void setClassSelfObject(LPLClass classObject) {
            // A second call throws, keeping the first class object bound.
            if (__class != null)
            throw new IllegalStateException();
            __class = classObject;
        }

        @Override
        public void setClassSuperObject(LPLValue superObject) {
            // Same one-time rule for the super object.
            if (__super != null)
            throw new IllegalStateException();
            __super = superObject;
        }

        /**
         * Inherited attributes are not copied in; getClassAttribute asks superClass on demand
         * instead.
         */
        @Override
        public void addSuperClassAttributes(Map<String, LPLValue> attrib) {
            // nothing to do
        }

        @Override
        public LPLValue getClassAttribute(String name) {
            return switch (name) {
                // "class" and "super" are answered before the accessor runs, even if a switch also
                // names them.
                case "class" -> __class;
                case "super" -> __super;
                default -> {
                    var value = accessor.apply( name );
                    // Falls back to the superclass only on UNDEFINED: "length" on a Number is not
                    // in its switch, so the lookup is passed to OBJECT_CLASS.getAttribute.
                    yield value == LPLValue.UNDEFINED && superClass != null
                        ? superClass.getAttribute( LPLValue.valueOf( name ) )
                        : value;
                }
            };
        }
        
        @Override
        public Map<String, LPLValue> map() {
            // Holds only the names listed in the constructor's array, so a name the switch knows
            // but the array omits still resolves through getClassAttribute yet is absent here.
            return map;
        }
    }
}
