// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata;

/**
 * The generator (a sequence, by name) that gives a column its values.
 */
public class UniqueValueGeneration {

    private String generatorName;

    public UniqueValueGeneration(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getGeneratorName() {
        return generatorName;
    }

    public boolean equals(Object o) {
        return o instanceof UniqueValueGeneration && generatorName.equals(((UniqueValueGeneration) o).generatorName);
    }

    public int hashCode() {
        return generatorName.hashCode();
    }

    public String toString() {
        return generatorName;
    }
}
