package com.ge.dspmicro.device.api.xmlmonitor;

/**
 * This is the XmlListener interface. 
 * This listener gets added and removed on to the XML Registry.
 */
public interface IXmlListener {
	
/**
 * This method is invoked when XML file is added to registry directory.
 * @param filename xml filename added to registry directory 
 */
public void xmlFileAdded(String filename);

/**
 * This method is invoked when XML file is updated in the registry directory.
 * @param filename xml filename updated in registry directory 
 */
public void xmlFileUpdated(String filename);

/**
 * This method is invoked when XML file is deleted from the registry directory.
 * @param filename xml filename deleted from registry directory
 */
public void xmlFileDeleted(String filename);

/**
 * This method is invoked when registry gets initialized 
 * and returns list of file present in the directory .
 * @return list of file present in the directory.
 */
public String[] getXmlFilesList();

}
