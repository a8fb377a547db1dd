// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A foreign key of a slave table on a master table. Constraints (on delete):
 * 0 none, 1 cascade, 2 set null.
 */
public class ForeignKeyDefinition {

    public static final int ON_DELETE_NONE = 0;
    public static final int ON_DELETE_CASCADE = 1;
    public static final int ON_DELETE_SET_NULL = 2;

    private String name;
    private String slaveTableName;
    private String masterTableName;
    private int constraints = ON_DELETE_NONE;
    private boolean bidirectional = false;
    private String description;
    private List foreignKeyColumns = new ArrayList();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSlaveTableName() { return slaveTableName; }
    public void setSlaveTableName(String slaveTableName) { this.slaveTableName = slaveTableName; }
    public String getMasterTableName() { return masterTableName; }
    public void setMasterTableName(String masterTableName) { this.masterTableName = masterTableName; }
    public int getConstraints() { return constraints; }
    public void setConstraints(int constraints) { this.constraints = constraints; }
    public boolean isBidirectional() { return bidirectional; }
    public void setBidirectional(boolean bidirectional) { this.bidirectional = bidirectional; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    /** The ForeignKeyColumnDefinitions, in order. */
    public List getForeignKeyColumns() { return foreignKeyColumns; }

    public void addForeignKeyColumns(ForeignKeyColumnDefinition fkcd) {
        foreignKeyColumns.add(fkcd);
    }

    /** The names of the local columns, in order. */
    public List getFkColumns() {
        List list = new ArrayList();
        for (int i = 0; i < foreignKeyColumns.size(); i++) {
            list.add(((ForeignKeyColumnDefinition) foreignKeyColumns.get(i)).getLocalColumnDefinition().getColumnName());
        }
        return list;
    }

    /** The names of the referenced columns of the master table, in order. */
    public List getFkRefColumns() {
        List list = new ArrayList();
        for (int i = 0; i < foreignKeyColumns.size(); i++) {
            list.add(((ForeignKeyColumnDefinition) foreignKeyColumns.get(i)).getReferencedColumnDefinition().getColumnName());
        }
        return list;
    }

    public String toString() {
        return name + "[" + slaveTableName + getFkColumns() + " -> " + masterTableName + getFkRefColumns() + " on-delete " + constraints + "]";
    }
}
