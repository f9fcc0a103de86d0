package com.zerog.ia.api.pub;

import java.awt.Panel;

/**
 * Stand-in for the installer host's CustomCodePanel (the host itself cannot be had): a panel the
 * host shows as one step. It holds only what the installer's panels use; host.InstallerHost shows
 * it.
 */
public abstract class CustomCodePanel extends Panel
{
	/** Builds the panel before it is shown; the proxy gives the install's variables. */
	public abstract boolean setupUI(CustomCodePanelProxy proxy);

	/** Called on Next: true moves on to the next step, false keeps this one. */
	public abstract boolean okToContinue();

	public abstract String getTitle();
}
