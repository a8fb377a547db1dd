/*
 * Bootstraps a MariaDB database in a temporary home, copies a dictionary into conf/Shop, and
 * drives DefaultDDUpdator twice through update(). Under UpdateOperation 1 the Shop tables and
 * their TableDetails rows appear. The file is then added by reflection to UpdateManagerUtil's
 * filesInPPM list, and under 2 both are dropped and the cached dictionary is gone. No file is
 * created for conf/None, yet both runs are expected to complete.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.test.TestDB;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A module's dictionary that came with the pack (in its file list): added with its tables on install, dropped on revert.
 */
class DefaultDDUpdatorTest {

    private static final String DB = "umtest_ddupdator";

    @TempDir
    File home;

    @AfterAll
    static void tearDown() throws Exception {
        PersistenceInitializer.stopDB();
        TestDB.dropMariaDB(DB);
    }

    private static void update(String operation) throws Exception {
        System.setProperty("UpdateOperation", operation);
        DDUpdator updator = new DefaultDDUpdator();
        updator.setDDChangeListener(new CustomDDChangeListener());
        // Paths are relative to server.dir, which the test points at the temporary home.
        updator.addDDURL("conf/Shop/data-dictionary.xml");
        updator.addDDURL("conf/None/data-dictionary.xml");
        updator.update();
    }

    private static String shop() throws Exception {
        // Joins two results, the database's tables and the meta rows of the Shop application, so
        // "[][]" means both are empty.
        return TestDB.query(TestDB.MARIADB + DB, "root", "", "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = '" + DB
                + "' AND TABLE_NAME IN ('Item', 'ItemTag') ORDER BY 1").toString()
                + TestDB.query(TestDB.MARIADB + DB, "root", "", "SELECT t.TABLE_NAME FROM TableDetails t JOIN SB_Applications a "
                + "ON a.APPL_ID = t.APPL_ID WHERE a.APPL_NAME = 'Shop' ORDER BY 1");
    }

    @Test
    void newModuleAddedOnInstallAndDroppedOnRevert() throws Exception {
        System.setProperty("server.dir", home.getPath());
        // Both properties are set before the database is bootstrapped.
        System.setProperty("backUpDir", "Patch/SP1/Shop/");
        TestDB.bootstrap(TestDB.mariaDB(home, DB));
        File dd = new File(home, "conf/Shop/data-dictionary.xml");
        dd.getParentFile().mkdirs();
        Files.copy(new File(getClass().getResource("/xml/data-dictionary.xml").toURI()).toPath(), dd.toPath());

        update("1");
        assertEquals("[[Item], [ItemTag]][[Item], [ItemTag]]", shop());

        Field filesInPPM = UpdateManagerUtil.class.getDeclaredField("filesInPPM");
        filesInPPM.setAccessible(true);
        ((List<String>) filesInPPM.get(null)).add("conf/Shop/data-dictionary.xml");
        update("2");
        assertEquals("[][]", shop());
        assertNull(MetaDataUtil.getDataDictionary("Shop"));
    }
}
