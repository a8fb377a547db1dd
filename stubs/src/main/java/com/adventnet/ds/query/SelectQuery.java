// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

    public void addSelectColumn(Column column);

    public List getSelectColumns();

    public void addJoin(Join join);

    public List getJoins();

    public void addSortColumn(SortColumn sortColumn);

    public List getSortColumns();

    public List getTableList();
}
