/*
 * Converts a SMALLINT column's value to and from the JDBC getter and setter types. Reads decode
 * the raw field data with field.decodeShort and widen the result. Null field data yields zero,
 * false or the inherited null constants. Setters first check that the input lies in the short
 * range, -32768 to 32767, and throw an SQLException when it does not. Values in range are then
 * narrowed and stored through setShort and encodeShort.
 */
package org.firebirdsql.jdbc.field;

import java.math.BigDecimal;
import java.sql.SQLException;

import org.firebirdsql.gds.XSQLVAR;

class FBShortField extends FBField {

    FBShortField(XSQLVAR field, FieldDataProvider dataProvider, int requiredType)
            throws SQLException {
        super(field, dataProvider, requiredType);
    }

    public byte getByte() throws SQLException {
        if (getFieldData() == null) return 0;
        Short value = new Short(field.decodeShort(getFieldData()));
        // A byte holds only -128 to 127, so a stored 200 throws a conversion error instead of
        // wrapping to -56.
        if (value.shortValue() > 127 || value.shortValue() < -128)
            throw (SQLException) createException(BYTE_CONVERSION_ERROR + " "+ value).fillInStackTrace();
        return value.byteValue();
    }

    public short getShort() throws SQLException {
        if (getFieldData() == null) return 0;
        return field.decodeShort(getFieldData());
    }

    public int getInt() throws SQLException {
        if (getFieldData() == null) return 0;
        return field.decodeShort(getFieldData());
    }

    public long getLong() throws SQLException {
        if (getFieldData() == null) return 0;
        return field.decodeShort(getFieldData());
    }

    /**
     * Every short fits exactly in a float or double, so this getter and getDouble need no range
     * check.
     */
    public float getFloat() throws SQLException {
        if (getFieldData() == null) return 0;
        return field.decodeShort(getFieldData());
    }

    public double getDouble() throws SQLException {
        if (getFieldData() == null) return 0;
        return field.decodeShort(getFieldData());
    }

    public BigDecimal getBigDecimal() throws SQLException {
        if (getFieldData() == null) return BIGDECIMAL_NULL_VALUE;
        return BigDecimal.valueOf(field.decodeShort(getFieldData()));
    }

    public boolean getBoolean() throws SQLException {
        if (getFieldData() == null) return false;
        // Only 1 reads as true; 0, 2 and -1 all read as false.
        return field.decodeShort(getFieldData()) == 1;
    }

    public String getString() throws SQLException {
        if (getFieldData() == null) return STRING_NULL_VALUE;
        return String.valueOf(field.decodeShort(getFieldData()));
    }

    public void setString(String value) throws SQLException {
        // The comparison is by identity, so only the STRING_NULL_VALUE object itself sets null;
        // any other string is parsed.
        if (value == STRING_NULL_VALUE) {
            setNull();
        } else {
            try {
                // parseShort rejects text out of range or with a fraction, such as 40000 or 1.5;
                // both become a short conversion error.
                setShort(Short.parseShort(value));
            } catch (NumberFormatException nfex) {
                throw (SQLException) createException(SHORT_CONVERSION_ERROR + " "+ value).fillInStackTrace();
            }
        }
    }

    public void setShort(short value) throws SQLException {
        setFieldData(field.encodeShort(value));
    }

    public void setBoolean(boolean value) throws SQLException {
        // True is stored as 1 and false as 0, which matches getBoolean.
        setShort((short) (value ? 1 : 0));
    }

    public void setFloat(float value) throws SQLException {
        // The check runs before the cast, so 40000.0 throws instead of wrapping. A value in range
        // is truncated toward zero, so 12.9 is stored as 12.
        if (value > Short.MAX_VALUE || value < Short.MIN_VALUE)
            throw (SQLException) createException(LONG_CONVERSION_ERROR + " "+ value).fillInStackTrace();
        else
            setShort((short) value);
    }

    public void setDouble(double value) throws SQLException {
        if (value > Short.MAX_VALUE || value < Short.MIN_VALUE)
            throw (SQLException) createException(DOUBLE_CONVERSION_ERROR + " "+ value).fillInStackTrace();
        else
            setShort((short) value);
    }

    public void setLong(long value) throws SQLException {
        // This uses the same guard as for float: 70000 throws instead of becoming 4464 through the
        // cast.
        if (value > Short.MAX_VALUE || value < Short.MIN_VALUE)
            throw (SQLException) createException(LONG_CONVERSION_ERROR + " "+ value).fillInStackTrace();
        else
            setShort((short) value);
    }

    public void setInteger(int value) throws SQLException {
        if (value > Short.MAX_VALUE || value < Short.MIN_VALUE)
            throw (SQLException) createException(LONG_CONVERSION_ERROR + " "+ value).fillInStackTrace();
        else
            setShort((short)value);
    }

    /**
     * Every byte fits in a short, so no check is needed.
     */
    public void setByte(byte value) throws SQLException {
        setShort((short)value);
    }

    public void setBigDecimal(BigDecimal value) throws SQLException {
        if (value == BIGDECIMAL_NULL_VALUE) {
            setNull();
        } else {
            // The bounds are compared before shortValue, which would otherwise drop the high bits.
            // A fraction in range is truncated, so 1.7 is stored as 1.
            if (value.compareTo(BigDecimal.valueOf(Short.MAX_VALUE)) > 0 || value.compareTo(BigDecimal.valueOf(Short.MIN_VALUE)) < 0) {
                throw (SQLException)createException(BIGDECIMAL_CONVERSION_ERROR + " "+ value).fillInStackTrace();
            } else setShort(value.shortValue());
        }
    }
}
