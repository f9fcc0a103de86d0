/*
 * Builds and shows an AWT frame with four text fields for database settings and an OK button. A
 * caller waits on the public lock; pressing OK wakes every waiter and disposes the frame, after
 * which getValues returns the fields' text.
 */
package com.lanvitec.digichat.server;

import com.lanvitec.digichat.awt.ActionButton;
import com.lanvitec.digichat.awt.ButtonWrapper;
import com.lanvitec.digichat.awt.FieldWrapper;
import com.jalnenex.util.Translator;

import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;

public class SettingsDialog extends Frame {

	private ActionButton okButton = new ActionButton(70, 20);
	private TextField usernameField = new TextField(20);
  private TextField passwordField = new TextField(20);
  private TextField urlField = new TextField(20);
  private TextField driverField = new TextField(20);

/**
 * The monitor that handleEvent notifies when OK is pressed; waiters must synchronize on it, as
 * notifyAll itself requires.
 */
public Object lock = new Object();

    public void dispose() {
	    super.dispose();
	}

	/**
	 * Uses the AWT 1.0 event model: only an action event from okButton is handled here, returning
	 * true, and every other event goes to Frame's handler.
	 */
	public boolean handleEvent(Event e) {
		switch (e.id) {
			case Event.ACTION_EVENT:
				if (e.target == okButton) {
					synchronized(lock) {
						lock.notifyAll();
					}
					dispose();
					return true;
				}
		}
		return super.handleEvent(e);
	}

	/**
	 * The order is username, password, URL, driver, as ChatServer's dbSettings keeps them.
	 */
	public String[] getValues() {
		String[] ret_str = new String[4];
		ret_str[0] = usernameField.getText();
		ret_str[1] = passwordField.getText();
		ret_str[2] = urlField.getText();
		ret_str[3] = driverField.getText();
		return(ret_str);
	}


	public SettingsDialog() {
		super("DigiPost Settings");
		
		// create the labels
		Label usernameLabel  = new Label(Translator.translate("Username"));

		Label passwordLabel  = new Label(Translator.translate("Password"));
		Label urlLabel       = new Label(Translator.translate("URL"));
		Label driverLabel    = new Label(Translator.translate("Driver"));

		GridBagLayout layout = new GridBagLayout();
		// One constraints object serves every component; setConstraints stores a copy, so changing
		// lc afterwards leaves components already added unchanged.
		GridBagConstraints lc = new GridBagConstraints();
		setLayout(layout);
		// Typed characters show as asterisks.
		passwordField.setEchoCharacter('*');

		// Username
		lc.insets = new Insets(2, 2, 2, 2);
		lc.anchor = GridBagConstraints.WEST;

		// RELATIVE puts each label in the next-to-last cell and REMAINDER ends the row with its
		// field, giving one label and field pair per row.
		lc.gridwidth = GridBagConstraints.RELATIVE;
		layout.setConstraints(usernameLabel, lc);
		add(usernameLabel);
		lc.gridwidth = GridBagConstraints.REMAINDER;
		FieldWrapper usernameWrapper = new FieldWrapper(usernameField);
		layout.setConstraints(usernameWrapper, lc);
		add(usernameWrapper);

		// Password
		lc.gridwidth = GridBagConstraints.RELATIVE;
		layout.setConstraints(passwordLabel, lc);
		add(passwordLabel);
		lc.gridwidth = GridBagConstraints.REMAINDER;
		FieldWrapper passwordWrapper = new FieldWrapper(passwordField);
		layout.setConstraints(passwordWrapper, lc);
		add(passwordWrapper);

		// URL
		lc.gridwidth = GridBagConstraints.RELATIVE;
		layout.setConstraints(urlLabel, lc);
		add(urlLabel);
		lc.gridwidth = GridBagConstraints.REMAINDER;
		FieldWrapper urlWrapper = new FieldWrapper(urlField);
		layout.setConstraints(urlWrapper, lc);
		add(urlWrapper);

		// Driver
		lc.gridwidth = GridBagConstraints.RELATIVE;
		layout.setConstraints(driverLabel, lc);
		add(driverLabel);
		lc.gridwidth = GridBagConstraints.REMAINDER;
		FieldWrapper driverWrapper = new FieldWrapper(driverField);
		layout.setConstraints(driverWrapper, lc);
		add(driverWrapper);

		// OK button
		lc.anchor = GridBagConstraints.EAST;
		lc.gridwidth = GridBagConstraints.REMAINDER;
		okButton.setCaption(Translator.translate("OK"));
		okButton.makeDefault();
		okButton.setForeground(Color.black);	  
		ButtonWrapper buttonWrapper = new ButtonWrapper(okButton);
		layout.setConstraints(buttonWrapper, lc);
		add(buttonWrapper);

		usernameField.setText("");
		urlField.setText("");
		passwordField.setText("");

		// pack sizes the frame to its preferred layout and show makes it visible, so the dialog
		// appears as soon as it is constructed.
		pack();
		show();
	}
}
