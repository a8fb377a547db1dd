/*
 * Builds a product home in a temporary directory and a MariaDB database loaded from the old Shop
 * dictionary, rows and personality. It then lays out a service pack and drives
 * DefaultPostProcessor through UMRunner, with option "i" to install and "r" to revert. The pack is
 * the new files in conf/Shop, the old ones copied under Patch/SP1/Shop, an inf.xml naming every
 * file and a sp1.ppm zip holding them. Each test calls setUp, and where a test needs the
 * Persistence jar it calls persistenceJar first so that setUp can pack the jar as an extra.
 * Results are compared as the string form of query rows, and the revert check compares a shopState
 * snapshot taken before install with one taken after revert.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.test.TestDB;
import com.adventnet.test.UMRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A service pack's database changes installed and reverted through the runner.
 */
class DefaultPostProcessorTest {

    /**
     * Schema name shared by every test of the class; tearDown drops it, and each query and
     * information_schema filter is scoped by it.
     */
    private static final String DB = "umtest_dpp";
    /**
     * Entry path of the dictionary inside lib/AdvPersistence.jar; the same path is read as a
     * classpath resource to get the unchanged dictionary text.
     */
    private static final String PERSISTENCE_DD = "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";
    /**
     * setUp backs up only the names that already exist in conf/Shop. extra.xml is not written
     * before the backup, so it is skipped there. All five names then go, in this order, into
     * inf.xml and sp1.ppm.
     */
    private static final String[] PACK = {"data-dictionary.xml", "items.xml", "extra.xml", "personality-configuration.xml", "conf-files.xml"};

    /**
     * Not static, so each test gets a fresh home; it becomes server.dir and the directory UMRunner
     * runs in.
     */
    @TempDir
    File home;

    @AfterAll
    static void tearDown() throws Exception {
        // Runs once after the last test, so the schema is shared by the tests until the class
        // ends.
        TestDB.dropMariaDB(DB);
    }

    private static void write(File file, byte[] content) throws Exception {
        // mkdirs lets deep paths such as Patch/SP1/Shop/conf/Shop be written in one call; its
        // result is ignored, so a failure shows only when Files.write throws.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private static byte[] resource(String name) throws Exception {
        // getResource returns null for an unknown name, so a mistyped resource fails here with a
        // NullPointerException; going through File also needs the resource to sit in a directory
        // rather than a jar.
        return Files.readAllBytes(new File(DefaultPostProcessorTest.class.getResource(name).toURI()).toPath());
    }

    private static String query(String sql) throws Exception {
        // Rows are rendered by List.toString, e.g. "[[pen, 12, null]]", and the assertions compare
        // that text literally.
        return TestDB.query(TestDB.MARIADB + DB, "root", "", sql).toString();
    }

    /**
     * The database as the product had it (from the old Shop files), the old files backed up
     * under Patch/SP1/Shop, the pack's files in conf/Shop, its inf.xml and sp1.ppm.
     */
    private void setUp(String newDictionary, String... packExtras) throws Exception {
        System.setProperty("server.dir", home.getPath());
        // The conf directory returned here is where module.xml and the Shop folder are written.
        File conf = TestDB.mariaDB(home, DB);
        File shop = new File(conf, "Shop");
        write(new File(conf, "module.xml"), resource("/dpp/module.xml"));
        write(new File(shop, "data-dictionary.xml"), resource("/xml/data-dictionary.xml"));
        write(new File(shop, "items.xml"), resource("/xml/items-old.xml"));
        write(new File(shop, "personality-configuration.xml"), resource("/dpp/personality-old.xml"));
        write(new File(shop, "conf-files.xml"), "<data><ConfFile URL=\"items.xml\"/></data>".getBytes(StandardCharsets.UTF_8));
        // The old database is built from the old files in this order: module rows, tables,
        // dictionary, rows from items.xml, personality. stopDB then ends this setup before any
        // file is replaced.
        TestDB.bootstrap(conf);
        DataAccess.add(Xml2DoConverter.transform(new File(conf, "module.xml").toURI().toURL()));
        PersistenceInitializer.loadDBSchema(shop.getPath());
        PersistenceInitializer.loadDD("Shop", shop.getPath());
        PersistenceUtil.populate("Shop", "items.xml");
        PersistenceInitializer.loadPersonality("Shop", shop.getPath());
        PersistenceInitializer.stopDB();
        // Copies the old versions into the backup tree before they are overwritten, so a revert
        // has them to return to.
        for (String file : PACK) {
            if (new File(shop, file).exists()) {
                write(new File(home, "Patch/SP1/Shop/conf/Shop/" + file), Files.readAllBytes(new File(shop, file).toPath()));
            }
        }
        // The pack's versions overwrite the old files in place; newDictionary lets a test choose a
        // good or a bad dictionary for the same setup.
        write(new File(shop, "data-dictionary.xml"), resource(newDictionary));
        write(new File(shop, "items.xml"), resource("/xml/items-new.xml"));
        write(new File(shop, "extra.xml"), resource("/dpp/extra.xml"));
        write(new File(shop, "personality-configuration.xml"), resource("/dpp/personality-new.xml"));
        // conf-files.xml now lists extra.xml too, which shows up in shopState's ConfFile query.
        write(new File(shop, "conf-files.xml"), "<data><ConfFile URL=\"items.xml\"/><ConfFile URL=\"extra.xml\"/></data>".getBytes(StandardCharsets.UTF_8));
        StringBuilder inf = new StringBuilder("<inf><context name=\"Shop\"><file-group>");
        ZipOutputStream ppm = new ZipOutputStream(new FileOutputStream(new File(home, "sp1.ppm")));
        for (String file : PACK) {
            inf.append("<file name=\"conf/Shop/").append(file).append("\"/>");
            ppm.putNextEntry(new ZipEntry("conf/Shop/" + file));
            ppm.write(Files.readAllBytes(new File(shop, file).toPath()));
        }
        // Extras are paths relative to home, read as they are at this moment, so a jar written by
        // persistenceJar beforehand goes in with its contents.
        for (String file : packExtras) {
            inf.append("<file name=\"").append(file).append("\"/>");
            ppm.putNextEntry(new ZipEntry(file));
            ppm.write(Files.readAllBytes(new File(home, file).toPath()));
        }
        // Closing finishes the zip; the archive must be complete before a run reads it.
        ppm.close();
        write(new File(home, "Patch/SP1/inf.xml"), inf.append("</file-group></context></inf>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The product's lib/AdvPersistence.jar, holding the Persistence dictionary. */
    private void persistenceJar(String dictionary) throws Exception {
        // Writes a jar with one entry holding the given dictionary text; the caller decides
        // whether it is the unchanged or an edited dictionary.
        File jar = new File(home, "lib/AdvPersistence.jar");
        jar.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry(PERSISTENCE_DD));
        out.write(dictionary.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private UMRunner.Result run(String option) throws Exception {
        // Every run passes the same arguments except the option; patchversion=SP1 and context=Shop
        // match the Patch/SP1 and conf/Shop paths that setUp writes.
        return UMRunner.run(home, "-option", option, "-class", "com.adventnet.persistence.DefaultPostProcessor", "-ppmPath", "sp1.ppm",
                "patchversion=SP1", "context=Shop", "doxml.defaultpreference=overwrite");
    }

    /** The Shop module's tables, rows (by name: a re-added row gets a new id), personality and files. */
    private static String shopState() throws Exception {
        // Six result strings are concatenated, so any difference in types, meta rows, items with
        // tags, constituent tables, ConfFile URLs or UVHValues fails one comparison.
        return query("SELECT TABLE_NAME, COLUMN_NAME, COLUMN_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = '" + DB
                + "' AND TABLE_NAME IN ('Item', 'ItemTag', 'Coupon') ORDER BY 1, ORDINAL_POSITION")
                + query("SELECT t.TABLE_NAME, c.COLUMN_NAME, c.DATA_TYPE FROM TableDetails t JOIN ColumnDetails c ON c.TABLE_ID = t.TABLE_ID "
                        + "WHERE t.TABLE_NAME IN ('Item', 'ItemTag', 'Coupon') ORDER BY 1, 2")
                + query("SELECT i.NAME, i.PRICE, t.TAG FROM Item i LEFT JOIN ItemTag t ON t.ITEM_ID = i.ITEM_ID ORDER BY 1")
                + query("SELECT TABLEID, TABLEINDEX FROM ConstituentTable ORDER BY 1") + query("SELECT URL FROM ConfFile ORDER BY 1")
                + query("SELECT u.PATTERN, i.NAME FROM UVHValues u LEFT JOIN Item i ON i.ITEM_ID = u.GENVALUES ORDER BY 1");
    }

    @Test
    void installThenRevertOnAnOlderPersistenceDatabase() throws Exception {
        persistenceJar(new String(resource("/" + PERSISTENCE_DD), StandardCharsets.UTF_8));
        setUp("/dpp/data-dictionary.xml");
        // Prefix of a subquery for a table id; each use appends the table name and closes it with
        // "')".
        String shopTable = "(SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = '";
        String url = TestDB.MARIADB + DB;
        // Ages the database: DATA_TYPE is narrowed to 20 both in the table and in its
        // ColumnDetails row, and ServerDetails is dropped with its TableDetails row.
        TestDB.sql(url, "ALTER TABLE ColumnDetails MODIFY DATA_TYPE VARCHAR(20) NOT NULL",
                "UPDATE ColumnDetails SET MAX_SIZE = 20 WHERE COLUMN_NAME = 'DATA_TYPE' AND TABLE_ID = " + shopTable + "ColumnDetails')",
                "DROP TABLE ServerDetails", "DELETE FROM TableDetails WHERE TABLE_NAME = 'ServerDetails'");
        // Drops four columns and their ColumnDetails rows, each pair {table, column}; the install
        // is expected to bring them back.
        for (String[] column : new String[][]{{"Module", "ISPOPULATED"}, {"JoinRelCriteria", "VALUE_DATATYPE"},
            {"RelationalCriteria", "VALUE_DATATYPE"}, {"ColumnDetails", "SQL_TYPE"}}) {
            TestDB.sql(url, "ALTER TABLE " + column[0] + " DROP COLUMN " + column[1], "DELETE FROM ColumnDetails WHERE COLUMN_NAME = '"
                    + column[1] + "' AND TABLE_ID = " + shopTable + column[0] + "')");
        }
        // Taken after the ageing, so the revert is checked against the aged database.
        String before = shopState();

        UMRunner.Result install = run("i");

        assertTrue(install.output.contains("com.adventnet.persistence.DefaultPostProcessor install returned 1"), install.toString());
        // Rows in ITEM_ID order, with the new NEWCOL null for every one.
        assertEquals("[[pen, 12, null], [nib, 2, null], [cap, 7, null]]", query("SELECT NAME, PRICE, NEWCOL FROM Item ORDER BY ITEM_ID"));
        assertEquals("[[cap, white], [nib, red], [pen, blue]]", query("SELECT i.NAME, t.TAG FROM ItemTag t JOIN Item i ON i.ITEM_ID = t.ITEM_ID ORDER BY 1"));
        assertEquals("[[Item, 1], [ItemTag, 2]]", query("SELECT t.TABLE_NAME, c.TABLEINDEX FROM ConstituentTable c JOIN TableDetails t ON t.TABLE_ID = c.TABLEID ORDER BY 2"));
        // Coupon and ServerDetails must exist after install, and Tabs_Populated_ByXml must not.
        assertEquals("[[Coupon], [ServerDetails]]", query("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = '" + DB
                + "' AND TABLE_NAME IN ('Coupon', 'ServerDetails', 'Tabs_Populated_ByXml') ORDER BY 1"));
        // The aged columns are back: DATA_TYPE goes from 20 to varchar(50), and the four dropped
        // columns reappear with these types. PRICE is bigint(20).
        assertEquals("[[ColumnDetails, DATA_TYPE, varchar(50)], [ColumnDetails, SQL_TYPE, int(11)], [Item, PRICE, bigint(20)], "
                + "[JoinRelCriteria, VALUE_DATATYPE, varchar(30)], [Module, ISPOPULATED, tinyint(1)], [RelationalCriteria, VALUE_DATATYPE, varchar(30)]]",
                query("SELECT TABLE_NAME, COLUMN_NAME, COLUMN_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = '" + DB
                        + "' AND COLUMN_NAME IN ('DATA_TYPE', 'SQL_TYPE', 'ISPOPULATED', 'VALUE_DATATYPE', 'PRICE') ORDER BY 1"));
        // The log file name is built from the patch version, here SP1.
        assertTrue(new String(Files.readAllBytes(new File(home, "logs/SP1-updatemanagerlog0.txt").toPath()), StandardCharsets.UTF_8)
                .contains("DefaultPostProcessor install"));

        UMRunner.Result revert = run("r");

        assertTrue(revert.output.contains("com.adventnet.persistence.DefaultPostProcessor revert returned 1"), revert.toString());
        // Revert restores every part of shopState exactly.
        assertEquals(before, shopState());
        // All 11 listed tables still exist after revert, including ServerDetails, which install
        // had re-created.
        assertEquals("[[11]]", query("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = '" + DB + "' AND TABLE_NAME IN "
                + "('ServiceProperties', 'Service', 'BeanInterceptor', 'BeanProperties', 'Bean', 'ServerDetails', 'JoinRelCriteria', "
                + "'JoinCriteria', 'RelationalCriteria', 'DataSource', 'ConstituentTable')"));
    }

    @Test
    void anUnreadableModuleListFailsTheInstall() throws Exception {
        setUp("/dpp/data-dictionary.xml");
        // Replaces module.xml after setUp with a document that is not well-formed, so the install
        // must fail and return 9.
        write(new File(home, "conf/module.xml"), "<data>".getBytes(StandardCharsets.UTF_8));

        UMRunner.Result install = run("i");

        assertTrue(install.output.contains("DefaultPostProcessor install returned 9"), install.toString());
    }

    @Test
    void failingPackReturnsNineAndFailingRevertHaltsFurtherInstalls() throws Exception {
        // The jar's Persistence dictionary gains a DESCRIPTION column on Module, right after
        // ISPOPULATED.
        persistenceJar(new String(resource("/" + PERSISTENCE_DD), StandardCharsets.UTF_8).replace("<column name=\"ISPOPULATED\" data-type=\"BOOLEAN\"/>",
                "<column name=\"ISPOPULATED\" data-type=\"BOOLEAN\"/><column name=\"DESCRIPTION\" data-type=\"CHAR\" max-size=\"100\"/>"));
        // The edited jar is packed as an extra, and the bad Shop dictionary makes the install
        // fail.
        setUp("/dpp/bad-data-dictionary.xml", "lib/AdvPersistence.jar");

        UMRunner.Result install = run("i");

        assertTrue(install.output.contains("DefaultPostProcessor install returned 9"), install.toString());
        // DESCRIPTION was added although install returned 9, so a change made before the failure
        // stays in the database.
        assertEquals("[[DESCRIPTION, varchar(100)]]", query("SELECT COLUMN_NAME, COLUMN_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = '"
                + DB + "' AND TABLE_NAME = 'Module' AND COLUMN_NAME = 'DESCRIPTION'"));
        // No column named MANDATORY exists anywhere in the schema.
        assertEquals("[]", query("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = '" + DB + "' AND COLUMN_NAME = 'MANDATORY'"));

        UMRunner.Result revert = run("r");

        // The failed revert returns 5 and leaves Patch/ppm.err. While that file exists, a new
        // install returns 9 and the log names checkForPPMErrors.
        assertTrue(revert.output.contains("DefaultPostProcessor revert returned 5"), revert.toString());
        assertTrue(new File(home, "Patch/ppm.err").exists());
        assertTrue(run("i").output.contains("DefaultPostProcessor install returned 9"));
        assertTrue(new String(Files.readAllBytes(new File(home, "logs/SP1-updatemanagerlog0.txt").toPath()), StandardCharsets.UTF_8)
                .contains("checkForPPMErrors"));
    }
}
