/*
 * Each test gets a fresh MariaDB database whose Item rows were populated from the old items file.
 * The old copy sits under the backup folder and the module folder holds the new content. The tests
 * then check how XML2DOUpdater applies the difference, reading tables back as List.toString text
 * so a whole result compares at once.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.test.TestDB;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Conf-XML changes applied to a database populated from the old file.
 */
class XML2DOUpdaterTest {

    /**
     * TestDB.mariaDB drops and recreates this database before every test, so each test starts from
     * the same rows.
     */
    private static final String DB = "umtest_xmlchanges";

    @TempDir
    File home;

    /**
     * The module copy of items.xml, which holds the old content only while populating and the new
     * content afterwards.
     */
    private File newFile;
    /**
     * The backup copy, placed under backUpDir with the file's conf/Shop path, which keeps the old
     * content.
     */
    private File oldFile;

    private void copy(String resource, File to) throws Exception {
        to.getParentFile().mkdirs();
        Files.copy(new File(getClass().getResource("/xml/" + resource).toURI()).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @BeforeEach
    void populateFromTheOldFile() throws Exception {
        System.setProperty("LocalMetaData", "com.adventnet.persistence.PPMMetaDataInfo");
        System.setProperty("server.dir", home.getPath());
        // This is relative to server.dir, and oldFile below is built from the same prefix, so the
        // two must stay in step.
        System.setProperty("backUpDir", "Patch/SP1/Shop/");
        File conf = TestDB.mariaDB(home, DB);
        TestDB.bootstrap(conf);
        File module = new File(conf, "Shop");
        copy("data-dictionary.xml", new File(module, "data-dictionary.xml"));
        PersistenceInitializer.loadDBSchema(module.getPath());
        PersistenceInitializer.loadDD("Shop", module.getPath());
        newFile = new File(module, "items.xml");
        oldFile = new File(home, "Patch/SP1/Shop/conf/Shop/items.xml");
        // Order matters: populate reads the module file while it still has the old content, so the
        // database matches the backup copy before the new content replaces it.
        copy("items-old.xml", newFile);
        PersistenceUtil.populate("Shop", "items.xml");
        copy("items-old.xml", oldFile);
        copy("items-new.xml", newFile);
        PersistenceInitializer.loadBeans(conf.getPath());
        UpdateManagerUtil.setPersistenceHandle((Persistence) BeanUtil.lookup("Persistence"));
    }

    @AfterAll
    static void tearDown() throws Exception {
        PersistenceInitializer.stopDB();
        TestDB.dropMariaDB(DB);
    }

    private static String query(String sql) throws Exception {
        return TestDB.query(TestDB.MARIADB + DB, "root", "", sql).toString();
    }

    private void diff(int preference) throws Exception {
        XML2DOUpdater updater = new XML2DOUpdater();
        updater.setOperationPreference(preference);
        updater.setAction(XML2DOUpdater.MODIFIED);
        updater.diffXml(newFile.getPath(), oldFile.getPath(), new DefaultDOXMLChangeListener(), null);
    }

    @Test
    void rowsBecomeTheNewFilesKeepingTheirGeneratedIds() throws Exception {
        // The ID is read before the diff so the assertion can show the pen row keeps its generated
        // ID.
        List<List<Object>> before = TestDB.query(TestDB.MARIADB + DB, "root", "", "SELECT ITEM_ID FROM Item WHERE NAME = 'pen'");
        // Removing the pen's PRICE attribute from the new file means OVER_WRITE should leave that
        // column null.
        Files.write(newFile.toPath(), new String(Files.readAllBytes(newFile.toPath()), "UTF-8").replace(" PRICE=\"12\"", "").getBytes("UTF-8"));

        diff(XML2DOUpdater.OVER_WRITE);

        Object pen = before.get(0).get(0);
        // The nib's expected ID is derived from the pen's, so a pen ID of 5 gives 7.
        assertEquals("[[pen, null, " + pen + "], [nib, 2, " + (((Long) pen) + 2) + "]]", query("SELECT NAME, PRICE, ITEM_ID FROM Item ORDER BY ITEM_ID"));
        assertEquals("[[pen, blue], [nib, red]]", query("SELECT i.NAME, t.TAG FROM ItemTag t JOIN Item i ON i.ITEM_ID = t.ITEM_ID ORDER BY i.ITEM_ID"));
        assertEquals("[[Item:item_id:nib], [Item:item_id:pen]]", query("SELECT u.PATTERN FROM UVHValues u JOIN Item i ON i.ITEM_ID = u.GENVALUES ORDER BY 1"));
        assertEquals("[[2]]", query("SELECT COUNT(*) FROM UVHValues"));
    }

    @Test
    void ignoreKeepsTheDatabasesValuesOfAnUpdatedRow() throws Exception {
        // Only the database changes here, so the file and the row now disagree on the pen's price.
        TestDB.sql(TestDB.MARIADB + DB, "UPDATE Item SET PRICE = 15 WHERE NAME = 'pen'");

        diff(XML2DOUpdater.IGNORE);

        assertEquals("[[pen, 15], [nib, 2]]", query("SELECT NAME, PRICE FROM Item ORDER BY ITEM_ID"));
    }

    @Test
    void removingAFileTakesItsRowsOutWhateverTheWorkingFolder() throws Exception {
        // Puts back the content the rows were populated from.
        copy("items-old.xml", newFile);

        new XML2DOUpdater().removeXml("conf/Shop/items.xml", new DefaultDOXMLChangeListener());

        // Both counts must be zero: the Item rows and the ConfFile entry of the file.
        assertEquals("[[0, 0]]", query("SELECT (SELECT COUNT(*) FROM Item), (SELECT COUNT(*) FROM ConfFile WHERE URL LIKE '%items.xml')"));
    }
}
