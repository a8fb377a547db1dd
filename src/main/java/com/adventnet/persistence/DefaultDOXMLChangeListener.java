/*
 * Implements PrePostDOXMLChange by approving every conf XML change without reading the notify
 * object, then logging at INFO once the file's changes are written.
 */
package com.adventnet.persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default listener of conf XML changes: lets every change through.
 */
public class DefaultDOXMLChangeListener implements PrePostDOXMLChange {

  private static Logger logger = Logger.getLogger(DefaultDOXMLChangeListener.class.getName());

  public boolean preInvoke(String fileToBeUpdated, DoXmlChangeNotifyObject notifyObject) throws Exception{
    // Always true, so no file is skipped.
    return true;
  }

  public void postInvoke(String fileToBeUpdated, DataObject commitedDO) throws Exception{
    logger.log(Level.INFO, "Changes of [{0}] written", fileToBeUpdated);
  }
}
