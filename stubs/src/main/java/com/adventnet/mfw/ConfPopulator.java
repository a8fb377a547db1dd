// Replacement of the service framework (not the product's code): written from its callers in this project.
package com.adventnet.mfw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

public class ConfPopulator {

    private ConfPopulator() {
    }

    /**
     * The MODULE_ID of the module's Module row, or null.
     */
    public static Long getModuleId(String moduleName) throws Exception {
        Row row = DataAccess.get("Module", new Criteria(new Column("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL)).getRow("Module");
        return row == null ? null : (Long) row.get("MODULE_ID");
    }
}
