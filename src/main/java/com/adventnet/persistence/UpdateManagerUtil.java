/*
 * Prepares and supports a patch install or revert run against the persistence database. It sets
 * path and mode system properties, moves logging to a rotating file, starts the database and loads
 * the metadata, adjusts the metadata tables with raw SQL, works out which modules the patch
 * touched, and offers helpers that repopulate columns, migrate encrypted MySQL columns and stop
 * the database. initializeForInstall and initializeForRevert set "UpdateOperation" and then run
 * init, the lock and error-file checks, initializeMicKey and generateConfigurations, in that
 * order. Static state shared by all callers includes the persistence handle, the module lists and
 * maps, the PPM file list, the default updater and listener names, and the progress code held in
 * the "STARTING_TO_PROCESS" system property.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.mysql.MySqlDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresDBInitializer;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.adapter.mds.MDSService;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.installer.InstallUI;
import com.adventnet.tools.update.installer.UpdateManager;
import com.adventnet.tools.update.installer.UpdateManagerUI;
import com.adventnet.tools.update.installer.VersionProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

/**
 * Util class for Update Manager.
 */
public class UpdateManagerUtil {

    /**
     * INSTALL and REVERT are stored as decimal strings in the "UpdateOperation" system property.
     * Every mode check in this class compares that property with String.valueOf of one of these
     * constants.
     */
    public static final int INSTALL = 1;
    public static final int REVERT = 2;
	/**
	 * Install-phase progress codes for setProcessorState. Within this class only INSTALL_INIT,
	 * INSTALL_INIT_LOGS and INSTALL_INITIALIZE_MICKEY are set; the rest are there for other
	 * callers to pass.
	 */
	public static final int INSTALL_STARTED = 1;
	public static final int INSTALL_INIT = 2; //No I18N
	public static final int INSTALL_INIT_LOGS = 3; //No I18N
	public static final int INSTALL_INITIALIZE_MICKEY = 4; //No I18N
	public static final int INSTALL_UPDATE_META_DD = 5; //No I18N
	public static final int INSTALL_PERS_XML_GENERATION = 6; //No I18N
	public static final int INSTALL_UPDATE_DD = 7; //No I18N
	public static final int INSTALL_UPDATE_DVH = 8; //No I18N
	public static final int INSTALL_UPDATE_PERS_XMLS = 9; //No I18N
	public static final int INSTALL_UPDATE_DOXMLS = 10; //No I18N
	public static final int INSTALL_COMPLETED = 11; //No I18N
	public static final int INSTALL_STOPDB = 12; //No I18N

	/**
	 * Revert-phase progress codes. This class itself sets REVERT_INIT, REVERT_INIT_LOGS and
	 * REVERT_INITIALIZE_MICKEY; the rest are there for other callers.
	 */
	public static final int REVERT_STARTED = 12;
	public static final int REVERT_INIT = 13; //No I18N
	public static final int REVERT_INIT_LOGS = 14; //No I18N
	public static final int REVERT_INITIALIZE_MICKEY = 15; //No I18N
	public static final int REVERT_UPDATE_META_DD = 16; //No I18N
	public static final int REVERT_UPDATE_DD = 17; //No I18N
	public static final int REVERT_UPDATE_DVH = 18; //No I18N
	public static final int REVERT_UPDATE_PERS_XMLS = 19; //No I18N
	public static final int REVERT_UPDATE_DOXMLS = 20; //No I18N
	public static final int REVERT_COMPLETED = 21; //No I18N
    /**
     * Lazily filled cache of every Module row, built by getAllModuleDO. Nothing in this class
     * resets it, so it keeps showing the table as it was at the first read.
     */
    private static DataObject moduleDO = null;
    /**
     * Maps a dd file name to its module name. Filled only by addDDFileVsModuleName and read by
     * getModuleName; a second put for the same dd file replaces the earlier module.
     */
    private static HashMap ddFileVsModuleName = new HashMap();

    /**
     * Once initLog has reconfigured the LogManager, records from this logger go to the rotating
     * update-manager log file.
     */
    private static Logger logger = Logger.getLogger(UpdateManagerUtil.class.getName());

    /**
     * Starts empty. initializeMicKey replaces it only when conf/updatemanager.properties is on the
     * classpath, and getProperties hands out this same object.
     */
    private static Properties updateManagerProps = new Properties();

    /**
     * Null until initializeMicKey looks up the "Persistence" bean or setPersistenceHandle is
     * called. The populate and generate methods write through it, so one of those two must run
     * first.
     */
    private static Persistence persistence = null;

    /**
     * Reset and then set by checkMetaDDModified. It only changes on the install path, when the
     * PPM's persistence jar contains the metadata data-dictionary.xml.
     */
    private static boolean isMetaDDModified = false;
    /**
     * Set to true by addToModifiedModule when a backed-up personality-configuration.xml exists for
     * a modified module. Nothing in this class sets it back to false.
     */
    private static boolean isPersXMLModified = false;

    /**
     * Names of modules found new or changed by generateConfigurations, kept in module.xml row
     * order. Entries are only appended, never removed.
     */
    private static List<String> modifiedModulesList = new ArrayList<String>();
    /**
     * Every module name in the "new" module data object, in row order, appended during
     * generateConfigurations.
     */
    private static List<String> modulesOrderList = new ArrayList<String>();
    /**
     * On install this holds the zip entry names of the PPM file. On revert it holds the file names
     * listed in inf.xml for the context. isExistInPPM matches against it exactly.
     */
    private static List<String> filesInPPM = new ArrayList<String>();

    /**
     * Module name mapped to the path of that module's live conf/<module>/dd-files.xml. An entry is
     * made only for modified modules whose file exists.
     */
    private static HashMap<String,String> ddFilesMap = new HashMap<String,String>();
    /**
     * Module name mapped to the live conf/<module>/personality-configuration.xml path. An entry is
     * added only when a backup copy of that file exists under the patch backup conf directory.
     */
    private static HashMap<String,String> persConfMap = new HashMap<String,String>();

    /**
     * Filled by setXMLsDefaultConfigurations during init. Until then the class names are null and
     * the preferences are 0.
     */
    private static int doXMLDefaultPreference;
    private static String doXMLDefaultListener = null;
    private static String doXMLDefaultUpdator = null;
    private static int persXMLDefaultPreference;
    private static String persXMLDefaultListener = null;
    private static String persXMLDefaultUpdator = null;

    /**
     * Set by setXMLsDefaultConfigurations. Each falls back to a built-in class name when its
     * property is missing.
     */
    private static String ddXMLDefaultListener = null;
    private static String ddXMLDefaultUpdator = null;

    /**
     * Private so the class is used only through its static members.
     */
    private UpdateManagerUtil() {
    }

    /**
     * Revert logger to Console
     */

    public static void revertToConsoleLog() {
        // Undoes the redirection done at the end of initLog. Both stdout and stderr are pointed at
        // the same ConsoleOut stream.
        System.setOut(ConsoleOut.out);
        System.setErr(ConsoleOut.out);
    }
    /**
     * Returns the persistence handle to persist the values and remove the values from database
     *
     * @return <code>Persistence</code> handle
     */

    public static Persistence getPersistenceHandle() {
        // Returns whatever handle was last stored, which is null before initializeMicKey or
        // setPersistenceHandle has run.
        return persistence;
    }

    /**
     * Sets the <code>Persistence</code> handle for update manager
     *
     * @param persistenceHandle Handle of <code>Persistence</code>
     */

    public static void setPersistenceHandle(Persistence persistenceHandle) {
        // Overwrites the handle that initializeMicKey stored. Later update and add calls in this
        // class use the new one.
        persistence = persistenceHandle;
    }

    /**
     * Returns DDUpdator
     *
     * @return <code>String</code> Name of the class
     */

    public static String getDefaultDDUpdator() {
     	// Null before init. After init it is the "ddxml.updater" property or the DefaultDDUpdator
     	// class name.
     	logger.log(Level.INFO, "Returning default updator class [{0}] ", ddXMLDefaultUpdator);
     	return ddXMLDefaultUpdator;
    }

    /**
     * Returns DDListener
     *
     * @return <code>String</code> Name of the class
     */

    public static String getDefaultDDListener() {
     	// Null before init. After init it is the "ddxml.listener" property or the
     	// CustomDDChangeListener class name.
     	logger.log(Level.INFO, "Returning default Listener class [{0}] ", ddXMLDefaultListener);
     	return ddXMLDefaultListener;
    }

    /**
     * Returns Default doXMLUpdator
     *
     * @return <code>String</code> Name of the class
     */

    public static String getDefaultDoUpdator() {
     	// Null before init. After init it is the "doxml.updater" property or the XML2DOUpdater
     	// class name.
     	logger.log(Level.INFO, "Returning default updator class [{0}] ", doXMLDefaultUpdator);
     	return doXMLDefaultUpdator;
    }

    /**
     * Returns Default DoListener
     *
     * @return <code>String</code> Name of the class
     */

    public static String getDefaultDoListener() {
     	// Null before init. After init it is the "doxml.listener" property or the
     	// DefaultDOXMLChangeListener class name.
     	logger.log(Level.INFO, "Returning default Listener class [{0}] ", doXMLDefaultListener);
     	return doXMLDefaultListener;
    }
    /**
     * Returns the Preference for the DO-XMLs
     *
     * @param fileName Name of the DOXML
     * @return <code>int</code> preference
     */

    public static int getDefaultDoPreference(String fileName) {
     	// fileName is used only in the log message. Every DO-XML gets the same preference, which
     	// was taken from "doxml.defaultpreference" during init.
     	logger.log(Level.INFO, "Returning default preference [{0}] for [{1}]", new Object[]{doXMLDefaultPreference, fileName});
     	return doXMLDefaultPreference;
    }

    /**
     * Returns PersonalityXMLUpdator
     *
     * @return <code>String</code> Name of the class
     */

    public static String getDefaultPersUpdator() {
     	// Null before init. After init it is the "personalityxml.updater" property or the
     	// PersonalityConfigurationUpdator class name.
     	logger.log(Level.INFO, "Returning default updator class [{0}] ", persXMLDefaultUpdator);
     	return persXMLDefaultUpdator;
    }

    /**
     * Returns PersonalityXMLListener
     *
     * @return <code>String</code> Name of the class
     */

    public static String getDefaultPersListener() {
     	// Null before init. After init it is the "personalityxml.listener" property or the
     	// DefaultDOXMLChangeListener class name.
     	logger.log(Level.INFO, "Returning default Listener class [{0}] ", persXMLDefaultListener);
     	return persXMLDefaultListener;
    }

    /**
     * Returns the Preference Constants for the Personality-XMLs
     *
     * @param fileName Name of the PersonalityXML
     * @return <code>int</code> preference
     */

    public static int getDefaultPersPrefernce(String fileName) {
     	// fileName does not change the result. Every personality XML shares the one preference
     	// read from "personalityxml.defaultpreference".
     	logger.log(Level.INFO, "Returning default preference {0} for ", new Object[]{persXMLDefaultPreference, fileName});
     	return persXMLDefaultPreference;
    }

    /**
     * Reads the default listener, updater and preference for three kinds of XML from the
     * properties handed to init. Each class name has a fallback. A preference value that
     * getPreferenceConstant rejects throws IllegalArgumentException out of init, before any
     * database work starts.
     */
    private static void setXMLsDefaultConfigurations(Properties prop) {

        //DDXMLs		
		ddXMLDefaultListener = prop.getProperty("ddxml.listener", "com.adventnet.persistence.CustomDDChangeListener");
     	logger.log(Level.INFO, "DD-XMLs default Listener class [{0}] ", ddXMLDefaultListener);
     	ddXMLDefaultUpdator = prop.getProperty("ddxml.updater", "com.adventnet.persistence.DefaultDDUpdator");
     	logger.log(Level.INFO, "DD-XMLs default Updator class [{0}] ", ddXMLDefaultUpdator);

        //Personality XMLs

		persXMLDefaultPreference = getPreferenceConstant(prop.getProperty("personalityxml.defaultpreference"));
		
		// Personality and DO XMLs share the same default listener class but use different default
		// updaters.
		persXMLDefaultListener = prop.getProperty("personalityxml.listener", "com.adventnet.persistence.DefaultDOXMLChangeListener");
     	logger.log(Level.INFO, "Personality xmls default Listener class [{0}] ", persXMLDefaultListener);
     	persXMLDefaultUpdator = prop.getProperty("personalityxml.updater", "com.adventnet.persistence.PersonalityConfigurationUpdator");
     	logger.log(Level.INFO, "Personality xmls default Updator class [{0}] ", persXMLDefaultUpdator);

        //DO-XMLs

		doXMLDefaultPreference = getPreferenceConstant(prop.getProperty("doxml.defaultpreference"));
		
		// Example: with "doxml.defaultpreference=Overwrite" and no other doxml keys, the DO-XML
		// preference becomes OVER_WRITE and the updater falls back to XML2DOUpdater.
		doXMLDefaultListener = prop.getProperty("doxml.listener", "com.adventnet.persistence.DefaultDOXMLChangeListener");
     	logger.log(Level.INFO, "DO-XMLs default Listener class [{0}] ", doXMLDefaultListener);
     	doXMLDefaultUpdator = prop.getProperty("doxml.updater", "com.adventnet.persistence.XML2DOUpdater");
     	logger.log(Level.INFO, "DO-XMLs default Updator class [{0}] ", doXMLDefaultUpdator);
    }

	// ignore is the default
	private static int getPreferenceConstant(String defaultPref) {
		// Maps a preference string to an XML2DOUpdater constant, ignoring case. "OverWrite" gives
		// OVER_WRITE, "IGNORE" or a missing property gives IGNORE, and any other text such as
		// "replace" throws IllegalArgumentException.
		if (defaultPref != null) {
			if (defaultPref.equalsIgnoreCase("overwrite")) {
				return XML2DOUpdater.OVER_WRITE;
			} else if (defaultPref.equalsIgnoreCase("ignore")) {
				return XML2DOUpdater.IGNORE;
			} else {
				throw new java.lang.IllegalArgumentException("Invalid property value set for DoXmlDefaultPreference :: "+defaultPref);
			}
		} else {
			return XML2DOUpdater.IGNORE;
		}
	}

    /**
     * Returns the Populator Class to process the do-xmls; no populator is configured.
     *
     * @param fileName Name of the DOXML
     * @return always <code>null</code>
     */
    
    public static String getPopulator(String fileName) {
            // Returns null for every fileName, so callers receive no populator class.
            return null;
    }

    /**
     * Returns the Module Name when the ddFileName is given.
     *
     * @param ddFileName Name of the ddFileName in server.home/conf/moduleName
     * @return moduleName Name of the module
     */
    
    public static String getModuleName(String ddFileName)
    {
        // Returns null for a dd file that was never registered through addDDFileVsModuleName.
        return (String)ddFileVsModuleName.get(ddFileName);       
    }
    
    /**
     * Registers a dd file name to module name mapping in the shared static map that getModuleName
     * reads.
     */
    public static void addDDFileVsModuleName(String ddFile, String moduleName)
    {
        ddFileVsModuleName.put(ddFile, moduleName);
    }

    /**
     * Get the DataObject of all rows in the Module table; it is fetched once and cached.
     *
     * @return 	<code>DataObject</code> Complete DataObject of Module
     * @see DataObject
     */

    public static DataObject getAllModuleDO() throws Exception
    {
        // The first call reads the whole Module table, because the criteria is null. Later calls
        // return that same object, even if Module rows have changed since.
        if(moduleDO == null)
        {
            moduleDO = DataAccess.get("Module", (Criteria)null);
        }
        return moduleDO;
    }

    /**
     * Builds one DynamicValueHandlerRepositry. It parses the dynamic-value-handlers.xml bundled
     * next to DataDictionary first, then each module's
     * server.home/conf/<module>/dynamic-value-handlers.xml in Module row order. Modules without
     * the file are skipped.
     */
    public static void loadAllDVH() throws Exception
    {
        DynamicValueHandlerRepositry dvhrep = new DynamicValueHandlerRepositry();
        dvhrep.parse(DataDictionary.class.getResource("conf/dynamic-value-handlers.xml"));
        Iterator moduleItr = getAllModuleDO().getRows("Module");
        while(moduleItr.hasNext())
        {
            Row moduleRow = (Row)moduleItr.next();
            // Column 3 of each Module row is used as the module directory name when building the
            // file path.
            String moduleName = (String)moduleRow.get(3);
            File f = new File(System.getProperty("server.home")+"/"+"conf"+"/"+moduleName+"/"+"dynamic-value-handlers.xml");
            if(f.exists())
            {
                // File.toURL turns the local path into the URL form that parse accepts.
                URL dvhurl = f.toURL();
                dvhrep.parse(dvhurl);
            }
        }
    }

    public static void processAllDOXMLs() throws Exception {
    }

    /**
     * Populates a newly added UVG column with new unique values.
     *
     * All rows of the table are iterated and, for this column, a <code>UniqueValueHolder</code> for the
     * column's generator is set; the rows are then updated through a data object update.
     *
     * @param 	tableName Name of the table whose new UVG column is added
     * @param	columnName Name of the new UVG column
     * @see UniqueValueHolder
     * @see DataObject
     * @see Row
     */

	public static void generateValuesForNewUVGColumn(String tableName, String columnName) throws Exception {
		// Loads every row of the table and looks up the column's UniqueValueGeneration once. Each
		// row then gets a fresh UniqueValueHolder that carries the generator name and table name,
		// and all rows are written back in a single update. The table and column must be in the
		// loaded metadata.
		DataObject dataObject = DataAccess.get(tableName, (Criteria)null);
		Iterator iterator = dataObject.getRows(tableName);
		logger.log(Level.INFO, "generateValuesForNewUVGColumn :: dataObject :: " + dataObject);

        // Stays false for an empty table, and then no update is sent.
        boolean updated = false;

		// The generator is only dereferenced inside the loop. A column without unique value
		// generation fails on its first row, while an empty table never touches it.
		UniqueValueGeneration uvg = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getUniqueValueGeneration();

        while(iterator.hasNext()) {
			Row row = (Row)iterator.next();
			// Each row gets its own holder rather than one shared instance.
			UniqueValueHolder uvh = new UniqueValueHolder();

			uvh.setGeneratorName(uvg.getGeneratorName());
			uvh.setTableName(tableName);

			row.set(columnName, uvh);
			dataObject.updateRow(row);
			updated = true;
		}

        // A single persistence update covers every modified row, so each row's changes are written
        // in the same call.
        if(updated) {
			logger.log(Level.INFO, "generateValuesForNewUVGColumn :: dataObject :: [{0}]", dataObject);
			getPersistenceHandle().update(dataObject);
		}
	}

    /**
     * When a new column is added to a table, its values are taken from another table.
     * All the rows are iterated and updated one by one.
     *
     * @param 	tableName Name of the table whose new column is added
     * @param	newColumnName Name of the new column
     * @param	idxColNameInNewTable Name of the column in tableName used to look up the row in fetchTableName
     * @param	fetchTableName Name of the table the values are fetched from
     * @param	idxColNameInFetchTable Name of the column in fetchTableName matched against idxColNameInNewTable
     * @param	fetchColumnName Name of the column in fetchTableName whose value is set as newColumnName's value
     * @see DataObject
     * @see Row
     * @see Criteria
     */
    
    public static void updateNewlyAddedColValues(String tableName, String newColumnName, String idxColNameInNewTable, String fetchTableName, String idxColNameInFetchTable, String fetchColumnName) throws Exception { //No I18N
		// Loads the whole fetch table once and the whole target table. For each target row it
		// finds the fetch row whose idxColNameInFetchTable equals the row's idxColNameInNewTable,
		// copies fetchColumnName into newColumnName, and writes all rows in one update at the end.
		DataObject d = DataAccess.get(fetchTableName, (Criteria)null);
		DataObject dataObject = DataAccess.get(tableName, (Criteria)null);
		Iterator iterator = dataObject.getRows(tableName);
		logger.log(Level.INFO, "updateNewlyAddedColValues :: before iteration :: [{0}]", dataObject);
		boolean updated = false;
		while(iterator.hasNext()) {
			Row row = (Row)iterator.next();
			// Example: a target row with DEPT_ID 5 builds the criteria fetchTable.DEPT_ID = 5. The
			// matching fetch row's fetchColumnName value is then set on the target row.
			Criteria c = new Criteria(new Column(fetchTableName, idxColNameInFetchTable), row.get(idxColNameInNewTable), QueryConstants.EQUAL); 

			//fetch by idxColNameInFetchTable from fetchTableName
			Row r = d.getRow(fetchTableName, c);

			// When no fetch row matches, the new column is set to null instead of being left
			// untouched.
			row.set(newColumnName, r == null? null : r.get(fetchColumnName));		
			updated = true;
			dataObject.updateRow(row);
		}
		// An empty target table leaves updated false, so no update call is made.
		if(updated) {
			logger.log(Level.INFO, "updateNewlyAddedColValues :: dataObject :: [{0}]", dataObject);
			getPersistenceHandle().update(dataObject);
		}
	} 	
	
    public static void initLog(String homeDir, Properties properties) throws Exception {

        // The mode defaults to INSTALL when "UpdateOperation" is unset, so initLog can run before
        // the mode has been chosen.
        if(System.getProperty("UpdateOperation",String.valueOf(INSTALL)).equals(String.valueOf(REVERT)))
        {
            setProcessorState(REVERT_INIT_LOGS);
        }
        else
        {
            setProcessorState(INSTALL_INIT_LOGS);
        }

		// File logging is set up only while "log.enabled" is unset or "false". The finally block
		// below sets it to "true", so later calls skip this part but still redirect the streams.
		if (System.getProperty("log.enabled", "false").equals("false")) { //No I18N
			new File(homeDir + "/logs").mkdirs(); //No I18N
            // "umlog.file" overrides the whole log file pattern, including the directory.
            String logFile = System.getProperty("umlog.file"); //No I18N
            if(logFile == null)
            {
                // Example: patchversion "p7" gives homeDir/logs/p7-updatemanagerlog%g.txt. Without
                // a patchversion the name is updatemanagerlog%g.txt.
                String patchVersion = properties.getProperty("patchversion");
                if(patchVersion!=null)
                    patchVersion = patchVersion + "-";
                else
                    patchVersion = "";
                logFile = homeDir + "/logs/"+patchVersion+"updatemanagerlog%g.txt"; //No I18N
            }

            // These keys are java.util.logging configuration keys. The root level is INFO and a
            // FileHandler is the only handler.
            Properties props = new Properties();
            props.setProperty( "handlers" , "java.util.logging.FileHandler" ); //No I18N
            props.setProperty( ".level" , "INFO" ); //No I18N
            // %g in the pattern is FileHandler's generation number. With limit 10000000 bytes and
            // count 20, the handler rotates through files 0 to 19.
            props.setProperty("java.util.logging.FileHandler.pattern" , logFile); //No I18N
            props.setProperty("java.util.logging.FileHandler.limit" , "10000000"); //No I18N
            props.setProperty("java.util.logging.FileHandler.count" , "20"); //No I18N
            props.setProperty("java.util.logging.FileHandler.formatter" , "java.util.logging.SimpleFormatter"); //No I18N

            FileOutputStream fos = null;
            InputStream in = null;
            try{                
				// The configuration is written to logs/upmgrlog.props and then read back.
				// LogManager.readConfiguration takes a stream, and this file stays behind in the
				// logs directory.
				fos = new FileOutputStream( homeDir+"/logs/" + "upmgrlog.props");  //No I18N
                props.store(fos,"Logger for UpdateManager"); //No I18N
				in = new FileInputStream( homeDir+"/logs/" + "upmgrlog.props" );  //No I18N
                // readConfiguration resets the global logging setup. Handlers that existed before,
                // such as the default console handler, are replaced by the file handler.
                LogManager.getLogManager().readConfiguration(in);                                
                logger.log(Level.INFO, "\n\n");
            } finally {
                if(in != null) {
                    in.close();
                }
                if(fos != null) {
                    fos.close();
                }
				// This runs in finally, so a failed reconfiguration still marks logging as enabled
				// and is not retried by a later call.
				System.setProperty("log.enabled", "true");
			}

		}

		// The redirection runs whether or not file logging was set up here. From then on,
		// System.out and System.err text goes to the "SYSOUT" and "SYSERR" loggers and ends up in
		// the log file.
		System.setOut(new DummyLogger(true));
		System.setErr(new DummyLogger(false));
	}

	/**
	 * Loads all DDs and skips the metadata-table adjustments, because handlePersDDChanges is 0.
	 */
	public static boolean initializeMicKey() throws Exception {
		return initializeMicKey(true, 0);
	}

	/**
	 * A handlePersDDChanges of 1 turns on the in-place metadata table changes. Any other value
	 * skips them.
	 */
	public static boolean initializeMicKey(int handlePersDDChanges) throws Exception {
		return initializeMicKey(true, handlePersDDChanges);
	}

	/**
	 * Starts the database and loads metadata and beans. It returns false without loading any
	 * metadata when the Module table gives no row. It needs the "UpdateOperation" and
	 * "server.conf" system properties, which initializeForInstall and initializeForRevert set
	 * through init.
	 */
	static boolean initializeMicKey(boolean loadAllDDs, int handlePersDDChanges) throws Exception {

        // getProperty has no default here, so calling this before "UpdateOperation" is set throws
        // a NullPointerException.
        if(System.getProperty("UpdateOperation").equals(String.valueOf(REVERT)))
        {
            setProcessorState(REVERT_INITIALIZE_MICKEY);
        }
        else
        {
            setProcessorState(INSTALL_INITIALIZE_MICKEY);
        }

        // The database is started first. Every later step, including the Module probe, needs a
        // live connection.
        PersistenceInitializer.initializeDB(System.getProperty("server.conf"));


        // isDBHasTables also returns false for an existing but empty Module table. In that case
        // the database is left running and the caller stops it.
        if(!isDBHasTables("Module")) // no i18n
        {
            return false;
        }
        // These raw SQL changes run before any data dictionary is loaded. They act on
        // ColumnDetails, Module, JoinRelCriteria and RelationalCriteria and then drop
        // Tabs_Populated_ByXml, and each one checks first whether it is needed.
        if(handlePersDDChanges == 1)
        {
            increaseSize_ColDet_DataType();
            add_ColDet_SQLType();
            addColumn_Module_Ispopulated();
            add_VALUE_DATATYPE_In_JoinRelCritTab();
            add_VALUE_DATATYPE_In_RelCritTab();
            dropTable_TabsPopulated();
        }

        try
        {
            //Loading meta-dd of persistence
            URL metaDDURL = DataDictionary.class.getResource("conf/meta-dd.xml");
            // The meta-dd is loaded before the persistence data-dictionary.xml. Both come from
            // resources next to DataDictionary, with false as the second argument in both calls.
            DataDictionary metaDD = MetaDataAccess.loadDataDictionary(metaDDURL,false);
            //Loading persistence dd from jar
            URL persDDURL = DataDictionary.class.getResource("conf/data-dictionary.xml");
            MetaDataAccess.loadDataDictionary(persDDURL,false);

            if (metaDD != null) {
                logger.log(Level.INFO, "Loaded the meta-dd of persistence from jar"); //No I18N
            }

            logger.log(Level.INFO, "LoadAllDDs ::: " + loadAllDDs);

            // The schema browser has to be initialised and marked ready before its data object is
            // fetched and loaded into the metadata cache.
            if(loadAllDDs)
            {
                SchemaBrowserUtil.init();
                SchemaBrowserUtil.setReady(true);
                DataObject sbDO = SchemaBrowserUtil.getSBDO();
                try
                {
                    // A NoSuchMethodError from updateCache is swallowed, so a runtime without that
                    // method still goes on to load the DDs.
                    MetaDataUtil.updateCache(sbDO);
                }
                catch (NoSuchMethodError n){}
                try
                {
            	    // If SchemaBrowserUtil has no loadAllDDs at runtime, this class's own
            	    // loadAllDDs builds the dictionaries from SB_Applications instead.
            	    SchemaBrowserUtil.loadAllDDs(sbDO);
                }
                catch (NoSuchMethodError n){n.printStackTrace(); loadAllDDs(); }
                // Create the ServerDetails table if it does not exist
                if(handlePersDDChanges == 1)
                    createTable_ServerDetails();

                // Personality configuration is initialised only after all DDs are loaded, and only
                // when loadAllDDs is true.
                PersonalityConfigurationUtil.initializePersonalityConfiguration("Persistence", null); //No I18N
                logger.log(Level.INFO, "Loaded the persistence personality-configurations");
                Operation.setOperationHandler("OperationHandler");
            }
            // Beans are loaded from server.dir/conf/Persistence/. The "Persistence" bean looked up
            // next becomes the static handle used by the update and add methods.
            PersistenceInitializer.loadBeans(System.getProperty("server.dir")+"/conf/Persistence/");
            persistence = (Persistence)BeanUtil.lookup("Persistence"); //No I18N

            // The update manager properties file is optional. When it is not on the classpath, the
            // previous updateManagerProps object is kept.
            InputStream inputStream = UpdateManagerUtil.class.getClassLoader().getResourceAsStream("conf/updatemanager.properties");
			if(inputStream != null)
			{
				updateManagerProps = new Properties();
				updateManagerProps.load(inputStream);
				inputStream.close();
			}


            /* if it is MDS no cold start since we are going with upgrade part
                So need to start MDS explicitly here
            */

            if(PersistenceInitializer.isMDS()) {
                PersistenceInitializer.COLD_START = false; // upgrade mode
                Service mdsService = new MDSService();
                mdsService.create(null);
                mdsService.start();
           }

            return true;
        }
        catch (Exception e) {
			// Any exception after the database started stops it before being rethrown, so a failed
			// initialisation does not leave the database server running.
			stopDB();
			throw e;
        }
	}

    /**
     * Makes sure the Persistence DD is registered, then adds the DD of every schema-browser
     * application not yet known to MetaDataUtil, in Module order. Applications already in the
     * metadata are skipped.
     */
    public static void loadAllDDs() throws Exception {
        System.out.println("calling loadAllDDs::::::::");
        DataDictionary dd = null;
        // The Persistence dictionary is added first so that the module dictionaries added below
        // can be registered after it.
        if(MetaDataUtil.getDataDictionary("Persistence")==null){
            dd = SchemaBrowserUtil.getDataDictionary("Persistence");
            MetaDataUtil.addDataDictionaryConfiguration(dd);
        }
        SelectQuery sq = new SelectQueryImpl(new Table("SB_Applications"));
        // A left join keeps applications that have no Module row. Those still get their DD loaded
        // but have no MODULEORDER to sort by.
        sq.addJoin(new Join("SB_Applications","Module",new String[]{"APPL_NAME"},new String[]{"MODULENAME"},Join.LEFT_JOIN));
        sq.addSelectColumn(new Column(null, "*"));
        sq.addSortColumn(new SortColumn(new Column("Module","MODULEORDER"),true));
        // MetaPersistence and Persistence are excluded here, since they are loaded elsewhere or
        // above.
        sq.setCriteria(new Criteria(new Column("SB_Applications","APPL_NAME"),new String[]{"MetaPersistence","Persistence"},QueryConstants.NOT_IN));
        
        DataObject sbDO= DataAccess.get(sq);

        Iterator iterator = sbDO.getRows("SB_Applications");
        while(iterator.hasNext()) {
			Row row = (Row)iterator.next();
            String moduleName = (String)row.get("APPL_NAME");
            DataDictionary ddFromMetaData = MetaDataUtil.getDataDictionary(moduleName);
            // Only modules whose dictionary is missing from MetaDataUtil are fetched, so calling
            // this twice adds nothing the second time.
            if (ddFromMetaData == null) {
				logger.log(Level.INFO,"loadAllDDs :: Loading the module :: "+moduleName);
                dd = SchemaBrowserUtil.getDataDictionary(moduleName);
                logger.log(Level.INFO, "DataDictionary being added to moduleName {0} is {1}", new Object[] { moduleName, dd });
                MetaDataUtil.addDataDictionaryConfiguration(dd);
                logger.log(Level.INFO, "DataDictionary for the module :: [{0}] has been loaded sucessfully.",moduleName); //No I18N
                
			}
		}
    }

    /**
     * Encrypted columns (SCHAR and SBLOB) of a MySQL database are migrated here to AES encryption.
     */
    public static void migrate_Encrypted_Columns(List<String> createNoTempSCHARColForTables) throws SQLException {
        // Runs only for MySQL and only logs a warning for other databases. It finds every SCHAR
        // and SBLOB column from the metadata tables, decides for each one whether it is already
        // AES-encrypted, and converts the others in place using the "ECTag" configuration value as
        // the key.
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");// NO I18N
        if (!(dbName.equalsIgnoreCase("mysql"))) {
            logger.log(Level.WARNING, "This is not mysql database. SCHAR columns needs to be migrated only for MySQL database, hence SCHAR migration ignored.");
            return; // No I18N
        }

        Connection c = null;
        Statement s = null;
        ResultSet rs = null;
        try {
            String sql = null;
            // The columns come from TableDetails and ColumnDetails, not from the database catalog,
            // so only columns known to the metadata are handled.
            sql = "SELECT t.TABLE_NAME, c.COLUMN_NAME, c.DATA_TYPE, c.MAX_SIZE FROM TableDetails t INNER JOIN ColumnDetails c ON t.TABLE_ID = c.TABLE_ID WHERE c.DATA_TYPE IN ('SCHAR', 'SBLOB')"; // No I18N
            logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
            List<String> tableNames = new ArrayList<String>();
            List<String> columnNames = new ArrayList<String>();
            List<String> dataTypes = new ArrayList<String>();
            List<Integer> maxSizes = new ArrayList<Integer>();

            c = RelationalAPI.getInstance().getConnection();
            s = c.createStatement();
            rs = s.executeQuery(sql);

            // All rows are read into parallel lists first, so the same Statement can be reused for
            // the per-column queries below.
            while (rs.next()) {
                tableNames.add(rs.getString(1));
                columnNames.add(rs.getString(2));
                dataTypes.add(rs.getString(3));
                // Examples: MAX_SIZE 100 becomes 255, 0 becomes 50, and 1000 stays 1000. A
                // negative size is also kept unchanged by the last branch.
                int max = rs.getInt(4);
                if (max > 0 && max <= 255) { // sizes up to 255 are widened to 255
                    maxSizes.add(new Integer(255));
                } else if (max == 0) {
                    maxSizes.add(new Integer(50)); // no size given: use 50
                } else {
                    maxSizes.add(new Integer(max));
                }
            }
            rs.close();

            String key = PersistenceInitializer.getConfigurationValue("ECTag");// No I18N
            for (int index = 0; index < tableNames.size(); index++) {
                String tableName = tableNames.get(index);
                String columnName = columnNames.get(index);
                String dataType = dataTypes.get(index);
                Integer maxSize = maxSizes.get(index);
                logger.log(Level.INFO, "tableName :: [{0}], columnName :: [{1}], dataType :: [{2}], maxSize :: [{3}]", new Object[]{tableName, columnName, dataType, maxSize});
                // an SCHAR column still stored as text/varchar is not migrated yet
                boolean isMigrated = true;
                // For SCHAR columns the physical type is read from MySQL's DESC output, matching
                // the column name case-insensitively.
                if (dataType.equalsIgnoreCase("SCHAR")) {
                    sql = "DESC " + tableName; // No I18N
                    logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
                    rs = s.executeQuery(sql);
                    while (rs.next()) {
                        String colName = rs.getString(1);
                        if (colName.equalsIgnoreCase(columnName)) {
                            String dataTypeInDB = rs.getString(2).trim();
                            // Example: a DESC type of "varchar(100)" or "TEXT" marks the column as
                            // not migrated, while "varbinary(255)" leaves it marked as migrated.
                            // The "varchar" test is case-sensitive, unlike the "text" test.
                            isMigrated = !(dataTypeInDB.equalsIgnoreCase("text") || dataTypeInDB.contains("varchar"));//No I18N
                        }
                    }
                    rs.close();
                }
                // values that can already be AES-decrypted are treated as migrated
                if (isMigrated) {
                    // Only one non-null value is checked, through LIMIT 1. A null result from
                    // AES_DECRYPT with the key means that value is not AES data.
                    sql = "SELECT AES_DECRYPT(" + columnName + ", '" + key + "') FROM " + tableName + " WHERE " //No I18N
                            + columnName + " IS NOT NULL LIMIT 1";//No I18N
                    // hideKey masks the key before it is written to the log.
                    logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", hideKey(sql, key));///NO i18N
                    // Running the next statement on the same Statement implicitly closes this
                    // result set, as JDBC does for a Statement's current result set.
                    rs = s.executeQuery(sql);
                    if (rs.next()) {
                        // When the column has no non-null value, no row comes back and isMigrated
                        // stays true. An all-null column is therefore left as it is.
                        isMigrated = (rs.getString(1) != null);
                    }
                }
                if (isMigrated) {
                    logger.log(Level.INFO, "Already migrated");
                } else {
                    logger.log(Level.INFO, "Going to migrate the column :: [" + tableName + "].[" + columnName + "]");
                    // Tables listed in createNoTempSCHARColForTables skip the DECODE pass. Their
                    // values go straight to the type change and AES_ENCRYPT.
                    if (!(createNoTempSCHARColForTables.contains(tableName))) {
                        // DECODE runs while the column still has its old type, so the older
                        // encoding is removed before the column becomes binary.
                        sql = "UPDATE " + tableName + " SET " + columnName + " = DECODE(" + columnName + ", '" + key + "')";//No I18N
                        logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", hideKey(sql, key));///NO i18N
                        s.execute(sql);
                    }
                    if (dataType.equalsIgnoreCase("SCHAR")) {
                        // Example: maxSize 255 gives VARBINARY(255), and maxSize 1000 gives BLOB.
                        // SBLOB columns keep their type.
                        sql = "ALTER TABLE " + tableName + " MODIFY COLUMN " + columnName + (maxSize.intValue() > 255 ? " BLOB " : " VARBINARY(" + maxSize + ")"); //No I18N
                        logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
                        s.execute(sql);
                    } else {
                        logger.log(Level.INFO, "MODIFY COLUMN skipped for this column since it is blob."); //No I18N
                    }
                    // AES_ENCRYPT runs last, after the column is binary, over every row of the
                    // table.
                    sql = "UPDATE " + tableName + " SET " + columnName + " = AES_ENCRYPT(" + columnName + ", '" + key + "')";//No I18N
                    logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", hideKey(sql, key));///NO i18N
                    s.execute(sql);
                }
            }

        } finally {
            // The result set, statement and connection are closed in reverse order of opening,
            // whether the migration succeeded or threw.
            if (rs != null) {
                rs.close();
            }
            if (s != null) {
                s.close();
            }
            if (c != null) {
                c.close();
            }
        }
    }

    // Masks the encryption key before an SQL statement is logged
    private static String hideKey(String sql, String key) {
        // A null or empty key returns the SQL unchanged. String.replace with an empty target would
        // put the mask between every character.
        if (key == null || key.length() == 0) {
            return sql;
        }
        // Every occurrence of the key is masked, not only the first.
        return sql.replace(key, "****");
    }

    /**
     * Opens its own connection and returns the MAX of the column. For an empty table MAX is SQL
     * NULL, which getLong reads as 0, so callers then compute the next id as 1.
     */
    public static long getMaxValue(String tableName, String columnName) throws SQLException {
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		long retVal = 0;
		try {
			c = RelationalAPI.getInstance().getConnection();
			s = c.createStatement();
			// The table and column names are concatenated straight into the SQL text.
			rs = s.executeQuery("SELECT MAX(" + columnName + ") FROM " + tableName);
			// The aggregate returns one row. The loop keeps the last value read.
			while (rs.next()) {
				retVal = rs.getLong(1);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (s != null) {
				s.close();
			}
			if (c != null) {
				c.close();
			}
		}
		return retVal;
	}
	/**
	 * Returns the TABLE_ID recorded in TableDetails for the name, or -1 when there is no such row.
	 * createTable_ServerDetails uses -1 to mean the table was never created.
	 */
	public static long getTableID(String tableName) throws SQLException {
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		try {
			c = RelationalAPI.getInstance().getConnection();
			s = c.createStatement();
			// The name is compared exactly as stored, so the result depends on the database's
			// string comparison for case.
			String sql = "SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = '" + tableName + "'";// No I18N
			logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
			rs = s.executeQuery(sql);
			if (!rs.next()) {
				return -1;
			}
        
			return rs.getLong(1);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (s != null) {
				s.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}
	/**
	 * Adds the SQL_TYPE column to ColumnDetails when its own metadata does not list it. The
	 * database column is altered first, then a matching ColumnDetails row is inserted with the
	 * next COLUMN_ID.
	 */
	public static void add_ColDet_SQLType() throws SQLException {
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;

		try {
			c = RelationalAPI.getInstance().getConnection();
			s = c.createStatement();
			String sql = null;
			// add SQL_TYPE in ColumnDetails
			sql = "SELECT COLUMN_NAME FROM ColumnDetails c INNER JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME = 'ColumnDetails'";// No I18N
			logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
			// The check reads the metadata rows, not the physical table. A column that exists in
			// the database but is missing from the metadata would be added again.
			boolean colFound = false;
			rs = s.executeQuery(sql);
			while (rs.next()) {
				if (rs.getString(1).equalsIgnoreCase("SQL_TYPE")) {
					colFound = true;
					break;
				}
			}
			if (!colFound) {
				// This statement uses ADD COLUMN syntax for every database.
				sql = "ALTER TABLE ColumnDetails ADD COLUMN SQL_TYPE INTEGER";// No I18N
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
				s.execute(sql);
				// getMaxValue and getTableID each open their own connection, separate from c.
				long oldColID = getMaxValue("ColumnDetails", "COLUMN_ID");// No I18N
				long newColID = oldColID + 1;
				// The insert is positional, with 13 values, so it depends on the physical column
				// order of ColumnDetails, which now includes SQL_TYPE.
				sql = "INSERT INTO ColumnDetails VALUES (" + newColID + ", " + getTableID("ColumnDetails") + ", 'SQL_TYPE', 'INTEGER', 1, 0, NULL, NULL, NULL, NULL, 0, NULL, NULL)";// No I18N
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
				s.execute(sql);
				// Example: a max COLUMN_ID of 599 inserts 600 and changes nothing else. A max of
				// 600 inserts 601 and also increases the ColumnDetails.COLUMN_ID CURRENTBATCHEND
				// in SeqGenState by 1.
				if (oldColID % 300 == 0) {
					sql = "UPDATE SeqGenState SET CURRENTBATCHEND = (CURRENTBATCHEND + 1) WHERE SEQNAME LIKE 'ColumnDetails.COLUMN_ID'";// No I18N
					logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
					s.execute(sql);
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (s != null) {
				s.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}
	/**
	 * Widens ColumnDetails.DATA_TYPE to VARCHAR(50) when its recorded MAX_SIZE is below 50. It
	 * then updates that metadata row and deletes its AllowedValues rows, in that order.
	 */
	public static void increaseSize_ColDet_DataType() throws SQLException {
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;

		try {
			c = RelationalAPI.getInstance().getConnection();
			s = c.createStatement();
			String sql = null;
			// Increase the size of DATA_TYPE in ColumnDetails to 50
			sql = "SELECT COLUMN_ID, MAX_SIZE FROM ColumnDetails c INNER JOIN TableDetails t ON c.TABLE_ID = t.TABLE_ID WHERE t.TABLE_NAME = 'ColumnDetails' AND c.COLUMN_NAME = 'DATA_TYPE'";// No I18N
			// If the metadata has no row for DATA_TYPE, maxSize stays null and the comparison
			// below throws a NullPointerException.
			logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
			Long colID = null;
			Integer maxSize = null;
			rs = s.executeQuery(sql);
			// Only one row is expected. The loop keeps the last COLUMN_ID and MAX_SIZE it reads.
			while (rs.next()) {
				colID = rs.getLong(1);
				maxSize = rs.getInt(2);
			}
			// Example: a MAX_SIZE of 25 triggers the change, while 50 or more leaves everything as
			// it is.
			if (maxSize.intValue() < 50) {
                String dbName = PersistenceInitializer.getConfigurationValue("DBName");// NO I18N
                // MSSQL uses ALTER COLUMN and every other database uses MODIFY. Both keep the
                // column NOT NULL.
                if(dbName.equalsIgnoreCase("mssql"))
                    sql = ("ALTER TABLE ColumnDetails ALTER COLUMN DATA_TYPE VARCHAR(50) NOT NULL");// No I18N
                else
                    sql = ("ALTER TABLE ColumnDetails MODIFY DATA_TYPE VARCHAR(50) NOT NULL");// No I18N
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
				s.execute(sql);
				// The metadata size is set to match the new physical size.
				sql = "UPDATE ColumnDetails SET MAX_SIZE = 50 WHERE COLUMN_ID = " + colID;// No I18N
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
				s.execute(sql);
				// Every AllowedValues row for the column is removed, so after widening no value
				// list restricts DATA_TYPE.
				sql = "DELETE FROM AllowedValues WHERE COLUMN_ID = " + colID;// No I18N
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
				s.execute(sql);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (s != null) {
				s.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}
	/**
	 * Adds Module.ISPOPULATED when the Module metadata does not list it, then records it in
	 * ColumnDetails as BOOLEAN with the next COLUMN_ID.
	 */
	public static void addColumn_Module_Ispopulated() throws SQLException {
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;

		try {
			c = RelationalAPI.getInstance().getConnection();
			s = c.createStatement();
			String sql = "SELECT c.COLUMN_NAME FROM ColumnDetails c INNER JOIN TableDetails t ON c.TABLE_ID = t.TABLE_ID WHERE t.TABLE_NAME = 'Module'";// No I18N
			logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
			rs = s.executeQuery(sql);
			boolean exists = false;
			while (rs.next()) {
				String colName = rs.getString(1);
				// The match ignores case, so "isPopulated" also counts as present.
				if (colName.equalsIgnoreCase("ISPOPULATED")) {
					exists = true;
					break;
				}
			}
			if (!exists) {
                String dbName = PersistenceInitializer.getConfigurationValue("DBName");// NO I18N
                // MSSQL gets an INTEGER column without the COLUMN keyword. Other databases get
                // TINYINT(1).
                if (dbName.equalsIgnoreCase("mssql")) {
                    sql = "ALTER TABLE Module ADD ISPOPULATED INTEGER";// No I18N
                } else {
                    sql = "ALTER TABLE Module ADD COLUMN ISPOPULATED TINYINT(1)";// No I18N
                }
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
				s.execute(sql);

				// The new COLUMN_ID is the current maximum plus one. Example: max 42 gives 43.
				long oldColID = getMaxValue("ColumnDetails", "COLUMN_ID");// No I18N
				long newColID = oldColID + 1;
				sql = "INSERT INTO ColumnDetails VALUES (" + newColID + ", " + getTableID("Module") + ", 'ISPOPULATED', 'BOOLEAN', 1, 0, NULL, NULL, NULL, NULL, 0, NULL, NULL)";// No I18N
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
				s.execute(sql);
				// The SeqGenState batch end is raised only when the old maximum is a multiple of
				// 300, the same rule as in add_ColDet_SQLType.
				if (oldColID % 300 == 0) {
					sql = "UPDATE SeqGenState SET CURRENTBATCHEND = (CURRENTBATCHEND + 1) WHERE SEQNAME LIKE 'ColumnDetails.COLUMN_ID'";// No I18N
					logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
					s.execute(sql);
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (s != null) {
				s.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}
	/**
	 * Creates ServerDetails only when TableDetails has no row for it, using the definition already
	 * loaded from the persistence DD.
	 */
	public static void createTable_ServerDetails() throws Exception {
		long tableID = getTableID("ServerDetails");
		if (tableID == -1) {
			// The definition is fetched before removeTableDefinition, because it is taken from the
			// cache that the next line removes it from.
			TableDefinition td = MetaDataUtil.getTableDefinitionByName("ServerDetails");
			MetaDataUtil.removeTableDefinition("ServerDetails");
			// The same definition object is then handed to DataAccess.createTable under the
			// Persistence module.
			DataAccess.createTable("Persistence", td);
		}
	}
	/**
	 * Drops Tabs_Populated_ByXml and its TableDetails row when TableDetails records the table.
	 * When it is not recorded, nothing is done.
	 */
	public static void dropTable_TabsPopulated() throws SQLException {
        Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		try {
			c = RelationalAPI.getInstance().getConnection();
			s = c.createStatement();
			String sql = "SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'Tabs_Populated_ByXml'";// No I18N
			logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
			rs = s.executeQuery(sql);
			// 0 means not found. The loop keeps the last TABLE_ID returned.
			long tableID = 0;
			while (rs.next()) {
				tableID = rs.getLong(1);
			}
			if(tableID > 0)
			{
				// The physical table is dropped before its metadata row is deleted.
				sql = "DROP TABLE Tabs_Populated_ByXml";// No I18N
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
				s.execute(sql);
				sql = "DELETE FROM TableDetails WHERE TABLE_NAME LIKE 'Tabs_Populated_ByXml'";// No I18N
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
				s.execute(sql);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (s != null) {
				s.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}
	/**
	 * Adds JoinRelCriteria.VALUE_DATATYPE as VARCHAR(30) when its metadata does not list it, then
	 * inserts its ColumnDetails row with the next COLUMN_ID.
	 */
	public static void add_VALUE_DATATYPE_In_JoinRelCritTab() throws SQLException {
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;

		try {
			c = RelationalAPI.getInstance().getConnection();
			s = c.createStatement();
			String sql = "SELECT c.COLUMN_NAME FROM ColumnDetails c INNER JOIN TableDetails t ON c.TABLE_ID = t.TABLE_ID WHERE t.TABLE_NAME = 'JoinRelCriteria'";// No I18N
			logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
			rs = s.executeQuery(sql);
			boolean exists = false;
			while (rs.next()) {
				String colName = rs.getString(1);
				if (colName.equalsIgnoreCase("VALUE_DATATYPE")) {
					exists = true;
					break;
				}
			}
			if (!exists) {
                String dbName = PersistenceInitializer.getConfigurationValue("DBName");// NO I18N
                // MSSQL omits the COLUMN keyword in ADD. Every other database uses ADD COLUMN.
                if(dbName.equalsIgnoreCase("mssql"))
                {
                    sql = "ALTER TABLE JoinRelCriteria ADD VALUE_DATATYPE VARCHAR(30)";// No I18N
                }
                else
                {
                    sql = "ALTER TABLE JoinRelCriteria ADD COLUMN VALUE_DATATYPE VARCHAR(30)";// No I18N
                }
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
				s.execute(sql);
				long oldColID = getMaxValue("ColumnDetails", "COLUMN_ID");//No I18N
				long newColID = oldColID + 1;
				// The type is recorded as CHAR, and the eleventh value is 30 to match VARCHAR(30),
				// where the INTEGER and BOOLEAN inserts in this class put 0.
				sql = "INSERT INTO ColumnDetails VALUES (" + newColID + ", " + getTableID("JoinRelCriteria") + ", 'VALUE_DATATYPE', 'CHAR', 1, 0, NULL, NULL, NULL, NULL, 30, NULL, NULL)";// No I18N
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
				s.execute(sql);
				// The SeqGenState batch end is raised under the same multiple-of-300 rule as the
				// other column additions.
				if (oldColID % 300 == 0) {
					sql = "UPDATE SeqGenState SET CURRENTBATCHEND = (CURRENTBATCHEND + 1) WHERE SEQNAME LIKE 'ColumnDetails.COLUMN_ID'";// No I18N
					logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
					s.execute(sql);
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (s != null) {
				s.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}
	/**
	 * Adds RelationalCriteria.VALUE_DATATYPE the same way JoinRelCriteria gets it: a VARCHAR(30)
	 * column, a CHAR metadata row with 30, and the same sequence rule.
	 */
	public static void add_VALUE_DATATYPE_In_RelCritTab() throws SQLException {
        String sql = null;
		Connection c = null;
		Statement s = null;
		ResultSet rs = null;
		try {
			// Presence is decided from ColumnDetails rows for RelationalCriteria, compared
			// case-insensitively.
			sql = "SELECT c.COLUMN_NAME FROM ColumnDetails c INNER JOIN TableDetails t ON c.TABLE_ID = t.TABLE_ID WHERE t.TABLE_NAME = 'RelationalCriteria'";// No I18N
			c = RelationalAPI.getInstance().getConnection();
			s = c.createStatement();
			logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
			rs = s.executeQuery(sql);
			boolean exists = false;
			while (rs.next()) {
				String colName = rs.getString(1);
				if (colName.equalsIgnoreCase("VALUE_DATATYPE")) {
					exists = true;
					break;
				}
			}
			if (!exists) {
                String dbName = PersistenceInitializer.getConfigurationValue("DBName");// NO I18N
                // MSSQL needs ADD without COLUMN. Other databases use ADD COLUMN.
                if(dbName.equalsIgnoreCase("mssql"))
                    sql = "ALTER TABLE RelationalCriteria ADD VALUE_DATATYPE VARCHAR(30)";// No I18N
                else
                    sql = "ALTER TABLE RelationalCriteria ADD COLUMN VALUE_DATATYPE VARCHAR(30)";// No I18N
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
				s.execute(sql);
				long oldColID = getMaxValue("ColumnDetails", "COLUMN_ID"); // No I18N
				long newColID = oldColID + 1;
				// The next COLUMN_ID is the current maximum plus one. Example: max 300 gives 301
				// and also raises the SeqGenState batch end.
				sql = "INSERT INTO ColumnDetails VALUES (" + newColID + ", " + getTableID("RelationalCriteria") + ", 'VALUE_DATATYPE', 'CHAR', 1, 0, NULL, NULL, NULL, NULL, 30, NULL, NULL)";// No I18N
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
				s.execute(sql);
				if (oldColID % 300 == 0) {
					sql = "UPDATE SeqGenState SET CURRENTBATCHEND = (CURRENTBATCHEND + 1) WHERE SEQNAME LIKE 'ColumnDetails.COLUMN_ID'";// No I18N
					logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);///NO i18N
					s.execute(sql);
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (s != null) {
				s.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Sets the progress state and the path properties, then sets up logging, then reads the XML
	 * defaults. The paths must exist before initLog, which writes under server.dir/logs. Reading
	 * the defaults after logging means their log lines go to the file.
	 */
	public static void init(Properties properties) throws Exception {

        // Defaults to INSTALL when "UpdateOperation" is unset.
        if(System.getProperty("UpdateOperation",String.valueOf(INSTALL)).equals(String.valueOf(REVERT)))
        {
            setProcessorState(REVERT_INIT);
        }
        else
        {
            setProcessorState(INSTALL_INIT);
        }
        // An unset server.home falls back to the working directory ".".
        if(System.getProperty("server.home") == null)
        {
			System.setProperty("server.home", "."); //No I18N
        }

		// The regex "\\\\" matches one backslash. Example: C:\app\server becomes C:/app/server
		// after canonicalising.
		System.setProperty("server.dir",new File(System.getProperty("server.home")).getCanonicalPath().replaceAll("\\\\", "/"));// No I18N

		// server.conf is the absolute path of server.dir/conf. initializeMicKey passes it to
		// initializeDB.
		System.setProperty("server.conf",new File(System.getProperty("server.dir")+"/"+ "conf" +"/").getAbsolutePath()); //No I18N

		initLog(System.getProperty("server.dir"), properties); //No I18N

        // A bad preference value here throws IllegalArgumentException after logging is already
        // redirected.
        setXMLsDefaultConfigurations(properties);

		logger.log(Level.INFO, "server.home" + System.getProperty("server.home")); //No I18N
		logger.log(Level.INFO, "server.dir" + System.getProperty("server.dir")); //No I18N
		logger.log(Level.INFO, "server.conf" + System.getProperty("server.conf")); //No I18N
	}

    public static void setProcessorState(int state)
    {
        // The state is kept as a system property, so any code in the JVM can read it through
        // getProcessorState.
        System.setProperty("STARTING_TO_PROCESS", ""+state);
    }

	public static int getProcessorState()
    {
        // Returns -1 when no state has been set. A non-numeric value set elsewhere makes parseInt
        // throw NumberFormatException.
        String s = System.getProperty("STARTING_TO_PROCESS");
        return (s == null ? -1 : Integer.parseInt(s));
    }

	/**
	 * Method to add the modules to DB without conf files.
	 * Loads the DB schema, data dictionary, dynamic value handlers and personality
	 * of the module from server.dir/conf/moduleName in one transaction.
	 * 
	 * @param  moduleName The name of the module to be added
	 */

	public static void addModuleWithoutConfFiles(String moduleName) throws Exception 
	{			
		try
		{
			// Resolves server.dir/conf/<moduleName> to its canonical path before the transaction
			// begins.
			String confFileDir = new File(System.getProperty("server.dir") + "/conf/" + moduleName).getCanonicalPath();
			
			// The schema, DD, dynamic value handlers and personality are loaded inside one
			// transaction, in that order, and committed together.
			DataAccess.getTransactionManager().begin();
	
			PersistenceInitializer.loadDBSchema(confFileDir);
			PersistenceInitializer.loadDD(moduleName,confFileDir);
			PersistenceInitializer.loadDVHConf(confFileDir);
			PersistenceInitializer.loadPersonality(moduleName,confFileDir);

			DataAccess.getTransactionManager().commit();
		}
		catch(Exception e)
		{
			// Any failure rolls back what was loaded so far and rethrows the original exception.
			DataAccess.getTransactionManager().rollback();
			throw e;
		}
	}

    /**
     * Returns false when the file is missing. Otherwise it returns whether the file is gone after
     * the delete attempt.
     */
    public static boolean delete(String fileName) throws Exception
    {
        File file = new File(fileName);
        if(!file.exists())
        {
            return false;
        }
        // File.delete's own result is not used. Success is judged by checking existence again.
        file.delete();
        if(!file.exists())
        {
            return true;
        }
        return false;
    }

	public static boolean  isExistsInJar(String jarNameWithFullPath, String entryNameWithPackage) throws Exception
    {
        // The JarFile constructor throws for a missing or unreadable archive rather than returning
        // null, and that exception reaches the caller.
        JarFile jar = new JarFile(jarNameWithFullPath);
        if(jar == null)
            return false;
        JarEntry entry = jar.getJarEntry(entryNameWithPackage);
        // The entry is looked up before the jar is closed. The result only depends on whether that
        // lookup found anything.
        jar.close();

        if(entry == null)
        {
            return false;
        }
        return true;
    }

	/**
	 * Same as isExistsInJar, but through ZipFile. A missing archive throws, and the entry name
	 * must match exactly, including any directory prefix.
	 */
	public static boolean  isExistsInZip(String zipNameWithFullPath, String entryNameWithPackage) throws Exception
    {
        ZipFile zip = new ZipFile(zipNameWithFullPath);
        if(zip == null)
            return false;
        ZipEntry entry = zip.getEntry(entryNameWithPackage);
        zip.close();

        if(entry == null)
        {
            return false;
        }
        return true;
    }
    /**
     * Acts only on a nullable ADD_COLUMN query. It builds a MODIFY_COLUMN on the same table and
     * column with the same data type and nullable false, runs it, and returns true. Any other
     * query is not executed and the method returns false.
     */
    public static boolean makeColumnAsNotNull(AlterTableQuery alterTableQuery) throws Exception
    {
		// alter table which make it not null
		if(alterTableQuery.getOperationType() == AlterTableQuery.ADD_COLUMN && alterTableQuery.isNullable())
		{
			// Example: ADD_COLUMN Foo.BAR nullable CHAR(30) becomes MODIFY_COLUMN Foo.BAR CHAR(30)
			// NOT NULL.
			AlterTableQuery atq = new AlterTableQueryImpl(alterTableQuery.getTableName(), AlterTableQuery.MODIFY_COLUMN);
			atq.setColumnName(alterTableQuery.getColumnName());
			atq.setDataType(alterTableQuery.getDataType());
			atq.setNullable(false);
			// A max length of 0 is treated as not set and is not copied.
			if(alterTableQuery.getMaxLength() != 0)
				atq.setMaxLength(alterTableQuery.getMaxLength());
			// Uniqueness is copied only when it is true. The default value is copied only when it
			// is non-null.
			if(alterTableQuery.isUnique())
				atq.setUnique(alterTableQuery.isUnique());
			if(alterTableQuery.getDefaultValue() != null)
				atq.setDefaultValue(alterTableQuery.getDefaultValue());
			try
			{
				// The stack trace is printed and the exception is rethrown, so the caller still
				// sees the failure.
				DataAccess.alterTable(atq);
				return true;
			}
            catch (Exception e)
            {
                e.printStackTrace();
				throw e;
			}
		} else
        {
            // This is the path for every query that is not a nullable ADD_COLUMN. It prints to
            // stdout, which goes to the log after initLog.
            System.out.println("Else Case ::::");
        }
		return false;
	}


    /**
     * Writes one UVHValues row for each Bean row and each of its BeanProperties and
     * BeanInterceptor rows, in a single add at the end. Beans whose module has no ConfFile URL
     * ending in "<module>/bean.xml" are skipped.
     */
    public static void populateUVHValuesForBean() throws Exception
    {
        // All new rows are collected here and persisted together. With no matching beans, an empty
        // data object is added.
        DataObject newDataObject = new WritableDataObject();
        Row newRow = null;

        // These three tables define the sub-data-object taken for each bean row below.
        List tables = new ArrayList();
        tables.add("Bean");
        tables.add("BeanInterceptor");
        tables.add("BeanProperties");
 
        SelectQuery sq = new SelectQueryImpl(new Table("Bean"));
        sq.addSelectColumn(new Column(null,"*"));
        // Left joins keep beans that have no properties or interceptors. Those beans still get
        // their own "Bean:bean_id:" row.
        sq.addJoin(new Join("Bean","BeanProperties",new String[] {"BEAN_ID"},new String[] {"BEAN_ID"},Join.LEFT_JOIN));
        sq.addJoin(new Join("Bean","BeanInterceptor",new String[] {"BEAN_ID"},new String[] {"BEAN_ID"},Join.LEFT_JOIN));

        DataObject dataObject = DataAccess.get(sq); 

        // These local reads shadow the static moduleDO and bypass the getAllModuleDO cache, so
        // they reflect the tables as they are now.
        DataObject moduleDO = DataAccess.get("Module", (Criteria) null);
        DataObject confFileDO = DataAccess.get("ConfFile", (Criteria) null);

        Iterator iterator = dataObject.getRows("Bean");
        while(iterator.hasNext()) {
        	Row beanRow = (Row)iterator.next();

            Long moduleID = (Long)beanRow.get("MODULE_ID");
            Row moduleRow = new Row("Module");
            moduleRow.set("MODULE_ID", moduleID);
            // A MODULE_ID with no Module row leaves moduleRow null, and the next line then fails.
            moduleRow = moduleDO.getRow("Module", moduleRow);

            String fileUrl = moduleRow.get("MODULENAME") + "/bean.xml"; //No I18N
            // The ConfFile lookup is a suffix match on URL. Example: module "Foo" matches a URL
            // ending in "Foo/bean.xml".
            Row confFileRow = confFileDO.getRow("ConfFile", new Criteria(new Column("ConfFile", "URL"), fileUrl, QueryConstants.ENDS_WITH));
            if(confFileRow != null)
            {
                // The per-bean data object holds the bean row plus its child rows. Iterating with
                // a null table name walks all of them.
                DataObject beanDO = dataObject.getDataObject(tables,beanRow);
                Iterator beanIterator = beanDO.getRows(null);
                while(beanIterator.hasNext())
                {
                    String pattern = null;
                    Row row = (Row)beanIterator.next();

                    newRow = new Row("UVHValues");
                    // Example: bean "Mail" with interceptor "audit" gives the pattern
                    // "BeanInterceptor:bean_incp_id:Mail-audit". Its property "host" gives
                    // "BeanProperties:beanprop_id:Mail-host".
                    if(row.getTableName().equals("BeanInterceptor")) {
                        pattern = "BeanInterceptor:bean_incp_id:"+beanRow.get("BEAN_NAME")+"-"+row.get("INCP_NAME");
                        newRow.set("TABLE_ID",SBCache.getTableID("BeanInterceptor"));
                    } else if(row.getTableName().equals("BeanProperties")) {
                        pattern = "BeanProperties:beanprop_id:"+beanRow.get("BEAN_NAME")+"-"+row.get("PROPERTY");
                        newRow.set("TABLE_ID",SBCache.getTableID("BeanProperties"));
                    } else {
                        pattern = "Bean:bean_id:" + beanRow.get("BEAN_NAME");
                        newRow.set("TABLE_ID",SBCache.getTableID("Bean"));
                    }

                    // FILEID ties the value to the module's bean.xml ConfFile row.
                    newRow.set("FILEID", confFileRow.get("FILEID"));
                    newRow.set("PATTERN", pattern);
                    // GENVALUES is the BEAN_ID for the bean row and also for its child rows.
                    newRow.set("GENVALUES", row.get("BEAN_ID"));
                    newDataObject.addRow(newRow);
                }
            }
        }
        // Needs the persistence handle, which initializeMicKey or setPersistenceHandle sets.
        getPersistenceHandle().add(newDataObject);
    }

    /**
     * Works like populateUVHValuesForBean for Service and ServiceProperties. It matches ConfFile
     * URLs ending in "<module>/service.xml" and persists all new UVHValues rows in one add.
     */
    public static void populateUVHValuesForService() throws Exception
    {
        DataObject newDataObject = new WritableDataObject();
        Row newRow = null;

        List tables = new ArrayList();
        tables.add("Service");
        tables.add("ServiceProperties");
 
        SelectQuery sq = new SelectQueryImpl(new Table("Service"));
        sq.addSelectColumn(new Column(null,"*"));
        // The left join keeps services that have no properties. Those services still produce one
        // "Service:service_id:" row each.
        sq.addJoin(new Join("Service","ServiceProperties",new String[] {"SERVICE_ID"},new String[] {"SERVICE_ID"},Join.LEFT_JOIN));

        DataObject dataObject = DataAccess.get(sq); 

        // The Module and ConfFile tables are read fresh here rather than through the cached module
        // data object.
        DataObject moduleDO = DataAccess.get("Module", (Criteria) null);
        DataObject confFileDO = DataAccess.get("ConfFile", (Criteria) null);

        Iterator iterator = dataObject.getRows("Service");
        while(iterator.hasNext()) {
        	Row serviceRow = (Row)iterator.next();

            Long moduleID = (Long)serviceRow.get("MODULE_ID");
            Row moduleRow = new Row("Module");
            moduleRow.set("MODULE_ID", moduleID);
            moduleRow = moduleDO.getRow("Module", moduleRow);

            // Example: module "Foo" needs a ConfFile URL ending in "Foo/service.xml", or its
            // services are skipped.
            String fileUrl = moduleRow.get("MODULENAME") + "/service.xml"; //No I18N
            Row confFileRow = confFileDO.getRow("ConfFile", new Criteria(new Column("ConfFile", "URL"), fileUrl, QueryConstants.ENDS_WITH));
            if(confFileRow != null)
            {
                DataObject serviceDO = dataObject.getDataObject(tables,serviceRow);
                Iterator serviceIterator = serviceDO.getRows(null);
                while(serviceIterator.hasNext())
                {
                    String pattern = null;
                    Row row = (Row)serviceIterator.next();

                    newRow = new Row("UVHValues");
                    // Example: service "Sched" with property "interval" gives the pattern
                    // "ServiceProperties:serviceprop_id:Sched-interval".
                    if(row.getTableName().equals("ServiceProperties")) {
                        pattern = "ServiceProperties:serviceprop_id:"+serviceRow.get("SERVICE_NAME")+"-"+row.get("PROPERTY");
                        newRow.set("TABLE_ID",SBCache.getTableID("ServiceProperties"));
                    } else {
                        pattern = "Service:service_id:" + serviceRow.get("SERVICE_NAME");
                        newRow.set("TABLE_ID",SBCache.getTableID("Service"));
                    }
                    newRow.set("FILEID", confFileRow.get("FILEID"));
                    newRow.set("PATTERN", pattern);
                    // GENVALUES holds SERVICE_ID for the service row and for each property row.
                    newRow.set("GENVALUES", row.get("SERVICE_ID"));
                    newDataObject.addRow(newRow);
                }
            }
        }
        getPersistenceHandle().add(newDataObject);
    }

	/**
	 * Collects the table names of the dictionary in the order getTableDefinitions returns them and
	 * copies each one with the list overload.
	 */
	public static void importData(String oldDBName, String newDBName, DataDictionary dd) throws SQLException
	{
		List tableNames = new ArrayList();
		List tabDef_list = dd.getTableDefinitions();
		Iterator tabDef_iterator = tabDef_list.iterator();
		while(tabDef_iterator.hasNext())
		{
			TableDefinition tabDef = (TableDefinition) tabDef_iterator.next();
			tableNames.add(tabDef.getTableName());
		}
		importData(oldDBName, newDBName, tableNames);
	}

	public static void importData(String oldDBName, String newDBName, List tableNames) throws SQLException
	{
        // Copies each listed table with INSERT ... SELECT * across the two database names, in list
        // order. Both tables must already exist with matching column order.
        RelationalAPI relationalapi = RelationalAPI.getInstance();

        try{
			Iterator iterator = tableNames.iterator();
            logger.log(Level.INFO,"New " + newDBName + " old " + oldDBName);
            while(iterator.hasNext())
			{
				String tableName = (String)iterator.next();
                // Example: old "db1", new "db2" and table "Foo" give "INSERT INTO db2.Foo SELECT *
                // FROM db1.Foo".
                String sql = "INSERT INTO " + newDBName + "." + tableName + " SELECT * FROM " + oldDBName + "." + tableName;
                relationalapi.execute(sql);
	        }
        } catch (SQLException e) {
        	// The first failing table stops the loop. Tables copied before it stay copied, and the
        	// exception is rethrown.
        	e.printStackTrace();
        	throw e;
        }
	}

	public static boolean getUninstall(Properties properties, String version){
		/**
		* Reads the ppm.properties of the given patch version;
		* returns false only if uninstall is set to something other than true
		*/
		try{
			//if archive found instead of directory here code should be added to read ppm properties from archieve
			String updateJar = System.getProperty("server.dir");
			// Example: server.dir /srv, version "p7" and context "ctx" give
			// /srv/Patch/p7/ctx/PostInstall/updatemanager/update.jar. Without server.dir the path
			// starts with "./Patch".
			if(updateJar != null)
				updateJar = updateJar +"/Patch/"+version+"/"+properties.getProperty("context")+"/PostInstall/updatemanager/update.jar";//No I18N
            else
				updateJar = "./Patch/"+version+"/"+properties.getProperty("context")+"/PostInstall/updatemanager/update.jar";//No I18N
			
			File file = new File(updateJar);
			logger.log(Level.INFO, "update.jar ::" + updateJar + file.exists());//No I18N
			// A missing update.jar counts as uninstallable.
			if(!file.exists())
				return true;//if update manger doesnt exists even then we need to do revert
			JarFile jar = new JarFile(updateJar);
			// A jar without conf/ppm.properties also counts as uninstallable.
			if(jar.getEntry("conf/ppm.properties") == null)//No I18N
			{
				jar.close();
				return true;
			}
			InputStream stream = jar.getInputStream(jar.getEntry("conf/ppm.properties"));//No I18N
			Properties props = new Properties();
			props.load(stream);
			stream.close();
			jar.close();
			String uninstall = props.getProperty("uninstall");
			// The comparison is case-sensitive. "TRUE" or "yes" make the method return false.
			if(uninstall == null){
				return true;
			}
			else if(uninstall.equals("true")){//No I18N
				return true;
			}
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return true;//revert is optional operation, so even if some exception occurs we can continue the revert
		}
	}
	public static boolean isPatchVersionsUninstall(Properties properties, InputStream stream)
	{
		/**
		* Reads the ppm.properties from the stream and from each later patch version;
		* returns false if any of them is not uninstallable
		*/
		Properties props = null;
		// A null stream returns false without checking any versions.
		if(stream!=null){
			boolean continueProcess = true;
			try{
				// props is created before load. If load throws, the properties stay empty,
				// uninstall reads as null, and the stream is treated as uninstallable.
				props = new Properties();
				props.load(stream);
				stream.close();
			}catch (Exception e){
				e.printStackTrace();
			}
            String uninstall = props.getProperty("uninstall");

            // The versions from VersionProfile are only logged. They do not affect the result.
            String[] versions = VersionProfile.getInstance().getTheVersions();
            for(int l=0;l<versions.length;l++)
                logger.log(Level.INFO, "Version["+l+"] :: " + versions[l]);
            String currentVersion = properties.getProperty("patchversion");
            // When the uninstall list holds more than one version, its last entry replaces the
            // patchversion property as the starting version.
            ArrayList list = com.adventnet.tools.update.UpdateManagerUtil.getTheListToUninstall();
            if(list.size() > 1)
            {
                currentVersion = (String)list.get(list.size()-1);
            }
            logger.log(Level.INFO, "uninstall :::" + uninstall);
            logger.log(Level.INFO, "currentVersion" + currentVersion);

            // A missing or "true" uninstall value goes on to check the later installed versions.
            // Any other value returns false at once.
            if(uninstall==null || uninstall.equals("true")){//No I18N
                String[] patchVersions= UpdateManager.getAllServicePackVersions(System.getProperty("server.dir"));
                if(patchVersions!=null){
                    // If currentVersion is not among the installed service packs, j stays at the
                    // array length, no version is checked, and the method returns true.
                    int j = patchVersions.length;                    
                    for(int i=0;i<patchVersions.length;i++){
                        if(patchVersions[i].equals(currentVersion)){
                            j = i;
                            break;
                        }

                    }

                    // Example: installed [A, B, C] with current B checks B and then C. If C's
                    // ppm.properties says uninstall=false, the method returns false.
                    for(int k=j;k<patchVersions.length;k++)
                    {
                        logger.log(Level.INFO, "Version :: " + patchVersions[k]);
                            continueProcess = getUninstall(properties,patchVersions[k]);
                            logger.log(Level.INFO, "Uninstall :: " + continueProcess);
                            if(!continueProcess)  // in between version is not uninstallable then other lower versions are not considered 
                                return continueProcess;
                    }
                }
			}else{
				return false;
			}
			return true;
		}
		// Reached only when the stream is null.
		return false;
	}
	

    /**
     * Returns the Unique Column Name in the table 
     *
     * @param 	tableName Name of the table whose uvg column is needed
     * @return 	<code>String</code> The unique value column name 
     * <b>Note: Works only if the table has only one UNIQUE generator</b>
     */

	public static String getUVGColumnName(String tableName) throws Exception{
		// The table must be in the loaded metadata. The first column, in getColumnNames order,
		// that has unique value generation is returned.
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
		Iterator iterator = td.getColumnNames().iterator();
		while(iterator.hasNext())
		{
			String columnName = (String)iterator.next();
			ColumnDefinition cd = td.getColumnDefinitionByName(columnName);
			if(cd.getUniqueValueGeneration() != null)
				return columnName;
		}
		// Returns null when no column of the table has unique value generation.
		return null;
	}

    public static List sortTablesBasedOnTableOrder(List tableNames) throws Exception
    {
        throw new IllegalAccessException("Not yet implemented");
    }

    public static List sortTablesBasedOnTableID(List tableNames) throws Exception
    {
        // A null or empty input gives a new empty list.
        List sortedTableNames = new ArrayList();
        if(tableNames!=null && tableNames.size()>0)
        {
            Long[] tableIDs = new Long[tableNames.size()];
            Iterator iterator = tableNames.iterator();
            int position = 0;
            while(iterator.hasNext())
                tableIDs[position++] = (Long)SBCache.getTableID((String)iterator.next());

            // Sorts by the numeric TABLE_ID. Example: B with id 12 and A with id 7 come back as
            // [A, B]. A duplicate name appears twice in the result.
            Arrays.sort(tableIDs);

            for(position=0;position<tableIDs.length;position++)
                sortedTableNames.add(SBCache.getTableName(tableIDs[position]));
        }
        return sortedTableNames;
    }

    public static String getDBSpecificSQL(String sql)
    {
        // Rewrites backtick-quoted identifiers for the configured database. Example: "select *
        // from `Module`" becomes select * from "Module" on postgres or firebird, and select * from
        // Module on oracle or mssql.
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");// NO I18N
        System.out.println("dbName :: " + dbName);
        if(dbName.equalsIgnoreCase("postgres") || dbName.equalsIgnoreCase("firebird")) {
            sql = sql.replaceAll("`", "\"");
            System.out.println("getDBSpecificSQL :: " + sql);
            return sql;
        }
        else if(dbName.equalsIgnoreCase("oracle") || dbName.equalsIgnoreCase("mssql")) {
            // Oracle and MSSQL get the identifier without any quotes.
            return sql.replaceAll("`","");
        }
        // Any other database, MySQL included, gets the SQL unchanged with its backticks.
        return sql;
    }
    
    public static boolean isDBHasTables(String tableName)
    {
        Connection conn = null;
		Statement s = null;
		ResultSet rs = null;
        boolean returnVal = true;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            s = conn.createStatement();
            // The table name is backtick-quoted, and getDBSpecificSQL then adapts the quoting for
            // the current database.
            String sql = "select * from " + "`" +tableName + "`";// No I18N
            rs = s.executeQuery(getDBSpecificSQL(sql));
            // The result is true only when the table has at least one row. An existing but empty
            // table gives false.
            returnVal = rs.next();
            
        }
        catch (Exception e) {
            // Any failure gives false, whether the table is missing or the connection could not be
            // obtained. Close errors in finally are printed but do not change the result.
            e.printStackTrace();
            return false;
        }
        finally
        {
            if (rs  != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (s!= null)
            {
                try
                {
                    s.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return returnVal;
    }

    public static void stopDB()
    {
        // Acts only when the configuration's StartDBServer is "true" and the StartDBServer system
        // property is unset or "true". Both are compared ignoring case.
        if(PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true") &&
				System.getProperty("StartDBServer", "true").equalsIgnoreCase("true")) {

            int port =0;
            String user = "";
            String password = "";
            try
            {
                // The port, user and password come from the default database properties. The port
                // is parsed out of the JDBC URL.
                Properties dbProps = PersistenceInitializer.getDefaultDBProps();

                port = getPort(dbProps.getProperty("url")); //No I18N
                user = dbProps.getProperty("username"); //No I18N
                password = dbProps.getProperty("password");

                stopDBServer(port, user, password);
            }catch(Exception ee){
                // Errors are printed and not rethrown, so callers such as halt and the failure
                // path of initializeMicKey go on.
                System.out.println("Error occured While StopDB :: ");
                ee.printStackTrace();
            }
        }
    }

	public static int getPort(String urlstr){
		// Uses a pattern with the port in group 3: the digits after the last colon that follows
		// "jdbc".
		return getPort(urlstr, Pattern.compile("(.*url=.*)(jdbc.*):([0-9]*)(.*)"));
	}
	
	public static int getPort(String urlstr, Pattern pat){
		int toReturn=0;
		String patstr="url="+urlstr;
		Matcher mat=pat.matcher(patstr);
		if(mat.matches()){
			try{
				// Returns 0 when the pattern does not match, or when the last colon is not
				// followed by digits, since parseInt("") fails and the exception is ignored.
				toReturn=Integer.parseInt(mat.group(3));
			}catch(Exception e){}
		}
		return toReturn;
	}

    public static void isDBPortFree() throws Exception
    {
        // Runs the server-lock check and then the ppm.err check. Either one can throw and stop the
        // install or revert.
        checkServerStatus();
        checkForPPMErrors();
    }

	public static void checkServerStatus() throws Exception{
		int port=-1;
		// server.home/bin/.lock is expected to hold the server's port on its first line. Without
		// the file, the check passes.
		File lockFile = new File(System.getProperty("server.home")+"/bin/.lock");
		
		if(lockFile.exists()){
			try{
				BufferedReader br =new BufferedReader(new FileReader(lockFile));
				if(br!=null){
					// A non-numeric first line throws NumberFormatException. That exception is
					// printed and rethrown by the catch below.
					port = Integer.parseInt(br.readLine());
					br.close();
					// A port that is still taken is read as a running server. A dialog is shown
					// and a RuntimeException is thrown.
					if(!Starter.isPortFree(port)){
						String errorMessage = "Please shutdown/stop the server before applying the patch."; //No I18N
						// JOptionPane with a null parent needs a display. In a headless JVM the
						// dialog call itself throws HeadlessException.
						JOptionPane.showMessageDialog(null, errorMessage); //No I18N
						throw new java.lang.RuntimeException(errorMessage);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * This will setup the persistence tables and related data dd, dvh, ppconf.
	 * during installation
	 *
   	 * @param properties properties to used during initialize
	 * @return true if everything goes well.
	 * @exception Exception can be thrown by the caller.
	 */
	
	public static boolean initializeForInstall(Properties properties) throws Exception {
		boolean returnVal = false;
	    // LocalMetaData and UpdateOperation are set before init, which reads UpdateOperation to
	    // pick the install progress codes.
	    System.setProperty("LocalMetaData", "com.adventnet.persistence.PPMMetaDataInfo");// No I18N
        System.setProperty("UpdateOperation",String.valueOf(INSTALL));
        init(properties);

		// The backup directory is relative to server.dir. Example: patchversion "p7" and context
		// "ctx" give "Patch/p7/ctx/".
		String backUpDir ="Patch/"+properties.getProperty("patchversion")+"/"+properties.getProperty("context")+"/"; //No I18N
		System.setProperty("backUpDir", backUpDir); //No I18N

		// This runs before the database is started, so a running server or an earlier ppm.err
		// stops the install first.
		isDBPortFree();

        logger.log(Level.INFO, "properties :: " + properties);
        // Only "true", in any case, turns on the metadata table changes in initializeMicKey.
        int handlePersDDChanges = (properties.getProperty("handlePersDDChanges","false").equalsIgnoreCase("true") ? 1 : 0);
        returnVal = initializeMicKey(handlePersDDChanges);

		// find the modified modules and check whether the meta-dd is modified in the ppm
		generateConfigurations(properties);

        if(properties.getProperty("migrateSCHARCols","false").equalsIgnoreCase("true")) {
            List<String> notToHandleTableNames = new ArrayList<String>();
            // Example: "A, B,,C" gives [A, B, C]. StringTokenizer skips empty tokens and each name
            // is trimmed.
            String tableNames = properties.getProperty("createNoTempSCHARColForTables","");
            logger.log(Level.INFO, "comma seperated tableNames :: [{0}]", tableNames);// No I18N
            StringTokenizer stk = new StringTokenizer(tableNames,",");
            while(stk.hasMoreTokens()) {
                String tableName = stk.nextToken().trim();
                notToHandleTableNames.add(tableName);
            }

            logger.log(Level.INFO, "notToHandleTableNames :: {0}", notToHandleTableNames);// No I18N
            migrate_Encrypted_Columns(notToHandleTableNames);
        }

		// A false result means the Module table had no rows, and the started database is stopped
		// before returning.
		if(!returnVal) {
			PersistenceInitializer.stopDB();
		}
		logger.log(Level.INFO, "initializeMicKey finished");
		return returnVal;
	}

	private static void generateConfigurations(Properties properties) throws Exception {
		// Fills the modified-module and module-order lists, the dd-files and personality maps, and
		// the PPM file list. On install it compares conf/module.xml with the Module table. On
		// revert it compares the Module table with the backed-up module.xml.
		boolean isInstall = false;

		// On install, checkMetaDDModified also fills filesInPPM from the PPM zip. On revert,
		// inf.xml supplies that list instead.
		if(System.getProperty("UpdateOperation").equals(String.valueOf(INSTALL))) {
			isInstall = true;
			checkMetaDDModified();
		} else if(System.getProperty("UpdateOperation").equals(String.valueOf(REVERT))) {
			loadPPMFileList(properties);
			logger.log(Level.INFO, "List of file is PPM " + filesInPPM);
		}

        String separator = File.separator;
        String serverHome = System.getProperty("server.dir"); //No I18N
		String backUpDir = System.getProperty("backUpDir");  //No I18N
 
		// The backup conf directory is server.dir/<backUpDir>/conf. Each module directory inside
		// it marks that module as changed by the patch.
		String backUpConfPath = serverHome + separator + backUpDir + separator + "conf";  //No I18N
		File dir = new File(backUpConfPath);

		// When the backup conf directory is missing, only an error is logged and every list and
		// map stays as it was.
		if(dir.exists()) {
 			List<String> fileList = Arrays.asList(dir.list());
			// Example: entries [Foo, module.xml] give modified modules [Foo], because names
			// containing a dot are treated as files.
			List modifiedModules = getModuleNames(fileList);
			logger.log(Level.INFO, "Modified Module names ::: [{0}]", modifiedModules);
			try {
				String confPath = serverHome + separator + "conf" + separator;  //No I18N
				Xml2DoConverter.transform(new File(confPath+"module.xml").toURL());

				// load modulesOrderList and modifiedModulesList with order
				DataObject newModule = null;
				DataObject oldModule = null;
				// On install, "new" is the module.xml on disk and "old" is the database. On
				// revert, "new" is the database and "old" is the backed-up module.xml.
				if(isInstall) {
					newModule= Xml2DoConverter.transform(new File(confPath+"module.xml").toURL());  //No I18N
					oldModule = getAllModuleDO();
				} else {
					newModule = getAllModuleDO();
					oldModule = getOldModuleDO();
               }

				// Walking the new module rows in order keeps modulesOrderList and
				// modifiedModulesList in module.xml order.
				Iterator iterator = newModule.getRows("Module");
				while(iterator.hasNext()) {
					Row moduleRow = (Row)iterator.next();
					String moduleName=moduleRow.get("MODULENAME").toString();//No I18N
					modulesOrderList.add(moduleName);
					// A module is added when its backup directory exists or when it is missing
					// from the old module data. Example: a module present only in the new
					// module.xml is logged as new and added.
					if(modifiedModules.contains(moduleName)) {
						addToModifiedModule(confPath, moduleName);
					} else {
						Criteria moduleNameCri = new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName,QueryConstants.EQUAL);
						Row row = oldModule.getRow("Module",moduleNameCri);
						if(row==null) {
							logger.log(Level.INFO, "New Module {0} added", moduleName);
							addToModifiedModule(confPath,moduleName);
						}
					}
				}
				logger.log(Level.INFO, "Modified modules in order :: [{0}]",modifiedModulesList);
			} catch (Exception e) {
				// The exception is printed and rethrown, so the install or revert stops here.
				System.out.println("Exception during generating configuration method ::: ");
				e.printStackTrace();
				throw e;
			}

		} else {
			logger.log(Level.SEVERE, "{0} File not exist!", dir);

		}

	}

	private static void addToModifiedModule(String confPath,String moduleName) throws Exception{
        String separator = File.separator;
        String serverHome = System.getProperty("server.dir");//No I18N
		String backUpDir = System.getProperty("backUpDir"); //No I18N
		String backUpConfPath = serverHome + separator + backUpDir + separator + "conf";  //No I18N
		logger.log(Level.INFO, "[{0}] Module modified ", moduleName);
		// The module is appended before its files are checked, so it is listed even when it has
		// neither file.
		modifiedModulesList.add(moduleName);

		String moduleDir = confPath+moduleName+separator;
		String ddFileName = moduleDir + "dd-files.xml";
		File ddFile = new File(ddFileName);
		// On install, an existing conf/<module>/dd-files.xml is recorded and copied into the
		// backup conf/<module> directory, replacing any copy there. On revert it is only recorded.
		if(ddFile.exists()) {
			ddFilesMap.put(moduleName,moduleDir+"dd-files.xml");  //No I18N
			String ddFileCopyTo = backUpConfPath+separator+moduleName+separator+"dd-files.xml";
			if(System.getProperty("UpdateOperation").equals(String.valueOf(INSTALL))) {
				logger.log(Level.INFO, "UpdateOperation");
				copyDDFilesXml(ddFileName,ddFileCopyTo);
			}  else {
				logger.log(Level.INFO, "RevertOperation");
			}
		}

		// Personality changes are detected from the backup copy, but the map stores the path of
		// the live file under conf.
		String perConfPath = backUpConfPath+separator+moduleName+separator+"personality-configuration.xml";
		File perConfFile = new File(perConfPath);
		if(perConfFile.exists()) {
			isPersXMLModified = true;
			persConfMap.put(moduleName,moduleDir+"personality-configuration.xml");  //No I18N
		}
	}

	// check if meta-dd modified or not in ppm
	private static void checkMetaDDModified(){
		// Cleared first, so a PPM without the metadata data dictionary leaves it false.
		isMetaDDModified=false;
		ZipFile zipfile = null;
		// The PPM path comes from the installer UI or, without one, from the command-line patch
		// path.
		String ppmFilePath = getPPMFilePath();
		logger.log(Level.INFO, "PPM file path ::: "+ppmFilePath);
		try {
			zipfile = new ZipFile(ppmFilePath);
			// Every entry name in the PPM is added to filesInPPM, including the persistence jars
			// that are scanned.
			for(Enumeration e = zipfile.entries();e.hasMoreElements();) {
				ZipEntry zipentry = (ZipEntry) e.nextElement();
				String entryName = zipentry.getName();
				// Only the persistence jar entries, with either the .jar or the .ujar suffix, are
				// opened and read as a nested JarInputStream.
				if(entryName.endsWith("AdvPersistence.jar") || entryName.endsWith("AdvPersistence.ujar")) {
					JarInputStream jarin = null;
					try {
						jarin = new JarInputStream(zipfile.getInputStream(zipentry));
						for (JarEntry jarEntry = jarin.getNextJarEntry(); jarEntry != null; jarEntry = jarin.getNextJarEntry()) {
							String jarEntryName = jarEntry.getName();
							// Finding the metadata data-dictionary.xml inside that jar sets
							// isMetaDDModified.
							if(jarEntryName.endsWith("com/adventnet/db/persistence/metadata/conf/data-dictionary.xml") ) {
								logger.log(Level.INFO, "Meta Persistence DataDictionary Modified");
								isMetaDDModified=true;
							}
						}
					} finally {
						if(jarin!=null) {
							jarin.close();
						}
					}

				}
				addFileNameInPPMFileList(entryName);
			}
			logger.log(Level.INFO, "List of file is PPM " + filesInPPM);
		} catch (ZipException ze) {
			// A zip error is only logged and printed. The flag stays false and filesInPPM holds
			// whatever entries were read before the error.
			logger.log(Level.SEVERE, "PPM file not found in specified path !!!");
			ze.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(zipfile != null) {
					zipfile.close();
				}
			} catch (Exception e) {}
		}
	}

	private static void loadPPMFileList(Properties properties) {
        String separator = File.separator;
        String serverHome = System.getProperty("server.dir"); //No I18N
		String backUpDir = System.getProperty("backUpDir");  //No I18N
		// inf.xml sits one directory above backUpDir. Example: backUpDir "Patch/p7/ctx/" gives
		// server.dir/Patch/p7/ctx/../inf.xml.
		String infxml = serverHome + separator + backUpDir + separator + ".." + separator+"inf.xml"; //No I18N

		XmlParser xmlParser = new XmlParser(infxml);
		// Selects the UpdateData for this run's context. An unknown context leaves ud null, and
		// the next line throws.
		UpdateData ud = (UpdateData) xmlParser.getXmlData().getContextTable().get(
				properties.getProperty("context"));
		Vector v = ud.getContextVector();
		// The file names of every FileGroup for the context are appended to filesInPPM, in order.
		for (int i = 0; i < v.size(); i++) {
			FileGroup fg = (FileGroup) v.get(i);
			Vector v1 = fg.getFileNameVector();
			for (int j = 0; j < v1.size(); j++) {
				filesInPPM.add(v1.get(j).toString());
			}
		}
	}

    private static DataObject getOldModuleDO() throws Exception
    {
        String separator = File.separator;
        String serverHome = System.getProperty("server.dir"); //No I18N
		String backUpDir = System.getProperty("backUpDir");  //No I18N
		String backUpConfPath = serverHome + separator + backUpDir + separator + "conf"; //No I18N
		String serverConfPath = serverHome + separator + "conf";  //No I18N
		DataObject oldModuleDO = null;

        // fall back to server.home/conf/module.xml when no backed up module.xml exists
        try {
			// The backed-up module.xml is preferred. The live conf/module.xml is used only when no
			// backup exists.
			File oldModuleXml = new File(backUpConfPath+separator+"module.xml");
			if(!oldModuleXml.exists()) {
				oldModuleXml = new File(serverConfPath+separator+"module.xml");
			}

			oldModuleDO = Xml2DoConverter.transform(oldModuleXml.toURL());  //No I18N
    		return oldModuleDO;
        } catch(Exception ex) {
			// Load failures are logged at SEVERE and rethrown to generateConfigurations.
			logger.log(Level.SEVERE, "Exception during loading old module xml [{0}]", ex);
			throw ex;
		}
    }

	private static void addFileNameInPPMFileList(String fileName) {
		filesInPPM.add(fileName);
	}

	/**
	 * Exact string match. Install entries are zip entry names, and revert entries are the names
	 * listed in inf.xml.
	 */
	public static boolean isExistInPPM(String fileName) {
		return filesInPPM.contains(fileName);
	}

	/**
	 * Meaningful only after an install run of generateConfigurations. On revert it keeps its last
	 * value.
	 */
	public static boolean isMetaDDModified() {
		return isMetaDDModified;
	}

	private static String getPPMFilePath() {
		try {
            // Gets the PPM path from the installer's top frame when a UI parent exists.
            InstallUI ins = (InstallUI)(com.adventnet.tools.update.UpdateManagerUtil.getParent());
            UpdateManagerUI uui = ((UpdateManagerUI)ins.getTopFrame());
            return uui.getPPMPath();
		} catch (Exception e) {
			// Any exception, such as a missing UI parent or an unexpected frame type, falls back
			// to the command-line patch path.
			return com.adventnet.tools.update.UpdateManagerUtil.getCMDPatchPath();
		}
	}

	private static List getModuleNames(List<String> fileList) {
		List<String> moduleNames = new ArrayList<String>();
		for(String name : fileList) {
			// Names without a dot are taken as module directories. Example: "Foo" is kept and
			// "module.xml" is dropped.
			if(!name.contains(".")) {  //No I18N
				moduleNames.add(name);
			}
		}
		return moduleNames;
	}

	/**
	 * Returns the shared list itself, so changes made by a caller change the class's state.
	 */
	public static List<String> getModifiedModules() {
		return modifiedModulesList;
	}

	/**
	 * Returns the shared list. Its order follows the new module data walked in
	 * generateConfigurations.
	 */
	public static List<String> getModuleOrderList() {
		return modulesOrderList;
	}

    /**
     * Returns null for modules with no backed-up personality-configuration.xml.
     */
    public static String getPersConfigName(String moduleName){
		return persConfMap.get(moduleName);
	}

	/**
	 * True only for modified modules whose live conf/<module>/dd-files.xml existed when they were
	 * recorded.
	 */
	public static boolean isContainDDfilesXML(String moduleName) {
		return ddFilesMap.containsKey(moduleName);
	}

	private static void copyDDFilesXml(String srcPath,String destPath) throws IOException {
		InputStream inStream = null;
		OutputStream outStream = null;
		try{
			logger.log(Level.INFO, "Copying dd-files.xml FROM -> \"[{0}]\" TO -> \"[{1}]\"", new Object[]{srcPath, destPath});
			// The destination stream replaces any existing file at destPath.
			inStream = new FileInputStream(new File(srcPath));
			outStream = new FileOutputStream(new File(destPath));

			byte[] buf = new byte[1024];
			int siz;
			// Copies in 1 KB chunks until read returns no more bytes.
			while ((siz = inStream.read(buf)) > 0) {
				outStream.write(buf, 0, siz);
			}

		} catch (java.io.FileNotFoundException ex) {
			logger.log(Level.SEVERE, " "+srcPath +" File not found");
			// A FileNotFoundException from either the source or the destination is rethrown with a
			// message that names the source path.
			throw new FileNotFoundException("dd-files.xml File not found in "+srcPath);
		} catch(java.io.IOException ex) {
			logger.log(Level.SEVERE, " File IO exception during file copy",ex);
			ex.printStackTrace();
			throw ex;
		}finally {
			// The streams are closed in separate try blocks, so a failure closing the input stream
			// still lets the output stream close.
			try {
				if(inStream!=null) {
					inStream.close();
				}
			} catch (java.io.IOException ex) {
				logger.log(Level.SEVERE, "Exception during InputStream closing");
			}
			try {
				if(outStream!=null) {
					outStream.close();
				}
			} catch (java.io.IOException ex) {
				logger.log(Level.SEVERE, "Exception during OutputStream closing");
			}

		}
	}

	public static boolean initializeForRevert(Properties properties) throws Exception {
		boolean returnVal = false;
		// UpdateOperation must be REVERT before init, which reads it to record REVERT_INIT.
		System.setProperty("UpdateOperation",String.valueOf(REVERT));
		System.setProperty("LocalMetaData", "com.adventnet.persistence.PPMMetaDataInfo");// No I18N
		init(properties);

		// The same backup directory layout as install: "Patch/<patchversion>/<context>/" under
		// server.dir.
		String backUpDir ="Patch/"+properties.getProperty("patchversion")+"/"+properties.getProperty("context")+"/";  //No I18N
		System.setProperty("backUpDir", backUpDir);  //No I18N

		isDBPortFree();

		// Uses the no-argument overload, so revert never runs the metadata table changes or the
		// SCHAR migration.
		returnVal = initializeMicKey();

		// Runs the revert branch of generateConfigurations, which loads the PPM file list from
		// inf.xml and compares the database with the backed-up module.xml.
		generateConfigurations(properties);

		// A false result means the Module table had no rows. The database started by
		// initializeMicKey is stopped.
		if(!returnVal) {
			PersistenceInitializer.stopDB();
		}


		logger.log(Level.INFO, "initializeMicKey finished");

		return returnVal;
	}

	public static void fill_Tabs_Populated_ByXml() throws Exception {
		String confPath = System.getProperty("server.conf");
		// Without "server.conf", which init sets, there is nothing to scan and the method returns.
		if (confPath == null) {
			return;
		}
		// The existing rows are loaded first, so tables recorded earlier are not added twice.
		DataObject tabsDO = DataAccess.get("Tabs_Populated_ByXml", (Criteria) null);
		DataObject dataObject = DataAccess.get("Module", (Criteria) null);

		Iterator iterator = dataObject.getRows("Module", (Criteria) null);
		Row row = null;
		String moduleName = null;
		while (iterator.hasNext()) {
			row = (Row) iterator.next();
			moduleName = (String) row.get("MODULENAME");

			// Only modules that have conf/<module>/conf-files.xml are scanned.
			File confFile = new File(confPath + "/" + moduleName + "/" + "conf-files.xml");
			if (confFile.exists()) {
				DataObject confFileDO = Xml2DoConverter.transform(confFile.toURL());
				Iterator rowIterator = confFileDO.getRows("ConfFile");
				while (rowIterator.hasNext()) {
					Row confFileRow = (Row) rowIterator.next();
					// Each ConfFile URL is read relative to the module's conf directory. Example:
					// module "Foo" with URL "data.xml" gives conf/Foo/data.xml.
					String fileName = moduleName + "/" + confFileRow.get("URL");

					DataObject tempDO = Xml2DoConverter.transform(new File(confPath + "/" + fileName).toURL());
					List tableNames = tempDO.getTableNames();
					Iterator listIterator = tableNames.iterator();
					while (listIterator.hasNext()) {
						String tableName = (String) listIterator.next();
						// ConfFile and UVHValues are skipped, so only data tables filled from the
						// XML are recorded.
						if (!tableName.equals("ConfFile") && !tableName.equals("UVHValues")) {
							Long tableID = (Long) SBCache.getTableID(tableName);
							Row tabsRow = new Row("Tabs_Populated_ByXml");
							// Column 1 holds the schema-browser TABLE_ID of the table.
							tabsRow.set(1, tableID);
							// findRow stops duplicates both against earlier rows and against rows
							// added during this run.
							if (tabsDO.findRow(tabsRow) == null) {
								tabsDO.addRow(tabsRow);
							}
						}
					}

				}
			}
		}
		// Writes through the persistence handle, so initializeMicKey or setPersistenceHandle must
		// have run.
		getPersistenceHandle().add(tabsDO);
	}

    public static Properties getProperties()
    {
        // Returns the shared Properties object. It is empty unless updatemanager.properties was
        // found during initializeMicKey.
        return updateManagerProps;
    }

    /**
     * Stops the postgres or mysql DB server when "StartDBServer" is enabled
     * in the configuration and in the system properties.
     */

    public static void stopDBServer(int port, String userName, String passwd) throws IOException {
        // Applies the same two StartDBServer conditions as stopDB. Only postgres and mysql are
        // stopped, and other databases are left alone.
        if(PersistenceInitializer.getConfigurationValue("StartDBServer").equalsIgnoreCase("true") &&
            System.getProperty("StartDBServer", "true").equalsIgnoreCase("true")) 
		{
            String dbName = PersistenceInitializer.getConfigurationValue("DBName");// NO I18N
            if(dbName.equalsIgnoreCase("postgres")) {
                stopPostgresDBServer(port, userName, passwd);
			}
            else if(dbName.equalsIgnoreCase("mysql")) {
                stopMysqlDBServer(port, userName, passwd);
			}
        }
    }
    private static void stopPostgresDBServer(int port, String userName, String passwd) throws IOException {
            List commandList = new ArrayList();
            // The postgres stop arguments hold just the port.
            commandList.add(String.valueOf(port));
            int size = commandList.size();
            String[] stopBatchFileArgs = (String[]) commandList.toArray(new String[size]);
            new PostgresDBInitializer().stopDBServer(stopBatchFileArgs);
   }
    /**
     * Builds the mysql stop arguments in this order: port, user, the socket path when available,
     * and the password when non-null.
     */
    private static void stopMysqlDBServer(int port, String userName, String passwd) throws IOException {
            List commandList = new ArrayList();
            commandList.add(String.valueOf(port));
            commandList.add(userName);

			String osName = System.getProperty("os.name");
			String socket = null;
			String sockFile = System.getProperty("mysql.socket");
			// A "mysql.socket" path is canonicalised. If that fails, the error is printed and no
			// socket is passed.
			if (sockFile != null) {
				try {
					File socketFile = new File(sockFile);
					socket = socketFile.getCanonicalPath();
				} catch (java.io.IOException iex) {
					iex.printStackTrace();
				}
			}

			// The socket is passed only on systems whose name does not start with "Windows".
			// Example on Linux: [3306, user, /tmp/mysql.sock, pw].
			if (osName != null && ! osName.startsWith("Windows") && socket != null) {
				commandList.add(socket);
			}

			// Without a password, the argument list ends after the user or the socket.
			if (passwd != null) {
				commandList.add(passwd);
			}

			int size = commandList.size();
            String[] stopBatchFileArgs = (String[]) commandList.toArray(new String[size]);
            new MySqlDBInitializer().stopDBServer(stopBatchFileArgs);
    }


    	public static boolean ensureBackup() {

	// Looks in server.home/Backup/ and takes the most recently modified entry, file or directory,
	// as the last backup.
	String backupDBDir = System.getProperty("server.home")+"/Backup/";//No I18N

	File backUpDir = new File(backupDBDir);

	if(backUpDir.exists()){

		File[] files = backUpDir.listFiles();

		// An empty backup directory returns false without asking.
		if(files.length > 0) {

			File lastModifiedFile = files[0];

			for(int i=1; i<files.length; i++) {

				// A strict less-than keeps the earlier entry when two have equal timestamps.
				if(lastModifiedFile.lastModified() < files[i].lastModified()) {

					lastModifiedFile = files[i];
				}
			}

			String message = "Last backed up file was "+lastModifiedFile+"\n Do u want to proceed with this?";//No I18N

			// Returns true only when the user picks Yes. No or closing the dialog falls through to
			// false.
			if(JOptionPane.showConfirmDialog(null, message, "Do u want to Proceed?",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

				return true;
			}

		}

	}

	return false;
	}

    public static void checkForPPMErrors() throws Exception
    {
        // halt appends to this same server.home/Patch/ppm.err file. While it exists, every later
        // install or revert is refused here.
        File file = new File(System.getProperty("server.home")+"/Patch/ppm.err");
        if(file.exists())
        {
			String message = "Some exception occurred during previous patch installation / uninstallation. Please contact support team."; //No I18N
			JOptionPane.showMessageDialog(null, message); //No I18N
            throw new RuntimeException(message);
        }
    }


    public static int halt() //No i18N
	{
        // Uses a generic message and returns the same code as halt(String).
        return halt("Irrevertable exception occurred.");
	}

    public static int halt(String haltMessage) //No i18N
    {
        // Stops the database first and ignores any error from that.
        try
        {
			stopDB();
        }
        catch (Exception e){}
        try
        {
            FileOutputStream fos = null;
			String message = "Some exception occurred during previous patch installation / uninstallation. Please contact support team."; //No I18N
            try
            {
                // Appends, creating the file if needed. The fixed support message is written, not
                // haltMessage, so each halt adds one more copy.
                File file = new File(System.getProperty("server.home")+"/Patch/ppm.err");
                System.out.println("File "+file);
                fos = new FileOutputStream(file,true);
                fos.write(message.getBytes());
            }
            finally
            {
                if(fos != null)
                {
                    fos.close();
                }
            }
        }
        catch (Exception e)
        {
			// A failure to write ppm.err is only printed. Then later runs will not be blocked by
			// checkForPPMErrors.
			System.out.println("Error Occured while writing ppm.err file."); //No I18N
            e.printStackTrace();
        }
        // haltMessage goes to stdout, which is the log file once initLog has redirected it.
        System.out.println("\n\nError occurred :: " + haltMessage + "\n\n"); //No I18N
        // Returns 5 to the caller whether or not the database stop or the file write succeeded.
        return 5;
    }

	  public static class DummyLogger extends PrintStream  {

		  /**
		   * Named "SYSOUT" for the stdout instance and "SYSERR" for the stderr instance, so the
		   * two can be told apart in the log.
		   */
		  Logger logger = null;

		  public DummyLogger(boolean isSysOut)
		  {
			  // The superclass needs an underlying stream. The overridden methods log instead of
			  // writing to System.err.
			  super(System.err);
			if(isSysOut) {
				logger = Logger.getLogger("SYSOUT");// No I18N
			} else {
				logger = Logger.getLogger("SYSERR"); // No I18N
			}
		}

		/**
		 * flush, close and setError do nothing and checkError returns false, so closing System.out
		 * through this stream has no effect and no error is ever reported.
		 */
		public void flush() {
		}
		public void close() {
		}
		public boolean checkError() {
			return false;
		}
		protected void setError() {
		}

		@Override
			public void write(int b) {
				// Logs the byte's numeric value as text. Example: write('A') produces a record
				// "65".
				logger.log(Level.INFO, String.valueOf(b));
			}
		@Override
			public void write(byte buff[], int off, int len) {
				// Each call produces one log record from the given slice. A null buffer or a
				// length of 0 or less logs nothing.
				if (buff != null && len > 0) {
					logger.log(Level.INFO, new String(buff, off, len));
				}
			}
		@Override
			public void println(char message[]) {
				// The text is trimmed, and text that is empty after trimming is not logged.
				if (message != null && message.length > 0) {
					String str = String.valueOf(message).trim();
					if (str.length() > 0 && (!str.equals("\n"))) {
						logger.log(Level.INFO, str);
					}
				}
			}
		@Override
			public void println(char message) {
				// A space or a newline is dropped. Other characters, including tab, are logged on
				// their own.
				if (message == ' ' || message == '\n') {
					//do nothing
				} else {
					logger.log(Level.INFO, String.valueOf(message));
				}	
			}
		@Override
			public void println(boolean message) {
				// Writes "true" or "false" as its own record.
				logger.log(Level.INFO, message ? "true" : "false");
			}
		@Override
			public void println(Object message) {
				// The trimmed string is only used to test for emptiness. The untrimmed toString
				// value is what gets logged.
				if (message != null) {
					String str = message.toString().trim();
					if (str.length() > 0 && (!str.equals("\n"))) {
						logger.log(Level.INFO, message.toString());
					}
				}
			}
		@Override
			public void print(Object message) {
				// Same filtering as println(Object). A blank or null object logs nothing, and
				// anything else is logged untrimmed.
				if (message != null) {
					String str = message.toString().trim();
					if (str.length() > 0 && (!str.equals("\n"))) {
						logger.log(Level.INFO, message.toString());
					}
				}
			}
	  }
}
