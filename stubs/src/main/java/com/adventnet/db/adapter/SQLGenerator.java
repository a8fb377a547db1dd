// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SQL of one database: "mysql" (MariaDB; names in backticks, a primary key
 * kept as a named unique key of NOT NULL columns so that it can be dropped by
 * its name) or "firebird" (names in double quotes, ALTER ... TYPE, no COLUMN
 * keyword, BOOLEAN kept as SMALLINT).
 */
public class SQLGenerator {

    private boolean mysql;

    public SQLGenerator(String dbName) {
        if (!dbName.equalsIgnoreCase("mysql") && !dbName.equalsIgnoreCase("firebird")) {
            throw new IllegalArgumentException("Unsupported DBName " + dbName + " (mysql or firebird)");
        }
        this.mysql = dbName.equalsIgnoreCase("mysql");
    }

    public String quote(String name) {
        return mysql ? "`" + name + "`" : "\"" + name + "\"";
    }

    private String quote(String table, String column) {
        return (table != null ? quote(table) + "." : "") + quote(column);
    }

    private String columns(List names) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = names.iterator(); it.hasNext();) {
            sb.append(quote((String) it.next())).append(it.hasNext() ? ", " : "");
        }
        return sb.toString();
    }

    /**
     * The type of a column in this database.
     */
    public String getType(String dataType, int maxLength) {
        String type = dataType.toUpperCase();
        int size = maxLength > 0 ? maxLength : (type.equals("VARBINARY") ? 255 : 50);
        if (type.equals("CHAR") || type.equals("NCHAR")) {
            return "VARCHAR(" + size + ")" + (type.equals("NCHAR") && !mysql ? " CHARACTER SET UTF8" : "");
        } else if (type.equals("SCHAR") || type.equals("VARBINARY")) {
            return mysql ? "VARBINARY(" + size + ")" : "VARCHAR(" + size + ") CHARACTER SET OCTETS";
        } else if (type.equals("INTEGER")) {
            return "INTEGER";
        } else if (type.equals("TINYINT")) {
            return mysql ? "TINYINT" : "SMALLINT";
        } else if (type.equals("BIGINT")) {
            return "BIGINT";
        } else if (type.equals("BOOLEAN")) {
            return mysql ? "BOOLEAN" : "SMALLINT";
        } else if (type.equals("FLOAT")) {
            return "FLOAT";
        } else if (type.equals("DOUBLE")) {
            return mysql ? "DOUBLE" : "DOUBLE PRECISION";
        } else if (type.equals("DATE")) {
            return "DATE";
        } else if (type.equals("DATETIME")) {
            return mysql ? "DATETIME" : "TIMESTAMP";
        } else if (type.equals("TIMESTAMP")) {
            return "TIMESTAMP";
        } else if (type.equals("BLOB") || type.equals("SBLOB")) {
            return mysql ? "LONGBLOB" : "BLOB";
        } else if (type.equals("CLOB")) {
            return mysql ? "LONGTEXT" : "BLOB SUB_TYPE TEXT";
        }
        throw new IllegalArgumentException("Unknown data type " + dataType);
    }

    /**
     * A value as an SQL literal for a column of the given data type (null when not known).
     */
    public String literal(Object value, String dataType) {
        if (value instanceof UniqueValueHolder) {
            if (((UniqueValueHolder) value).getValue() == null) {
                throw new IllegalStateException("No value has been generated yet for " + value);
            }
            value = ((UniqueValueHolder) value).getValue();
        }
        if (value == null) {
            return "NULL";
        }
        String type = dataType == null ? null : dataType.toUpperCase();
        boolean text = type != null && (type.equals("CHAR") || type.equals("NCHAR") || type.equals("SCHAR") || type.equals("CLOB"));
        if (value instanceof Boolean) {
            boolean b = ((Boolean) value).booleanValue();
            return text ? string(String.valueOf(b)) : (b ? "1" : "0");
        }
        if ("BOOLEAN".equals(type)) {
            String s = value.toString();
            return (s.equalsIgnoreCase("true") || (value instanceof Number ? ((Number) value).intValue() != 0 : s.equals("1"))) ? "1" : "0";
        }
        if (value instanceof Number) {
            return text ? string(value.toString()) : value.toString();
        }
        if (value instanceof java.sql.Date) {
            return string(new SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value));
        }
        if (value instanceof java.util.Date) {
            return string(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((java.util.Date) value));
        }
        if (value instanceof byte[]) {
            StringBuilder sb = new StringBuilder("X'");
            for (byte b : (byte[]) value) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.append("'").toString();
        }
        return string(value.toString());
    }

    private String string(String s) {
        s = s.replace("'", "''");
        if (mysql) {
            s = s.replace("\\", "\\\\");
        }
        return "'" + s + "'";
    }

    private String getColumnSQL(String name, String dataType, int maxLength, Object defaultValue, boolean nullable, boolean unique) {
        StringBuilder sb = new StringBuilder(quote(name)).append(' ').append(getType(dataType, maxLength));
        if (defaultValue != null) {
            sb.append(" DEFAULT ").append(literal(defaultValue, dataType));
        }
        sb.append(nullable ? (mysql ? " NULL" : "") : " NOT NULL");
        if (unique) {
            sb.append(" UNIQUE");
        }
        return sb.toString();
    }

    private String getForeignKeySQL(String name, List localColumns, String masterTable, List referenceColumns, int onDelete) {
        return "CONSTRAINT " + quote(name) + " FOREIGN KEY (" + columns(localColumns) + ") REFERENCES " + quote(masterTable)
                + " (" + columns(referenceColumns) + ")"
                + (onDelete == ForeignKeyDefinition.ON_DELETE_CASCADE ? " ON DELETE CASCADE"
                : onDelete == ForeignKeyDefinition.ON_DELETE_SET_NULL ? " ON DELETE SET NULL" : "");
    }

    private String getPrimaryKeySQL(String name, List columns) {
        return "CONSTRAINT " + quote(name) + (mysql ? " UNIQUE (" : " PRIMARY KEY (") + columns(columns) + ")";
    }

    /**
     * CREATE TABLE with its keys, then a CREATE INDEX for each index.
     */
    public List getSQLsForCreateTable(TableDefinition td) {
        List pk = td.getPrimaryKey() == null ? new ArrayList() : td.getPrimaryKey().getColumnList();
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(quote(td.getTableName())).append(" (");
        for (Iterator it = td.getColumnList().iterator(); it.hasNext();) {
            ColumnDefinition cd = (ColumnDefinition) it.next();
            sb.append(getColumnSQL(cd.getColumnName(), cd.getDataType(), cd.getMaxLength(), cd.getDefaultValue(),
                    cd.isNullable() && !pk.contains(cd.getColumnName()), cd.isUnique())).append(it.hasNext() ? ", " : "");
        }
        if (td.getPrimaryKey() != null) {
            sb.append(", ").append(getPrimaryKeySQL(td.getPrimaryKey().getName(), pk));
        }
        for (Iterator it = td.getUniqueKeys().iterator(); it.hasNext();) {
            UniqueKeyDefinition uk = (UniqueKeyDefinition) it.next();
            sb.append(", CONSTRAINT ").append(quote(uk.getName())).append(" UNIQUE (").append(columns(uk.getColumns())).append(")");
        }
        for (Iterator it = td.getForeignKeyList().iterator(); it.hasNext();) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
            sb.append(", ").append(getForeignKeySQL(fk.getName(), fk.getFkColumns(), fk.getMasterTableName(), fk.getFkRefColumns(), fk.getConstraints()));
        }
        List sqls = new ArrayList();
        sqls.add(sb.append(")").toString());
        for (Iterator it = td.getIndexes().iterator(); it.hasNext();) {
            IndexDefinition idx = (IndexDefinition) it.next();
            sqls.add("CREATE INDEX " + quote(idx.getName()) + " ON " + quote(td.getTableName()) + " (" + columns(idx.getColumns()) + ")");
        }
        return sqls;
    }

    public String getSQLForDropTable(String tableName) {
        return "DROP TABLE " + quote(tableName);
    }

    /**
     * The statements of an AlterTableQuery, joined for display.
     */
    public String getSQLForAlterTable(AlterTableQuery atq) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = getSQLsForAlterTable(atq).iterator(); it.hasNext();) {
            sb.append(it.next()).append(it.hasNext() ? "; " : "");
        }
        return sb.toString();
    }

    public List getSQLsForAlterTable(AlterTableQuery atq) {
        List sqls = new ArrayList();
        String alter = "ALTER TABLE " + quote(atq.getTableName()) + " ";
        String name = atq.getConstraintName() == null ? null : quote(atq.getConstraintName());
        String column = atq.getColumnName();
        switch (atq.getOperationType()) {
            case AlterTableQuery.ADD_COLUMN:
                sqls.add(alter + (mysql ? "ADD COLUMN " : "ADD ") + getColumnSQL(column, atq.getDataType(), atq.getMaxLength(),
                        atq.getDefaultValue(), atq.isNullable(), atq.isUnique()));
                break;
            case AlterTableQuery.MODIFY_COLUMN:
                if (mysql) {
                    sqls.add(alter + "MODIFY COLUMN " + getColumnSQL(column, atq.getDataType(), atq.getMaxLength(),
                            atq.getDefaultValue(), atq.isNullable(), false));
                } else {
                    String col = alter + "ALTER " + quote(column);
                    sqls.add(col + " TYPE " + getType(atq.getDataType(), atq.getMaxLength()));
                    sqls.add(col + " SET DEFAULT " + literal(atq.getDefaultValue(), atq.getDataType()));
                    sqls.add(col + (atq.isNullable() ? " DROP NOT NULL" : " SET NOT NULL"));
                }
                break;
            case AlterTableQuery.DELETE_COLUMN:
                sqls.add(alter + (mysql ? "DROP COLUMN " : "DROP ") + quote(column));
                break;
            case AlterTableQuery.ADD_UNIQUE_KEY:
                sqls.add(alter + "ADD CONSTRAINT " + name + " UNIQUE (" + columns(atq.getUniqueCols()) + ")");
                break;
            case AlterTableQuery.ADD_FOREIGN_KEY:
                sqls.add(alter + "ADD " + getForeignKeySQL(atq.getConstraintName(), atq.getFKLocalColumns(), atq.getFKMasterTableName(),
                        atq.getFKReferenceColumns(), atq.getFKConstraint()));
                break;
            case AlterTableQuery.DELETE_FOREIGN_KEY:
                sqls.add(alter + (mysql ? "DROP FOREIGN KEY " : "DROP CONSTRAINT ") + name);
                break;
            case AlterTableQuery.DELETE_UNIQUE_KEY:
            case AlterTableQuery.DELETE_PRIMARY_KEY:
                sqls.add(alter + (mysql ? "DROP INDEX " : "DROP CONSTRAINT ") + name);
                break;
            case AlterTableQuery.ADD_PRIMARY_KEY:
                sqls.add(alter + "ADD " + getPrimaryKeySQL(atq.getConstraintName(), atq.getPKColumns()));
                break;
            case AlterTableQuery.ADD_INDEX:
                sqls.add("CREATE INDEX " + name + " ON " + quote(atq.getTableName()) + " (" + columns(atq.getIndexColumns()) + ")");
                break;
            case AlterTableQuery.DELETE_INDEX:
                sqls.add("DROP INDEX " + name + (mysql ? " ON " + quote(atq.getTableName()) : ""));
                break;
            default:
                throw new IllegalArgumentException("Unknown operation type " + atq.getOperationType());
        }
        return sqls;
    }

    private static String getDataType(String table, String column) {
        try {
            ColumnDefinition cd = MetaDataUtil.getTableDefinitionByName(table).getColumnDefinitionByName(column);
            return cd == null ? null : cd.getDataType();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The WHERE condition of a criteria; '*' in LIKE is the wildcard.
     */
    public String getCriteriaString(Criteria criteria) throws QueryConstructionException {
        Column column = criteria.getColumn();
        if (column == null) {
            return "(" + getCriteriaString(criteria.getLeftCriteria()) + " " + criteria.getOperator() + " "
                    + getCriteriaString(criteria.getRightCriteria()) + ")";
        }
        String col = quote(column.getTableAlias(), column.getColumnName());
        String type = column.getDefinition() != null ? column.getDefinition().getDataType() : getDataType(column.getTableAlias(), column.getColumnName());
        Object value = criteria.getValue();
        switch (criteria.getComparator()) {
            case QueryConstants.EQUAL:
                return value == null ? col + " IS NULL" : col + " = " + literal(value, type);
            case QueryConstants.NOT_EQUAL:
                return value == null ? col + " IS NOT NULL" : col + " <> " + literal(value, type);
            case QueryConstants.LIKE:
                return col + " LIKE " + literal(String.valueOf(value).replace('*', '%'), "CHAR");
            case QueryConstants.ENDS_WITH:
                return col + " LIKE " + literal("%" + value, "CHAR");
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                Object[] values = Criteria.getValues(value);
                boolean in = criteria.getComparator() == QueryConstants.IN;
                if (values.length == 0) {
                    return in ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(col).append(in ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.length; i++) {
                    sb.append(literal(values[i], type)).append(i < values.length - 1 ? ", " : ")");
                }
                return sb.toString();
            default:
                throw new QueryConstructionException("Unsupported comparator " + criteria.getComparator());
        }
    }

    /**
     * The select list of the query in order: a {table, column} pair for each
     * column, "*" standing for the given columns of the tables, and the Column
     * itself for a count.
     */
    public static List getSelectList(SelectQuery query, Map tableColumns) {
        List tables = query.getTableList();
        List list = new ArrayList();
        for (Iterator it = query.getSelectColumns().iterator(); it.hasNext();) {
            Column column = (Column) it.next();
            if (column.isCount()) {
                list.add(column);
            } else if (column.getColumnName().equals("*")) {
                for (Iterator t = tables.iterator(); t.hasNext();) {
                    String table = (String) t.next();
                    if (column.getTableAlias() == null || column.getTableAlias().equals(table)) {
                        for (Iterator c = ((List) tableColumns.get(table)).iterator(); c.hasNext();) {
                            list.add(new String[]{table, (String) c.next()});
                        }
                    }
                }
            } else {
                list.add(new String[]{column.getTableAlias(), column.getColumnName()});
            }
        }
        return list;
    }

    /**
     * SELECT of a query; the columns of a table in the select list ("*") are the given ones.
     */
    public String getSQLForSelect(SelectQuery query, Map tableColumns) throws QueryConstructionException {
        List tables = query.getTableList();
        StringBuilder sb = new StringBuilder("SELECT ");
        for (Iterator it = getSelectList(query, tableColumns).iterator(); it.hasNext();) {
            Object item = it.next();
            if (item instanceof Column) {
                Column column = (Column) item;
                sb.append("COUNT(" + (column.getColumnName().equals("*") ? "*" : (column.isDistinct() ? "DISTINCT " : "")
                        + quote(column.getTableAlias(), column.getColumnName())) + ")");
            } else {
                sb.append(quote(((String[]) item)[0], ((String[]) item)[1]));
            }
            sb.append(it.hasNext() ? ", " : "");
        }
        sb.append(" FROM ").append(quote((String) tables.get(0)));
        for (Iterator it = query.getJoins().iterator(); it.hasNext();) {
            Join join = (Join) it.next();
            sb.append(join.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ").append(quote(join.getReferencedTableName())).append(" ON ");
            for (int i = 0; i < join.getBaseTableColumns().length; i++) {
                sb.append(i > 0 ? " AND " : "").append(quote(join.getBaseTableName(), join.getBaseTableColumns()[i])).append(" = ")
                        .append(quote(join.getReferencedTableName(), join.getReferencedTableColumns()[i]));
            }
        }
        if (query.getCriteria() != null) {
            sb.append(" WHERE ").append(getCriteriaString(query.getCriteria()));
        }
        for (int i = 0; i < query.getSortColumns().size(); i++) {
            SortColumn sort = (SortColumn) query.getSortColumns().get(i);
            sb.append(i == 0 ? " ORDER BY " : ", ").append(quote(sort.getColumn().getTableAlias(), sort.getColumn().getColumnName()))
                    .append(sort.isAscending() ? " ASC" : " DESC");
        }
        return sb.toString();
    }

    /**
     * INSERT of the given column values (Column to value).
     */
    public String getSQLForInsert(String tableName, Map values) {
        StringBuilder names = new StringBuilder();
        StringBuilder literals = new StringBuilder();
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Column column = (Column) e.getKey();
            String type = column.getDefinition() != null ? column.getDefinition().getDataType() : getDataType(tableName, column.getColumnName());
            names.append(quote(column.getColumnName())).append(it.hasNext() ? ", " : "");
            literals.append(literal(e.getValue(), type)).append(it.hasNext() ? ", " : "");
        }
        return "INSERT INTO " + quote(tableName) + " (" + names + ") VALUES (" + literals + ")";
    }

    /**
     * UPDATE of the given columns (name to value) of the rows that match.
     */
    public String getSQLForUpdate(String tableName, Map values, Criteria criteria) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder("UPDATE ").append(quote(tableName)).append(" SET ");
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String column = (String) e.getKey();
            sb.append(quote(column)).append(" = ").append(literal(e.getValue(), getDataType(tableName, column))).append(it.hasNext() ? ", " : "");
        }
        if (criteria != null) {
            sb.append(" WHERE ").append(getCriteriaString(criteria));
        }
        return sb.toString();
    }

    public String getSQLForDelete(String tableName, Criteria criteria) throws QueryConstructionException {
        return "DELETE FROM " + quote(tableName) + (criteria != null ? " WHERE " + getCriteriaString(criteria) : "");
    }
}
