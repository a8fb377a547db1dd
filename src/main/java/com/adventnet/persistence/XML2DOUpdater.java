package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.mfw.ConfPopulator;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.ConfigurationPopulator;
import com.adventnet.persistence.xml.DataAccessPopulationHandler;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <p/>
 * This is the default class which is used by the UpdateManager, for updating
 * data model xml OR+conf.
 */
@SuppressWarnings("rawtypes")
public class XML2DOUpdater implements XmlUpdator {

    private static final String CLASS_NAME = XML2DOUpdater.class.getName();

    private static Logger out = Logger.getLogger(CLASS_NAME);

    /**
     * Set by init, then narrowed by diffXml to the part of the path from the last CONF_HOME
     * onward; doUpdate passes this value to the listener.
     */
    private String fileToBeUpdated = null;

    private String backupDir = null;

    protected String module = null;

    protected String application = null;

    /**
     * True when the path contains the jar entry separator "!/"; updateChanges and revertChanges
     * then return false at once, and getCFRow and checkAndParse take their jar branches.
     */
    private boolean isJarFile = false;

    /**
     * Re-created at the start of every diff; checkForUnique fills it with a list of Criteria per
     * table name when an inserted row clashes with a unique key under OVER_WRITE.
     */
    private HashMap deleteObjects = null;

    // ITE Behaviour
    public static final int OVER_WRITE = 1;

    /**
     * Under this preference, diffXml copies the current database values into every update row of
     * the diff, so rows already in the database keep their values.
     */
    public static final int IGNORE = 2;

    // Operation constants
    public static final int ADDED = 3;

    /**
     * Returned by the default getAction, so the diff path always has an action set unless a
     * subclass overrides the hook.
     */
    public static final int MODIFIED = 4;

    /**
     * Only consulted when the backup copy is missing: updateChanges then removes the file's rows,
     * and revertChanges adds them back instead.
     */
    public static final int REMOVED = 5;

    public static final String MICKEYLITE = "MickeyLite";

    public static final String MICKEY = "MicKey";

    /**
     * A value of -1 means unset; the string form of diffXml throws IllegalArgumentException while
     * either this field or action is still -1.
     */
    int opPreference = -1;

    int action = -1;

    /**
     * Platform separator; when it is not "/", incoming paths are rewritten to "/" so that path
     * joins and the CONF_HOME search work the same on every platform.
     */
    private static final String SEPARATOR = File.separator;

    /**
     * Static, so setConfHome on any instance changes the marker that every instance uses to cut a
     * file location down to its conf-relative form.
     */
    static String CONF_HOME = "/conf/";

    /**
     * Static and shared. deleteUVHValues adds a TABLE_ID filter only while this equals MICKEYLITE
     * and the UVHValues table has that column.
     */
    static String framework = MICKEYLITE;

    public void setFramework(String fwk) {
        // Assigns the static field, so the choice applies to every instance and to the static
        // deleteUVHValues.
        framework = fwk;
    }

    /**
     * Gets the operation preperence.
     * <ul>
     * <li><code>OVER_WRITE</code>
     * <li><code>IGNORE</code>
     * </ul>
     *
     * @return int the operation preference integer
     */
    public int getOperationPreference() {
        return opPreference;
    }

    /**
     * Sets the operation preference.
     * <ul>
     * <li><code>OVER_WRITE</code>
     * <li><code>IGNORE</code>
     * </ul>
     */
    public void setOperationPreference(int opPreference) {
        this.opPreference = opPreference;
    }

    /**
     * Sets the action.
     * <ul>
     * <li><code>ADDED</code>
     * <li><code>MODIFIED</code>
     * <li><code>REMOVED</code>
     * </ul>
     */
    public void setAction(int action) {
        this.action = action;
    }

    /**
     * Gets the action.
     * <ul>
     * <li><code>ADDED</code>
     * <li><code>MODIFIED</code>
     * <li><code>REMOVED</code>
     * </ul>
     *
     * @return int the action taken
     */
    public int getAction() {
        return action;
    }

    /**
     * Initializes the default updator class
     *
     * @param filetobeUpdated the file to be updated
     * @param backupdir       the backup directory
     */
    public void init(String filetobeUpdated, String backupdir) {
        // The backup directory is only stored here; the paths built below read the server.dir and
        // backUpDir system properties.
        this.fileToBeUpdated = filetobeUpdated;
        this.backupDir = backupdir;
        // A path such as "/a/lib.jar!/conf/x.xml" marks the file as a jar entry.
        if (fileToBeUpdated.indexOf("!/") != -1) {
            isJarFile = true;
        }
    }

    /**
     * Updates the database with the changes of the given file. When no backup
     * copy of the file exists, the file is added, or removed if the action is
     * <code>REMOVED</code>; otherwise it is diffed against the backup copy.
     */
    public boolean updateChanges(String fileToBeUpdated, String backupdir, PrePostDOXMLChange doXmlChangeListener, ConfigurationPopulator populator) throws Exception {

        // Converts a path such as "conf\m\x.xml" to "conf/m/x.xml" before it is joined with "/"
        // and searched for CONF_HOME.
        if (!SEPARATOR.equals("/")) {
            fileToBeUpdated = fileToBeUpdated.replace(SEPARATOR, "/");
        }
        out.log(Level.INFO, "updateChanges :: fileToBeUpdated :: {0}", fileToBeUpdated);

        // The preference and action come from overridable hooks and are stored on the instance,
        // because the diff path checks them later.
        opPreference = getPreference(fileToBeUpdated);
        out.log(Level.INFO, "getPreference return value :: {0}", opPreference);

        action = getAction(fileToBeUpdated);
        out.log(Level.INFO, "getAction return value :: {0}", action);

        // Runs after the hooks, so a jar path is only detected here, and the method returns before
        // any parsing starts.
        init(fileToBeUpdated, backupdir);

        if (isJarFile) {
            out.log(Level.WARNING, "Returned due to jarfile [ {0} ]", fileToBeUpdated);
            return false;
        }

        String fileLocation = fileToBeUpdated;

        // The backup copy is resolved as server.dir + "/" + backUpDir + "/" + relative path; for
        // example, with /srv, bak and conf/m/x.xml it is /srv/bak/conf/m/x.xml.
        File oldFile = new File(System.getProperty("server.dir") + "/" + System.getProperty("backUpDir") + "/" + fileToBeUpdated);

        // With no backup copy there is nothing to diff against, so the file is treated as new, or
        // as removed when the action is REMOVED.
        if (!oldFile.exists()) {
            if (action == REMOVED) {
                return removeXml(fileToBeUpdated, doXmlChangeListener);
            }
            return addXml(fileToBeUpdated, doXmlChangeListener, populator);
        }
        // The relative location is passed on; the private diffXml decides which of the current and
        // backup copies plays the new role.
        diffXml(fileLocation, doXmlChangeListener, populator);
        return true;
    }

    /**
     * Inserts the contents of the given file into the database
     *
     * @param fileToBeUpdated the File to be updated
     */
    public boolean addXml(String fileToBeUpdated, PrePostDOXMLChange doXmlChangeListener, ConfigurationPopulator populator) throws Exception {
        // The file is resolved against server.dir and converted whole, because every row in it is
        // new.
        DataObject data = Xml2DoConverter.transform(new File(System.getProperty("server.dir") + "/" + fileToBeUpdated).getAbsolutePath());

        // The diff handed to the listener is the full data, since no earlier version exists.
        DoXmlChangeNotifyObject notifyObj = new DoXmlChangeNotifyObject();
        notifyObj.setLatestXMLDO(data);
        notifyObj.setXMLDiffDO(data);

        if (doXmlChangeListener != null) {
            // When preInvoke returns false, nothing is written, yet the method still returns true,
            // so the caller treats the file as handled.
            boolean proceed = doXmlChangeListener.preInvoke(fileToBeUpdated, notifyObj);
            if (!proceed) {
                out.log(Level.WARNING, "Skipped the do-xml-file :: [{0}], as the doXmlChangeListener.preInvoke returned false", fileToBeUpdated);
                return true;
            }
        }

        // The diff is read back from the notify object, so a listener that replaces it through the
        // setter changes what gets written.
        data = notifyObj.getXMLDiffDO();

        /*
         * add the entry to the ConfFile and obtain the FILEID and make it the
         * foreign key for the rest of the tables.
         */
        Row cfRow = data.getRow("ConfFile");
        // Whether the ConfFile row comes from the XML or is built from the file's canonical path,
        // its URL is stored in the relative form from ConfUrlInfo.getRelativePath.
        if (cfRow != null) {
            cfRow.set("URL", ConfUrlInfo.getRelativePath(cfRow.get("URL").toString()));
            data.updateRow(cfRow);
        } else {
            cfRow = new Row("ConfFile");
            cfRow.set("URL", ConfUrlInfo.getRelativePath(new File(System.getProperty("server.dir") + "/" + fileToBeUpdated).getCanonicalPath()));
            data.addRow(cfRow);
        }

        out.log(Level.INFO, "Data to be updated :: {0}", data);
        DataObject commitedDO = null;
        // With a populator, the data passed to populate is itself reported as committed; otherwise
        // the DataObject returned by the persistence handle's add is reported.
        if (populator != null) {
            out.log(Level.INFO, "using the populator [{0}]", populator.getClass().getName());
            populator.populate(data);
            commitedDO = data;
            out.log(Level.INFO, "commitedDO :: [{0}]", commitedDO);
        } else {
            commitedDO = UpdateManagerUtil.getPersistenceHandle().add(data);
        }

        // postInvoke runs only after a successful write; an exception from populate or add skips
        // it and propagates.
        if (doXmlChangeListener != null) {
            doXmlChangeListener.postInvoke(fileToBeUpdated, commitedDO);
        }

        return true;

    }

    /**
     * Diffs the given file against its backup copy.
     *
     * @param fileToBeUpdated fully qualified name of the orm xml file from the conf directory
     */
    private void diffXml(String fileToBeUpdated, PrePostDOXMLChange doXmlChangeListener, ConfigurationPopulator populator) throws Exception {
        // Builds absolute paths for the current file and its backup copy, then hands them to the
        // public diffXml.
        String existFileLocation = null;
        String newFileLocation = null;

        // During a revert the two files swap roles: the backup becomes the new version and the
        // current file the existing one, so the same diff undoes the earlier update. The
        // UpdateOperation property must be set, or equals is called on null and throws
        // NullPointerException.
        if (System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.REVERT))) {
            existFileLocation = System.getProperty("server.dir") + "/" + fileToBeUpdated;
            newFileLocation = System.getProperty("server.dir") + "/" + System.getProperty("backUpDir") + "/" + fileToBeUpdated;
        } else {
            newFileLocation = System.getProperty("server.dir") + "/" + fileToBeUpdated;
            existFileLocation = System.getProperty("server.dir") + "/" + System.getProperty("backUpDir") + "/" + fileToBeUpdated;
        }

        out.log(Level.INFO, "XML2DOUpdater :: existFileLocation :: {0}", existFileLocation);
        out.log(Level.INFO, "XML2DOUpdater :: newFileLocation   :: {0}", newFileLocation);
        // The backup path contains CONF_HOME after the backup directory, so the lastIndexOf cut in
        // the next method yields the same relative path for both roles.
        diffXml(newFileLocation, existFileLocation, doXmlChangeListener, populator);
    }

    public void setConfHome(String confHomeStr) {
        // Changes the static marker for all instances.
        CONF_HOME = confHomeStr;
    }

    /**
     * Parses the new and the existing file and writes their difference to the
     * database.
     */

    public void diffXml(String newFileLocation, String existFileLocation, PrePostDOXMLChange doXmlChangeListener, ConfigurationPopulator populator) throws Exception {
        // the file location is taken from the last CONF_HOME directory onwards
        fileToBeUpdated = newFileLocation.substring(newFileLocation.lastIndexOf(CONF_HOME));
        // fileToBeUpdated now runs from the last CONF_HOME onward; for example,
        // "/srv/conf/m/x.xml" becomes "/conf/m/x.xml". A location that lacks CONF_HOME makes
        // substring throw StringIndexOutOfBoundsException. The pattern values and the ConfFile row
        // are looked up with this suffix.
        HashMap patternValues = getPatternValues(fileToBeUpdated);
        out.log(Level.INFO, "pattern Values :: {0}", patternValues);
        // May insert a ConfFile row when none exists yet; see getCFRow.
        Row cfRow = getCFRow(fileToBeUpdated);
        // Both fields must have been set, by the hooks in updateChanges or revertChanges or by the
        // setters, before a diff can run.
        if (opPreference != -1 && action != -1) {
            out.log(Level.INFO, "opertionPreference :: {0}", opPreference);
            //Parsing the new Xml file into Latest-DataObject.
            DataObject latestXMLDO = checkAndParse(newFileLocation, cfRow, patternValues);
            //Parsing the Existing xml file into existing-DataObject.
            DataObject existingXMLDO = checkAndParse(existFileLocation, cfRow, patternValues);
            out.log(Level.INFO, "existingXMLDO :: {0}", existingXMLDO);
            out.log(Level.INFO, "latestXMLDO   :: {0}", latestXMLDO);
            diffXml(latestXMLDO, existingXMLDO, cfRow, doXmlChangeListener, populator);
        } else {
            throw new IllegalArgumentException("Set Values for OperionPreference & Action");
        }
    }

    /**
     * Joins ConfFile to UVHValues on FILEID and keeps rows whose URL matches "*" followed by the
     * location, so any stored URL ending in that location matches. Returns null, not an empty map,
     * when no UVHValues row is found. Otherwise it maps each PATTERN to the GENVALUES of the same
     * row, pairing the two iterators by position.
     */
    public static HashMap getPatternValues(String urlLocation) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("ConfFile"));
        HashMap patternVsValue = null;
        try {
            query.addSelectColumn(new Column("UVHValues", "*"));
            //UVHValues.FILEID=ConfFile.FILEID
            Join confToUVHValues = new Join("ConfFile", "UVHValues", new String[]{"FILEID"}, new String[]{"FILEID"}, Join.INNER_JOIN);

            query.addJoin(confToUVHValues);
            //ConfFile.URL like '*urlLocation'
            Column urlCol = new Column("ConfFile", "URL");
            Criteria urlCriteria = new Criteria(urlCol, "*" + urlLocation, QueryConstants.LIKE);
            query.setCriteria(urlCriteria);
            out.log(Level.INFO, " Query  to fetch uvh pattern  : {0}", RelationalAPI.getInstance().getSelectSQL(query));
            DataObject sqlDO = DataAccess.get(query);
            if (sqlDO.size("UVHValues") > 0) {
                patternVsValue = new HashMap();
                @SuppressWarnings("unchecked")
                Iterator keyiter = sqlDO.<String>get("UVHValues", "PATTERN");
                @SuppressWarnings("unchecked")
                Iterator valueiter = sqlDO.<String>get("UVHValues", "GENVALUES");
                while (keyiter.hasNext()) {
                    patternVsValue.put(keyiter.next(), valueiter.next());
                }
            }
            return patternVsValue;
        } catch (Exception x) {
            // The stack trace is printed and the same exception is rethrown unchanged.
            x.printStackTrace();
            throw x;
        }

    }

    /**
     * Looks up the ConfFile row whose column at index 2 matches the location by suffix; when none
     * exists and the path is not inside the backup directory, it builds, persists and returns a
     * new row.
     */
    private Row getCFRow(String urlLocation) throws DataAccessException {
        SelectQuery query = null;
        DataObject data = null;
        Row retRow = null;
        query = new SelectQueryImpl(new Table("ConfFile"));
        query.addSelectColumn(new Column("ConfFile", "*"));
        // Jar locations are matched with a leading "jar*", plain files with a bare "*".
        String urlCriteria = (isJarFile ? "jar*" : "*") + urlLocation;
        Criteria criteria = new Criteria(new Column("ConfFile", 2), urlCriteria, QueryConstants.LIKE);
        query.setCriteria(criteria);
        data = DataAccess.get(query);
        retRow = data.getRow("ConfFile");

        try {
            // No row is created for paths that contain the backup directory name, so the method
            // can return null for them.
            if ((retRow == null) && (urlLocation.indexOf(System.getProperty("backUpDir")) < 0)) {

                // Adds the ConfFile row which is missing for this file
                data = new WritableDataObject();
                retRow = new Row("ConfFile");
                // The module name is the path segment right after the first "conf/"; for
                // "/conf/m1/data/x.xml" the text after "conf/" is "m1/data/x.xml", which is cut at
                // the next "/" to give "m1".
                String moduleName = urlLocation.substring(urlLocation.indexOf("conf/") + 5, urlLocation.length());
                moduleName = moduleName.substring(0, moduleName.indexOf("/"));
                Long moduleId = ConfPopulator.getModuleId(moduleName);
                ConfUrlInfo c = new ConfUrlInfo(moduleName, moduleId, new File(System.getProperty("server.dir")).toURL());

                // Skips "conf/" plus the module name plus the following "/": for
                // "/conf/m1/data/x.xml", the index of "conf/m1" plus 6 + 2 lands just after
                // "conf/m1/", leaving "data/x.xml".
                retRow.set(2, urlLocation.substring(urlLocation.indexOf("conf/" + moduleName) + 6 + moduleName.length(), urlLocation.length()));

                // DataAccessPopulationHandler fills in the ConfFile rows for this module and URL;
                // they are then added through the persistence handle.
                DataAccessPopulationHandler.addConfFileRows(c, data, retRow);
                System.out.println("============== PATCH for ConfFile rows missed during previous patches ============");
                out.log(Level.INFO, "Patch for ConfFile before add ::: {0}", data);
                UpdateManagerUtil.getPersistenceHandle().add(data);
                out.log(Level.INFO, "Patch for ConfFile after add  ::: {0}", data);
                // The row is taken again from the DataObject that was persisted, so callers such
                // as diffXml, which read FILEID, get that copy.
                retRow = data.getRow("ConfFile");
            }
            return retRow;
        } catch (Exception e) {
            // Any failure while creating the row, including a module lookup failure, surfaces as
            // DataAccessException.
            throw new DataAccessException(e);
        }
    }

    /**
     * For a jar path such as "/a/lib.jar!/conf/x.xml", the archive is "/a/lib.jar" and the entry
     * is "conf/x.xml". The file is only parsed when both the archive and the entry exist, and it
     * is read through a jar: URL. A missing plain file only logs a warning. In every miss the
     * result is an empty DataObject rather than null.
     */
    private DataObject checkAndParse(String fileLoc, Row cfRow, Map map) throws Exception { //cfRow is ConfFile Row
        DataObject data = null;
        if (isJarFile) {
            int index = fileLoc.indexOf("!/");
            File f = new File(fileLoc.substring(0, index));
            if (f.exists()) {
                File absFile = f.getAbsoluteFile();
                ZipFile jf = new ZipFile(absFile);
                String jfEntry = fileLoc.substring(index + 2);
                ZipEntry entry = jf.getEntry(jfEntry);
                if (entry != null) {
                    URL url = new URL("jar", "", absFile.toURL().toString() + fileLoc.substring(index));
                    data = parseXML(url, cfRow, map);
                }
            }
        } else {
            File f = new File(fileLoc);
            if (f.exists()) {
                data = parseXML(f.getAbsoluteFile().toURL(), cfRow, map);
            } else {
                out.log(Level.WARNING, "ERROR !!!!! The given XMLFile is not found :: {0}", f);
            }
        }
        return (data == null) ? DataAccess.constructDataObject() : data;
    }

    /**
     * Converts the XML with the pattern map, stamps the ConfFile row's FILEID onto UVHValues, and
     * drops ConfFile rows so that the diff never touches ConfFile itself. cfRow must not be null
     * when UVHValues is present.
     */
    private DataObject parseXML(URL file, Row cfRow, Map map) throws Exception {
        DataObject data = Xml2DoConverter.transform(file, true, map);
        if (data.containsTable("UVHValues")) {
            data.set("UVHValues", "FILEID", cfRow.get("FILEID"));
        }
        if (data.containsTable("ConfFile")) {
            data.deleteRows("ConfFile", (Row) null);
        }
        return data;
    }

    /**
     * Write the DataObjects to the database based on the compulsary value from
     * the xmlDiffDO.
     *
     * @param latestXMLDO    latest dataObject
     * @param existingXMLDO  the existing dataObject
     * @param cfRow          the ConfFileRow
     * @param populator      Populator class which is used during o-r change
     */
    private void diffXml(DataObject latestXMLDO, DataObject existingXMLDO, Row cfRow, PrePostDOXMLChange doXmlChangeListener, ConfigurationPopulator populator) throws Exception {
        // Cleared for every diff, so criteria recorded for one file never carry over to the next.
        deleteObjects = new HashMap();
        // Generated values are filled on the existing version first, before the latest version, so
        // the two sides can be compared.
        DataAccess.fillGeneratedValues(existingXMLDO);

        List list = latestXMLDO.getTableNames();

        if (list.contains("UVHValues")) {
            // fill the generated values of the rows of all other tables first
            DataObject d = new WritableDataObject();
            // Only tables other than UVHValues and ConfFile are copied into the scratch
            // DataObject.
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                String tableName = (String) iterator.next();
                if ((!tableName.equalsIgnoreCase("UVHValues")) && (!tableName.equalsIgnoreCase("ConfFile"))) {
                    for (Iterator rIterator = latestXMLDO.getRows(tableName); rIterator.hasNext();) {
                        Row r = (Row) rIterator.next();
                        d.addRow(r);
                    }
                }
            }
            DataAccess.fillGeneratedValues(d);
        }

        DataAccess.fillGeneratedValues(latestXMLDO);
        // The diff is taken from the existing version toward the latest one; its insert, update
        // and delete actions are read later through getActionsFor.
        DataObject xmlDiffDO = existingXMLDO.diff(latestXMLDO);

        out.log(Level.INFO, "xmlDiffDO :: {0}", xmlDiffDO);

        DoXmlChangeNotifyObject notifyObj = new DoXmlChangeNotifyObject();
        notifyObj.setExistingXMLDO(existingXMLDO);
        notifyObj.setLatestXMLDO(latestXMLDO);
        notifyObj.setXMLDiffDO(xmlDiffDO);

        // The cast is needed because getActionsFor below is only available on WritableDataObject.
        xmlDiffDO = (WritableDataObject) notifyObj.getXMLDiffDO();

        // Under IGNORE, every table with update actions has its current rows fetched from the
        // database by primary key.
        if (opPreference == IGNORE) {
            Map tableNameVsActionInfos = ((WritableDataObject) xmlDiffDO).getActionsFor("update");
            if (tableNameVsActionInfos != null) {
                Iterator iterator = tableNameVsActionInfos.keySet().iterator();
                DataObject dbDO = new WritableDataObject();
                while (iterator.hasNext()) {
                    String tableName = (String) iterator.next();
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                    PrimaryKeyDefinition pkDef = td.getPrimaryKey();
                    Iterator actionInfos = ((List) tableNameVsActionInfos.get(tableName)).iterator();
                    List values = new ArrayList();
                    // A single-column key is fetched with IN queries over the key values; a
                    // composite key is fetched by row, in batches.
                    if (pkDef.getColumnList().size() == 1) {
                        String pkColName = (String) pkDef.getColumnList().get(0);
                        while (actionInfos.hasNext()) {
                            ActionInfo actionInfo = (ActionInfo) actionInfos.next();
                            values.add(actionInfo.getValue().get(pkColName));
                        }
                        dbDO.merge(fetchDataFromDBFor(tableName, pkColName, values));
                    } else {
                        while (actionInfos.hasNext()) {
                            ActionInfo actionInfo = (ActionInfo) actionInfos.next();
                            values.add(actionInfo.getValue());
                        }
                        dbDO.merge(fetchDataFromDBFor(tableName, values));
                    }
                }
                // Each fetched row first overwrites the matching row of the existing version, and
                // then that row's values overwrite the diff row. The update therefore writes back
                // what the database already holds, and local edits survive.
                Iterator dbDORows = dbDO.getRows(null);
                while (dbDORows.hasNext()) {
                    Row dbDORow = (Row) dbDORows.next();
                    Row xmlDiffDORow = xmlDiffDO.getRow(dbDORow.getTableName(), dbDORow);
                    Row existingXMLDORow = existingXMLDO.getRow(dbDORow.getTableName(), dbDORow);
                    existingXMLDORow.setAll(dbDORow.getValues());
                    xmlDiffDORow.setAll(existingXMLDORow.getValues());
                    xmlDiffDO.updateRow(xmlDiffDORow);
                }
            } else {
                out.log(Level.INFO, "There is no update row operation in the xmlDiffDO : ");
            }
        }

        // Hook for subclasses, which see the diff after the IGNORE adjustment and before the
        // UVHValues cleanup and the write.
        handleDiff(xmlDiffDO, cfRow);
        out.log(Level.INFO, "updated xmlDiffDO : {0}", xmlDiffDO);
        // UVHValues entries tied to deleted rows are removed first, using the FILEID of the
        // ConfFile row.
        deleteUVHValues(xmlDiffDO, (Long) cfRow.get("FILEID"));
        // A fresh notify object carries the adjusted diff to doUpdate, where the listener gets its
        // only preInvoke on this path.
        DoXmlChangeNotifyObject notifyObject = new DoXmlChangeNotifyObject();
        notifyObject.setExistingXMLDO(existingXMLDO);
        notifyObject.setLatestXMLDO(latestXMLDO);
        notifyObject.setXMLDiffDO(xmlDiffDO);
        doUpdate(xmlDiffDO, notifyObject, doXmlChangeListener, populator);
    }

    /**
     * Fetches the given rows of the table from the database in batches.
     */
    public static DataObject fetchDataFromDBFor(String tableName, List rows) throws Exception {
        DataObject returnDO = new WritableDataObject();
        int size = ((Row) rows.get(0)).getPKColumns().size();
        int fetchSize = 60 / size;
        for (int index = 0; index < rows.size(); index += fetchSize) {
            int to = index + fetchSize;
            List subList = rows.subList(index, (to < rows.size()) ? to : rows.size());
            returnDO.merge(DataAccess.get(tableName, subList));
        }
        return returnDO;
    }

    /**
     * Fetches the rows of the table whose column has one of the given values.
     */
    public static DataObject fetchDataFromDBFor(String tableName, String columnName, List values) throws Exception {
        // The column's SQL type decides the array type given to the IN criteria, and values are
        // sent 100 at a time; for example, 250 values go out as 100, 100 and 50. Integral types
        // are unboxed into primitive arrays; unlisted types fall back to Object[].
        String dataType = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
        int type = QueryUtil.getJavaSQLType(dataType);
        DataObject returnDO = new WritableDataObject();
        // process in 100 rows set
        for (int index = 0; index < values.size(); index += 100) {
            int to = index + 100;
            List subList = values.subList(index, (to < values.size()) ? to : values.size());
            Object value = null;
            switch (type) {
                case Types.BIGINT:
                    value = new long[subList.size()];
                    for (int i = 0; i < subList.size(); i++) {
                        ((long[]) value)[i] = ((Long) subList.get(i)).longValue();
                    }
                    break;
                case Types.INTEGER:
                    value = new int[subList.size()];
                    for (int i = 0; i < subList.size(); i++) {
                        ((int[]) value)[i] = ((Integer) subList.get(i)).intValue();
                    }
                    break;
                case Types.CHAR:
                case Types.VARCHAR:
                    value = subList.toArray(new String[0]);
                    break;
                case Types.DATE:
                    value = subList.toArray(new Date[0]);
                    break;
                case Types.TIME:
                case Types.TIMESTAMP:
                    value = subList.toArray(new Timestamp[0]);
                    break;
                case Types.DOUBLE:
                    value = subList.toArray(new Double[0]);
                    break;
                case Types.FLOAT:
                    value = subList.toArray(new Float[0]);
                    break;
                default:
                    value = subList.toArray();
                    break;
            }
            Criteria c = new Criteria(new Column(tableName, columnName), value, QueryConstants.IN);
            returnDO.merge(DataAccess.get(tableName, c));
        }
        return returnDO;
    }

    /**
     * Write the DataObjects to the database based on the compulsary value
     * from the xmlDiffDO.
     *
     * @param data          the xml diff file
     * @param populator     Populator class which is used during o-r change
     */
    private void doUpdate(DataObject data, DoXmlChangeNotifyObject notifyObject, PrePostDOXMLChange doXmlChangeListener, ConfigurationPopulator populator) throws Exception {
        // Asks the listener first, wrapping any exception in a RuntimeException. If it agrees,
        // index entries are removed for every pending delete, and then the diff is written through
        // the populator or DataAccess.update. postInvoke runs even when preInvoke refused, and
        // then gets the unwritten data.
        try {
            boolean proceed = true;

            if (doXmlChangeListener != null) {
                try {
                    proceed = doXmlChangeListener.preInvoke(this.fileToBeUpdated, notifyObject);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            if (proceed) {
                // Index cleanup happens on a separate connection before the main update, one
                // DELETE per deleted row.
                HashMap tableVsActionInfo = ((WritableDataObject) data).getActionsFor("delete");
                if ((tableVsActionInfo != null) && (tableVsActionInfo.size() > 0)) {
                    Connection conn = null;
                    Statement statement = null;
                    try {
                        conn = RelationalAPI.getInstance().getConnection();
                        statement = conn.createStatement();
                        Iterator tableList = tableVsActionInfo.keySet().iterator();
                        while (tableList.hasNext()) {
                            String tableName = (String) tableList.next();
                            ArrayList deleteActionInfo = (ArrayList) tableVsActionInfo.get(tableName);
                            if (deleteActionInfo != null) {
                                int delListSize = deleteActionInfo.size();
                                for (int k = 0; k < delListSize; k++) {
                                    ActionInfo info = (ActionInfo) deleteActionInfo.get(k);
                                    Row currentRow = info.getValue();
                                    // This method will remove the index table entries if present.
                                    handlePIDXTables(tableName, currentRow, statement);
                                }
                            }
                        }
                    } finally {
                        // Both close calls swallow SQLException, so a close failure never hides
                        // the outcome of the deletes.
                        safeClose(conn);
                        safeClose(statement);
                    }
                }

                if (populator != null) {
                    out.log(Level.INFO, "using the populator :: [{0}]", populator.getClass().getName());
                    populator.update(data);
                } else {
                    DataAccess.update(data);
                }
            }
            out.log(Level.INFO, "commitedDO :: {0}", data);
            if (doXmlChangeListener != null) {
                try {
                    doXmlChangeListener.postInvoke(this.fileToBeUpdated, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } catch (DataAccessException e) {
            // Only DataAccessException is logged with the data and file before it is rethrown;
            // other exceptions pass through unlogged.
            out.log(Level.SEVERE, "error  while updating db with data  {0} \n of File {1} ", new Object[]{data, this.fileToBeUpdated});
            throw e;
        }
    }

    /**
     * Finds the dominant table for tableName; if a table definition named dominant + "_PIDX"
     * exists, it deletes that table's rows matching the deleted row's key values and TABLE_NAME.
     * No dominant table, or no such definition, means nothing is done.
     */
    private static void handlePIDXTables(String tableName, Row rowToBeDelete, Statement statement) throws DataAccessException, QueryConstructionException {
        String dominantTableName = null;
        String idxTableName = null;
        boolean indexed = false;
        dominantTableName = PersonalityConfigurationUtil.getDominantTable(tableName);

        if (dominantTableName != null) {
            try {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(dominantTableName + "_PIDX");
                idxTableName = (td != null) ? (dominantTableName + "_PIDX") : null;
            } catch (MetaDataException mde) {
                throw new DataAccessException(mde);
            }
        }

        indexed = (idxTableName != null);
        TableDefinition td = null;
        String keyColumnNames[] = null;
        Join joinWithDominantTable = null;
        if (indexed) {
            try {
                joinWithDominantTable = PersistenceUtil.getJoinWithDominantTable(tableName);

                out.log(Level.INFO, " joinWithDominantTable :::: {0}", joinWithDominantTable);
                // If the row is in a non dominant table.
                if (joinWithDominantTable != null) {
                    out.log(Level.INFO, " Not a Dominant Table!! {0}", new Object[]{tableName});
                    // Get the columns that are used in the join.
                    keyColumnNames = PersistenceUtil.getColumns(joinWithDominantTable, false);
                } else {
                    out.log(Level.INFO, " Is a Dominant Table!! {0}", new Object[]{tableName});
                    // get the primary key to be replaced in the pidx table as the column.
                    td = MetaDataUtil.getTableDefinitionByName(tableName);
                    List columnList = td.getPrimaryKey().getColumnList();
                    int size = columnList.size();
                    keyColumnNames = (String[]) columnList.toArray(new String[size]);
                }
                out.log(Level.INFO, "keyColumns ::: {0}", Arrays.toString(keyColumnNames));
                // construct the index row from the key values of the row to be deleted
                // and delete the matching entries from the index table.
                Row idxRow = constructIndexRow(idxTableName, rowToBeDelete, keyColumnNames);
                idxRow.set("TABLE_NAME", tableName);

                out.log(Level.INFO, " idxTableName :: {0}", idxTableName);
                // The DELETE criteria come from every value set on the index row, so its
                // positional key columns and TABLE_NAME must all match.
                String deleteSQL = RelationalAPI.getInstance().getDeleteSQL(idxTableName, QueryConstructor.formCriteria(idxRow));
                execute(statement, deleteSQL);
            } catch (MetaDataException mde) {
                // Metadata failures are wrapped with the index table name and rethrown as
                // DataAccessException.
                String mess = "Exception occured while getting the definition for the table " + idxTableName;
                out.log(Level.FINER, mess, mde);
                throw new DataAccessException(mess, mde);
            }
        } else {
            out.log(Level.INFO, "No need to handle pidx ");
        }
    }

    /**
     * Places the key values by position: for keys ["A","B"], index column 1 gets the row's A value
     * and column 2 its B value. The index table's leading columns must therefore follow the order
     * of keys.
     */
    private static Row constructIndexRow(String idxTableName, Row thisRow, String[] keys) {
        Row idxRow = new Row(idxTableName);
        int size = keys.length;
        for (int i = 0; i < size; i++) {
            Object value = thisRow.get(keys[i]);
            idxRow.set(i + 1, value);
        }
        idxRow.set("TABLE_NAME", thisRow.getTableName());
        out.log(Level.FINER, " Returning index Row {0} ", new Object[]{idxRow});
        return idxRow;
    }

    /**
     * Runs the SQL on the shared statement, turning SQLException into DataAccessException.
     */
    private static boolean execute(Statement stmt, String sql) throws DataAccessException {
        try {
            out.log(Level.INFO, "Going to execute delete sql ::: {0}", sql);
            return stmt.execute(sql);
        } catch (SQLException sqle) {
            throw new DataAccessException(sqle);
        }
    }

    /**
     * For each row marked for delete in the diff, removes the UVHValues entries that recorded its
     * generated value. Rows of UVHValues itself and of tables whose name ends in "_C" are skipped,
     * as are tables without a UVG column. Matching uses FILEID, GENVALUES equal to the row's value
     * in that column, and TABLE_ID in MICKEYLITE mode. One query runs per deleted row; nothing
     * happens when the diff has no delete actions.
     */
    public static void deleteUVHValues(DataObject xmlDiffDO, Long confFileID) throws Exception {
        HashMap deleteOperations = ((WritableDataObject) xmlDiffDO).getActionsFor("delete");
        out.log(Level.INFO, "deleteUVHValues(xmlDiffDO, confFileID) :: {0}", deleteOperations);
        if (deleteOperations != null) {
            Iterator iterator = deleteOperations.keySet().iterator();
            while (iterator.hasNext()) {
                String tName = (String) iterator.next();
                out.log(Level.INFO, "Processing the delete Operations for the table :: {0}", tName);
                Iterator actionInfos = ((List) deleteOperations.get(tName)).iterator();
                while (actionInfos.hasNext()) {
                    ActionInfo aInfo = (ActionInfo) actionInfos.next();
                    Row row = aInfo.getValue();

                    String tableName = row.getTableName();
                    if (tableName.equals("UVHValues") || tableName.endsWith("_C")) {
                        continue;
                    }
                    String columnName = UpdateManagerUtil.getUVGColumnName(tableName);
                    if (columnName != null) {
                        Criteria criteria = new Criteria(new Column("UVHValues", "FILEID"), confFileID, QueryConstants.EQUAL);
                        if (framework.equals(XML2DOUpdater.MICKEYLITE) && MetaDataUtil.getTableDefinitionByName("UVHValues").getColumnNames().contains("TABLE_ID")) {
                            criteria = criteria.and(new Criteria(new Column("UVHValues", "TABLE_ID"), SBCache.getTableID(tableName), QueryConstants.EQUAL));
                        }
                        criteria = criteria.and(new Criteria(new Column("UVHValues", "GENVALUES"), row.get(columnName), QueryConstants.EQUAL));
                        out.log(Level.INFO, "criteria :: {0}", criteria);
                        DataObject dataObject = DataAccess.get("UVHValues", criteria);
                        if (!dataObject.isEmpty()) {
                            // A null criteria marks every fetched UVHValues row for delete, and
                            // the update call then carries out the deletes.
                            dataObject.deleteRows("UVHValues", (Criteria) null);
                            out.log(Level.INFO, "Values to be deleted from UVHValues table :: {0}", dataObject);
                            UpdateManagerUtil.getPersistenceHandle().update(dataObject);
                        }
                    }

                }
            }
        }
    }

    /**
     * Single-row form of the cleanup above, with the same skips and criteria; it deletes only the
     * first matching UVHValues row, straight through the persistence handle.
     */
    private void deleteUVHValues(Row row, Long confFileID) throws Exception {
        String tableName = row.getTableName();
        if (tableName.equals("UVHValues") || tableName.endsWith("_C")) {
            return;
        }
        String columnName = UpdateManagerUtil.getUVGColumnName(tableName);
        if (columnName != null) {
            Criteria criteria = new Criteria(new Column("UVHValues", "FILEID"), confFileID, QueryConstants.EQUAL);
            if (framework.equals(XML2DOUpdater.MICKEYLITE) && MetaDataUtil.getTableDefinitionByName("UVHValues").getColumnNames().contains("TABLE_ID")) {

                criteria = criteria.and(new Criteria(new Column("UVHValues", "TABLE_ID"), SBCache.getTableID(tableName), QueryConstants.EQUAL));
            }
            criteria = criteria.and(new Criteria(new Column("UVHValues", "GENVALUES"), row.get(columnName), QueryConstants.EQUAL));
            out.log(Level.INFO, "criteria :: {0}", criteria);
            DataObject dataObject = DataAccess.get("UVHValues", criteria);
            Row uvhRow = dataObject.getRow("UVHValues");
            UpdateManagerUtil.getPersistenceHandle().delete(uvhRow);
        }
    }

    /**
     * This operation will be called only for the diff record. Don't update or
     * delete the DO with out any checking
     *
     * @param xmlDiffDO   <code>DataObject</code> that contains the diff records
     * @param cfRow       the used to manage the xmlfile changes
     */
    protected void handleDiff(DataObject xmlDiffDO, Row cfRow) throws Exception {
        // does nothing by default; subclasses may adjust the diff here
    }

    /**
     * Counts existing rows that share a unique key with the action's row; any count above zero
     * counts as a clash. Under OVER_WRITE, an insert records the clash criteria in deleteObjects
     * for its table. Under IGNORE, an update takes the database row's values, while an insert is
     * dropped from the diff.
     */
    private void checkForUnique(DataObject xmlDiff, ActionInfo action, DataObject dbDO) throws Exception {
        int operation = action.getOperation();
        Row newRow = action.getValue();
        String tableName = newRow.getTableName();
        SelectQuery query = getUniqueQuery(action);
        boolean hasUnique = false;
        if (query != null) {
            out.log(Level.INFO, " Query  to fetch non module conf file file  : {0}", RelationalAPI.getInstance().getSelectSQL(query));
            Connection conn = null;
            DataSet ds = null;
            try {
                conn = RelationalAPI.getInstance().getConnection();
                ds = RelationalAPI.getInstance().executeQuery(query, conn);
                while (ds.next()) {
                    Object value = ds.getValue(1);
                    out.log(Level.INFO, " value  :{0}", value);
                    // The query selects only COUNT(*), so column 1 holds the number of clashing
                    // rows.
                    if (((Number) value).intValue() > 0) {
                        hasUnique = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally { //cleanup
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            if (hasUnique) {
                if (getOperationPreference() == OVER_WRITE) {
                    //Get unique constraint and delete the old row if exists. Add the new row
                    if (operation == ActionInfo.INSERT) {
                        // Add to delete List
                        out.log(Level.INFO, " criteria to delete  : {0}", query.getCriteria());
                        List deleteList = (List) deleteObjects.get(tableName);
                        if (deleteList == null) {
                            deleteList = new ArrayList();
                        }
                        deleteList.add(query.getCriteria());
                        deleteObjects.put(tableName, deleteList);
                    }
                } else if (getOperationPreference() == IGNORE) {
                    if (operation == ActionInfo.UPDATE) {
                        Row dbRow = dbDO.getRow(tableName, newRow);
                        updateRow(newRow, dbRow);
                        out.log(Level.INFO, " Ignoring changes setting db row  : {0}", dbRow);
                    } else if (operation == ActionInfo.INSERT) {
                        out.log(Level.INFO, " Ignore : deleting changed row  : {0}", newRow);
                        xmlDiff.deleteRow(newRow);
                    }
                }
            }
        }
    }

    /**
     * Copies every column of source into target; columns that source lacks keep their values in
     * target.
     */
    private void updateRow(Row target, Row source) throws Exception {

        List columns = source.getColumns();
        Iterator iterator = columns.iterator();
        while (iterator.hasNext()) {
            String cName = (String) iterator.next();
            Object value = source.get(cName);
            target.set(cName, value);
        }
    }

    /**
     * Builds a COUNT(*) query whose criteria OR together one AND-group per unique key; for unique
     * keys (A,B) and (C), that is (A=a AND B=b) OR (C=c). For updates, the whole expression is
     * also ANDed with the primary key not-equal criteria so the row does not match itself. Returns
     * null when the table has no unique keys.
     */
    private SelectQuery getUniqueQuery(ActionInfo action) throws Exception {
        int operation = action.getOperation();
        Row newRow = action.getValue();
        String tableName = newRow.getTableName();
        // get tabledefinition
        TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
        // Get tab uks
        List ukKeys = tabDef.getUniqueKeys();
        if (ukKeys != null) {
            //Has unique keys
            //Create criteria for all UK's
            Iterator iterator = ukKeys.iterator();
            Criteria criteria = null;
            while (iterator.hasNext()) {
                UniqueKeyDefinition ukDef = (UniqueKeyDefinition) iterator.next();
                List columns = ukDef.getColumns();
                Iterator colNameIterator = columns.iterator();
                Criteria rowCriteria = null;
                while (colNameIterator.hasNext()) {
                    String colName = (String) colNameIterator.next();
                    Object value = newRow.get(colName);
                    Criteria tempCriteria = new Criteria(new Column(tableName, colName), value, QueryConstants.EQUAL);
                    rowCriteria = (rowCriteria == null) ? tempCriteria : rowCriteria.and(tempCriteria);
                }
                criteria = (criteria == null) ? rowCriteria : criteria.or(rowCriteria);
            }
            if (criteria != null) {
                if (operation == ActionInfo.UPDATE) {//Exclude the same row
                    Criteria pkCrit = getPKCriteria(newRow, false);
                    criteria = criteria.and(pkCrit);
                }
                SelectQuery query = new SelectQueryImpl(new Table(tableName));
                query.addSelectColumn(new Column(null, "*").count());
                query.setCriteria(criteria);
                return query;
            }
        }
        return null;
    }

    /**
     * ANDs one criteria per primary key column, using EQUAL or NOT_EQUAL as the flag says; for a
     * key (X,Y) and equal=true, that is X=x AND Y=y.
     */
    private Criteria getPKCriteria(Row row, boolean equal) throws Exception {
        String tableName = row.getTableName();
        TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
        PrimaryKeyDefinition pkDef = tabDef.getPrimaryKey();
        List columnNameList = pkDef.getColumnList();
        Iterator colNameIterator = columnNameList.iterator();
        Criteria rowCriteria = null;
        int comparator = equal ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL;
        while (colNameIterator.hasNext()) {
            String colName = (String) colNameIterator.next();
            Object value = row.get(colName);
            Criteria tempCriteria = new Criteria(new Column(tableName, colName), value, comparator);
            rowCriteria = (rowCriteria == null) ? tempCriteria : rowCriteria.and(tempCriteria);
        }
        return rowCriteria;
    }

    /**
     * For each table in either the existing version or the diff, selects the database rows whose
     * keys appear in the existing version or among inserted diff rows, and appends them all into
     * one DataObject. Tables with no such keys are not queried.
     */
    private DataObject getDBDO(DataObject existingXMLDO, DataObject xmlDiffDO) throws Exception {
        DataObject dbDO = DataAccess.constructDataObject();
        HashSet tables = new HashSet(existingXMLDO.getTableNames());
        tables.addAll(xmlDiffDO.getTableNames());

        Criteria diffCriteria;
        Criteria criteria;
        for (Iterator iterator = tables.iterator(); iterator.hasNext(); ) {
            String tableName = (String) iterator.next();
            criteria = getPKCriteria(existingXMLDO, xmlDiffDO, tableName);
            diffCriteria = getPKCriteriaForDiff(xmlDiffDO, tableName);
            if (diffCriteria != null) {
                criteria = (criteria == null) ? diffCriteria : criteria.or(diffCriteria);
            }

            if (criteria != null) {
                SelectQuery query = new SelectQueryImpl(new Table(tableName));
                query.addSelectColumn(new Column(null, "*"));
                query.setCriteria(criteria);
                out.log(Level.INFO, "EXECuted SQL in getDBDO fori table {0} is {1}", new Object[]{tableName, RelationalAPI.getInstance().getSelectSQL(query)});
                DataObject tempDO = DataAccess.get(query);
                dbDO.append(tempDO);
            }
        }
        return dbDO;
    }

    /**
     * Splits a table's values for one column into IN clauses of at most maxLimit values each,
     * joined with OR. The limit comes from the maxLimitForInCriteria property, and a non-positive
     * value falls back to 500. For example, 1200 rows with a limit of 500 give ceil(2.4) = 3
     * clauses of 500, 500 and 200. A table with no rows yields null.
     */
    private Criteria getMinimalCriteria(DataObject data, String tableName, Column column) throws Exception {
        Criteria criteria = null;
        String colName = column.getColumnName();
        Iterator rowIterator = data.getRows(tableName);
        int defaultMaxLimit = 500;
        int maxLimit = Integer.parseInt(System.getProperty("maxLimitForInCriteria", defaultMaxLimit + ""));
        if (maxLimit <= 0) {
            // As the maxLimit shd not be a negative value considering default value that will be maximum applied value.
            maxLimit = defaultMaxLimit;
        }
        int noOfRows = data.size(tableName);
        int noOfLoops = (int) StrictMath.ceil(((double) noOfRows) / maxLimit);
        for (int i = 0; i < noOfLoops; i++) {
            // index starts at 1 and the loop runs while it stays at or below maxLimit, so each
            // clause takes exactly maxLimit values until the rows run out.
            int index = 1;
            List valueList = new ArrayList();
            while ((index <= maxLimit) && rowIterator.hasNext()) {
                index++;
                Row row = (Row) rowIterator.next();
                valueList.add(row.get(colName));
            }
            Object[] value = valueList.toArray();
            Criteria inCriteria = new Criteria(column, value, QueryConstants.IN);
            criteria = (criteria == null) ? inCriteria : criteria.or(inCriteria);
        }
        return criteria;
    }

    /**
     * Returns null when the table is absent from data. A single-column key uses the chunked IN
     * criteria over every row. A composite key ORs an AND of the key columns for each row, but
     * only for rows that diffDO.findRow can locate.
     */
    private Criteria getPKCriteria(DataObject data, DataObject diffDO, String tableName) throws Exception {
        Criteria criteria = null;
        if (!data.containsTable(tableName)) {
            return null;
        }
        TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
        PrimaryKeyDefinition pkDef = tabDef.getPrimaryKey();
        List columnNameList = pkDef.getColumnList();
        boolean singleColumnAsPk = columnNameList.size() == 1;
        Iterator colNameIterator;
        Map columnMap = new HashMap();

        for (colNameIterator = columnNameList.iterator(); colNameIterator.hasNext(); ) {
            String colName = (String) colNameIterator.next();
            columnMap.put(colName, new Column(tableName, colName));
        }

        if (singleColumnAsPk) {
            String colName = (String) columnNameList.get(0);
            criteria = getMinimalCriteria(data, tableName, (Column) columnMap.get(colName));
        } else {
            for (Iterator rowIterator = data.getRows(tableName); rowIterator.hasNext(); ) {
                Row row = (Row) rowIterator.next();
                if (diffDO.findRow(row) == null) {
                    continue;
                }
                colNameIterator = columnNameList.iterator();
                Criteria rowCriteria = null;
                while (colNameIterator.hasNext()) {
                    String colName = (String) colNameIterator.next();
                    Object value = row.get(colName);
                    Criteria tempCriteria = new Criteria((Column) columnMap.get(colName), value, QueryConstants.EQUAL);
                    rowCriteria = (rowCriteria == null) ? tempCriteria : rowCriteria.and(tempCriteria);
                }
                criteria = (criteria == null) ? rowCriteria : criteria.or(rowCriteria);
            }
        }
        return criteria;
    }

    /**
     * ORs the full primary key criteria of every INSERT action on the named table; updates and
     * deletes are ignored, and null is returned when no insert is found.
     */
    private Criteria getPKCriteriaForDiff(DataObject diffDO, String bTabName) throws Exception {
        Criteria criteria = null;
        List operations = diffDO.getOperations();
        Iterator opIterator = operations.iterator();
        while (opIterator.hasNext()) {
            ActionInfo action = (ActionInfo) opIterator.next();
            int operation = action.getOperation();
            Row newRow = action.getValue();
            // Consider only added rows
            if (operation != ActionInfo.INSERT) {
                continue;
            }
            String tableName = newRow.getTableName();
            if (!bTabName.equals(tableName)) {
                continue;
            }
            TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
            PrimaryKeyDefinition pkDef = tabDef.getPrimaryKey();
            List columnNameList = pkDef.getColumnList();
            Iterator colNameIterator = columnNameList.iterator();
            Criteria rowCriteria = null;
            while (colNameIterator.hasNext()) {
                String colName = (String) colNameIterator.next();
                Object value = newRow.get(colName);
                Criteria tempCriteria = new Criteria(new Column(tableName, colName), value, QueryConstants.EQUAL);
                rowCriteria = (rowCriteria == null) ? tempCriteria : rowCriteria.and(tempCriteria);
            }
            criteria = (criteria == null) ? rowCriteria : criteria.or(rowCriteria);
        }
        return criteria;
    }

    /**
     * Reverts the database changes of the given file. Returns false when the
     * file is inside a jar or the revert fails.
     */
    public boolean revertChanges(String fileToBeUpdated, String backupdir, PrePostDOXMLChange doXmlChangeListener, ConfigurationPopulator populator) {
        // Mirrors updateChanges with add and remove swapped. When no backup copy exists, REMOVED
        // means the file's rows are added back; otherwise they are removed. A present backup leads
        // to a diff, where the UpdateOperation property decides which file counts as new. Any
        // exception is printed and turned into false.
        try {

            if (!SEPARATOR.equals("/")) {
                fileToBeUpdated = fileToBeUpdated.replace(SEPARATOR, "/");
            }
            out.log(Level.INFO, "revertChanges :: {0}", fileToBeUpdated);

            opPreference = getPreference(fileToBeUpdated);
            out.log(Level.INFO, "getPreference return value :: {0}", opPreference);

            action = getAction(fileToBeUpdated);
            out.log(Level.INFO, "getAction return value :: {0}", action);

            init(fileToBeUpdated, backupdir);

            // Jar entries are not reverted; false is returned without touching the database.
            if (isJarFile) {
                return false;
            }

            String fileLocation = fileToBeUpdated;

            File oldFile = new File(System.getProperty("server.dir") + "/" + System.getProperty("backUpDir") + "/" + fileToBeUpdated);

            if (!oldFile.exists()) {
                if (action == REMOVED) {
                    return addXml(fileToBeUpdated, doXmlChangeListener, populator);
                }
                return removeXml(fileToBeUpdated, doXmlChangeListener);
            }
            diffXml(fileLocation, doXmlChangeListener, populator);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Parses the current file with its stored pattern values, clones it and clears the clone's
     * operations. Each parsed row is then marked for delete in the clone, walking the tables in
     * reverse PersistenceUtil.sortTables order. A listener veto returns false. Otherwise the
     * deletes are written, postInvoke runs, and ConfFile rows whose URL ends in the path are
     * deleted last.
     */
    public boolean removeXml(String fileToBeUpdated, PrePostDOXMLChange doXmlChangeListener) throws Exception {
        HashMap patternVsValue = getPatternValues(fileToBeUpdated);
        DataObject data = Xml2DoConverter.transform(new File(new File(System.getProperty("server.dir") + "/" + fileToBeUpdated).getAbsolutePath()).toURL(), true, patternVsValue);
        // The clone starts with no pending operations, so the update below carries only the
        // deletes added in the loop.
        DataObject newDO = (DataObject) data.clone();
        ((WritableDataObject) newDO).clearOperations();

        /*
         * start with the last table
         */
        List tableNames = PersistenceUtil.sortTables(newDO.getTableNames());
        for (int i = tableNames.size() - 1; i >= 0; i--) {
            String tableName = (String) tableNames.get(i);
            for (Iterator iterator = data.getRows(tableName); iterator.hasNext(); ) {
                newDO.deleteRow((Row) iterator.next());
            }
        }

        DoXmlChangeNotifyObject notifyObj = new DoXmlChangeNotifyObject();
        notifyObj.setExistingXMLDO(data);
        notifyObj.setLatestXMLDO(null);
        notifyObj.setXMLDiffDO(newDO);

        if (doXmlChangeListener != null) {
            boolean proceed = doXmlChangeListener.preInvoke(fileToBeUpdated, notifyObj);
            if (!proceed) {
                return false;
            }
        }

        newDO = notifyObj.getXMLDiffDO();

        out.log(Level.INFO, "xmlDiffDO :: {0} ", newDO);

        // ConfFile rows are deleted only after the file's data rows have been written, and only
        // when no exception occurred.
        DataObject commitedDO = UpdateManagerUtil.getPersistenceHandle().update(newDO);
        if (doXmlChangeListener != null) {
            doXmlChangeListener.postInvoke(fileToBeUpdated, commitedDO);
        }
        UpdateManagerUtil.getPersistenceHandle().delete(new Criteria(new Column("ConfFile", "URL"), "*" + fileToBeUpdated, QueryConstants.LIKE));
        return true;
    }

    /**
     * Gets the action for the given file. The default implementation always
     * returns <code>MODIFIED</code>.
     *
     * @param fileToBeUpdated <code>String</code>fully qualified name of the orm xml file.
     * @return int  <code>ADDED</code> or <code>MODIFIED</code> or <code>REMOVED</code>
     */
    public int getAction(String fileToBeUpdated) {
        // Subclasses can override this per file; the diff path needs a value other than -1.
        out.log(Level.INFO, "Returning default action MODIFIED");
        return MODIFIED;
    }

    /**
     * Gets the ITE decision preference.
     *
     * @param fileToBeUpdated <code>String</code>fully qualified name of the orm xml file.
     * @return int
     */
    public int getPreference(String fileToBeUpdated) {
        out.log(Level.INFO, "Returning default preference");
        // The per-file default comes from UpdateManagerUtil; the diff path needs it to be
        // something other than -1.
        return UpdateManagerUtil.getDefaultDoPreference(fileToBeUpdated);
    }

    /**
     * Gets the Corresponding Populator .
     *
     * @return the populator class name
     */
    public String getPopulator(String fileToBeUpdated) {
        out.log(Level.INFO, "Returning default Populator [null]");
        // Delegates to UpdateManagerUtil for the populator class name configured for this file.
        return UpdateManagerUtil.getPopulator(fileToBeUpdated);
    }

    /**
     * Closes the <code>Statement</code> object quietly.
     *
     * @param stmt the statement to be closed.
     */
    private static void safeClose(Statement stmt) {
        // A null statement is ignored, and SQLException from close is swallowed.
        if (stmt == null) {
            return;
        }
        try {
            stmt.close();
        } catch (SQLException sqle) {
            //safe to ignore.
        }
    }

    /**
     * Closes the Connection object quietly.
     */
    private static void safeClose(Connection conn) {
        // A null connection is ignored, and SQLException from close is swallowed.
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } catch (SQLException sqle) {
            //safe to ignore
        }
    }
}
