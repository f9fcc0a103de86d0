package com.lanvitec.digichat.util;

/**
 * Create a String formatted according to a second String which serve as the pattern of the first String
 * with parameters passed as a String array.
 * 
 * 	The parameters are substituted for the parameter characters.
 *  The parameter characters are preceded by the % character. Valid parameter characters are:
 *
 *	% - the % character
 *	1 to 9 - corresponds to the parameters 1 to 9
 *
 *	if %1 is used and there are no parameters passed for it nothing will be printed in its place.
 */
public class StringFormatter {
	/**
	 * Create a formatted String.
	 * @param format	The format String which also serves as the pattern for the resulting String.
	 * @param params	The parameters to the format.
	 * @return	Returns the substituted String.
	 */
	public static String format(String format, String[] params) {
		// Any exception, e.g. a null params array, prints the format string and returns null.
		try {
			int paramCount = params.length;
			int fromIndex = 0;
			String string = "";
			int percentChar = format.indexOf('%');
			
			// Without a % the format comes back unchanged.
			if(percentChar == -1) {
				return format;
			}
			else {
				string = new String("");
			}
			
			do {
				string = string.concat(format.substring(fromIndex, percentChar));

				// A % as the last character throws here, so null is returned.
				char cparam = format.charAt(percentChar+1);
				
				switch(cparam) {
					case '%':
						string = string.concat("%");
						// Also step over the character after %, so fromIndex lands past the pair.
						percentChar++;
						break;
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						// '1' maps to index 0, e.g. %3 reads params[2].
						int param = cparam - '1';
				
						// A missing or null parameter adds nothing.
						if(param < paramCount) {
							if(params[param] != null) {
								string = string.concat(params[param]);
							}
						}
						percentChar++;
						break;
					default:
						System.out.println("I don't know what to do with " + format);
						return null;
				}

				//	Next loop
				fromIndex = percentChar+1;
				percentChar = format.indexOf('%', fromIndex);
			} while(percentChar != -1 && percentChar < format.length());
			// E.g. format("a%1b%%", {"x"}) gives "axb%".
			string = string.concat(format.substring(fromIndex));
			
			return string;
		}
		catch(Exception e) {
			System.err.println("format = " + format);
			e.printStackTrace();
			return null;
		}
	}
}
