/*
 * Console step that asks for a company name, an optional numeric order number and, only when an
 * order number was entered, a serial number, storing each in the static SetupData fields. setup()
 * must run first because it fetches the ConsoleUtils service that every prompt uses. Each prompt
 * repeats until its check passes, and a PreviousRequestException from the console is not caught,
 * so it leaves the step. Last, $SKIP_ORDER$ is set from whether a serial number is held.
 */
package com.lanvitec.digichat.installer;

import com.zerog.ia.api.priv.InstallConsole;
import com.zerog.ia.api.pub.ConsoleUtils;
import com.zerog.ia.api.pub.CustomCodeConsoleAction;
import com.zerog.ia.api.pub.PreviousRequestException;

public class CompanyConsole extends CustomCodeConsoleAction
{
	private ConsoleUtils consoleUtils;
	private final java.lang.String instructions = "In order to configure the DigiChat server, additional\ninformation is needed.  Please provide the Company\nName, Order Number, and the Serial Number sent\nto you in an e-mail at the time you purchased your\nDigiChat Server License, or registered for a 15-day\ndemo.  For a 72-hour demo, enter a Company Name, and\nleave Order Number blank.\n";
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
		int flag = 0;
		while(flag == 0)
		{
			String s = this .consoleUtils.promptAndGetValue("Order Number",false);
			try
			{
				if(s == null)
					s = "";

				// Blank input is accepted as is; otherwise the text must parse as an int, so
				// "12345" passes while "12a" or "3000000000" throws, prints the error and
				// re-prompts.
				if(s.length() > 0)
					Integer.parseInt(s);
				flag = 1;
				SetupData.orderNum = s;
			}
			catch(Exception e0)
			{
				this .consoleUtils.wprintln("Invalid Order Number!");
			}
		}
	}

	private void promptSerialNumber() throws PreviousRequestException
	{
		int flag = 0;
		while(flag == 0)
		{
			String s = this .consoleUtils.promptAndGetValue("Serial Number",true);
			try
			{
				if(!s.startsWith("DC"))
					throw new Exception();

				// The serial needs at least 19 characters: "DC", dashes at indexes 2, 6, 12 and
				// 15, and digits at 3-5, 7-11 and 16-18, as in "DC-123-45678-xx-901". A shorter
				// string throws from charAt or substring and is re-prompted.
				if(s.charAt(2) != '-' || s.charAt(6) != '-' || s.charAt(12) != '-' || s.charAt(15) != '-')
					throw new Exception();

				int l = Integer.parseInt(s.substring(16,19));
				l = Integer.parseInt(s.substring(7,12));
				l = Integer.parseInt(s.substring(3,6));

				flag = 1;
				SetupData.serialNum = s;
			}
			catch(Exception e0)
			{
				this .consoleUtils.wprintln("Invalid Serial Number!");
			}
		}
	}
	public void executeConsoleAction() throws PreviousRequestException
	{
		this .consoleUtils.wprintlnWithBreaks(this .instructions);
		SetupData.companyName = this .consoleUtils.promptAndGetValue("Company Name",true);
		promptOrderNumber();
		// orderNum is never null here, since the loop above only ends after storing a string.
		if(SetupData.orderNum.length() > 0)
			promptSerialNumber();

		SetupData.orderKey = "";
		SetupData.orderSerial = "";

		if(SetupData.serialNum != null && SetupData.serialNum.length() > 0)
			InstallConsole.cccp.setVariable("$SKIP_ORDER$","FALSE");
		else
			InstallConsole.cccp.setVariable("$SKIP_ORDER$","TRUE");
	}

	public java.lang.String getTitle()
	{
		return "Setup DigiChat Server";
	}

}
