/*
 * Stores chat-site data in a SQL database through a shared ConnectionPool: sites, user profiles
 * with their flag bits, board watches and emoticon icons. A site is found by its chat id together
 * with this machine's host name, which is resolved again before each such query. Public wrappers
 * such as addProfile and saveIcons turn the chat id into the table's siteID with getSiteId, then
 * call the store or insert method that expects that siteID. New row keys come from the counters
 * table, and database errors are swallowed, leaving false, 0 or no change.
 */
package com.lanvitec.digichat.server;

import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.network.Message;
import com.lanvitec.util.db.ConnectionPool;
import com.lanvitec.util.db.QueryResult;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.util.Date;

public class SiteDatabase {
	
	/**
	 * Shared by all instances; connect creates it once, and each connect call adds a pool to it.
	 */
	static ConnectionPool dbConnection;
	protected static File userDirectory = new File(System.getProperty("user.dir"));
	protected static File settingsDirectory = new File(userDirectory, "Settings" + File.separator + "Server");
	protected static File tempDirectory     = new File(userDirectory, "Temp");
	protected static File resourcesDirectory;
	protected static File installDirectory;

	public final static int LIMIT = 15;
  
  /**
   * Static, so each constructor call replaces the URL that every instance passes to the pool.
   */
  static String dbUrl;
  String dbDriver;
  String dbUser;
  String dbPassword;
  String hostName;
  /**
   * Set by initPaths; storeIcons prefixes every icon path with it.
   */
  static String baseUrl;

	/**
	 * An error creating the pool is only printed, so it shows up afterwards as queries that return
	 * false, 0 or nothing.
	 */
	public void connect() {
		if (dbConnection == null) {
			dbConnection = new ConnectionPool();
		}
		try {
			dbConnection.addPool(dbDriver, dbUrl, dbUser, dbPassword);
		} catch (Exception ex) {
			System.out.println("DPU ERROR: Cannot create database connection.");
		}
	}

	/**
	 * Counts site rows for the chat id on this host; an empty result or any SQL error gives false.
	 */
	public boolean siteExists(int site_id) {
		try {
			PreparedStatement statement;
			resolveHostName();
			statement = dbConnection.prepare("SELECT count(*) as cnt FROM site WHERE digiChatId = ? and digiChatHostName = ?", dbUrl);
			statement.setLong(1,site_id);
			statement.setString(2,hostName);
			QueryResult result = dbConnection.query(statement, dbUrl);
			try{
				result.next();
				return result.getInt("cnt") > 0;
			} catch (Exception e) { }
		} catch (Exception e) { }
		return false;
	}

	/**
	 * Maps a chat id on this host to the table's siteID from the first matching row; no row or an
	 * error gives 0.
	 */
	public int getSiteId(int site_id) {
		try {
			PreparedStatement statement;
			resolveHostName();
			statement = dbConnection.prepare("SELECT siteID FROM site WHERE digiChatId = ? and digiChatHostName = ?", dbUrl);
			statement.setLong(1,site_id);
			statement.setString(2,hostName);
			QueryResult result = dbConnection.query(statement, dbUrl);
			try{
				result.next();
				return result.getInt("siteID");
			} catch (Exception e) {}
		} catch (Exception e) {}
		return 0;
	}

	/**
	 * Returns false when the site already exists or any step throws; the new siteID is taken from
	 * the site counter before the insert.
	 */
	public boolean addSite(int site_id, String pass, String name, String desc) {
		try {
			//Check to see if site exists.
			if (siteExists(site_id)) return false;

			PreparedStatement statement;
			//get a value for siteID
			int new_site_id = nextTableId("site");
			resolveHostName();
			statement = dbConnection.prepare("INSERT INTO site(siteID,digiChatId,digiChatHostName,digiChatHostPassword,siteName,siteDesc) VALUES(?, ?, ?, ?, ?, ?)", dbUrl);
			statement.setInt(1,new_site_id);
			statement.setInt(2,site_id);
			statement.setString(3,hostName);
			statement.setString(4,pass);
			statement.setString(5,name);
			statement.setString(6,desc);
			dbConnection.update(statement, dbUrl);
		} catch(Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Takes a chat id, while profileExists takes the siteID that getSiteId yields.
	 */
	public boolean hasProfile(int site_id, String username) {
		return profileExists(getSiteId(site_id), username);
	}
	
	/**
	 * True when the loop sees at least one profile row with this siteID and username.
	 */
	public boolean profileExists(int site_id, String username) {
    try {
      PreparedStatement statement;
      boolean ret=false;
      statement = dbConnection.prepare("SELECT * FROM profile WHERE siteID=? AND username=?", dbUrl);
      statement.setLong(1,site_id);
      statement.setString(2,username);
      QueryResult result = dbConnection.query(statement, dbUrl);
      try{
      	while (result.advance()) {
      		ret=true;
      	}
      } catch (Exception e) { }
      return(ret);
    } catch ( Exception e ) { }
    return false;
  }
	
  /**
   * Same row-presence test as profileExists, against the icons table.
   */
  public boolean iconExists(String replaceText, int site_id) {
    try {
      PreparedStatement statement;
      boolean ret=false;
      statement = dbConnection.prepare("SELECT * FROM icons WHERE siteID=? and replaceText = ?", dbUrl);
      statement.setLong(1,site_id);
      statement.setString(2,replaceText);
      QueryResult result = dbConnection.query(statement, dbUrl);
      try{
      	while (result.advance()) {
      		ret=true;
      	}
      } catch (Exception e) { }
      return(ret);
    } catch ( Exception e ) { }
    return false;
  }
	
  public boolean watchExists(String toReplace, int site_id) {
    try {
      PreparedStatement statement;
      boolean ret=false;
      statement = dbConnection.prepare("SELECT * FROM boardWatch WHERE siteID=? and toReplace = ?", dbUrl);
      statement.setLong(1,site_id);
      statement.setString(2,toReplace);
      QueryResult result = dbConnection.query(statement, dbUrl);
      try{
      	while (result.advance()) {
      		ret=true;
      	}
      } catch (Exception e) { }
      return(ret);
    } catch ( Exception e ) { }
    return false;
  }
  


	/**
	 * Returns the counter's value from before the increment: a stored tableCount of 41 is
	 * rewritten as 42, and 41 is returned. A missing counter row or any error returns 0.
	 */
	public static synchronized int nextTableId(String tableName) {
		try {
			int tableCount = 0;
			PreparedStatement statement;
			statement = dbConnection.prepare("SELECT tableCount FROM counters WHERE tableName=?", dbUrl);
			statement.setString(1,tableName);
			QueryResult result = dbConnection.query(statement, dbUrl);
			// The read and the update are separate statements; the class lock keeps a second caller
			// of this server from reading the counter in between.
			result.next();
			tableCount = result.getInt("tableCount");
			statement = dbConnection.prepare("UPDATE counters SET tableCount = ? WHERE tableName=?", dbUrl);
			tableCount++;
			statement.setInt(1, tableCount);
			statement.setString(2,tableName);
			dbConnection.update(statement, dbUrl);
			return tableCount-1;
		} catch(Exception e) {
			return 0;
		}
	}
	
	public void addProfile(String username, BinaryData password, long flags, int site_id) {
		insertProfile(username,password,flags,getSiteId(site_id));
	}

public void insertProfile(String username, BinaryData password, long flags, int site_id) {
  try {
  	PreparedStatement statement;

    // A username equal to Guest in any letter case is never stored.
    if (username.equalsIgnoreCase("Guest")) return;
    statement = dbConnection.prepare("INSERT INTO profile(userId,siteID,userStamp,username,userPass,realname,age,gender,email,url,blockProfile,comments,imageURL,signature,userFlags) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?)", dbUrl);

    // The row key comes from the profile counter and userStamp is the current time in
    // milliseconds; columns not passed in start as empty strings or zero.
    statement.setLong(1,nextTableId("profile"));
    statement.setLong(2,site_id);
    statement.setLong(3,new Date().getTime());
    statement.setString(4,username);
    statement.setString(5,password.encode());
    statement.setString(6,"");
  	statement.setLong(7,0);
    statement.setString(8,"");
    statement.setString(9,"");
    statement.setString(10,"");
  	statement.setInt(11,0);
    statement.setString(12,"");
    statement.setString(13,"");
    statement.setString(14,"");
    statement.setLong(15,flags);

    dbConnection.update(statement, dbUrl);
	} catch (Exception e) { }
}
	
	
	public void saveBoardWatches(Message boardWatches, int site_id) {
		storeBoardWatches(boardWatches,getSiteId(site_id));
	}
	
/**
 * Each message row is one watch, with toReplace in column 0 and replaceText in column 1. Flag 63
 * deletes the watch; any other row inserts it, or updates replaceText when it exists. The try sits
 * inside the loop, so a failing row is skipped and the rest are still stored.
 */
public void storeBoardWatches(Message boardWatches, int site_id) {
	  PreparedStatement statement;
	  for (int i = 0; i < boardWatches.getRowCount(); i++) {
	  	try {
	  		if (boardWatches.hasFlag(i,63)) {
	  				statement = dbConnection.prepare("DELETE FROM boardWatch WHERE siteID=? and toReplace=?", dbUrl);
	  				statement.setLong(1,site_id);
	  				statement.setString(2,boardWatches.getString(i,0));
	  				dbConnection.update(statement, dbUrl);
	  			} else {
	  				String toReplace = boardWatches.getString(i,0);
	  				if (!watchExists(toReplace,site_id)) {
	  					statement = dbConnection.prepare("INSERT INTO boardWatch(boardWatchID,siteID,toReplace,replaceText) values(?, ?, ?, ?)", dbUrl);
	  					statement.setLong(1,nextTableId("boardWatch"));
	  					statement.setLong(2,site_id);
	  					statement.setString(3,toReplace);
	  					statement.setString(4,boardWatches.getString(i,1));
	  				} else {
	  					statement = dbConnection.prepare("UPDATE boardWatch SET replaceText=? WHERE siteID=? and toReplace =?", dbUrl);
	  					statement.setString(1,boardWatches.getString(i,1));
	  					statement.setLong(2,site_id);
	  					statement.setString(3,toReplace);
	  				}
	  				dbConnection.update(statement, dbUrl);
	  			}
	  	} catch (Exception e) { }
	  }
	}
	
	public void saveIcons(Message icons, String replaceDir, int site_id) {
		storeIcons(icons,replaceDir,getSiteId(site_id));
	}

/**
 * Column 0 serves as both the icon's name and its replace text, and column 1 is a file name
 * appended to iconPath. Existing icons are left unchanged, and initPaths must have set baseUrl
 * first.
 */
public void storeIcons(Message icons, String replaceDir, int site_id) {
  PreparedStatement statement;
  String iconName;
  String replaceText;
  String iconPath = baseUrl+replaceDir+"/emoticons/";
  File file=null;
  for (int i = 0; i < icons.getRowCount(); i++) {
  	try {
  		iconName    = icons.getString(i,0);
  		replaceText = icons.getString(i,0);
  		if (!iconExists(replaceText,site_id)) {
  			statement = dbConnection.prepare("INSERT INTO icons(iconID,siteID,iconName,replaceText,iconPath) values(?, ?, ?, ?, ?)", dbUrl);
  			statement.setLong(1,nextTableId("icons"));
  			statement.setLong(2,site_id);
  			statement.setString(3,iconName);
  			statement.setString(4,replaceText);
  			statement.setString(5,iconPath+icons.getString(i,1));
  			dbConnection.update(statement, dbUrl);
    	}
  	} catch (Exception e) {}
  }
}


	public void updateFlags(String username, long flags, int site_id) {
			storeFlags(username,flags,getSiteId(site_id));
	}

	/**
	 * Sets userFlags on every profile row matching the username and siteID; Guest in any case is
	 * skipped, and errors are ignored.
	 */
	public void storeFlags(String username, long flags, int site_id) {

    PreparedStatement statement;

    try {
    	if (username.equalsIgnoreCase("Guest")) return;
      statement = dbConnection.prepare("UPDATE profile SET userFlags=? WHERE username=? and siteID =?", dbUrl);
      statement.setLong(1,flags);
      statement.setString(2,username);
      statement.setLong(3,site_id);
      dbConnection.update(statement, dbUrl);
    } catch (Exception e) { }
	}

  // Converts user flags between the old and the new flag layout
 public long translateFlags(long oldFlags, boolean toNew) {
 	   // Toward the new layout, old bit 2 maps to 38, bits 6 and 7 together map to 52, and bit 10
 	   // maps to 56. Bits 30, 35, 37, 38, 40 and 43 are always set. The reverse maps 38, 52 and 56
 	   // back and always sets bits 0, 1, 2, 4 and 5. Example: old flags 1024 (bit 10 only) become
 	   // bits 30, 35, 37, 38, 40, 43 and 56.
 	   long flags = 0;
 	   if (toNew) {
 	     if (isFlagSet(oldFlags,2)) flags = setFlag(flags,38);
 	     if (isFlagSet(oldFlags,6) && isFlagSet(oldFlags,7)) flags = setFlag(flags,52);
 	     if (isFlagSet(oldFlags,10)) flags = setFlag(flags,56);
 	     flags = setFlag(flags,35);
 	     flags = setFlag(flags,37);
 	     flags = setFlag(flags,38);
 	     flags = setFlag(flags,40);
 	     flags = setFlag(flags,43);
 	     flags = setFlag(flags,30);
 	   } else {
 	     if (isFlagSet(oldFlags,38)) flags = setFlag(flags,2);
 	     if (isFlagSet(oldFlags,52)) {flags = setFlag(flags,6);flags = setFlag(flags,7);}
 	     if (isFlagSet(oldFlags,56)) flags = setFlag(flags,10);
 	     flags = setFlag(flags,0);
 	     flags = setFlag(flags,1);
 	     flags = setFlag(flags,2);
 	     flags = setFlag(flags,4);
 	     flags = setFlag(flags,5);
 	   }
 	   return flags;
   }

	/**
	 * Positions outside 0 to 63 throw ArrayIndexOutOfBoundsException, and the long literal 1L lets
	 * bits above 31 be tested. Example: flags 5 (binary 101) has position 2 set and position 1
	 * clear.
	 */
	public boolean isFlagSet(long flags, int position) {
		if (position < 0 || position > 63) {
			throw new ArrayIndexOutOfBoundsException(
                "flag index must be between 0 and 63, inclusive: "
							  + position);
		}
		return (flags & (1L << position)) != 0;
	}

	public long setFlag(long flags, int position) {
		return updateFlag(flags, position, true);
	}

	/**
	 * Example: flags 10 (binary 1010) with position 1 and on false gives 8; with position 0 and on
	 * true it gives 11.
	 */
	public long updateFlag(long flags, int position, boolean on) {
		if (position < 0 || position > 63) {
			throw new ArrayIndexOutOfBoundsException(
                "flag index must be between 0 and 63, inclusive: "
							  + position);
		}
		long mask = 1L << position;
		if (on) {
			flags |= mask;
		} else {
			// mask ^ -1L is the bitwise complement, which clears only the chosen bit.
			flags &= mask ^ -1L;
		}
		return flags;
	}
	
	/**
	 * Uses the host name when it contains a dot and the IP address text otherwise. If the first
	 * lookup fails and hostName is still null, the address is tried again.
	 */
	public void resolveHostName() {
		try {
			hostName = InetAddress.getLocalHost().getHostName();
			if (hostName.indexOf(".")==-1) { // The VM might not return the fully-qualified domain name
				hostName = InetAddress.getLocalHost().getHostAddress();
			}
		} catch (UnknownHostException uhe) {}
		try {
			if (hostName==null || hostName=="") {
				hostName = InetAddress.getLocalHost().getHostAddress();
			}
		} catch (UnknownHostException uhe) {}
	}
	
	/**
	 * The install directory comes from row 0, column 0 of the message. Example: /opt/DigiChat
	 * gives resources /opt/DigiChat/DigiClasses/Resources and the path
	 * DigiChat/DigiClasses/Resources, so baseUrl is the http scheme, the host name and that path
	 * with a trailing slash.
	 */
	public void initPaths(Message resourcePath) {
		installDirectory    = new File(resourcePath.getString(0,0));
    resourcesDirectory = new File(installDirectory, "DigiClasses" + File.separator + "Resources");
    resolveHostName();
    
    String path = resourcesDirectory.toString();
    // The resources path must contain DigiChat; otherwise indexOf returns -1 and substring throws
    // StringIndexOutOfBoundsException.
    path = path.substring(path.indexOf("DigiChat")).replace(File.separatorChar, '/');
    baseUrl = "http://"+hostName+"/"+path+"/";
	}

	/**
	 * Stores the settings and connects at once.
	 */
	public SiteDatabase(String url, String driver, String user, String password) {
		super();
		dbUrl = url;
		dbUser = user;
		dbPassword = password;
		dbDriver = driver;
		connect();
	}
	
	// Creates an instance without connecting to the database
	public SiteDatabase() {}
}
