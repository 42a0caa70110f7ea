/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.gear.param.cmd;

import com.tallarix.gear.param.ObjectID;

import java.util.Map;

public class Command {

	private final ObjectID commandID;
	private final Map<String, Object> arguments;

	public Command(ObjectID commandID, Map<String, Object> arguments) {
		this.commandID = commandID;
		this.arguments = arguments;
	}

	public ObjectID getCommandID() {
		return commandID;
	}

	public Map<String, Object> getArguments() {
		return arguments;
	}
}
