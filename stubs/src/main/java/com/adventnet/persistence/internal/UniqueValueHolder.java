// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence.internal;

/**
 * Stands for a generated value until the generator of the column gives it one.
 * Rows that refer to the same pattern of a file share one holder.
 */
public class UniqueValueHolder {

    private String generatorName;
    private String tableName;
    private Object value;

    public String getGeneratorName() {
        return generatorName;
    }

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String toString() {
        return value != null ? String.valueOf(value) : "UVH@" + generatorName + "@" + Integer.toHexString(System.identityHashCode(this));
    }
}
