/*
 * Migrates the persistence layer's own metadata tables (TableDetails, ColumnDetails,
 * AllowedValues, ConstraintDefinition, IndexDefinition, RelationalCriteria, SeqGenState) from one
 * release to the next. Each doChanges_FROM_X_TO_Y method takes an operation flag compared against
 * UpdateManagerUtil.INSTALL or UpdateManagerUtil.REVERT; any other value only logs a warning. An
 * install usually changes the physical table through RelationalAPI.alterTable and then records the
 * same change in the metadata tables. A revert undoes the change. Each public method opens its own
 * connection and statement, passes the statement to the private helpers and closes both in its
 * finally block. Table and column IDs are looked up on demand, and new IDs are drawn from the
 * registered sequence generators.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetaDDChanges
{
	/**
	 * Obtained once when the class loads and shared by every method; all SQL generation and every
	 * alterTable call goes through this instance.
	 */
	private static RelationalAPI relAPI = RelationalAPI.getInstance();
	private static Logger logger= Logger.getLogger(MetaDDChanges.class.getName());
	
	private static RelationalAPI getRelationalAPI()
	{
		return relAPI;
	}
	
	private static void log(String message)
	{
		logger.log(Level.INFO,message);
	}
	
	private static void log(String message, Object[] args)
	{
		logger.log(Level.INFO,message,args);
	}
	
	/**
	 * Logs the SQL before running it and logs a confirmation after. If stmt.execute throws, the
	 * confirmation is not logged, so the last "SQL ::" entry shows the failing statement.
	 */
	private static void execute(Statement stmt,String sql)throws Exception
	{
		log("SQL :: "+sql);
		stmt.execute(sql);
		log("SQL Executed.");
	}
	
	/**
	 * Builds an INSERT from a Row by walking the table definition's column list in order and
	 * keeping only non-null values. Columns left unset in the row are absent from the statement,
	 * so the database applies its own default to them.
	 */
	private static void execute(Statement stmt,Row row)throws Exception
	{
		String tableName = row.getTableName();
		TableDefinition td=MetaDataUtil.getTableDefinitionByName(tableName);
		Map insertColumnsMap = new HashMap();
		List columnNames=td.getColumnNames();
		int colCount=columnNames.size();
		
		for(int i=0;i<colCount;i++)
		{
			String columnName=(String)columnNames.get(i);
			Object value=row.get(columnName);
			if(value !=null)
			{
				Column column= new Column(tableName,columnName);
				ColumnDefinition cd=td.getColumnDefinitionByName(columnName);
				// The column definition is attached so the SQL generator can format the value by
				// its type; if setDefinition is absent, the column is still inserted without it.
				try
				{
					column.setDefinition(cd);
				}
				catch(NoSuchMethodError e)
				{
					// setDefinition may be absent at runtime
				}
				insertColumnsMap.put(column,value);
			}
		}
		String insertSQL=getRelationalAPI().getInsertSQL(tableName, insertColumnsMap);
		execute(stmt,insertSQL);
	}
	/**
	 * Changes only the physical table; callers record the matching change in ColumnDetails or
	 * ConstraintDefinition themselves.
	 */
	private static void execute(AlterTableQuery atq)throws Exception
	{
		log("Going to execute : [{0}] ",new Object[]{atq});
		getRelationalAPI().alterTable(atq);
		log("Executed successfully.");
	}
	private static  void execute(Statement stmt,UpdateQuery updateQuery) throws Exception
	{
		String sql = getUpdateSQL(updateQuery);
		execute(stmt,sql);
	}
	private static String getUpdateSQL(UpdateQuery updateQuery) throws Exception
	{
		// Builds the UPDATE text from the query's table name, its map of columns to new values and
		// its criteria.
		String updatesql = getRelationalAPI().getUpdateSQL(updateQuery.getTableName(),updateQuery.getUpdateColumns(),updateQuery.getCriteria());
		return updatesql;
	}
	private static String getSelectSQL(Query query) throws Exception
	{
		String selectSQL = getRelationalAPI().getSelectSQL(query);
		return selectSQL;
	}
		
	/**
	 * Updates only the MAX_SIZE metadata for one column; the physical width must already have been
	 * changed by the caller's MODIFY_COLUMN alter, so both stay in step.
	 */
	private static void setMaxSize(Statement stmt,String tableName,String columnName,int maxsize)throws Exception
	{
		Long COLUMN_ID= getColumnID(stmt,tableName,columnName);
		
		UpdateQuery updateQuery=new UpdateQueryImpl("ColumnDetails");
		updateQuery.setUpdateColumn("MAX_SIZE",new Integer(maxsize));
		updateQuery.setCriteria(new Criteria(new Column("ColumnDetails","COLUMN_ID"),COLUMN_ID,QueryConstants.EQUAL));
		execute(stmt,updateQuery);
	}
	/**
	 * Tries three sources in turn: MetaDataUtil, then SBCache, then a TableDetails query through
	 * DataAccess. The first source that returns without throwing wins, even when it returns null.
	 * The statement parameter is not read here.
	 */
	private static Long getTableID(String tableName,Statement stmt) throws Exception
	{
		Long tableID = null;
		// NoSuchMethodError is caught in case the method is absent at runtime; fall back to the next lookup
		try{
			tableID = (Long) MetaDataUtil.getTableID(tableName);
			return tableID;
		}
		catch(NoSuchMethodError ex){}
		catch(Exception e){}
		
		try{
			tableID = (Long) SBCache.getTableID(tableName);
			return tableID;
		}
		catch(NoSuchMethodError ex){}
		catch(Exception e){}
		Criteria criteria=new Criteria(new Column("TableDetails","TABLE_NAME"), tableName, QueryConstants.EQUAL);
		DataObject dataObject=DataAccess.get("TableDetails", criteria);
		// Takes TABLE_ID from the first TableDetails row matching the name.
		tableID=(Long)dataObject.getRow("TableDetails").get("TABLE_ID");
		
		return tableID;
	}
	/**
	 * Tries MetaDataUtil first, then queries ColumnDetails by owning table ID and column name. It
	 * returns null when no row matches, which dropColumn relies on to skip absent columns.
	 */
	private static Long getColumnID(Statement stmt,String tableName,String columnName) throws Exception
	{
		Long columnID=null;
		
		// NoSuchMethodError is caught in case the method is absent at runtime; fall back to a query
		try{
			columnID = (Long) MetaDataUtil.getColumnID(tableName,columnName);
			return columnID;
		}
		catch(NoSuchMethodError ex){}
		catch(Exception e){}
		
		// The table ID is resolved through getTableID's own three-stage lookup before the column
		// query is built.
		Criteria criteria=new Criteria(new Column("ColumnDetails","TABLE_ID"), getTableID(tableName,stmt), QueryConstants.EQUAL);
		criteria=criteria.and(new Criteria(new Column("ColumnDetails","COLUMN_NAME"), columnName, QueryConstants.EQUAL));
		DataObject dataObject=DataAccess.get("ColumnDetails", criteria);
		if(!dataObject.isEmpty())
		{
			columnID=(Long)dataObject.getRow("ColumnDetails").get("COLUMN_ID");
		}
		return columnID;
	}
	private static Long getNextColumnID() throws Exception
	{
		return (Long)getNextUniqueID("ColumnDetails", "COLUMN_ID");
	}
        /**
         * A freshly created Row holds a UniqueValueHolder in its generated column, and the
         * generator name is read from it. If that generator is not yet registered, every generator
         * for the table is initialised from its definition and the lookup is retried. nextValue
         * consumes a value each call, even if the caller later fails.
         */
        private static Object getNextUniqueID(String tableName, String columnName) throws Exception{
		Row row = new Row(tableName);
        	UniqueValueHolder holderObj=(UniqueValueHolder)row.get(columnName);
        	String generatorName = holderObj.getGeneratorName();        
		SequenceGenerator gen = SequenceGeneratorRepository.get(generatorName);
		if (gen == null) {
			try {
				SequenceGeneratorRepository.initGeneratorValues(MetaDataUtil.getTableDefinitionByName(tableName));
				gen = SequenceGeneratorRepository.get(generatorName);
			} catch (Exception e) {
				throw new DataAccessException("Problem in initializing the SequenceGenerator for the tableName : " + tableName, e);
			}
		}

		return gen.nextValue();
	}
	/**
	 * Runs only when the column is found in ColumnDetails, so reverting a column that was never
	 * recorded does nothing. The physical column is dropped first and the metadata row deleted
	 * after, so if the alter throws, the metadata row is left in place.
	 */
	private static void dropColumn(Statement stmt,String tableName,String columnName) throws Exception
	{
		Long COLUMN_ID=getColumnID(stmt,tableName,columnName);
		if(COLUMN_ID!=null)
		{
			AlterTableQuery atq= new AlterTableQueryImpl(tableName, columnName, AlterTableQuery.DELETE_COLUMN);
			execute(atq);
			
			DataAccess.delete(new Criteria(new Column("ColumnDetails","COLUMN_ID"),COLUMN_ID,QueryConstants.EQUAL));
		}
	}
	/**
	 * Inserts an AllowedValues row for the resolved column through the raw statement. No check for
	 * an existing identical value is made here, so running it twice issues two inserts.
	 */
	private static void addAllowedValue(Statement stmt,String tableName,String columnName, String allowedValue) throws Exception
	{
		Long columnID=getColumnID(stmt,tableName,columnName);

		Row allowedValuesRow=new Row("AllowedValues");
		allowedValuesRow.set("COLUMN_ID", columnID);
		allowedValuesRow.set("VALUE", allowedValue);
		
		execute(stmt,allowedValuesRow);
	}
	/**
	 * Deletes every AllowedValues row whose column ID and value both match exactly.
	 */
	private static void deleteAllowedValue(Statement stmt,String tableName,String columnName, String allowedValue) throws Exception
	{
		Long columnID=getColumnID(stmt,tableName,columnName);
		
		Criteria criteria = new Criteria(new Column("AllowedValues","COLUMN_ID"),columnID,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(new Column("AllowedValues","VALUE"),allowedValue,QueryConstants.EQUAL));
		
		DataAccess.delete(criteria);
	}
	
	
	/**
	 * Applies three data fixes that run regardless of any operation flag. Each UPDATE is limited
	 * by its WHERE clause to rows still needing the fix, so a rerun leaves already-fixed rows
	 * alone.
	 */
	public static void doChanges() throws Exception 
	{ 
		Connection con=null;
		Statement stmt=null;	
		UpdateQuery updateQuery=null	;
		try
		{
			con=getRelationalAPI().getConnection();
			stmt=con.createStatement();
			
			//Set default values for the column "TABLE_ORDER" in the meta table - TableDetails where it is not set.
			String sql = "UPDATE `TableDetails` SET `TABLE_ORDER` = `TABLE_ID` * 10 WHERE `TABLE_ORDER` IS NULL";
			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			// Only rows with no order get one, derived from their ID: a table with TABLE_ID 7 gets
			// TABLE_ORDER 70, leaving gaps of ten between tables.
			execute (stmt,sql);			
			
			//Reformat IN-criteria values in RelationalCriteria
			//eg:-  "(275,135,315)" is changed to "275::135::315"...

			sql = "UPDATE `RelationalCriteria` SET VALUE = REPLACE(REPLACE(REPLACE(TRIM(`VALUE`), '(', ''), ')', ''), ',', '::') WHERE `VALUE` LIKE '(%)' AND `COMPARATOR` = 8";
			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			// The LIKE test runs on the untrimmed VALUE, so only values that start with '(' and
			// end with ')' are rewritten, and only for comparator 8. Inner spaces survive: "(1,
			// 2)" becomes "1:: 2".
			execute (stmt,sql);

			
			//Fix for corrupted MAX_SIZE data. Column MAX_SIZE is set to 50 in ColumnDetails where DATA_TYPE is char and the MAX_SIZE is set to 0.
			updateQuery=new UpdateQueryImpl("ColumnDetails");
			updateQuery.setUpdateColumn("MAX_SIZE",new Integer(50));
			Criteria criteria=new Criteria(new Column("ColumnDetails","DATA_TYPE"), "CHAR", QueryConstants.EQUAL);
			criteria=criteria.and(new Column("ColumnDetails","MAX_SIZE"),new Integer(0),0);
			updateQuery.setCriteria(criteria);
			// Only CHAR columns whose MAX_SIZE is 0 are raised to 50; a CHAR column already sized
			// 20 is untouched.
			execute(stmt,updateQuery);
			
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
			if(con != null)
			{
				con.close();
			}
		}

	}
	
	/**
	 * Install widens SeqGenState.SEQNAME to a non-null CHAR of 100, mirrors that size in
	 * ColumnDetails and registers SCHAR and SBLOB as data types. Revert removes only the two
	 * allowed values; the column keeps its new width.
	 */
	public static void doChanges_FROM_M3_TO_M3_1(int operation) throws Exception
	{
		Connection con=null;
		Statement stmt=null;	
		
		try
		{
			con=getRelationalAPI().getConnection();
			stmt=con.createStatement();
			
			
			if(operation==UpdateManagerUtil.INSTALL)
			{
				AlterTableQuery atq = new AlterTableQueryImpl("SeqGenState","SEQNAME",AlterTableQuery.MODIFY_COLUMN);
				atq.setDataType("CHAR");
				atq.setMaxLength(100);
				atq.setNullable(false);
				execute(atq);

				// Runs after the alter so the metadata records the width the table now has.
				setMaxSize(stmt,"SeqGenState","SEQNAME",100);
				
				addAllowedValue(stmt,"ColumnDetails","DATA_TYPE","SCHAR");
				addAllowedValue(stmt,"ColumnDetails","DATA_TYPE","SBLOB");
			}
			else if(operation==UpdateManagerUtil.REVERT)
			{
				deleteAllowedValue(stmt,"ColumnDetails","DATA_TYPE","SCHAR");
				deleteAllowedValue(stmt,"ColumnDetails","DATA_TYPE","SBLOB");
			}
			else
			{
				logger.log(Level.WARNING, "Unknown operation specified in method doChanges_FROM_M3_TO_M3_1");
			}
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
			if(con != null)
			{
				con.close();
			}
		}
	}
	
	/**
	 * Install adds TableDetails.TABLE_ORDER as BIGINT, records it in ColumnDetails and fills it
	 * for every table. Revert drops both the column and its metadata row.
	 */
	public static void doChanges_FROM_M3_1_TO_M4_2(int operation) throws Exception
	{
		Connection con=null;
		Statement stmt=null;	
		
		try
		{
			con=getRelationalAPI().getConnection();
			stmt=con.createStatement();
		
			String sql=null;
			
			if(operation==UpdateManagerUtil.INSTALL)
			{
				// Both IDs are resolved before the alter; the column ID is taken from the sequence
				// even if the alter later fails.
				Long columnID=getNextColumnID();
				Long tableID=getTableID("TableDetails",stmt);
				//TableDetails.TABLE_ORDER
				AlterTableQuery atq= new AlterTableQueryImpl("TableDetails","TABLE_ORDER",AlterTableQuery.ADD_COLUMN);
				atq.setDataType("BIGINT");
				
				execute(atq);
				
				Row row=new Row("ColumnDetails");
				row.set("COLUMN_ID", columnID);
				row.set("TABLE_ID", tableID);
				row.set("COLUMN_NAME", "TABLE_ORDER");
				row.set("DISPLAY_NAME", "TABLE_ORDER");
				row.set("DATA_TYPE", "BIGINT");
				
				// The metadata row goes in through the raw statement; unset columns such as
				// MAX_SIZE are omitted from the INSERT.
				execute(stmt,row);
				
				//insert values into new column
				sql = 	"UPDATE `TableDetails` SET `TABLE_ORDER` = `TABLE_ID` * 10";
				sql = UpdateManagerUtil.getDBSpecificSQL(sql);
				execute (stmt,sql);
			}
			else if(operation==UpdateManagerUtil.REVERT)
			{
				dropColumn(stmt,"TableDetails","TABLE_ORDER");
			}
			else
			{
				logger.log(Level.WARNING, "Unknown operation specified in method doChanges_FROM_M3_1_TO_M4_2");
			}
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
			if(con != null)
			{
				con.close();
			}
		}
    }
	
	/**
	 * Install adds ColumnDetails.NAME_COLUMN as CHAR of 128 and records it with the same MAX_SIZE,
	 * so the physical width and metadata agree. Revert drops both.
	 */
	public static void doChanges_FROM_M4_2_TO_M4_15(int operation) throws Exception
	{
		Connection con=null;
		Statement stmt=null;	
		
		try
		{
			con=getRelationalAPI().getConnection();
			stmt=con.createStatement();
		
			
			if(operation==UpdateManagerUtil.INSTALL)
			{
				Long columnID=getNextColumnID();
				Long tableID=getTableID("ColumnDetails",stmt);
				//ColumnDetails.NAME_COLUMN
				AlterTableQuery atq= new AlterTableQueryImpl("ColumnDetails","NAME_COLUMN",AlterTableQuery.ADD_COLUMN);
				atq.setDataType("CHAR");
				atq.setMaxLength(128);
				
				execute(atq);
				
				Row row=new Row("ColumnDetails");
				row.set("COLUMN_ID", columnID);
				row.set("TABLE_ID", tableID);
				row.set("COLUMN_NAME", "NAME_COLUMN");
				row.set("DISPLAY_NAME", "NAME_COLUMN");
				row.set("DATA_TYPE", "CHAR");
				row.set("MAX_SIZE", new Integer(128));
				
				execute(stmt,row);
			}
			else if(operation==UpdateManagerUtil.REVERT)
			{
				dropColumn(stmt,"ColumnDetails","NAME_COLUMN");
			}
			else
			{
				logger.log(Level.WARNING, "Unknown operation specified in method doChanges_FROM_M4_2_TO_M4_15");
			}
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
			if(con != null)
			{
				con.close();
			}
		}
	}
	/**
	 * Install widens five ColumnDetails columns and AllowedValues.VALUE. Each alter is followed by
	 * setMaxSize with the same length so the metadata matches. Revert deliberately does nothing
	 * and keeps the wider columns.
	 */
	public static void doChanges_FROM_M4_15_TO_M4_18(int operation) throws Exception
	{
		Connection con=null;
		Statement stmt=null;	
		
		AlterTableQuery atq=null;
		
		try
		{
			con=getRelationalAPI().getConnection();
			stmt=con.createStatement();
		
			
			if(operation==UpdateManagerUtil.INSTALL)
			{
				//COLUMN_NAME
				atq= new AlterTableQueryImpl("ColumnDetails","COLUMN_NAME",AlterTableQuery.MODIFY_COLUMN);
				atq.setDataType("CHAR");
				atq.setMaxLength(150);
				atq.setNullable(false);
				
				execute(atq);

				setMaxSize(stmt,"ColumnDetails","COLUMN_NAME",150);
				//DISPLAY_NAME
				atq= new AlterTableQueryImpl("ColumnDetails","DISPLAY_NAME",AlterTableQuery.MODIFY_COLUMN);
				atq.setDataType("CHAR");
				atq.setMaxLength(150);
				atq.setNullable(true);
				
				execute(atq);
				
				setMaxSize(stmt,"ColumnDetails","DISPLAY_NAME",150);
				//NAME_COLUMN
				atq= new AlterTableQueryImpl("ColumnDetails","NAME_COLUMN",AlterTableQuery.MODIFY_COLUMN);
				atq.setDataType("CHAR");
				atq.setMaxLength(150);
				atq.setNullable(true);
				
				execute(atq);
				
				setMaxSize(stmt,"ColumnDetails","NAME_COLUMN",150);
				//GENERATOR_NAME
				atq= new AlterTableQueryImpl("ColumnDetails","GENERATOR_NAME",AlterTableQuery.MODIFY_COLUMN);
				atq.setDataType("CHAR");
				atq.setMaxLength(250);
				atq.setNullable(true);
				
				execute(atq);
				
				setMaxSize(stmt,"ColumnDetails","GENERATOR_NAME",250);
				//DEFAULT_VALUE
				atq= new AlterTableQueryImpl("ColumnDetails","DEFAULT_VALUE",AlterTableQuery.MODIFY_COLUMN);
				atq.setDataType("CHAR");
				atq.setMaxLength(255);
				atq.setNullable(true);
				
				execute(atq);
				
				setMaxSize(stmt,"ColumnDetails","DEFAULT_VALUE",255);
				//AllowedValues.VALUE
				atq= new AlterTableQueryImpl("AllowedValues","VALUE",AlterTableQuery.MODIFY_COLUMN);
				atq.setDataType("CHAR");
				atq.setMaxLength(255);
				atq.setNullable(false);
				
				execute(atq);
				
				setMaxSize(stmt,"AllowedValues","VALUE",255);
			}
			else if(operation==UpdateManagerUtil.REVERT)
			{
				//nothing to revert
			}
			else
			{
				logger.log(Level.WARNING, "Unknown operation specified in method doChanges_FROM_M4_15_TO_M4_18");
			}
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
			if(con != null)
			{
				con.close();
			}
		}
	}

	
	/**
	 * Install adds TableDetails.CREATETABLE as a non-null BOOLEAN defaulting to true and records
	 * the same type, default and nullability in ColumnDetails. Revert drops the column and its
	 * metadata row.
	 */
	public static void doChanges_FROM_M4_18_TO_M5_2(int operation) throws Exception
	{
		Connection con=null;
		Statement stmt=null;	
		
		
		try
		{
			con=getRelationalAPI().getConnection();
			stmt=con.createStatement();
		
			
			if(operation==UpdateManagerUtil.INSTALL)
			{
				//Add a new column in the metadata table - TableDetails. 
				
				Long columnID=getNextColumnID();
				Long tableID=getTableID("TableDetails", stmt);
				
				AlterTableQuery atq= new AlterTableQueryImpl("TableDetails","CREATETABLE",AlterTableQuery.ADD_COLUMN);
				atq.setDataType("BOOLEAN");
				atq.setNullable(false);
				// Existing TableDetails rows get a value from this default, which lets the column
				// be added as non-null.
				atq.setDefaultValue(new Boolean(true));
				
				execute(atq);
				
				Row row=new Row("ColumnDetails");
				row.set("COLUMN_ID",columnID);
				row.set("TABLE_ID", tableID);
				row.set("COLUMN_NAME","CREATETABLE");
				row.set("DISPLAY_NAME","CREATETABLE");
				row.set("DATA_TYPE","BOOLEAN");
				row.set("DEFAULT_VALUE", new Boolean(true));
				row.set("ISNULLABLE", new Boolean(false));
				
				execute(stmt,row);
			}
			else if(operation==UpdateManagerUtil.REVERT)
			{
				// Drop the column in ColumnDetails
				// Drop the column in DB
				dropColumn(stmt,"TableDetails","CREATETABLE");
			}
			else
			{
				logger.log(Level.WARNING, "Unknown operation specified in method doChanges_FROM_M4_18_TO_M5");
			}
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
			if(con != null)
			{
				con.close();
			}
		}
	}
	
	/**
	 * The connection is opened only for install, so revert runs with a null statement. That still
	 * works because the statement is passed only into the ID lookups, which never read it, and the
	 * deletes go through DataAccess.
	 */
	public static void doChanges_FROM_M5_2_TO_M5_3(int operation) throws Exception
	{
		Connection con=null;
		Statement stmt=null;	
		
		try
		{
			String constraintName = "TableDetails_IDX1";		//NOT TRANSLATABLE
		
			if(operation==UpdateManagerUtil.INSTALL)
			{
				con=getRelationalAPI().getConnection();
				stmt=con.createStatement();
				//Creating new Index
				List idxColumns = new ArrayList();
				idxColumns.add("TABLE_ORDER");					//NOT TRANSLATABLE
				AlterTableQuery atq = new AlterTableQueryImpl("TableDetails", AlterTableQuery.ADD_INDEX); //NOT TRANSLATABLE
				atq.setConstraintName(constraintName);
				atq.setIndexColumns(idxColumns);
				
				// The same constraint ID links the ConstraintDefinition row to its IndexDefinition
				// row.
				Object consId = getNextUniqueID("ConstraintDefinition", "CONSTRAINT_ID");
				Row constdef = new Row("ConstraintDefinition");
				constdef.set("CONSTRAINT_ID",consId);	
				constdef.set("CONSTRAINT_NAME",constraintName);				//NOT TRANSLATABLE
				constdef.set("TABLE_ID",getTableID("TableDetails", stmt));
	
				Row idxDef = new Row("IndexDefinition");
				idxDef.set("INDEX_CONS_ID",consId);
				// TABLE_ORDER must already be recorded in ColumnDetails, as done by the M3_1 to
				// M4_2 install, or this ID is null.
				idxDef.set("COLUMN_ID",getColumnID(stmt,"TableDetails","TABLE_ORDER"));			//NOT TRANSLATABLE
				
				
				// The index is created first. The constraint row is inserted before the index row
				// that carries its ID, and both rows are fully built before any of these run.
				execute(atq);
				execute(stmt,constdef);
				execute(stmt,idxDef);

				//Add new character set datatype
				addAllowedValue(stmt, "ColumnDetails", "DATA_TYPE", "NCHAR"); // NOT TRANSLATABLE
				
				// Narrows AllowedValues.VALUE from the 255 set in the M4_15 to M4_18 step to 180,
				// and mirrors that size in ColumnDetails below.
				atq = new AlterTableQueryImpl("AllowedValues","VALUE",AlterTableQuery.MODIFY_COLUMN);
				atq.setDataType("CHAR");
				atq.setMaxLength(180);
				atq.setNullable(false);
				
				execute(atq);
				
				setMaxSize(stmt,"AllowedValues","VALUE",180);

			}
			else if(operation==UpdateManagerUtil.REVERT)
			{
				AlterTableQuery atq = new AlterTableQueryImpl("TableDetails", AlterTableQuery.DELETE_INDEX); //NOT TRANSLATABLE
				atq.setConstraintName("TableDetails_IDX1");
				execute(atq);
				// The constraint metadata is removed by name, not by ID, so every
				// ConstraintDefinition row with this name is deleted.
				DataAccess.delete(new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), constraintName,QueryConstants.EQUAL)); //NOT TRANSLATABLE
				
				deleteAllowedValue(stmt, "ColumnDetails", "DATA_TYPE", "NCHAR");
			}
			else
			{
				logger.log(Level.WARNING, "Unknown operation specified in method doChanges_FROM_M5_TO_M5_3");
			}
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
			if(con != null)
			{
				con.close();
			}
		}
	}
	/**
	 * Install registers TINYINT as an allowed ColumnDetails data type; revert removes it again.
	 */
	public static void doChanges_FROM_M5_4_TO_M5_7(int operation) throws Exception
	{
		Connection con=null;
		Statement stmt=null;	
		
		
		try
		{
			con=getRelationalAPI().getConnection();
			stmt=con.createStatement();
			
			if(operation==UpdateManagerUtil.INSTALL)
			{
				//Add TINYINT as an allowed value of ColumnDetails.DATA_TYPE
				
				addAllowedValue(stmt,"ColumnDetails","DATA_TYPE","TINYINT");
			}
			else if(operation==UpdateManagerUtil.REVERT)
			{
				deleteAllowedValue(stmt,"ColumnDetails","DATA_TYPE","TINYINT");
			}
			else
			{
				logger.log(Level.WARNING, "Unknown operation specified in method doChanges_FROM_M5_4_TO_M5_7");
			}
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
			if(con != null)
			{
				con.close();
			}
		}
	}
	
	/**
	 * Install adds ColumnDetails.SQL_TYPE as INTEGER and records it in ColumnDetails. Revert drops
	 * the column and its metadata row through dropColumn.
	 */
	public static void doChanges_FROM_M5_7_TO_M5_9(int operation) throws Exception 
	{ 
	Connection con=null;
	Statement stmt=null;	
	try
	{
		con=getRelationalAPI().getConnection();
		stmt=con.createStatement();
	
		if(operation==UpdateManagerUtil.INSTALL)
		{
			String columnToBeProcessed = "SQL_TYPE";
			
			//Add a new column in the meta table - ColumnDetails. 
			Long columnID=getNextColumnID();
			Long tableID=getTableID("ColumnDetails", stmt);
			
			AlterTableQuery atq= new AlterTableQueryImpl("ColumnDetails",columnToBeProcessed,AlterTableQuery.ADD_COLUMN);
			atq.setDataType("INTEGER");

			execute(atq);
			
			Row row=new Row("ColumnDetails");
			row.set("COLUMN_ID",columnID);
			row.set("TABLE_ID", tableID);
			row.set("COLUMN_NAME", columnToBeProcessed);
			row.set("DISPLAY_NAME", columnToBeProcessed);
			row.set("DATA_TYPE", "INTEGER");

			// Unlike the other installs, the metadata row is added through DataAccess with a
			// WritableDataObject rather than a raw INSERT on the statement.
			DataObject d = new WritableDataObject();
			d.addRow(row);
			DataAccess.add(d);
			
			
		}
		else if(operation==UpdateManagerUtil.REVERT)
		{
			String columnToBeProcessed = "SQL_TYPE";
				
			// Drop the column in ColumnDetails
			// Drop the column in DB
			dropColumn(stmt,"ColumnDetails",columnToBeProcessed);
		}
		else
		{
			logger.log(Level.WARNING, "Unknown operation specified in method doChanges_FROM_M5_7_TO_M5_9");
		}
	}
	finally
	{
		if(stmt != null)
		{
			stmt.close();
		}
		if(con != null)
		{
			con.close();
		}
	}
	
  }
}
