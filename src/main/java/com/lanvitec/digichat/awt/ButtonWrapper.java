package com.lanvitec.digichat.awt;

import java.awt.FlowLayout;
import java.awt.Panel;

/**
 * Holds one ActionButton at its own size. The button's action events pass through to the parent.
 */
public class ButtonWrapper extends Panel {
	public ButtonWrapper(ActionButton button) {
		// A FlowLayout with zero gaps keeps the button at its preferred size instead of stretching
		// it to the cell.
		setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		add(button);
	}
}
