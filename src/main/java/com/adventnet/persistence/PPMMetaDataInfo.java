/*
 * Routes each metadata operation either to the storage this object inherits from LocalMetaDataInfo
 * or to a separate static LocalMetaDataInfo held in oldMetaData, choosing by the static flag
 * isPPMdd. Writes, removals, loads, ID mappings and cache updates go to exactly one store, with no
 * fallback. Several lookups ask the inherited store first and then fall back to oldMetaData when
 * the answer is null, empty or a MetaDataException. The flag is static and shared, so switching it
 * redirects every instance at once. Data written under one setting is only visible under the other
 * through those fallback lookups.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.LocalMetaDataInfo;
import com.adventnet.db.persistence.metadata.util.MetaDataInfo;
import com.adventnet.ds.query.AlterTableQuery;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class which is similar to LocalMetaDataInfo and which internally uses ppmMetadata and oldMetadata.
 *
 */
public class PPMMetaDataInfo extends LocalMetaDataInfo {

  /**
   * Second store, built once in the static block and shared by every instance; while isPPMdd is
   * false it receives all writes and answers most reads.
   */
  private static MetaDataInfo oldMetaData = null;
  private static final String PPMMETADATA = "ppmMetaData";
  private static final String OLDMETADATA = "oldMetaData";

  private static final Logger OUT = Logger.getLogger(PPMMetaDataInfo.class.getName());

  /**
   * Defaults to false, so calls go to oldMetaData until usePPMMetaData(true) is called; because
   * the field is static, changing it affects all instances.
   */
  public static boolean isPPMdd = false;
  public static void usePPMMetaData(boolean flag) {
    isPPMdd = flag;
  }

  /**
   * Used only to label log messages with the store currently selected.
   */
  private static String getCurrentMetaDataName() {
    return isPPMdd ? PPMMETADATA : OLDMETADATA;
  }

  static {
    // A construction failure is logged at SEVERE and not rethrown, so class loading still
    // completes.
    try {
      oldMetaData = new LocalMetaDataInfo();
      OUT.log(Level.INFO, "PPMMetaDataInfo initialized");
    }catch(Exception exc) {
      OUT.log(Level.SEVERE, "Exception occured while initializing LocalMetaDataInfo");
    }
  }

  @Override
  public void addDataDictionaryConfiguration(DataDictionary dd) throws MetaDataException {
    OUT.log(Level.FINE, "DD configuration addeding in "+getCurrentMetaDataName());
    // Mutations reach only the selected store: a module added while the flag is false is absent
    // from the inherited store after the flag is switched on.
    if (isPPMdd) {
      super.addDataDictionaryConfiguration(dd);
    }
    else {
      oldMetaData.addDataDictionaryConfiguration(dd);
    }
  }

  @Override
  public Set getAllModuleNames() {
    if (isPPMdd) {
      return super.getAllModuleNames();
    }
    return oldMetaData.getAllModuleNames();
  }

  @Override
  public void addTableDefinition(String moduleName, TableDefinition td)
      throws MetaDataException {
    OUT.log(Level.FINE, "TableDefinition addedd in {0}", getCurrentMetaDataName());
    if (isPPMdd) {
      super.addTableDefinition(moduleName, td);
    }
    else {
      oldMetaData.addTableDefinition(moduleName, td);
    }
  }

  @Override
  public void alterTableDefinition(AlterTableQuery alterTableQuery)
      throws MetaDataException {
    OUT.log(Level.FINE, "alterTableDefinition called in {0}", getCurrentMetaDataName());
    if (isPPMdd) {
      super.alterTableDefinition(alterTableQuery);
    }
    else {
      oldMetaData.alterTableDefinition(alterTableQuery);
    }
  }

  @Override
  public Enumeration getAllTableDefinitions() throws MetaDataException {
    OUT.log(Level.FINE, "getAllTableDefinitions called in {0}", getCurrentMetaDataName());
    if (isPPMdd) {
      return super.getAllTableDefinitions();
    }
    return oldMetaData.getAllTableDefinitions();
  }

  @Override
  public List getTableDefinitions() throws MetaDataException {
    OUT.log(Level.FINE, "getTableDefinitions called in {0}", getCurrentMetaDataName());
    if (isPPMdd) {
      return super.getTableDefinitions();
    }
    return oldMetaData.getTableDefinitions();
  }

  @Override
  public TableDefinition getTableDefinitionByName(String name)
      throws MetaDataException {
    OUT.log(Level.FINE, "getTableDefinitionByName called :: {0}", name);
    // With the flag on, the inherited store is asked first and a null answer falls through to
    // oldMetaData; with the flag off only oldMetaData is asked. For example, a table added while
    // the flag was false is still found after switching to true, via the fallback.
    TableDefinition td = null;
    if (isPPMdd) {
      td=  super.getTableDefinitionByName(name);
    }
    if (td == null) {
      td=  oldMetaData.getTableDefinitionByName(name);
    }
    return td;
  }

  @Override
  public ForeignKeyDefinition getForeignKeyDefinitionByName(String name)
      throws MetaDataException {
    OUT.log(Level.FINE, "getTableDefinitionByName called in");
    // Unlike the other lookups, the inherited store is consulted whatever the flag says;
    // oldMetaData is asked only when that returns null.
    ForeignKeyDefinition fkDef = super.getForeignKeyDefinitionByName(name);
    return fkDef != null ? fkDef : oldMetaData.getForeignKeyDefinitionByName(name);
  }

  @Override
  public DataDictionary getDataDictionary(String moduleName)
      throws MetaDataException {
    // Null start means that with the flag off, the result always comes from oldMetaData.
    DataDictionary dd = null;
    if (isPPMdd) {
      dd = super.getDataDictionary(moduleName);
    }
    return dd != null ? dd : oldMetaData.getDataDictionary(moduleName);

  }

  @Override
  public List getAllRelatedTableDefinitions(String tableName)
      throws MetaDataException {
    if (isPPMdd) {
      return super.getAllRelatedTableDefinitions(tableName);
    }
    return oldMetaData.getAllRelatedTableDefinitions(tableName);
  }

  @Override
  public List getForeignKeys(String tableName, String columnName)
      throws MetaDataException {
    if (isPPMdd) {
      return super.getForeignKeys(tableName, columnName);
    }
    return oldMetaData.getForeignKeys(tableName, columnName);
  }

  @Override
  public String getDefinedTableName(String tableName) throws MetaDataException {
    String TN = "";
    // The flag is not checked here: the inherited store is tried first, and a MetaDataException
    // from it, such as an unknown table, triggers the oldMetaData lookup. An exception from
    // oldMetaData propagates to the caller.
    try {
      TN = super.getDefinedTableName(tableName);
      OUT.log(Level.FINE, "getDefinedTableName from PPMMetadata");
     }
     catch(MetaDataException mde) {
       TN = oldMetaData.getDefinedTableName(tableName);
       OUT.log(Level.FINE, "getDefinedTableName from oldMetadata");
     }
    return TN;
  }

  @Override
  public String getDefinedColumnName(String tableName, String colName) throws MetaDataException {
    String CN = "";
    // Same try-then-fallback order as getDefinedTableName, applied to column names.
    try {
      CN = super.getDefinedColumnName(tableName, colName);
      OUT.log(Level.FINE, "getDefinedTableName from PPMMetadata");
    }
    catch(MetaDataException mde) {
      CN = oldMetaData.getDefinedColumnName(tableName, colName);
      OUT.log(Level.FINE, "getDefinedTableName from oldMetadata");
    }
    return CN;
  }

  @Override
  public String getModuleNameOfTable(String tableName) {
    String moduleName = null;
    if (isPPMdd) {
      moduleName = super.getModuleNameOfTable(tableName);
    }
    // A MetaDataException raised by oldMetaData becomes a null return, since this method declares
    // no checked exception.
    try {
      return moduleName != null ? moduleName :oldMetaData.getModuleNameOfTable(tableName);
    }catch(MetaDataException mde) {return null;}
  }

  @Override
  public void removeDataDictionaryConfiguration(String moduleName)
      throws MetaDataException {
    if (isPPMdd) {
      super.removeDataDictionaryConfiguration(moduleName);
    }
    else {
      oldMetaData.removeDataDictionaryConfiguration(moduleName);
    }
  }

  @Override
  public void removeTableDefinition(String tableName) throws MetaDataException {
    if (isPPMdd) {
      super.removeTableDefinition(tableName);
    }
    else {
      oldMetaData.removeTableDefinition(tableName);
    }
  }

  @Override
  public List getReferringForeignKeyDefinitions(String primaryTableName) {
    if (isPPMdd) {
      return super.getReferringForeignKeyDefinitions(primaryTableName);
    }
    // This overload declares no checked exception, so a MetaDataException from oldMetaData is
    // printed and null is returned. With the flag on there is no fallback.
    try {
      return oldMetaData.getReferringForeignKeyDefinitions(primaryTableName);
    }catch(MetaDataException mde) {
      mde.printStackTrace();
      return null;
    }
  }

  @Override
  public List getReferringForeignKeyDefinitions(String primaryTableName,
                                                String primaryColumn) throws MetaDataException {
    if (isPPMdd) {
      OUT.log(Level.FINE, "getReferringForeignKeyDefinitions from ppmMetadata");
      return super.getReferringForeignKeyDefinitions(primaryTableName, primaryColumn);
    }
    OUT.log(Level.FINE, "getReferringForeignKeyDefinitions from oldMetadata");
    return oldMetaData.getReferringForeignKeyDefinitions(primaryTableName,
                                                         primaryColumn);
  }

  @Override
  public List getReferringTableNames(String primaryTableName) {
    // The empty placeholder ensures that with the flag off the check below always asks
    // oldMetaData. With the flag on, a null or empty list from the inherited store also falls
    // back, so an empty result from it is never returned as is.
    List retList = new ArrayList();
    if (isPPMdd) {
      retList = super.getReferringTableNames(primaryTableName);
    }
    return retList == null || retList.isEmpty() ? oldMetaData.getReferringTableNames(primaryTableName) : retList;
  }

  @Override
  public void dump() {
    // Any exception from either store's dump is printed and swallowed.
    try {
      if (isPPMdd) {
        super.dump();
      }
      else {
        oldMetaData.dump();
      }
    }catch(Exception e) {e.printStackTrace();}
  }

  @Override
  public DataDictionary loadDataDictionary(URL ddURL) throws MetaDataException {
    if (isPPMdd) {
      return super.loadDataDictionary(ddURL);
    }
    return oldMetaData.loadDataDictionary(ddURL);
  }

  @Override
  public DataDictionary loadDataDictionary(URL ddURL, boolean replace)
      throws MetaDataException {
    if (isPPMdd) {
      return super.loadDataDictionary(ddURL, replace);
    }
    return oldMetaData.loadDataDictionary(ddURL, replace);
  }

  @Override
  public DataDictionary loadDataDictionary(URL ddURL, boolean replace,
                                           String dbName) throws MetaDataException {
    if (isPPMdd) {
      return super.loadDataDictionary(ddURL, replace, dbName);
    }
    return oldMetaData.loadDataDictionary(ddURL, replace, dbName);
  }

  @Override
  public String[] getAllDataDictionarNames() throws MetaDataException {
    if (isPPMdd) {
      return super.getAllDataDictionarNames();
    }
    return oldMetaData.getAllDataDictionarNames();
  }

  @Override
  public Object getTableID(String tableName) {
    if (isPPMdd) {
      return super.getTableID(tableName);
    }
    return oldMetaData.getTableID(tableName);
  }

  @Override
  public String getTableName(Object tableId) {
    // Unlike getColumnName and the other ID lookups below, a name missing from the inherited store
    // is retried in oldMetaData.
    String tabName = null;
    if (isPPMdd) {
      tabName = super.getTableName(tableId);
    }
    return tabName != null ? tabName : oldMetaData.getTableName(tableId);
  }

  @Override
  public String getColumnName(Object columnId) {
    if (isPPMdd) {
      return super.getColumnName(columnId);
    }
    return oldMetaData.getColumnName(columnId);
  }

  @Override
  public Object getColumnID(String tablename, String columnName) {
    if (isPPMdd) {
      return super.getColumnID(tablename, columnName);
    }
    return oldMetaData.getColumnID(tablename, columnName);
  }

  @Override
  public Object getConstraintID(String constraintName) {
    if (isPPMdd) {
      return super.getConstraintID(constraintName);
    }
    return oldMetaData.getConstraintID(constraintName);
  }

  @Override
  public String getConstraintName(Object id) {
    if (isPPMdd) {
      return super.getConstraintName(id);
    }
    return oldMetaData.getConstraintName(id);
  }
  
  @Override
	public void validateTableDefinition(TableDefinition td) throws MetaDataException
	{		
		OUT.log(Level.FINE, "Validate method");
		// With the flag on, any exception from validation is logged at FINE and dropped, so the
		// definition is not rejected. With the flag off, the oldMetaData exception reaches the
		// caller.
		if (isPPMdd) {
		    try
		    {
		       super.validateTableDefinition(td);
		       OUT.log(Level.FINE, "PPMMD_Validate method");
		    }
		    catch(Exception mde) {
		    	OUT.log(Level.FINE, "Exception ignored in PPMetadata during TableDefinition validation");
		    }
		    
		}
		else
		{
			oldMetaData.validateTableDefinition(td);						
		}
	}


  @Override
  public void updateCache(DataObject dataObject) throws DataAccessException {
    OUT.log(Level.FINE, "PPMMetaData updateCache called");
    // The cache of only the selected store is updated; the other store keeps its previous
    // contents.
    if (isPPMdd) {
      super.updateCache(dataObject);
    }
    else
      oldMetaData.updateCache(dataObject);
  }

  @Override
  public void setLoaded(boolean flag) {
    // Each store keeps its own loaded state, so isLoaded reports only the store selected at the
    // time of the call.
    if (isPPMdd) {
      super.setLoaded(flag);
    }
    else {
      oldMetaData.setLoaded(flag);
    }

  }
  @Override
  public boolean isLoaded() {
   if (isPPMdd) {
     return super.isLoaded();
   }
   return oldMetaData.isLoaded();
  }

  @Override
  public void validateAlterTableQuery(AlterTableQuery alterTableQuery) throws MetaDataException {
    // Validation uses the selected store's definitions only, with no fallback; exceptions from
    // either store propagate.
    if (isPPMdd) {
      super.validateAlterTableQuery(alterTableQuery);
    }
    else {
      oldMetaData.validateAlterTableQuery(alterTableQuery);
    }

  }
}
