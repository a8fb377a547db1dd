package com.adventnet.persistence;

import com.adventnet.persistence.xml.ConfigurationPopulator;

/**
 * <p><code>XmlUpdator</code> is used to apply and revert XML related changes, reading the
 * XML entries from the given URL.</p>
 */
public interface XmlUpdator {

	public boolean updateChanges(String xmlEntriesURL,String ppmPath,PrePostDOXMLChange changer,ConfigurationPopulator confPopulator)  throws Exception;

	public boolean revertChanges(String xmlEntriesURL,String ppmPath,PrePostDOXMLChange changer,ConfigurationPopulator confPopulator)  throws Exception;

	public int getAction(String actionString);

	public int getPreference(String pref);

	public String getPopulator(String populatorString);
}
