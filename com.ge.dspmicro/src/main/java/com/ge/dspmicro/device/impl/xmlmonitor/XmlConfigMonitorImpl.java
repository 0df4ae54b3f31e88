/*
 * Registers with Felix File Install as an artifact installer that claims every file whose name
 * ends in ".xml" and passes its install, update and uninstall events on to IXmlListener services.
 * SCR injects ISecurityUtils through setSecurityUtils and fills the callbacks list through
 * addXmlConfigListener and removeXmlConfigListener. activate then binds this component's PID to
 * the bundle's location. On each file event, every listener whose getXmlFilesList array contains
 * the file's bare name (no directory part) is called with that name, and listeners returning a
 * null array are skipped. The callbacks list is the only state shared between file events and
 * listener binding.
 */
package com.ge.dspmicro.device.impl.xmlmonitor;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.xmlmonitor.IXmlListener;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.fileinstall.ArtifactInstaller;
import org.apache.felix.fileinstall.ArtifactListener;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The XmlConfigMonitorImpl is responsible for implementing the Felix {@link ArtifactInstaller} interface.
 * <p>When {@link #install(File)}, {@link #update(File)} or
 * {@link #uninstall(File)} notification is received, the callback receives a {@link File} object for XML file.
 * </p>
 * <p>
 * Each filename is then checked against the list of file names of each registered listener.
 * </p>
 */
@Component(name = XmlConfigMonitorImpl.SERVICE_PID, provide = {ArtifactListener.class, ArtifactInstaller.class}, configurationPolicy = ConfigurationPolicy.ignore)
public class XmlConfigMonitorImpl implements ArtifactInstaller {
  
  /**
   * Static reference to the SERVICE_PID
   */
  protected static final String SERVICE_PID = "com.ge.dspmicro.device.xmlconfigmonitor";
 
  
  
  private static Logger _logger = LoggerFactory.getLogger(XmlConfigMonitorImpl.class);

  
  /**
   * List of callbacks
   */
  private List<IXmlListener> callbacks = new CopyOnWriteArrayList<IXmlListener>();
  
  /**
   * DS.
   */
  private ISecurityUtils securityUtils;
  

	  
	/**
     * Called when the component is activated by SCR.
     *
     * @param ctx The component context
     */
    @Activate
    public void activate(ComponentContext ctx) {
     // setSecurityUtils carries a plain @Reference, which makes it a mandatory reference, so SCR
     // injects securityUtils before calling activate. Binding SERVICE_PID to this bundle's
     // location ties configuration for that PID to this bundle.
     securityUtils
		.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());

    
      // The isDebugEnabled guards here and below skip building the message string when debug
      // logging is off.
      if(_logger.isDebugEnabled()){
        _logger.debug("XmlConfigMonitor service activated.");
      }
    }

    /**
     * Called when the component is deactivated by SCR.
     *
     * @param ctx The component context
     */
    @Deactivate
    public void deactivate(ComponentContext ctx) {
    	if(_logger.isDebugEnabled()){
    		_logger.debug("XmlConfigMonitor service deactivated.");
    	}
    }
    
  /**
   * @see org.apache.felix.fileinstall.ArtifactInstaller#canHandle(java.io.File)
   */
  @Override
  public boolean canHandle(File xmlFile) {
    // A null file is never claimed. The suffix test is case-sensitive, so "a.XML" or "a.xml.bak"
    // is not handled by this installer and its events never reach listeners.
    if(null!=xmlFile){
      return xmlFile.getName().endsWith(".xml");
      
    }
    return false;
  }

  /**
   * @see org.apache.felix.fileinstall.ArtifactInstaller#install(java.io.File)
   */
  @Override
  public void install(File xmlFile) throws Exception {
    if(_logger.isDebugEnabled()){
      _logger.debug("XML install notification for  file: "+xmlFile.getName());
    }
    // Matching uses only getName(). A listener that lists "config.xml" is therefore notified for a
    // file of that name in any watched directory. getXmlFilesList is called twice per listener:
    // once for the null check and once for the search.
    for(IXmlListener listener : callbacks){
      if((null!=listener.getXmlFilesList())&&(Arrays.asList(listener.getXmlFilesList()).contains(xmlFile.getName()))){
    	  listener.xmlFileAdded(xmlFile.getName());
      }
    }

  }

  /**
   * @see org.apache.felix.fileinstall.ArtifactInstaller#update(java.io.File)
   */
 
  @Override
  public void update(File xmlFile) throws Exception {
    if(_logger.isDebugEnabled()){
      _logger.debug("XML update notification for  file: "+xmlFile.getName());
    }
    // Same matching as install, but listeners receive xmlFileUpdated.
    for(IXmlListener listener : callbacks){
      if((null!=listener.getXmlFilesList())&&(Arrays.asList(listener.getXmlFilesList()).contains(xmlFile.getName()))){
    	  listener.xmlFileUpdated(xmlFile.getName());
      }
    }
  }

  /**
   * @see org.apache.felix.fileinstall.ArtifactInstaller#uninstall(java.io.File)
   */

  @Override
  public void uninstall(File xmlFile) throws Exception {
    if(_logger.isDebugEnabled()){
      _logger.debug("XML uninstall notification for  file: "+xmlFile.getName());
    }
    // Same matching as install, but listeners receive xmlFileDeleted with the name of the file
    // that was removed.
    for(IXmlListener listener : callbacks){
      if((null!=listener.getXmlFilesList())&&(Arrays.asList(listener.getXmlFilesList()).contains(xmlFile.getName()))){
    	  listener.xmlFileDeleted(xmlFile.getName());
      }
    }
    
  }
  
  /**
   * Adds an instance of {@link IXmlListener} to the list of service instances using OSGi D.S. binding.
   * The OSGi frameworks SCR creates only one instance of the component using the implementation class specified
   * in the component descriptor.
   * 
   * @param xmlListener
   * The OSGi service instance provided by some other component in this framework.
   */
  @Reference(type= '*')
  public void addXmlConfigListener(IXmlListener xmlListener) {
    if(_logger.isDebugEnabled()){
      _logger.debug("Adding an XML Listener instance of class: "+xmlListener.getClass().getName());
    }
    // type '*' makes this an optional, multiple, dynamic reference, so listeners can be added and
    // removed while the component is active. A listener bound twice sits in the list twice and is
    // notified twice for each event.
    if(null!=xmlListener){
      callbacks.add(xmlListener);
    }
  }

  /**
   * Removes an instance of {@link IXmlListener} from the list of services that
   * this component needs.
   *
   * @param xmlListener Implementation of {@link IXmlListener}.
   */
  public void removeXmlConfigListener(IXmlListener xmlListener) {
    if(_logger.isDebugEnabled()){
      _logger.debug("Removing an XML Listener instance of class: "+xmlListener.getClass().getName());
    }
    
    if(null!= xmlListener){
      // List.remove drops only the first element equal to the argument, so one of two duplicate
      // bindings remains.
      callbacks.remove(xmlListener);
    }
  }

  /**
   * sets the security utils
   * @param securityUtils
   */
  @Reference
  public void setSecurityUtils(ISecurityUtils securityUtils) {
	this.securityUtils = securityUtils;
  }
  
  /**
   * unsets the security utils
   * @param securityUtilsService
   */
  public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
	// The argument is ignored; the field is cleared whichever instance is being unbound.
	this.securityUtils = null;
  }
  
}
