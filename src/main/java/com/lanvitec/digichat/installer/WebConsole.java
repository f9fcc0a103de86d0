/*
 * Console step that asks for this machine's hostname and an existing web server root directory. It
 * then writes both, with the SetupData values, to setup.txt in the install directory and fills the
 * hostname into the HTML templates. setup() must run first, because it fetches the ConsoleUtils
 * service and the install directory that the later file paths are built on. Errors in the save and
 * template steps are printed to standard error and do not stop the step.
 */
package com.lanvitec.digichat.installer;

import com.lanvitec.digichat.util.Platform;
import com.zerog.ia.api.priv.InstallConsole;
import com.zerog.ia.api.pub.ConsoleUtils;
import com.zerog.ia.api.pub.CustomCodeConsoleAction;
import com.zerog.ia.api.pub.PreviousRequestException;

import java.io.File;

public class WebConsole extends CustomCodeConsoleAction
{
	private ConsoleUtils consoleUtils = null;
	private boolean initialized = false;
	private String webroot;
	private String hostname;
	private String installDir;	
    
	public boolean setup()
	{
    	if(this.initialized == false)
		{
			this .consoleUtils = (ConsoleUtils)InstallConsole.cccp.getService(ConsoleUtils.class);
			this .initialized = true;
			installDir = InstallConsole.cccp.substitute("$USER_INSTALL_DIR$");
			// A trailing separator is added so names can be appended directly, e.g. "/opt/app"
			// becomes "/opt/app/" and the setup file lands at "/opt/app/setup.txt".
			if (!installDir.endsWith(File.separator))
			{
				installDir += File.separator;
			}
		}

		return true;
	}

    
	private void promptWebroot() throws PreviousRequestException
	{
		boolean done = false;
		consoleUtils.wprintln("The DigiChat Applet must be installed to your web server root directory.");
		consoleUtils.wprintln("The web server root is the directory where your HTML files are made available to users on the web.");
		consoleUtils.wprintln("Please enter the complete path:");
		if (Platform.isMac)
			consoleUtils.wprintln("(e.g., /Macintosh HD/WebStar).");
		else if (Platform.isWindows)
			consoleUtils.wprintln("(e.g., C:\\InetPub\\wwwroot\\).");
		else
			consoleUtils.wprintln("(e.g., /var/www/html/).");

		while(!done)
		{
			java.lang.String path = this .consoleUtils.promptAndGetValue("Webroot",true);
			try
			{
		    	java.io.File file = new java.io.File(path);
				// Only an existing directory ends the loop. A missing path, a regular file or a
				// null reply (which makes the File constructor throw) all reach the catch and
				// re-prompt.
				if (file.exists() && file.isDirectory())
				{
					webroot = path;
					done = true;
				}
				else
				{
					throw new Exception();
				}
			}
			catch(java.lang.Exception e)
			{
				consoleUtils.wprintln("The specified directory could not be found.");
				consoleUtils.wprintln("Please re-enter your web server root directory.");
			}
		}
	}
    
	public void executeConsoleAction() throws PreviousRequestException
	{
		consoleUtils.wprintlnWithBreaks("Please enter the hostname of this machine.");
		// The hostname gets no check here and goes as entered into setup.txt and the templates.
		hostname = this .consoleUtils.promptAndGetValue("Hostname",true);
		promptWebroot();
		saveSetupFile();
		writeTemplates(hostname);
    }
    
	public java.lang.String getTitle()
	{
		return "Setup DigiChat Server";
	}
    
    
    /**
     * Writes the collected setup values to setup.txt in the install directory.
     */
    private void saveSetupFile()
    {
    	try
    	{
        	// Properties.setProperty throws on null; SetupData's fields start empty, so one never
        	// set is written as empty.
        	java.io.PrintStream out = new java.io.PrintStream(new java.io.FileOutputStream(installDir + "setup.txt"));
        	java.util.Properties p = new java.util.Properties();
        	p.setProperty("companyName", SetupData.companyName);
        	p.setProperty("orderNum", SetupData.orderNum);
        	p.setProperty("serialNum", SetupData.serialNum);
        	p.setProperty("orderSerial", SetupData.orderSerial);
        	p.setProperty("orderKey", SetupData.orderKey);
        	p.setProperty("webroot", webroot);
        	p.setProperty("hostname", hostname);
        	p.save(out, "Setup");
        	out.close();
    	}
    	catch (Exception e)
    	{
    		System.err.println("DigiChat Setup Error:");
    		e.printStackTrace(System.err);
    	}
        
    }
    
    
    /**
     * Fills the hostname into the HTML templates.
     */
    private void writeTemplates(String hostname)
    {
    	try
    	{
			char sep = java.io.File.separatorChar;
            // Templates are always read from the originals folder and written one level up. A
            // later run therefore starts again from the placeholders, not from an already
            // substituted copy.
            substituteTemplates(installDir + "HTML_Templates" + sep + "originals" + sep,
                    installDir + "HTML_Templates" + sep , hostname);
        }
    	catch (Exception e)
    	{
    		System.err.println("DigiChat Setup Error:");
    		e.printStackTrace(System.err);
    	}
	}
    
    
    /**
     * Copies the .html and .js files of sourceDir to destDir, replacing the
     * server placeholder with the given name.
     */
    private void substituteTemplates(String sourceDir, String destDir, String hostname) throws Exception
    {
    	java.io.File f = new java.io.File(sourceDir);
    	String[] files = f.list();
    	// templates is indexed like files so the write loop can reuse each name. Entries that are
    	// not .html or .js stay null and are skipped later. If sourceDir is not a directory,
    	// list() returns null, the length access throws, and writeTemplates reports it.
    	String[] templates = new String[files.length];
    	for (int i=0; i<files.length; i++)
    	{
    		if (files[i].endsWith(".html") || files[i].endsWith(".js"))
    		{
				java.io.BufferedReader br =
					new java.io.BufferedReader(new java.io.FileReader(sourceDir + files[i]));
				StringBuffer sb = new StringBuffer();
				String s = br.readLine();
				while (s != null)
		    	{
		    		// readLine drops line terminators and each line is rejoined with "\n", so CRLF
		    		// files come out with LF endings and always end in a newline.
		    		sb.append(s).append("\n");
					s = br.readLine();
		    	}
		    	templates[i] = sb.toString();
		    	br.close();
    		}
    	}

    	// substitute server name
		String match = "<@@ yourserver.com @@>";
		int matchLen = match.length();
    	for (int j=0; j<templates.length; j++)
    	{
    		if (templates[j] != null)
    		{
    			int i = templates[j].indexOf(match);
    			while (i >= 0)
    			{
    				templates[j] = templates[j].substring(0,i) + hostname +
    								templates[j].substring(i+matchLen);
    				i = templates[j].indexOf(match);
    			}
    		}
    	}

		// write html templates
    	for (int i=0; i<templates.length; i++)
    	{
    		if (templates[i] != null)
    		{
	    		// FileWriter replaces any existing file of the same name in destDir.
	    		java.io.FileWriter fw = new java.io.FileWriter(destDir + files[i]);
	    		fw.write(templates[i]);
	    		fw.close();
    	    }
    	}
    }

}
