// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata;

import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the DTD of the data-dictionary format to the copy in this jar.
 */
public class MetaDataEntityResolver implements EntityResolver {

    private boolean handlePublicID = false;

    public void handlePublicID(boolean handle) {
        this.handlePublicID = handle;
    }

    public InputSource resolveEntity(String publicId, String systemId) throws java.io.IOException {
        if (isDTD(systemId) || (handlePublicID && isDTD(publicId))) {
            URL dtd = DataDictionary.class.getResource("conf/data-dictionary.dtd");
            InputSource source = new InputSource(dtd.openStream());
            source.setSystemId(dtd.toString());
            return source;
        }
        return null;
    }

    private static boolean isDTD(String id) {
        return id != null && id.endsWith("data-dictionary.dtd");
    }
}
