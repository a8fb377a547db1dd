// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata;

/**
 * A local column of a foreign key and the column of the master table that it refers to.
 */
public class ForeignKeyColumnDefinition {

    private ColumnDefinition localColumn;
    private ColumnDefinition referencedColumn;

    public ForeignKeyColumnDefinition(ColumnDefinition localColumn, ColumnDefinition referencedColumn) {
        this.localColumn = localColumn;
        this.referencedColumn = referencedColumn;
    }

    public ColumnDefinition getLocalColumnDefinition() {
        return localColumn;
    }

    public ColumnDefinition getReferencedColumnDefinition() {
        return referencedColumn;
    }
}
