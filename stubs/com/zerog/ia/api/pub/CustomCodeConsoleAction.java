package com.zerog.ia.api.pub;

import com.zerog.ia.api.priv.InstallConsole;

/**
 * Stand-in for the installer host's CustomCodeConsoleAction (the host itself cannot be had): one
 * step of a console install. The host calls setup, then executeConsoleAction if setup is true.
 */
public abstract class CustomCodeConsoleAction extends InstallConsole
{
	public abstract boolean setup();

	public abstract void executeConsoleAction() throws PreviousRequestException;

	public abstract String getTitle();
}
