/*
 * Defines a fixed set of named element kinds as constants. The constructor is private, so each
 * kind has one instance, and DataContextImpl compares kinds with ==. valueOf maps a configuration
 * name to its constant, getObjType classes a runtime value, and castStringByType converts text
 * into the Java type that a kind stands for. hashCode and toString use the name string, and equals
 * stays identity-based.
 */
package com.oblelix.framework.datacontext;

import com.oblelix.framework.exceptions.DataContextException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * The data element type<br>
 * 
 */
public class DataElementType {
    // 数据类型字符串
    private String type;

    /**
     * Integer type
     */
    public static final DataElementType TYPE_INTEGER = new DataElementType("integer");

    /**
     * Long type
     */
    public static final DataElementType TYPE_LONG = new DataElementType("long");

    /** Double type */
    public static final DataElementType TYPE_DOUBLE = new DataElementType("double");

    /** Float type */
    public static final DataElementType TYPE_FLOAT = new DataElementType("float");

    /** String type */
    public static final DataElementType TYPE_STRING = new DataElementType("string");

    /** Object type */
    public static final DataElementType TYPE_OBJECT = new DataElementType("object");

    /** Date type */
    public static final DataElementType TYPE_DATE = new DataElementType("date");

    /** Biginteger type */
    public static final DataElementType TYPE_BIGINT = new DataElementType("biginteger");

    /** Bigdecimal type */
    public static final DataElementType TYPE_BIGDEC = new DataElementType("bigdecimal");

    /** Array type */
    public static final DataElementType TYPE_ARRAY = new DataElementType("array");

    /** UNKNOW type */
    public static final DataElementType TYPE_UNKNOW = new DataElementType("unknow");

    /***************************************************************************
     * private construct method
     * 
     */
    private DataElementType(String type) {
        // Only the constants of this class call this, so each name has exactly one instance.
        this.type = type;
    }

    /***************************************************************************
     * 根据名称创建一个DataElementType
     * 
     * @param type
     * @return DataElementType 如果名称符合系统注册的类型,则返回该类型的DataElementType.否则报错
     */
    public static DataElementType valueOf(String type) {
        // 检查String类型
        if (TYPE_STRING.type.equals(type)) {
            // Matching is exact and case-sensitive. TYPE_UNKNOW has no branch, so valueOf never
            // returns it.
            return TYPE_STRING;
        }
        // 检查int类型
        if (TYPE_INTEGER.type.equals(type)) {
            return TYPE_INTEGER;
        }
        // 检查long类型
        if (TYPE_LONG.type.equals(type)) {
            return TYPE_LONG;
        }
        // 检查double类型
        if (TYPE_DOUBLE.type.equals(type)) {
            return TYPE_DOUBLE;
        }
        // 检查float类型
        if (TYPE_FLOAT.type.equals(type)) {
            return TYPE_FLOAT;
        }
        // 检查Array类型
        if (TYPE_ARRAY.type.equals(type)) {
            return TYPE_ARRAY;
        }
        // 检查Object类型
        if (TYPE_OBJECT.type.equals(type)) {
            return TYPE_OBJECT;
        }
        // 检查date类型
        if (TYPE_DATE.type.equals(type)) {
            return TYPE_DATE;
        }
        // 检查biginteger类型
        if (TYPE_BIGINT.type.equals(type)) {
            return TYPE_BIGINT;
        }
        // 检查decimal类型
        if (TYPE_BIGDEC.type.equals(type)) {
            return TYPE_BIGDEC;
        }
        // Any other name ends here, including "unknow" and differently cased names such as
        // "String".
        throw new DataContextException("frm.msg.DataContextException.InvalidDataType", null, type
                .toString());
    }

    /***************************************************************************
     * 获取一个对象对应的数据类型
     * 
     * @param obj
     * @return DataElementType
     */
    public static DataElementType getObjType(Object obj) {
        // Null matches no instanceof test and so reports object. Subclasses count as their parent
        // kind; e.g. a java.sql.Timestamp is date and a String[] is array.
        if (obj instanceof String) {
            return TYPE_STRING;
        } else if (obj instanceof Integer) {
            return TYPE_INTEGER;
        } else if (obj instanceof Long) {
            return TYPE_LONG;
        } else if (obj instanceof Double) {
            return TYPE_DOUBLE;
        } else if (obj instanceof Float) {
            return TYPE_FLOAT;
        } else if (obj instanceof Object[]) {
            return TYPE_ARRAY;
        } else if (obj instanceof Date) {
            return TYPE_DATE;
        } else if (obj instanceof BigInteger) {
            return TYPE_BIGINT;
        } else if (obj instanceof BigDecimal) {
            return TYPE_BIGDEC;
        } else {
            // Anything else, such as a Short, a Boolean or a List, is classed as object.
            return TYPE_OBJECT;
        }
    }

    /***************************************************************************
     * 根据对象要求转换字符状态,也就是一个将字符串数据转换为相关的字符类型的数据
     * 
     * @param obj
     *            需要转换的对象
     * @param type
     *            转换后为何种类型的数据
     * @return object 转换后数据
     */
    public static Object castStringByType(String obj, DataElementType type) {
        // A null string passes through unchanged for every type.
        if (obj == null)
            return obj;
        // The declared type decides the conversion; the argument itself is always a String.
        if (type == TYPE_STRING || type == TYPE_OBJECT || type == TYPE_ARRAY) {
            // For these three kinds the text is returned unchanged, so an array kind receives a
            // String here.
            return obj;
        } else if (type == TYPE_INTEGER) {
            // Integer and Long parsing throws NumberFormatException on text such as "12a" or " 5";
            // e.g. "42" under integer gives Integer 42.
            return new Integer(obj);
        } else if (type == TYPE_LONG) {
            return new Long(obj);
        } else if (type == TYPE_FLOAT) {
            return new Float(obj);
        } else if (type == TYPE_DOUBLE) {
            return new Double(obj);
        } else if (type == TYPE_BIGINT) {
            return new BigInteger(obj);
        } else if (type == TYPE_BIGDEC) {
            return new BigDecimal(obj);
        } else if (type == TYPE_DATE) {
            // Timestamp.valueOf expects year-month-day followed by hours:minutes:seconds with
            // optional fractional seconds, and throws IllegalArgumentException for anything else,
            // such as a bare date.
            return java.sql.Timestamp.valueOf(obj);
        } else {
            // Reached only for TYPE_UNKNOW, the one constant without a branch above.
            return obj;
        }
    }

    /**
     * Get the hash code
     * 
     * @return hash code of the type string.
     */
    public int hashCode() {
        // Agrees with identity equals, because each name has a single instance.
        return type.hashCode();
    }

    /**
     * Get the string type description
     * 
     * @return String type description of the elementType
     */
    public String toString() {
        // This name string is also what DataContextImpl passes as the type in its
        // DataContextException messages.
        return type;
    }

}
