/*
 * Prepares the database for the client module patch and can undo it. install first copies the
 * Firebird file OPUTILSDB.FDB into server.home/patch. It then alters the persistence metadata
 * tables, exports every row of the ClientFramework and ClientComponents tables to client-data.xml,
 * drops those tables and deletes their personality ConfFile rows. revert stops the database and
 * copies the saved file back. Both methods return 1 on success and 9 after any exception, which is
 * printed rather than thrown. install and revert share the backup path, and ClientPostProcessor
 * reads the exported XML.
 */
package com.adventnet.client.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPreProcessor;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ClientPreProcessor extends DefaultPreProcessor
{

	public int install( Properties prop )
	{
		int returnVal = 1;

		// The parent install runs before any step here, whatever it returns.
		super.install(prop);

		String moduleName[] = new String[]{ "ClientFramework", "ClientComponents" } ;
		try {
			String dbFile = System.getProperty( "server.home" ) + "/firebird/OPUTILSDB.FDB";
			String backupFile = System.getProperty( "server.home" ) + "/patch/OPUTILSDB.FDB";

			// The copy is taken before any change, so revert can restore the exact prior file.
			copyDB( dbFile, backupFile );

			UpdateManagerUtil.initializeForInstall( prop );

			doMickeyLiteChanges();

			// The export must come before dropTables, because afterwards the rows no longer exist.
			createBackupXml(moduleName);

			dropTables();

			// This clears the stored personality-configuration entries of both modules so they can
			// be loaded afresh by ClientPostProcessor.
			DataAccess.delete("ConfFile",new Criteria(new Column("ConfFile","URL"), "*/ClientFramework/personality-configuration*",QueryConstants.LIKE));
			DataAccess.delete("ConfFile",new Criteria(new Column("ConfFile","URL"), "*/ClientComponents/personality-configuration*",QueryConstants.LIKE));
		} catch ( Exception e ) {
			e.printStackTrace();
			returnVal = 9;
		}
		return returnVal;
	}

	/**
	 * Returns the first TABLE_ID whose name matches; the name is used as a LIKE pattern, so a name
	 * without % or _ matches only itself. An absent table raises IllegalArgumentException, which
	 * aborts install.
	 */
	private long  getTableID( String tableName, Statement s) throws Exception
	{
		ResultSet rs = null;
		try {
			String sql = "SELECT \"TABLE_ID\" FROM \"TableDetails\" WHERE \"TABLE_NAME\" LIKE '" + tableName + "'";
			System.out.println( "Going to execute SQL :: [" + sql + "]" ) ;
			rs = s.executeQuery( sql ) ;
			if( rs.next() )
			{
				return rs.getLong( 1 ) ;
			}
			else
			{
				throw new IllegalArgumentException( "No Such TableName exists :: [" + tableName + "]" ) ;
			}
		} finally {
			if( rs != null )
			{
				rs.close();
			}
		}
	}

	/**
	 * Same lookup as getTableID, limited to one table's columns, and it fails the same way when
	 * the column is missing.
	 */
	private long  getColumnID( long tableId, String columnName, Statement s) throws Exception{
		ResultSet rs=null;
		try{
			String sql = "SELECT \"COLUMN_ID\" FROM \"ColumnDetails\" WHERE \"TABLE_ID\" = " + tableId + " AND \"COLUMN_NAME\" LIKE '" + columnName + "'";
                        System.out.println( "Going to execute SQL :: [" + sql + "]" ) ;
			rs = s.executeQuery( sql ) ;
			if( rs.next() )
			{
				return rs.getLong( 1 ) ;
			}
			else
			{
				throw new IllegalArgumentException( "No Such ColumnName ["  + columnName + "] exists in the table whose id is :: [" + tableId + "]" ) ;
			}
		}finally{
			if( rs != null )
			{
				rs.close() ;
			}
		}
	}

	/**
	 * Widens several metadata columns and adds the CREATETABLE and SQL_TYPE columns with raw SQL.
	 * After each type change it updates the matching ColumnDetails MAX_SIZE, so the stored
	 * metadata agrees with the physical column. It then adds three columns through
	 * AlterTableQuery. Any failing statement stops the rest, and earlier statements are not undone
	 * here.
	 */
	private void doMickeyLiteChanges() throws Exception
	{
		RelationalAPI r = RelationalAPI.getInstance();
		Connection c = null;
		Statement s =  null;
		ResultSet rs = null;
		String sql=null;
		try
		{
			c = r.getConnection();
			s = c.createStatement();
			// Both IDs are read first, because the later UPDATE and INSERT statements filter on
			// them.
			long tableDetailsTABLEID = getTableID("TableDetails", s );
			long columnDetailsTABLEID = getTableID("ColumnDetails", s);

			sql = "ALTER TABLE \"TableDetails\" ADD  \"CREATETABLE\" INTEGER DEFAULT 1" ;
			s.execute( sql ) ;
			sql = "ALTER TABLE \"ColumnDetails\" ADD  \"SQL_TYPE\" INTEGER" ;
			s.execute(sql);
			sql = "ALTER TABLE \"ColumnDetails\" ALTER  \"COLUMN_NAME\" TYPE VARCHAR(150)" ;
			s.execute( sql ) ;
			sql = "UPDATE \"ColumnDetails\" SET \"MAX_SIZE\" = 150 WHERE " + "\"ColumnDetails\".\"COLUMN_NAME\" LIKE 'COLUMN_NAME' AND " + "\"ColumnDetails\".\"TABLE_ID\" = " + columnDetailsTABLEID ;
			s.execute( sql ) ;
			// The unique constraint is dropped before GENERATOR_NAME changes type and is re-added
			// afterwards; the primary key of AllowedValues and the unique constraint of DataSource
			// are handled the same way below.
			sql = "ALTER TABLE \"ColumnDetails\" DROP CONSTRAINT \"ColumnDetails_UK0\"" ;
			s.execute( sql ) ;
			sql = "ALTER TABLE \"ColumnDetails\" ALTER  \"GENERATOR_NAME\" TYPE VARCHAR(250)" ;
			s.execute( sql ) ;
			sql = "ALTER TABLE \"ColumnDetails\" ADD CONSTRAINT \"ColumnDetails_UK0\" UNIQUE(\"GENERATOR_NAME\")" ;
			s.execute( sql ) ;
			sql = "UPDATE \"ColumnDetails\" SET \"MAX_SIZE\" = 250 WHERE " + "\"ColumnDetails\".\"COLUMN_NAME\" LIKE 'GENERATOR_NAME' AND " + "\"ColumnDetails\".\"TABLE_ID\" = " + columnDetailsTABLEID ;
			s.execute( sql ) ;
			sql = "ALTER TABLE \"ColumnDetails\" ALTER  \"NAME_COLUMN\" TYPE VARCHAR(150)" ;
			s.execute( sql ) ;
			sql = "UPDATE \"ColumnDetails\" SET \"MAX_SIZE\" = 150 WHERE " + "\"ColumnDetails\".\"COLUMN_NAME\" LIKE 'NAME_COLUMN' AND " + "\"ColumnDetails\".\"TABLE_ID\" = " + columnDetailsTABLEID ;
			s.execute( sql ) ;
			sql = "ALTER TABLE \"ColumnDetails\" ALTER  \"DEFAULT_VALUE\" TYPE VARCHAR(255)" ;
			s.execute( sql ) ;
			sql = "UPDATE \"ColumnDetails\" SET \"MAX_SIZE\" = 255 WHERE " + "\"ColumnDetails\".\"COLUMN_NAME\" LIKE 'DEFAULT_VALUE' AND " + "\"ColumnDetails\".\"TABLE_ID\" = " + columnDetailsTABLEID ;
			s.execute( sql ) ;
			sql = "ALTER TABLE \"ColumnDetails\" ALTER  \"DISPLAY_NAME\" TYPE VARCHAR(150)" ;
			s.execute( sql ) ;
			sql = "UPDATE \"ColumnDetails\" SET \"MAX_SIZE\" = 150 WHERE " + "\"ColumnDetails\".\"COLUMN_NAME\" LIKE 'DISPLAY_NAME' AND " + "\"ColumnDetails\".\"TABLE_ID\" = " + columnDetailsTABLEID ;
			s.execute( sql ) ;
			sql = "ALTER TABLE \"AllowedValues\" DROP CONSTRAINT \"AllowedValues_PK\"" ;
			s.execute( sql ) ;
			sql = "ALTER TABLE \"AllowedValues\" ALTER  \"VALUE\" TYPE VARCHAR(180)" ;
			s.execute( sql ) ;
			sql = "ALTER TABLE \"AllowedValues\" ADD CONSTRAINT \"AllowedValues_PK\" PRIMARY KEY(\"COLUMN_ID\",\"VALUE\")" ;
			s.execute( sql ) ;
			sql = "UPDATE \"ColumnDetails\" SET \"MAX_SIZE\" = 180 WHERE " + "\"ColumnDetails\".\"COLUMN_NAME\" LIKE 'VALUE' AND " + "\"ColumnDetails\".\"TABLE_ID\" = " + getTableID("AllowedValues", s ) ;
			s.execute( sql ) ;
			sql = "ALTER TABLE \"DataSource\" drop CONSTRAINT \"DataSource_UK1\"" ;
			s.execute( sql ) ;
			sql = "ALTER TABLE \"DataSource\" ALTER  \"DSNAME\" TYPE VARCHAR(100)" ;
			s.execute( sql ) ;
			sql =  "ALTER TABLE \"DataSource\" ADD CONSTRAINT \"DataSource_UK1\" UNIQUE(\"DSNAME\")" ;
			s.execute( sql ) ;

			// Sets every existing row explicitly, rather than relying only on the column default
			// given when the column was added.
			sql = "UPDATE \"TableDetails\" set \"CREATETABLE\" = 1";
			s.execute( sql ) ;

			// Adds NCHAR, CLOB and TINYINT as permitted values of the DATA_TYPE column.
			long dataTypeCOLUMNID = getColumnID(columnDetailsTABLEID, "DATA_TYPE", s);

			sql = "INSERT INTO \"AllowedValues\" VALUES (" + dataTypeCOLUMNID + ", 'NCHAR')";
			s.execute( sql ) ;

			sql = "INSERT INTO \"AllowedValues\" VALUES (" + dataTypeCOLUMNID + ", 'CLOB')";
			s.execute( sql ) ;

			sql = "INSERT INTO \"AllowedValues\" VALUES (" + dataTypeCOLUMNID + ", 'TINYINT')";
			s.execute( sql ) ;

			// New IDs continue after the current maximum; if MAX returns 420, the inserts get 421
			// and 422. On an empty table MAX is NULL, getLong gives 0, and the IDs start at 1.
			long maxColumnID = -1;
			try{
				sql = "SELECT MAX(\"COLUMN_ID\") FROM \"ColumnDetails\"" ;
				rs = s.executeQuery( sql ) ;
				rs.next() ;
				maxColumnID = rs.getLong( 1 ) ;
				maxColumnID++ ;
			}finally{
				if( rs != null )
				{
					rs.close();
				}
				rs = null;
			}
			// Values follow the column order of ColumnDetails, and the last value fills the
			// SQL_TYPE column added above.
			sql = "INSERT INTO \"ColumnDetails\" VALUES (" + maxColumnID++ + ", " + tableDetailsTABLEID +", 'CREATETABLE', 'BOOLEAN', 1, 0, NULL, NULL, 'Specifies whether to create table or not', 0, NULL, NULL," +java.sql.Types.BOOLEAN+")" ;
			s.execute( sql ) ;

			sql = "INSERT INTO \"ColumnDetails\" VALUES (" + maxColumnID++ + ", " + columnDetailsTABLEID +", 'SQL_TYPE', 'INTEGER', 0, 0, NULL, NULL, 'The JDBC defined type, useful for query processing etc.,', 0, NULL, NULL," +java.sql.Types.INTEGER+")" ;
			s.execute( sql ) ;
		}
		finally
		{
			if(s != null)
			{
				s.close();
			}

			if(c != null)
			{
				c.close();
			}
		}

		// The column is removed from the cached table definition first, so the definition no
		// longer lists it when alterTable adds it.
		AlterTableQuery atq = new AlterTableQueryImpl("RelationalCriteria", "VALUE_DATATYPE", AlterTableQuery.ADD_COLUMN);
		atq.setDataType("CHAR");
		atq.setMaxLength(30);
		MetaDataUtil.getTableDefinitionByName("RelationalCriteria").removeColumnDefinition("VALUE_DATATYPE");
		DataAccess.alterTable(atq);

		atq = new AlterTableQueryImpl("DataSource", "ISACTIVE", AlterTableQuery.ADD_COLUMN);
		atq.setDataType("BOOLEAN");
		atq.setDefaultValue(true);
		atq.setNullable(false);
		MetaDataUtil.getTableDefinitionByName("DataSource").removeColumnDefinition("ISACTIVE");
		DataAccess.alterTable(atq);

		atq = new AlterTableQueryImpl("Module", "ISPOPULATED", AlterTableQuery.ADD_COLUMN);
		atq.setDataType("BOOLEAN");
		MetaDataUtil.getTableDefinitionByName("Module").removeColumnDefinition("ISPOPULATED");
		DataAccess.alterTable(atq);
	}

	public int revert(Properties revertProperties)
	{
		try{
			String dbFile = System.getProperty("server.home")+"/firebird/OPUTILSDB.FDB";
			String backupFile = System.getProperty("server.home")+"/patch/OPUTILSDB.FDB";
			// The database is stopped before its file is overwritten with the saved copy.
			PersistenceInitializer.stopDB();

			copyDB(backupFile, dbFile);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return 9;
		}
	  return 1;
	}

	/**
	 * Appends every row of every table in the named modules to one data object and writes it to
	 * server.home/client-data.xml. Tables ending in _PIDX are skipped, and ACClientEncProps rows
	 * are not exported. A module without a data dictionary throws IllegalArgumentException before
	 * anything is written.
	 */
	public void createBackupXml(String[] moduleNames) throws Exception
	{
		DataObject dataobject = new WritableDataObject();

		List tableNames = new ArrayList() ;
		String tableName = null ;
		DataDictionary dd = null ;
		for( int i = 0 ; i < moduleNames.length ; i++ )
		{
			String moduleName = moduleNames[ i ] ;
			dd = MetaDataUtil.getDataDictionary( moduleName ) ;
			if( dd == null )
			{
				throw new IllegalArgumentException( "No DataDictionary found for the moduleName :: " + moduleName ) ;
			}
		       for(	java.util.Iterator iterator = dd.getTableDefinitions().iterator();iterator.hasNext() ;)
			{
				TableDefinition td = (TableDefinition)iterator.next();
				if(td != null &&  (td.getTableName()).equals("MenuAndMenuItem")){
					// The MenuAndMI_Menu_FK foreign key is removed from the MenuAndMenuItem
					// definition before its rows are read.
					td.removeForeignKey("MenuAndMI_Menu_FK");
			        }
        	                tableName = td.getTableName() ;
				if( tableName.endsWith( "_PIDX" ) )
				{
					continue ;
				}
				tableNames.add(0, tableName);
				{
					if(!"ACClientEncProps".equals(tableName))
					{
						dataobject.append(DataAccess.get(tableName, (Criteria) null));
					}
				}
			}

		}
		Do2XmlConverter.transform(dataobject, System.getProperty("server.home")+"/client-data.xml");
	}

	/**
	 * First deletes the DominantTableConfig rows referenced by the two modules'
	 * PersonalityConfiguration rows. It then drops ClientComponents before ClientFramework, the
	 * reverse of the order in which ClientPostProcessor creates them.
	 */
	public void dropTables() throws Exception
	{
		Statement st=null;
		Connection con = null;
		try{
			String moduleNames[] = new String[]{"ClientComponents", "ClientFramework"};
			RelationalAPI relAPI=RelationalAPI.getInstance();
			con=relAPI.getConnection();
			st=con.createStatement();
			// The column names here are unquoted, unlike the quoted identifiers in
			// doMickeyLiteChanges.
			String sql="select DOMINANTTABLEID from\"PersonalityConfiguration\"where modulename='ClientFramework' OR modulename='ClientComponents'";
			ResultSet rs=st.executeQuery(sql);
			while(rs.next()){
				Column column = new Column("DominantTableConfig","DOMINANTTABLEID");
				Criteria criteria = new Criteria( column, rs.getInt("DOMINANTTABLEID"), QueryConstants.EQUAL );
				DataAccess.delete("DominantTableConfig", criteria);
			}
			for (int i=0; i<moduleNames.length; i++)
			{
				DataAccess.dropTables(moduleNames[i]);
			}
		}finally{
			try{
				st.close();
				con.close();
			}catch(Exception e){
                               e.printStackTrace();
			}
		}
	}

	/**
	 * Copies source onto destination in 1024-byte blocks, creating the destination if needed and
	 * overwriting its contents. A failure is printed and then rethrown to the caller.
	 */
	public void copyDB(String source, String destination) throws Exception
	{
		InputStream in = null;
		OutputStream out= null;

		try
		{
			File sourceFile = new File(source);
			File destinationFile = new File(destination);
	                destinationFile.createNewFile();

			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(destinationFile);
			byte[] buf = new byte[1024];
			int len;

			// read returns -1 at end of file, which ends the loop.
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
		}
		catch (Exception ex)
		{
			try
			{
				in.close();
				out.close();
				ex.printStackTrace();
			}
			catch (Exception exe)
			{
				exe.printStackTrace();
			}
			throw ex;
		}
		finally
		{
			try
			{
				in.close();
				out.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
