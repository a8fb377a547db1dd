// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

/**
 * A store of the data dictionaries, their table definitions and the ids that
 * the meta tables give to tables, columns and constraints.
 */
public interface MetaDataInfo {

    public void addDataDictionaryConfiguration(DataDictionary dd) throws MetaDataException;

    public Set getAllModuleNames();

    public void addTableDefinition(String moduleName, TableDefinition td) throws MetaDataException;

    public void alterTableDefinition(AlterTableQuery alterTableQuery) throws MetaDataException;

    public Enumeration getAllTableDefinitions() throws MetaDataException;

    public List getTableDefinitions() throws MetaDataException;

    public TableDefinition getTableDefinitionByName(String name) throws MetaDataException;

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) throws MetaDataException;

    public DataDictionary getDataDictionary(String moduleName) throws MetaDataException;

    public List getAllRelatedTableDefinitions(String tableName) throws MetaDataException;

    public List getForeignKeys(String tableName, String columnName) throws MetaDataException;

    public String getDefinedTableName(String tableName) throws MetaDataException;

    public String getDefinedColumnName(String tableName, String colName) throws MetaDataException;

    public String getModuleNameOfTable(String tableName) throws MetaDataException;

    public void removeDataDictionaryConfiguration(String moduleName) throws MetaDataException;

    public void removeTableDefinition(String tableName) throws MetaDataException;

    public List getReferringForeignKeyDefinitions(String primaryTableName) throws MetaDataException;

    public List getReferringForeignKeyDefinitions(String primaryTableName, String primaryColumn) throws MetaDataException;

    public List getReferringTableNames(String primaryTableName);

    public void dump();

    public DataDictionary loadDataDictionary(URL ddURL) throws MetaDataException;

    public DataDictionary loadDataDictionary(URL ddURL, boolean replace) throws MetaDataException;

    public DataDictionary loadDataDictionary(URL ddURL, boolean replace, String dbName) throws MetaDataException;

    public String[] getAllDataDictionarNames() throws MetaDataException;

    public Object getTableID(String tableName);

    public String getTableName(Object tableId);

    public String getColumnName(Object columnId);

    public Object getColumnID(String tableName, String columnName);

    public Object getConstraintID(String constraintName);

    public String getConstraintName(Object constraintId);

    public void validateTableDefinition(TableDefinition td) throws MetaDataException;

    /**
     * Records the ids of the TableDetails, ColumnDetails and ConstraintDefinition rows of the DataObject.
     */
    public void updateCache(DataObject dataObject) throws DataAccessException;

    public void setLoaded(boolean flag);

    public boolean isLoaded();

    public void validateAlterTableQuery(AlterTableQuery alterTableQuery) throws MetaDataException;
}
