package com.lanvitec.digichat.common;

import com.lanvitec.digichat.network.Message;

import java.awt.Color;

/**
 * A colour theme of the chat window (67341): int0 id, int1-11 colours, int12-14 settings,
 * int15-16 colours, str0 name, str1 label, str2 the folder under the site's Themes folder.
 */
public class Theme extends BaseItem {

	// The built-in theme a new site starts with
	public static final Message DEFAULT_THEMES = new Message(67341, 1);

	static {
		DEFAULT_THEMES.setInt(0, 0, -999);
		// Fills int columns 1 to 11 in order; the settings in columns 12-14 stay unset.
		int[] colors = { 0xffffff, 0x000000, 0xe0e0e0, 0x000080, 0xffffff, 0x000000, 0xc0c0c0,
			0x000000, 0xffffff, 0x800000, 0x008000 };
		for (int i = 0; i < colors.length; i++)
			DEFAULT_THEMES.setInt(0, i + 1, colors[i]);
		// Colours 15 and 16 are white, like colour 1.
		DEFAULT_THEMES.setInt(0, 15, 0xffffff);
		DEFAULT_THEMES.setInt(0, 16, 0xffffff);
		DEFAULT_THEMES.setString(0, 0, "Default");
		DEFAULT_THEMES.setString(0, 1, "Default");
		DEFAULT_THEMES.setString(0, 2, "default");
		DEFAULT_THEMES.raiseFlag(0, 62);
	}

	public Color color1, color2, color3, color4, color5, color6, color7, color8, color9, color10,
		color11, color15, color16;
	public int setting12;
	public int setting13;
	public int setting14;
	public String label;
	private String folderName;

	public Theme(int id, String name) {
		super(id, name);
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	// The colours set so far stand in for the ones a theme has not set yet
	public void applyColors() {
		// Colour 1 is the fallback for both, so it must be set before this call.
		if (color15 == null)
			color15 = color1;
		if (color16 == null)
			color16 = color1;
	}
}
