/*
 * Loads the old Shop dictionary and a few rows into one MariaDB database shared by all tests, then
 * checks DataModelUpdateUtil against the dictionaries under /dd/old and /dd/new. One test checks
 * the order of the changes between the two dictionaries and which dictionary MetaDataUtil returns.
 * Another applies them with applyDDChanges and compares the database, the meta tables and the
 * cache. The rest check refused changes, validation on existing rows, and reverting with
 * ignore.maxsize. The database and the system properties are shared, so a test that changes
 * UpdateOperation, the rows or the PPM switch sets them back in a finally block.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.test.TestDB;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Comparing two dictionaries and applying the changes to a database set up from the old one.
 */
class DataModelUpdateUtilTest {

    private static final String DB = "umtest_ddchanges";

    @TempDir
    static File home;

    @BeforeAll
    static void setUp() throws Exception {
        // PPMMetaDataInfo serves the metadata once usePPMMetaData(true) is called; the first test
        // switches it on to read the parsed new dictionary.
        System.setProperty("LocalMetaData", "com.adventnet.persistence.PPMMetaDataInfo");
        // 1 is the value the suite runs under; the revert test sets 2 and restores 1 when it is
        // done.
        System.setProperty("UpdateOperation", "1");
        File conf = TestDB.mariaDB(home, DB);
        TestDB.bootstrap(conf);
        File old = new File(DataModelUpdateUtilTest.class.getResource("/dd/old").toURI());
        PersistenceInitializer.loadDBSchema(old.getPath());
        PersistenceInitializer.loadDD("Shop", old.getPath());
        // Two items with price and colour are what the applied changes must keep, as the final row
        // check shows.
        TestDB.sql(TestDB.MARIADB + DB, "INSERT INTO Shop VALUES (1, 'main')",
                "INSERT INTO Item (ITEM_ID, SHOP_ID, NAME, PRICE, COLOUR) VALUES (1, 1, 'pen', 10, 'red'), (2, 1, 'ink', 3, 'blue')",
                "INSERT INTO ItemTag VALUES (1, 'new'), (2, 'new')");
    }

    @AfterAll
    static void tearDown() throws Exception {
        PersistenceInitializer.stopDB();
        TestDB.dropMariaDB(DB);
    }

    private static URL resource(String name) {
        return DataModelUpdateUtilTest.class.getResource(name);
    }

    /**
     * A change is one of three kinds: a TableDefinition to create, a String naming a table to
     * drop, or an AlterTableQuery. The last prints as operation type, table and column, or the
     * constraint when there is no column, e.g. "7 Item Item_FK1".
     */
    private static String describe(Object change) {
        if (change instanceof TableDefinition) {
            return "create " + ((TableDefinition) change).getTableName();
        } else if (change instanceof String) {
            return "drop " + change;
        }
        AlterTableQuery atq = (AlterTableQuery) change;
        return atq.getOperationType() + " " + atq.getTableName() + " " + (atq.getColumnName() != null ? atq.getColumnName() : atq.getConstraintName());
    }

    @Test
    void changesOfTwoDictionariesInOrderWithTheNewOneKeptApart() throws Exception {
        // Kept to check that comparing the dictionaries does not replace the cached one.
        DataDictionary installed = MetaDataUtil.getDataDictionary("Shop");
        DataDictionary existing = DataModelUpdateUtil.getDataDictionary(resource("/dd/old/data-dictionary.xml"));
        DataDictionary latest = DataModelUpdateUtil.getDataDictionary(resource("/dd/new/dd-files.xml"));

        // The existing dictionary is passed second; the result is one list, in the order asserted
        // below.
        List changes = DataModelUpdateUtil.generateChangesForDD(latest, existing);

        List<String> described = new ArrayList<String>();
        for (Object change : changes) {
            described.add(describe(change));
        }
        // Item_FK1 appears twice with different operation types, near the start and near the end.
        // The new Coupon table comes after the key and column changes, and the dropped Legacy
        // table and OLDCOL come last.
        assertEquals(Arrays.asList("7 Item Item_FK1", "7 Legacy Legacy_FK1", "5 Item Item_UK1", "8 ItemTag ItemTag_PK",
                "11 Item Item_IDX1", "1 Item NEWCOL", "1 ItemTag POS", "2 Item PRICE", "2 Item COLOUR", "2 ItemTag TAG", "10 Item Item_IDX2",
                "9 ItemTag ItemTag_PK", "4 Item Item_UK1", "create Coupon", "6 Item Item_FK1", "drop Legacy", "3 Item OLDCOL"), described);
        // Entry 7 carries the new definition of PRICE: BIGINT, default 5, not null.
        AlterTableQuery price = (AlterTableQuery) changes.get(7);
        assertEquals("BIGINT", price.getDataType());
        assertEquals(Long.valueOf(5), price.getDefaultValue());
        assertEquals(false, price.isNullable());
        // Entry 8 widens COLOUR to 30 and adds green after red and blue.
        AlterTableQuery colour = (AlterTableQuery) changes.get(8);
        assertEquals(30, colour.getMaxLength());
        assertEquals(Arrays.asList("red", "blue", "green"), colour.getAllowedValues().getValueList());
        assertEquals(0, ((AlterTableQuery) changes.get(14)).getFKConstraint());

        // MetaDataUtil still returns the installed dictionary, while under the PPM metadata it
        // returns the parsed latest one.
        assertSame(installed, MetaDataUtil.getDataDictionary("Shop"));
        PPMMetaDataInfo.usePPMMetaData(true);
        try {
            assertSame(latest, MetaDataUtil.getDataDictionary("Shop"));
        } finally {
            PPMMetaDataInfo.usePPMMetaData(false);
        }
    }

    /** The dictionary as text: tables, columns and keys in a fixed order. */
    static String describe(DataDictionary dd) {
        // Tables, keys and allowed values are sorted, so two dictionaries with the same content
        // give the same text whatever order they iterate in.
        List<String> tables = new ArrayList<String>();
        for (Iterator it = dd.getTableDefinitions().iterator(); it.hasNext();) {
            TableDefinition td = (TableDefinition) it.next();
            StringBuilder sb = new StringBuilder(td.getTableName()).append(":");
            for (Iterator c = td.getColumnList().iterator(); c.hasNext();) {
                ColumnDefinition cd = (ColumnDefinition) c.next();
                AllowedValues av = cd.getAllowedValues();
                // Sorting a copy leaves the dictionary's own value list in its order.
                List values = av == null ? null : new ArrayList(av.getValueList());
                if (values != null) {
                    Collections.sort(values);
                }
                // A not-null column with default 5 gets " not null =5" inside its parentheses, and
                // " gen" marks a generated value.
                sb.append(" ").append(cd.getColumnName()).append(" ").append(cd.getDataType()).append("(").append(cd.getMaxLength())
                        .append(cd.isNullable() ? "" : " not null").append(cd.getDefaultValue() != null ? " =" + cd.getDefaultValue() : "")
                        .append(cd.getUniqueValueGeneration() != null ? " gen" : "").append(values != null ? " " + values : "").append(")");
            }
            sb.append(" pk ").append(td.getPrimaryKey());
            List<String> keys = new ArrayList<String>();
            for (Iterator k = td.getForeignKeyList().iterator(); k.hasNext();) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) k.next();
                keys.add("fk " + fk.getName() + fk.getFkColumns() + fk.getMasterTableName() + fk.getFkRefColumns() + fk.getConstraints());
            }
            for (Iterator k = td.getUniqueKeys().iterator(); k.hasNext();) {
                keys.add("uk " + k.next());
            }
            for (Iterator k = td.getIndexes().iterator(); k.hasNext();) {
                keys.add("idx " + k.next());
            }
            Collections.sort(keys);
            tables.add(sb.append(" ").append(keys).toString());
        }
        Collections.sort(tables);
        return String.join("\n", tables);
    }

    private static List<List<Object>> query(String sql) throws Exception {
        // Same database as the setup, as root with an empty password.
        return TestDB.query(TestDB.MARIADB + DB, "root", "", sql);
    }

    @Test
    void changesAppliedToTheDatabaseTheMetaTablesAndTheCache() throws Exception {
        URL latestURL = resource("/dd/new/dd-files.xml");
        // Both arrays have one slot per change type; generateChangesForDD fills the slots with the
        // changes and with the reverse of each.
        List[] changes = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        List[] reverts = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        DataModelUpdateUtil.generateChangesForDD(DataModelUpdateUtil.getDataDictionary(latestURL), changes, reverts);

        DataModelUpdateUtil.applyDDChanges(changes, reverts, new CustomDDChangeListener());

        // The new dictionary, the cache (MetaDataUtil) and the meta tables (SchemaBrowserUtil)
        // must all describe to the same text.
        String expected = describe(DataModelUpdateUtil.getDataDictionary(latestURL));
        assertEquals(expected, describe(MetaDataUtil.getDataDictionary("Shop")));
        assertEquals(expected, describe(SchemaBrowserUtil.getDataDictionary("Shop")));
        String schema = "TABLE_SCHEMA = '" + DB + "'";
        // PRICE is now BIGINT NOT NULL with default 5, COLOUR is 30 wide, NEWCOL is added and
        // OLDCOL is gone.
        assertEquals("[[ITEM_ID, bigint(20), NO, null], [SHOP_ID, bigint(20), YES, NULL], [NAME, varchar(50), NO, null], "
                + "[PRICE, bigint(20), NO, 5], [COLOUR, varchar(30), YES, NULL], [NEWCOL, varchar(20), YES, NULL]]",
                query("SELECT COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE, COLUMN_DEFAULT FROM information_schema.COLUMNS WHERE " + schema
                        + " AND TABLE_NAME = 'Item' ORDER BY ORDINAL_POSITION").toString());
        // Item_IDX1 is gone, Item_UK1 now spans NAME and SHOP_ID, and the ItemTag key has POS as
        // its third column.
        assertEquals("[[Item, Item_IDX2, COLOUR], [Item, Item_UK1, NAME,SHOP_ID], [ItemTag, ItemTag_PK, ITEM_ID,TAG,POS]]",
                query("SELECT TABLE_NAME, INDEX_NAME, GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX) FROM information_schema.STATISTICS WHERE "
                        + schema + " AND INDEX_NAME IN ('Item_IDX1', 'Item_IDX2', 'Item_UK1', 'ItemTag_PK') GROUP BY TABLE_NAME, INDEX_NAME").toString());
        // Item_FK1 comes back with RESTRICT and the new Coupon_FK1 uses CASCADE; Legacy's key went
        // with its table.
        assertEquals("[[Coupon_FK1, CASCADE], [Item_FK1, RESTRICT]]", query("SELECT CONSTRAINT_NAME, DELETE_RULE FROM "
                + "information_schema.REFERENTIAL_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = '" + DB + "' AND TABLE_NAME IN ('Item', 'Coupon', 'Legacy') ORDER BY 1").toString());
        assertEquals("[[Coupon], [Item], [ItemTag], [Shop]]", query("SELECT TABLE_NAME FROM information_schema.TABLES WHERE " + schema
                + " AND TABLE_NAME IN ('Shop', 'Item', 'ItemTag', 'Legacy', 'Coupon') ORDER BY 1").toString());
        // The existing rows survive all the changes with their values.
        assertEquals("[[1, pen, 10, red], [2, ink, 3, blue]]", query("SELECT ITEM_ID, NAME, PRICE, COLOUR FROM Item ORDER BY 1").toString());
    }

    /** Adds the column MANDATORY, not null and with no default, to the table. */
    private static AlterTableQuery mandatory(String table) {
        // Type 1, which the refused-changes test routes to the ADD_COLUMN slot.
        AlterTableQuery mandatory = new AlterTableQueryImpl(table, "MANDATORY", 1);
        mandatory.setDataType("CHAR");
        mandatory.setMaxLength(10);
        mandatory.setNullable(false);
        return mandatory;
    }

    @Test
    void refusedChangesThrowAndAreNotMade() throws Exception {
        AlterTableQuery mandatory = mandatory("Item");
        // Type 2 on NAME asks for CHAR(10), narrower than its current 50.
        AlterTableQuery shorter = new AlterTableQueryImpl("Item", "NAME", 2);
        shorter.setDataType("CHAR");
        shorter.setMaxLength(10);
        shorter.setNullable(false);
        for (AlterTableQuery atq : new AlterTableQuery[]{mandatory, shorter}) {
            final List[] changes = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
            final List[] reverts = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
            // Each query goes in the slot its type selects, with a type-3 query on the same column
            // as its revert.
            changes[atq.getOperationType() == 1 ? DataModelUpdateUtil.ADD_COLUMN : DataModelUpdateUtil.MODIFY_COLUMN] = new ArrayList(Arrays.asList(atq));
            reverts[atq.getOperationType() == 1 ? DataModelUpdateUtil.DELETE_COLUMN : DataModelUpdateUtil.MODIFY_COLUMN] = new ArrayList(Arrays.asList(
                    new AlterTableQueryImpl("Item", atq.getColumnName(), 3)));
            // Each change must throw when applied on its own.
            assertThrows(Exception.class, () -> DataModelUpdateUtil.applyDDChanges(changes, reverts, new CustomDDChangeListener()));
        }
        // Neither change is left behind: no MANDATORY column, and NAME still 50 wide in the cache
        // and the database.
        assertEquals(null, MetaDataUtil.getTableDefinitionByName("Item").getColumnDefinitionByName("MANDATORY"));
        assertEquals(50, MetaDataUtil.getTableDefinitionByName("Item").getColumnDefinitionByName("NAME").getMaxLength());
        assertEquals("[[NAME, varchar(50)]]", query("SELECT COLUMN_NAME, COLUMN_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = '"
                + DB + "' AND TABLE_NAME = 'Item' AND COLUMN_NAME IN ('NAME', 'MANDATORY')").toString());
    }

    @Test
    void validationRefusesAMandatoryColumnOnOneRowAndNullsInANotNullColumnOfANewType() throws Exception {
        AlterTableQuery notNull = new AlterTableQueryImpl("Item", "SHOP_ID", 2);
        notNull.setDataType("DOUBLE");
        notNull.setNullable(false);
        // An item inserted without SHOP_ID gives the column a null that the not-null DOUBLE change
        // must refuse; Shop's single row does the same for MANDATORY, which has no default.
        TestDB.sql(TestDB.MARIADB + DB, "INSERT INTO Item (ITEM_ID, NAME) VALUES (3, 'cap')");
        try {
            for (final AlterTableQuery atq : new AlterTableQuery[]{mandatory("Shop"), notNull}) {
                assertThrows(MetaDataException.class, () -> DataModelUpdateUtil.validateAlterTableQuery(atq));
            }
        } finally {
            // Removing the row keeps the two seeded items for the other tests.
            TestDB.sql(TestDB.MARIADB + DB, "DELETE FROM Item WHERE ITEM_ID = 3");
        }
    }

    @Test
    void revertIgnoringASmallerSizeKeepsTheColumnsOtherChanges() throws Exception {
        TableDefinition installed = DataModelUpdateUtil.getDataDictionary(resource("/dd/new/dd-files.xml")).getTableDefinitionByName("Item");
        // The backup (old) dictionary is passed first, where the newer dictionary goes when
        // installing.
        TableDefinition backup = DataModelUpdateUtil.getDataDictionary(resource("/dd/old/data-dictionary.xml")).getTableDefinitionByName("Item");
        List[] changes = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        System.setProperty("UpdateOperation", "2");
        // The shared properties are reset in the finally block so other tests are not affected.
        UpdateManagerUtil.getProperties().setProperty("ignore.maxsize", "true");
        try {
            DataModelUpdateUtil.generateChangesForTD(backup, installed, changes, new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES]);
        } finally {
            System.setProperty("UpdateOperation", "1");
            UpdateManagerUtil.getProperties().remove("ignore.maxsize");
        }
        List<String> colour = new ArrayList<String>();
        for (Object change : changes[DataModelUpdateUtil.MODIFY_COLUMN]) {
            AlterTableQuery atq = (AlterTableQuery) change;
            if (atq.getColumnName().equals("COLOUR")) {
                colour.add(atq.getMaxLength() + " " + atq.getAllowedValues().getValueList());
            }
        }
        // Only one COLOUR change is generated: the smaller backup width is ignored so 30 stays,
        // while the allowed values go back to red and blue.
        assertEquals(Arrays.asList("30 [red, blue]"), colour);
    }
}
