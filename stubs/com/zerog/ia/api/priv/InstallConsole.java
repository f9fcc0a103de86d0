package com.zerog.ia.api.priv;

import com.zerog.ia.api.pub.CustomCodeConsoleProxy;

/**
 * Stand-in for the installer host's InstallConsole (the host itself cannot be had): holds the
 * console proxy that the host sets before it runs the console steps.
 */
public class InstallConsole
{
	public static CustomCodeConsoleProxy cccp;
}
