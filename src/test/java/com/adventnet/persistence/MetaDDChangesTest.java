/*
 * Tests MetaDDChanges steps on one MariaDB schema shared by all methods, run in @Order so each
 * test starts from the state the previous one left. Most tests first undo a step by SQL, in both
 * the real table and its ColumnDetails row, by dropping a column, shrinking a size or deleting
 * allowed values. They then call the step with 1 and check it, and call it with 2 and check again.
 * newRun resets MetaDataUtil's cache between an added column and its removal. The last test runs
 * every install step from M3 in sequence on the database the reverts left behind.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.test.TestDB;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The meta-table migrations on one database, newest step first: each step takes the database
 * back to the version it starts from (SQL), installs, then reverts, which leaves the database
 * at the version the next older step ends at.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MetaDDChangesTest {

    private static final String DB = "umtest_metaddchanges";
    /**
     * JDBC URL for the shared schema, used by every helper.
     */
    private static final String URL = TestDB.MARIADB + DB;

    /**
     * Static, so one directory serves the whole class, as the schema does.
     */
    @TempDir
    static File home;

    @BeforeAll
    static void setUp() throws Exception {
        // The schema is bootstrapped once and then changed by each test in turn.
        TestDB.bootstrap(TestDB.mariaDB(home, DB));
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The database is stopped before its schema is dropped.
        PersistenceInitializer.stopDB();
        TestDB.dropMariaDB(DB);
    }

    private static String one(String sql) throws Exception {
        List<List<Object>> rows = TestDB.query(URL, "root", "", sql);
        // "" means no row, while a SQL NULL in the first column comes back as "null" through
        // String.valueOf.
        return rows.isEmpty() ? "" : String.valueOf(rows.get(0).get(0));
    }

    /** The column in the database: type, length, nullable, default ("" when missing). */
    private static String col(String table, String column) throws Exception {
        // CONCAT_WS skips NULL parts, so an int column has no length part, as in "int YES NULL".
        return one("SELECT CONCAT_WS(' ', DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, IS_NULLABLE, COLUMN_DEFAULT) FROM information_schema.COLUMNS"
                + " WHERE TABLE_SCHEMA = '" + DB + "' AND TABLE_NAME = '" + table + "' AND COLUMN_NAME = '" + column + "'");
    }

    /**
     * Shared FROM, JOIN and WHERE prefix; callers append the table name and close the quote.
     */
    private static final String META = " FROM ColumnDetails c JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME = '";

    /** The column's ColumnDetails row: data type, size, default, nullable ("" when missing). */
    private static String meta(String table, String column) throws Exception {
        // A null DEFAULT_VALUE drops out, as in "CHAR 50 0".
        return one("SELECT CONCAT_WS(' ', c.DATA_TYPE, c.MAX_SIZE, c.DEFAULT_VALUE, c.ISNULLABLE)" + META + table + "' AND c.COLUMN_NAME = '" + column + "'");
    }

    private static String both(String table, String column) throws Exception {
        // " | " is the result for a column absent from both the table and ColumnDetails.
        return col(table, column) + " | " + meta(table, column);
    }

    /** The allowed values of ColumnDetails.DATA_TYPE among the given ones. */
    private static String allowed(String in) throws Exception {
        // GROUP_CONCAT over no rows is NULL, so one() returns "null" when none of the values is
        // allowed; in must be a list of quoted literals.
        return one("SELECT GROUP_CONCAT(a.VALUE ORDER BY a.VALUE) FROM AllowedValues a JOIN ColumnDetails c ON c.COLUMN_ID = a.COLUMN_ID"
                + " WHERE c.COLUMN_NAME = 'DATA_TYPE' AND a.VALUE IN (" + in + ")");
    }

    private static void dropColumn(String table, String column) throws Exception {
        // Removes the column and then, by a multi-table DELETE, its ColumnDetails row, so the two
        // views stay in step.
        TestDB.sql(URL, "ALTER TABLE " + table + " DROP COLUMN " + column,
                "DELETE c" + META + table + "' AND c.COLUMN_NAME = '" + column + "'");
    }

    private static void setSize(String table, String column, int size, String nullable) throws Exception {
        // Always resizes to VARCHAR and sets MAX_SIZE to match; nullable is the SQL text "NULL" or
        // "NOT NULL".
        TestDB.sql(URL, "ALTER TABLE " + table + " MODIFY " + column + " VARCHAR(" + size + ") " + nullable,
                "UPDATE ColumnDetails c JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID SET c.MAX_SIZE = " + size
                + " WHERE t.TABLE_NAME = '" + table + "' AND c.COLUMN_NAME = '" + column + "'");
    }

    /** A later run of the Update Manager: a new cache, from the dictionaries and the meta tables. */
    private static void newRun() throws Exception {
        // Clears the private static cache by reflection, then reloads both dictionaries and
        // refreshes the cache from the schema-browser data.
        Field info = MetaDataUtil.class.getDeclaredField("info");
        info.setAccessible(true);
        info.set(null, null);
        MetaDataAccess.loadDataDictionary(DataDictionary.class.getResource("conf/meta-dd.xml"), false);
        MetaDataAccess.loadDataDictionary(DataDictionary.class.getResource("conf/data-dictionary.xml"), false);
        MetaDataUtil.updateCache(SchemaBrowserUtil.getSBDO());
    }

    @Test
    @Order(1)
    void doChangesFillsTableOrderReformatsInValuesAndSizesCharColumns() throws Exception {
        // Sets up the cases doChanges handles: a null TABLE_ORDER, a non-null one, two
        // RelationalCriteria values and MAX_SIZE 0 on two columns.
        TestDB.sql(URL, "UPDATE TableDetails SET TABLE_ORDER = NULL WHERE TABLE_NAME = 'SeqGenState'",
                "UPDATE TableDetails SET TABLE_ORDER = 7 WHERE TABLE_NAME = 'TableDetails'",
                "INSERT INTO RelationalCriteria (CRITERIA_ID, COMPARATOR, VALUE) VALUES (1, 8, '(275,135,315)'), (2, 0, '(1,2)')",
                "UPDATE ColumnDetails SET MAX_SIZE = 0 WHERE COLUMN_NAME IN ('SEQNAME', 'CURRENTBATCHEND')");
        MetaDDChanges.doChanges();
        // Only the null TABLE_ORDER is filled, with TABLE_ID * 10; the 7 is kept. The IF prints
        // 'ID*10' when they match.
        assertEquals("SeqGenState ID*10,TableDetails 7", one("SELECT GROUP_CONCAT(TABLE_NAME, ' ', IF(TABLE_ORDER = TABLE_ID * 10, 'ID*10', TABLE_ORDER)"
                + " ORDER BY TABLE_NAME) FROM TableDetails WHERE TABLE_NAME IN ('SeqGenState', 'TableDetails')"));
        // With comparator 8, "(275,135,315)" becomes "275::135::315"; with comparator 0, "(1,2)"
        // is left as it was.
        assertEquals("275::135::315,(1,2)", one("SELECT GROUP_CONCAT(VALUE ORDER BY CRITERIA_ID) FROM RelationalCriteria"));
        // The CHAR column gets size 50, while the BIGINT one stays at 0.
        assertEquals("CHAR 50 0", meta("SeqGenState", "SEQNAME"));
        assertEquals("BIGINT 0 1", meta("SeqGenState", "CURRENTBATCHEND"));
    }

    @Test
    @Order(2)
    void sqlTypeAddedAndDropped() throws Exception {
        dropColumn("ColumnDetails", "SQL_TYPE");
        MetaDDChanges.doChanges_FROM_M5_7_TO_M5_9(1);
        assertEquals("int YES NULL | INTEGER 1", both("ColumnDetails", "SQL_TYPE"));
        // Reloads the cache so the remove step finds the column that the add step created.
        newRun();
        MetaDDChanges.doChanges_FROM_M5_7_TO_M5_9(2);
        assertEquals(" | ", both("ColumnDetails", "SQL_TYPE"));
    }

    @Test
    @Order(3)
    void tinyIntAllowedAndRemovedAndAnUnknownOperationChangesNothing() throws Exception {
        TestDB.sql(URL, "DELETE FROM AllowedValues WHERE VALUE = 'TINYINT'");
        MetaDDChanges.doChanges_FROM_M5_4_TO_M5_7(1);
        assertEquals("TINYINT", allowed("'TINYINT'"));
        // Operation 3 is neither add nor remove, and TINYINT is still allowed afterwards.
        MetaDDChanges.doChanges_FROM_M5_4_TO_M5_7(3);
        assertEquals("TINYINT", allowed("'TINYINT'"));
        MetaDDChanges.doChanges_FROM_M5_4_TO_M5_7(2);
        assertEquals("null", allowed("'TINYINT'"));
    }

    private static String index() throws Exception {
        return one("SELECT COLUMN_NAME FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = '" + DB + "' AND INDEX_NAME = 'TableDetails_IDX1'")
                + " | " + one("SELECT CONCAT_WS(' ', t.TABLE_NAME, c.COLUMN_NAME) FROM ConstraintDefinition d JOIN TableDetails t ON t.TABLE_ID = d.TABLE_ID"
                + " LEFT JOIN IndexDefinition i ON i.INDEX_CONS_ID = d.CONSTRAINT_ID LEFT JOIN ColumnDetails c ON c.COLUMN_ID = i.COLUMN_ID"
                + " WHERE d.CONSTRAINT_NAME = 'TableDetails_IDX1'");
    }

    @Test
    @Order(4)
    void tableOrderIndexAndNCharAddedAndRemoved() throws Exception {
        // Removes the index, its constraint row and NCHAR; widening VALUE to 255 lets the step's
        // 180 show.
        TestDB.sql(URL, "DROP INDEX TableDetails_IDX1 ON TableDetails", "DELETE FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'TableDetails_IDX1'",
                "DELETE FROM AllowedValues WHERE VALUE = 'NCHAR'");
        setSize("AllowedValues", "VALUE", 255, "NOT NULL");
        MetaDDChanges.doChanges_FROM_M5_2_TO_M5_3(1);
        assertEquals("TABLE_ORDER | TableDetails TABLE_ORDER", index());
        assertEquals("NCHAR", allowed("'NCHAR'"));
        assertEquals("varchar 180 NO | CHAR 180 0", both("AllowedValues", "VALUE"));
        MetaDDChanges.doChanges_FROM_M5_2_TO_M5_3(2);
        assertEquals(" | ", index());
        // Removing the index leaves no IndexDefinition row without its constraint.
        assertEquals("0", one("SELECT COUNT(*) FROM IndexDefinition i LEFT JOIN ConstraintDefinition d ON d.CONSTRAINT_ID = i.INDEX_CONS_ID WHERE d.CONSTRAINT_ID IS NULL"));
        assertEquals("null", allowed("'NCHAR'"));
    }

    @Test
    @Order(5)
    void createTableAddedAndDropped() throws Exception {
        dropColumn("TableDetails", "CREATETABLE");
        MetaDDChanges.doChanges_FROM_M4_18_TO_M5_2(1);
        assertEquals("tinyint NO 1 | BOOLEAN true 0", both("TableDetails", "CREATETABLE"));
        newRun();
        MetaDDChanges.doChanges_FROM_M4_18_TO_M5_2(2);
        assertEquals(" | ", both("TableDetails", "CREATETABLE"));
    }

    /**
     * Each entry is table, column, expected widened size and nullability.
     */
    private static final String[][] SIZES = {{"ColumnDetails", "COLUMN_NAME", "150", "NOT NULL"}, {"ColumnDetails", "DISPLAY_NAME", "150", "NULL"},
        {"ColumnDetails", "NAME_COLUMN", "150", "NULL"}, {"ColumnDetails", "GENERATOR_NAME", "250", "NULL"},
        {"ColumnDetails", "DEFAULT_VALUE", "255", "NULL"}, {"AllowedValues", "VALUE", "255", "NOT NULL"}};

    private static String sizes() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String[] s : SIZES) {
            // Strips " NULL" and a trailing ISNULLABLE digit. For example, "varchar 150 YES NULL |
            // CHAR 150 1" becomes "varchar 150 YES | CHAR 150".
            sb.append(both(s[0], s[1]).replaceAll(" NULL| 1$| 0$", "")).append(", ");
        }
        return sb.toString();
    }

    @Test
    @Order(6)
    void sixSizesWidened() throws Exception {
        for (String[] s : SIZES) {
            // Shrinks all six to 100 while keeping their nullability.
            setSize(s[0], s[1], 100, s[3]);
        }
        MetaDDChanges.doChanges_FROM_M4_15_TO_M4_18(1);
        String widened = "varchar 150 NO | CHAR 150, varchar 150 YES | CHAR 150, varchar 150 YES | CHAR 150, "
                + "varchar 250 YES | CHAR 250, varchar 255 YES | CHAR 255, varchar 255 NO | CHAR 255, ";
        assertEquals(widened, sizes());
        MetaDDChanges.doChanges_FROM_M4_15_TO_M4_18(2);
        // Operation 2 leaves the widened sizes in place.
        assertEquals(widened, sizes());
    }

    @Test
    @Order(7)
    void nameColumnAddedAndDropped() throws Exception {
        dropColumn("ColumnDetails", "NAME_COLUMN");
        MetaDDChanges.doChanges_FROM_M4_2_TO_M4_15(1);
        assertEquals("varchar 128 YES NULL | CHAR 128 1", both("ColumnDetails", "NAME_COLUMN"));
        newRun();
        MetaDDChanges.doChanges_FROM_M4_2_TO_M4_15(2);
        assertEquals(" | ", both("ColumnDetails", "NAME_COLUMN"));
    }

    @Test
    @Order(8)
    void tableOrderAddedFilledAndDroppedWithANewColumnIdFromTheSequence() throws Exception {
        dropColumn("TableDetails", "TABLE_ORDER");
        MetaDDChanges.doChanges_FROM_M3_1_TO_M4_2(1);
        assertEquals("bigint YES NULL | BIGINT 1", both("TableDetails", "TABLE_ORDER"));
        // <=> is null-safe, so a row with a null TABLE_ORDER would also be counted here.
        assertEquals("0", one("SELECT COUNT(*) FROM TableDetails WHERE NOT TABLE_ORDER <=> TABLE_ID * 10"));
        // The new column takes the highest COLUMN_ID, and the ColumnDetails sequence's batch end
        // equals it.
        String id = one("SELECT MAX(COLUMN_ID) FROM ColumnDetails");
        assertEquals(id, one("SELECT c.COLUMN_ID" + META + "TableDetails' AND c.COLUMN_NAME = 'TABLE_ORDER'"));
        assertEquals(id, one("SELECT CURRENTBATCHEND FROM SeqGenState WHERE SEQNAME = 'ColumnDetails.COLUMN_ID'"));
        newRun();
        MetaDDChanges.doChanges_FROM_M3_1_TO_M4_2(2);
        assertEquals(" | ", both("TableDetails", "TABLE_ORDER"));
    }

    @Test
    @Order(9)
    void seqNameWidenedAndSCharSBlobAllowedAndRemoved() throws Exception {
        setSize("SeqGenState", "SEQNAME", 50, "NOT NULL");
        TestDB.sql(URL, "DELETE FROM AllowedValues WHERE VALUE IN ('SCHAR', 'SBLOB')");
        MetaDDChanges.doChanges_FROM_M3_TO_M3_1(1);
        // SEQNAME goes from 50 to 100, and reverting keeps the width while removing both allowed
        // values.
        assertEquals("varchar 100 NO | CHAR 100 0", both("SeqGenState", "SEQNAME"));
        assertEquals("SBLOB,SCHAR", allowed("'SCHAR', 'SBLOB'"));
        MetaDDChanges.doChanges_FROM_M3_TO_M3_1(2);
        assertEquals("varchar 100 NO | CHAR 100 0", both("SeqGenState", "SEQNAME"));
        assertEquals("null", allowed("'SCHAR', 'SBLOB'"));
    }

    @Test
    @Order(10)
    void allStepsFromM3InOneRunFindTheRowsThatEarlierStepsInserted() throws Exception {
        // Reloads the cache after the earlier reverts dropped SQL_TYPE, CREATETABLE, NAME_COLUMN
        // and TABLE_ORDER.
        newRun();
        MetaDDChanges.doChanges_FROM_M3_TO_M3_1(1);
        MetaDDChanges.doChanges_FROM_M3_1_TO_M4_2(1);
        MetaDDChanges.doChanges_FROM_M4_2_TO_M4_15(1);
        MetaDDChanges.doChanges_FROM_M4_15_TO_M4_18(1);
        MetaDDChanges.doChanges_FROM_M4_18_TO_M5_2(1);
        MetaDDChanges.doChanges_FROM_M5_2_TO_M5_3(1);
        MetaDDChanges.doChanges_FROM_M5_4_TO_M5_7(1);
        MetaDDChanges.doChanges_FROM_M5_7_TO_M5_9(1);
        // NAME_COLUMN is added at 128 by the M4_2 step and widened to 150 by the next step in the
        // same run. Likewise, the index step finds the TABLE_ORDER column that the M3_1 step
        // added.
        assertEquals("varchar 150 YES NULL | CHAR 150 1", both("ColumnDetails", "NAME_COLUMN"));
        assertEquals("TABLE_ORDER | TableDetails TABLE_ORDER", index());
        assertEquals("int YES NULL | INTEGER 1", both("ColumnDetails", "SQL_TYPE"));
    }
}
