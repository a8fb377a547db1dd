// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The sequence generators by name.
 */
public class SequenceGeneratorRepository {

    private static Map generators = new HashMap();

    private SequenceGeneratorRepository() {
    }

    public static synchronized SequenceGenerator get(String generatorName) {
        return (SequenceGenerator) generators.get(generatorName);
    }

    /**
     * Creates the generators of the table's columns that have one.
     */
    public static synchronized void initGeneratorValues(TableDefinition td) {
        for (Iterator it = td.getColumnList().iterator(); it.hasNext();) {
            ColumnDefinition cd = (ColumnDefinition) it.next();
            if (cd.getUniqueValueGeneration() != null && !generators.containsKey(cd.getUniqueValueGeneration().getGeneratorName())) {
                String name = cd.getUniqueValueGeneration().getGeneratorName();
                generators.put(name, new SequenceGenerator(name, td.getTableName(), cd.getColumnName()));
            }
        }
    }
}
