// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.Iterator;
import java.util.List;

public class QueryConstructor {

    private QueryConstructor() {
    }

    /**
     * A query of all columns of the tables, each joined (left join where the
     * flag of its position is set, else inner join) to an earlier one by a
     * foreign key between them.
     */
    public static SelectQuery get(List tableNames, boolean[] isLeftJoin, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table((String) tableNames.get(0)));
        query.addSelectColumn(new Column(null, "*"));
        for (int i = 1; i < tableNames.size(); i++) {
            String table = (String) tableNames.get(i);
            Join join = null;
            for (int j = 0; j < i && join == null; j++) {
                join = getJoin((String) tableNames.get(j), table, isLeftJoin[i] ? Join.LEFT_JOIN : Join.INNER_JOIN);
            }
            if (join == null) {
                throw new DataAccessException("No foreign key joins " + table + " to the tables " + tableNames.subList(0, i));
            }
            query.addJoin(join);
        }
        query.setCriteria(criteria);
        return query;
    }

    /**
     * The join of the table to the base table by a foreign key of either of them, or null.
     */
    static Join getJoin(String baseTable, String table, int joinType) throws DataAccessException {
        ForeignKeyDefinition fk = getForeignKey(table, baseTable);
        if (fk != null) {
            return new Join(baseTable, table, toArray(fk.getFkRefColumns()), toArray(fk.getFkColumns()), joinType);
        }
        fk = getForeignKey(baseTable, table);
        if (fk != null) {
            return new Join(baseTable, table, toArray(fk.getFkColumns()), toArray(fk.getFkRefColumns()), joinType);
        }
        return null;
    }

    private static ForeignKeyDefinition getForeignKey(String slave, String master) throws DataAccessException {
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(slave);
            if (td != null) {
                for (Iterator it = td.getForeignKeyList().iterator(); it.hasNext();) {
                    ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
                    if (fk.getMasterTableName().equals(master)) {
                        return fk;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    private static String[] toArray(List list) {
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * The condition that each column of the row with a value has that value.
     */
    public static Criteria formCriteria(Row row) {
        Criteria criteria = null;
        for (Iterator it = row.getColumns().iterator(); it.hasNext();) {
            String column = (String) it.next();
            Object value = row.get(column);
            if (value != null) {
                Criteria c = new Criteria(new Column(row.getTableName(), column), value, QueryConstants.EQUAL);
                criteria = (criteria == null) ? c : criteria.and(c);
            }
        }
        return criteria;
    }
}
