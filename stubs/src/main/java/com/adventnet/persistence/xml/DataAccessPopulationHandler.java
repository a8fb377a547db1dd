// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;

public class DataAccessPopulationHandler {

    private DataAccessPopulationHandler() {
    }

    /**
     * Adds the ConfFile row of a module's conf file, whose URL (given relative
     * to the module's conf folder) becomes relative to the server folder.
     */
    public static void addConfFileRows(ConfUrlInfo info, DataObject data, Row confFileRow) throws DataAccessException {
        File file = new File(info.getServerURL().getPath(), "conf/" + info.getModuleName() + "/" + confFileRow.get("URL"));
        confFileRow.set("URL", ConfUrlInfo.getRelativePath(file.getPath()));
        data.addRow(confFileRow);
    }
}
