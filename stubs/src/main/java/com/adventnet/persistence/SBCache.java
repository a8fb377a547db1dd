// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * The TABLE_IDs of the tables: from the metadata cache, else from TableDetails.
 */
public class SBCache {

    private SBCache() {
    }

    public static Object getTableID(String tableName) throws DataAccessException {
        return MetaDataUtil.getTableID(tableName);
    }

    public static String getTableName(Object tableID) throws DataAccessException {
        String name = MetaDataUtil.getTableName(tableID);
        if (name == null) {
            Row row = DataAccess.get("TableDetails", new Criteria(new Column("TableDetails", "TABLE_ID"), tableID, QueryConstants.EQUAL)).getRow("TableDetails");
            name = (row == null) ? null : (String) row.get("TABLE_NAME");
        }
        return name;
    }
}
