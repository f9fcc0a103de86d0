package com.lanvitec.digichat.common;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The list of ports the server listens on and the clients try, in order. The clients also keep
 * the address of the tunneling servlet here.
 */
public class Ports {

	// built-in list: port numbers separated by commas or spaces
	public static final String portSpec = "7701,7702";

	// the servlet gateway port; it must not be in portSpec
	public static final int defaultPort = ServerDefaults.PORT;

	// URL of the tunneling servlet, set by a client whose host starts with "http"
	public static String servletAddress = "";

	// Integer elements
	public static Vector portList = new Vector();

	/**
	 * Appends the ports in spec to portList. Ports already in the list, numbers out of range and
	 * tokens that are not numbers are skipped.
	 */
	public static void parsePorts(String spec) {
		if (spec == null)
			return;

		StringTokenizer st = new StringTokenizer(spec, ", ");

		while (st.hasMoreTokens()) {
			String token = st.nextToken();

			try {
				int port = Integer.parseInt(token);

				// 0 and anything over 65535 are not valid TCP ports and are dropped without a
				// message.
				if (port > 0 && port <= 65535) {
					Integer p = new Integer(port);

					// The first occurrence fixes a port's place in the try order, e.g. "7701
					// 7702,7701" gives 7701, 7702.
					if (!portList.contains(p))
						portList.addElement(p);
				}
			} catch (NumberFormatException e) {
				// Only this token is skipped; the rest of spec still parses.
				System.err.println("Invalid port: " + token);
			}
		}
	}

	public static void clearPorts() {
		portList.removeAllElements();
	}

	public static int getPort(int index) {
		// An index past the end of the list throws ArrayIndexOutOfBoundsException.
		return ((Integer) portList.elementAt(index)).intValue();
	}
}
