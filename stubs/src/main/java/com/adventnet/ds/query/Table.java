// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.ds.query;

public class Table {

    private String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String toString() {
        return tableName;
    }
}
