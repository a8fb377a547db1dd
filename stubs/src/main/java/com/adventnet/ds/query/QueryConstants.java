// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.ds.query;

/**
 * Comparators of a Criteria.
 */
public interface QueryConstants {

    /**
     * Only six comparators here; the framework's QueryConstants has more, such as GREATER_THAN.
     */
    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    /** '*' is the wildcard. */
    public static final int LIKE = 2;
    public static final int IN = 8;
    public static final int NOT_IN = 9;
    public static final int ENDS_WITH = 11;
}
