package com.ge.dspmicro.device.api.techconsole;

public interface ITechconsole {
    
    public static final String SERVICE_PID = "com.ge.dspmicro.device.techconsole";
    
    /**
     * This service is used to determine if the web console (normally installed for development purposes) is enabled.
     * @return boolean indicator to indicate if the console is enabled.
     */
    public boolean isConsoleEnabled();
    
    /**
     * This method should be used to programatically enable the web console on the device. Once the console is
     * enabled, a HTTP GET can be performed on the specified URL to retrieve the naviagtion console.
     */
    public void enableConsole(boolean restart);
    
    /**
     * This method should be used to programatically disable the web console on the device. 
     */
    public void disableConsole(boolean restart);
    
    /**
     * This method should be used to  check if Mbsa is activated. 
     */
    public boolean isMbsaActive();

}
