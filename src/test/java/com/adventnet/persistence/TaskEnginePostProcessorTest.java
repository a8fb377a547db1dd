/*
 * Runs TaskEngineDDPostProcessor and TaskEnginePostProcessor through UMRunner against a MariaDB
 * database that starts as a WorkEngine one: only WorkEngine's dictionary and personality are
 * loaded, and sample rows are inserted. The TaskEngine conf files are copied into place but not
 * loaded. Each test gets a fresh home and database from the @BeforeEach step, which ends by
 * stopping the persistence layer. Results are checked with SQL against both information_schema and
 * the persistence meta tables, so the physical schema and the recorded dictionary must agree. The
 * second test first loads the TaskEngine dictionary itself and then requires the install to change
 * nothing except table orders.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.test.TestDB;
import com.adventnet.test.UMRunner;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TaskEngineDDPostProcessor and TaskEnginePostProcessor, run together, moving a WorkEngine database to TaskEngine.
 */
class TaskEnginePostProcessorTest {

    private static final String DB = "umtest_taskengine";
    /**
     * Comma-separated list passed to -class, naming both processors.
     */
    private static final String CLASSES = "com.adventnet.persistence.TaskEngineDDPostProcessor,com.adventnet.persistence.TaskEnginePostProcessor";

    @TempDir
    File home;

    private File copy(String name, String to) throws Exception {
        File file = new File(home, to);
        file.getParentFile().mkdirs();
        Files.copy(new File(getClass().getResource("/taskengine/" + name).toURI()).toPath(), file.toPath());
        return file.getParentFile();
    }

    @BeforeEach
    void workEngineDatabase() throws Exception {
        // server.dir points at home, where the conf/ tree is built below.
        System.setProperty("server.dir", home.getPath());
        File conf = TestDB.mariaDB(home, DB);
        TestDB.bootstrap(conf);
        copy("module.xml", "conf/module.xml");
        for (String file : new String[]{"data-dictionary.xml", "service.xml", "bean.xml"}) {
            copy("TaskEngine/" + file, "conf/TaskEngine/" + file);
        }
        // The WorkEngine folder is the one passed to the schema, dictionary and personality
        // loaders.
        String we = copy("WorkEngine/data-dictionary.xml", "conf/WorkEngine/data-dictionary.xml").getPath();
        copy("WorkEngine/personality-configuration.xml", "conf/WorkEngine/personality-configuration.xml");
        PersistenceInitializer.loadDBSchema(we);
        PersistenceInitializer.loadDD("WorkEngine", we);
        // Registers dynamic value handlers from the persistence library's bundled file, before the
        // personality is loaded.
        new DynamicValueHandlerRepositry().parse(DataDictionary.class.getResource("conf/dynamic-value-handlers.xml"));
        PersistenceInitializer.loadPersonality("WorkEngine", we);
        // Module ids 1 and 2 get orders 1 and 5. TABLE_ORDER is cleared for Templates and
        // Java_Api, so the run has to assign orders to them. Templates row 2 has no Java_Api row.
        TestDB.sql(TestDB.MARIADB + DB, "INSERT INTO Module (MODULE_ID, MODULEORDER, MODULENAME) VALUES (1, 1, 'Persistence'), (2, 5, 'WorkEngine')",
                "UPDATE TableDetails SET TABLE_ORDER = NULL WHERE TABLE_NAME IN ('Templates', 'Java_Api')",
                "INSERT INTO Templates VALUES (1, 'Backup'), (2, 'Report')", "INSERT INTO Java_Api VALUES (1, 'a.Backup')",
                "INSERT INTO Schedule VALUES (10, 3), (11, 4)", "INSERT INTO Periodic VALUES (10)", "INSERT INTO Calendar VALUES (11)",
                "INSERT INTO Composite VALUES (10)",
                "INSERT INTO Scheduled_WorkFlow VALUES (10, 1, 5, 1, 3, 4, 1, 100, -1, 0, 1), (11, 2, 0, 2, 3, 3, 0, 200, 10, 1, 0)",
                "INSERT INTO Task_Input VALUES (100, 10, 1, 3, 4, -1, 7, '2020-01-01', NULL, NULL), (101, 11, 2, 1, 2, 5, 7, '2020-01-02', NULL, NULL)",
                "INSERT INTO Default_Task_Input VALUES (100, 1, 'path', '/tmp'), (101, 2, 'mode', 'full')",
                "INSERT INTO Schedule_Audit VALUES (1, 1, 'Backup', 'SUCCESS'), (2, 2, 'Report', 'FAILED')");
        // The database is left stopped before the runner starts.
        PersistenceInitializer.stopDB();
    }

    @AfterAll
    static void tearDown() throws Exception {
        TestDB.dropMariaDB(DB);
    }

    private static String query(String sql) throws Exception {
        return TestDB.query(TestDB.MARIADB + DB, "root", "", sql).toString();
    }

    /**
     * Joins two lists into one string: the physical columns (name, type, nullable, default)
     * followed by the ColumnDetails names ordered by COLUMN_ID. One equality therefore checks both
     * the physical table and the dictionary.
     */
    private static String columns(String table) throws Exception {
        return query("SELECT COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE, COLUMN_DEFAULT FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = '" + DB
                + "' AND TABLE_NAME = '" + table + "' ORDER BY ORDINAL_POSITION") + query("SELECT c.COLUMN_NAME FROM ColumnDetails c JOIN TableDetails t "
                + "ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME = '" + table + "' ORDER BY c.COLUMN_ID");
    }

    /**
     * The option is "i" for install or "r" for revert; patchversion and context go as key=value
     * arguments.
     */
    private UMRunner.Result run(String option) throws Exception {
        return UMRunner.run(home, "-option", option, "-class", CLASSES, "patchversion=SP1", "context=TaskEngine");
    }

    @Test
    void workEngineTablesMigratedToTaskEngine() throws Exception {
        UMRunner.Result result = run("i");

        assertEquals(0, result.exitCode, result.toString());
        // The processor's install returned 1, which the runner logs, while the runner itself exits
        // 0.
        assertTrue(result.output.contains("TaskEnginePostProcessor install returned 1"), result.output);
        assertEquals("[[3, 7, TaskEngine]]", query("SELECT MODULE_ID, MODULEORDER, MODULENAME FROM Module WHERE MODULENAME = 'TaskEngine'"));
        // Eleven tables, old and new names mixed, must now belong to the TaskEngine application.
        assertEquals("[[Calendar], [Calendar_Periodicity], [Composite], [Default_Task_Input], [Periodic], [Schedule], [Scheduled_Task], "
                + "[Schedule_Audit], [TaskEngine_Task], [Task_Input], [Working_Hours]]", query("SELECT t.TABLE_NAME FROM TableDetails t "
                + "JOIN SB_Applications a ON a.APPL_ID = t.APPL_ID WHERE a.APPL_NAME = 'TaskEngine' ORDER BY 1"));
        // The IN list names tables under their old names; among them only Task_Input still has a
        // physical foreign key, pointing at Scheduled_Task. The next query checks the same in the
        // meta tables.
        assertEquals("[[Task_Input_FK1, Scheduled_Task]]", query("SELECT CONSTRAINT_NAME, REFERENCED_TABLE_NAME FROM information_schema.REFERENTIAL_CONSTRAINTS "
                + "WHERE CONSTRAINT_SCHEMA = '" + DB + "' AND TABLE_NAME IN ('Scheduled_WorkFlow', 'Task_Input', 'Default_Task_Input')"));
        assertEquals("[[Task_Input_FK1]]", query("SELECT CONSTRAINT_NAME FROM ConstraintDefinition c JOIN FKDefinition f ON f.FK_CONS_ID = c.CONSTRAINT_ID "
                + "JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME IN ('Scheduled_WorkFlow', 'Task_Input', 'Default_Task_Input')"));
        assertEquals("[[Scheduled_Task], [Task_Input], [Default_Task_Input], [Working_Hours], [Calendar_Periodicity]]", query("SELECT TABLE_NAME FROM TableDetails "
                + "WHERE TABLE_ORDER > (SELECT TABLE_ORDER FROM TableDetails WHERE TABLE_NAME = 'TaskEngine_Task') ORDER BY TABLE_ORDER"));
        // Every table must have an order, the lowest being 10 and the highest 10 times the number
        // of distinct orders. For example, orders 10, 20 and 30 give 10 and 30 = 10 × 3.
        assertEquals("[[1, 1]]", query("SELECT MIN(TABLE_ORDER) = 10, MAX(TABLE_ORDER) = 10 * COUNT(DISTINCT TABLE_ORDER) AND COUNT(TABLE_ORDER) = COUNT(*) FROM TableDetails"));
        // The LEFT JOIN attaches a constraint only at TABLEINDEX 4, so MAX picks the FK of
        // Calendar_Periodicity, the fifth constituent.
        assertEquals("[[Schedule_Pers, TaskEngine, Schedule:0,Periodic:1,Calendar:2,Composite:3,Calendar_Periodicity:4, Calendar_Periodicity_FK1]]",
                query("SELECT p.PERSONALITYNAME, p.MODULENAME, GROUP_CONCAT(t.TABLE_NAME, ':', c.TABLEINDEX ORDER BY c.TABLEINDEX), MAX(d.CONSTRAINT_NAME) "
                + "FROM PersonalityConfiguration p JOIN ConstituentTable c ON c.PERSONALITYID = p.PERSONALITYID JOIN TableDetails t ON t.TABLE_ID = c.TABLEID "
                + "LEFT JOIN ConstraintDefinition d ON d.CONSTRAINT_ID = c.FKCONSTRAINT_ID AND c.TABLEINDEX = 4 GROUP BY 1, 2"));
        assertEquals("[[Schedule]]", query("SELECT t.TABLE_NAME FROM DominantTableConfig d JOIN TableDetails t ON t.TABLE_ID = d.DOMINANTTABLEID"));
        assertEquals("[[SCHEDULE_ID, bigint(20), NO, null], [EXECUTE_IMMEDIATELY, tinyint(1), NO, 0]][[SCHEDULE_ID], [EXECUTE_IMMEDIATELY]]", columns("Periodic"));
        assertEquals("[[SCHEDULE_ID, bigint(20), NO, null]][[SCHEDULE_ID]]", columns("Schedule"));
        // The SCHEDULE_TIME default is the epoch as Timestamp.toString prints it in the JVM's
        // default time zone, cut to 19 characters to drop the trailing ".0".
        assertEquals("[[INSTANCE_ID, bigint(20), NO, null], [SCHEDULE_ID, bigint(20), YES, NULL], [ADMIN_STATUS, int(11), YES, NULL], "
                + "[SCHEDULE_TIME, datetime, YES, '" + new Timestamp(0L).toString().substring(0, 19) + "'], [IS_COMMISSIONED, tinyint(1), NO, 1], [TASK_ID, bigint(20), NO, null]]"
                + "[[INSTANCE_ID], [SCHEDULE_ID], [ADMIN_STATUS], [SCHEDULE_TIME], [IS_COMMISSIONED], [TASK_ID]]", columns("Task_Input"));
        assertEquals("[[INSTANCE_ID, bigint(20), NO, null], [VARIABLE_NAME, varchar(50), NO, null], [VARIABLE_VALUE, varchar(300), YES, NULL]]"
                + "[[INSTANCE_ID], [VARIABLE_NAME], [VARIABLE_VALUE]]", columns("Default_Task_Input"));
        // Default_Task_Input's primary key covers both INSTANCE_ID and VARIABLE_NAME, in that
        // order.
        assertEquals("[[PRIMARY, INSTANCE_ID,VARIABLE_NAME]]", query("SELECT INDEX_NAME, GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX) FROM "
                + "information_schema.STATISTICS WHERE TABLE_SCHEMA = '" + DB + "' AND TABLE_NAME = 'Default_Task_Input' GROUP BY 1"));
        assertEquals("[[1, Backup, SUCCESS], [2, Report, FAILED]]", query("SELECT TASK_ID, TASK_NAME, TASK_EXECUTION_STATUS FROM Schedule_Audit ORDER BY 1"));
        assertEquals("[[AUDIT_ID], [TASK_ID], [TASK_NAME], [TASK_EXECUTION_STATUS]]", query("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = '"
                + DB + "' AND TABLE_NAME = 'Schedule_Audit' ORDER BY ORDINAL_POSITION"));
        // Only template 1 has a Java_Api row, and only it becomes a task.
        assertEquals("[[1, Backup, a.Backup]]", query("SELECT * FROM TaskEngine_Task"));
        // Each Scheduled_WorkFlow row loses its fifth value, and some integers turn into booleans.
        // Row 10, (10, 1, 5, 1, 3, 4, 1, 100, -1, 0, 1), becomes [10, 1, 5, 1, 4, true, 100, -1,
        // false, true].
        assertEquals("[[10, 1, 5, 1, 4, true, 100, -1, false, true], [11, 2, 0, 2, 3, false, 200, 10, true, false]]", query("SELECT * FROM Scheduled_Task ORDER BY 1"));
        assertEquals("[[100, 1, 3, false], [101, 2, 2, true]]", query("SELECT INSTANCE_ID, TASK_ID, ADMIN_STATUS, IS_COMMISSIONED FROM Task_Input ORDER BY 1"));
        assertEquals("[[2]]", query("SELECT CURRENTBATCHEND FROM SeqGenState WHERE SEQNAME = 'TASKID'"));
        assertEquals("[[TaskEngineService, threads, 4]]", query("SELECT s.SERVICE_NAME, p.PROPERTY, p.VALUE FROM Service s JOIN ServiceProperties p ON p.SERVICE_ID = s.SERVICE_ID"));
        assertEquals("[[TaskEngineBean]]", query("SELECT BEAN_NAME FROM Bean"));
    }

    /**
     * Snapshot of module names, per-application table counts, physical FKs, personalities and two
     * tables' columns, compared as one string before and after a run.
     */
    private static String state() throws Exception {
        return query("SELECT MODULENAME FROM Module") + query("SELECT APPL_NAME, COUNT(*) FROM TableDetails t JOIN SB_Applications a ON a.APPL_ID = t.APPL_ID GROUP BY 1")
                + query("SELECT CONSTRAINT_NAME FROM information_schema.REFERENTIAL_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = '" + DB + "' ORDER BY 1")
                + query("SELECT PERSONALITYNAME, MODULENAME FROM PersonalityConfiguration") + columns("Periodic") + columns("Task_Input");
    }

    @Test
    void alreadyMigratedDatabaseOnlyGetsItsTableOrders() throws Exception {
        String te = new File(home, "conf/TaskEngine").getPath();
        // Loads the TaskEngine dictionary into the WorkEngine database from setup, so the install
        // meets tables that are already migrated.
        PersistenceInitializer.initializeDB(new File(home, "conf").getPath());
        PersistenceInitializer.loadDBSchema(te);
        PersistenceInitializer.loadDD("TaskEngine", te);
        PersistenceInitializer.stopDB();
        String before = state();

        UMRunner.Result result = run("i");

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.output.contains("TaskEnginePostProcessor install returned 1"), result.output);
        assertEquals(before, state());
        // AND binds tighter than OR, so a row is counted if its order is null, or if it is
        // Templates or Java_Api and its order is not TABLE_ID × 10.
        assertEquals("[[0]]", query("SELECT COUNT(*) FROM TableDetails WHERE TABLE_ORDER IS NULL OR TABLE_NAME IN ('Templates', 'Java_Api') AND TABLE_ORDER <> TABLE_ID * 10"));
        // A revert after the install must also exit 0.
        assertEquals(0, run("r").exitCode);
    }
}
