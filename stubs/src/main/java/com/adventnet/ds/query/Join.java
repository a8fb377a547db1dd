// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.ds.query;

/**
 * A join of a table to another on pairs of columns.
 */
public class Join {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private String baseTable;
    private String referencedTable;
    private String[] baseColumns;
    private String[] referencedColumns;
    private int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTable;
    }

    public String getReferencedTableName() {
        return referencedTable;
    }

    public String[] getBaseTableColumns() {
        return baseColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedColumns;
    }

    public int getJoinType() {
        return joinType;
    }

    public String toString() {
        return (joinType == INNER_JOIN ? "INNER JOIN " : "LEFT JOIN ") + referencedTable + " ON " + baseTable
                + java.util.Arrays.asList(baseColumns) + " = " + referencedTable + java.util.Arrays.asList(referencedColumns);
    }
}
