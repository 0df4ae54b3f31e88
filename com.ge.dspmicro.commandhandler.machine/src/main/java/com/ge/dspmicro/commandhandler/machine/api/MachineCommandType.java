package com.ge.dspmicro.commandhandler.machine.api;

/**
 * Enumeration to represent the commands which can be Applied to a Machine 
 *
 */
public enum MachineCommandType {
	/**
	 * Command type to refresh the aspects data 
	 */
	REFRESH("refresh"),
	/**
	 * Command type to restart the machine
	 */
	RESTART("restart"),
	/**
	 * Command type to import the data files from machine to cloud 
	 */
	GETLOG("getlogs"),	
	/**
	 * Command type to push the profile and configuration files from local to remote machine
	 */
	UPLOADCONFIG("uploadconfig"),
	/**
	 * Command type to enable the iotgateway HTTPTunnel
	 */
	ENABLEHTTPTUNNEL("enablehttptunnel"),
	/**
	 * Command type to disable the iotgateway HTTPTunnel
	 */
	DISABLEHTTPTUNNEL("disablehttptunnel"),
	ENABLE_WEB("enableweb"),
	DISABLE_WEB("disableweb"),
	SET_POLLING("setpolling"),
	/**
	 * Other Command type
	 */
	OTHER("other");
	
	private String machineCommand;
	
	/**
	 * machine handler type model key 
	 */
	public static final String MACHINE_HANDLER_TYPE = "Machine";
	/**
     * GatewayCommand property to represent Configuration Polling Time.
     */
	public static final String KEY_POLLING_TIME = "PollingTime";
	
	
	private MachineCommandType(String machineCommand) {
		this.machineCommand = machineCommand;
	}
	
	/**
	 * This method will find the machine command from the given command string
	 * @param command represents the string for the machine
	 * @return equivalent machine command for the enum
	 */
	public static MachineCommandType getMachineCommand(String command) {
		if (command == null || command.trim().isEmpty()) {
			return MachineCommandType.OTHER;
		}
		String commandParam = command.trim();
		
		for(MachineCommandType enumCommandValue : MachineCommandType.values()){
			 if(commandParam.equalsIgnoreCase(enumCommandValue.toString())){
				 return enumCommandValue;
			 }
		}
		return MachineCommandType.OTHER;
	}
	
	@Override
	public String toString() {
		return machineCommand;
	}

    
}
