// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence;

/**
 * One operation of a DataObject on a row: 1 insert, 2 update, 3 delete.
 */
public class ActionInfo {

    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private int operation;
    private Row value;

    public ActionInfo(int operation, Row value) {
        this.operation = operation;
        this.value = value;
    }

    public int getOperation() {
        return operation;
    }

    public Row getValue() {
        return value;
    }

    void setValue(Row value) {
        this.value = value;
    }

    public String toString() {
        return (operation == INSERT ? "insert " : operation == UPDATE ? "update " : "delete ") + value;
    }
}
