/*
 * Calls the static helpers of UpdateManagerUtil in-process against one MariaDB database shared by
 * every test, since both the @TempDir home and setup are static. setUp copies a "Kit" module's
 * conf from /updatemanagerutil, loads its dictionary, and inserts rows that the tests read or
 * change. It ends by stopping persistence, then calls initializeForInstall with SP1 properties and
 * loadAllDVH, so the helpers run in the state an install gives them. Because the tables are
 * shared, changes such as the SEQ values or the migrated Secret columns remain for later tests.
 * File-based helpers use folders under home, such as Patch, bin and Backup.
 */
package com.adventnet.persistence;

import static com.adventnet.persistence.UpdateManagerUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.test.TestDB;

import java.awt.HeadlessException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The public helpers of UpdateManagerUtil, called in-process after initializeForInstall
 * as a pack's own processor calls them.
 */
class UpdateManagerUtilTest {

    private static final String DB = "umtest_umutil";

    @TempDir
    static File home;

    @BeforeAll
    static void setUp() throws Exception {
        // Headless mode makes any AWT dialog throw HeadlessException, which
        // runningServerAndBackupAreAskedAbout uses to detect a question being asked.
        System.setProperty("java.awt.headless", "true");
        // server.home is the shared home that Patch/, bin/.lock and Backup/ are resolved under.
        System.setProperty("server.home", home.getPath());
        File conf = TestDB.mariaDB(home, DB);
        // Files.walk yields the root first and each parent before its children, so folders exist
        // before their files are copied. Paths already present are skipped, which covers the conf
        // folder itself (relativize gives "", which resolves to conf) and files TestDB.mariaDB
        // wrote.
        Path from = Paths.get(UpdateManagerUtilTest.class.getResource("/updatemanagerutil").toURI());
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = conf.toPath().resolve(from.relativize(p).toString());
                if (!to.toFile().exists()) {
                    Files.copy(p, to);
                }
            }
        }
        TestDB.bootstrap(conf);
        String kit = new File(conf, "Kit").getPath();
        PersistenceInitializer.loadDBSchema(kit);
        PersistenceInitializer.loadDD("Kit", kit);
        // Item 2 refers to TAG_ID 9, which has no Tag row. PASS is turned into a latin1 varchar
        // and filled with ENCODE under 'tagkey', as is DATA. Beans 10/11 and services 20/21 belong
        // to modules 2 and 1, and the ConfFile ids 100 and 101 are the Kit files.
        TestDB.sql(TestDB.MARIADB + DB, "INSERT INTO Module (MODULE_ID, MODULEORDER, MODULENAME) VALUES (1, 1, 'Persistence'), (2, 2, 'Kit')",
                "INSERT INTO Tag VALUES (1, 'red')", "INSERT INTO Item (ITEM_ID, TAG_ID, TAGNAME) VALUES (1, 1, NULL), (2, 9, 'x')",
                "ALTER TABLE Secret MODIFY PASS VARCHAR(20) CHARACTER SET latin1",
                "INSERT INTO Secret (ID, PASS, DATA) VALUES (1, ENCODE('pw', 'tagkey'), ENCODE('blob', 'tagkey'))",
                "INSERT INTO ConfFile VALUES (100, './conf/Kit/bean.xml'), (101, './conf/Kit/service.xml')",
                "INSERT INTO Bean VALUES (10, 'kb', 2), (11, 'pb', 1)", "INSERT INTO BeanProperties VALUES (10, 'p', 'v')",
                "INSERT INTO BeanInterceptor VALUES (10, 'i', 'C')", "INSERT INTO Service VALUES (20, 'ks', 2), (21, 'ps', 1)",
                "INSERT INTO ServiceProperties VALUES (20, 'p', 'v')");
        PersistenceInitializer.stopDB();
        // Install initialisation must report success before any helper is used.
        assertTrue(initializeForInstall(props("SP1")));
        loadAllDVH();
    }

    @AfterAll
    static void tearDown() throws Exception {
        PersistenceInitializer.stopDB();
        TestDB.dropMariaDB(DB);
        TestDB.dropMariaDB(DB + "_new");
    }

    private static Properties props(String version) {
        Properties p = new Properties();
        p.setProperty("patchversion", version);
        p.setProperty("context", "Kit");
        p.setProperty("handlePersDDChanges", "false");
        return p;
    }

    private static List<List<Object>> query(String sql) throws Exception {
        return TestDB.query(TestDB.MARIADB + DB, "root", "", sql);
    }

    private static String q(String sql) throws Exception {
        return query(sql).toString();
    }

    @Test
    void newGeneratorColumnGetsAValuePerRow() throws Exception {
        generateValuesForNewUVGColumn("Item", "SEQ");

        // Two rows must get two distinct non-null SEQ values.
        assertEquals("[[2, 2]]", q("SELECT COUNT(DISTINCT SEQ), COUNT(SEQ) FROM Item"));
    }

    @Test
    void newColumnTakesTheMatchingRowsValue() throws Exception {
        // Item 1 has TAG_ID 1, which matches Tag 1, and takes 'red'. Item 2 has TAG_ID 9, which
        // has no match, and its earlier 'x' becomes null.
        updateNewlyAddedColValues("Item", "TAGNAME", "TAG_ID", "Tag", "TAG_ID", "LABEL");

        assertEquals("[[1, red], [2, null]]", q("SELECT ITEM_ID, TAGNAME FROM Item ORDER BY 1"));
    }

    @Test
    void uvhValuesForBeansAndServicesOfModulesWhoseFileIsAConfFile() throws Exception {
        populateUVHValuesForBean();
        populateUVHValuesForService();

        // Only module 2's bean kb and service ks get rows, tied to files 100 and 101 with their
        // ids 10 and 20. Child rows use patterns like kb-p, and pb and ps of module 1 get none.
        assertEquals("[[100, Bean:bean_id:kb, 10, Bean], [100, BeanInterceptor:bean_incp_id:kb-i, 10, BeanInterceptor], "
                + "[100, BeanProperties:beanprop_id:kb-p, 10, BeanProperties], [101, Service:service_id:ks, 20, Service], "
                + "[101, ServiceProperties:serviceprop_id:ks-p, 20, ServiceProperties]]",
                q("SELECT FILEID, PATTERN, GENVALUES, TABLE_NAME FROM UVHValues u JOIN TableDetails t ON t.TABLE_ID = u.TABLE_ID WHERE FILEID IN (100, 101) ORDER BY 2"));
    }

    @Test
    void tablesFilledByTheModulesConfFiles() throws Exception {
        fill_Tabs_Populated_ByXml();

        assertEquals("[[Item], [Tag]]", q("SELECT TABLE_NAME FROM Tabs_Populated_ByXml p JOIN TableDetails t ON t.TABLE_ID = p.TABLE_ID ORDER BY 1"));
    }

    @Test
    void moduleAddedFromItsConfFolderInOneTransaction() throws Exception {
        addModuleWithoutConfFiles("Box");

        // Box is joined without ON, so its single row must hold REF equal to Box's own TABLE_ID,
        // and Box must be the dominant table of personality p.
        assertEquals("[[Box, p, 1]]", q("SELECT TABLE_NAME, PERSONALITYNAME, b.REF = t.TABLE_ID FROM PersonalityConfiguration p "
                + "JOIN TableDetails t ON t.TABLE_ID = p.DOMINANTTABLEID JOIN Box b"));

        // The failing add must leave no SB_Applications row for Bad.
        assertThrows(DataAccessException.class, () -> addModuleWithoutConfFiles("Bad"));
        assertEquals("[]", q("SELECT APPL_NAME FROM SB_Applications WHERE APPL_NAME = 'Bad'"));
    }

    @Test
    void addedColumnMadeNotNull() throws Exception {
        AlterTableQuery atq = new AlterTableQueryImpl("Tag", "NOTE", 1);
        atq.setDataType("CHAR");
        atq.setMaxLength(30);
        DataAccess.alterTable(atq);
        // Every row is filled first, so the NOT NULL change has no null values to reject.
        TestDB.sql(TestDB.MARIADB + DB, "UPDATE Tag SET NOTE = 'n'");

        assertTrue(makeColumnAsNotNull(atq));

        assertEquals("[[NO, 30]]", q("SELECT IS_NULLABLE, CHARACTER_MAXIMUM_LENGTH FROM information_schema.COLUMNS "
                + "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'Tag' AND COLUMN_NAME = 'NOTE'"));
        // The in-memory definition must also become non-nullable, not only the physical column.
        assertFalse(MetaDataUtil.getTableDefinitionByName("Tag").getColumnDefinitionByName("NOTE").isNullable());
        // A query of kind 2 on the existing LABEL column gives false.
        assertFalse(makeColumnAsNotNull(new AlterTableQueryImpl("Tag", "LABEL", 2)));
    }

    @Test
    void tableLookups() throws Exception {
        assertEquals("SEQ", getUVGColumnName("Item"));
        assertNull(getUVGColumnName("BeanProperties"));
        assertEquals(Arrays.asList("Tag", "Item", "Secret"), sortTablesBasedOnTableID(Arrays.asList("Secret", "Tag", "Item")));
        assertTrue(getTableID("Tag") < getTableID("Item"));
        assertEquals(-1, getTableID("Nowhere"));
        // Bean rows 10 and 11 give a maximum of 11.
        assertEquals(11, getMaxValue("Bean", "BEAN_ID"));
        assertTrue(isDBHasTables("Module"));
        // DataSource is not a table in this database, so the check gives false.
        assertFalse(isDBHasTables("DataSource"));
        assertFalse(isDBHasTables("Nowhere"));
    }

    private static Object checksum(String db, String table) throws Exception {
        // CHECKSUM TABLE returns one row of (table, checksum), and index 1 is the checksum; an
        // empty table gives 0.
        return query("CHECKSUM TABLE " + db + "." + table).get(0).get(1);
    }

    @Test
    void rowsImportedIntoAnotherDatabase() throws Exception {
        String other = DB + "_new";
        TestDB.sql(TestDB.MARIADB, "DROP DATABASE IF EXISTS " + other, "CREATE DATABASE " + other);
        for (String table : new String[]{"Tag", "Item", "Secret"}) {
            // Created with LIKE, so each target table has the same structure and starts empty.
            TestDB.sql(TestDB.MARIADB, "CREATE TABLE " + other + "." + table + " LIKE " + DB + "." + table);
        }

        importData(DB, other, Arrays.asList("Item"));
        assertEquals(checksum(DB, "Item"), checksum(other, "Item"));
        assertEquals(0L, checksum(other, "Tag"));

        // Item is emptied before the full import, so its rows are not copied twice.
        TestDB.sql(TestDB.MARIADB, "DELETE FROM " + other + ".Item");
        importData(DB, other, MetaDataUtil.getDataDictionary("Kit"));
        for (String table : new String[]{"Tag", "Item", "Secret"}) {
            assertEquals(checksum(DB, table), checksum(other, table));
        }
    }

    @Test
    void encodedColumnsBecomeAESEncryptedOnce() throws Exception {
        // Decrypting with 'tagkey' checks that the original text survives, and the HEX columns
        // catch any change to the stored bytes on later calls.
        String values = "SELECT CAST(AES_DECRYPT(PASS, 'tagkey') AS CHAR), CAST(AES_DECRYPT(DATA, 'tagkey') AS CHAR), HEX(PASS), HEX(DATA) FROM Secret";

        migrate_Encrypted_Columns(new ArrayList<String>());
        List<Object> migrated = query(values).get(0);
        assertEquals("[pw, blob]", migrated.subList(0, 2).toString());
        assertEquals("[[varbinary(255)]]", q("SELECT COLUMN_TYPE FROM information_schema.COLUMNS "
                + "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'Secret' AND COLUMN_NAME = 'PASS'"));

        // A second migration must leave the encrypted bytes exactly as they were.
        migrate_Encrypted_Columns(new ArrayList<String>());
        assertEquals(migrated, query(values).get(0));

        // Filling the new SEQ column must not touch the encrypted columns; Secret has one row.
        generateValuesForNewUVGColumn("Secret", "SEQ");
        assertEquals(migrated, query(values).get(0));
        assertEquals("[[1]]", q("SELECT COUNT(SEQ) FROM Secret"));
    }

    private static File updateJar(String version, String ppmProperties) throws Exception {
        File jar = new File(home, "Patch/" + version + "/Kit/PostInstall/updatemanager/update.jar");
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // With null, the jar holds only an entry "x" containing the text "null", so it has no
            // conf/ppm.properties.
            out.putNextEntry(new ZipEntry(ppmProperties == null ? "x" : "conf/ppm.properties"));
            out.write(String.valueOf(ppmProperties).getBytes());
        }
        return jar;
    }

    private static ByteArrayInputStream ppm(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    void uninstallableWhenThisAndEveryLaterVersionAllowIt() throws Exception {
        updateJar("SP1", "uninstall=true");
        updateJar("SP2", "uninstall=false");
        File sp3 = updateJar("SP3", null);
        // Gives SP1, SP2 and SP3 increasing modification times.
        for (int i = 1; i <= 3; i++) {
            new File(home, "Patch/SP" + i).setLastModified(i * 100000000L);
        }
        Properties props = props("SP1");

        // SP1 and SP3 give true and SP2 gives false, while SP9, which has no folder, gives true.
        assertTrue(getUninstall(props, "SP1"));
        assertFalse(getUninstall(props, "SP2"));
        assertTrue(getUninstall(props, "SP3"));
        assertTrue(getUninstall(props, "SP9"));
        assertFalse(isExistsInJar(sp3.getPath(), "conf/ppm.properties"));
        assertTrue(isExistsInZip(sp3.getPath(), "x"));

        // With SP1 properties, a stream saying uninstall=true gives false. For SP3, an empty
        // stream gives true, while uninstall=false and a null stream both give false.
        assertFalse(isPatchVersionsUninstall(props, ppm("uninstall=true")));
        assertTrue(isPatchVersionsUninstall(props("SP3"), ppm("")));
        assertFalse(isPatchVersionsUninstall(props("SP3"), ppm("uninstall=false")));
        assertFalse(isPatchVersionsUninstall(props("SP3"), null));
    }

    @Test
    void haltLeavesAnErrorThatStopsTheNextPack() throws Exception {
        // Patch must exist before the error file can be written there, and the first check passes
        // because no such file exists yet.
        new File(home, "Patch").mkdirs();
        checkForPPMErrors();

        // halt returns 5 and leaves Patch/ppm.err behind.
        assertEquals(5, halt());

        assertThrows(RuntimeException.class, UpdateManagerUtil::checkForPPMErrors);
        // Removing ppm.err lets the next check pass again.
        assertTrue(UpdateManagerUtil.delete(home + "/Patch/ppm.err"));
        checkForPPMErrors();
    }

    @Test
    void runningServerAndBackupAreAskedAbout() throws Exception {
        File lock = new File(home, "bin/.lock");
        lock.getParentFile().mkdirs();
        // Port 0 picks a free port. While the socket listens on the port written in bin/.lock, the
        // status check tries to ask and throws in headless mode; once the socket closes, it
        // returns quietly.
        try (ServerSocket server = new ServerSocket(0)) {
            Files.write(lock.toPath(), String.valueOf(server.getLocalPort()).getBytes());
            assertThrows(HeadlessException.class, UpdateManagerUtil::checkServerStatus);
        }
        checkServerStatus();
        lock.delete();

        // With no Backup/db.zip the result is false. Once that path exists, even as a folder, the
        // method asks and throws.
        assertFalse(ensureBackup());
        new File(home, "Backup/db.zip").mkdirs();
        assertThrows(HeadlessException.class, UpdateManagerUtil::ensureBackup);
    }
}
