package com.zerog.ia.api.pub;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stand-in for the installer host's CustomCodePanelProxy (the host itself cannot be had): the
 * install's variables, named like $USER_INSTALL_DIR$, which a step reads and sets.
 */
public class CustomCodePanelProxy
{
	private Hashtable variables = new Hashtable();

	public void setVariable(String name, Object value)
	{
		variables.put(name, value);
	}

	/** Puts the value of each known variable in place of its name; other text stays. */
	public String substitute(String s)
	{
		for (Enumeration e = variables.keys(); e.hasMoreElements();)
		{
			String name = (String) e.nextElement();
			s = s.replace(name, String.valueOf(variables.get(name)));
		}
		return s;
	}
}
