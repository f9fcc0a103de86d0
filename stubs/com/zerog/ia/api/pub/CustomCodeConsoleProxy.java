package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer host's console proxy, the type of InstallConsole.cccp (the host
 * itself cannot be had): the install's variables, and the console the host lends to its steps.
 */
public class CustomCodeConsoleProxy extends CustomCodePanelProxy
{
	private ConsoleUtils console;

	public CustomCodeConsoleProxy(ConsoleUtils console)
	{
		this.console = console;
	}

	/** The host's service of the given type; the console is the only one. */
	public Object getService(Class type)
	{
		return type.isInstance(console) ? console : null;
	}
}
