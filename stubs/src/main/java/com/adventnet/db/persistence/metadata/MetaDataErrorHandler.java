// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Fails the parse of a data dictionary on any error of validation.
 */
public class MetaDataErrorHandler implements ErrorHandler {

    private static final Logger OUT = Logger.getLogger(MetaDataErrorHandler.class.getName());

    public void warning(SAXParseException e) {
        OUT.log(Level.WARNING, "Warning while parsing the data dictionary at line {0}: {1}", new Object[]{e.getLineNumber(), e.getMessage()});
    }

    public void error(SAXParseException e) throws SAXException {
        throw new SAXException("Invalid data dictionary at line " + e.getLineNumber() + ": " + e.getMessage(), e);
    }

    public void fatalError(SAXParseException e) throws SAXException {
        throw new SAXException("Invalid data dictionary at line " + e.getLineNumber() + ": " + e.getMessage(), e);
    }
}
