// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

/**
 * Static access to the one metadata store, which is created on first use from
 * the class named by the system property LocalMetaData (LocalMetaDataInfo by default).
 */
public class MetaDataUtil {

    private static MetaDataInfo info = null;

    private MetaDataUtil() {
    }

    public static synchronized MetaDataInfo getMetaDataInfo() {
        if (info == null) {
            String className = System.getProperty("LocalMetaData", "LocalMetaDataInfo");
            if (className.indexOf('.') < 0) {
                className = MetaDataUtil.class.getPackage().getName() + "." + className;
            }
            try {
                info = (MetaDataInfo) Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to create the metadata store " + className, e);
            }
        }
        return info;
    }

    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        return getMetaDataInfo().getTableDefinitionByName(tableName);
    }

    public static DataDictionary getDataDictionary(String moduleName) throws MetaDataException {
        return getMetaDataInfo().getDataDictionary(moduleName);
    }

    public static void addDataDictionaryConfiguration(DataDictionary dd) throws MetaDataException {
        getMetaDataInfo().addDataDictionaryConfiguration(dd);
    }

    public static void removeDataDictionaryConfiguration(String moduleName) throws MetaDataException {
        getMetaDataInfo().removeDataDictionaryConfiguration(moduleName);
    }

    public static void addTableDefinition(String moduleName, TableDefinition td) throws MetaDataException {
        getMetaDataInfo().addTableDefinition(moduleName, td);
    }

    public static void removeTableDefinition(String tableName) throws MetaDataException {
        getMetaDataInfo().removeTableDefinition(tableName);
    }

    public static void alterTableDefinition(AlterTableQuery atq) throws MetaDataException {
        getMetaDataInfo().alterTableDefinition(atq);
    }

    public static void validateAlterTableQuery(AlterTableQuery atq) throws MetaDataException {
        getMetaDataInfo().validateAlterTableQuery(atq);
    }

    public static DataDictionary loadDataDictionary(URL url, boolean replace) throws MetaDataException {
        return getMetaDataInfo().loadDataDictionary(url, replace);
    }

    public static List getReferringForeignKeyDefinitions(String tableName) throws MetaDataException {
        return getMetaDataInfo().getReferringForeignKeyDefinitions(tableName);
    }

    public static List getReferringForeignKeyDefinitions(String tableName, String columnName) throws MetaDataException {
        return getMetaDataInfo().getReferringForeignKeyDefinitions(tableName, columnName);
    }

    public static String getModuleNameOfTable(String tableName) throws MetaDataException {
        return getMetaDataInfo().getModuleNameOfTable(tableName);
    }

    /**
     * The TABLE_ID of the table: from the cache, else from TableDetails (a table that a
     * migration inserted there by SQL).
     */
    public static Object getTableID(String tableName) throws DataAccessException {
        Object id = getMetaDataInfo().getTableID(tableName);
        return (id != null) ? id : getID("TableDetails", "TABLE_ID", new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
    }

    public static String getTableName(Object tableID) {
        return getMetaDataInfo().getTableName(tableID);
    }

    /**
     * The COLUMN_ID of the column: from the cache, else from ColumnDetails.
     */
    public static Object getColumnID(String tableName, String columnName) throws DataAccessException {
        Object id = getMetaDataInfo().getColumnID(tableName, columnName);
        if (id == null) {
            Object tableID = getTableID(tableName);
            if (tableID != null) {
                id = getID("ColumnDetails", "COLUMN_ID", new Criteria(new Column("ColumnDetails", "TABLE_ID"), tableID, QueryConstants.EQUAL)
                        .and(new Criteria(new Column("ColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL)));
            }
        }
        return id;
    }

    private static Object getID(String tableName, String idColumn, Criteria criteria) throws DataAccessException {
        Row row = DataAccess.get(tableName, criteria).getRow(tableName);
        return (row == null) ? null : row.get(idColumn);
    }

    public static Object getConstraintID(String constraintName) {
        return getMetaDataInfo().getConstraintID(constraintName);
    }

    public static String getConstraintName(Object constraintID) {
        return getMetaDataInfo().getConstraintName(constraintID);
    }

    public static void updateCache(DataObject dataObject) throws DataAccessException {
        getMetaDataInfo().updateCache(dataObject);
    }

    /**
     * Converts a value given as text (in an XML file or a meta table) to the
     * Java type of the data type.
     */
    public static Object convert(String value, String dataType) {
        if (value == null) {
            return null;
        }
        String type = dataType.toUpperCase();
        String v = value.trim();
        if (type.equals("INTEGER") || type.equals("TINYINT")) {
            return Integer.valueOf(new BigDecimal(v).intValue());
        } else if (type.equals("BIGINT")) {
            return Long.valueOf(new BigDecimal(v).longValue());
        } else if (type.equals("BOOLEAN")) {
            return Boolean.valueOf(v.equalsIgnoreCase("true") || v.equals("1"));
        } else if (type.equals("FLOAT")) {
            return Float.valueOf(v);
        } else if (type.equals("DOUBLE")) {
            return Double.valueOf(v);
        } else if (type.equals("DATE")) {
            return v.length() > 10 ? new Date(Timestamp.valueOf(v).getTime()) : Date.valueOf(v);
        } else if (type.equals("DATETIME") || type.equals("TIMESTAMP")) {
            return v.length() == 10 ? new Timestamp(Date.valueOf(v).getTime()) : Timestamp.valueOf(v);
        } else if (type.equals("BLOB") || type.equals("SBLOB") || type.equals("VARBINARY")) {
            return value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        return value;
    }
}
