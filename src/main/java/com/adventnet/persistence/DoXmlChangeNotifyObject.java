package com.adventnet.persistence;

/**
 * The rows of a conf XML handed to a <code>PrePostDOXMLChange</code>: as the existing
 * file has them, as the latest file has them, and the difference to be written,
 * which the listener may change.
 */
public class DoXmlChangeNotifyObject {

  private DataObject existingXMLDO = null;
  private DataObject latestXMLDO = null;
  private DataObject xmlDiffDO = null;

  public DataObject getExistingXMLDO(){
    return existingXMLDO;
  }

  public void setExistingXMLDO(DataObject existingXMLDO){
    this.existingXMLDO = existingXMLDO;
  }

  public DataObject getLatestXMLDO(){
    return latestXMLDO;
  }

  public void setLatestXMLDO(DataObject latestXMLDO){
    this.latestXMLDO = latestXMLDO;
  }

  public DataObject getXMLDiffDO(){
    return xmlDiffDO;
  }

  public void setXMLDiffDO(DataObject xmlDiffDO){
    this.xmlDiffDO = xmlDiffDO;
  }
}
