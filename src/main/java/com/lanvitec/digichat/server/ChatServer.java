/*
 * Starts and runs the chat server process. main merges extra arguments from a "parameters" file
 * with the command line, loads one-time values from "setup.txt", sets static flags and constructs
 * the server. The constructor loads or creates the registration, derives license limits through
 * recalculateLimits, replays saved site settings, installs the applet files under a web root,
 * initializes the sites and opens a ConnectionAcceptor per configured port. Sites live in a
 * KeyedVector keyed by site id; most passes over it are bracketed by setModified and touch around
 * a block synchronized on the vector. License state is static and shared by every instance, and
 * saveSettings and saveRegistration write it back to the settings directory.
 */
package com.lanvitec.digichat.server;

import com.lanvitec.digichat.awt.NoteDialog;
import com.lanvitec.digichat.common.Key;
import com.lanvitec.digichat.common.Ports;
import com.lanvitec.digichat.common.SerialInfo;
import com.lanvitec.digichat.common.Version;
import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.common.SettingsFile;
import com.lanvitec.digichat.network.Message;
import com.lanvitec.digichat.util.Platform;
import com.lanvitec.digichat.util.KeyedVector;
import com.lanvitec.digichat.util.FileCopier;
import com.lanvitec.digichat.util.StringFormatter;
import com.jalnenex.internationalGUI.ResourceLoader;
import com.jalnenex.util.Translator;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class ChatServer
{
	/**
	 * Checked at the top of the constructor; loadRegistration sets it from the serial info or, for
	 * an evaluation copy, from the order number shifted left by 9.
	 */
	protected static Date expirationDate = null;

	/**
	 * Set by the "debug" argument; it enables stack traces and ignored-key messages and keeps the
	 * JIT compiler disabled after startup.
	 */
	protected static boolean debug = false;
	 
	/**
	 * Shared formatter whose time zone the static block below sets to the JVM default.
	 */
	public static DateFormat dateFormat = DateFormat.getDateTimeInstance();

	protected static File userDir = new File(System.getProperty("user.dir"));
	/**
	 * Raw Vector of Key objects; loadRegistration adds only unseen, unexpired keys,
	 * setRegistration replaces it, and recalculateLimits sums it.
	 */
	protected static Vector keys = new Vector();
	protected static SerialInfo serialInfo = null;

	/**
	 * Written only by recalculateLimits; a value of 1023 stands for unlimited wherever these
	 * limits are read.
	 */
	private static int siteLimit, userLimit, roomLimit;
	private static boolean moderatedChatAllowed, commanderAllowed;
	/**
	 * Latest expiration among accepted keys; it stays null until keys are counted, and the
	 * constructor then prints expirationDate instead.
	 */
	private static Date licenseExpiration = null;

	private static String language;

	/**
	 * resetWebRoot forces selectWebRoot even when the applet directory exists, unless setup.txt
	 * supplied a web root on this run.
	 */
	private static boolean resetWebRoot = false;
	private static boolean webRootConfigured = false;
	
	/**
	 * When set, the constructor re-creates the admin account on site 0, saves that site and exits
	 * the process.
	 */
	private static boolean resetPassword = false;
	
	static ThreadGroup threadGroup = new ThreadGroup("ServerThreadGroup");
	/**
	 * Set by the "digiposts" argument; it makes the constructor load or prompt for database
	 * settings and makes updateSites force access level 1023 and register new sites in
	 * SiteDatabase.
	 */
	public static boolean digiPostsEnabled = false;
	
	/**
	 * Filled from setup.txt, which is deleted right after loading, so its values apply only on the
	 * run that first finds the file.
	 */
	private static Properties setupProperties = new Properties();
	
	static
	{
		dateFormat.setTimeZone(TimeZone.getDefault());
	}
	public static void main (String argv[])
	{
		// Asks the JVM to stop compiling while arguments are processed; it is re-enabled below
		// unless debug was given.
		Compiler.disable();
		boolean console = false;
		// Default timeout; a "timeout=" argument replaces it and the constructor stores it on the
		// instance.
		int timeout = 20;

		try
		{
			// Tokens from the parameters file are appended after the real arguments, so the loop
			// below sees them later and they win for repeated settings; for example argv {"debug"}
			// and a file holding "timeout=30 console" become {"debug", "timeout=30", "console"}.
			File pf = new File(userDir, "parameters");
			if (pf.exists())
			{
				RandomAccessFile raf = new RandomAccessFile(pf, "r");
				// The whole file is read with one read call into a buffer sized from its length
				// cast to int.
				byte[] fc = new byte[(int)raf.length()];
				raf.read(fc);
				raf.close();
				String params = new String(fc);

				if (params != null && params != "")
				{
					StringTokenizer st = new StringTokenizer(params);
					int pcount = st.countTokens();
					String[] args = new String[argv.length + pcount];

					for (int i = 0; i < argv.length; i++)
						args[i] = argv[i];

					for (int i = 0; i < pcount; i++)
						args[i + argv.length] = st.nextToken();

					argv = args;
				}
			}
		}
		catch (Exception e)
		{}
	
		// Any failure reading the parameters file is swallowed above and the original argv is used
		// unchanged.
		try
		{
			File setupFile = new File(userDir, "setup.txt");
			
			if (setupFile.exists())
			{
				FileInputStream fis = new FileInputStream(setupFile);
				
				setupProperties.load(fis);
				fis.close();	
				
				// Deleting the file after loading means its company, serial, order and web-root
				// values are consumed once.
				setupFile.delete();
			}
		}
		catch (Exception e)
		{}
		
		// The built-in port spec is parsed first; a "ports=" argument clears it and parses its own
		// spec instead.
		Ports.parsePorts(Ports.portSpec);
		
		// Arguments apply in order, so "debug" must come before "language=" to get its stack
		// trace, and the last of "console" or "noconsole" wins; unknown arguments are ignored.
		for (int i = 0; i < argv.length; i++)
		{
			if ("noconsole".equalsIgnoreCase(argv[i]))
				console = false;
			else if ("console".equalsIgnoreCase(argv[i]))
				console = true;
			else if ("debug".equalsIgnoreCase(argv[i]))
				debug = true;
			else if ("resetPassword".equalsIgnoreCase(argv[i]))
				resetPassword = true;
			else if ("resetWebRoot".equalsIgnoreCase(argv[i]))
				resetWebRoot = true;
			else if ("digiposts".equalsIgnoreCase(argv[i]))
				digiPostsEnabled = true;
			else if ("keepHistory".equalsIgnoreCase(argv[i]))
				Version.keepHistory = true;
			else if (argv[i].startsWith("timeout="))
			{
				// substring(8) drops the "timeout=" prefix; a value that is not a number is echoed
				// to stderr and the default stays.
				try { timeout = Integer.parseInt(argv[i].substring(8)); }
				catch (NumberFormatException e)
				{ System.err.println(argv[i].substring(8));	}
			}
			else if (argv[i].startsWith("language="))
			{
				// The name is used as a file under the languages directory; a missing or
				// unreadable file is ignored, with a stack trace only in debug mode.
				language = argv[i].substring(9);

				if (language != null)
				{
					try
					{
						File languageFile = new File(userDir, "languages/" + language);
						new Translator(new ResourceLoader(new FileInputStream(languageFile), language));
					}
					catch (Exception e)
					{
						if (debug) e.printStackTrace();
					}
				}
			}
			else if (argv[i].startsWith("ports="))
			{
				String spec = argv[i].substring(6);
				Ports.clearPorts();
				Ports.parsePorts(spec);
			}
			else if (argv[i].startsWith("out="))
			{
				// Redirects System.out to the named file, truncating it, so the parameter echo
				// below and all later output go there.
				try { System.setOut(new PrintStream(new FileOutputStream(argv[i].substring(4)))); }
				catch (IOException e)
				{ e.printStackTrace(); }
			}
			else if (argv[i].startsWith("err="))
			{
				try { System.setErr(new PrintStream(new FileOutputStream(argv[i].substring(4)))); }
				catch (IOException e)
				{ e.printStackTrace(); }
			}
			else if (argv[i].startsWith("buffer="))
			{
				// Sets the static default buffer size of LogWriter for every writer created later;
				// a bad number is echoed to stderr.
				try { LogWriter.DEFAULT_BUFFER_SIZE = Integer.parseInt(argv[i].substring(7)); }
				catch (NumberFormatException e)
				{ System.err.println(argv[i].substring(7)); }
			}

		}

		System.out.print(Translator.translate("ChatServer params: "));
		for (int i = 0; i < argv.length; i++)
			System.out.print(argv[i] + " ");
		System.out.println("");

		// On Mac the stats window is always shown, overriding "noconsole".
		if (Platform.isMac)
			console = true;
			
		if (!debug) Compiler.enable();

		// All startup work happens in the constructor; a null bind address is passed to every
		// ConnectionAcceptor.
		new ChatServer(console, timeout, null);
	}

	/**
	 * Starts from a base of 1 site, 1 user and 0 rooms and adds the counts of each valid,
	 * unexpired key, where 1023 is sticky: keys with 10 and 25 users give 1 + 10 + 25 = 36 users,
	 * but if either has 1023 the limit is 1023 and later counts are skipped. Feature flags are
	 * ORed across keys. With no keys, the evaluation or temporary-license expiry decides between a
	 * locked-down and a small trial set of limits.
	 */
	public static synchronized void recalculateLimits()
	{
		// With no registration the limits keep whatever values they had, which before any call are
		// the static defaults of 0 and false.
		if (serialInfo == null)
		{
			System.out.println(Translator.translate("The registration information of your system has been damaged."));
			System.out.println(Translator.translate("Please contact support@digichat.com for more information."));
		}
		else if (keys.size() > 0)
		{
			siteLimit = 1;
			userLimit = 1;
			roomLimit = 0;
			moderatedChatAllowed = false;
			commanderAllowed = false;
			// Starting at the current time means only keys expiring later than now can raise the
			// reported expiration.
			licenseExpiration = new Date();

			Key key;
			int count;
			Date now = new Date();

			// 1023 means unlimited
			for (int i = 0; i < keys.size(); i++)
			{
				key = (Key) keys.elementAt(i);

				// Keys that have expired since they were loaded are skipped here, so a
				// long-running server loses their limits on the next recalculation.
				if (key.isValid() && key.isValid(serialInfo.serialNumber) && now.before(key.getExpirationDate()))
				{
					// Once a limit reaches 1023 it is no longer added to, so it stays exactly
					// 1023.
					if (siteLimit != 1023)
					{
						count = key.getSites();

						if (count == 1023)
							siteLimit = 1023;
						else
							siteLimit += count;
					}
					if (userLimit != 1023)
					{
						count = key.getUsers();

						if (count == 1023)
							userLimit = 1023;
						else
							userLimit += count;
					}
					if (roomLimit != 1023)
					{
						count = key.getRooms();

						if (count == 1023)
							roomLimit = 1023;
						else
							roomLimit += count;
					}
					if (!moderatedChatAllowed)
					{
						moderatedChatAllowed = key.isModeratedChatAllowed();
					}
					if (!commanderAllowed)
					{
						commanderAllowed = key.isCommanderAllowed();
					}
					if (licenseExpiration.before(key.getExpirationDate()))
					{
						licenseExpiration = key.getExpirationDate();
					}
				}
				else if (debug)
				{
					// In debug mode the message tells expired keys from invalid ones only by
					// comparing the current time to the key's expiration date.
					if (now.before(key.getExpirationDate()))
						System.out.println(StringFormatter.format(Translator.translate("Ignored key %1 because it is invalid."), new String[]{key.getKey()}));
					else
						System.out.println(StringFormatter.format(Translator.translate("Ignored key %1 because it has expired."), new String[]{key.getKey()}));
				}
			}
		}
		else
		{
			// Without keys the baseline is unlimited sites but one user and no rooms, which is
			// what remains when the trial below has expired.
			siteLimit = 1023;
			userLimit = 1;
			roomLimit = 0;
			moderatedChatAllowed = false;
			commanderAllowed = false;

			// evaluation copy check; the order number holds the expiration time shifted right by 9 bits
			if (serialInfo.serialNumber == 0 && ((long)serialInfo.orderNumber << 9) - System.currentTimeMillis() < 0)
			{
				System.out.println(StringFormatter.format(Translator.translate("Your DigiChat demo expired on %1."), new String[]{ (new Date((long)serialInfo.orderNumber << 9)).toString()}));
				System.out.println(Translator.translate("Please log in as Admin and add a serial number."));
			}
			else if (serialInfo.serialNumber != 0 && serialInfo.getExpirationDate().getTime() - System.currentTimeMillis() < 0)
			{
				System.out.println(StringFormatter.format(Translator.translate("Your DigiChat temporary license expired on %1."), new String[]{ serialInfo.getExpirationDate().toString()}));
				System.out.println(Translator.translate("Please log in as Admin and add a license key."));
			}
			else
			{
				// An unexpired evaluation or temporary license gets 5 users, 3 rooms and moderated
				// chat, with no commander login.
				siteLimit = 1023;
				userLimit = 5;
				roomLimit = 3;
				moderatedChatAllowed = true;
				commanderAllowed = false;
			}
		}
	}

	/**
	 * All directories are resolved against the working directory the process was started in.
	 */
	protected File dataDir = new File(userDir, "Data");
	protected File settingsDir = new File(userDir, "Settings" + File.separator + "Server");
	protected File tempDir = new File(userDir, "Temp");
	protected File appletDir, appletResourcesDir;

	/**
	 * Chat sites keyed by their integer id; index order is what the site packets and the license
	 * trimming in updateSites use.
	 */
	protected KeyedVector sites = new KeyedVector("siteList");
	/**
	 * ConnectionAcceptor objects keyed by the port each one listens on.
	 */
	protected KeyedVector listeners = new KeyedVector("listeners");
	protected SessionStats sessionStats = new SessionStats();
	protected int timeout;
	protected boolean initialized = false;
	protected Date startTime = new Date();
	protected Date lastSaveTime = null;

	protected ChatSite rootSite;

	/**
	 * Becomes true only after the startup loop has initialized every site; from then on
	 * updateSites re-initializes all sites after each change.
	 */
	private boolean serverRunning = false;

	private MaintenanceTask monitor = null;

	/**
	 * Sent in the applet info packet, replaced by applyServerSettings, and compared by
	 * matchesServerPassword.
	 */
	BinaryData serverPassword = new BinaryData("DigiChat");

	/**
	 * Only read here, for the status packet.
	 */
	public int topConnections = 0;

	/**
	 * Any client version at or above the fixed minimum is accepted.
	 */
	public boolean isSupportedVersion(long clientVersion)
	{
		return clientVersion >= 288230376151711744L;
	}

	/**
	 * 67337 is the type createSiteListPacket writes and 67842 the type createAppletInfoPacket
	 * writes, so the packets saved by saveSettings can be replayed through here; other types are
	 * ignored.
	 */
	public void handleMessage(Message packet)
	{
		switch (packet.getType())
		{
			case 67337:
				updateSites(packet);
				break;

			case 67842:
				applyServerSettings(packet);
				break;

			default:
				break;
		}
	}

	public static Date getLicenseExpiration()
	{
		return licenseExpiration;
	}
	
	public static Message createRegistrationPacket()
	{
		// One row whose only value is the registered name from the shared SerialInfo.
		Message packet = new Message(67338, 1);

		packet.setString(0, 0, serialInfo.getName());

		return packet;
	}

	public static int getRoomLimit()
	{
		return roomLimit;
	}

	public static int getSiteLimit()
	{
		return siteLimit;
	}

	public static int getUserLimit()
	{
		return userLimit;
	}

	/**
	 * Reads a version Integer, a serial info object (converting an older form when needed) and
	 * then Key objects until a null or an IOException such as end of stream. Any other failure
	 * prints that the registration must be re-entered. If no serial info results, one is built
	 * from setup.txt values, and if those are absent or invalid a three-day evaluation is created,
	 * so after the fallback serialInfo is set.
	 */
	private final void loadRegistration()
	{
		File f = new File(settingsDir, "registration.digi");

		try
		{
			if (f.exists())
			{
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));

				readVersion(in);

				Object o = in.readObject();

				if (o instanceof SerialInfo)
					serialInfo = (SerialInfo) o;
				else
				{
					// If conversion returns null, the getExpirationDate call below throws, so
					// control reaches the catch and the fallback further down builds a
					// registration.
					serialInfo = digi.digichat.ChatServer.toCommonSerialInfo(o);
					if (serialInfo == null)
						System.err.println(Translator.translate("Unexpected registration data"));
				}

				expirationDate = serialInfo.getExpirationDate();

				if (serialInfo.serialNumber == 0)
				{
					// evaluation copy
					expirationDate = new Date((long)serialInfo.orderNumber << 9);
				}
				else
				{
					if (!serialInfo.isValid())
					{
						System.out.println(Translator.translate("Invalid Registration Information"));
						// Throwing skips reading keys and jumps to the error messages below.
						throw new Exception();
					}

					Key key;

					try
					{
						// saveRegistration writes no terminator, so the loop normally ends when
						// readObject throws at end of stream; keys read before that are kept.
						for (o = in.readObject(); o != null; o = in.readObject())
						{
							if (o instanceof Key)
								key = ((Key) o);
							else
								key = digi.digichat.ChatServer.toCommonKey(o);

							if (key != null)
							{
								// A key is kept only if it fits this serial number, is not already
								// present by equals, and has not yet expired.
								if (key.isValid(serialInfo.serialNumber) && keys.indexOf(key) == -1 && System.currentTimeMillis() <= key.getExpirationDate().getTime())
									keys.addElement(key);
							}
						}
					}
					catch (IOException e)
					{}
				
				}
							
				in.close();
			}
		}
		catch (Exception e)
		{ if (debug) e.printStackTrace();
		 System.out.println(Translator.translate("DigiChat was unable to read your registration information."));
		System.out.println(Translator.translate("You will need to re-enter this information.\n"));
		}
		if (serialInfo == null)
		{
			String companyName = setupProperties.getProperty("companyName");
			// A missing or empty company name falls back to "Evaluation Copy".
			if ("".equals(companyName) || companyName == null)
				companyName = "Evaluation Copy";
				
			int orderNumber = 0;
			
			try
			{
				String serString = setupProperties.getProperty("serialNum");
				if ("".equals(serString) || serString == null)
					serString = "0";
				
				String orderStr = setupProperties.getProperty("orderNum");
				if ("".equals(orderStr) || orderStr == null)
					orderStr = "0";
				else
					orderNumber = Integer.parseInt(orderStr);
			
				serialInfo = new SerialInfo(companyName, serString, orderNumber);
	
				// Setup values that do not form a valid registration are discarded, which leads to
				// the evaluation copy below.
				if (!serialInfo.isValid())
					serialInfo = null;
				else
				{
					String osStr = setupProperties.getProperty("orderSerial");
					if ("".equals(osStr) || osStr == null)
						osStr = "0";
					
					String keyStr = setupProperties.getProperty("orderKey");
					if ("".equals(keyStr) || keyStr == null)
						keyStr = "0";
						
					try
					{
						// The key is built from the orderKey and orderSerial values; any failure
						// is ignored, leaving the registration without keys.
						Key key = new Key(keyStr, osStr);
	
						if (key.isValid(serialInfo.serialNumber) && keys.indexOf(key) == -1 && System.currentTimeMillis() <= key.getExpirationDate().getTime())
							keys.addElement(key);
					} catch (Exception e)
					{
					}
				}
	
				expirationDate = serialInfo.getExpirationDate();
			}
			catch (Exception e)
			{ serialInfo = null; }
				
			if (serialInfo == null)
			{
				// three day evaluation period
				serialInfo = new SerialInfo(companyName, 0L, (int)((System.currentTimeMillis() + 259200000L) >> 9));
				expirationDate = new Date((long)serialInfo.orderNumber << 9);
			}
		}
	}

	public Message createAppletInfoPacket()
	{
		// Row layout read back by applyServerSettings: string 0 is the applet directory, long 0
		// the version and binary 0 the server password.
		Message packet = new Message(67842, 1);

		packet.setString(0, 0, appletDir.getAbsolutePath());
		packet.setLong(0, 0, Version.VERSION);
		packet.setBinary(0, 0, serverPassword);

		return packet;
	}

	public Message createStatusPacket()
	{
		// Reports start time, live thread count, topConnections, applet directory and the JVM's
		// total memory.
		Message packet = new Message(68353, 1);

		packet.setLong(0, 0, startTime.getTime());
		packet.setInt(0, 2, Thread.activeCount());
		packet.setInt(0, 3, topConnections);
		packet.setString(0, 0, appletDir.toString());

		packet.setLong(0, 4, Runtime.getRuntime().totalMemory());

		return packet;
	}

	/**
	 * The first object must be the Integer written by writeVersion; any failure, including a wrong
	 * type, is rethrown as IOException carrying only the message.
	 */
	public static int readVersion (ObjectInputStream in) throws IOException
	{
		try { return ((Integer) in.readObject()).intValue(); }
		catch (Exception x) { throw new IOException(x.getMessage()); }
	}

	/**
	 * One row per site in vector order with id, board type, access level, name and flags, the same
	 * layout updateSites reads when the saved list is replayed.
	 */
	public Message createSiteListPacket()
	{
		// Read-only passes call setModified(false) before locking and touch() in finally, so touch
		// runs even if building the packet throws.
		sites.setModified(false);
		try
		{
			synchronized (sites)
			{
				int length = sites.size();
				Message packet = new Message(67337, length);

				ChatSite site;

				for (int i = 0; i < length; i++)
				{
					site = (ChatSite)sites.valueAt(i);

					packet.setInt(i, 0, site.getId());
					packet.setInt(i, 1, site.boardType);
					packet.setInt(i, 2, site.accessLevel);
					packet.setString(i, 0, site.getName());
					packet.setFlags(i, site.getFlags());
				}
				return packet;
			}
		}
		finally
		{
			sites.touch();
		}
	}

	/**
	 * Creates a packet from all of the active sites and their users.
	 */
	public Message createSiteDetailsPacket()
	{
		sites.setModified(false);
		try
		{
			synchronized (sites)
			{
				int length = sites.size();
				Message packet = new Message(68352, length);

				ChatSite site;

				for (int i = 0; i < length; i++)
				{
					site = (ChatSite)sites.valueAt(i);

					packet.setInt(i, 0, site.getId());
					packet.setInt(i, 1, site.userList.size());

					packet.setInt(i, 2, site.peakUserCount);

					packet.setInt(i, 3, site.loginCount);
					packet.setLong(i, 4, site.lastActivityTime);
					packet.setLong(i, 6, site.sentCount);
					packet.setLong(i, 8, site.messageCount);
				}
				return packet;
			}
		}
		finally
		{
			sites.touch();
		}
	}

	/**
	 * Sums getUserCount over all sites while holding the vector's lock, so the total covers one
	 * consistent set of sites.
	 */
	public int countActiveUsers()
	{
		int total = 0;
		sites.setModified(false);
		try
		{
			synchronized (sites)
			{
				int count = sites.size();

				for (int i = 0; i < count; i++)
					total += ((ChatSite)sites.valueAt(i)).getUserCount();

			return total;
			}
		}
		finally { sites.touch(); }
	}
				
	
	// For digi.digichat.ChatServer, which only converts old registrations
	protected ChatServer()
	{
	}

	public ChatServer(boolean showStats, int timeout, InetAddress bindIP)
	{
		// Past the expiration date the server waits for one character and exits; if reading the
		// console fails, construction carries on.
		if (expirationDate != null && System.currentTimeMillis() >= expirationDate.getTime())
		{
			System.out.println(Translator.translate("The version of DigiChat Server has expired and will now quit."));
			System.out.println(Translator.translate("Please contact support@digichat.com for more information."));
			System.out.println("");
			System.out.println(Translator.translate("Press return or enter to quit."));
			InputStreamReader in = new InputStreamReader(System.in);
			try
			{
				in.read();
				exitServer();
			}
			catch (IOException e)
			{
				System.out.println(Translator.translate("An error occurred processing your input."));
				e.printStackTrace();
				System.out.println();
			}
		}

		// Old settings are migrated only when the new settings directory does not exist yet.
		if (!settingsDir.exists())
		{
			File oldSettings = new File(userDir, "DigiChatSettings" + File.separator + "Server");

			if (oldSettings.exists())
			{
				try
				{
					System.out.print(Translator.translate("Converting previous settings..."));
					SettingsMigrator.convertSettings(oldSettings, settingsDir);
					System.out.println(Translator.translate("Done!"));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// saveRegistration calls recalculateLimits, so the limits printed below reflect the loaded
		// keys, and it writes any registration built from setup.txt or the evaluation fallback so
		// the next start reads it from file.
		loadRegistration();

		try { saveRegistration(); }
		catch (Exception e)
		{
			System.err.println(Translator.translate("An error occurred while saving registration info."));
			e.printStackTrace();
			System.err.println();
		}
		
		System.out.println(Translator.translate("This server allows the following: "));
		System.out.println("\t" + (getSiteLimit() == 1023 ? Translator.translate("Unlimited") : new Integer(getSiteLimit()).toString()) + Translator.translate(" sites"));
		System.out.println("\t" + (getUserLimit() == 1023 ? Translator.translate("Unlimited") : new Integer(getUserLimit()).toString()) + Translator.translate(" users"));
		System.out.println("\t" + (getRoomLimit() == 1023 ? Translator.translate("Unlimited") : new Integer(getRoomLimit()).toString()) + Translator.translate(" rooms"));
		System.out.println("\t" + (isModeratedChatAllowed() ? "" : Translator.translate("No ")) + Translator.translate("Moderated Chat"));
		System.out.println("\t" + (isCommanderAllowed() ? "" : Translator.translate("No ")) + Translator.translate("Commander Login"));

		// Falls back to the registration's expiration when no key has set a license expiration.
		System.out.println(Translator.translate("\tExpires on: ") + (getLicenseExpiration() == null ? expirationDate : getLicenseExpiration()));

		if (serialInfo != null && serialInfo.getName() != null)
			System.out.println("\t" + "Registered to : " + serialInfo.getName());

		System.out.println("");

		if (keys.size() == 0 && serialInfo == null)
		{
			System.out.println(Translator.translate("This version of DigiChat is not properly registered."));
			System.out.println(Translator.translate("Please contact support@digichat.com for more information."));
			System.out.println("");
			System.out.println(Translator.translate("Press return or enter to quit."));
			InputStreamReader in = new InputStreamReader(System.in);
			try
			{
				in.read();
				exitServer();
			}
			catch (IOException e)
			{
				System.out.println(Translator.translate("An error occurred processing your input."));
				e.printStackTrace();
				System.out.println();
			}
		}
		
		this.timeout = timeout;

		System.out.println(StringFormatter.format(Translator.translate("DigiChat Server %1"), new String[]{Version.currentVersion()}));

		if (showStats)
		{
			Frame f = new Frame();

			Label statsLabel = new Label(StringFormatter.format(Translator.translate("DigiChat Server %1"), new String[]{Version.currentVersion()}));
			f.add(statsLabel);

			f.pack();
			f.move(100, 100);
			f.setVisible(true);
		}

		try
		{
			// Settings come from digipost.digi or are prompted for, then SiteDatabase receives
			// them as URL, driver, username and password, and they are saved again.
			if (digiPostsEnabled)
			{
				if (!loadDigiPostsSettings())
					promptDigiPostsSettings();
				else
					System.out.println("DigiPosts sync enabled.");
				
				new SiteDatabase(dbSettings[2], dbSettings[3], dbSettings[0], dbSettings[1]);
				saveDigiPostsSettings();
			}
		}
		catch (Exception e) { e.printStackTrace(); }

		try
		{
			// Must run before the web-root check below because replaying settings or setup.txt can
			// set appletDir and webRootConfigured.
			loadSettings();
		}
		catch (Exception e)
		{e.printStackTrace(); }

		// A web root is requested when no applet directory is known, it no longer exists, or a
		// reset was asked for, unless setup.txt supplied one on this run.
		if (appletDir == null || !appletDir.exists() || resetWebRoot)
		{
			if (!webRootConfigured)
			{
				File webRoot = selectWebRoot();
				appletDir = new File(webRoot, "DigiChat");
				appletResourcesDir = new File(appletDir, "DigiClasses" + File.separator + "Resources");
			}
		}

		installApplet();
		
		// Registration was already saved above, so only applet info and the site list are written
		// here.
		try { saveSettings(false); } catch (Exception e) { e.printStackTrace(); }

		if (digiPostsEnabled)
			(new SiteDatabase()).initPaths(createAppletInfoPacket());
			
		sites.setModified(false);
		try
		{
			synchronized (sites)
			{
				for (int i = 0; i < sites.size(); i++)
				{
					ChatSite site = (ChatSite)sites.valueAt(i);
	
					// Sites are initialized while the vector is locked; with resetPassword the
					// process exits once site 0 has been handled.
					site.init();
	
				// reset admin account password if requested
				if (resetPassword && site.getId() == 0)
				{
					site.addAdminAccount();
					try
					{
						site.saveSettings();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
						site.logError(e1);
						site.logMessage(Translator.translate("Error saving settings while changing password: ") + e1);
					}
					
					site.close();
					exitServer();
				}
					
				}
			}
		}
		finally
		{
			sites.touch();
		}

		// Setting this only now keeps updateSites, called while loading settings, from
		// initializing sites a second time.
		serverRunning = true;

		ConnectionAcceptor acceptor;

		// One acceptor per configured port; a port that fails to bind is reported and skipped
		// without stopping the others.
		for (int i = 0; i < Ports.portList.size(); i++)
		{
			int port = Ports.getPort(i);

			try
			{
				acceptor = new ConnectionAcceptor(this, port, bindIP);
				listeners.put(acceptor, Ports.getPort(i));

				acceptor.start();
				System.out.println("succeeded in binding to port " + port);
			}
			catch (IOException ex)
			{
				System.out.println("failed to bind to port " + port);
				continue;
			}
		}
		// Licenses that allow moderated chat also get an acceptor on the default port, reported as
		// the servlet gateway.
		if (isModeratedChatAllowed())
		{
			try
			{
				acceptor = new ConnectionAcceptor(this, Ports.defaultPort, bindIP);
				listeners.put(acceptor, Ports.defaultPort);

				acceptor.start();
				System.out.println("succeeded in starting servlet gateway on port " + Ports.defaultPort);
			}
			catch (IOException ex)
			{
				System.out.println("failed to start servlet gateway on port " + Ports.defaultPort);
			}
		}

		monitor = new MaintenanceTask(this);

		System.out.println(Translator.translate("Initialization complete."));
	}

	/**
	 * Only a file holding exactly one message is accepted: binary 0 is the password and strings 0
	 * to 2 are username, URL and driver; otherwise it returns false and dbSettings keeps its
	 * current values.
	 */
	public boolean loadDigiPostsSettings() throws IOException
	{
		File prefsFile = new File(settingsDir, "digipost.digi");
		
		if (prefsFile.exists())
		{
			SettingsFile dpf = new SettingsFile(prefsFile, tempDir, false);
			if (dpf.getMessageCount() == 1)
			{
				Message dpp = dpf.getMessage(0);
				
				dbSettings[1] = dpp.getBinary(0, 0).toString();
				dbSettings[0] = dpp.getString(0, 0);
				dbSettings[2] = dpp.getString(0, 1);
				dbSettings[3] = dpp.getString(0, 2);
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes the same one-message layout that loadDigiPostsSettings expects, creating the settings
	 * directory if needed.
	 */
	public void saveDigiPostsSettings() throws IOException
	{
		if (!settingsDir.exists())
			settingsDir.mkdirs();

		SettingsFile dpf = new SettingsFile(new File(settingsDir, "digipost.digi"), tempDir, true);
		
		try
		{
			Message dpp = new Message(50400512, 1);
			dpp.setBinary(0, 0, new BinaryData(dbSettings[1]));
			dpp.setString(0, 0, dbSettings[0]);
			dpp.setString(0, 1, dbSettings[2]);
			dpp.setString(0, 2, dbSettings[3]);
			
			dpf.write(dpp);
		}
		finally
		{
			dpf.close();
		}
	}
						
	
	/** 
	 * Username, password, url, driver.
	 */
	private String dbSettings[] = new String[] { "username", "password", "URL", "driver" };
	
	/**
	 * On Mac a SettingsDialog is shown and this thread waits on its lock until notified, then
	 * takes the whole array from getValues; on a console four lines are read in dbSettings order,
	 * and a failed read leaves that entry unchanged.
	 */
	public void promptDigiPostsSettings()
	{
		if (Platform.isMac)
		{
			SettingsDialog sd = new SettingsDialog();

			synchronized (sd.lock)
			{
				try { sd.lock.wait(); }
				catch (InterruptedException e) {}
			}
			
			dbSettings = sd.getValues();
		}
		else
		{	
			System.out.println("\n\nPlease enter DigiPosts settings.");
			
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			System.out.print("Please enter database username: ");
			try { dbSettings[0] = in.readLine(); } catch (Exception e) {}
			
			System.out.print("Please enter database password: ");
			try { dbSettings[1] = in.readLine(); } catch (Exception e) {}
			
			System.out.print("Please enter database URL: ");
			try { dbSettings[2] = in.readLine(); } catch (Exception e) {}
			
			System.out.print("Please enter database driver: ");
			try { dbSettings[3] = in.readLine(); } catch (Exception e) {}
		}
			
		System.out.println();
	}
	
	/**
	 * On Mac it repeats the note and a file dialog until a directory is chosen, since cancelling
	 * leaves getDirectory null; on a console it loops until the entered path exists and is a
	 * directory.
	 */
	public static File selectWebRoot()
	{
		if (Platform.isMac)
		{
			Frame f;
			FileDialog fd;
			do
			{
				f = new Frame();

				NoteDialog nd = new NoteDialog(f, Translator.translate("Note"), Translator.translate("The DigiChat Applet must be installed to your web server root directory.") + " " +
				                                                        Translator.translate("The web server root is the directory where your HTML files are made available to users on the web."), null);
				nd.setVisible(true);

				fd = new FileDialog(f, Translator.translate("Select web server root."), FileDialog.SAVE);
					
				// The suggested file name is only a prompt; just the chosen directory is returned.
				fd.setFile("DigiChat_Applet");
				fd.show();
			}
			while (fd.getDirectory() == null);

			return new File(fd.getDirectory());
		}
		else
		{
			System.out.println(Translator.translate("The DigiChat Applet must be installed to your web server root directory."));
			System.out.println(Translator.translate("The web server root is the directory where your HTML files are made available to users on the web."));
			System.out.println(Translator.translate("Please enter the complete path:"));

			if (Platform.isMac)
				System.out.print(Translator.translate("(e.g., /Macintosh HD/WebStar)."));
			else if (Platform.isWindows)
				System.out.print(Translator.translate("(e.g., C:\\InetPub\\wwwroot\\)."));
			else
				System.out.print(Translator.translate("(e.g., /home/httpd/html/)."));

			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

			while (true)
			{
				System.out.print(">");

				try
				{
					File f = new File(in.readLine());

					if (f.exists() && f.isDirectory())
						return f;
					else
					{
						System.out.println("");
						System.out.println(Translator.translate("The specified directory could not be found."));
						System.out.println(Translator.translate("Please re-enter your web server root directory."));
					}
				}
				catch (IOException e)
				{
					System.out.println(Translator.translate("An error occurred processing your input."));
					e.printStackTrace();
					System.out.println();
				}
			}
		}
	}

	/**
	 * A new applet directory first receives the HTML templates and then the applet files from
	 * Data; an existing one only gets the applet files copied again. A missing source directory
	 * prints its path and a failure notice.
	 */
	public void installApplet()
	{
		File src = new File(userDir, "Data" + File.separator + "DigiChat_Applet");
		File templatesDir = new File(userDir, "HTML_Templates");

		if (src.exists() && src.isDirectory())
		{
			if (!appletDir.exists())
			{
				System.out.print(Translator.translate("Installing DigiChat Applet..."));
				appletDir.mkdirs();
				
				try { FileCopier.copyRecursive(templatesDir, appletDir, false, null); } catch (IOException e) { e.printStackTrace(); }
			}
			else
			{
				System.out.print(Translator.translate("Updating DigiChat Applet..."));
			}
			try { FileCopier.copyRecursive(src, appletDir, true, null); System.out.println(Translator.translate("Done!")); } catch (IOException e) { e.printStackTrace(); }
		}
		else
		{	System.err.println(src);
			System.out.println(Translator.translate("Unable to install applet."));
		}
	}

	public static boolean isCommanderAllowed()
	{
		return commanderAllowed;
	}

	public static boolean isModeratedChatAllowed()
	{
		return moderatedChatAllowed;
	}

	// replaces a site with a fresh copy of itself and starts it again
	public void restartSite(Message msg)
	{
		// find site
		int id = msg.getInt(0, 0);

		// An unknown id leaves everything untouched; otherwise the old site is removed under the
		// lock before it is closed, and a new one with the same id, name, board type, flags and
		// access level is added and initialized, becoming rootSite when the id is 0. Counters such
		// as peak users start over.
		ChatSite oldSiteObject = (ChatSite) sites.getByKey(id);

		if (oldSiteObject == null)
			return;

		sites.setModified(false);
		try {
			synchronized (sites)
			{
				sites.remove(oldSiteObject);
			}
		}
		finally
		{
			sites.touch();
		}

		ChatSite newSiteObject = new ChatSite(oldSiteObject.getId(), oldSiteObject.getName(),
						oldSiteObject.boardType, this);
		newSiteObject.setFlags(oldSiteObject.getFlags());
		newSiteObject.accessLevel = oldSiteObject.accessLevel;

		oldSiteObject.close();
		oldSiteObject = null;

		System.out.println("Site " + newSiteObject.toString() + " has been restarted.");

		sites.setModified(false);
		try {
			synchronized (sites)
			{
				sites.put(newSiteObject, newSiteObject.getId());
				if (id == 0)
					rootSite = newSiteObject;
				newSiteObject.init();
			}
		}
		finally
		{
			sites.touch();
		}
	}

	/**
	 * Applies the applet location and the server password from a packet.
	 */
	public long applyServerSettings(Message packet)
	{
		// Reads the layout written by createAppletInfoPacket; handleMessage discards the returned
		// version.
		appletDir = new File(packet.getString(0, 0));
		appletResourcesDir = new File(appletDir, "DigiClasses" + File.separator + "Resources");

		long version = packet.getLong(0, 0);
		serverPassword = packet.getBinary(0, 0);

		// If the password is missing, the default "DigiChat" value is used so that
		// matchesServerPassword compares against it.
		if (serverPassword == null)
			serverPassword = new BinaryData("DigiChat");
		return version;
	}

	/**
	 * Adds, updates and removes sites as described by a site list packet.
	 */
	public void updateSites(Message packet)
	{
		// Marks the vector as being changed, unlike the read-only passes that pass false.
		sites.setModified(true);
		try
		{
			int gid;
			ChatSite site;

			int i;
			SiteDatabase db = null;
	
			for (i = 0; i < packet.getRowCount(); i++)
			{
				gid = packet.getInt(i, 0);
				site = (ChatSite)sites.getByKey(gid);
	
				// flag 63 marks a deleted site
				if (packet.hasFlag(i, 63))
				{
					// Rows with flag 63 remove the id whether or not a site exists, and close the
					// site if there was one.
					sites.removeKey(gid);
	
					if (site != null)
					{
						site.close();
					}
				}
				else
				{
					// does not exist yet		
					if (site == null)
					{
						// New sites are added only while under the site limit, except id 0, which
						// is always added.
						if (getSiteLimit() == 1023 || sites.size() < getSiteLimit() || gid == 0)
						{
							site = new ChatSite(gid, packet.getString(i, 0), packet.getInt(i, 1), this);
							
							// put returns the id actually used, which is written back into the
							// packet row so later steps see it.
							gid = sites.put(site, gid);
							
							packet.setInt(i, 0, gid);
		
							site.setFlags(packet.getFlags(i));
	
							site.initialSiteFlags = packet.getFlags(i);
							
							if (digiPostsEnabled)
							{
								site.accessLevel = 1023;
							}				
							else
							{
								// An access level of 0 in the packet is stored as 1023.
								site.accessLevel = packet.getInt(i, 2);
									
								if (site.accessLevel == 0)
									site.accessLevel = 1023;
							}
		
							// is this the root site??
							if (gid == 0)
								rootSite = site;
						}
					}
					else
					{				
						site.setName(packet.getString(i, 0));
						site.setFlags(packet.getFlags(i));
	
						// change these items to match new type
						site.boardType = packet.getInt(i, 1);
						
						if (digiPostsEnabled)
							site.accessLevel = 1023;
						else
						{
							site.accessLevel = packet.getInt(i, 2);
							
							if (site.accessLevel == 0)
								site.accessLevel = 1023;
						}
					}
					
					// NEW BOARD BEING CREATED - add to DigiPosts
					db = new SiteDatabase();
					// A site is added to the database only when flag 56 is set, the id is not 0
					// and the database lacks it; the root site's admin password is used, so the
					// root site must already exist.
					if (digiPostsEnabled &&
						packet.hasFlag(i, 56) &&
						!db.siteExists(gid) && gid != 0 && !packet.hasFlag(-1, 56))
					{
						System.out.print("Creating site ID " + gid + " in DigiPosts.... ");
						if (db.addSite(gid, rootSite.getAdminPassword(), packet.getString(i, 0), "Created by DigiChat"))
							System.out.println("created!");
						else
							System.out.println("error!");
					}				
				}
			}

			// Entries beyond the licensed count are removed from index limit onward; with a limit
			// of 3 and 5 sites, index 3 is removed twice, leaving 3.
			if (getSiteLimit() != 1023)
			{
				i = getSiteLimit();

				while (i < sites.size())
				{
					// if there is an object that exceeds our license
					// limit, remove it; the next one moves down to i
					sites.removeAt(i);
				}
			}
		}
		finally
		{
		sites.touch();
		}

		// After startup every site is re-initialized following any list change.
		if (serverRunning)
		{
			sites.setModified(false);
			synchronized (sites)
			{
				for (int j = 0; j < sites.size(); j++)
				{
					((ChatSite)sites.valueAt(j)).init();
				}
			}
			sites.touch();
		}
	}

	public static void exitServer()
	{
		// Ends the JVM with status 0 at once; every quit path in this class goes through here.
		System.exit(0);
	}

	public void loadSettings() throws IOException
	{
		// Saved messages are replayed through handleMessage; without a file a "Default" site with
		// id 1000 and board type 0 is created, and the setup.txt web root is used if it exists.
		File settingsFile = new File(settingsDir, "settings.digi");

		if (settingsFile.exists())
		{
			SettingsFile settings = new SettingsFile(settingsFile, tempDir, false);
			int count = settings.getMessageCount();

			for (int i = 0; i < count; i++)
				handleMessage(settings.getMessage(i));
		}
		else
		{
			String webRoot = setupProperties.getProperty("webroot");

			if (!"".equals(webRoot) && webRoot != null)
			{
				File webRootDir = new File(webRoot);

				if (webRootDir.exists())
				{
					appletDir = new File(webRootDir, "DigiChat");
					appletResourcesDir = new File(appletDir, "DigiClasses" + File.separator + "Resources");
					webRootConfigured = true;
				}
			}

			Message defaultSite = new Message(67337, 1);
			defaultSite.setString(0, 0, "Default");
			defaultSite.setInt(0, 0, 1000);
			defaultSite.setInt(0, 1, 0);
			handleMessage(defaultSite);
		}

		// make sure the admin site always exists
		if (!sites.containsKey(0))
		{
			// The Admin site has id 0 and board type 1, and updateSites always adds id 0
			// regardless of the site limit.
			Message adminSite = new Message(67337, 1);
			adminSite.setString(0, 0, "Admin");
			adminSite.setInt(0, 0, 0);
			adminSite.setInt(0, 1, 1);
			handleMessage(adminSite);
		}
	}

	protected static Vector getKeys()
	{
		return keys;
	}
	
	/**
	 * Recalculates limits first, then writes the version, the serial info and each key, the order
	 * loadRegistration reads; with no serial info only the version is written.
	 */
	public void saveRegistration() throws IOException
	{
	recalculateLimits();

	if (!settingsDir.exists())
		settingsDir.mkdirs();
		
	File f = new File(settingsDir, "registration.digi");

	ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));

	writeVersion(out);

	if (serialInfo != null)
	{
		out.writeObject(serialInfo);

		for (int i = 0; i < keys.size(); i++)
			out.writeObject((Key) keys.elementAt(i));
	}

	out.close();
	}
		
	public void saveAll() throws IOException
	{
	// Writes settings and then the registration.
	saveSettings(true);
	}
		
	public void saveSettings(boolean saveRegistration) throws IOException
	{
	if (!settingsDir.exists())
		settingsDir.mkdirs();
		
	// Applet info is written before the site list, and the file is closed even if building a
	// packet throws.
	SettingsFile settings = new SettingsFile(new File(settingsDir, "settings.digi"), tempDir, true);
		
	try
	{
		settings.write(createAppletInfoPacket());
		settings.write(createSiteListPacket());
	}
	finally
	{
		settings.close();
	}

	if (saveRegistration)
		saveRegistration();
	}

	/**
	 * Every site receives the same message while the vector is locked, so sites cannot be added or
	 * removed midway.
	 */
	public void broadcastToSites(Message chatMessage)
	{
		sites.setModified(false);
		try {
			synchronized (sites)
			{
				int length = sites.size();
				ChatSite site;
	
				for (int i = 0; i < length; i++)
				{
					site = (ChatSite)sites.valueAt(i);
	
					site.broadcast(chatMessage);
				}
			}
		}
		finally { sites.touch(); }
	}

	protected static void setRegistration(SerialInfo newSerialInfo, Key[] keys)
	{
		// The parameter named keys hides the static field, so the field is reached as
		// ChatServer.keys; the new registration is not written to file here.
		serialInfo = newSerialInfo;

		ChatServer.keys = new Vector();

		for (int i = 0; i < keys.length; i++)
		{
			ChatServer.keys.addElement(keys[i]);
		}
		recalculateLimits();
	}

	public boolean matchesServerPassword(BinaryData password)
	{
		// Two nulls match, exactly one null does not, and otherwise BinaryData.equals decides.
		if (serverPassword == null && password == null)
			return true;

		if (serverPassword == null || password == null)
			return false;

		return serverPassword.equals(password);
	}

	public static void writeVersion(ObjectOutputStream out) throws IOException
	{
		// The Integer 18 is the format version that readVersion returns; loadRegistration reads it
		// but does not use the value.
		out.writeObject(new Integer(18));
	}
}
