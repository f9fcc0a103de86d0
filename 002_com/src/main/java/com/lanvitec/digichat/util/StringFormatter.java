package com.lanvitec.digichat.util;

public class StringFormatter {
	/**
	 * %1 to %9 insert parms[0] to parms[8] and %% gives %. For example, "%1 is %2%%" with
	 * {"x","5"} gives "x is 5%".
	 */
	public static String format(String format, String [] parms) {
		try {
			int parmc = parms.length;
			String s = new String("");
			int startpos = 0, endpos, offset = 0;
			
			if ((endpos = format.indexOf('%')) == -1) {
				return format;
			}
			do {
				s = s.concat(format.substring(startpos, endpos));
				
				switch(format.charAt(endpos+1)) {
				case '1': case '2': case '3': case '4':
				case '5': case '6': case '7': case '8':
				case '9':
					int parmnum = format.charAt(endpos+1) - '1';
					// A parameter number that is out of range, or a null entry, inserts nothing.
					if (parmnum < parmc && parms[parmnum] != null) {
						s = s.concat(parms[parmnum]);
					}
					++endpos;
					break;
					
				case '%':
					s = s.concat("%");
					++endpos;
					break;
					
				// Any other character after % makes the method return null. A % at the very end
				// throws, and the catch also returns null.
				default:
					System.out.println("I don't know what to do with " + format);
					return null;
				}
				startpos = endpos + 1;
				
			} while ((endpos = format.indexOf('%', startpos)) != -1 && endpos < format.length());
			
			s = s.concat(format.substring(startpos));
			
			return s;
		} catch (Exception e) {
			System.err.println("format = " + format);
			e.printStackTrace();
		}
		return null;
	}
}
