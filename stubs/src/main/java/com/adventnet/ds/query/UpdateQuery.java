// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {

    public String getTableName();

    public void setUpdateColumn(String columnName, Object value);

    /** Column name to its new value, in the order they were set. */
    public Map getUpdateColumns();
}
