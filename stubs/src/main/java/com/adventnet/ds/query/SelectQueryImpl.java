// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private Table table;
    private List selectColumns = new ArrayList();
    private List joins = new ArrayList();
    private List sortColumns = new ArrayList();
    private Criteria criteria = null;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public List getSelectColumns() {
        return selectColumns;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List getJoins() {
        return joins;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public List getSortColumns() {
        return sortColumns;
    }

    /**
     * The base table followed by the joined tables.
     */
    public List getTableList() {
        List tables = new ArrayList();
        tables.add(table.getTableName());
        for (int i = 0; i < joins.size(); i++) {
            Join join = (Join) joins.get(i);
            if (!tables.contains(join.getReferencedTableName())) {
                tables.add(join.getReferencedTableName());
            }
            if (!tables.contains(join.getBaseTableName())) {
                tables.add(join.getBaseTableName());
            }
        }
        return tables;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String toString() {
        return "SELECT " + selectColumns + " FROM " + table + " " + joins + " WHERE " + criteria;
    }
}
