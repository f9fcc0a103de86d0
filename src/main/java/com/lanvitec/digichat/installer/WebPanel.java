package com.lanvitec.digichat.installer;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.InetAddress;

/**
 * Custom code panel
 */
public class WebPanel extends CustomCodePanel
{
	private boolean uiBuilt = false;
	private CustomCodePanelProxy proxy;
	private String installDir;	
	private TextField webrootField;
	private TextField hostnameField;
	private Button chooseButton;

	/**
	 * Set up the panel.
	 * @return true if initialization was successful, false otherwise.
	 * @param proxy A proxy object that allows access to the install context
	 */
	public boolean setupUI(CustomCodePanelProxy proxy)
	{
		// Built once, so coming back to the panel keeps the fields' current text.
		if (uiBuilt == false)
		{
			this.proxy = proxy;
			installDir = this.proxy.substitute("$USER_INSTALL_DIR$");
			// Paths are built by concatenation, so the directory must end with a separator.
			if (!installDir.endsWith(File.separator))
				installDir += File.separator;

			String localName;
			try
			{
				// Prefills the hostname with the local name; if lookup fails the field starts
				// empty.
				localName = InetAddress.getLocalHost().getHostName();
			}
			catch (Exception e)
			{
				localName = "";
			}
		
			webrootField = new TextField();
			hostnameField = new TextField();
			hostnameField.setText(localName);
			chooseButton = new Button("Choose");
			chooseButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// A SAVE dialog lets the user pick a directory by naming a file in it;
						// only the chosen directory is kept, and cancelling stores null's text
						// result from getDirectory.
						FileDialog chooser = new FileDialog(new Frame(), "Choose Web Root", FileDialog.SAVE);
						// The dialog starts at whatever the field holds, which may be empty.
						chooser.setDirectory(webrootField.getText());
						chooser.setFile("Webroot");
						// show blocks until the modal dialog closes, so getDirectory then reads
						// the choice.
						chooser.show();
						webrootField.setText(chooser.getDirectory());
						// The hidden owner frame goes with the dialog.
						chooser.getOwner().dispose();
					}
				});
		
			Panel messagePanel = new Panel();
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			messagePanel.setLayout(gridbag);
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			// Top 5, left 5, bottom 0 and right 2 pixels around each cell.
			c.insets = new Insets(5, 5, 0, 2);
			c.weightx = 10.0;
			c.weighty = 10.0;
			// The message and label rows span both columns; the field row below splits them.
			c.gridwidth = 2;

			Label l = new Label("Please provide the web root for your web server and");
			c.gridx = 0;
			c.gridy = 0;
			gridbag.setConstraints(l, c);
			messagePanel.add(l);
			l = new Label("the hostname for the machine.");
			c.gridx = 0;
			c.gridy = 1;
			gridbag.setConstraints(l, c);
			messagePanel.add(l);
			l = new Label("Web root:");
			c.gridx = 0;
			c.gridy = 2;
			gridbag.setConstraints(l, c);
			messagePanel.add(l);
			c.gridx = 0;
			c.gridy = 3;
			// The field and the button share row 3, one column each.
			c.gridwidth = 1;
			gridbag.setConstraints(webrootField, c);
			messagePanel.add(webrootField);
			c.gridx = 1;
			c.gridy = 3;
			// The button keeps its size; weight and fill are reset below for the rows that follow.
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			gridbag.setConstraints(chooseButton, c);
			messagePanel.add(chooseButton);
			c.weightx = 10.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 2;
			c.gridx = 0;
			c.gridy = 4;
			l = new Label("Hostname");
			gridbag.setConstraints(l, c);
			messagePanel.add(l);
			c.gridx = 0;
			c.gridy = 5;
			gridbag.setConstraints(hostnameField, c);
			messagePanel.add(hostnameField);
		
			this.setLayout(new BorderLayout());
			// North keeps the form at its preferred height at the top of the panel.
			this.add("North", messagePanel);
		
			uiBuilt = true;
		}
		return true;
	}

	/**
	 * Called when control leaves the Panel, such as when a user
	 * elects to move to another panel
	 * @return true if it is ok for the Installer to move to the next panel,
	 *         false to keep displaying current panel
	 */
	public boolean okToContinue()
	{
		// Only non-emptiness is checked; the web root is not tested for existence, unlike the
		// console.
		if (webrootField.getText().length() > 0 && hostnameField.getText().length() > 0)
		{
			// The files are rewritten every time the user moves on from this panel with both
			// fields filled.
			saveSetupFile();
			writeTemplates(hostnameField.getText());
			return true;
		}
		else
		{
			// The panel stays with no message shown; both fields must be filled to go on.
			return false;
    	}
	}

	/**
	 * Used for informing the user what the characteristics of this
	 * panel are when it is part of a Java GUI Installer that consists
	 * of a series of panels. This may be used as the title of the GUI
	 * window.
	 * @return a meaningful title or blank string
	 */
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
        	p.setProperty("webroot", webrootField.getText());
        	p.setProperty("hostname", hostnameField.getText());
        	// Properties.save reports no write errors; an exception here comes from opening the
        	// file or a null value.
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
            // The originals stay in place, so each pass starts from the unfilled templates.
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
    	// For a missing directory list gives null; the exception that follows is logged by
    	// writeTemplates.
    	String[] files = f.list();
    	// Indexed like files; a slot left null is not a template and is not written.
    	String[] templates = new String[files.length];
    	for (int i=0; i<files.length; i++)
    	{
    		// The match is case-sensitive, so ".HTML" and ".htm" files are not copied.
    		if (files[i].endsWith(".html") || files[i].endsWith(".js"))
    		{
				java.io.BufferedReader br =
					new java.io.BufferedReader(new java.io.FileReader(sourceDir + files[i]));
				StringBuffer sb = new StringBuffer();
				String s = br.readLine();
				while (s != null)
		    	{
		    		// Line ends become "\n" and a final newline is always added.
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
    				// The search restarts from the beginning, so a hostname containing the
    				// placeholder would never terminate.
    				i = templates[j].indexOf(match);
    			}
    		}
    	}

		// write html templates
    	for (int i=0; i<templates.length; i++)
    	{
    		if (templates[i] != null)
    		{
	    		// The output keeps the source file name, so earlier output in destDir is replaced.
	    		java.io.FileWriter fw = new java.io.FileWriter(destDir + files[i]);
	    		fw.write(templates[i]);
	    		fw.close();
    	    }
    	}
    }

}
