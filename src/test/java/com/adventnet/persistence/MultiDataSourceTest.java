/*
 * Tests that a column added through DataModelUpdateUtil.applyDDChanges lands both in the default
 * MariaDB database and in a second data source, and that a change failing in one data source is
 * undone where it already ran. MDS is switched on by appending to database_params.conf before
 * bootstrap. The Item table is then created directly in ds2, which is also given its own CLASH
 * column so that a later CLASH addition fails there. Results are read from information_schema for
 * the physical columns and from MetaDataUtil for the in-memory definition.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.test.TestDB;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Dictionary changes across data sources (MDS): each runs in every data source that holds its
 * table, and a failure in one takes the change back in those already changed.
 */
class MultiDataSourceTest {

    private static final String DB = "umtest_mds";
    private static final String DS2 = "umtest_mds_ds2";

    @TempDir
    File home;

    /**
     * Stops the persistence layer first, then drops both databases the test created.
     */
    @AfterAll
    static void tearDown() throws Exception {
        PersistenceInitializer.stopDB();
        TestDB.dropMariaDB(DB);
        TestDB.dropMariaDB(DS2);
    }

    /**
     * The add goes in the ADD_COLUMN slot and its reverse in the DELETE_COLUMN slot; both arrays
     * are indexed by change type, and every other slot stays null.
     */
    private static void apply(String column) throws Exception {
        AlterTableQuery add = new AlterTableQueryImpl("Item", column, 1);
        add.setDataType("INTEGER");
        List[] changes = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        List[] reverts = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        changes[DataModelUpdateUtil.ADD_COLUMN] = new ArrayList(Arrays.asList(add));
        reverts[DataModelUpdateUtil.DELETE_COLUMN] = new ArrayList(Arrays.asList(new AlterTableQueryImpl("Item", column, 3)));
        DataModelUpdateUtil.applyDDChanges(changes, reverts, new CustomDDChangeListener());
    }

    /**
     * Gives the Item column names of one schema in ordinal order, as a nested-list string such as
     * "[[ITEM_ID], [NAME]]".
     */
    private static String columns(String db) throws Exception {
        return TestDB.query(TestDB.MARIADB + db, "root", "", "SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = '"
                + db + "' AND TABLE_NAME = 'Item' ORDER BY ORDINAL_POSITION").toString();
    }

    @Test
    void changesRunInEveryDataSourceHoldingTheTableAndAreTakenBackOnFailure() throws Exception {
        System.setProperty("LocalMetaData", "com.adventnet.persistence.PPMMetaDataInfo");
        System.setProperty("UpdateOperation", "1");
        File conf = TestDB.mariaDB(home, DB);
        TestDB.sql(TestDB.MARIADB, "DROP DATABASE IF EXISTS " + DS2, "CREATE DATABASE " + DS2);
        // This must come before bootstrap, because it appends the MDS switch and the ds2 URL to
        // the conf file that TestDB.mariaDB wrote.
        Files.write(new File(conf, "database_params.conf").toPath(), ("MDS=true\nurl.ds2=" + TestDB.MARIADB + DS2 + "\n").getBytes(),
                StandardOpenOption.APPEND);
        TestDB.bootstrap(conf);
        File shop = new File(getClass().getResource("/xml").toURI());
        PersistenceInitializer.loadDBSchema(shop.getPath());
        PersistenceInitializer.loadDD("Shop", shop.getPath());
        Row ds2 = new Row("DataSource");
        ds2.set("DSNAME", "ds2");
        DataObject dataSources = new WritableDataObject();
        dataSources.addRow(ds2);
        DataAccess.add(dataSources);
        // While the thread is on ds2, createTable and execute run there, so CLASH exists only in
        // ds2; the thread is switched back to default afterwards.
        DBThreadLocal.set("ds2");
        RelationalAPI.getInstance().createTable(MetaDataUtil.getTableDefinitionByName("Item"), null);
        RelationalAPI.getInstance().execute("ALTER TABLE Item ADD COLUMN CLASH INTEGER");
        DBThreadLocal.set("default");
        // Declares Item as held by ds2, so dictionary changes to Item also run there.
        DataModelUpdateUtil.setTables("ds2", Arrays.asList("Item"));

        apply("NEWCOL");
        // CLASH is already present in ds2, so this change fails there after it has already run in
        // the default database.
        assertThrows(Exception.class, () -> apply("CLASH"));

        // Default lacks CLASH because it was taken back, while ds2 keeps its own CLASH ahead of
        // NEWCOL and the dictionary has no CLASH.
        assertEquals("[[ITEM_ID], [NAME], [PRICE], [NEWCOL]]", columns(DB));
        assertEquals("[[ITEM_ID], [NAME], [PRICE], [CLASH], [NEWCOL]]", columns(DS2));
        assertEquals(null, MetaDataUtil.getTableDefinitionByName("Item").getColumnDefinitionByName("CLASH"));

        AlterTableQuery own = new AlterTableQueryImpl("Item", "OWN", 1);
        own.setDataType("INTEGER");
        // Given an empty table list and null arguments, the query runs only in the default
        // database.
        DataModelUpdateUtil.executeQueryInAllDS(new ArrayList(), null, own, null);
        assertEquals("[[ITEM_ID], [NAME], [PRICE], [NEWCOL], [OWN]]", columns(DB));
        assertEquals("[[ITEM_ID], [NAME], [PRICE], [CLASH], [NEWCOL]]", columns(DS2));
    }
}
