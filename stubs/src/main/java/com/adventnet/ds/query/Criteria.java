// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.ds.query;

import com.adventnet.persistence.internal.UniqueValueHolder;

import java.lang.reflect.Array;

/**
 * A condition on a column (comparators in QueryConstants), or two conditions
 * joined with AND / OR. Values may be arrays for IN and NOT IN; '*' is the
 * wildcard of LIKE.
 */
public class Criteria {

    private Column column;
    private Object value;
    private int comparator;
    private Criteria left;
    private Criteria right;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, "OR", criteria);
    }

    /**
     * The column of a simple criteria; null for a compound one.
     */
    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * The values of an array value (primitive or not) as objects.
     */
    public static Object[] getValues(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return new Object[]{value};
        }
        Object[] values = new Object[Array.getLength(value)];
        for (int i = 0; i < values.length; i++) {
            values[i] = Array.get(value, i);
        }
        return values;
    }

    /**
     * Evaluates this criteria on a row, the column values being read through the accessor.
     */
    public boolean matches(ValueAccessor accessor) {
        if (column == null) {
            boolean l = left.matches(accessor);
            return "AND".equals(operator) ? l && right.matches(accessor) : l || right.matches(accessor);
        }
        Object actual = accessor.getValue(column);
        switch (comparator) {
            case QueryConstants.EQUAL:
                return valuesEqual(actual, value);
            case QueryConstants.NOT_EQUAL:
                return !valuesEqual(actual, value);
            case QueryConstants.LIKE:
                return actual != null && String.valueOf(actual).matches(toRegex(String.valueOf(value)));
            case QueryConstants.ENDS_WITH:
                return actual != null && String.valueOf(actual).endsWith(String.valueOf(value));
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                boolean found = false;
                Object[] values = getValues(value);
                for (int i = 0; i < values.length && !found; i++) {
                    found = valuesEqual(actual, values[i]);
                }
                return (comparator == QueryConstants.IN) == found;
            default:
                // Comparators other than these six throw here, unlike the framework's Criteria,
                // which also takes others such as GREATER_THAN and LESS_THAN.
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }

    private static String toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            if (regex.length() > 0 || pattern.startsWith("*")) {
                regex.append(".*");
            }
            regex.append(java.util.regex.Pattern.quote(part));
        }
        return "(?s)" + regex.toString().replace("\\Q\\E", "");
    }

    /**
     * Compares two column values: numbers by value, generated values by what
     * they hold (or by identity while they hold nothing).
     */
    public static boolean valuesEqual(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a;
            Number y = (Number) b;
            if (x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float) {
                return x.doubleValue() == y.doubleValue();
            }
            return x.longValue() == y.longValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return java.util.Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
        }
        if (a instanceof UniqueValueHolder || b instanceof UniqueValueHolder) {
            return false;
        }
        return a.equals(b) || (a instanceof Number || b instanceof Number) && a.toString().equals(b.toString());
    }

    private static boolean toBoolean(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue() != 0;
        }
        return Boolean.valueOf(o.toString()).booleanValue() || "1".equals(o.toString());
    }

    private static Object unwrap(Object o) {
        if (o instanceof UniqueValueHolder && ((UniqueValueHolder) o).getValue() != null) {
            return ((UniqueValueHolder) o).getValue();
        }
        return o;
    }

    /**
     * Reads the value of a column of the row a criteria is evaluated on.
     */
    public interface ValueAccessor {
        public Object getValue(Column column);
    }

    public String toString() {
        if (column == null) {
            return "(" + left + " " + operator + " " + right + ")";
        }
        Object v = value != null && value.getClass().isArray() ? java.util.Arrays.asList(getValues(value)) : value;
        return column + " <" + comparator + "> " + v;
    }
}
