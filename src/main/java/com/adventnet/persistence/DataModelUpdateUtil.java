/*
 * Compares a newly parsed data dictionary with the one already loaded and turns each difference
 * into schema operations: AlterTableQuery objects, TableDefinitions to create and table names to
 * drop. Each operation is filed into an array of lists indexed by change kind, and a mirror array
 * holds the operation that undoes it. generateChangesForDD walks old tables, then new tables, and
 * hands each common table to the UK, index, PK, FK and column comparers. Those comparers share the
 * static droppedConstraint list, so constraints already queued for drop are skipped.
 * applyDDChanges then runs the buckets in a fixed order inside a listener's pre and post hooks,
 * routing execution through executeQueryInAllDS, which applies an operation to each matching data
 * source and, on failure, replays the revert on the sources already done.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.MetaDataEntityResolver;
import com.adventnet.db.persistence.metadata.MetaDataErrorHandler;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.parser.PPMDataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * All members are static. The alter and revert arrays passed in are the only per-call state, while
 * droppedConstraint, the cached RelationalAPI, the data-source list and map, and the handler maps
 * are shared by every caller in the JVM.
 */
public class DataModelUpdateUtil
{
	/**
	 * Each change-kind constant is an index into the alter and revert list arrays. Their numeric
	 * order, from delete foreign key through delete column, is also the order in which
	 * generateChangesForDD flattens the buckets and applyDDChanges executes them. A new kind
	 * therefore needs renumbering and matching changes in both methods and in
	 * TOTAL_DD_CHANGE_TYPES.
	 */
	public static final int DELETE_FK = 0;
	public static final int DELETE_UK = 1;
	public static final int DELETE_PK = 2;
	public static final int DELETE_IDX = 3;
	public static final int ADD_COLUMN = 4;
	public static final int MODIFY_COLUMN = 5;
	public static final int ADD_IDX = 6;
	public static final int ADD_PK = 7;
	public static final int ADD_UK = 8;
	public static final int CREATE_TABLE = 9;
	public static final int ADD_FK = 10;
	public static final int DROP_TABLE = 11;
	public static final int DELETE_COLUMN = 12;
	
	/**
	 * Length of every alter and revert array. It has to stay one above the highest change-kind
	 * constant, because getListFromArray indexes the array directly and a larger constant would
	 * fall outside it.
	 */
	public static final int TOTAL_DD_CHANGE_TYPES = 13;
	
	/**
	 * Keyed by data dictionary name; getChangesForDDName returns the stored array of change lists,
	 * or null when nothing is stored under that name.
	 */
	private static HashMap ddNameVsChanges = new HashMap( 2 );
	/**
	 * Maps a data dictionary name to its DDUpdator. getHandlerForDD reaches it through
	 * ddFileNameVsddName, so both entries must exist for a handler to be found.
	 */
	private static HashMap ddNameVsHandler = new HashMap(2);
	/**
	 * Maps a data dictionary file name to the dictionary name; it is the first step of both
	 * getHandlerForDD and getDDNameForDDFileName.
	 */
	private static HashMap ddFileNameVsddName = new HashMap(2);
	
    private static Logger logger = Logger.getLogger(DataModelUpdateUtil.class.getName()); 
	
	/**
	 * For each old data type in upper case, lists the data types that a column holding non-null
	 * values may be switched to; validateAlterTableQuery rejects any other change on a non-empty
	 * column. INTEGER may widen to BIGINT, FLOAT or DOUBLE, but BIGINT lists only DOUBLE, so
	 * BIGINT back to INTEGER is refused once the column has data.
	 */
	public static Map < String, List < String> > convertableDataTypes =
		new HashMap < String, List < String >> ();
	
	/**
	 * Keys of constraints already queued for drop during the current generation run. FK and PK
	 * entries are constraint names, while UK entries are the table name followed by the column
	 * list's string form, so each check has to build the key in the matching format.
	 */
	private static List<String> droppedConstraint = new ArrayList<String>();
	
	/**
	 * Entries are "Table.COLUMN" strings. When the new definition of such a column has no allowed
	 * values, alterColumns keeps the old allowed values instead of treating the absence as a
	 * removal, so that alone produces no MODIFY_COLUMN.
	 */
	public static HashSet<String> wrongAVs = new HashSet<String>();
	/**
	 * Uses the same "Table.COLUMN" keys as wrongAVs, applied to default values: a null new default
	 * on a listed column is replaced by the old default before the comparison.
	 */
	public static HashSet<String> wrongDefVals = new HashSet<String>();
	
	/**
	 * Builds the conversion table once, at class load. BIGINT and FLOAT share one list instance,
	 * so adding a target to either entry adds it to both.
	 */
	static
	{
		List<String> list = new ArrayList<String>();
		
		list.add("BIGINT");
		list.add("FLOAT");
		list.add("DOUBLE");	
		convertableDataTypes.put("INTEGER", list);
		
		list = new ArrayList<String>();
		list.add("DOUBLE");
		
		convertableDataTypes.put("BIGINT", list);	
		convertableDataTypes.put("FLOAT", list);
		
		list = new ArrayList<String>();
		list.add("VARBINARY");
		list.add("BLOB");	
		list.add("NCHAR");	
		convertableDataTypes.put("CHAR", list);
		
		list = new ArrayList<String>();
		list.add("BLOB");
		
		convertableDataTypes.put("VARBINARY", list);	
		
		list = new ArrayList<String>();
		list.add("DATETIME");	
		list.add("TIMESTAMP");
		
		convertableDataTypes.put("DATE", list);
		
		list = new ArrayList<String>();
		list.add("TIMESTAMP");
		
		convertableDataTypes.put("DATETIME", list);	
		
		list = new ArrayList<String>();
		list.add("DATETIME");
		
		convertableDataTypes.put("TIMESTAMP", list);	
	}
	
	
	/**
	 * Parses a data dictionary from a URL in one of two ways. A URL whose file ends in
	 * dd-files.xml is read as a list of ConfFile rows, each naming a dictionary file relative to
	 * that list's directory. Every .xml entry is parsed in row order, and each parse receives the
	 * dictionary built so far, so the entries accumulate into one result. Any other URL is parsed
	 * as a single dictionary. With no .xml entries the result is null.
	 */
	public static DataDictionary getDataDictionary(URL ddURL) throws Exception
	{
		DataDictionary dataDictionary = null;
		Document document = null;
		PPMDataDictionaryParser ddParser = null;
		if (ddURL.getFile().endsWith("dd-files.xml")) 
		{
			DataObject ddFilesDO = Xml2DoConverter.transform(ddURL);
			Iterator iterator = ddFilesDO.getRows("ConfFile");
			String ddFilePath = ddURL.getPath();
			// The module directory is everything before the last slash of the list's path. For
			// /app/conf/dd-files.xml it is /app/conf, so an entry x/dd.xml resolves to
			// /app/conf/x/dd.xml.
			String moduleDir = ddFilePath.substring(0,	ddFilePath.lastIndexOf("/"));
			while (iterator.hasNext()) 
			{
				Row row = (Row) iterator.next();
				String urlStr = (String) row.get("URL");
				urlStr = moduleDir + "/" + urlStr;
				URL tempUrl = new File(urlStr).toURL();
				// Entries that do not end in .xml are skipped without error.
				if (tempUrl.getFile().endsWith(".xml")) 
				{
					document = getDocumentForDD(tempUrl);
					ddParser = new PPMDataDictionaryParser(document, tempUrl.getFile());
					// On the first entry the accumulated dictionary is still null; each later
					// entry is parsed on top of the previous result.
					ddParser.parseDocument(dataDictionary);
					dataDictionary = ddParser.getDataDictionary();
				}
			}
		} 
		else 
		{		
			// Opening and closing the stream makes an unreachable URL raise its IOException here,
			// before a parser is built.
			ddURL.openStream().close();
			document = getDocumentForDD(ddURL);
			ddParser = new PPMDataDictionaryParser(document, ddURL.toString());
			ddParser.parseDocument();
			dataDictionary = ddParser.getDataDictionary();
		}
		return dataDictionary;
	}
	
	/**
	 * Sets the tier-type system property to BE only when it is unset, so a value chosen by the
	 * caller wins. It then loads each dictionary through MetaDataUtil in array order.
	 */
	public static void initializePersistenceWithDDs(URL [] ddURLs) throws Exception
	{
		if (System.getProperty("tier-type") == null) 
		{
			System.setProperty("tier-type", "BE");
		}
		for (int i = 0; i < ddURLs.length; i++) 
		{
			URL ddUrl = ddURLs[i];
			MetaDataUtil.loadDataDictionary(ddUrl, false);		
		}
	}
	
	/**
	 * Fills the alter and revert arrays for one table that exists in both dictionaries. alterPK
	 * runs before alterColumns and marks a replaced PK as dropped. When a PK column is then
	 * modified, handleColumnIfConstraint finds that mark and does not queue the same PK drop a
	 * second time.
	 */
	public static void generateChangesForTD(TableDefinition newtabdef, TableDefinition oldtabdef, List[] alterQueries,
										List[] revertQueries) throws Exception
	{
		alterUKS(alterQueries, revertQueries, oldtabdef,newtabdef);
		alterIDXS(alterQueries, revertQueries, oldtabdef,newtabdef);
		alterPK(alterQueries, revertQueries, oldtabdef,newtabdef);
		alterFKS(alterQueries, revertQueries, oldtabdef,newtabdef);
		alterColumns(alterQueries, revertQueries, oldtabdef,newtabdef);
		logger.log(Level.INFO,"Modify Column List :: "+alterQueries);
	}
	
	/**
	 * Returns the alter operations as one flat list, concatenated bucket by bucket in execution
	 * order; the revert array is built but not returned. Both dictionaries must be non-null,
	 * otherwise IllegalArgumentException is thrown.
	 */
	public static List generateChangesForDD(DataDictionary newDD, DataDictionary existingDD) throws Exception
	{
		if(newDD != null && existingDD != null)
		{
			List datadicChanges = new ArrayList();
			// Slots start as null and are created lazily by getListFromArray, so a bucket with no
			// changes adds nothing to the result.
			List[] alterQueries = new ArrayList[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
			List[] revertQueries = new ArrayList[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
			generateChangesForDD( newDD, existingDD, alterQueries, revertQueries );
	
			datadicChanges.addAll(getListFromArray(alterQueries, DELETE_FK));
			datadicChanges.addAll(getListFromArray(alterQueries, DELETE_UK));
			datadicChanges.addAll(getListFromArray(alterQueries, DELETE_PK));
			datadicChanges.addAll(getListFromArray(alterQueries, DELETE_IDX));
			datadicChanges.addAll(getListFromArray(alterQueries, ADD_COLUMN));
			datadicChanges.addAll(getListFromArray(alterQueries, MODIFY_COLUMN));
			datadicChanges.addAll(getListFromArray(alterQueries, ADD_IDX));
			datadicChanges.addAll(getListFromArray(alterQueries, ADD_PK));
			datadicChanges.addAll(getListFromArray(alterQueries, ADD_UK));
			datadicChanges.addAll(getListFromArray(alterQueries, CREATE_TABLE));
			datadicChanges.addAll(getListFromArray(alterQueries, ADD_FK));
			datadicChanges.addAll(getListFromArray(alterQueries, DROP_TABLE));
			datadicChanges.addAll(getListFromArray(alterQueries, DELETE_COLUMN));
			return datadicChanges;
		}
		else
		{
			throw new IllegalArgumentException("New DataDictionary or Existing DataDictionary is Null");
		}
	}
	
	/**
	 * Looks up the loaded dictionary of the same name through MetaDataUtil before the
	 * four-argument overload hands newDD to MetaDataUtil.addDataDictionaryConfiguration. When that
	 * lookup gives null, the result is false.
	 */
	public static boolean generateChangesForDD(DataDictionary newDD, List[] alterQueries, List[] revertQueries)throws Exception
	{
		String ddName = newDD.getName();
		DataDictionary existingDD = MetaDataUtil.getDataDictionary(ddName);
		return generateChangesForDD( newDD, existingDD, alterQueries, revertQueries );
	}
	
	/**
	 * Core comparison. It clears droppedConstraint, hands newDD to MetaDataUtil with
	 * PPMMetaDataInfo.isPPMdd raised only for that call, and checks that both dictionaries share a
	 * name. Each old table missing from newDD is queued for DROP_TABLE after its FKs are queued
	 * for drop, each table present in both is compared by generateChangesForTD, and each new table
	 * missing from the old dictionary is queued for CREATE_TABLE. Returns false with nothing
	 * queued when existingDD is null, and true otherwise.
	 */
	public static boolean generateChangesForDD( DataDictionary newDD, DataDictionary existingDD, List[] alterQueries, List[] revertQueries)
		throws Exception
	{
		// Marks left from an earlier run would suppress drops of constraints with the same names,
		// so the list starts empty each time.
		droppedConstraint.clear();
		PPMMetaDataInfo.isPPMdd = true;
		logger.log(Level.INFO, "Adding Entry in MetaDataUtil :: for latest DD ["+newDD.getName()+"]");
		MetaDataUtil.addDataDictionaryConfiguration(newDD);
		PPMMetaDataInfo.isPPMdd = false;
		
		String moduleName = newDD.getName();
		logger.log(Level.INFO, "Going to GenerateChanges For DD :: "+moduleName);	
		if(existingDD != null )
		{
			// A name mismatch throws before anything is queued.
			if(!moduleName.equals(existingDD.getName()))
			{
				throw new IllegalArgumentException("Not a valid dataDictionary. New DD's name ["+
						moduleName+"] differs from oldDD's name ["+existingDD.getName()+"]");
			}
			
			// Get all the old tabledefs as list
			List existingTables = existingDD.getTableDefinitions();
	
			// Iterate over the each table to find the corresponding tabledef in the new DD
			
			Iterator oldTbIterator = existingTables.iterator();
			
			// Old tables are visited first, so drops and per-table diffs are queued before the
			// creation of new tables is considered.
			while(oldTbIterator.hasNext())
			{
				TableDefinition oldtabdef = (TableDefinition)oldTbIterator.next();
				String tableName = oldtabdef.getTableName();
				logger.log(Level.INFO, "Processing the tableName :: "+ tableName);
				
				TableDefinition newtabdef = newDD.getTableDefinitionByName(tableName);
				// A null lookup means the table exists only in the old dictionary.
				if(newtabdef == null)
				{
					logger.log(Level.INFO, "New Tabledef is NULL. Going to drop table {0}",tableName);
					// PIDX tables are not dropped here
					if(!tableName.endsWith("_PIDX"))
					{
						// Removing ForeignKey of this tablename
						List fkList = oldtabdef.getForeignKeyList();
						// FK drops go into DELETE_FK, the first bucket applied, while the table
						// drop sits in DROP_TABLE near the end. The table's constraints are
						// therefore gone well before the table is dropped. An FK already marked
						// for drop is skipped.
						if(fkList != null && fkList.size() > 0)
						{
							for(int i=0;i<fkList.size();i++)
							{
								ForeignKeyDefinition fkDef = (ForeignKeyDefinition)fkList.get(i);
								if(! isConstraintMarkedForDrop(fkDef.getName()) )
								{
									logger.log(Level.INFO, "FK Constraint[{0}] marked for drop for DROP_TABLE {1}",
											new Object[]{fkDef.getName(), tableName});
									getListFromArray(alterQueries,DELETE_FK).add(getATQForDeleteFK(fkDef));
									getListFromArray(revertQueries,ADD_FK).add(getATQForAddFK(fkDef));
								}
								else
								{
									logger.log(Level.INFO, "FK Constraint[{0}] already marked for drop, hence drop FK ignored...",
											fkDef.getName());
								}
							}
						}
						// added moduleName into the tabledef
						oldtabdef.setModuleName(moduleName);
						// Inserting at the front stores the drops in reverse of the old
						// dictionary's table order; dropTables reorders them by TABLE_ORDER
						// anyway.
						getListFromArray(alterQueries,DROP_TABLE).add(0,tableName);
						// The revert keeps the whole old TableDefinition, with its module name set
						// just above, so the DataAccess path of executeQuery can recreate the
						// table through DataAccess.createTable in that module.
						getListFromArray(revertQueries,CREATE_TABLE).add(oldtabdef);
					}
				}
				else
				{
					// Tables present in both dictionaries get a full per-table diff of keys,
					// indexes, FKs and columns.
					generateChangesForTD(newtabdef, oldtabdef, alterQueries, revertQueries);
				}		
			}
	
			// Get all the new tabledefs as list
			List newTables = newDD.getTableDefinitions();
	
			// Iterate over the each table to find the tables missing in the old DD
			Iterator newTbIterator = newTables.iterator();
			// The isPPMdd flag is raised again around the loop over new tables, as it was around
			// addDataDictionaryConfiguration, and lowered afterwards.
			PPMMetaDataInfo.isPPMdd = true;
			while(newTbIterator.hasNext())
			{
				TableDefinition tabdef = (TableDefinition)newTbIterator.next();
				String tableName = tabdef.getTableName();
				if( existingDD != null)
				{
					if( existingDD.getTableDefinitionByName(tableName) == null)
					{
						// The module name goes on the definition because the DataAccess path of
						// executeQuery creates tables with DataAccess.createTable(moduleName,
						// definition). The revert is a drop by table name.
						tabdef.setModuleName(moduleName);
						getListFromArray(alterQueries,CREATE_TABLE).add(tabdef);
						getListFromArray(revertQueries,DROP_TABLE).add(tableName);
					}
				}
			}	
			PPMMetaDataInfo.isPPMdd = false;
		}
		else
		{
			logger.log(Level.INFO, "Retured null changes for this ddurl");
			return false;
		}
		return true;
	}

		/**
		 * Two-step lookup: file name to dictionary name, then dictionary name to handler. Returns
		 * null if either map lacks the key.
		 */
		public static DDUpdator getHandlerForDD(String ddFileName )
		{
			String ddName = (String) ddFileNameVsddName.get( ddFileName );
			return (DDUpdator) ddNameVsHandler.get( ddName );
		}
		public static String getDDNameForDDFileName( String ddFileName )
		{
			return  (String) ddFileNameVsddName.get( ddFileName );
		}
		public static List[] getChangesForDDName( String ddName )
		{
			return (List[]) ddNameVsChanges.get( ddName );
		}
	
		/**
		 * A PK counts as modified when its stored name differs from the first 30 characters of the
		 * new name, or when the two column lists do not each contain the other. A 35-character new
		 * name whose first 30 characters equal the old name is no change, and columns [A, B]
		 * against [B, A] are equal because containment ignores order.
		 */
		private static boolean isPKModified(PrimaryKeyDefinition oldPK, PrimaryKeyDefinition newPK)
		{
			return (!oldPK.getName().equals(newPK.getName().length() <= 30 ? newPK.getName() : newPK.getName().substring(0, 30)) || !oldPK.getColumnList().containsAll(newPK.getColumnList()) || !newPK.getColumnList().containsAll(oldPK.getColumnList()));//the new PK name is compared truncated to 30 characters
		}
		
		/**
		 * Copies the PK columns into a new list for the query and uses the new key's full,
		 * untruncated name as the constraint name.
		 */
		private static AlterTableQuery getATQForAddPK(TableDefinition newDef,PrimaryKeyDefinition newPK)
		{
			AlterTableQuery query =  new AlterTableQueryImpl( newDef.getTableName() , AlterTableQuery.ADD_PRIMARY_KEY);
			query.setConstraintName(newPK.getName());
			List pkCols = new ArrayList();
			for(Iterator iterator = newPK.getColumnList().iterator();iterator.hasNext();)
			{
				pkCols.add(iterator.next());
			}
			query.setPKColumns(pkCols);
			return query;
		}
		/**
		 * Dropping a PK needs only the table and the constraint name.
		 */
		private static AlterTableQuery getATQForDeletePK(TableDefinition oldDef,PrimaryKeyDefinition oldPK)
		{
			AlterTableQuery query =  new AlterTableQueryImpl( oldDef.getTableName() , AlterTableQuery.DELETE_PRIMARY_KEY);
			query.setConstraintName(oldPK.getName());
			return query;
		}
		/**
		 * When the PK has changed and its old name is not yet marked, queues a drop of the old PK
		 * and an add of the new one. The reverts drop the new PK and re-add the old one, and
		 * DELETE_PK runs before ADD_PK in applyDDChanges. The old name is then marked so that
		 * column handling does not queue the same drop again. Both tables are expected to have a
		 * primary key.
		 */
		public static void alterPK(List []ddList, List[] revertQueries, TableDefinition oldTb, TableDefinition newTb)throws Exception
		{
			PrimaryKeyDefinition oldPK = oldTb.getPrimaryKey();
			PrimaryKeyDefinition newPK = newTb.getPrimaryKey();
			
			if(isPKModified(oldPK, newPK) && !isConstraintMarkedForDrop(oldPK.getName()))
			{
				getListFromArray(ddList,DELETE_PK).add(getATQForDeletePK(oldTb, oldPK));
				getListFromArray(revertQueries,ADD_PK).add(getATQForAddPK(oldTb, oldPK));
				getListFromArray(ddList,ADD_PK).add(getATQForAddPK(newTb, newPK));
				getListFromArray(revertQueries,DELETE_PK).add(getATQForDeletePK(newTb, newPK));
				markDroppedConstraint(oldPK.getName());
			}
		}
		/**
		 * Compares columns in two passes. Old columns absent from the new table become
		 * DELETE_COLUMN entries. The remaining columns are compared attribute by attribute into
		 * one MODIFY_COLUMN query and a mirror revert query, which are queued only if something
		 * differs. New columns absent from the old table then become ADD_COLUMN entries, with a
		 * column drop as the revert.
		 */
		public static void alterColumns( List[] ddChanges, List[] revertQueries, TableDefinition oldTbDef, TableDefinition newTbDef)throws Exception
		{
			
			List oldCols = oldTbDef.getColumnList();
			List newCols = newTbDef.getColumnList();
			String oldColName = null;
			String tableName = oldTbDef.getTableName();
			for(Iterator oldColIterator = oldCols.iterator();oldColIterator.hasNext();)
			{
				ColumnDefinition oldColDef = (ColumnDefinition)oldColIterator.next();
				oldColName = oldColDef.getColumnName();
	 
				ColumnDefinition newColDef = newTbDef.getColumnDefinitionByName(oldColName);
				if(newColDef == null)
				{
					// DELETE_COLUMN is the last bucket applied, after every constraint and table
					// change. The revert re-adds the column from its full old definition.
					AlterTableQuery atq = new AlterTableQueryImpl( tableName , oldColName , AlterTableQuery.DELETE_COLUMN);
					getListFromArray(ddChanges,DELETE_COLUMN).add(atq);
					getListFromArray(revertQueries,ADD_COLUMN).add(getATQForAddColumn(oldColDef));
					logger.log(Level.INFO, "Existing column [{0}] Deleted.", oldColName);
					continue;
				}			
						
				StringBuilder strBuff = new StringBuilder();
				strBuff.append("Following values modified in [").append(tableName).append("].[").append(oldColName).append("] ");
				//Modify Description, DefaultValue, AllowedValues, UniqueValueGeneration values as ALTER_COL.
				AlterTableQuery atq = new AlterTableQueryImpl(tableName, oldColName, AlterTableQuery.MODIFY_COLUMN);
				// Both queries are filled for every attribute, changed or not, with unchanged
				// attributes taken from the old column. Each query therefore carries a complete
				// column definition rather than only the differences.
				AlterTableQuery revATQ = new AlterTableQueryImpl(tableName, oldColName, AlterTableQuery.MODIFY_COLUMN);
				boolean changed = false;
					
				// description chk
				String oldColDesc =  oldColDef.getDescription(); 
				String newColDesc =  newColDef.getDescription(); 
	
				// default value chk 
				Object oldDefVal  = oldColDef.getDefaultValue();
				Object newDefVal  =  newColDef.getDefaultValue();
				
				// keep the old default value for columns listed in wrongDefVals
				if((newDefVal == null) && wrongDefVals.contains(tableName+"."+oldColName)) 
				{
					// Example: with Emp.SALARY in wrongDefVals, an old default of 0 and no new
					// default, the new default becomes 0. The defaults then compare equal and no
					// DEFAULT VALUE change is recorded.
					newDefVal = oldDefVal;
					logger.log(Level.INFO, "Assigned oldDefaultVal for the Col :: {0}.{1}", new Object[]{tableName, oldColName});
				}
			
				//UniqueValueGeneration chk 
				UniqueValueGeneration olduvg  = oldColDef.getUniqueValueGeneration();
				UniqueValueGeneration newuvg  = newColDef.getUniqueValueGeneration();
				
				//AllowedValues chk 
				
				AllowedValues oldAV = oldColDef.getAllowedValues();
				AllowedValues newAV = newColDef.getAllowedValues();
				
				// keep the old allowed values for columns listed in wrongAVs
				if((newAV == null) && wrongAVs.contains(tableName+"."+oldColName))
				{
					// After this substitution newAV is the same object as oldAV, so isAVEquals
					// reports them equal and the change branch below is not taken.
					newAV = oldAV;
					logger.log(Level.INFO, "Assigned oldAllVal for the Col :: {0}.{1}", new Object[]{tableName, oldColName});
				}
					
				if(!isAVEquals(oldAV, newAV))
				{
					// A removed allowed-values set is sent as an empty AllowedValues rather than
					// as null. The revert does the same when the old column had none.
					if(newColDef.getAllowedValues() == null)
					{
						atq.setAllowedValues(new AllowedValues());
					}
					else
					{
						strBuff.append(" ALLOWED VALUES");
						atq.setAllowedValues( newColDef.getAllowedValues());
					}
					
					if(oldColDef.getAllowedValues() == null)
					{
						revATQ.setAllowedValues(new AllowedValues());
					}
					else
					{
						revATQ.setAllowedValues( oldColDef.getAllowedValues());
					}
					
					changed = true;
				}
				else
				{
					// With no difference, both queries carry the old allowed values unchanged.
					atq.setAllowedValues(oldColDef.getAllowedValues());
					revATQ.setAllowedValues(oldColDef.getAllowedValues());
				}
					
				// Set existing uvg to ATQ
				if(( olduvg!=null && newuvg!=null && !olduvg.equals(newuvg) ) || (olduvg == null && newuvg != null) || 
						(olduvg != null && newuvg == null)  )
				{
					// The three-part test is a null-safe inequality. When the generator is
					// removed, the query carries null, and the revert receives the old generator
					// only when one existed.
					atq.setUniqueValueGeneration(newuvg);
					strBuff.append(", UVG");
					if(olduvg!=null)
					{	
						revATQ.setUniqueValueGeneration(olduvg);
					}
					changed = true;
				}
				else
				{
					atq.setUniqueValueGeneration(olduvg);
					revATQ.setUniqueValueGeneration(olduvg);
				}
					
				//Set existing description to ATQ
				if((oldColDesc != null && newColDesc != null && !oldColDesc.equals(newColDesc))  || (oldColDesc == null && newColDesc != null) || 
						(oldColDesc != null && newColDesc == null))
				{
					// Uses the same null-safe inequality for the description; a removed
					// description is sent as null.
					atq.setDescription(newColDesc);
					strBuff.append(", DESCRIPTION");
					if(oldColDesc != null)
					{		
						revATQ.setDescription(oldColDesc);
					}
					changed = true;
				}
				else
				{
					atq.setDescription(oldColDesc);
					revATQ.setDescription(oldColDesc);
				}
					
				//Modifying the MaxLength, DataType, DefaultValue, Nullable of the Column.
				
				//MODIFY_COL
				//queries will be executed only if its true
				atq.setIsExecutable( false);
				
				// datatype
				if( !oldColDef.getDataType().equals(newColDef.getDataType()) )
				{
					// The query was just made non-executable, so changes only to allowed values,
					// the generator or the description are recorded without running against the
					// database. A data type, default, nullable or size change below switches it
					// back on.
					strBuff.append(", DATATYPE");
					String  newDataType = newColDef.getDataType();
					String oldDataType = oldColDef.getDataType();	
					atq.setDataType( newDataType);
					revATQ.setDataType(oldDataType);
					
					// a CHAR <-> NCHAR change is not executed in MySQL
					String dbName = PersistenceInitializer.getConfigurationValue("DBName");
					boolean isExecutable = true;
					// A change from CHAR to NCHAR, or back, is left non-executable when the DBName
					// configuration value is mysql, ignoring case. For example, CHAR to NCHAR on
					// mysql with nothing else changed gives a non-executable query, but a default,
					// nullable or size change below sets it executable again.
					if( (newDataType.equalsIgnoreCase("NCHAR") && oldDataType.equalsIgnoreCase("CHAR") ) || 
							( newDataType.equalsIgnoreCase("CHAR") && oldDataType.equalsIgnoreCase("NCHAR") ) )
					{
						isExecutable = !dbName.equalsIgnoreCase("mysql");
						logger.log(Level.INFO, "isExecutable set to {0}, since its CHAR to NCHAR change in {1} DB", new Object[]{isExecutable, dbName});
					}
					atq.setIsExecutable( isExecutable);
					revATQ.setIsExecutable( isExecutable);
					changed = true;
				}
				else
				{
					atq.setDataType( oldColDef.getDataType());
					revATQ.setDataType(oldColDef.getDataType());
				}
				
				//Default Value chk 
				if( ( oldDefVal!=null && newDefVal!=null && !oldDefVal.equals(newDefVal) ) || ( oldDefVal ==null && newDefVal!=null ) || 
						( oldDefVal!=null && newDefVal ==null ) )
				{
					// Defaults are compared with equals under the same null-safe rule. Any default
					// change makes both queries executable, even when the data type check above
					// left them non-executable.
					strBuff.append(", DEFAULT VALUE");
					atq.setDefaultValue( newDefVal);
					atq.setIsExecutable( true);
					revATQ.setDefaultValue( oldDefVal);
					revATQ.setIsExecutable( true);
					changed = true;
				}
				else
				{
					atq.setDefaultValue( oldDefVal);
					revATQ.setDefaultValue( oldDefVal);
				}		
				
				//Nullable chk
				if( oldColDef.isNullable() != newColDef.isNullable() )
				{
					// A change of nullability always makes both queries executable.
					strBuff.append(", NULLABLE");
					atq.setNullable(  newColDef.isNullable());
					revATQ.setNullable( oldColDef.isNullable());
					atq.setIsExecutable( true);
					revATQ.setIsExecutable( true);
					changed = true;
				}
				else
				{
					atq.setNullable( oldColDef.isNullable());
					revATQ.setNullable( oldColDef.isNullable());
				}		
				
				//MaxSize chk 
				if( oldColDef.getMaxLength() != newColDef.getMaxLength() )
				{
					strBuff.append(", MAXSIZE");
					atq.setMaxLength(  newColDef.getMaxLength());
					revATQ.setMaxLength( oldColDef.getMaxLength());
					// A shrink is reversed only when ignore.maxsize is true in the update
					// properties and the UpdateOperation system property equals REVERT. The query
					// then keeps the old size and the revert takes the new one. Example: old 100
					// and new 50 in a revert run give a query of 100, which the check below treats
					// as no size change. This path expects UpdateOperation to be set.
					if( newColDef.getMaxLength() < oldColDef.getMaxLength() )
					{
						if(UpdateManagerUtil.getProperties().getProperty("ignore.maxsize", "false").equalsIgnoreCase("true"))
						{
							if(System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.REVERT)))
							{
								atq.setMaxLength(oldColDef.getMaxLength());
								revATQ.setMaxLength(newColDef.getMaxLength());
							}
						}
					}
					// a smaller size ignored above leaves the old size, and only the other changes count
					if( atq.getMaxLength() != oldColDef.getMaxLength() )
					{
						atq.setIsExecutable( true);
						revATQ.setIsExecutable( true);
						changed = true;
					}
				}
				else
				{
					atq.setMaxLength( oldColDef.getMaxLength());
					revATQ.setMaxLength( oldColDef.getMaxLength());				
				}		
					
				// For an executable change, the constraints covering the column are first queued
				// into DELETE_FK, DELETE_UK and DELETE_PK, which applyDDChanges runs before
				// MODIFY_COLUMN. Any replacement PK goes into ADD_PK, which runs after
				// MODIFY_COLUMN.
				if( changed )
				{	
					logger.log(Level.INFO, "{0}.{1} is modified.",new Object[]{tableName, oldColName});
					if(atq.isExecutable())
					{
						handleColumnIfConstraint(ddChanges, revertQueries, oldTbDef, oldColName, newTbDef);
					}
					logger.info(strBuff.toString());
					getListFromArray(ddChanges,MODIFY_COLUMN).add(atq);
					getListFromArray(revertQueries,MODIFY_COLUMN).add(revATQ);
				}
				else
				{
					logger.log(Level.INFO, "{0}.{1} NOT modified.",new Object[]{tableName, oldColName});
				}
			}
			
			// Second pass over the new columns: only those with no old counterpart are handled
			// here, so a renamed column shows up as one delete and one add.
			for(Iterator newColIterator = newCols.iterator();newColIterator.hasNext();)
			{
				ColumnDefinition newColDef = (ColumnDefinition)newColIterator.next();
				String newColName = newColDef.getColumnName();
	  
				ColumnDefinition oldColDef = oldTbDef.getColumnDefinitionByName(newColName);
				if(oldColDef == null)
				{	
					logger.log(Level.INFO, "New column [{0}] added ", newColName);			
					AlterTableQuery atq = getATQForAddColumn(newColDef);
					getListFromArray(ddChanges,ADD_COLUMN).add(atq);
					
					// The revert for an added column is a plain column drop.
					AlterTableQuery atq1 = new AlterTableQueryImpl( tableName , newColDef.getColumnName() , AlterTableQuery.DELETE_COLUMN);
					getListFromArray(revertQueries,DELETE_COLUMN).add(atq1);
				}
			}
		}
		
		/**
		 * Queues drops of the constraints that involve a column about to be altered in the
		 * database. For a non-PK column it takes the first FK of this table and the first UK that
		 * contain the column. For a PK column it takes every FK elsewhere that refers to the
		 * column, then replaces the table's PK with the new table's PK. Names already marked are
		 * skipped. UK keys, referring FKs and the PK are marked once queued.
		 */
		private static void handleColumnIfConstraint(List[] ddChanges, List[] revertQueries, 
				TableDefinition oldTbDef, String oldColName, TableDefinition newTabDef) throws Exception
		{	
			String tableName = oldTbDef.getTableName();
			StringBuffer strBuff = null;
			
			PrimaryKeyDefinition oldPkDef =  oldTbDef.getPrimaryKey();
			// The old table is expected to have a PK; whether the column is in its column list
			// decides which branch runs.
			boolean isPk = oldPkDef.getColumnList().contains(oldColName);
			boolean isFk= false;
			if(!isPk)
			{
				strBuff = new StringBuffer();
				Iterator fkDefs = oldTbDef.getForeignKeyList().iterator();
				ForeignKeyDefinition fk = null;
				// The loop stops at the first FK whose local columns include the column, so only
				// that FK is queued.
				while( fkDefs.hasNext() )
				{
					fk =  (ForeignKeyDefinition) fkDefs.next();
					if( fk.getFkColumns().contains( oldColName) )
					{
						isFk = true;
						break;
					}
				}
				if( isFk && fk != null )
				{
					logger.info("Handle FK for " + oldColName+ " of "+ tableName );
					String constraintName = fk.getName();
					if( !isConstraintMarkedForDrop(constraintName ) )
					{
						strBuff.append(", ").append( fk.getName() );
						getListFromArray(ddChanges,DELETE_FK).add(getATQForDeleteFK(fk));
						getListFromArray(revertQueries,ADD_FK).add(getATQForAddFK(fk));
					}
				}
				List oldUkList = oldTbDef.getUniqueKeys();
				if(oldUkList != null)
				{
					logger.info("Handle UK for " + oldColName+ " of "+ tableName );
					//Get Old UK's columns as list
					UniqueKeyDefinition oldUkDef = null;
					for( Iterator ukIterator = oldTbDef.getUniqueKeys().iterator();ukIterator.hasNext() ;) 
					{
						oldUkDef = (UniqueKeyDefinition) ukIterator.next();
						if( oldUkDef.getColumns().contains(oldColName) )
						{
							// UK marks use the table name followed by the column list's string
							// form. For a list of NAME and DEPT on Emp, the key reads Emp[NAME,
							// DEPT], which matches the key alterUKS builds.
							String uKConstName = oldTbDef.getTableName() + oldUkDef.getColumns().toString();
							if( !isConstraintMarkedForDrop(uKConstName ) )
							{
								strBuff.append(", ").append( oldUkDef.getName() );
								getListFromArray(ddChanges,DELETE_UK).add(getATQForDeleteUK(oldTbDef, oldUkDef));
								getListFromArray(revertQueries,ADD_UK).add(getATQForAddUK(oldTbDef, oldUkDef));
								logger.info("Alter query added for delete & add UK "+uKConstName);
								markDroppedConstraint( uKConstName );
							}
							// The loop stops at the first UK that contains the column, whether or
							// not that UK was already marked.
							break;
						}
					}
				}
			}
			else
			{
				strBuff = new StringBuffer();
				logger.info("Getting reffering columns for " + oldColName+ " of "+ tableName );
				// Referring FKs come from the loaded metadata and may belong to other tables; each
				// is dropped from its own slave table.
				Iterator referringFKs = MetaDataUtil.getReferringForeignKeyDefinitions( tableName, oldColName).iterator();
				logger.info("If " + oldColName+ " of "+ tableName+" has referring FK "+referringFKs.hasNext() );
				while( referringFKs.hasNext() )
				{
					ForeignKeyDefinition oldFKDef = (ForeignKeyDefinition)referringFKs.next();
					if( !isConstraintMarkedForDrop( oldFKDef.getName() ) )
					{
						strBuff.append(", ").append( oldFKDef.getName() );
						getListFromArray(ddChanges,DELETE_FK).add(getATQForDeleteFK(oldFKDef));
						getListFromArray(revertQueries,ADD_FK).add(getATQForAddFK(oldFKDef));
						logger.info(oldFKDef.getName()+" marked for drop FK");
						markDroppedConstraint( oldFKDef.getName() );
					}
					else
					{
						logger.info( oldFKDef.getName()+" is already marked for dropFK hence ignored");
					}
				}
				// delete the PK
					
				if( !isConstraintMarkedForDrop(oldPkDef.getName()) )
				{
					// The old PK is dropped and the new table's PK added, with mirror reverts,
					// just as alterPK does. The mark stops a second modified column of the same
					// key from queuing these again.
					strBuff.append(", ").append( oldPkDef.getName() );
					// get the new PK definition for the same
					PrimaryKeyDefinition newPkDef = newTabDef.getPrimaryKey();
						
					getListFromArray(ddChanges,DELETE_PK).add(getATQForDeletePK(oldTbDef, oldPkDef));
					getListFromArray(revertQueries,ADD_PK).add(getATQForAddPK(oldTbDef, oldPkDef));
					getListFromArray(ddChanges,ADD_PK).add(getATQForAddPK(newTabDef, newPkDef));
					getListFromArray(revertQueries,DELETE_PK).add(getATQForDeletePK(newTabDef, newPkDef));
					logger.info(oldPkDef.getName()+" marked for drop PK");
					markDroppedConstraint( oldPkDef.getName());
				}
				else
				{
					logger.info(oldPkDef.getName()+" is already marked for drop PK hence ignored");
				}
				
			}
			if( strBuff != null)
			{
				logger.log(Level.INFO, "Following constraints marked for drop to handle [{0}] MODIFY_COLUMN [{1}]", new Object[]{oldColName, strBuff.toString()});
			}
		}
		
		/**
		 * Append-only. Lookups use contains, so a repeated name does no harm.
		 */
		private static void markDroppedConstraint(String constraintName)
		{
			droppedConstraint.add(constraintName);
		}
		
		private static boolean isConstraintMarkedForDrop(String constraintName)
		{
			return droppedConstraint.contains(constraintName);
		}
		
		/**
		 * Builds an ADD_COLUMN query that carries every attribute of the definition, including
		 * display name and unique value generation. The table name comes from the column
		 * definition itself.
		 */
		private static AlterTableQuery getATQForAddColumn(ColumnDefinition newColDef) 
		{
			String newColName = newColDef.getColumnName();
			String tableName = newColDef.getTableName();
			AlterTableQuery atq = new AlterTableQueryImpl( tableName ,newColName , AlterTableQuery.ADD_COLUMN);
			atq.setDescription( newColDef.getDescription());
			atq.setDefaultValue( newColDef.getDefaultValue());
			atq.setAllowedValues( newColDef.getAllowedValues());
			atq.setMaxLength( newColDef.getMaxLength());
			atq.setDataType( newColDef.getDataType());
			atq.setNullable( newColDef.isNullable());
			atq.setDisplayName( newColDef.getDisplayName());
			atq.setUniqueValueGeneration( newColDef.getUniqueValueGeneration());
			return atq;
		}
		/**
		 * True only when PersistenceInitializer reports MDS mode and at least one data source or
		 * table mapping was given.
		 */
		private static boolean isMDS(List dataSources, HashMap dataSourceVsTables)
		{
			if(PersistenceInitializer.isMDS() && ( (dataSources != null && dataSources.size() > 0) || dataSourceVsTables != null && dataSourceVsTables.size() > 0))
			{
				return true;
			}
			return false;
		}
		static void setThreadLocal(String dsName)
		{
			 DBThreadLocal.set(dsName);
		}
		/**
		 * Obtained lazily on the first executeQuery call and reused by every later call.
		 */
		private static RelationalAPI relAPI			= null;
		/**
		 * Runs one operation, chosen by the object's runtime type. An AlterTableQuery alters a
		 * table, an UpdateQuery updates rows, a TableDefinition creates a table, a String drops
		 * the table of that name, and a Criteria deletes matching rows. isRelAPI sends alters,
		 * creates and drops through RelationalAPI instead of DataAccess, while updates and deletes
		 * always use DataAccess. A null query does nothing, and any other type raises
		 * IllegalArgumentException.
		 */
		public static void executeQuery(Object query, boolean isRelAPI) throws Exception
		{
			// The instance is fetched even when the query turns out to be null.
			if( relAPI == null)
			{
				relAPI = RelationalAPI.getInstance();
			}
			if( query == null)
			{
				return;
			}
			if(query instanceof AlterTableQuery)
			{
				if( isRelAPI)
				{
					relAPI.alterTable(( AlterTableQuery)query);
				}
				else
				{
					DataAccess.alterTable(( AlterTableQuery)query, false);
				}
			}
			else if(query instanceof UpdateQuery)
			{
				DataAccess.update(( UpdateQuery)query);
			}
			else if(query instanceof TableDefinition)
			{
				TableDefinition tableDef = ( TableDefinition) query;
				if( isRelAPI)
				{
					relAPI.createTable( tableDef, null);
				}
				else
				{
					DataAccess.createTable(tableDef.getModuleName(), tableDef);
				}
			}
			else  if(query instanceof String)
			{
				if( isRelAPI)
				{
					relAPI.dropTable( (String) query, false, null); //ignoreErrors is kept false, report error for handling.
				}
				else
				{
					String tableName =(String) query;
					
					try
					{
						DataAccess.dropTable( tableName, false); //ignoreErrors is kept false, report error for handling.
					}
					catch( NoSuchMethodError e)
					{
						// When the DataAccess class present at run time has no two-argument
						// dropTable, the JVM raises NoSuchMethodError and the one-argument form is
						// used instead.
						DataAccess.dropTable( tableName);
					}
				}
			}
			else if(query instanceof Criteria)
			{
				DataAccess.delete(( Criteria) query);
			}
			else 
			{
				throw new IllegalArgumentException("Unable to find a suitable way to execute the query [" + query + "]");
			}
		}
		/**
		 * Executes the updateQuery in all the Data Sources.
		 * @param updateQuery
		 * @param revertQuery
		 * @throws Exception
		 */
		private static void executeQueryInAllDS(Object updateQuery, Object revertQuery) throws Exception
		{
			// In MDS mode this chooses the full data-source list, otherwise the cached list, which
			// may still be null. In that case the public overload's own isMDS check fails, and it
			// takes its single-source path without touching the list.
			executeQueryInAllDS(isMDS(dataSources, dataSourceVsTables) ? getAllDataSources() : dataSources, dataSourceVsTables , updateQuery, revertQuery);
		}
		/**
		 * Executes the updateQuery in all the Data Sources.
		 * @param updateQuery
		 * @param revertQuery
		 * @throws Exception
		 */
		public static void executeQueryInAllDS(List dsListWODefault, HashMap dsMapWODefault, Object updateQuery, Object revertQuery) throws Exception
		{
			// Applies one operation to every data source that holds the affected table. Outside
			// MDS mode it runs once through DataAccess, after pointing the thread-local at default
			// when MDS is on globally. In MDS mode, default is put first with all tables, the
			// table name is taken from the operation, and each matching source runs the operation
			// in list order. If one source fails, revertQuery runs on the sources before it,
			// newest first, and the exception is rethrown.
			String defaultDS = "default";	
			if(!isMDS(dsListWODefault, dsMapWODefault))
			{
				if( PersistenceInitializer.isMDS() )
				{
					setThreadLocal(defaultDS);
				}
				DataModelUpdateUtil.executeQuery( updateQuery, false);
				return;
			}
			
			// The caller's list and map are copied, so adding default here leaves them unchanged.
			List dataSources = new ArrayList(dsListWODefault);
			HashMap dataSourceVsTables = new HashMap(dsMapWODefault);
			if( !dataSources.contains( defaultDS ) )
			{
				// When added here, default goes first with the "*" table list, so it matches every
				// table and runs before any other source.
				dataSources.add(0, defaultDS);
				List defaultDSTables = new ArrayList();
				defaultDSTables.add("*");
				dataSourceVsTables.put(defaultDS, defaultDSTables);
			}
			// For a type not listed below, the name stays empty, and only sources whose list
			// starts with "*" will match.
			String tableName = "";
			if(updateQuery instanceof AlterTableQuery)
			{
				tableName = (( AlterTableQuery)updateQuery).getTableName();
			}
			else if(updateQuery instanceof UpdateQuery)
			{
				tableName = (( UpdateQuery)updateQuery).getTableName();
			}
			else if(updateQuery instanceof TableDefinition)
			{
				tableName = (( TableDefinition)updateQuery).getTableName();
			}
			else  if(updateQuery instanceof String)
			{
				tableName =(String) updateQuery;
			}
			else if(updateQuery instanceof Criteria)
			{
				// Only a single-condition Criteria carries a column. A compound one has none, so
				// the table cannot be named and the call is refused. The table name is read from
				// the column's alias, so the alias has to equal the table name for the matching
				// below to find the table.
				Criteria criteria = (Criteria)updateQuery;
				Column column = criteria.getColumn();
				if( column == null)
				{
					//This is multi criteria
					throw new IllegalArgumentException("Multi Criteria's cannot be used as updateQuery while using MDS." + criteria);
				}
				tableName = column.getTableAlias();
			}
			int dsIndex = 0;
			int dsSize = dataSources.size();
			try
			{
				for( ; dsIndex < dsSize; dsIndex++)
				{
					String dsName = (String)dataSources.get(dsIndex);
					List tables = (List) dataSourceVsTables.get(dsName);
					// is RelAPI won't support TableDetails
					boolean isRelAPI = tables != null && !tables.contains("*") && !tables.contains("TableDetails");
					// A source takes part when its list starts with "*" or names the table. A
					// source with no entry or an empty list is skipped.
					if( tables != null && tables.size() > 0 && ( tables.get( 0 ).equals("*") || tables.contains(tableName) ) )
					{
						// The thread-local selects the data source that the following call works
						// against.
						setThreadLocal(dsName);
						try
						{
							DataModelUpdateUtil.executeQuery( updateQuery, isRelAPI );
						}
						catch(Exception e)
						{
							logger.info("Problem while executing the query ["+updateQuery+"] in the dataSource ["+dsName+"].");
							throw e;
						}
					}
				}
			}
			catch(Exception e)
			{
				// if problem occurs roll back should happen in all the db.
				logger.info("Error occured in MDS installation, starting reverting the change["+updateQuery+"] in all DS.");
				e.printStackTrace();
				logger.info("Applying the revertQuery in all DS :: " + revertQuery);
				if(revertQuery != null)
				{
					// dsIndex still points at the source that failed, because the throw skipped
					// the loop increment. Stepping back one and walking down to 0 reverts only the
					// sources before it, under the same matching rule. With three sources and a
					// failure at index 2, indexes 1 and 0 are reverted; a failure at index 0
					// reverts nothing. Without a revertQuery, nothing is undone.
					if( dsIndex != 0 && dsIndex < dsSize)
					{
						dsIndex--; // the last increased dsIndex should be decreased by one.
						for( ; dsIndex >= 0 ; dsIndex--)
						{
							String dsName = (String)dataSources.get(dsIndex);
							List tables = (List) dataSourceVsTables.get(dsName);
							// is RelAPI won't support TableDetails
							boolean isRelAPI = tables != null && !tables.contains("*") && !tables.contains("TableDetails");
							if( tables != null && tables.size() > 0 && ( tables.get( 0 ).equals("*") || tables.contains(tableName) ) )
							{
								setThreadLocal(dsName);
								try
								{
									DataModelUpdateUtil.executeQuery( revertQuery, isRelAPI );
								}
								catch(Exception ie)
								{
									logger.info("Problem while executing the revertQuery ["+revertQuery+"] in the dataSource ["+dsName+"].");
									// A failed revert stops the update through
									// UpdateManagerUtil.halt.
									UpdateManagerUtil.halt();
								}
							}
						}
					}
				}
				// The exception caught from the forward pass is the one rethrown to the caller.
				throw e;
			}
			// After a successful pass, the thread-local is pointed back at default.
			if( PersistenceInitializer.isMDS() )
			{
				setThreadLocal(defaultDS);
			}
		}
	
	/**
	 * Executes the Alter Table Query in all DS.
	 * @param atq The AlterTableQuery to be executed.
	 * @param revertQuery The AlterTableQuery when error occurs in MDS.
	 * @param validate The flag based on which validation is done.
	 * @throws Exception When a problem occurs in executing an AlterTableQuery.
	 */
	public static void executeAlterTableQueries(AlterTableQuery atq, AlterTableQuery revertQuery, boolean validate) throws Exception
	{
		// Runs one alter query together with its side effects. Before a foreign key is dropped,
		// ConstituentTable rows pointing at that constraint's ID are cleared. Validation runs only
		// when validate is set, the query is executable and UpdateOperation is not REVERT. After a
		// foreign key is added, and only when TableDetails has a TABLE_ORDER column, the slave
		// table is moved behind the tables it references.
		logger.log(Level.INFO, "Going to execute :: AlterTableQuery :: "+RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq)+"  isExecutable :: "+atq.isExecutable());
		if( atq.getOperationType() == AlterTableQuery.DELETE_FOREIGN_KEY )
		{
			// clearing the references to the dropped constraint in ConstituentTable in all DS
			String fkName = atq.getConstraintName();
			// The ID is read while the constraint is still known to the metadata, that is, before
			// the drop below.
			Object fkId = MetaDataUtil.getConstraintID( fkName);
			UpdateQuery updateQuery = new UpdateQueryImpl("ConstituentTable");
			updateQuery.setUpdateColumn("FKCONSTRAINT_ID", null);
			updateQuery.setCriteria( new Criteria( new Column("ConstituentTable", "FKCONSTRAINT_ID"), fkId, QueryConstants.EQUAL ));
			executeQueryInAllDS(updateQuery, null);
		}
		try
		{
			// UpdateOperation must hold an integer. An unset or non-numeric value makes parseInt
			// throw, and that exception is printed and rethrown before the alter query runs.
			if(Integer.parseInt(System.getProperty("UpdateOperation")) != UpdateManagerUtil.REVERT )
			{
				if(validate && atq.isExecutable())
				{
					validateAlterTableQuery(atq);
				}
			}
		}
		catch( Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		executeQueryInAllDS(atq, revertQuery);
		if( atq.getOperationType() == AlterTableQuery.MODIFY_COLUMN )
		{
			logger.log(Level.INFO, "Executed Query :: AlterTableQuery :: "+RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq)+"  isExecutable :: "+atq.isExecutable());
		}
		
		// Reorders TableDetails so that a slave table sorts after its masters. masterTableNames
		// lists the new FK's master, the slave itself and every master named by the slave's FKs in
		// the loaded metadata. The largest TABLE_ORDER among these is then compared with the
		// slave's own.
		if(atq.getOperationType() == AlterTableQuery.ADD_FOREIGN_KEY && MetaDataUtil.getTableDefinitionByName("TableDetails").getColumnNames().contains("TABLE_ORDER"))
		{
			RelationalAPI relationalapi = null;
			Connection conn = null;
			Statement stat = null; 
			ResultSet resultSet = null;
			try
			{
				String sql = null;
				relationalapi = RelationalAPI.getInstance();
				conn = relationalapi.getConnection();
				stat = conn.createStatement();
				// Names are quoted and comma-joined into an IN list, for example
				// 'Dept','Emp','Site'.
				String masterTableNames = "'" + atq.getFKMasterTableName() + "','" + atq.getTableName() + "'";
				TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(atq.getTableName());
				List fkList = tabDef.getForeignKeyList();
				Iterator fkIterator = fkList.iterator();
				while(fkIterator.hasNext())
				{
					ForeignKeyDefinition fkDef = (ForeignKeyDefinition)fkIterator.next();
					masterTableNames = masterTableNames + ",'" + fkDef.getMasterTableName() + "'";
				}
				sql = "SELECT MAX(`TABLE_ORDER`) FROM `TableDetails` "
						+ "WHERE `TABLE_NAME` IN (" + masterTableNames + ")";
				logger.log(Level.INFO, "SQL :: " + sql);
				// Statements are written with backquoted identifiers and passed through
				// getDBSpecificSQL before they run.
				sql = UpdateManagerUtil.getDBSpecificSQL(sql);
				resultSet = stat.executeQuery(sql);
				if(resultSet.next())
				{
					
					Criteria criteria = new Criteria(new Column("TableDetails", "TABLE_NAME"), atq.getTableName(), QueryConstants.EQUAL);
					DataObject dataObject = DataAccess.get("TableDetails", criteria);
					Row row = dataObject.getRow("TableDetails");
					
					int oldValue = Integer.parseInt(row.get("TABLE_ORDER").toString());
					int newValue = Integer.parseInt(resultSet.getObject(1).toString());
					// Example: the slave Emp has order 5 and the maximum over Emp and its masters
					// is 20. Emp is first set to 21. The tables now ordered between 5 and 21, say
					// Dept at 10, Site at 20 and Emp at 21, are then renumbered in ascending order
					// to 5, 15 and 25, which leaves Emp last. Nothing changes when the slave
					// already holds the maximum.
					if(newValue > oldValue)
					{
						newValue = newValue + 1;
							sql = "UPDATE `TableDetails` SET `TABLE_ORDER` = "+ newValue + "  "
									+ "WHERE `TABLE_NAME` = '" + atq.getTableName() + "'";
							sql = UpdateManagerUtil.getDBSpecificSQL(sql);
							relationalapi.execute(sql);
						sql = "SELECT `TABLE_NAME` FROM `TableDetails` "
							+ "WHERE `TABLE_ORDER` >= " + oldValue + " AND `TABLE_ORDER` <= " + newValue +" ORDER BY `TABLE_ORDER`";
						sql = UpdateManagerUtil.getDBSpecificSQL(sql);
						resultSet = stat.executeQuery(sql);
						while(resultSet.next())
						{
							sql = "UPDATE `TableDetails` SET `TABLE_ORDER` = " + oldValue + "  WHERE `TABLE_NAME` = '" + resultSet.getObject(1) + "'";
							logger.log(Level.INFO, "Update SQl :: " + sql);
							sql = UpdateManagerUtil.getDBSpecificSQL(sql);
							relationalapi.execute(sql);
							// Renumbered tables are spaced 10 apart, starting at the slave's old
							// order.
							oldValue = oldValue + 10;
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw e;
			}
			finally
			{
				// The result set, statement and connection are closed in that order, even when the
				// reordering failed.
				if(resultSet != null)
				{
					resultSet.close();
				}
				if(stat != null)
				{
					stat.close();
				}
				if(conn != null)
				{
					conn.close();
				}
			}
		}

	}
	/**
	 * Executes a list of Alter Table Queries in all DS.
	 * @param atqList The list of AlterTableQuery to be executed.
	 * @param revertQueries The list of AlterTableQuery to be executed, if an error occurs in executing the atqList.
	 * @param ddChangeListener The listener to be used for when an atq or a table is to be added or deleted.
	 * @param validate The flag based on which validation is done.
	 * @throws Exception
	 */
	public static void executeAlterTableQueries(List atqList, List revertQueries, PrePostDDChange ddChangeListener, boolean validate) 
		throws Exception
	{
		// Runs one bucket in list order. For the AlterTableQuery buckets, the generator appends to
		// an alter bucket and its mirror revert bucket in the same step, so revert queries are
		// paired by index and revertQueries must be at least as long as atqList. When the
		// listener's pre hook returns false, that query and its post hook are skipped.
		for(int i=0;i<atqList.size();i++)
		{
			AlterTableQuery atq = (AlterTableQuery)atqList.get(i);
			AlterTableQuery revertQuery = null;
			if( revertQueries != null)
			{
				revertQuery = (AlterTableQuery) revertQueries.get(i);
			}
			boolean proceed = true;
			if(ddChangeListener != null)
			{
				logger.log(Level.INFO, "Invoking PreListener");
				proceed = ddChangeListener.preInvokeForAlterTable(atq);
				if(!proceed)
					continue;
			}
			executeAlterTableQueries(atq, revertQuery, validate);
			if(ddChangeListener != null)
			{
				logger.log(Level.INFO, "Invoking PostListener");
				ddChangeListener.postInvokeForAlterTable(atq);
			}
		}

	}
	
	/**
	 * Executes the Alter Table Queries from the given index down to the first one.
	 * @param atqList The list of AlterTableQuery to be executed.
	 * @param ddChangeListener The listener invoked before and after each query.
	 * @param validate The flag based on which validation is done.
	 * @param queryCount The index of the first query to be executed.
	 * @throws Exception
	 */
	public static void executeAlterTableQueriesForSpecifiedCount(List atqList, PrePostDDChange ddChangeListener, boolean validate, int queryCount) 
		throws Exception
	{
		// Runs the queries from index queryCount down to 0, so the list is processed in reverse.
		// The listener is called without a null check. Each query goes through
		// DataAccess.alterTable on the current data source only, validating only when validate is
		// set and UpdateOperation is not REVERT.
		for(int i=queryCount;i>=0;i--)
		{
			AlterTableQuery atq = (AlterTableQuery)atqList.get(i);
			logger.log(Level.INFO, "Invoking PreListener");
			boolean proceed = ddChangeListener.preInvokeForAlterTable(atq);
			if(proceed)
			{
				DataAccess.alterTable(atq, Integer.parseInt(System.getProperty("UpdateOperation")) != UpdateManagerUtil.REVERT && validate);
				logger.log(Level.INFO, "Executed AlterTableQuery :: "+RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq));
				logger.log(Level.INFO, "Invoking PostListener");
				ddChangeListener.postInvokeForAlterTable(atq);
			}
		}
	}
	
	/**
	 * Gives the list of AlterTableQuery to be executed at first (in order to execute the List of AlterTableQueries 
	 * which were passed to the method currently) for handling the referencing FK constraints in case of dropping 
	 * PK constraints. 
	 * @param dropUKPK_AltQrs The list of AlterTableQuery which removes the UK or PK constraint of tables.
	 * @param ignoreFK_AltQrs not used
	 * @return The list of AlterTableQueries to be executed before executing the dropUKPK_AltQrs.
	 * @throws Exception
	 */
	public static List getAlterTableQueries_ToRemoveAllChildFKs(List  dropUKPK_AltQrs, List  ignoreFK_AltQrs) throws Exception
	{
		// Collects the FK drops needed before the given PK or UK drops. For each drop query it
		// reads the table's PK columns, even for a UK drop, and keeps each referring FK whose
		// referenced columns equal that list in the same order. With PK [ID], an FK referencing
		// [ID] is included and one referencing [CODE] is not. [A, B] against [B, A] does not
		// match, because List.equals is order sensitive.
		List list = new ArrayList();
		//Usecase - remove the parent key 
		// add all the child FK as delete to the list of queries this method return
		Iterator pkATQ_Iterator = dropUKPK_AltQrs.iterator();
		//Will iterate on PK, UK delete Alter Table Queries, So get the Master Table Name and its ref.colNames from ATQ
		while (pkATQ_Iterator.hasNext()) 
		{
			AlterTableQuery dropPKQry = (AlterTableQuery) pkATQ_Iterator.next();
			String tableName = dropPKQry.getTableName();
			List colNames = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();			
			// Gets corr. FK details of the PK key
			List referringFKs = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
			// Tables whose referring-FK lookup gives null are skipped.
			if(referringFKs == null)
			{
				continue;
			}
			Iterator fkIterator =  referringFKs.iterator();
			while(fkIterator.hasNext())
			{
				ForeignKeyDefinition fkd = (ForeignKeyDefinition)fkIterator.next();
				Iterator fkColIterator = fkd.getForeignKeyColumns().iterator();
				List referrencedCols = new ArrayList();
				String slaveTableName = fkd.getSlaveTableName();
				while(fkColIterator.hasNext())
				{
					ForeignKeyColumnDefinition fkcd = (ForeignKeyColumnDefinition)fkColIterator.next();
					String refColName = fkcd.getReferencedColumnDefinition().getColumnName();
					referrencedCols.add(refColName);					
				}
				if(colNames.equals(referrencedCols))
				{										
					AlterTableQuery atq = new AlterTableQueryImpl(slaveTableName, AlterTableQuery.DELETE_FOREIGN_KEY);
					atq.setConstraintName(fkd.getName());
					list.add(atq);
				}		
			}			
		}		
		return list;
	}
		
	/**
	 * Handles a mixed list. A URL loads a data dictionary through MetaDataAccess and bypasses the
	 * listener. A TableDefinition is created in every matching data source between the pre and
	 * post hooks. Any other element type fails the cast. The revert for each creation is the table
	 * name, so if a creation fails in one source the table is dropped again from the sources
	 * already done.
	 */
	public static void createTables(List tables, PrePostDDChange ddChangeListener) throws Exception
	{
		for(Iterator iterator = tables.iterator();iterator.hasNext();)
    	{
    		Object obj = iterator.next();
			if(obj instanceof URL)
			{
				logger.log(Level.INFO, "Loading the dataDictionary :: "+obj);
				MetaDataAccess.loadDataDictionary((URL)obj, true);
				continue;
			}
    		TableDefinition tableDef = (TableDefinition)obj;
    		boolean proceed = ddChangeListener.preInvokeForCreateTable(tableDef);
    		logger.log(Level.INFO, "Invoked PreInvocation for CreateTable "+tableDef.getTableName());
    		if(proceed)
    		{
				String tableName = tableDef.getTableName();
				
				logger.log(Level.INFO, "CREATING the table :: "+ tableName+ " in module "+tableDef.getModuleName());
				executeQueryInAllDS(tableDef, tableName);
    			ddChangeListener.postInvokeForCreateTable(tableDef);
    			logger.log(Level.INFO, "Invoked PostInvocation for CreateTable");
    		}
    	}	
	}
	
	/**
	 * Drops the named tables in descending TABLE_ORDER. After the reordering in
	 * executeAlterTableQueries, this places slaves before the masters they reference. Names with
	 * no TableDetails row are not dropped. An empty list returns before any query runs.
	 */
	public static void dropTables(List tables, PrePostDDChange ddChangeListener) throws Exception
	{
		String[] tableNames = new String[tables.size()];
		Iterator iterator = tables.iterator();
		if(!iterator.hasNext())
		{
			return;
		}
		int i=0;
		while(iterator.hasNext())
		{
			tableNames[i] = (String)iterator.next();
			i++;
		}
		// tables are dropped in descending TABLE_ORDER
		SelectQuery selectQuery = new SelectQueryImpl(new Table("TableDetails"));
		selectQuery.addSelectColumn(new Column(null, "*"));
		selectQuery.setCriteria(new Criteria(new Column("TableDetails", "TABLE_NAME"), tableNames, QueryConstants.IN));
		selectQuery.addSortColumn(new SortColumn("TableDetails", "TABLE_ORDER", false));
		DataObject dataObject = DataAccess.get(selectQuery);
		for(iterator = dataObject.getRows(null);iterator.hasNext();)
		{
			Row row = (Row)iterator.next();
			String tableName = (String)row.get("TABLE_NAME");
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			boolean proceed = ddChangeListener.preInvokeForDropTable(td);
			logger.log(Level.INFO, "Invoked PreInvocation for DropTable "+ tableName);
			if(proceed)
			{
				logger.log(Level.INFO, "Droping the table :: "+ tableName);
				
				// Rows in DominantTableConfig and ConstituentTable that refer to the table's ID
				// from SBCache are deleted in every data source before the table itself is
				// dropped.
				Criteria criteria = new Criteria(new Column("DominantTableConfig","DOMINANTTABLEID"), SBCache.getTableID(tableName), QueryConstants.EQUAL);
				executeQueryInAllDS(criteria, null);
				criteria =  new Criteria(new Column("ConstituentTable","TABLEID"), SBCache.getTableID(tableName), QueryConstants.EQUAL);
				executeQueryInAllDS(criteria, null);
				// The revert is the table definition, so a failed drop recreates the table in the
				// sources already done.
				executeQueryInAllDS(tableName, td);
				ddChangeListener.postInvokeForDropTable(td);
				logger.log(Level.INFO, "Invoked PostInvocation for DropTable");		
			}
		}
	}
	/**
	 * Applies a generated change set bucket by bucket in the fixed order, each bucket paired with
	 * its mirror revert bucket. Constraints and indexes are removed before columns are added or
	 * modified, and keys are added back afterwards. Tables are created before FKs are added, since
	 * a new FK may reference a new table, and tables and columns are dropped last. Validation is
	 * off for the PK, index, ADD_FK and DELETE_COLUMN buckets, so PK and index queries never reach
	 * the cases that validateAlterTableQuery rejects.
	 */
	public static void applyDDChanges(List[] ddChanges, List[] revertChanges, PrePostDDChange ddChangeListener) throws Exception
	{
		try
		{
			List alterQueries = null;
			List revertQueries = null;

	
			alterQueries = getListFromArray(ddChanges,DELETE_FK);
			revertQueries = getListFromArray( revertChanges, ADD_FK);
			executeAlterTableQueries(alterQueries, revertQueries,ddChangeListener, true);

			alterQueries = getListFromArray(ddChanges,DELETE_UK);
			revertQueries = getListFromArray( revertChanges, ADD_UK);
			executeAlterTableQueries(alterQueries, revertQueries,ddChangeListener, true);

			alterQueries = getListFromArray(ddChanges,DELETE_PK);
			revertQueries = getListFromArray( revertChanges, ADD_PK);
			executeAlterTableQueries(alterQueries, revertQueries,ddChangeListener, false); // not validating for changing PK

			alterQueries = getListFromArray(ddChanges,DELETE_IDX);
			revertQueries = getListFromArray( revertChanges, ADD_IDX);
			executeAlterTableQueries(alterQueries, revertQueries,ddChangeListener, false);
			
			alterQueries = getListFromArray(ddChanges,ADD_COLUMN);
			revertQueries = getListFromArray( revertChanges, DELETE_COLUMN);
			executeAlterTableQueries(alterQueries, revertQueries,ddChangeListener, true);
			
			alterQueries = getListFromArray(ddChanges,MODIFY_COLUMN);
			revertQueries = getListFromArray( revertChanges, MODIFY_COLUMN);
			executeAlterTableQueries(alterQueries, revertQueries,ddChangeListener, true);

			alterQueries = getListFromArray(ddChanges,ADD_IDX);
			revertQueries = getListFromArray( revertChanges, DELETE_IDX);
			executeAlterTableQueries(alterQueries, revertQueries,ddChangeListener, false);	
	
			alterQueries = getListFromArray(ddChanges,ADD_PK);
			revertQueries = getListFromArray( revertChanges, DELETE_PK);
			executeAlterTableQueries(alterQueries, revertQueries,ddChangeListener, false);// not validating for changing PK
	
			alterQueries = getListFromArray(ddChanges,ADD_UK);
			revertQueries = getListFromArray( revertChanges, DELETE_UK);	
			executeAlterTableQueries(alterQueries, revertQueries,ddChangeListener, true);
	
			// createTables and dropTables build their own revert for each table, so the revert
			// lists fetched for these two buckets are not passed on.
			alterQueries = getListFromArray(ddChanges,CREATE_TABLE);
			revertQueries = getListFromArray( revertChanges, DROP_TABLE);	
			createTables(alterQueries,ddChangeListener);
	
			alterQueries = getListFromArray(ddChanges,ADD_FK);
			revertQueries = getListFromArray( revertChanges, DELETE_FK);
			executeAlterTableQueries(alterQueries, revertQueries,ddChangeListener, false);
			
			alterQueries = getListFromArray(ddChanges,DROP_TABLE);
			revertQueries = getListFromArray( revertChanges, CREATE_TABLE);	
			dropTables(alterQueries,ddChangeListener);

			alterQueries = getListFromArray(ddChanges,DELETE_COLUMN);
			revertQueries = getListFromArray( revertChanges, ADD_COLUMN);
			executeAlterTableQueries(alterQueries, revertQueries,ddChangeListener, false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Parses the URL with a validating DocumentBuilder, reporting errors through
	 * MetaDataErrorHandler and resolving entities through MetaDataEntityResolver. If
	 * handlePublicID fails, the error is printed and the resolver is installed anyway. Each call
	 * opens the stream afresh.
	 */
	private static Document getDocumentForDD(URL url) throws Exception
	{
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setValidating(true);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		builder.setErrorHandler(new MetaDataErrorHandler());
		MetaDataEntityResolver mdes = new MetaDataEntityResolver();
		try
		{
			mdes.handlePublicID(true);
		}
		catch(Exception nsme){ nsme.printStackTrace();}
		builder.setEntityResolver(mdes);
		return builder.parse(url.openStream());
	}
	/**
	 * Returns the bucket for a change kind, creating and storing an empty list on first use so
	 * callers can append without null checks. An operation outside the array's range throws.
	 */
	private static List getListFromArray(List [] ddList , int operation) throws Exception
	{
		List list = ddList[operation];
		if(list == null)
		{
			list = new ArrayList();
			ddList[operation] = list;
		}
		return list;
	}
	
	/**
	 * Splits a path at "!/" into a jar file and an entry, makes the jar file absolute and builds a
	 * jar URL. For example, lib/a.jar!/conf/dd.xml run from /opt/app gives
	 * jar:file:/opt/app/lib/a.jar!/conf/dd.xml. A path without "!/" makes substring throw.
	 */
	private static URL getJarURL(String relativeJarPath) throws Exception
	{
		int index = relativeJarPath.indexOf("!/");
		File absFile = new File(relativeJarPath.substring(0,index)).getAbsoluteFile();
		URL url = new URL("jar","",absFile.toURL().toString()+relativeJarPath.substring(index));
		return url;
	}

	/**
	 * True when a difference needs database work: the constraint value, the local or referenced
	 * column sets compared by mutual containment, or the master table.
	 */
	private static boolean isFKModifiedAsPerDB(ForeignKeyDefinition oldFK, ForeignKeyDefinition newFK)
	{
		boolean ret = ((oldFK.getConstraints() != newFK.getConstraints())
		|| (!(oldFK.getFkColumns().containsAll(newFK.getFkColumns()) && newFK.getFkColumns().containsAll(oldFK.getFkColumns())))
		|| (!(oldFK.getFkRefColumns().containsAll(newFK.getFkRefColumns()) && newFK.getFkRefColumns().containsAll(oldFK.getFkRefColumns())))
		|| (!oldFK.getMasterTableName().equals(newFK.getMasterTableName())));
		logger.log(Level.INFO, "isFKModifiedAsPerDB :: "+ ret);
		return ret;
	}
	/**
	 * True when only metadata differs: the bidirectional flag, or the description under a
	 * null-safe comparison.
	 */
	private static boolean isFKModifiedAsPerCache(ForeignKeyDefinition oldFK, ForeignKeyDefinition newFK)
	{
		boolean ret = ((oldFK.isBidirectional() != newFK.isBidirectional())
				|| (oldFK.getDescription() == null && newFK.getDescription() != null)
				|| (oldFK.getDescription() != null && newFK.getDescription() == null)
				|| (oldFK.getDescription() != null && newFK.getDescription() != null
						&& !oldFK.getDescription().equals(newFK.getDescription())));
		logger.log(Level.INFO, "isFKModifiedAsPerCache :: "+ ret);
		return ret;
	}

	/**
	 * An FK is dropped from its slave table by name.
	 */
	private static AlterTableQuery getATQForDeleteFK(ForeignKeyDefinition oldFK)
	{
		AlterTableQuery query =  new AlterTableQueryImpl(oldFK.getSlaveTableName(), AlterTableQuery.DELETE_FOREIGN_KEY);
		query.setConstraintName(oldFK.getName());
		return query;
	}
	/**
	 * Copies every database-relevant attribute plus the bidirectional flag, so the same builder
	 * can produce both a forward add and a revert that recreates an old FK.
	 */
	private static AlterTableQuery getATQForAddFK(ForeignKeyDefinition newFK)
	{
		AlterTableQuery query =  new AlterTableQueryImpl(newFK.getSlaveTableName(), AlterTableQuery.ADD_FOREIGN_KEY);
		query.setFKConstraint(newFK.getConstraints());
		query.setConstraintName(newFK.getName());
		query.setFKMasterTableName(newFK.getMasterTableName());
		query.setFKLocalColumns(newFK.getFkColumns());
		query.setFKReferenceColumns(newFK.getFkRefColumns());
		query.setBidirectional( newFK.isBidirectional());
		return query;
	}

	/**
	 * Compares the FKs of one table by name, using the first 30 characters of the new name. A new
	 * FK with no old match, or whose old match is already marked, is only added. A modified FK is
	 * dropped and re-added, executable only when isFKModifiedAsPerDB says so. Old FKs whose name
	 * matches no truncated new name, and which are not marked, are dropped with a re-add as the
	 * revert.
	 */
	public static void alterFKS(List[] dataList, List[] revertList,	TableDefinition oldDef, TableDefinition newDef) throws Exception
	{
		List oldfkList = oldDef.getForeignKeyList();
		List newfkList = newDef.getForeignKeyList();
		
		boolean needsExecInDB = false;
		boolean isModified = false;
		//Adding & modifying the New FK constraints.
		if(newfkList != null)
		{
			for(Iterator newFKIterator = newfkList.iterator();newFKIterator.hasNext();)
			{
				ForeignKeyDefinition newFK = (ForeignKeyDefinition)newFKIterator.next();
				ForeignKeyDefinition oldFK = oldDef.getForeignKeyDefinitionByName((newFK.getName().length() <= 30?newFK.getName():newFK.getName().substring(0, 30)));	//the new FK name is looked up truncated to 30 characters
				if(oldFK == null || isConstraintMarkedForDrop(oldFK.getName()) )
				{
					 getListFromArray(dataList,ADD_FK).add(getATQForAddFK(newFK));
					 getListFromArray(revertList,DELETE_FK).add(getATQForDeleteFK(newFK));
				}
				else
				{
					// isFKModifiedAsPerDB always runs and sets needsExecInDB; the metadata check
					// runs only when the database check is false. Example: if only the description
					// differs, needsExecInDB is false and all four queries are queued with
					// isExecutable false.
					isModified = (needsExecInDB = isFKModifiedAsPerDB(oldFK, newFK)) || isFKModifiedAsPerCache(oldFK, newFK);
					if(isModified && !isConstraintMarkedForDrop(oldFK.getName()))
					{
						AlterTableQuery fkQuery = getATQForAddFK(newFK);
						fkQuery.setIsExecutable(needsExecInDB);
						getListFromArray(dataList,ADD_FK).add(fkQuery);
						
						fkQuery = getATQForDeleteFK(newFK);
						fkQuery.setIsExecutable(needsExecInDB);
						getListFromArray(revertList,DELETE_FK).add(fkQuery);						
						
						fkQuery = getATQForDeleteFK(oldFK);
						fkQuery.setIsExecutable(needsExecInDB);
						getListFromArray(dataList,DELETE_FK).add(fkQuery);
						
						fkQuery = getATQForAddFK(oldFK);
						fkQuery.setIsExecutable(needsExecInDB);
						getListFromArray(revertList,ADD_FK).add(fkQuery);													
					}
				}
			}
		}
		if(oldfkList != null)
		{
			for(Iterator oldFKIterator = oldfkList.iterator();oldFKIterator.hasNext();)
			{
				ForeignKeyDefinition oldFK = (ForeignKeyDefinition)oldFKIterator.next();
				boolean isFKFound = false;
				
				if(newDef.getForeignKeyList() != null)
				{
					for(Iterator iterator = newDef.getForeignKeyList().iterator();!isFKFound && iterator.hasNext();)
					{
						ForeignKeyDefinition f = (ForeignKeyDefinition)iterator.next();
						// Matches when the first 30 characters of the new name equal the old name.
						isFKFound = (f.getName().length() <= 30?f.getName():f.getName().substring(0, 30)).equals(oldFK.getName());
					}
				}
				if(!isFKFound && !isConstraintMarkedForDrop(oldFK.getName()))
				{
					getListFromArray(dataList,DELETE_FK).add(getATQForDeleteFK(oldFK));
					//When oldFK is removed, it has to be added for revert changes
					getListFromArray(revertList,ADD_FK).add(getATQForAddFK(oldFK));
				}
			}
		}
	}
	//UK's
	private static boolean isUKModified(UniqueKeyDefinition oldUK, UniqueKeyDefinition newUK)
	{
		// Applies the same rule as isPKModified: the old name against the first 30 characters of
		// the new name, and columns by mutual containment.
		return (!oldUK.getName().equals(newUK.getName().length() <= 30 ? newUK.getName() : newUK.getName().substring(0, 30)) || !oldUK.getColumns().containsAll(newUK.getColumns()) || !newUK.getColumns().containsAll(oldUK.getColumns()));
	}
	/**
	 * A UK add carries the columns and the name; a delete carries only the name.
	 */
	private static AlterTableQuery getATQForAddUK(TableDefinition newDef,UniqueKeyDefinition newUK)
	{
		AlterTableQuery query =  new AlterTableQueryImpl( newDef.getTableName(), AlterTableQuery.ADD_UNIQUE_KEY);
		query.setUniqueCols(newUK.getColumns());
		query.setConstraintName(newUK.getName());
		return query;
	}
	private static AlterTableQuery getATQForDeleteUK(TableDefinition oldDef,UniqueKeyDefinition oldUK)
	{
		AlterTableQuery query =  new AlterTableQueryImpl( oldDef.getTableName() , AlterTableQuery.DELETE_UNIQUE_KEY);
		query.setConstraintName(oldUK.getName());
		return query;
	}
	/**
	 * Compares UKs the way alterFKS compares FKs, using the first 30 characters of the new name.
	 * An old UK counts as marked when its table-plus-columns key is in droppedConstraint. New UKs,
	 * and UKs whose old match is marked, are added. Modified UKs are dropped and re-added, with
	 * DELETE_UK running before ADD_UK at apply time. Old UKs with no name match that are not
	 * marked are dropped.
	 */
	public static void alterUKS(List[] dataList, List[] revertList,TableDefinition oldDef, TableDefinition newDef) throws Exception
	{
		List oldUKS = oldDef.getUniqueKeys();
		List newUKS = newDef.getUniqueKeys();
		//Adding & modifying the New UK's
		if(newUKS != null)
		{
			for(Iterator newUKIterator = newUKS.iterator();newUKIterator.hasNext();)
			{
				UniqueKeyDefinition newUK = (UniqueKeyDefinition)newUKIterator.next();
				UniqueKeyDefinition oldUK = oldDef.getUniqueKeyDefinitionByName((newUK.getName().length() <= 30?newUK.getName():newUK.getName().substring(0, 30)));//the new UK name is looked up truncated to 30 characters
				boolean isMarkedForDrop = false;
				if( oldUK != null)
				{
					// Uses the same key format that handleColumnIfConstraint uses when marking.
					String oldUKConstName = oldDef.getTableName() + oldUK.getColumns().toString();
					isMarkedForDrop =  isConstraintMarkedForDrop(oldUKConstName);
				}
				if(oldUK == null || isMarkedForDrop )
				{
					getListFromArray(dataList,ADD_UK).add(getATQForAddUK(newDef, newUK));
					//If UK is found to be added, it has to be removed for revert schema:
					getListFromArray(revertList,DELETE_UK).add(getATQForDeleteUK(newDef, newUK));
				}
				else
				{	
					if(isUKModified(oldUK, newUK) && !isMarkedForDrop )
					{
						getListFromArray(dataList,ADD_UK).add(getATQForAddUK(newDef, newUK));
						//Previously added UK , should be removed for revert changes:
						getListFromArray(revertList,DELETE_UK).add(getATQForDeleteUK(newDef, newUK));
						//Removing of UK is added here:
						getListFromArray(dataList,DELETE_UK).add(getATQForDeleteUK(oldDef, oldUK));
						//Adding of old UK is added to revert all the changes:
						getListFromArray(revertList,ADD_UK).add(getATQForAddUK(oldDef, oldUK));
					}
				}
			}
		}
		//Removing the old UK's missing in the new definition
		if(oldUKS != null)
		{
			for(Iterator oldUKIterator = oldUKS.iterator();oldUKIterator.hasNext();)
			{
				UniqueKeyDefinition oldUK = (UniqueKeyDefinition)oldUKIterator.next();
				boolean isUKFound = false;
				if(newDef.getUniqueKeys() != null)
				{
					for(Iterator iterator = newDef.getUniqueKeys().iterator();!isUKFound && iterator.hasNext();)
					{
						UniqueKeyDefinition u = (UniqueKeyDefinition)iterator.next();
						isUKFound = (u.getName().length() <= 30?u.getName():u.getName().substring(0, 30)).equals(oldUK.getName());
					}
				}
				String oldUkConstName = oldDef.getTableName() + oldUK.getColumns().toString();
				if(!isUKFound && !isConstraintMarkedForDrop(oldUkConstName))
				{
					getListFromArray(dataList,DELETE_UK).add(getATQForDeleteUK(oldDef, oldUK));
					// dropping old UK needs to be added to revert changes.
					getListFromArray(revertList,ADD_UK).add(getATQForAddUK(oldDef, oldUK));
				}
			}
		}
		
	}
	//IDX's
	private static boolean isIDXModified(IndexDefinition oldIDX ,IndexDefinition newIDX)
	{
		
		// Applies the same rule as for keys: the old name against the first 30 characters of the
		// new name, and columns by mutual containment.
		return (!oldIDX.getName().equals(newIDX.getName().length() <= 30 ? newIDX.getName() : newIDX.getName().substring(0, 30)) || !oldIDX.getColumns().containsAll(newIDX.getColumns()) || !newIDX.getColumns().containsAll(oldIDX.getColumns()));
	}
	private static AlterTableQuery getATQForAddIDX(TableDefinition newDef,IndexDefinition newIDX)
	{
		AlterTableQuery query =  new AlterTableQueryImpl( newDef.getTableName(), AlterTableQuery.ADD_INDEX);
		query.setIndexColumns(newIDX.getColumns());
		query.setConstraintName(newIDX.getName());
		return query;
	}
	private static AlterTableQuery getATQForDeleteIDX(TableDefinition oldDef,IndexDefinition oldIDX)
	{
		AlterTableQuery query =  new AlterTableQueryImpl( oldDef.getTableName() , AlterTableQuery.DELETE_INDEX);
		query.setConstraintName(oldIDX.getName());
		return query;
	}
	/**
	 * Index comparison follows alterUKS, except that droppedConstraint is not consulted. A new
	 * index is added, a modified one is dropped and re-added, and an old index whose name matches
	 * no truncated new name is dropped.
	 */
	public static void alterIDXS(List[] dataList, List[] revertList,TableDefinition oldDef, TableDefinition newDef) throws Exception
	{
		List oldIDXS = oldDef.getIndexes();
		List newIDXS = newDef.getIndexes();
		//Adding & modifying the New IDX's
		if(newIDXS != null)
		{
			for(Iterator newIDXIterator = newIDXS.iterator();newIDXIterator.hasNext();)
			{	
				IndexDefinition newIDX = (IndexDefinition)newIDXIterator.next();
				IndexDefinition oldIDX = oldDef.getIndexDefinitionByName((newIDX.getName().length() <= 30?newIDX.getName():newIDX.getName().substring(0, 30)));//the new index name is looked up truncated to 30 characters
				if(oldIDX == null )
				{
					getListFromArray(dataList,ADD_IDX).add(getATQForAddIDX(newDef, newIDX));
					//If Index found for adding, it has to be removed for revert changes:
					getListFromArray(revertList,DELETE_IDX).add(getATQForDeleteIDX(newDef, newIDX));
				}
				else
				{	
					// delete and add only if the index is modified
					if(isIDXModified(oldIDX, newIDX))
					{
						getListFromArray(dataList,ADD_IDX).add(getATQForAddIDX(newDef, newIDX));
						//Previously Index added, should be removed for revert changes.
						getListFromArray(revertList,DELETE_IDX).add(getATQForDeleteIDX(newDef, newIDX));
						//Removing of IDX is added here:
						getListFromArray(dataList,DELETE_IDX).add(getATQForDeleteIDX(oldDef, oldIDX));
						//Adding old IDX is added to revert for all the changes.
						getListFromArray(revertList,ADD_IDX).add(getATQForAddIDX(oldDef, oldIDX));
					}
				}
			}
		}
		//Removing the old IDX's missing in the new definition
		if(oldIDXS != null)
		{
			for(Iterator oldIDXIterator = oldIDXS.iterator();oldIDXIterator.hasNext();)
			{
				IndexDefinition oldIDX = (IndexDefinition)oldIDXIterator.next();
				boolean isIDXFound = false;
				if(newIDXS != null)
				{
					for(Iterator iterator = newIDXS.iterator();!isIDXFound && iterator.hasNext();)
					{
						IndexDefinition idx = (IndexDefinition)iterator.next();
						isIDXFound = (idx.getName().length() <= 30?idx.getName():idx.getName().substring(0, 30)).equals(oldIDX.getName());
					}
				}
				if(!isIDXFound)
				{
					getListFromArray(dataList,DELETE_IDX).add(getATQForDeleteIDX(oldDef, oldIDX));
					// this should be added to revert changes.
					getListFromArray(revertList,ADD_IDX).add(getATQForAddIDX(oldDef, oldIDX));
				}
			}
		}
		
	}
	
	/**
	 * Two null sets are equal, and a null set against a non-null one is different. Otherwise from,
	 * to and pattern are compared by hash code. The value list is compared by size and containment
	 * when both lists exist, so order is ignored: [A, B] and [B, A] are equal even though their
	 * List hash codes differ.
	 */
	private static boolean isAVEquals( AllowedValues oldVal, AllowedValues newVal)
	{
		if( newVal == null && oldVal == null)
		{
			return true;
		}
		if( oldVal != null && newVal == null)
		{
			return false;
		}
		
		if( newVal != null && oldVal == null)
		{
			return false;
		}
		int [] oldHash = getAVHashCode(oldVal);
		int [] newHash = getAVHashCode(newVal);
		for(int i = 0; i < oldHash.length; i++)
		{
			// value lists are compared by content, so that the order does not matter
			if( (i == 2) && ( oldVal.getValueList() != null) && ( newVal.getValueList() != null))
			{
				// When either list is null, this index falls through to the hash comparison, where
				// a missing list counts as -1.
				if( oldVal.getValueList().size() != newVal.getValueList().size())
				{
					return false;
				}
				Iterator iterator = oldVal.getValueList().iterator();
				while( iterator.hasNext())
				{
					if( !newVal.getValueList().contains( iterator.next()))
					{
						return false;
					}
				}
			}
			else if( oldHash[i] != newHash[i])
			{
				for( int j = 0; j < oldHash.length; j++)
				{
					logger.log(Level.FINE, "oldHash["+j + "] != newHash["+j+"] : = "+ oldHash[j] + " != " +newHash[j]);
				}
				return false;
			}
		}
		return true;
	}	
	/**
	 * Four slots, for from, to, value list and pattern; each holds -1 when its field is null.
	 */
	private static int [] getAVHashCode( AllowedValues av)
	{
		int[] hashCodes = new int[4];
		
		hashCodes[0] = (av.getFromVal()!=null?av.getFromVal().hashCode():-1);
		hashCodes[1] = (av.getToVal()!=null?av.getToVal().hashCode():-1);
		hashCodes[2] = (av.getValueList()!=null?av.getValueList().hashCode():-1);
		hashCodes[3] = (av.getPattern()!=null?av.getPattern().hashCode():-1);
		
		return hashCodes;
	}
	
	/**
	 * Builds a MODIFY_COLUMN query from the new column and appends it to the MODIFY_COLUMN list
	 * only when the data type, size, nullability or default differ. Differing allowed values throw
	 * DataAccessException. The MODIFY_COLUMN slot must already hold a list, since it is indexed
	 * directly rather than through getListFromArray.
	 */
	private static void genBasedOncolumn(List [] dataList, ColumnDefinition oldCol,TableDefinition oldTabDef,ColumnDefinition newCol,TableDefinition newTabDef) throws Exception
	{
		
		AlterTableQuery query = new AlterTableQueryImpl( newCol.getTableName(), newCol.getColumnName(), AlterTableQuery.MODIFY_COLUMN);
		query.setDataType(newCol.getDataType());
		boolean modified = false;
		if(!newCol.getDataType().equals(oldCol.getDataType()))
		{
			modified = true;
		}
		query.setMaxLength(newCol.getMaxLength());
		if(newCol.getMaxLength() != oldCol.getMaxLength())
		{
			modified = true;
		}
		
		if(newCol.isNullable() != oldCol.isNullable())
		{
			modified = true;
		}
		query.setNullable(newCol.isNullable());
		// Defaults are compared as strings, so null becomes "null" and an Integer 5 equals a
		// String "5".
		if(!((""+newCol.getDefaultValue()).equals(""+oldCol.getDefaultValue())))
		{
			modified = true;
		}
		if(newCol.getDefaultValue() != null)
		{
			query.setDefaultValue(newCol.getDefaultValue());
		}
	
		if(!isAVEquals( oldCol.getAllowedValues(), newCol.getAllowedValues()))
		{
			throw new DataAccessException("Allowed values cannot be set while adding column :  newCol"+newCol+" old col "+oldCol); //No I18N
		}
		if(modified)
		{
			dataList[MODIFY_COLUMN].add(query);
		}
	}
	/**
	 * Checks an alter query against the loaded metadata and the current row counts before it runs.
	 * The query's own validate comes first, with QueryConstructionException rewrapped as
	 * MetaDataException. Column changes are restricted on tables that have rows, FKs and UKs are
	 * checked for duplicates and type mismatches, and PK and index operations always throw. Other
	 * operation types pass.
	 */
	static void validateAlterTableQuery( AlterTableQuery alterTableQuery) throws MetaDataException, SQLException, DataAccessException
	{
		try
		{
			alterTableQuery.validate();
		}
		catch(QueryConstructionException qce)
		{
			throw new MetaDataException( qce.getMessage());
		}
		String tableName = alterTableQuery.getTableName();
		String columnName = null;
		
		TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName( tableName );
		
		int operation = alterTableQuery.getOperationType();
		
		ColumnDefinition oldColumnDefinition = null;
		long [] valueFromDB = null;
		long count = 0;
		long countDistinct = 0; 
		long notNullCount = 0; 
		
		switch( operation )
		{
			case AlterTableQuery.MODIFY_COLUMN:
				// get the column name
				columnName = alterTableQuery.getColumnName();
				
				oldColumnDefinition = tableDefinition.getColumnDefinitionByName( columnName );
				if( oldColumnDefinition == null)
				{
					throw new MetaDataException("Column with this name - "+columnName+" doesnot exists in this table - "+tableName);
				}
				// total row count, distinct count and not-null count of the column
				valueFromDB = getFirstRowFromDB( tableName, columnName);
				count = valueFromDB[0];
				countDistinct = valueFromDB[1];
				notNullCount = valueFromDB[2];
				// An empty table accepts any column change. Otherwise size cannot shrink, the data
				// type may only follow convertableDataTypes while non-null values exist, and
				// switching to non-nullable needs every row non-null: 10 rows with 8 non-null
				// values are refused.
				if( count != 0 )
				{
					// if not, check does it wants to reduce the maxlength
					if( oldColumnDefinition.getMaxLength() > alterTableQuery.getMaxLength())
					{
						throw new MetaDataException("Maximum size of a column cannot be reduced, when the table is not empty -- tableName : "+tableName+" -- columnName : "+columnName);
					}
					// does it wants to change its datatype
					if( !oldColumnDefinition.getDataType().equals(alterTableQuery.getDataType()) && notNullCount != 0)
					{
						String oldDataType = oldColumnDefinition.getDataType().toUpperCase();
						// Both types are upper-cased, so the lookup ignores case. A type with no
						// entry cannot change once the column holds non-null values.
						if( convertableDataTypes.get(oldDataType) == null || !(convertableDataTypes.get(oldDataType).contains( alterTableQuery.getDataType().toUpperCase())))
						{
							throw new MetaDataException("Datatype of the column ["+tableName+"] -- columnName ["+columnName+"] " +
									"can be changed only when the column is empty or when the new datatype is convertible from old one." +
									" See the convertableDataTypes :: "+convertableDataTypes);
						}
					}
					// does it wants to change from nullable to non-nullable
					if( oldColumnDefinition.isNullable() && !alterTableQuery.isNullable())
					{
						if( notNullCount != count)
						{
							throw new MetaDataException("Since the column - "+columnName+" of table - "+tableName+" already contains null values, this column cannot be altered to a non-nullable column");
						}
					}
					// does it want to change from non-nullable to nullable - no need to check
					// does it want to change from non-unique to unique
					if( !oldColumnDefinition.isUnique() && alterTableQuery.isUnique() && notNullCount != countDistinct)
					{
						// Unique needs as many distinct values as non-null ones, so 8 non-null
						// values with 7 distinct are refused.
						throw new MetaDataException("This column - "+columnName+" of table - "+tableName+" cannot be altered to unique column, since this column already contains some duplicate values");
					}
					
					// does it want to change from unique to non-unique - no need to check
				}
				break;
			case AlterTableQuery.ADD_COLUMN:
				// get the column name
				columnName = alterTableQuery.getColumnName();
				
				// check does this column already exists in that table
				oldColumnDefinition = tableDefinition.getColumnDefinitionByName( columnName );
				if( oldColumnDefinition != null)
				{
					throw new MetaDataException("A column with this name : "+columnName+" already exists in this table : "+tableName);
				}
				
				// total row count of the table
				valueFromDB = getFirstRowFromDB( tableName, null);
				// With no column name, only the row count is fetched.
				count = valueFromDB[0];
				// On a non-empty table, a unique column with a default is refused, and a
				// non-nullable column needs a default.
				if( count > 0)
				{
					// if found data exists,
					// check does it wants to add as unique column
					if( alterTableQuery.isUnique() && alterTableQuery.getDefaultValue() != null)
					{
						throw new MetaDataException("Since the table "+tableName+" already contains rows, a new unique column cannot be added.");
					}
					// if non-unique column, check is the default value set
					// and non-null
					if( !alterTableQuery.isNullable() && alterTableQuery.getDefaultValue() == null)
					{
						throw new MetaDataException("The default value should be set for adding a non-nullable column. TableName - "+tableName+" ColumnName - "+columnName);
					}
					// for nullable column -- no need to set the default value
				}
				break;
				
			// The master table must exist, and no existing FK to the same master may cover the
			// same local column set. Neither column list may be empty, and local and referenced
			// columns are paired by position and must share a data type. Both lists are expected
			// to have equal length, with every named column defined.
			case AlterTableQuery.ADD_FOREIGN_KEY:
				// check the existance of the master table
				String masterTableName =alterTableQuery.getFKMasterTableName();
				// to validate whether master exists or no
				TableDefinition masterTd = MetaDataUtil.getTableDefinitionByName( masterTableName );
				
				List alterlocCols = alterTableQuery.getFKLocalColumns();
				List alterrefCols = alterTableQuery.getFKReferenceColumns();
				// check does master table exists
				if( masterTd == null )
				{
					throw new MetaDataException("No such table exists with the name :: "+masterTableName);
				}
				
				// check does this foreign key definition is same as any existing FK Definitions
				List fkList = tableDefinition.getForeignKeyList();
				if(fkList != null)
				{
					Iterator fkIterator = fkList.iterator();
					while( fkIterator.hasNext() )
					{
						ForeignKeyDefinition fkd = (ForeignKeyDefinition) fkIterator.next();
						// check only if its table names match
						if( fkd.getMasterTableName().equals(masterTableName) )
						{
							List localCols = new ArrayList();
							List fkColumns = fkd.getForeignKeyColumns();
							Iterator fkColIterator = fkColumns.iterator();
							while( fkColIterator.hasNext() )
							{
								ForeignKeyColumnDefinition fkcd = (ForeignKeyColumnDefinition)fkColIterator.next();
								localCols.add( fkcd.getLocalColumnDefinition().getColumnName() );
							}
							//checking does these local columns exists between the slave and master table -- to ensure that its not same as that of FK being added
							if( localCols.size() == alterlocCols.size() && localCols.containsAll(alterlocCols))
							{
								throw new MetaDataException("A ForeignKey for the same set of columns - "+localCols+" between the table - ["+tableName+"] and ["+masterTableName+"] already exists");
							}
						}
					}
				}
				
				// check whether the local columns or the reference columns are empty
				if( alterlocCols.size() == 0 ||  alterrefCols.size() == 0 )
				{
					throw new MetaDataException("Either LocalColumns or ReferenceColumns is empty.");
				}
				
				// get datatype of each localColumn and the referenceColumn, if it is mismatching raise an error...
				Iterator lcIterator = alterlocCols.iterator();
				Iterator rfIterator = alterrefCols.iterator();
				while( lcIterator.hasNext() )
				{
					String lcColName = (String)lcIterator.next();
					String rfColName = (String)rfIterator.next();
					String lcDataType = tableDefinition.getColumnDefinitionByName(lcColName).getDataType();
					String rfDataType = masterTd.getColumnDefinitionByName(rfColName).getDataType();
					if( !lcDataType.equals(rfDataType) )
					{
						throw new MetaDataException("local column : "+lcColName+" - data-type - ["+lcDataType+"] " +
							"differs from the reference column : "+rfColName+" - data-type - ["+rfDataType+"]");
					}
				}
				
				break;
			// The FK must exist on the table, and a table that takes part in a personality keeps
			// its FKs.
			case AlterTableQuery.DELETE_FOREIGN_KEY:
				// check where table has the fk definition with the given name
				ForeignKeyDefinition fkdef = tableDefinition.getForeignKeyDefinitionByName( alterTableQuery.getConstraintName());
				if( fkdef == null)
				{
					throw new MetaDataException("No foreign key exists with this name ["+alterTableQuery.getConstraintName()+"] in this table + ["+tableName+"]");
				}
				
				// we can't remove for personality tables
				if( PersonalityConfigurationUtil.isPartOfPersonality(tableName))
				{
					throw new MetaDataException("This foreign key cannot be removed, since the table is participating in a personality");
				}
				
				break;
			// The new UK may not repeat the column set of the PK or of any existing UK, compared
			// by mutual containment. The table is expected to have a PK.
			case AlterTableQuery.ADD_UNIQUE_KEY:
				PrimaryKeyDefinition pkd = tableDefinition.getPrimaryKey();
				List pkCols = pkd.getColumnList();
				List alterUkCols = alterTableQuery.getUniqueCols();
				if( alterUkCols.containsAll(pkCols) && pkCols.containsAll(alterUkCols))
				{
					throw new MetaDataException("Already the primary key is defined for this same set of columns :: "+alterUkCols);
				}
				List ukDefs = tableDefinition.getUniqueKeys();
				if( ukDefs != null && ukDefs.size() > 0)
				{
					Iterator ukIterator = ukDefs.iterator();
					while( ukIterator.hasNext() )
					{
						UniqueKeyDefinition ukd = (UniqueKeyDefinition) ukIterator.next();
						List ukCols = ukd.getColumns();
						if( alterUkCols.containsAll(ukCols) && ukCols.containsAll(alterUkCols))
						{
							throw new MetaDataException("Already a unique key with the name ["+ukd.getName()+"], is defined for this same set of columns :: "+alterUkCols);
						}
					}
				}
				
				break;
			case AlterTableQuery.DELETE_PRIMARY_KEY:
			case AlterTableQuery.ADD_PRIMARY_KEY:
			case AlterTableQuery.ADD_INDEX:
			case AlterTableQuery.DELETE_INDEX:
				throw new MetaDataException( "Not yet implemented");
			default:
				break;
		}
	}
	/**
	 * Runs one aggregate query and returns its values in select order: the table's row count,
	 * then, when a column is given, its distinct count and its non-null count. A null value
	 * becomes 0. Only the first row is read, which is the single row an aggregate without grouping
	 * returns.
	 */
	static long[] getFirstRowFromDB(String tableName, String columnName) throws SQLException
	{
		SelectQuery sq = new SelectQueryImpl(new Table(tableName));
		sq.addSelectColumn( new Column(null, "*").count());
		if( columnName != null )
		{
			sq.addSelectColumn( new Column(tableName, columnName).distinct().count());
			sq.addSelectColumn( new Column(tableName, columnName).count());
		}
		RelationalAPI relAPI = RelationalAPI.getInstance();
		Connection connection = null;
		DataSet ds = null;
		try
		{
			connection   = relAPI.getConnection();
			try
			{
				ds = relAPI.executeQuery( sq, connection);
			}
			catch(QueryConstructionException qce)
			{
				throw new SQLException(qce.getMessage());
			}
			int size = ds.getColumnCount();
			long[] returnObject = new long[ size ];
			ds.next();
			for( int i= 1; i <= size; i++)
			{
				Object val = ds.getValue(i);
				// Each value is parsed through its string form, so any integral count the driver
				// returns fits into a long.
				returnObject[i-1] = val != null ? Long.parseLong(val.toString()) : 0; 
			}
			return returnObject;
		}
		finally
		{
			try
			{
				if( ds != null)
				{
					ds.close();
				}
			}
			catch( Exception e)
			{
				e.printStackTrace();
			}
			// Errors while closing are printed and ignored, so they cannot replace the query's own
			// exception.
			try{connection.close();}
			catch(Exception e){e.printStackTrace();}
		}
	}
	
	/**
	 * Filled once by getAllDataSources from every DataSource row except default, then kept for
	 * later calls. It also feeds the non-MDS branch of the private executeQueryInAllDS.
	 */
	private static List dataSources = null;
	/**
	 * Maps a data source name to the table names it holds; setTables writes it, and getTables and
	 * the private executeQueryInAllDS read it.
	 */
	private static HashMap dataSourceVsTables = new HashMap();
	/**
	 * The first call queries the DataSource rows whose DSNAME is not default. Later calls return
	 * the same list, so sources added afterwards are not seen.
	 */
	public static List getAllDataSources() throws DataAccessException
	{
		if( dataSources == null)
		{
			dataSources = new ArrayList();
			DataObject dataObject = DataAccess.get("DataSource", new Criteria(new Column("DataSource", "DSNAME"), "default", QueryConstants.NOT_EQUAL));
			Iterator iterator = dataObject.getRows( "DataSource");
			while( iterator.hasNext() )
			{
				Row row = (Row) iterator.next();
				dataSources.add((String)row.get("DSNAME"));
			}
		}
		return dataSources;
	}
	/**
	 * Sets the table names which is there in the specified datasource.
	 * @param dsName This will be "*" if the table is there in all the dataSources available.
	 * @param tableNames Names of the table.
	 */
	public static void setTables(String dsName, List tableNames) throws DataAccessException
	{
		// "*" stores the same tableNames list under each known non-default source, rather than
		// under a "*" key.
		if( dsName.equals("*") )
		{
			List dataSources = getAllDataSources();
			
			for(int i=0;i<dataSources.size();i++)
			{
				String key = (String)dataSources.get(i);
				dataSourceVsTables.put(key, tableNames);
			}
		}
		else
		{
			dataSourceVsTables.put(dsName, tableNames);
		}
	}
	/**
	 * Returns the list of all tablenames in the datasource which is configured.
	 * If nothing is added for the particular Data source returns the tables configured with "*".
	 * @param dsName Datasource name 
	 * @return List of string tablename (or) will return the null, if nothing is configured for that Data source.
	 */
	public static List getTables(String dsName)
	{
		// A source with no entry falls back to the list stored under "*", and the result is null
		// when that is absent too.
		List tables = (List)dataSourceVsTables.get(dsName);
		tables = tables == null?(List)dataSourceVsTables.get("*"):tables;
		return tables;
	}
}
