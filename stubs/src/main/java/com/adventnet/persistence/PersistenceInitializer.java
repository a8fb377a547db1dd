// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the persistence on the database of &lt;conf&gt;/database_params.conf
 * and loads modules into it.
 */
public class PersistenceInitializer {

    private static final Logger OUT = Logger.getLogger(PersistenceInitializer.class.getName());

    public static boolean COLD_START = true;

    private static Properties dbParams = new Properties();

    private PersistenceInitializer() {
    }

    /**
     * Reads database_params.conf of the conf folder and checks that the database answers.
     */
    public static void initializeDB(String confDir) throws Exception {
        File file = new File(confDir, "database_params.conf");
        Properties props = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        RelationalAPI.getInstance().closeAllConnections();
        dbParams = props;
        OUT.log(Level.INFO, "Initializing the database {0} at {1}", new Object[]{props.getProperty("DBName"), props.getProperty("url")});
        Connection c = RelationalAPI.getInstance().getConnection();
        c.close();
    }

    public static String getConfigurationValue(String key) {
        return dbParams.getProperty(key);
    }

    public static Properties getDefaultDBProps() {
        Properties props = new Properties();
        String[] keys = {"url", "username", "password"};
        for (int i = 0; i < keys.length; i++) {
            if (dbParams.getProperty(keys[i]) != null) {
                props.setProperty(keys[i], dbParams.getProperty(keys[i]));
            }
        }
        return props;
    }

    public static boolean isMDS() {
        return "true".equalsIgnoreCase(dbParams.getProperty("MDS"));
    }

    /**
     * Closes the connections to the database (the server itself runs on).
     */
    public static void stopDB() throws Exception {
        RelationalAPI.getInstance().closeAllConnections();
    }

    /**
     * Registers the Persistence bean, backed by DataAccess.
     */
    public static void loadBeans(String confDir) throws Exception {
        OUT.log(Level.INFO, "Registering the Persistence bean for {0}", confDir);
        BeanUtil.register("Persistence", new Persistence() {
            public DataObject add(DataObject dataObject) throws DataAccessException {
                return DataAccess.add(dataObject);
            }

            public DataObject update(DataObject dataObject) throws DataAccessException {
                return DataAccess.update(dataObject);
            }

            public void delete(Row row) throws DataAccessException {
                DataObject dobj = new WritableDataObject();
                dobj.deleteRow(row);
                DataAccess.update(dobj);
            }

            public void delete(Criteria criteria) throws DataAccessException {
                DataAccess.delete(criteria);
            }
        });
    }

    private static DataDictionary getDataDictionary(String confDir) throws Exception {
        File ddFiles = new File(confDir, "dd-files.xml");
        URL url = (ddFiles.exists() ? ddFiles : new File(confDir, "data-dictionary.xml")).toURI().toURL();
        return DataModelUpdateUtil.getDataDictionary(url);
    }

    /**
     * Creates the tables of the module's dictionary (in the conf folder) in the database.
     */
    public static void loadDBSchema(String confDir) throws Exception {
        DataDictionary dd = getDataDictionary(confDir);
        MetaDataUtil.addDataDictionaryConfiguration(dd);
        DataAccess.createTables(dd.getName());
    }

    /**
     * Records the module's dictionary in the meta tables and the metadata cache.
     */
    public static void loadDD(String moduleName, String confDir) throws Exception {
        DataDictionary dd = getDataDictionary(confDir);
        if (!dd.getName().equals(moduleName)) {
            throw new DataAccessException("The dictionary in " + confDir + " is of " + dd.getName() + ", not of " + moduleName);
        }
        MetaDataUtil.addDataDictionaryConfiguration(dd);
        DataAccess.addDataDictionary(dd);
    }

    public static void loadDVHConf(String confDir) throws Exception {
        File file = new File(confDir, "dynamic-value-handlers.xml");
        if (file.exists()) {
            new DynamicValueHandlerRepositry().parse(file.toURI().toURL());
        }
    }

    /**
     * Adds the rows of the module's personality-configuration.xml (in the folder), when it has one.
     */
    public static void loadPersonality(String moduleName, String dir) throws Exception {
        File file = new File(dir, "personality-configuration.xml");
        if (file.exists()) {
            PersistenceUtil.populate(file);
        }
        PersonalityConfigurationUtil.initializePersonalityConfiguration(moduleName, null);
    }
}
