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
public class OrderPanel extends CustomCodePanel
{
	private boolean uiBuilt = false;
	private CustomCodePanelProxy proxy;
	private TextField orderNumberField;
	private TextField keyField;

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
		
			orderNumberField = new TextField();
			keyField = new TextField();
		
			Panel messagePanel = new Panel();
			messagePanel.setLayout(new GridLayout(7, 1));
			messagePanel.add(new Label("Please provide the order number and key"));
			messagePanel.add(new Label("you received when you purchased your DigiChat license."));
			messagePanel.add(new Label("If this is a demo, please leave these blank."));
			messagePanel.add(new Label("Order Number:"));
			messagePanel.add(orderNumberField);
			messagePanel.add(new Label("Key:"));
			messagePanel.add(keyField);
			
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
		if(orderNumberField.getText().length() == 0 && keyField.getText().length() == 0)
		{
			SetupData.orderSerial = "";
			SetupData.orderKey = "";
			return true;
		}
		
		if(orderNumberField.getText().length() > 0 && keyField.getText().length() > 0)
		{
			try
			{
				String serialNum = orderNumberField.getText();
				int numChars = serialNum.length();
				Long num;
				// Same rule as the console: the last 8 characters and the 10 before them must
				// parse as longs, so at least 18 characters are needed.
				num = new Long(serialNum.substring(numChars - 8));
				num = new Long(serialNum.substring(numChars - 18, numChars - 8));

				String serialKey = keyField.getText();
				if(!serialKey.startsWith("DC"))
					return false;
				if(serialKey.charAt(2) != '-' || serialKey.charAt(6) != '-')
					return false;
				int keyPart = Integer.parseInt(serialKey.substring(7,12));
				keyPart = Integer.parseInt(serialKey.substring(3,6));
			}
			catch(Exception e)
			{
				return false;
			}
			
			// Values reach SetupData only after both pass, unlike CompanyPanel.
			SetupData.orderSerial = orderNumberField.getText();
			SetupData.orderKey = keyField.getText();
			
			return true;
		}
		return false;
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
