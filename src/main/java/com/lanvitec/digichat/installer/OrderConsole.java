/*
 * Console step that asks for an order number and, only when one was entered, a key, saving them in
 * SetupData.orderSerial and SetupData.orderKey. setup() must run first to obtain the ConsoleUtils
 * service. Both prompts loop until their format check passes, and a blank order number skips the
 * key prompt.
 */
package com.lanvitec.digichat.installer;

import com.zerog.ia.api.priv.InstallConsole;
import com.zerog.ia.api.pub.ConsoleUtils;
import com.zerog.ia.api.pub.CustomCodeConsoleAction;
import com.zerog.ia.api.pub.PreviousRequestException;

public class OrderConsole extends CustomCodeConsoleAction
{
	private ConsoleUtils consoleUtils;
	private final java.lang.String instructions = "Please provide the order number and key\nyou received when you purchased your DigiChat license.\nIf this is a demo, please leave these blank.";
	private boolean initialized = false;

	public boolean setup()
	{
		if(this.initialized == false)
		{
			this .consoleUtils = (ConsoleUtils)InstallConsole.cccp.getService(ConsoleUtils.class);
			this .initialized = true;
		}

		return true;
	}

	private void promptOrderNumber() throws PreviousRequestException
	{
		boolean done = false;
		while(done != true)
		{
			java.lang.String serial = this .consoleUtils.promptAndGetValue("Order Number",false);
			try
			{
				if(serial == null)
					serial = "";
				int numChars = serial.length();
				// A non-blank order number needs at least 18 characters: the last 8 and the 10
				// before them must each parse as a Long, so "123456789012345678" splits into
				// "1234567890" and "12345678". Anything shorter makes substring throw, and
				// characters ahead of the last 18 are not checked.
				if(numChars > 0)
				{
					Long num;
					num = new Long(serial.substring(numChars - 8));
					num = new Long(serial.substring(numChars - 18,numChars - 8));
				}
				done = true; // got a serial number - lets go on
				SetupData.orderSerial = serial;
			}
			catch(java.lang.Exception e)
			{
				// oops - something's wrong with the serial number
				this .consoleUtils.wprintln("Invalid Order Number!");
			}
		}
	}

	private void promptKey() throws PreviousRequestException
	{
		boolean done = false;
		while(done != true)
		{
			java.lang.String serialKey = this .consoleUtils.promptAndGetValue("Key",true);
			try
			{
				// A key needs at least 12 characters: "DC", dashes at indexes 2 and 6, and digits
				// at 3-5 and 7-11, as in "DC-123-45678". Nothing after index 11 is checked.
				if(!serialKey.startsWith("DC"))
					throw new Exception();
				if(serialKey.charAt(2) != '-' || serialKey.charAt(6) != '-')
					throw new Exception();
				int keyPart = Integer.parseInt(serialKey.substring(7,12));
				keyPart = Integer.parseInt(serialKey.substring(3,6));
				SetupData.orderKey = serialKey;
				done = true; // got a key - lets go on
			}
			catch(java.lang.Exception e)
			{
				// oops - something's wrong with the key
				this .consoleUtils.wprintln("Invalid Key!");
			}
		}
	}
	public void executeConsoleAction() throws PreviousRequestException
	{
		this .consoleUtils.wprintlnWithBreaks(this .instructions);
		promptOrderNumber();
		if(SetupData.orderSerial.length() > 0)
			promptKey();
	}

	public java.lang.String getTitle()
	{
		return "Setup DigiChat Server";
	}

}
