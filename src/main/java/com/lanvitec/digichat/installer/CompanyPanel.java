package com.lanvitec.digichat.installer;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

/**
 * Custom code panel
 */
public class CompanyPanel extends CustomCodePanel
{
	private boolean uiBuilt = false;
	private CustomCodePanelProxy proxy;
	private TextField companyField;
	private TextField serialField;
	private TextField orderField;

	/**
	 * Set up the panel.
	 * @return true if initialization was successful, false otherwise.
	 * @param proxy A proxy object that allows access to the install context
	 */
	public boolean setupUI(CustomCodePanelProxy proxy)
	{
		if(uiBuilt == false)
		{
			this.proxy = proxy;
		
			companyField = new TextField();
			serialField = new TextField();
			orderField = new TextField();
		
			Panel messagePanel = new Panel();
			messagePanel.setLayout(new GridLayout(13, 1));

			messagePanel.add(new Label("In order to setup the DigiChat Server, more information"));
			messagePanel.add(new Label("is needed.  Please provide the Company Name, Order Number,"));
			messagePanel.add(new Label("and Serial Number you received via e-mail at the time you"));
			messagePanel.add(new Label("purchased your License or registered for a demo. For a 72-hour"));
			messagePanel.add(new Label("demo, enter a Company Name only. You can purchase a"));
			messagePanel.add(new Label("permanent License Key or register for a free 15-day demo at:"));
			messagePanel.add(new Label("http://www.vendor.example/"));
			messagePanel.add(new Label("Company Name:"));
			messagePanel.add(companyField);
			messagePanel.add(new Label("Order Number:"));
			messagePanel.add(orderField);
			messagePanel.add(new Label("Serial Number:"));
			messagePanel.add(serialField);
			
			this.setLayout(new BorderLayout());
			this.add("North", messagePanel);
			
			uiBuilt = true;
		}
		return true;
	}

	/**
	 * Called when control leaves the Panel, such as when a user
	 * elects to move to another panel
	 * @return true if it is ok for the Installer to move to the next panel,
	 *         false to keep displaying current panel
	 */
	public boolean okToContinue()
	{
		SetupData.companyName = companyField.getText();
		SetupData.serialNum = serialField.getText();
		SetupData.orderNum = orderField.getText();

		// SetupData is written before validation, so a rejected entry still leaves its values in
		// SetupData.
		if(SetupData.serialNum != null && SetupData.serialNum.length() > 0)
		{
			try
			{
				// With a serial given, the order number must parse as an int, and the serial must
				// have "DC", dashes at 2, 6, 12 and 15 and digit groups at 3-5, 7-11 and 16-18.
				Integer.parseInt(orderField.getText());
				String serialKey = serialField.getText();
				if(!serialKey.startsWith("DC"))
					return false;
				if(serialKey.charAt(2) != '-' || serialKey.charAt(6) != '-' ||
					serialKey.charAt(12) != '-' || serialKey.charAt(15) != '-')
					return false;
				// Parsed only to validate; too short a serial throws and the panel stays open.
				int keyPart1 = Integer.parseInt(serialKey.substring(16,19));
				keyPart1 = Integer.parseInt(serialKey.substring(7,12));
				keyPart1 = Integer.parseInt(serialKey.substring(3,6));
			}
			catch(Exception e)
			{
				return false;
			}
		}

		// Cleared so the order step starts empty, whether or not it is shown.
		SetupData.orderKey = "";
		SetupData.orderSerial = "";
		
		// The company name is the one field always required.
		if(SetupData.companyName.length() <= 0)
			return false;
		
		// Same rule as the console: a serial enables the order step, none skips it.
		if(SetupData.serialNum != null && SetupData.serialNum.length() > 0)
			proxy.setVariable("$SKIP_ORDER$","FALSE");
		else
			proxy.setVariable("$SKIP_ORDER$","TRUE");
		
		return true;
	}

	/**
	 * Used for informing the user what the characteristics of this
	 * panel are when it is part of a Java GUI Installer that consists
	 * of a series of panels. This may be used as the title of the GUI
	 * window.
	 * @return a meaningful title or blank string
	 */
	public java.lang.String getTitle()
	{
		return "Setup DigiChat Server";
	}

}
