package com.adventnet.persistence;

/**
 * <p><code>PrePostDOXMLChange</code> is told of the changes of a conf XML before and
 * after they are written; a pre-invocation that returns false skips the file.</p>
 */
public interface PrePostDOXMLChange {

	public boolean preInvoke(String fileToBeUpdated, DoXmlChangeNotifyObject notifyObject) throws Exception;

	public void postInvoke(String fileToBeUpdated, DataObject commitedDO) throws Exception;
}
