/*
 * Runs as an update-manager hook. On install it loads a SQL dump into the database, then loads
 * data dictionaries, module XML files and PAM configuration, and remaps application IDs. On revert
 * it rebuilds the tables the dump changed. Before the dump drops or alters a table,
 * createTempTableForDataBackUP copies it to "<name>_TEMP" and records the copy and the original
 * CREATE statement in TemporaryTables. revert depends on those rows, read in ID order. install and
 * revert both force server.home and server.dir to the working directory, initialize persistence
 * and work through connections from RelationalAPI. install fills the application-ID maps held in
 * instance fields, which the getters expose.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class LAPostProcessor implements PrePostProcessInterface
{
	private static Logger logger = Logger.getLogger(LAPostProcessor.class.getName());
	private static String backUpDir = null;
	
	public LAPostProcessor() {
	}
	
	/**
	 * Gives the same fixed message whatever step failed.
	 */
	public String getErrorMsg() {
		return "Error Occured...";
	}
	
	/**
	 * Returning null lists no files for the update tool to modify.
	 */
	public Object[] getFilesToModify() {
		return null;
	}
	
	public boolean isFilesToBeBackedUp() {
		return true;
	}
	
	/**
	 * Undoes install. It reads every backed-up TEMP name with its saved CREATE statement, drops
	 * each original and then a fixed list of tables. For each saved CREATE it recreates the table,
	 * refills it from the copy and drops the copy, and finally drops TemporaryTables. It returns 1
	 * on success and 9 if any step throws. The statement and connection are closed in finally
	 * either way.
	 */
	public int revert(Properties serverInfo)
	{
		System.out.println("LAPostProcessor :: revert");
		backUpDir = System.getProperty("backUpDir");
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		List tableNames = new ArrayList();
		List createSQLs = new ArrayList();
		Map insertSQLs = new HashMap();
		Map dropTables = new HashMap();
		String sql = null;
		try
		{
			System.out.println("Going to start revert");
			// server.dir copies server.home, so initializeDB and later lookups resolve against the
			// working directory; server.conf falls back to ./conf/.
			System.setProperty("server.home", ".");
			System.setProperty("server.dir", System.getProperty("server.home"));
			System.out.println("Going to invoke initializeDB");
			PersistenceInitializer.initializeDB(System.getProperty("server.conf", "./conf/"));
			System.out.println("Finished -- initializeDB");

			RelationalAPI r = RelationalAPI.getInstance();
			c = r.getConnection();
			s = c.createStatement();

			// TO retrieve the name of the temporary table, and the CREATE SQL for the permanent tables
			try
			{
				// ID is auto_increment, so ORDER BY ID replays tables in the order they were
				// backed up; the two lists stay index-aligned.
				sql = "SELECT `TABLE_NAME`, `CREATE_SQL` FROM `TemporaryTables` ORDER BY `ID`";
				System.out.println("Going to execute SQL :: "+sql);
				rs = s.executeQuery(sql);
				while(rs.next())
				{
					tableNames.add(rs.getString(1));
					createSQLs.add(rs.getString(2));
				}
			}
			finally
			{
				if(rs != null)
					rs.close();
				rs = null;
			}

			System.out.println("tableNames :: "+tableNames);
			System.out.println("createSQLs :: "+createSQLs);

			// TO disable the foreign-key checks during the restore from temporary tables
			sql = "SET FOREIGN_KEY_CHECKS = 0";
			System.out.println("Going to execute SQL :: "+sql);
			// This setting applies to the connection behind s, so every later drop, create and
			// insert must run on s for it to take effect.
			s.execute(sql);

			// TO insert data in permanent tables from the temporary tables, and to drop the temporary tables
			Iterator tbIterator = tableNames.iterator(), cqIterator = createSQLs.iterator();
			while(tbIterator.hasNext())
			{
				String createSQL = (String)cqIterator.next(), orgTbName = null;
				String tableName = (String)tbIterator.next();
				// Strips the five-character "_TEMP" suffix. For example, "Account_TEMP" (12
				// characters) gives substring(0, 7) = "Account".
				orgTbName = tableName.substring(0, tableName.length()-5);

				// Drop the original table; it is recreated below from its saved CREATE SQL and
				// then refilled from the TEMP table.
				sql = "DROP TABLE `"+orgTbName+"`";
				System.out.println("\n\n\nGoing to execute SQL :: "+sql);
				s.execute(sql);

				sql = "INSERT INTO `"+orgTbName+"` SELECT * FROM `"+tableName+"`";
				// Both maps are keyed by the CREATE statement so the second loop can find the
				// insert and drop belonging to the same table. Two identical CREATE strings would
				// share one entry, and the later put would win.
				insertSQLs.put(createSQL, sql);

				sql = "DROP TABLE `"+tableName+"`";
				dropTables.put(createSQL, sql);
			}

			// to drop these tables
			String[] dropTableNames = { "`MsSQLErrorCode`", "`PgSQLErrorCode`", "`Bean`", "`Service`", "`AaaModuleService`", "`AaaDisableAuth`" };
			for(int i = 0; i < dropTableNames.length; ++i)
			{
				sql = "DROP TABLE "+dropTableNames[i];
				System.out.println("\n\n\t\t\tGoing to execute SQL :: "+sql);
				s.execute(sql);
			}

			// TO create all the permanent tables which were dropped during the database PPM
			cqIterator = createSQLs.iterator();
			// The order must be create, insert, drop: INSERT ... SELECT reads the TEMP copy, so
			// the copy can only be dropped after it.
			while(cqIterator.hasNext())
			{
				String createSQL = (String)cqIterator.next();
				System.out.println("\n\n\nGoing to execute SQL :: "+createSQL);
				s.execute(createSQL);
				sql = (String)insertSQLs.get(createSQL);
				System.out.println("Going to execute SQL :: "+sql);
				s.execute(sql);
				sql = (String)dropTables.get(createSQL);
				System.out.println("Going to execute SQL :: "+sql);
				s.execute(sql);
			}

			// TemporaryTables goes last, so a failure earlier in the method leaves the backup
			// records in place.
			sql = "DROP TABLE `TemporaryTables`";
			System.out.println("Going to execute SQL :: "+sql);
			s.execute(sql);

			System.out.println("\n\n\nPPM reverted successfully.\n\n\n");
		}
		catch(Exception e)
		{
			System.out.println("Exception occurred in revert of LAPostProcessor0");
			e.printStackTrace();
			return 9;
		}
		finally
		{
			if(s != null)
			{
				try {
					s.close();
				}
				catch(Exception ee) {
					ee.printStackTrace();
				}
			}
			if(c != null)
			{
				try {
					c.close();
				}
				catch(Exception ee) {
					ee.printStackTrace();
				}
			}
		}
		
		return 1;
	}

	/**
	 * This map and appNames are only exposed through getters here; the maps below are filled by
	 * install.
	 */
	Map appNamesVsTabNames = new HashMap();
	List appNames = new ArrayList();
	/**
	 * Keyed by APPL_ID as Long, read before the dump replaces the application rows.
	 */
	Map oldAppIDVsName = new HashMap();
	/**
	 * Keyed by APPL_ID read with getString, so the keys are Strings like "5", unlike the Long keys
	 * in oldAppIDVsName. Each value is that application's TABLE_NAME list in TABLE_ID order.
	 */
	Map oldAppIDVsTableNames = new HashMap();
	/**
	 * Filled after the dump and PAM load, with the reverse map alongside, so lookups resolve to
	 * post-install IDs.
	 */
	Map newAppIDVsName = new HashMap();
	Map newAppNameVsID = new HashMap();
	
	/**
	 * Each getter returns the live field itself, so callers see and can change install's data.
	 */
	public Map getOldAppIDVsName()
	{
		return oldAppIDVsName;
	}

	public Map getOldAppIDVsTableNames()
	{
		return oldAppIDVsTableNames;
	}

	public Map getNewAppIDVsName()
	{
		return newAppIDVsName;
	}

	public Map getAppNameVsTabNames()
	{
		return appNamesVsTabNames;
	}

	public List getAppNames()
	{
		return appNames;
	}
		
	/**
	 * Maps five fixed table names, compared case-insensitively, to an application name, then looks
	 * up that name's new ID. For example, "owner_pidx" gives the ID of "DeepRetrPersQA". It
	 * returns null for any other name, or when newAppNameVsID has no entry because install has not
	 * filled it yet.
	 */
	public Long getNewAppIDForTableName(String tableName)
  {
  	if(tableName.equalsIgnoreCase("Workflow_Unit_PIDX"))
  	{
  		return (Long)newAppNameVsID.get("WorkEngine");
  	}
  	else if(tableName.equalsIgnoreCase("Expressions_PIDX"))
  	{
  		return (Long)newAppNameVsID.get("WorkEngine");
  	}
  	else if(tableName.equalsIgnoreCase("Stationary_PIDX"))
  	{
  		return (Long)newAppNameVsID.get("PersonalityQA");
  	}
  	else if(tableName.equalsIgnoreCase("Owner_PIDX"))
  	{
  		return (Long)newAppNameVsID.get("DeepRetrPersQA");
  	}
  	else if(tableName.equalsIgnoreCase("Vehicle_PIDX"))
  	{
  		return (Long)newAppNameVsID.get("DeepRetrPersQA");
  	}
  	return null;
  }
  
	/**
	 * Sets up the database from the dump and configuration files. It returns 1 on success, or when
	 * the dump file is missing. It returns 9 when a step throws. The early return skips the
	 * UpdateOperation property below, because it leaves the method before reaching it. The inner
	 * catch handles failures during the main steps. The outer catch handles initializeDB failures
	 * and failures while closing, and only that catch sets InstallFailure.
	 */
	public int install(Properties serverInfo)
	{
		int returnVal = -1;
		backUpDir = System.getProperty("backUpDir");
		try
		{
			System.setProperty("server.home", ".");
			String serverdir = System.getProperty("server.home");
			System.setProperty("server.dir", System.getProperty("server.home"));
			System.out.println("Going to invoke initializeDB");
			PersistenceInitializer.initializeDB(System.getProperty("server.conf", "./conf/"));
			System.out.println("Finished -- initializeDB");

			RelationalAPI r = RelationalAPI.getInstance();
			Connection c = null;
			Statement s = null;
			ResultSet rs = null;
			try
			{
				c = r.getConnection();
				s = c.createStatement();

				// TO TEST THE DATABASE
				rs = s.executeQuery("select * from Module");
				while(rs.next())
				{
					int count = rs.getMetaData().getColumnCount();
					for(int i = 1; i <= count; ++i)
					{
						System.out.print(rs.getObject(i)+"\t");
					}
					System.out.println("");
				}
				System.out.println("");
				System.out.println("");

				// TO create a temporary table which gives the details about
				// this database
				String sql = null;
				// TemporaryTables must exist before the dump runs, because
				// createTempTableForDataBackUP inserts into it. If the table already exists, this
				// CREATE throws and install returns 9.
				sql = "CREATE TABLE `TemporaryTables` (`ID` bigint not null auto_increment primary key, `TABLE_NAME` varchar(100), `CREATE_SQL` TEXT)";
				System.out.println("Going to create table :: "+sql);
				s.execute(sql);

				// TO extract the application id and names of the applications
				rs = s.executeQuery("SELECT APPL_ID, APPL_NAME FROM SB_Applications");
				while(rs.next())
				{
					oldAppIDVsName.put(rs.getLong(1), rs.getString(2));
				}
				System.out.println("oldAppIDs :: "+oldAppIDVsName);
				rs.close();

				rs = s.executeQuery("SELECT APPL_ID, TABLE_NAME FROM TableDetails ORDER BY APPL_ID, TABLE_ID");
				while(rs.next())
				{
					List list = (List)oldAppIDVsTableNames.get(rs.getString(1));
					if(list == null)
					{
						list = new ArrayList();
						oldAppIDVsTableNames.put(rs.getString(1), list);
					}
					list.add(rs.getString(2));
				}
				System.out.println("oldAppIDVsTableNames :: "+oldAppIDVsTableNames);
				rs.close();

				Properties seqGenState = new Properties();
				sql = "SELECT * FROM SeqGenState";
				rs = s.executeQuery(sql);
				while(rs.next())
				{
					seqGenState.setProperty(rs.getObject(1).toString(), rs.getObject(2).toString());
				}

				// TO dump the mickeylite.sql
				File sqlFile = new File(serverdir+"/updatemanager/mickeylite.sql");
				// By this point TemporaryTables has already been created, and it stays even though
				// nothing was dumped.
				if(!sqlFile.exists())
				{
					System.out.println("\n\nSQLFile :: "+sqlFile+" not found, hence quitting.\n\n");
					return 1;
				}
				// Any failing statement in the dump aborts the install
				executeSQLFile(sqlFile.toURL(), true);
				System.out.println("mickeylite.sql successfully dumped.");

				// TO delete the entries in the SwitchBoard Table (SQL Dump only INSERTs values into the tables)
				s.execute("DELETE FROM `DominantTableConfig`");
				s.execute("DELETE FROM `PersonalityConfiguration`");
				s.execute("DELETE FROM `ConstituentTable`");
				s.execute("DELETE FROM `ConfFile` WHERE `URL` like '%personality-conf%'");
				s.execute("DELETE FROM `AaaPamModule`");
				s.execute("DELETE FROM `AaaPamConf`");

				// Load the meta DataDictionary
				URL metaDDURL = DataDictionary.class.getResource( "conf/meta-dd.xml");
				DataDictionary metaDD = MetaDataAccess.loadDataDictionary(metaDDURL, false);
				// Load PersistenceDD
				URL persDDURL = DataDictionary.class.getResource( "conf/data-dictionary.xml");
				DataDictionary persDD = MetaDataAccess.loadDataDictionary(persDDURL, false);

				// Create the meta tables of the DBPersistence
				DataAccess.createTables(metaDD.getName()); // No I18N

				// persist data-dictionary
				DataObject ddDO = SchemaBrowserUtil.getDOForDataDictionary(metaDD);
				DataAccess.add(ddDO);
				MetaDataUtil.updateCache(ddDO);
				ddDO = SchemaBrowserUtil.getDOForDataDictionary(persDD);
				DataAccess.add(ddDO);
				MetaDataUtil.updateCache(ddDO);

				URL dynValURL = DataDictionary.class.getResource("conf/dynamic-value-handlers.xml");
				DynamicValueHandlerRepositry dynValRep = new DynamicValueHandlerRepositry();
				dynValRep.parse(dynValURL);

				// The Module rows from module.xml drive the per-module loop below.
				DataObject moduleDO = Xml2DoConverter.transform(serverdir+"/conf/module.xml");
				System.out.println("moduleDO :: "+moduleDO);
				DataAccess.add(moduleDO);

				// TO create tables specified in the data-dictionary of all the modules
				Iterator iterator = moduleDO.getRows("Module"); // No I18N
				// For each module, whichever of its files exist are used: its data-dictionary.xml
				// is persisted, each of the four XMLs is populated in array order, and its
				// dynamic-value-handlers are parsed into the shared repository. Missing files are
				// skipped without a message.
				while(iterator.hasNext())
				{
					Row moduleRow = (Row)iterator.next();
					String moduleName = (String)moduleRow.get("MODULENAME");
					File ddFile = new File(serverdir+"/conf/"+moduleName+"/data-dictionary.xml");
					if(ddFile.exists())
					{
						DataDictionary dd = MetaDataAccess.loadDataDictionary(ddFile.toURL(), false);
						ddDO = SchemaBrowserUtil.getDOForDataDictionary(dd);
						DataAccess.add(ddDO);
						MetaDataUtil.updateCache(ddDO);
					}
					// To populate xmls into database tables
					String[] xmlFiles = new String[] {"bean.xml", "service.xml", "personality-configuration.xml", "error-codes.xml"};
					for(int i = 0; i < xmlFiles.length; ++i)
					{
						if((new File(serverdir+"/conf/"+moduleName+"/"+xmlFiles[i])).exists())
						{
							PersistenceUtil.populate(moduleName, xmlFiles[i]);
							System.out.println("Successfully populated "+xmlFiles[i]+" for the module :: "+moduleName);
						}
					}

					if((new File(serverdir+"/conf/"+moduleName+"/dynamic-value-handlers.xml")).exists())
					{
						dynValURL = (new File(serverdir+"/conf/"+moduleName+"/dynamic-value-handlers.xml")).toURL();
						dynValRep.parse(dynValURL);
					}
					System.out.println("Populated "+moduleName+" successfully");
				}
				System.out.println("Successfully loaded all DDs...");

				//TO initialize the tables with values which aren't dumped using the mickeylite.sql
				Map hm = new HashMap();
				hm.put("AaaService:service_id:0", new Long(1));
				// hm is handed to the transform as a value map. The AaaService rows are then
				// removed from pamDO, so only the other tables' rows are generated and added.
				DataObject pamDO = Xml2DoConverter.transform((new File(serverdir+"/conf/Authentication/pam-conf.xml")).toURL(), false, hm);
				System.out.println("pamDO :: "+pamDO);
				pamDO.deleteRowsIgnoreFK("AaaService", (Criteria)null);
				DataAccess.fillGeneratedValues(pamDO);
				DataAccess.add(pamDO);

				// Read after the dump and module population, so these are the IDs that
				// getNewAppIDForTableName resolves against.
				rs = s.executeQuery("SELECT APPL_ID, APPL_NAME FROM SB_Applications");
				while(rs.next())
				{
					newAppIDVsName.put(rs.getLong(1), rs.getString(2));
					newAppNameVsID.put(rs.getString(2), rs.getLong(1));
				}
				System.out.println("newAppIDs :: "+newAppIDVsName);
				rs.close();

				// TO persist the SwitchBoard metadata for the generated tables
				if((new File(serverdir+"/conf/dynamic-tables.xml")).exists())
				{
					DataDictionary dd = PersistenceUtil.getDataDictionary((new File(serverdir+"/conf/dynamic-tables.xml")).toURL());
					ddDO = SchemaBrowserUtil.getDOForDataDictionary(dd);
					// for setting the APPL_ID values for all the dynamic tables
					iterator = ddDO.getRows("TableDetails", (Criteria)null); // No I18N
					while(iterator.hasNext())
					{
						Row row = (Row)iterator.next();
						String tableName = (String)row.get("TABLE_NAME");
						row.set("APPL_ID", getNewAppIDForTableName(tableName));
					}
					ddDO.deleteRowsIgnoreFK("SB_Applications", (Criteria)null);
					DataAccess.add(ddDO);
					System.out.println("Successfully added the meta-data info for the dynamically created tables.\n\n");
				}

				// TO fill the Module_ID column of the ConfFileToModule table
				Map moduleNameVsID = new HashMap();
				rs = s.executeQuery("SELECT `MODULENAME`, `MODULE_ID` FROM `Module`");
				while(rs.next())
					moduleNameVsID.put(rs.getString(1), rs.getLong(2));
				rs.close();

				rs = s.executeQuery("select MODULE_ID, MODULENAME from Module WHERE MODULENAME IN ('EventLogAnalyzer', 'LogAnalyzer')");
				while(rs.next())
				{
					// Only the two modules named in the query are updated, each matched by a LIKE
					// on its own name.
					sql = "UPDATE ConfFileToModule SET MODULE_ID = "+(rs.getLong(1))+" WHERE MODULENAME LIKE '"+(rs.getString(2))+"'";
					System.out.println("Going to execute SQL :: "+sql);
					s.executeUpdate(sql);
				}
				rs.close();

				// Remove the bean interceptors whose class name contains "Author"
				s.executeUpdate("DELETE FROM `BeanInterceptor` WHERE `CLASSNAME` LIKE '%Author%'");

				// Runs last, so a ServerStatus row is written only after every earlier step has
				// succeeded.
				addRowInServerStatusTable();

				returnVal = 1;
				System.out.println("Finished.");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				returnVal = 9;
			}
			finally
			{
				// If a close throws here, the outer catch turns even a successful run into 9 and
				// sets InstallFailure.
				if(rs != null)
					rs.close();
				if(s != null)
					s.close();				
				if(c != null)
					c.close();
			}
		}
		catch (Exception e) {
			// TO indicate, in the calling PPM, that there is something wrong with this PPM
			System.setProperty("InstallFailure", "true");

			e.printStackTrace();
			returnVal = 9;
		}
		// UpdateOperation is set to "0" only on this success path.
		if(returnVal == 1)
			System.setProperty("UpdateOperation", String.valueOf(0));
		return returnVal;
	}

	/**
	 * Parses a comma-separated spec: target table, target column, common column, reference table,
	 * reference value column, and an optional reference key column that defaults to the common
	 * column. With fewer than five tokens, nextToken throws. For example,
	 * "Orders,CUST_SEQ,CUST_ID,Customer,SEQ" sets each Orders.CUST_SEQ to Customer.SEQ of the row
	 * whose CUST_ID matches. The method opens and closes its own connection.
	 */
	public void populateSeqGenCol(String str) throws Exception
	{
		System.out.println("populateSeqGenCol :: str :: ["+str+"]");
		StringTokenizer stk = new StringTokenizer(str, ",", false);
		String tName = stk.nextToken(), cName = stk.nextToken(), commonCol = stk.nextToken(), rtName = stk.nextToken(), rcName = stk.nextToken(), rcCol = null;
		if(stk.hasMoreTokens())
		{
			rcCol = stk.nextToken();
		}
		else
			rcCol = commonCol;

		RelationalAPI r = RelationalAPI.getInstance();
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		Statement updatableStatement = null;
		try
		{
			c = r.getConnection();
			// A scrollable, updatable result set is what lets updateLong, updateObject and
			// updateRow write back to each row.
			updatableStatement = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			long counter = 1;

			// With common column "NULL", rows are numbered 1, 2, 3 and so on in the order the
			// query returns them.
			if(commonCol.equals("NULL"))
			{
				String sql = "SELECT * FROM "+tName;
				System.out.println("sql :: "+sql);
				rs = updatableStatement.executeQuery(sql);
				while(rs.next())
				{
					rs.updateLong(cName, counter++);
					rs.updateRow();
				}
			}
			else
			{
				String sql = "SELECT * FROM "+rtName;
				System.out.println("sql :: "+sql);
				Map keyVsValues = new HashMap();
				s = c.createStatement();
				rs = s.executeQuery(sql);
				while(rs.next())
				{
					// Keys are compared as strings so numeric types still match, for example both
					// Long 7 and Integer 7 become "7". When the reference table repeats a key, the
					// last row read wins.
					keyVsValues.put(rs.getObject(rcCol).toString(), rs.getObject(rcName));
				}
				System.out.println("keyVsValues :: "+keyVsValues);
				rs.close();

				sql = "SELECT * FROM "+tName;
				System.out.println("sql :: "+sql);
				rs = updatableStatement.executeQuery(sql);
				while(rs.next())
				{
					Object commonVal = rs.getObject(commonCol);
					System.out.println("rs.getObject(commonCol) :: "+commonVal);
					Object val = commonVal == null ? null : keyVsValues.get(commonVal.toString());
					// When the common value is null or has no match, the column gets "0".
					rs.updateObject(cName, (val == null ? "0" : val));
					rs.updateRow();
				}
			}
		}
		finally
		{
			if(rs != null)
			{
				rs.close();
			}
			if(s != null)
			{
				s.close();
			}
			if(updatableStatement != null)
			{
				updatableStatement.close();
			}
			if(c != null)
			{
				c.close();
			}
		}
	}
		
	private String getApplicationName(String url) throws Exception
	{
		StringTokenizer stk = new StringTokenizer(url, "/", false);
		while(stk.hasMoreTokens())
		{
			String tok = stk.nextToken();
			if(tok.endsWith(".ear"))
				return tok.substring(0, tok.length()-4);
		}
		return null;
	}

	/**
	 * Computed on the first call and then reused for this instance.
	 */
	String dir = null;
	/**
	 * Replaces every "${location}" with the absolute, forward-slashed path of server/default/conf
	 * under the working directory. For example, "/opt/app" gives "/opt/app/server/default/conf".
	 */
	private String replace(String line)																				//No I18N
	{		
		if (dir == null) {			
			String tempStr = "server" + File.separator + "default" + File.separator + "conf" + File.separator; //No I18N
			File dummy = new File(tempStr);
			dir = dummy.getAbsolutePath();
			dir = dir.replace('\\', '/');			//No I18N
			System.out.println("Load data file location :::" + dir); //No I18N
		}		
		return line.replaceAll("\\$\\{location\\}", dir);		//No I18n
	}
	
	private void executeSQLFile(URL url )throws Exception
	{
		executeSQLFile( url, false);
	}

	/**
	 * Treats each trimmed line as one complete statement; lines are never joined. Blank lines and
	 * lines starting with "#" are skipped, and a single trailing ";" is removed. A failing
	 * statement is printed and rethrown only when throwException is true. populateSeqGenCol runs
	 * outside the inner try, so its failures always propagate.
	 */
	private void executeSQLFile(URL url, boolean throwException) throws Exception
	{
		URLConnection urlConnection = url.openConnection();
		
		Connection conn = null;
		Statement stat = null;
		BufferedReader reader = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stat = conn.createStatement();
			reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream() ));
			String line = null;
			while((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (!(line.equals("") || line.startsWith("#")))		//No I18N
				{
					if(line.endsWith(";"))									//No I18N
					{
						line = line.substring(0, line.length()-1);
					}
					// This prefix test is case-sensitive, unlike the upper-cased tests below.
					if (line.startsWith("load data")) 				//No I18N
					{
						line = replace(line);
					}
					else if(line.startsWith("-- Populate SeqGenCol ")) //No I18n
					{
						// The prefix "-- Populate SeqGenCol " is 22 characters. The rest has its
						// spaces removed to form the comma-separated spec.
						populateSeqGenCol(line.substring(22, line.length()).replaceAll(" ", ""));
						continue;
					}
					else if(line.startsWith("--"))					//No I18N
					{
						continue;
					}
					
					try
					{
						// The backup runs before the statement, so the copy holds the data as it
						// was before this drop or alter. A backup failure skips the statement just
						// like a failed statement.
						if(line.toUpperCase().startsWith("DROP TABLE IF EXISTS") || line.toUpperCase().startsWith("ALTER TABLE"))
						{
							createTempTableForDataBackUP(line, stat);
						}
						System.out.println("Going to execute SQL :: ["+line+"]");
						stat.execute(line);
					}
					catch (Exception ee) {
						System.out.println("Problem SQL:::" + line);//No I18N
						ee.printStackTrace();
						System.out.println("Problem occurred while executing the Query::::"+ee);
						if(throwException)
						{
							throw ee;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{			
			if(reader != null)
				reader.close();
			if(stat != null)
				stat.close();
			if(conn != null)
				conn.close();
		}		
	}
	private static List tempTableNames = new ArrayList();
	/**
	 * Takes the table name from a DROP line, which must end in a backtick. For example, "DROP
	 * TABLE IF EXISTS `Users`" gives substring(22, length-1) = "Users". From "ALTER TABLE `Users`
	 * ADD ..." it takes the text after the 13-character prefix up to the next backtick. It then
	 * copies the table unless the table is absent or its TEMP copy is already recorded. So each
	 * table is copied at most once, holding its data from before the dump first touched it.
	 */
	public static void createTempTableForDataBackUP(String line, Statement stat) throws Exception
	{
		int index = line.indexOf("DROP TABLE IF EXISTS `");
		System.out.println("line :: "+line+"   index :: "+index);
		String tableName = null;
		if(index < 0)
		{
			try
			{
				index = line.indexOf("ALTER TABLE `");
				tableName = line.substring(index+13, line.length());
				System.out.println("tableName :: "+tableName);
				tableName = tableName.substring(0, tableName.indexOf("`"));
			}
			finally
			{
				System.out.println("final tableName :: "+tableName);
			}
		}
		else
		{
			tableName = line.substring(index+22, line.length()-1);
		}
		System.out.println("createTempTableForDataBackUP for :: "+tableName);
		if(tempTableNames.contains(tableName))
		{
			return;
		}
		ResultSet rs = null;
		String sql = null;
		boolean tableExists = false;
		try
		{
			sql = "SHOW TABLES LIKE '"+tableName+"'";
			System.out.println("Going to check whether this table exists :: "+sql);
			rs = stat.executeQuery(sql);
			tableExists = rs.next();
		}
		finally
		{
			if(rs != null)
			{
				rs.close();
				rs = null;
			}
		}

		if(!tableExists)
		{
			System.out.println("No table exists with this name "+tableName+" hence the backup table has not been created.");
			return;
		}

		sql = "SELECT TABLE_NAME FROM TemporaryTables WHERE TABLE_NAME = '"+tableName+"_TEMP'";
		System.out.println("Going to execute the SQL :: "+sql);
		boolean tempTabExists = false;
		try
		{
			rs = stat.executeQuery(sql);
			tempTabExists = rs.next();
		}
		finally
		{
			if(rs != null)
			{
				rs.close();
				rs = null;
			}
		}
		if(tempTabExists)
		{
			System.out.println("This TempTable is already present :: "+tableName+"_TEMP");
			return;
		}

		// The rows are copied first and then the original's definition is read with SHOW CREATE
		// TABLE. Both happen before the dump statement alters or drops the table.
		sql = "CREATE TABLE `"+tableName+"_TEMP` SELECT * FROM `"+tableName+"`";
		System.out.println("Going to execute SQL :: ["+sql+"]");
		stat.execute(sql);

		String create_sql = null;
		try
		{
			rs = stat.executeQuery("SHOW CREATE TABLE `"+tableName+"`");
			rs.next();
			create_sql = rs.getString(2); // 2nd column contains the CREATE TABLE SQL string.
		}
		finally
		{
			if(rs != null)
			{
				rs.close();
				rs = null;
			}
		}

		// The saved definition is what revert executes to recreate the original table.
		sql = "INSERT INTO `TemporaryTables` (`TABLE_NAME`, `CREATE_SQL`) VALUES ('"+tableName+"_TEMP', \""+create_sql+"\")";
		System.out.println("Going to execute SQL :: ["+sql+"]");
		stat.execute(sql);
	}
	
	private Long getIDFromDB(Statement s, String tableName, String name) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = s.executeQuery("SELECT TABLE_ID FROM "+tableName+" WHERE TABLE_NAME LIKE '"+name+"'");
			return rs.next() ? new Long(rs.getLong(1)) : null;
		}
		finally
		{
			if(rs != null)
			{
				rs.close();
			}
		}
	}
	private void fillValuesFromDB(Statement s, String sql, int columnIndex, List list) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = s.executeQuery(sql);
			while(rs.next())
			{
				list.add(rs.getObject(1));
			}
		}
		finally
		{
			if(rs != null)
			{
				rs.close();
			}
		}
	}

	/**
	 * Writes one ServerStatus row holding the local host name and STATUS 3. It also sets
	 * server.name when the lookup succeeds. If the lookup fails, the name falls back to
	 * "localhost", unless resolve.servername is "true", in which case the exception is rethrown
	 * and no row is written.
	 */
	private void addRowInServerStatusTable() throws Exception {
		String serverName = null;
		DataObject serverStatusDO = new WritableDataObject();
		Row state = new Row("ServerStatus");
		try {
			serverName = InetAddress.getLocalHost().getHostName(); // No IN18N
			System.setProperty("server.name", serverName);
		} catch (Exception e) {
			serverName = "localhost"; // No IN18N
			System.out.println("Cannot get InetAddress localhost name"); // No IN18N
			if (System.getProperty("resolve.servername", "false").equalsIgnoreCase("true")) { // No IN18N
				System.out.println("");
				System.out.println("Cannot get InetAddress for localhost."); // No IN18N
				System.out.println("");
				throw e;
			}
		}
		state.set("SERVERNAME", serverName); // No IN18N
		state.set("STATUS", new Integer(3)); // No IN18N
		serverStatusDO.addRow(state);
		DataAccess.add(serverStatusDO);
	}
}
