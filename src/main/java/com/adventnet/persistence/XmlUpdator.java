package com.adventnet.persistence;

import com.adventnet.persistence.xml.ConfigurationPopulator;

/**
 * <p><code>XmlUpdator</code> is used to apply and revert XML related changes, reading the
 * XML entries from the given URL.</p>
 */
public interface XmlUpdator {

	public boolean updateChanges(String fileToBeUpdated,String backupdir,PrePostDOXMLChange doXmlChangeListener,ConfigurationPopulator populator)  throws Exception;

	/**
	 * Takes the same arguments as updateChanges, so undoing a change uses the same file, backup
	 * directory, listener and populator.
	 */
	public boolean revertChanges(String fileToBeUpdated,String backupdir,PrePostDOXMLChange doXmlChangeListener,ConfigurationPopulator populator)  throws Exception;

	public int getAction(String fileToBeUpdated);

	public int getPreference(String fileToBeUpdated);

	public String getPopulator(String fileToBeUpdated);
}
