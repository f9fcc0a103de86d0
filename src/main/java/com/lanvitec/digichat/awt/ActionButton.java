package com.lanvitec.digichat.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A drawn push button of a fixed size. A click posts an old-style Event.ACTION_EVENT whose target
 * is the button and whose argument is the caption, so it reaches the containers' handleEvent.
 */
public class ActionButton extends Canvas {
	private String caption = "";
	private boolean isDefault = false;
	private boolean pressed = false;
	/**
	 * The size given at construction. Preferred and minimum sizes hand out copies, so callers
	 * cannot change it through them.
	 */
	private Dimension size;

	public ActionButton(int w, int h) {
		size = new Dimension(w, h);
		setSize(w, h);
		setBackground(Color.lightGray);
	}

	public void setCaption(String caption) {
		this.caption = (caption == null) ? "" : caption;
		repaint();
	}

	/**
	 * The default button is drawn with a heavy outline.
	 */
	public void makeDefault() {
		isDefault = true;
		repaint();
	}

	public Dimension getPreferredSize() {
		return new Dimension(size);
	}

	public Dimension getMinimumSize() {
		return new Dimension(size);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		// The default outline takes two pixels on each side, so the 3D border is inset by 2 to sit
		// inside it.
		int inset = isDefault ? 2 : 0;

		g.setColor(getBackground());
		g.fillRect(0, 0, d.width, d.height);
		if (isDefault) {
			g.setColor(Color.black);
			g.drawRect(0, 0, d.width - 1, d.height - 1);
			// Two nested one-pixel rectangles make the two-pixel outline that the inset above
			// allows for.
			g.drawRect(1, 1, d.width - 3, d.height - 3);
		}
		g.setColor(getBackground());
		g.draw3DRect(inset, inset, d.width - 2 * inset - 1, d.height - 2 * inset - 1, !pressed);

		g.setColor(getForeground());
		FontMetrics fm = g.getFontMetrics();
		int x = (d.width - fm.stringWidth(caption)) / 2;
		// The baseline is placed so the text is centred vertically. For example, height 20, ascent
		// 11 and descent 3 give a baseline of 14.
		int y = (d.height + fm.getAscent() - fm.getDescent()) / 2;
		if (pressed) {
			// Shifting the caption one pixel while pressed makes it move along with the lowered
			// border.
			x++;
			y++;
		}
		g.drawString(caption, x, y);
	}

	public boolean mouseDown(Event e, int x, int y) {
		pressed = true;
		repaint();
		// Returning true consumes the mouse event, so it does not also reach the parent.
		return true;
	}

	public boolean mouseDrag(Event e, int x, int y) {
		// Dragging out of the button drops the pressed look and dragging back in restores it. A
		// repaint happens only when that changes.
		boolean in = inside(x, y);
		if (in != pressed) {
			pressed = in;
			repaint();
		}
		return true;
	}

	public boolean mouseUp(Event e, int x, int y) {
		if (pressed) {
			pressed = false;
			repaint();
			// The action fires only for a release inside the button, so a press released elsewhere
			// does nothing.
			if (inside(x, y)) {
				postEvent(new Event(this, Event.ACTION_EVENT, caption));
			}
		}
		return true;
	}
}
