// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.parser.PPMDataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Loads data dictionaries into the metadata store.
 */
public class MetaDataAccess {

    private MetaDataAccess() {
    }

    /**
     * Parses the dictionary at the URL and adds it to the metadata store; an
     * already loaded module is kept as it is unless replace is set.
     */
    public static DataDictionary loadDataDictionary(URL url, boolean replace) throws MetaDataException {
        return MetaDataUtil.loadDataDictionary(url, replace);
    }

    /**
     * Parses and validates (against the DTD in this jar) one data-dictionary.xml.
     */
    public static DataDictionary parseDataDictionary(URL url) throws MetaDataException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new MetaDataErrorHandler());
            builder.setEntityResolver(new MetaDataEntityResolver());
            Document document;
            InputStream in = url.openStream();
            try {
                document = builder.parse(in, url.toString());
            } finally {
                in.close();
            }
            PPMDataDictionaryParser parser = new PPMDataDictionaryParser(document, url.toString());
            parser.parseDocument();
            return parser.getDataDictionary();
        } catch (MetaDataException e) {
            throw e;
        } catch (Exception e) {
            throw new MetaDataException("Unable to parse the data dictionary " + url, e);
        }
    }
}
