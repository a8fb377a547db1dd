package com.adventnet.test;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.firebirdsql.management.FBManager;

/**
 * Test databases: a MariaDB database (or a Firebird file) with the settings file of a product
 * home, set up the way the product had it (meta tables and Persistence tables).
 */
public final class TestDB {

    /**
     * Both servers must already be running locally on their default ports; MariaDB is always
     * reached as root with an empty password.
     */
    public static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";
    public static final String FIREBIRD = "jdbc:firebirdsql://127.0.0.1:3050/";

    private TestDB() {
    }

    /** Makes a new empty MariaDB database and writes home/conf/database_params.conf for it. */
    public static File mariaDB(File home, String name) throws Exception {
        // Dropping first makes every call start from an empty database. The name goes into the SQL
        // unquoted, so it has to be a plain identifier.
        sql(MARIADB, "DROP DATABASE IF EXISTS " + name, "CREATE DATABASE " + name);
        return writeConf(home, "mysql", MARIADB + name, "root", "");
    }

    /** Makes a new Firebird database file and writes home/conf/database_params.conf for it. */
    public static File firebirdDB(File home, File file) throws Exception {
        file.getParentFile().mkdirs();
        FBManager manager = new FBManager();
        manager.setServer("127.0.0.1");
        manager.setPort(3050);
        manager.setDefaultCharacterSet("UTF8");
        manager.start();
        // These are the same credentials written into the conf file below.
        manager.createDatabase(file.getPath(), "SYSDBA", "masterkey");
        manager.stop();
        return writeConf(home, "firebird", FIREBIRD + file.getPath(), "SYSDBA", "masterkey");
    }

    public static void dropMariaDB(String name) throws SQLException {
        sql(MARIADB, "DROP DATABASE IF EXISTS " + name);
    }

    public static File writeConf(File home, String dbName, String url, String user, String password) throws IOException {
        File conf = new File(home, "conf");
        conf.mkdirs();
        // Any existing database_params.conf is overwritten.
        FileWriter w = new FileWriter(new File(conf, "database_params.conf"));
        w.write("DBName=" + dbName + "\nurl=" + url + "\nusername=" + user + "\npassword=" + password
                + "\nStartDBServer=false\nECTag=tagkey\nMDS=false\n");
        w.close();
        // Returns the conf folder, which bootstrap and the callers use as the settings folder.
        return conf;
    }

    /** Runs statements on a MariaDB URL as root. */
    public static void sql(String url, String... statements) throws SQLException {
        // Always root with an empty password, whatever the URL.
        Connection c = DriverManager.getConnection(url, "root", "");
        try {
            Statement s = c.createStatement();
            for (String statement : statements) {
                // Statements run in order; the first one that fails stops the rest, and the
                // connection is still closed.
                s.execute(statement);
            }
            s.close();
        } finally {
            c.close();
        }
    }

    /** The rows of a query, each as a list of its values. */
    public static List<List<Object>> query(String url, String user, String password, String sql) throws SQLException {
        Connection c = DriverManager.getConnection(url, user, password);
        try {
            Statement s = c.createStatement();
            ResultSet rs = s.executeQuery(sql);
            List<List<Object>> rows = new ArrayList<List<Object>>();
            while (rs.next()) {
                List<Object> row = new ArrayList<Object>();
                // JDBC column indexes start at 1.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
            // All rows are copied into lists before the connection closes, so the result stays
            // usable afterwards.
            s.close();
            return rows;
        } finally {
            c.close();
        }
    }

    /**
     * Initializes the persistence on the conf folder's database and creates the meta tables and
     * the Persistence tables, with their dictionaries in the meta tables and their value handlers.
     */
    public static void bootstrap(File conf) throws Exception {
        // Persistence has to be initialized on this database before any table can be created.
        PersistenceInitializer.initializeDB(conf.getPath());
        DataDictionary meta = MetaDataAccess.loadDataDictionary(DataDictionary.class.getResource("conf/meta-dd.xml"), false);
        DataDictionary persistence = MetaDataAccess.loadDataDictionary(DataDictionary.class.getResource("conf/data-dictionary.xml"), false);
        DataAccess.createTables(meta.getName());
        DataAccess.createTables(persistence.getName());
        new DynamicValueHandlerRepositry().parse(DataDictionary.class.getResource("conf/dynamic-value-handlers.xml"));
        // Dictionary rows are added only after the tables of both dictionaries exist; the cache is
        // then updated with the rows that were added.
        for (DataDictionary dd : new DataDictionary[]{meta, persistence}) {
            DataObject rows = SchemaBrowserUtil.getDOForDataDictionary(dd);
            DataAccess.add(rows);
            MetaDataUtil.updateCache(rows);
        }
    }
}
