package host;

import com.lanvitec.digichat.installer.CompanyConsole;
import com.lanvitec.digichat.installer.CompanyPanel;
import com.lanvitec.digichat.installer.OrderConsole;
import com.lanvitec.digichat.installer.OrderPanel;
import com.lanvitec.digichat.installer.WebConsole;
import com.lanvitec.digichat.installer.WebPanel;
import com.zerog.ia.api.priv.InstallConsole;
import com.zerog.ia.api.pub.ConsoleUtils;
import com.zerog.ia.api.pub.CustomCodeConsoleAction;
import com.zerog.ia.api.pub.CustomCodeConsoleProxy;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Stand-in for the installer host (which cannot be had), doing only its part: it sets
 * $USER_INSTALL_DIR$ and runs the company, order and web steps in that order, leaving out the
 * order step when $SKIP_ORDER$ is TRUE. On the console the answers are read from standard input;
 * as windows, Next calls okToContinue and moves on only when it is true.
 *
 *   java host.InstallerHost console|windows <install dir>
 */
public class InstallerHost implements ConsoleUtils, ActionListener
{
	private BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	private CustomCodePanelProxy proxy;
	private CustomCodePanel[] panels;
	private int step;
	private Frame frame;

	public static void main(String[] args) throws Exception
	{
		if (args.length != 2)
		{
			System.err.println("usage: java host.InstallerHost console|windows <install dir>");
			System.exit(2);
		}
		InstallerHost host = new InstallerHost();
		if (args[0].equals("console"))
			host.console(args[1]);
		else
			host.windows(args[1]);
	}

	private void console(String installDir) throws Exception
	{
		InstallConsole.cccp = new CustomCodeConsoleProxy(this);
		InstallConsole.cccp.setVariable("$USER_INSTALL_DIR$", installDir);
		CustomCodeConsoleAction[] steps = { new CompanyConsole(), new OrderConsole(), new WebConsole() };
		for (int i = 0; i < steps.length; i++)
		{
			if (i == 1 && "TRUE".equals(InstallConsole.cccp.substitute("$SKIP_ORDER$")))
				continue;
			System.out.println("=== " + steps[i].getTitle());
			if (steps[i].setup())
				steps[i].executeConsoleAction();
		}
	}

	public String promptAndGetValue(String prompt, boolean required)
	{
		String s;
		do
		{
			System.out.print(prompt + ": ");
			System.out.flush();
			try
			{
				s = in.readLine();
			}
			catch (IOException e)
			{
				s = null;
			}
			if (s == null)
			{
				System.out.println();
				System.out.println("No more answers; setup stopped.");
				System.exit(1);
			}
		}
		while (required && s.length() == 0);
		return s;
	}

	public void wprintln(String s)
	{
		System.out.println(s);
	}

	public void wprintlnWithBreaks(String s)
	{
		System.out.println(s);
	}

	private void windows(String installDir)
	{
		proxy = new CustomCodePanelProxy();
		proxy.setVariable("$USER_INSTALL_DIR$", installDir);
		panels = new CustomCodePanel[] { new CompanyPanel(), new OrderPanel(), new WebPanel() };
		frame = new Frame();
		frame.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					System.exit(1);
				}
			});
		Button next = new Button("Next");
		next.addActionListener(this);
		frame.add("South", next);
		show();
	}

	private void show()
	{
		panels[step].setupUI(proxy);
		frame.setTitle(panels[step].getTitle());
		frame.add("Center", panels[step]);
		frame.pack();
		frame.setVisible(true);
	}

	/** Next: the step is left only when its okToContinue agrees. */
	public void actionPerformed(ActionEvent e)
	{
		if (!panels[step].okToContinue())
			return;
		frame.remove(panels[step]);
		step++;
		if (step == 1 && "TRUE".equals(proxy.substitute("$SKIP_ORDER$")))
			step++;
		if (step == panels.length)
			System.exit(0);
		else
			show();
	}
}
