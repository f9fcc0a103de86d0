package com.lanvitec.digichat.awt;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.TextField;

/**
 * Holds one text field, so it can be laid out as a single cell.
 */
public class FieldWrapper extends Panel {
	public FieldWrapper(TextField field) {
		setLayout(new BorderLayout());
		// The centre of a BorderLayout stretches the field to fill whatever size the wrapper is
		// given.
		add("Center", field);
	}
}
