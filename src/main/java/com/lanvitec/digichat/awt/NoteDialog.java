package com.lanvitec.digichat.awt;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;

import com.jalnenex.util.Translator;

/**
 * A modal note: the text and an OK button that closes it. The last constructor argument is unused
 * (callers pass null).
 */
public class NoteDialog extends Dialog {
	private ActionButton okButton = new ActionButton(70, 20);

	public NoteDialog(Frame owner, String title, String text, Object x) {
		// true makes the dialog modal, so the owner takes no input while it is shown.
		super(owner, title, true);
		setLayout(new BorderLayout());

		// Without a horizontal scroll bar the text area wraps long lines at word breaks.
		TextArea textArea = new TextArea(text, 5, 40, TextArea.SCROLLBARS_NONE);
		textArea.setEditable(false);
		add("Center", textArea);

		okButton.setCaption(Translator.translate("OK"));
		okButton.makeDefault();
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(new ButtonWrapper(okButton));
		add("South", buttons);

		// pack sizes the dialog first, so setLocationRelativeTo centres it by its final size.
		pack();
		setLocationRelativeTo(owner);
	}

	public boolean handleEvent(Event e) {
		switch (e.id) {
			case Event.ACTION_EVENT:
				// Only the OK button closes the dialog. Other action events go on to the default
				// handling.
				if (e.target == okButton) {
					dispose();
					return true;
				}
				break;
			// The window's close box closes it too.
			case Event.WINDOW_DESTROY:
				dispose();
				return true;
		}
		return super.handleEvent(e);
	}
}
