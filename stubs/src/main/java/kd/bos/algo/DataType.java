// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.algo;

public final class DataType {
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType StringType = new DataType("String");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public static DataType of(Object value) {
        if (value instanceof Long) {
            return LongType;
        }
        if (value instanceof Integer) {
            return IntegerType;
        }
        if (value instanceof java.math.BigDecimal) {
            return BigDecimalType;
        }
        if (value instanceof java.sql.Timestamp) {
            return TimestampType;
        }
        if (value instanceof java.util.Date) {
            return DateType;
        }
        if (value instanceof Boolean) {
            return BooleanType;
        }
        return value instanceof String ? StringType : AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
