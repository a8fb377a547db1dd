// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class UniqueKeyDefinition {

    private String name;
    private List columns = new ArrayList();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List getColumns() { return columns; }

    public String toString() {
        return name + columns;
    }
}
