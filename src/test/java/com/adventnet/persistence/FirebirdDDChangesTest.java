/*
 * Loads the old Shop dictionary into a Firebird database, inserts a Shop and an Item row, then
 * builds changes and their reverts from the new dictionary with DataModelUpdateUtil and applies
 * them. The test checks that the cached dictionary and the one read back through SchemaBrowserUtil
 * both describe the same as the new dictionary. It then reopens the file over JDBC and checks that
 * the row survived with the new column null and the expected nullability.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.test.TestDB;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Dictionary changes applied on Firebird, whose column changes take a statement each.
 */
class FirebirdDDChangesTest {

    @TempDir
    File home;

    @Test
    void changesAppliedWithTheRowsKept() throws Exception {
        // Both properties are set before bootstrap so that everything after it sees them.
        System.setProperty("LocalMetaData", "com.adventnet.persistence.PPMMetaDataInfo");
        System.setProperty("UpdateOperation", "1");
        File db = new File(home, "SHOP.FDB");
        TestDB.bootstrap(TestDB.firebirdDB(home, db));
        File old = new File(getClass().getResource("/dd/old").toURI());
        PersistenceInitializer.loadDBSchema(old.getPath());
        PersistenceInitializer.loadDD("Shop", old.getPath());
        // Rows are inserted before the changes so the test can prove they are kept; names are
        // quoted because Firebird folds unquoted identifiers to upper case.
        RelationalAPI.getInstance().execute("INSERT INTO \"Shop\" VALUES (1, 'main')");
        RelationalAPI.getInstance().execute("INSERT INTO \"Item\" (\"ITEM_ID\", \"SHOP_ID\", \"NAME\", \"PRICE\", \"COLOUR\") VALUES (1, 1, 'pen', 10, 'red')");
        URL latestURL = getClass().getResource("/dd/new/dd-files.xml");
        // One list slot per change type; generateChangesForDD fills the changes and, in the same
        // slots, their reverts.
        List[] changes = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        List[] reverts = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        DataModelUpdateUtil.generateChangesForDD(DataModelUpdateUtil.getDataDictionary(latestURL), changes, reverts);

        DataModelUpdateUtil.applyDDChanges(changes, reverts, new CustomDDChangeListener());

        String expected = DataModelUpdateUtilTest.describe(DataModelUpdateUtil.getDataDictionary(latestURL));
        assertEquals(expected, DataModelUpdateUtilTest.describe(MetaDataUtil.getDataDictionary("Shop")));
        assertEquals(expected, DataModelUpdateUtilTest.describe(SchemaBrowserUtil.getDataDictionary("Shop")));
        // The database is stopped before the file is read through a plain JDBC URL.
        PersistenceInitializer.stopDB();
        String url = TestDB.FIREBIRD + db.getPath();
        assertEquals("[[1, pen, 10, red, null]]", TestDB.query(url, "SYSDBA", "masterkey",
                "SELECT \"ITEM_ID\", \"NAME\", \"PRICE\", \"COLOUR\", \"NEWCOL\" FROM \"Item\"").toString());
        // RDB$NULL_FLAG 1 marks NOT NULL and null marks nullable, so SHOP_ID, COLOUR and NEWCOL
        // accept nulls after the changes.
        assertEquals("[[ITEM_ID, 1], [SHOP_ID, null], [NAME, 1], [PRICE, 1], [COLOUR, null], [NEWCOL, null]]", TestDB.query(url, "SYSDBA",
                "masterkey", "SELECT TRIM(RDB$FIELD_NAME), RDB$NULL_FLAG FROM RDB$RELATION_FIELDS WHERE RDB$RELATION_NAME = 'Item' "
                + "ORDER BY RDB$FIELD_POSITION").toString());
    }
}
