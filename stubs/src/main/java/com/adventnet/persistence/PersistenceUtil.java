// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PersistenceUtil {

    private PersistenceUtil() {
    }

    /**
     * The dictionary of a data-dictionary.xml (or of the files a dd-files.xml lists).
     */
    public static DataDictionary getDataDictionary(URL url) throws Exception {
        return DataModelUpdateUtil.getDataDictionary(url);
    }

    /**
     * Adds the rows of conf/&lt;module&gt;/&lt;file&gt; to the database, with its
     * ConfFile row and the UVHValues rows of its patterns.
     */
    public static void populate(String moduleName, String fileName) throws Exception {
        String serverDir = System.getProperty("server.dir", System.getProperty("server.home", "."));
        populate(new File(serverDir + "/conf/" + moduleName + "/" + fileName));
    }

    static void populate(File file) throws Exception {
        DataObject data = Xml2DoConverter.transform(file.toURI().toURL());
        Row confFile = data.getRow("ConfFile");
        if (confFile == null) {
            confFile = new Row("ConfFile");
            data.addRow(confFile);
        }
        confFile.set("URL", ConfUrlInfo.getRelativePath(file.getCanonicalPath()));
        DataAccess.add(data);
    }

    /**
     * The tables in an order where each comes after the tables its foreign keys refer to.
     */
    public static List sortTables(List tableNames) throws DataAccessException {
        List sorted = new ArrayList();
        for (Iterator it = tableNames.iterator(); it.hasNext();) {
            visit((String) it.next(), tableNames, sorted, new ArrayList());
        }
        return sorted;
    }

    private static void visit(String table, List tableNames, List sorted, List path) throws DataAccessException {
        if (sorted.contains(table) || path.contains(table)) {
            return;
        }
        path.add(table);
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
            if (td != null) {
                for (Iterator it = td.getForeignKeyList().iterator(); it.hasNext();) {
                    String master = ((ForeignKeyDefinition) it.next()).getMasterTableName();
                    if (tableNames.contains(master)) {
                        visit(master, tableNames, sorted, path);
                    }
                }
            }
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
        sorted.add(table);
    }

    /**
     * The join of a table of a personality with the personality's dominant
     * table (the dominant table as the base), or null for the dominant table itself.
     */
    public static Join getJoinWithDominantTable(String tableName) throws DataAccessException {
        String dominant = PersonalityConfigurationUtil.getDominantTable(tableName);
        if (dominant == null || dominant.equals(tableName)) {
            return null;
        }
        return QueryConstructor.getJoin(dominant, tableName, Join.INNER_JOIN);
    }

    /**
     * The columns of the join of the base table, or of the joined table.
     */
    public static String[] getColumns(Join join, boolean ofBaseTable) {
        return ofBaseTable ? join.getBaseTableColumns() : join.getReferencedTableColumns();
    }
}
