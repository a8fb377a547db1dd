package com.adventnet.persistence;

/**
 * <p><code>DDUpdator</code> applies (or, on revert, takes back) the changes of the
 * data dictionary files added to it, telling the listener of each.</p>
 */
public interface DDUpdator {

	public void setDDChangeListener(PrePostDDChange listener);

	public void addDDURL(String ddURL);

	public void update() throws Exception;
}
