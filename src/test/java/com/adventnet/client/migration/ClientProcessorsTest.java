/*
 * Builds, in a temporary home, a Firebird database shaped like the product before the pack, then
 * runs the update manager through UMRunner with the client pre- and post-processor and checks the
 * database catalog, the meta tables and the exported XML. The setup removes five meta columns from
 * every table, cuts some text columns by 50, drops two tables and Menu's ICON column, seeds rows,
 * then stops the database so each run starts with it closed. run adds the patch version and
 * context arguments and checks the exit code printed in the output. query, columns and counts read
 * the file over JDBC. The success cases expect 1, and a missing table or a missing backup folder
 * expects 9.
 */
package com.adventnet.client.migration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.test.TestDB;
import com.adventnet.test.UMRunner;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client modules carried across the persistence upgrade on a Firebird database.
 */
class ClientProcessorsTest {

    /**
     * The pre-processor class given to -class in the install and revert runs.
     */
    private static final String PRE = "com.adventnet.client.migration.ClientPreProcessor";
    /**
     * Each entry is Table.COLUMN with a space on both sides, so contains(" T.C ") only matches
     * whole entries: " ColumnDetails.NAME_COLUMN " matches, but " ColumnDetails.NAME " would not.
     */
    private static final String SMALLER = " ColumnDetails.COLUMN_NAME ColumnDetails.GENERATOR_NAME ColumnDetails.NAME_COLUMN"
            + " ColumnDetails.DEFAULT_VALUE ColumnDetails.DISPLAY_NAME AllowedValues.VALUE DataSource.DSNAME ";
    /**
     * %1$s is filled twice with the same quoted table list, and %% yields the LIKE pattern
     * 'Client%'. Selecting from the one-row RDB$DATABASE gives exactly one row of five counts:
     * catalog tables among the list, TableDetails rows among it, Client applications,
     * DominantTableConfig rows and ConfFile rows.
     */
    private static final String COUNTS = "SELECT (SELECT COUNT(*) FROM RDB$RELATIONS WHERE RDB$RELATION_NAME IN (%1$s)),"
            + " (SELECT COUNT(*) FROM \"TableDetails\" WHERE TABLE_NAME IN (%1$s)), (SELECT COUNT(*) FROM \"SB_Applications\" WHERE APPL_NAME LIKE 'Client%%'),"
            + " (SELECT COUNT(*) FROM \"DominantTableConfig\"), (SELECT COUNT(*) FROM \"ConfFile\") FROM RDB$DATABASE";

    @TempDir
    File home;

    private File db;
    private String url;

    /** The database as the product had it before the pack: old meta tables, the client modules with rows. */
    @BeforeEach
    void databaseBeforeThePack() throws Exception {
        // The pre-install is expected to back this file up as patch/OPUTILSDB.FDB under the same
        // home.
        db = new File(home, "firebird/OPUTILSDB.FDB");
        // The backup folder starts empty; the last test deletes it to make the runs fail.
        new File(home, "patch").mkdirs();
        File conf = TestDB.firebirdDB(home, db);
        url = TestDB.FIREBIRD + db.getPath();
        // Setting server.dir to the home makes conf/, patch/ and client-data.xml resolve inside
        // the temporary folder.
        System.setProperty("server.dir", home.getPath());
        PersistenceInitializer.initializeDB(conf.getPath());
        new DynamicValueHandlerRepositry().parse(DataDictionary.class.getResource("conf/dynamic-value-handlers.xml"));
        DataDictionary[] dds = new DataDictionary[2];
        for (int i = 0; i < 2; i++) {
            // Index 0 holds the meta dictionary and index 1 the data dictionary, and both get the
            // same cuts below before their tables are created.
            dds[i] = MetaDataAccess.parseDataDictionary(DataDictionary.class.getResource(i == 0 ? "conf/meta-dd.xml" : "conf/data-dictionary.xml"));
            // With the two join tables left out, the baseline count shows 3 of the 5 listed
            // tables, and the post-install brings it to 5.
            dds[i].removeTableDefinition("JoinRelCriteria");
            dds[i].removeTableDefinition("JoinCriteria");
            for (Object t : dds[i].getTableDefinitions()) {
                TableDefinition td = (TableDefinition) t;
                for (String c : new String[]{"CREATETABLE", "SQL_TYPE", "VALUE_DATATYPE", "ISACTIVE", "ISPOPULATED"}) {
                    // These columns are taken off every table; the pre-install is expected to put
                    // them back, for example CREATETABLE as the last column of TableDetails.
                    td.removeColumnDefinition(c);
                }
                for (Object c : td.getColumnList()) {
                    ColumnDefinition cd = (ColumnDefinition) c;
                    if (SMALLER.contains(" " + td.getTableName() + "." + cd.getColumnName() + " ")) {
                        // Each listed column is created 50 characters narrower than the dictionary
                        // gives it; the pre-install assertions then check the widths it restores,
                        // such as 180 for AllowedValues.VALUE.
                        cd.setMaxLength(cd.getMaxLength() - 50);
                    }
                }
            }
            MetaDataUtil.addDataDictionaryConfiguration(dds[i]);
            // createTables looks the dictionary up by name, so its configuration is registered
            // first.
            DataAccess.createTables(dds[i].getName());
        }
        // Removing three DATA_TYPE allowed values before the meta rows are written leaves them out
        // of AllowedValues; the pre-install is expected to add CLOB, NCHAR and TINYINT back.
        dds[0].getTableDefinitionByName("ColumnDetails").getColumnDefinitionByName("DATA_TYPE").getAllowedValues().getValueList()
                .removeAll(Arrays.asList("NCHAR", "CLOB", "TINYINT"));
        DataAccess.addDataDictionary(dds[0]);
        DataAccess.addDataDictionary(dds[1]);
        for (String module : new String[]{"ClientFramework", "ClientComponents"}) {
            File dir = new File(home, "conf/" + module);
            dir.mkdirs();
            // Each module's resource folder is copied into conf/<module>, where the personalities
            // are later loaded from.
            for (File f : new File(getClass().getResource("/client/" + module).toURI()).listFiles()) {
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
            }
            DataDictionary dd = PersistenceUtil.getDataDictionary(new File(dir, "data-dictionary.xml").toURI().toURL());
            // Only one module defines Menu, hence the null check; dropping ICON gives the
            // post-install a column to add.
            if (dd.getTableDefinitionByName("Menu") != null) {
                dd.getTableDefinitionByName("Menu").removeColumnDefinition("ICON");
            }
            MetaDataUtil.addDataDictionaryConfiguration(dd);
            DataAccess.createTables(module);
            DataAccess.addDataDictionary(dd);
        }
        for (String sql : new String[]{"INSERT INTO \"DataSource\" VALUES (1, 'default')", "INSERT INTO \"Module\" VALUES (1, 1, 'Persistence')",
            "INSERT INTO \"Module\" VALUES (2, 2, 'ClientFramework')",
            "INSERT INTO \"Module\" VALUES (3, 3, 'ClientComponents')", "INSERT INTO \"Menu\" VALUES (1, 'main')", "INSERT INTO \"Menu\" VALUES (2, 'tools')",
            "INSERT INTO \"MenuItem\" VALUES (1, 1)", "INSERT INTO \"MenuItem\" VALUES (2, 2)", "INSERT INTO \"ViewConfig\" VALUES (1, 2, x'001AFF')"}) {
            RelationalAPI.getInstance().execute(sql);
        }
        PersistenceInitializer.loadPersonality("ClientFramework", new File(home, "conf/ClientFramework").getPath());
        PersistenceInitializer.loadPersonality("ClientComponents", new File(home, "conf/ClientComponents").getPath());
        // The database is closed before any run, and the tests read the file's bytes as their
        // baseline.
        PersistenceInitializer.stopDB();
    }

    private void run(int expected, String... args) throws Exception {
        // Two slots are added after the caller's arguments: run(1, "-option", "i", "-class", PRE)
        // becomes six arguments ending in patchversion=SP1 and context=Client.
        String[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = "patchversion=SP1";
        all[args.length + 1] = "context=Client";
        UMRunner.Result r = UMRunner.run(home, all);
        // The runner's text is used as the failure message, so a wrong exit code shows the full
        // output.
        assertTrue(r.output.contains(" returned " + expected), r.toString());
    }

    private String query(String sql) throws Exception {
        // Rows come back as nested lists, so a one-row result prints like [[3, 3, 2, 2, 2]].
        return TestDB.query(url + "?charSet=UTF-8", "SYSDBA", "masterkey", sql).toString();
    }

    private String columns(String table) throws Exception {
        // Firebird pads catalog names, hence TRIM; the character length is null for non-text
        // columns, and the rows follow column position.
        return query("SELECT TRIM(r.RDB$FIELD_NAME), f.RDB$CHARACTER_LENGTH FROM RDB$RELATION_FIELDS r JOIN RDB$FIELDS f ON f.RDB$FIELD_NAME = r.RDB$FIELD_SOURCE"
                + " WHERE r.RDB$RELATION_NAME = '" + table + "' ORDER BY r.RDB$FIELD_POSITION");
    }

    private String counts() throws Exception {
        return query(String.format(COUNTS, "'Menu', 'MenuItem', 'ViewConfig', 'JoinCriteria', 'JoinRelCriteria'"));
    }

    @Test
    void preInstallThenPostInstall() throws Exception {
        // Baseline: 3 client tables, 3 TableDetails rows, 2 Client applications, 2 dominant tables
        // and 2 conf files.
        assertEquals("[[3, 3, 2, 2, 2]]", counts());
        byte[] before = Files.readAllBytes(db.toPath());

        run(1, "-option", "i", "-class", PRE);

        // The backup must be byte-identical to the database file as it was before the pre-install.
        assertArrayEquals(before, Files.readAllBytes(new File(home, "patch/OPUTILSDB.FDB").toPath()));
        assertEquals("[[TABLE_ID, null], [APPL_ID, null], [TABLE_NAME, 100], [DISPLAY_NAME, 150], [DESCRIPTION, 255], [TABLE_ORDER, null], [CREATETABLE, null]]",
                columns("TableDetails"));
        assertEquals("[[COLUMN_ID, null], [TABLE_ID, null], [COLUMN_NAME, 150], [DATA_TYPE, 50], [ISNULLABLE, null], [ISUNIQUE, null], [DEFAULT_VALUE, 255],"
                + " [DISPLAY_NAME, 150], [DESCRIPTION, 255], [NAME_COLUMN, 150], [MAX_SIZE, null], [GENERATOR_NAME, 250], [SQL_TYPE, null]]", columns("ColumnDetails"));
        assertEquals("[[COLUMN_ID, null], [VALUE, 180]]", columns("AllowedValues"));
        assertEquals("[[DATASOURCE_ID, null], [DSNAME, 100], [ISACTIVE, null]]", columns("DataSource"));
        assertEquals("[[default, 1]]", query("SELECT DSNAME, ISACTIVE FROM \"DataSource\""));
        assertEquals("[[CRITERIA_ID, null], [COMPARATOR, null], [VALUE, 255], [VALUE_DATATYPE, 30]]", columns("RelationalCriteria"));
        assertEquals("[[MODULE_ID, null], [MODULEORDER, null], [MODULENAME, 100], [ISPOPULATED, null]]", columns("Module"));
        // The meta rows must match the restored columns: the widened sizes, and SQL_TYPE set for
        // the five columns put back.
        assertEquals("[[ColumnDetails, COLUMN_NAME, 150, null], [ColumnDetails, DEFAULT_VALUE, 255, null], [ColumnDetails, DISPLAY_NAME, 150, null],"
                + " [ColumnDetails, NAME_COLUMN, 150, null], [ColumnDetails, GENERATOR_NAME, 250, null], [AllowedValues, VALUE, 180, null],"
                + " [TableDetails, CREATETABLE, null, 16], [ColumnDetails, SQL_TYPE, null, 4], [RelationalCriteria, VALUE_DATATYPE, 30, 12],"
                + " [DataSource, ISACTIVE, 0, 16], [Module, ISPOPULATED, 0, 16]]",
                query("SELECT t.TABLE_NAME, c.COLUMN_NAME, c.MAX_SIZE, c.SQL_TYPE FROM \"ColumnDetails\" c JOIN \"TableDetails\" t ON t.TABLE_ID = c.TABLE_ID"
                + " WHERE (t.TABLE_NAME IN ('ColumnDetails', 'AllowedValues') AND c.MAX_SIZE IN (150, 180, 250, 255) AND c.COLUMN_NAME <> 'DESCRIPTION')"
                + " OR c.COLUMN_NAME IN ('CREATETABLE', 'SQL_TYPE', 'VALUE_DATATYPE', 'ISACTIVE', 'ISPOPULATED') ORDER BY c.COLUMN_ID"));
        assertEquals("[[CLOB], [NCHAR], [TINYINT]]", query("SELECT a.\"VALUE\" FROM \"AllowedValues\" a JOIN \"ColumnDetails\" c ON c.COLUMN_ID = a.COLUMN_ID"
                + " WHERE c.COLUMN_NAME = 'DATA_TYPE' AND a.\"VALUE\" IN ('CLOB', 'NCHAR', 'TINYINT') ORDER BY 1"));
        assertEquals("[[AllowedValues_PK], [ColumnDetails_UK0], [DataSource_UK1]]", query("SELECT TRIM(RDB$CONSTRAINT_NAME) FROM RDB$RELATION_CONSTRAINTS"
                + " WHERE RDB$CONSTRAINT_NAME IN ('ColumnDetails_UK0', 'AllowedValues_PK', 'DataSource_UK1') ORDER BY 1"));
        // DISTINCT collapses every TableDetails row to one value, so this checks that all rows
        // have CREATETABLE 1.
        assertEquals("[[1]]", query("SELECT DISTINCT CREATETABLE FROM \"TableDetails\""));
        String xml = new String(Files.readAllBytes(new File(home, "client-data.xml").toPath()), "UTF-8");
        // Splitting on the three element openings gives one piece more than the number of rows: 2
        // Menu + 2 MenuItem + 1 ViewConfig = 5.
        assertEquals(5, xml.split("<Menu MENU_ID|<MenuItem |<ViewConfig ").length - 1, xml);
        assertTrue(xml.contains("<Menu MENU_ID=\"2\" NAME=\"tools\"/>") && xml.contains("<ViewConfig IMAGE=\"001AFF\" MENU_ID=\"2\" VIEW_ID=\"1\"/>"), xml);
        // After the pre-install, the client tables, their meta rows, applications, dominant tables
        // and conf files are all gone.
        assertEquals("[[0, 0, 0, 0, 0]]", counts());

        run(1, "-option", "i", "-class", "com.adventnet.client.migration.ClientPostProcessor", "handlePersDDChanges=false");

        // The post-install recreates all five tables, including the two join tables left out at
        // setup, and adds a third conf file.
        assertEquals("[[5, 5, 2, 2, 3]]", counts());
        assertEquals("[[JOINRELCRITERIA_ID, null], [JOINCRITERIA_ID, null], [VALUE_DATATYPE, 30]]", columns("JoinRelCriteria"));
        assertEquals("[[MENU_ID, null], [NAME, 50], [ICON, 50]]", columns("Menu"));
        // The LEFT JOIN keeps menu 1, which has no view, with a null VIEW_ID.
        assertEquals("[[1, main, 1, null], [2, tools, 2, 1]]", query("SELECT m.MENU_ID, m.NAME, i.ITEM_ID, v.VIEW_ID FROM \"Menu\" m"
                + " JOIN \"MenuItem\" i ON i.MENU_ID = m.MENU_ID LEFT JOIN \"ViewConfig\" v ON v.MENU_ID = m.MENU_ID ORDER BY 1"));
        // Read without the charset option, the image comes back as raw bytes and must equal the
        // three bytes seeded.
        assertArrayEquals(new byte[]{0x00, 0x1A, (byte) 0xFF}, (byte[]) TestDB.query(url, "SYSDBA", "masterkey", "SELECT IMAGE FROM \"ViewConfig\"").get(0).get(0));
        assertEquals("[[MenuPers, Menu, MenuItem], [ViewPers, ViewConfig, null]]", query("SELECT p.PERSONALITYNAME, t.TABLE_NAME, m.TABLE_NAME"
                + " FROM \"PersonalityConfiguration\" p JOIN \"TableDetails\" t ON t.TABLE_ID = p.DOMINANTTABLEID LEFT JOIN \"ConstituentTable\" c"
                + " ON c.PERSONALITYID = p.PERSONALITYID LEFT JOIN \"TableDetails\" m ON m.TABLE_ID = c.TABLEID ORDER BY 1"));
        assertEquals("[[MenuService, interval, 5]]", query("SELECT s.SERVICE_NAME, p.PROPERTY, p.\"VALUE\" FROM \"Service\" s"
                + " JOIN \"ServiceProperties\" p ON p.SERVICE_ID = s.SERVICE_ID"));
    }

    @Test
    void revertPutsTheDatabaseBackAndAMissingTableFailsThePreInstall() throws Exception {
        // The counts and the column lists of the two tables form the state the revert must
        // restore.
        String state = counts() + columns("ColumnDetails") + columns("DataSource");
        byte[] before = Files.readAllBytes(db.toPath());

        run(1, "-option", "i", "-class", PRE);
        run(1, "-option", "r", "-class", PRE);

        // The revert must put the database file back to the bytes it had before the install.
        assertArrayEquals(before, Files.readAllBytes(db.toPath()));
        assertEquals(state, counts() + columns("ColumnDetails") + columns("DataSource"));

        Connection c = DriverManager.getConnection(url, "SYSDBA", "masterkey");
        // Dropping a table the pre-install works on makes the next install fail with 9.
        c.createStatement().execute("DROP TABLE \"DataSource\"");
        c.close();
        run(9, "-option", "i", "-class", PRE);
    }

    @Test
    void withoutTheBackupFolderPreInstallAndRevertFail() throws Exception {
        String state = counts() + columns("ColumnDetails");
        // File.delete only removes empty folders; the folder is still empty here, so it goes.
        new File(home, "patch").delete();

        run(9, "-option", "i", "-class", PRE);
        run(9, "-option", "r", "-class", PRE);

        // Both failed runs must leave the tables and columns as they were.
        assertEquals(state, counts() + columns("ColumnDetails"));
    }
}
