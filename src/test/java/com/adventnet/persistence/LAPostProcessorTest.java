/*
 * Copies the la resource tree into a temporary home and builds a MariaDB schema in the old layout,
 * then runs LAPostProcessor through UMRunner. The install is expected to copy the COPIED tables to
 * _TEMP tables recorded in TemporaryTables, then rebuild the database from
 * updatemanager/mickeylite.sql. The revert is expected to restore the originals and drop the
 * temporary and added tables. Other tests remove the dump, add a failing dump statement, or drop a
 * table the revert needs, and then check the result. Each test starts from a fresh schema and
 * home.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.test.TestDB;
import com.adventnet.test.UMRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LAPostProcessor in a product home (src/test/resources/la) whose database has the old layout.
 */
class LAPostProcessorTest {

    private static final String DB = "umtest_lapost";
    private static final String PROCESSOR = "com.adventnet.persistence.LAPostProcessor";
    /**
     * The order matches the ID order of TemporaryTables asserted after install.
     */
    private static final String[] COPIED = {"SB_Applications", "TableDetails", "Module", "Role"};

    @TempDir
    File home;

    @BeforeEach
    void oldDatabase() throws Exception {
        Path from = new File(getClass().getResource("/la").toURI()).toPath();
        // Files.walk yields the root first, so skip(1) leaves it out. Parents come before
        // children, so each directory is copied (created empty) before its files.
        for (Iterator<Path> it = Files.walk(from).skip(1).iterator(); it.hasNext();) {
            Path p = it.next();
            Files.copy(p, home.toPath().resolve(from.relativize(p).toString()));
        }
        TestDB.mariaDB(home, DB);
        // The old layout has no third column in Role and no tables beyond these five.
        TestDB.sql(TestDB.MARIADB + DB,
                "CREATE TABLE SB_Applications (APPL_ID BIGINT PRIMARY KEY, APPL_NAME VARCHAR(100))",
                "INSERT INTO SB_Applications VALUES (1, 'Old')",
                "CREATE TABLE TableDetails (TABLE_ID BIGINT PRIMARY KEY, APPL_ID BIGINT, TABLE_NAME VARCHAR(100))",
                "INSERT INTO TableDetails VALUES (1, 1, 'Role')",
                "CREATE TABLE Module (MODULE_ID BIGINT PRIMARY KEY, MODULENAME VARCHAR(100))",
                "INSERT INTO Module VALUES (1, 'Old')",
                "CREATE TABLE SeqGenState (SEQNAME VARCHAR(100) PRIMARY KEY, CURRENTBATCHEND BIGINT)",
                "CREATE TABLE Role (ROLE_ID BIGINT PRIMARY KEY, NAME VARCHAR(50))",
                "INSERT INTO Role VALUES (5, 'admin'), (9, 'guest')");
    }

    @AfterEach
    void dropDatabase() throws Exception {
        TestDB.dropMariaDB(DB);
    }

    private static String q(String sql) throws Exception {
        return TestDB.query(TestDB.MARIADB + DB, "root", "", sql).toString();
    }

    private static String tables(String like) throws Exception {
        // like is a SQL LIKE pattern, so a literal underscore must be escaped, as in "%\\_TEMP".
        return q("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = '" + DB + "' AND TABLE_NAME LIKE '" + like + "' ORDER BY 1");
    }

    /** The rows of the copied tables (or of their copies), with their definitions when asked. */
    private static String snapshot(String suffix, boolean definitions) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String t : COPIED) {
            // Definitions always come from the original names, while the rows come from the name
            // plus suffix, so "_TEMP" reads the copies.
            b.append(definitions ? q("SHOW CREATE TABLE `" + t + "`") : "").append(q("SELECT * FROM `" + t + suffix + "`"));
        }
        return b.toString();
    }

    private UMRunner.Result run(String option) throws Exception {
        return UMRunner.run(home, "-option", option, "-class", PROCESSOR);
    }

    @Test
    void installRebuildsFromTheDumpAndRevertRestoresTheCopiedTables() throws Exception {
        // rows is compared with the copies after install, and old with the database after revert.
        String rows = snapshot("", false), old = snapshot("", true);

        UMRunner.Result result = run("i");

        assertEquals(0, result.exitCode, result.toString());
        assertEquals("[[SB_Applications_TEMP], [TableDetails_TEMP], [Module_TEMP], [Role_TEMP]]", q("SELECT TABLE_NAME FROM TemporaryTables ORDER BY ID"));
        // Sorted by name here, while the previous check sorts by ID.
        assertEquals("[[Module_TEMP], [Role_TEMP], [SB_Applications_TEMP], [TableDetails_TEMP]]", tables("%\\_TEMP"));
        assertEquals(rows, snapshot("_TEMP", false));
        assertEquals("[[MetaPersistence], [Persistence], [LogAnalyzer]]", q("SELECT APPL_NAME FROM SB_Applications ORDER BY APPL_ID"));
        assertEquals("[[LogAnalyzer, LogAnalyzer]]", q("SELECT c.MODULENAME, m.MODULENAME FROM ConfFileToModule c JOIN Module m ON m.MODULE_ID = c.MODULE_ID"));
        // Role gains a third column, filled with 1 and 2 for the two existing roles.
        assertEquals("[[5, admin, 1], [9, guest, 2]]", q("SELECT * FROM Role"));
        // Users whose role is unknown (boss) or missing get 0 as the role id.
        assertEquals("[[ann, guest, 9], [bob, admin, 5], [cy, boss, 0], [dee, null, 0]]", q("SELECT * FROM UserRole"));
        // A single row from the cross join of five tables means each of them holds exactly one
        // row.
        assertEquals("[[LABean, 2627, 1, login, la.Logger, 3]]", q("SELECT BEAN_NAME, CODE, SERVICE_ID, NAME, CLASSNAME, STATUS"
                + " FROM Bean, MsSQLErrorCode, AaaPamModule, BeanInterceptor, ServerStatus"));

        result = run("r");

        assertEquals(0, result.exitCode, result.toString());
        // Both the definitions and the rows of the four tables equal those before install.
        assertEquals(old, snapshot("", true));
        assertEquals("[]", q("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = '" + DB + "' AND (TABLE_NAME LIKE '%TEMP%'"
                + " OR TABLE_NAME IN ('MsSQLErrorCode', 'PgSQLErrorCode', 'Bean', 'Service', 'AaaModuleService', 'AaaDisableAuth'))"));
    }

    @Test
    void withoutTheDumpOnlyTemporaryTablesIsAdded() throws Exception {
        String old = tables("%") + snapshot("", true);
        // Without the dump, the install must still succeed; delete's result is ignored.
        new File(home, "updatemanager/mickeylite.sql").delete();

        assertEquals(0, run("i").exitCode);

        // The only new table is TemporaryTables; replace strips it from the sorted list, which
        // works because it is never the first name.
        assertEquals(old, tables("%").replace(", [TemporaryTables]", "") + snapshot("", true));
        assertEquals("[]", q("SELECT * FROM TemporaryTables"));
    }

    @Test
    void aFailingStatementOfTheRevertFailsTheRevert() throws Exception {
        assertEquals(0, run("i").exitCode);
        // Removes a table that the revert statements touch, so the revert must fail and return 9.
        TestDB.sql(TestDB.MARIADB + DB, "DROP TABLE PgSQLErrorCode");

        UMRunner.Result result = run("r");

        assertTrue(result.output.contains(PROCESSOR + " revert returned 9"), result.toString());
    }

    @Test
    void aFailingStatementOfTheDumpFailsTheInstall() throws Exception {
        // RoleMap exists only so that the dump can drop it before reaching the INSERT into a table
        // that does not exist.
        TestDB.sql(TestDB.MARIADB + DB, "CREATE TABLE RoleMap (ROLE_ID BIGINT)");
        Files.write(new File(home, "updatemanager/mickeylite.sql").toPath(),
                "DROP TABLE IF EXISTS `RoleMap`;\nDROP TABLE IF EXISTS `Role`;\nINSERT INTO `Nothing` VALUES (1);\n".getBytes());

        UMRunner.Result result = run("i");

        assertTrue(result.output.contains(PROCESSOR + " install returned 9"), result.toString());
        // Role and RoleMap were dropped by the dump before it failed; only their _TEMP copies
        // remain.
        assertEquals("[[RoleMap_TEMP], [Role_TEMP]]", tables("Role%"));
    }
}
