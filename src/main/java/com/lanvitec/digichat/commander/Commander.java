/*
 * Runs one administrative command against a chat server from the command line and then exits.
 * processCommandLine turns the arguments into settings and calls connect. connect tries each
 * configured port until the handshake in acknowledge succeeds, sends a login packet and then
 * blocks, passing every incoming packet to decode. decode fills the cached KeyedVector lists and
 * the statistics fields until the server's end packet sets done. The chosen command then reads
 * those caches or writes request packets through sendMessage, and disconnect closes the socket and
 * clears the caches. Every list, print and send method depends on connect having run first on the
 * same instance.
 */
package com.lanvitec.digichat.commander;

import com.lanvitec.digichat.common.AllowedHost;
import com.lanvitec.digichat.common.BoardSettings;
import com.lanvitec.digichat.common.Version;
import com.lanvitec.digichat.common.Ports;
import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.common.Banner;
import com.lanvitec.digichat.common.BaseItem;
import com.lanvitec.digichat.common.CountedEntry;
import com.lanvitec.digichat.common.IconItem;
import com.lanvitec.digichat.common.DigiPost;
import com.lanvitec.digichat.common.ChatWatch;
import com.lanvitec.digichat.common.LicenseFeature;
import com.lanvitec.digichat.common.Account;
import com.lanvitec.digichat.common.BannedUser;
import com.lanvitec.digichat.network.Message;
import com.lanvitec.digichat.util.KeyedVector;
import com.lanvitec.digichat.util.StringFormatter;
import com.lanvitec.digichat.util.tunnel3.TunnelSocket;
import com.jalnenex.internationalGUI.ResourceLoader;
import com.jalnenex.util.Translator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the state of one server session: the socket and its streams, the lists of items the server
 * has pushed, and the server totals. Any method can reach any of these fields, and nothing
 * synchronizes access to them.
 */
public class Commander {

   /** Definitions of variables */


   // DateFormat used to print out time data in "listStatus" method
   private DateFormat timeFormat = DateFormat.getDateTimeInstance();

   // Variable used to store working directory
   private File workingDir = new File (System.getProperty("user.dir"));

   // ends the packet reading loop
   private boolean done = false;

   // Socket used to communicate with server
   private Socket socket;

   // In/Out Streams used for packet communication
   private DataInputStream in;
   /**
    * Output side of the connection. connect creates it, acknowledge replaces it, and sendMessage
    * writes every request through it.
    */
   private DataOutputStream out;

   // Empty lists used for commander communication
   private KeyedVector userList = new KeyedVector();
   /**
    * Local copies of the server's items, keyed by item id. The processUpdate methods keep them
    * current from incoming packets, and the list, get, create and delete methods read them. Each
    * processUpdate pass is bracketed by setModified(true) and touch(), the same pairing the name
    * checks use.
    */
   private KeyedVector siteList = new KeyedVector(10, 1000);
   private KeyedVector iconList = new KeyedVector(10, 1000);
   private KeyedVector roomList = new KeyedVector(10, 1000);
   private KeyedVector bannerList = new KeyedVector(10, 1000);
   private KeyedVector digiPostList = new KeyedVector(10, 1000);
   private KeyedVector accountList = new KeyedVector(10, 1000);
   private KeyedVector chatWatchList = new KeyedVector(10, 1000);
   private KeyedVector bannedList = new KeyedVector(10, 1000);
   private KeyedVector hostList = new KeyedVector(10, 1000);

   // When listing sites/rooms, whether to include empty ones
   private boolean includeEmpty = true;

   // Used to store server settings for "listStatus" method
   private long runningSince;
   /**
    * Text the server statistics packet provides. It stays null until that packet arrives.
    */
   private String appletDir;
   private int threads;
   private int hits;
   private long memory;
   /**
    * The highest connection count seen. processUpdateServerStats replaces it, and
    * processUpdateSiteStats raises it when currentConnections goes above it.
    */
   private int topConnections;
   /**
    * Built from per-site user counts as the site statistics packets change them, not read directly
    * from the server.
    */
   private int currentConnections;
   /**
    * Latest activity time across all sites, in milliseconds. It stays 0 until a site reports
    * activity, and 0 is shown as N/A or left out.
    */
   private long lastConnection;
   /**
    * connect sets this and the siteID below; broadcast puts siteID into its packet.
    */
   private String host;
   private int siteID;

   /**
    * @param args  command line arguments
    */
   public static void main(String[] args) {
      // Any exception from the constructor is swallowed here, because processCommandLine already
      // prints its own errors.
      try {
         new Commander(args);
      } catch (Exception e){}

      // Exits with status 0 whether or not the command succeeded.
      System.exit(0);
   }


   /**
    * Initialize connection to server.
    *
    * @return true is successful, false if not.
    * @throws IOException
    */
   private final boolean acknowledge() throws IOException
   {
      // Sets a five-second read timeout so that a peer that never sends the greeting makes the
      // read below throw. connect then catches that and moves on to the next port instead of
      // hanging.
      socket.setSoTimeout(5000);

      // connect has opened the streams: a tunnelled one must stay without a read buffer
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 256));

      // The first packet from the server has to be the greeting. Any other type returns false, and
      // connect then closes this socket and tries the next port.
      Message packet = new Message(in);

      if (packet.getType() == 67587) {
         long serverVersion = ((long)packet.getInt(0,0) << 32) + packet.getInt(0,1);

         // Clears the handshake timeout; connect sets a ten-second one after login.
         socket.setSoTimeout(0);

         // The reply uses the same packet type as the greeting and carries this client's version
         // as a long in row 0.
         packet = new Message(67587, 1);
         packet.setLong(0,0,Version.VERSION);
         packet.writeTo(out);

         // The stream is buffered, so the reply would sit unsent without this flush.
         out.flush();

         return true;
      }

      return false;
   }


   /**
    * Sends a message to all rooms on the connected site
    *
    * @param name   User name to use
    * @param text        Message content
    * @throws IOException
    */
   public void broadcast(String name, String text)
           throws IOException
   {
      // Passes -1 as the room, which the three-argument form puts into the packet's roomId.
      broadcast(name, text, -1);
   }


   /**
    * Sends a message to all users in all rooms in a specified site
    *
    * @param name   User name to use
    * @param text        Message content
    * @param roomID               Room id
    * @throws IOException
    */
   public void broadcast(String name, String text, int roomID)
           throws IOException
   {
      // Row 0 carries the sender name in string 0, the site id from the last connect in int 0 and
      // the text in string 1. connect must have set siteID before this runs.
      Message packet = new Message(66307, 1);
      packet.setString(0,0,name);
      packet.setInt(0,0,siteID);

      // recipient and roomId are set to -1 on every outgoing command; here roomId carries the target
      // room, and -1 targets all rooms.
      packet.recipient = -1;
      packet.roomId = roomID;

      packet.setString(0,1,text);
      sendMessage(packet);
   }


   /**
    * Sends a message to all rooms on all sites
    *
    * @param name   User name to use
    * @param text        Message content
    * @throws IOException
    */
   public void broadcastAll(String name, String text)
           throws IOException
   {
      Message packet = new Message(66307, 1);
      packet.setString(0,0,name);
      // Puts -1 in place of the connected siteID; the packet is otherwise the same as the one
      // broadcast builds.
      packet.setInt(0,0,-1);

      packet.recipient = -1;
      packet.roomId = -1;

      packet.setString(0,1,text);
      sendMessage(packet);
   }


   /**
    * Check to see if a given room name exists on the connected site
    *
    * @param roomName  String to search for
    * @return true if found, false if not found.
    */
   private final boolean checkForExistingRoom(String roomName) {
      // setModified(true) is always paired with touch() in the finally block, so the list is released
      // even when the loop returns early.
      roomList.setModified(true);

      try {
         for (int ctr = 0, count = roomList.size(); ctr < count; ctr++) {
            CountedEntry room = (CountedEntry) roomList.valueAt(ctr);

            if (room.getName().equalsIgnoreCase(roomName)) return true;
         }

         return false;
      } finally {
         roomList.touch();
      }
   }


   /**
    * Check to see if a given site name exists on the connected server
    *
    * @param siteName  String to search for
    * @return  true if found, false if not found.
    */
   public boolean checkForExistingSite(String siteName) {
      // Like the room check, this compares names case-insensitively, so "Main" and "MAIN" count as
      // the same site.
      siteList.setModified(true);

      try {
         for (int ctr = 0, count = siteList.size(); ctr < count; ctr++) {
            BoardSettings site = (BoardSettings) siteList.valueAt(ctr);

            if (site.getName().equalsIgnoreCase(siteName)) return true;
         }

         return false;
      } finally {
         siteList.touch();
      }
   }


   /**
    * Initialize connection to and login on specified DigiChat Server.
    *
    * @param hostName                   Host name server is running at
    * @param password   Server password
    * @param siteNumber               Site to connect to
    * @param ports   Ports to connect on
    * @throws Exception                      connection errors
    */
   public void connect(String hostName,
                       String password,
                       int siteNumber,
                       String ports)
           throws Exception
   {
      // These two fields are kept for the rest of the session; broadcast reads siteID from them.
      host = hostName;
      siteID = siteNumber;
      // With no ports argument, the shared default specification from Ports is parsed.
      if (ports == null) Ports.parsePorts(Ports.portSpec);
      else Ports.parsePorts(ports);

      boolean connected = false;

      // A host given as an http URL replaces the port list with just the default port and becomes
      // the servlet address. Every attempt below is then a tunnel through that servlet.
      if (hostName.startsWith("http")) {
         Ports.clearPorts();
         Ports.parsePorts("" + Ports.defaultPort);
         Ports.servletAddress = hostName;
      }

      // Ports are tried in list order, and the loop stops at the first one whose handshake
      // succeeds.
      for (int ctr = 0; !connected && ctr < Ports.portList.size(); ctr++) {
         int port = Ports.getPort(ctr);

         try {
            // The default port means a tunnel through the servlet; any other port opens a plain
            // TCP socket to hostName.
            if (port == Ports.defaultPort) {
               if (Ports.servletAddress == "") throw new Exception("HttpServlet address not specified");

               socket = new TunnelSocket(Ports.servletAddress);
            } else socket = new Socket(hostName, port);

            // Only plain sockets get a 256-byte read buffer.
            if (Ports.getPort(ctr) == Ports.defaultPort) {
               in = new DataInputStream(socket.getInputStream());
            } else {
               in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 256));
            }
            // acknowledge replaces this stream with one that has a 256-byte buffer.
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            // connected becomes true only when the greeting arrived and the version reply was
            // flushed.
            connected = acknowledge();
         } catch (Exception e) {
            // A failure on any port except the last is dropped so the loop can go on. Only the
            // exception from the final port reaches the caller.
            if (ctr == Ports.portList.size() - 1) {
               throw e;
            }
         }

         // A port whose handshake failed is closed before the next one is tried.
         if (!connected && socket != null) try { socket.close(); } catch (IOException ce) {}
      }

      // This is reached when every attempt either returned false or failed without the final port
      // throwing. processCommandLine reports this SocketException as being unable to reach the
      // server.
      if (!connected) throw new SocketException();

      // From here on, ten seconds of silence from the server makes a read throw
      // SocketTimeoutException out of connect.
      socket.setSoTimeout(10000);

      // The login request carries the site number in int 0 and the password as binary data.
      Message packet = new Message(33620233,1);
      packet.setInt(0,0,siteNumber);
      packet.setBinary(0,0,new BinaryData(password));

      sendMessage(packet);

      /**
       * Processes server packets until the server ends the exchange
       */
      while (!done) {
         try {
            packet = new Message(in);
         } catch (EOFException e) {
            return;
         }

         // The loop ends when decode sets done on the end packet, or when the stream hits EOF in
         // the catch above. Either way connect returns with the caches filled, and the command can
         // run after that.
         decode(packet);
      }
   }


   /**
    * Allow a host to connect to site
    * @param hostName  Name of host to allow
    * @throws IOException
    */
   public void createAllowedHost(String hostName)
           throws IOException
   {
      // A null host name sends nothing and does not trigger a save.
      if (hostName != null) {
         // The packet type is the same one decode sends to processUpdateAllowedHosts. Row 0 has
         // -999 in int 0 and the host name in string 0.
         Message packet = new Message(16844556,1);
         packet.setInt(0,0,-999);
         packet.setString(0,0,hostName);

         packet.recipient = -1;
         packet.roomId = -1;

         sendMessage(packet);
         // Every create and delete method follows its change with this save request.
         saveSettings();
      }
   }

   /**
    * Create a new regular site
    * @param siteName          New site name
    * @param userMax          Maximum number of users who can be connected at once
    * @param moderated          Site moderated flag
    * @throws IOException
    */
   public void createSite(String siteName, int userMax, boolean moderated)
           throws IOException
   {
      // Passes temporary as false.
      createSite(siteName, userMax, moderated, false);
   }


   /**
    * Create a new regular site.
    *
    * @param siteName  New site name
    * @param userMax    Maximum number of users who can be connected at once
    * @param moderated           Site moderated flag
    * @param temporary           Site temporary flag
    * @throws IOException
    */
   public void createSite(String siteName, int userMax, boolean moderated, boolean temporary)
           throws IOException
   {
      // An existing name makes the method do nothing, with no message. The check reads the cached
      // siteList, so connect must have filled it; otherwise every name looks new.
      if (checkForExistingSite(siteName) == false) {
         Message packet = new Message(67337,1);
         packet.setInt(0,0,-999);
         // The user limit goes in int 1 and 0 goes in int 2. Int 0 holds the same -999 used by the
         // other create requests.
         packet.setInt(0,1,userMax);
         packet.setInt(0,2,0);
         packet.setString(0,0,siteName);

         // Flag 56 is raised for temporary sites. Flag 61 below is the one getSites later reports
         // as "moderated".
         if (temporary) packet.raiseFlag(0, 56);

         packet.recipient = -1;
         packet.roomId = -1;

         if (moderated) packet.raiseFlag(0, 61);

         sendMessage(packet);
         saveSettings();
      }
   }


   /**
    * Create a new room
    *
    * @param roomName                 Name of room to create
    * @param topic                 Room topic
    * @param password                 Room password
    * @param  type                Type of room file
    * @param temporary               Temporary flag
    * @param moderated              Moderated flag
    * @throws IOException
    */
   public void createRoom(String roomName,
                          String topic,
                          String password,
                          int type,
                          boolean temporary,
                          boolean moderated)
           throws IOException
   {
      // As with sites, a room whose name is already in the cached roomList is skipped without a
      // message, ignoring case.
      if (checkForExistingRoom(roomName) == false) {
         Message packet = new Message(67330,1);
         packet.setInt(0,0,-999);
         packet.setInt(0,1,-999);
         packet.setInt(0,3,type);
         // The password is wrapped as binary data in slot 0; processCommandLine passes null here.
         packet.setBinary(0,0,new BinaryData(password));
         packet.setString(0,0,roomName);
         packet.setString(0,1,topic);

         packet.recipient = -1;
         packet.roomId = -1;

         // Flag 58 marks a temporary room and flag 61 a moderated one. A room can carry both.
         if (temporary) packet.raiseFlag(0, 58);
         if (moderated) packet.raiseFlag(0, 61);

         sendMessage(packet);
         saveSettings();
      }
   }


   /**
    * Handles the instructions that are sent from the server to the commander
    *
    * @param packet                        data to be read
    * @throws IOException
    */
   private final void decode(Message packet)
           throws IOException
   {
      // Picks a handler by packet type, and any type not listed is dropped. Several types match
      // the ones outgoing requests use, such as 67330 for both createRoom and room updates, so the
      // server replies on the same type.
      switch (packet.getType()) {
         case 67586:
            // Setting done ends the read loop in connect once this packet has been handled.
            done = true;
            break;
         case 67329:
            processUpdateBanners(packet);
            break;
         case 67330:
            processUpdateRooms(packet);
            break;
         case 67331:
            processUpdateIcons(packet);
            break;
         case 67332:
            processUpdateDigiPost(packet);
            break;
         case 67333:
            processUpdateChatWatch(packet);
            break;
         case 67334:
            processUpdateUsers(packet);
            break;
         case 67335:
            processUpdateAccounts(packet);
            break;
         case 16844556:
            processUpdateAllowedHosts(packet);
            break;
         case 67337:
            processUpdateSites(packet);
            break;
         case 67339:
            processUpdateAllowDeny(packet);
            break;
         case 67843:
            processUpdateSiteSettings(packet);
            break;
         case 67585:
            processRejectRequest(packet);
            break;
         case 68352:
            processUpdateSiteStats(packet);
            break;
         case 68353:
            processUpdateServerStats(packet);
      }
   }


   /**
    * Deletes a room from the server.
    *
    * @param roomID                         Room to delete
    * @throws IOException
    */
   public void deleteRoom(int roomID)
           throws IOException
   {
      // The room id goes in int 0. Flag 63 is the same flag the processUpdate methods treat as
      // "remove this row".
      Message packet = new Message(67330,1);
      packet.setInt(0,0,roomID);
      packet.setInt(0,1,-999);

      packet.recipient = -1;
      packet.roomId = -1;

      packet.raiseFlag(0, 63);
      sendMessage(packet);
      saveSettings();
   }


   /**
    * Deletes a specified site from the server
    *
    * @param id                        ID of site to delete
    * @throws IOException
    */
   public void deleteSite(int id)
           throws IOException
   {
      // Built the same way as deleteRoom but with the site packet type. The site id goes in int 0
      // and flag 63 asks for removal.
      Message packet = new Message(67337,1);
      packet.setInt(0,0,id);
      packet.setInt(0,1,-999);

      packet.recipient = -1;
      packet.roomId = -1;

      packet.raiseFlag(0, 63);
      sendMessage(packet);
      saveSettings();
   }


   /**
    * Disconnects from server.
    *
    * @throws IOException
    */
   public void disconnect()
           throws IOException
   {
      // Resetting done lets a later connect on this instance run its read loop again. Fresh empty
      // lists replace the caches so that nothing from this session carries over.
      done = false;

      this.userList = new KeyedVector();
      this.siteList = new KeyedVector(10, 1000);
      this.iconList = new KeyedVector(10, 1000);
      this.roomList = new KeyedVector(10, 1000);
      this.bannerList = new KeyedVector(10, 1000);
      this.digiPostList = new KeyedVector(10, 1000);
      this.accountList = new KeyedVector(10, 1000);
      this.chatWatchList = new KeyedVector(10, 1000);
      this.bannedList = new KeyedVector(10, 1000);
      this.hostList = new KeyedVector(10, 1000);

      // Each of the three fields is checked for null on its own, so this is harmless before
      // connect or after a failed one.
      if (socket != null) {
         socket.close();
      }

      if (in != null) {
         in.close();
      }

      if (out != null) {
         out.close();
      }
   }


   /**
    * Returns a list of rooms for use with applet
    *
    * @param name      Name to search for
    * @param withEmpty         Flag to include empty rooms
    * @return                     Vector of matching rooms
    */
   public Vector getRooms(String name, boolean withEmpty) {
      // Each matching room becomes a Hashtable with the keys ID, name and userCount, added in
      // cache order.
      Vector roomTable = new Vector();

      for (int ctr = 0; ctr < roomList.size(); ctr++) {
         CountedEntry room = (CountedEntry) roomList.valueAt(ctr);

         // A null name matches nothing. Otherwise only the text before the first '*' is used, as a
         // case-sensitive prefix. For example, "Lo*by" becomes the prefix "Lo", "*" becomes "" and
         // matches every room, and "Lob" with no '*' still matches "Lobby".
         if ((withEmpty || room.userCount > 0)
                 && name != null
                 && room.getName().startsWith(name.indexOf('*') > -1
                 ? name.substring(0, name.indexOf('*')) : name)) {
            Hashtable rooms = new Hashtable();

            rooms.put("ID", new Integer(room.getId()));
            rooms.put("name", new String(room.getName()));
            rooms.put("userCount", new Integer(room.userCount));

            roomTable.addElement(rooms);
         }
      }

      return roomTable;
   }

   /**
    * Gets an id code for a given site name
    *
    * @param siteName        Site to return ID code of 
    * @return                       Site ID code 
    */
   public int getSiteIDforName(String siteName) {
      // Returns the id of the first site whose name matches, ignoring case, and 0 when none does.
      siteList.setModified(true);

      try {
         for (int ctr = 0, count = siteList.size(); ctr < count; ctr++) {
            BoardSettings site = (BoardSettings) siteList.valueAt(ctr);

            if (site.getName().equalsIgnoreCase(siteName)) return site.getId();
         }

         return 0;
      } finally {
         siteList.touch();
      }
   }


   /**
    * Returns a list of sites on server
    *
    * @param withEmpty        Flag to include empty sites
    * @return                      Vector of sites
    */
   public Vector getSites(boolean withEmpty) {
      Vector siteTable = new Vector();

      // Each site becomes a Hashtable in cache order. The counts come from the latest site
      // statistics packet and are zero before one arrives.
      for (int ctr = 0; ctr < siteList.size(); ctr++) {
         BoardSettings site = (BoardSettings) siteList.valueAt(ctr);

         if (withEmpty || site.userCount > 0) {
            Hashtable sites = new Hashtable();
            sites.put("hits", new Integer(site.loginCount));
            sites.put("ID", new Integer(site.getId()));
            // The lastConnection key is left out entirely, not set to the 1970 epoch, when no
            // activity time has been reported.
            if (site.lastActivityTime != 0L) {
               sites.put("lastConnection", new Date(site.lastActivityTime));
            }
            sites.put("name", new String(site.getName()));
            sites.put("userCount", new Integer(site.userCount));

            // The table keys map onto differently named fields: userMax holds peakUserCount and
            // maxUsersAllowed holds boardType.
            sites.put("userMax", new Integer(site.peakUserCount));

            // Both counters were cast to int when they were received and are boxed as Long here.
            sites.put("messagesSent", new Long(site.sentCount));
            sites.put("messagesReceived", new Long(site.messageCount));
            sites.put("maxUsersAllowed", new Integer(site.boardType));
            sites.put("moderated", new Boolean(site.hasFlag(61)));

            siteTable.addElement(sites);
         }
      }

      return siteTable;
   }


   /**
    * Returns status of server in hashtable format
    * 
    * @return  Hashtable of server information
    */
   public Hashtable getStatus() {
      // Every value comes from fields that the server and site statistics packets set during
      // connect. Before those packets arrive, the numbers are 0.
      Hashtable hashtable = new Hashtable();
      hashtable.put("runningSince", new Date(runningSince));
      hashtable.put("runningSinceMS", new Long(runningSince));
      hashtable.put("memory", new Long(memory));
      hashtable.put("currentConnections", new Integer(currentConnections));
      hashtable.put("maxConnections", new Integer(topConnections));
      hashtable.put("threads", new Integer(threads));
      hashtable.put("totalHits", new Integer(hits));
      // As in getSites, a zero time leaves the key out instead of becoming an epoch date.
      if (lastConnection != 0L) {
         hashtable.put("lastConnection", new Date(lastConnection));
      }
      hashtable.put("appletLocation", new String(appletDir));

      return hashtable;
   }


   /**
    * Returns list of users in a given room
    *
    * @param roomID     Room ID to get user listing for, -1 for all
    * @return                     Vector of users
    */
   public Vector getUsers(int roomID) {
      // Each user becomes a Hashtable with the keys hostName, ID, IP, name, roomID and roomName.
      Vector userTable = new Vector();

      for (int ctr = 0; ctr < userList.size(); ctr++) {
         LicenseFeature user = (LicenseFeature) userList.valueAt(ctr);

         // A roomID of -1 selects every cached user; any other value keeps only users whose roomId
         // equals it.
         if (roomID == -1 || roomID == user.roomId) {
            Hashtable users = new Hashtable();
            users.put("hostName", new String(user.hostName));
            users.put("ID", new Integer(user.getId()));
            users.put("IP", new String(user.ipAddress));
            users.put("name", new String(user.getName()));
            users.put("roomID", new Integer(user.roomId));
            // A user whose room is not in roomList gets an empty room name, as in listUsers.
            try {
               users.put("roomName", new String(((CountedEntry)roomList.getByKey(user.roomId)).getName()));
            } catch (NullPointerException npe) {
               users.put("roomName", "");
            }

            userTable.addElement(users);
         }
      }

      return userTable;
   }


   
   /**
    * Returns every cached account in list order, each as a Hashtable holding only name and ID.
    * Passwords and flags are never copied into the result.
    */
   public Vector getAccounts()   {
      Vector accountTable = new Vector();

      for (int i = 0; i < accountList.size(); i++) {
         Account account = (Account) accountList.valueAt(i);

         Hashtable accounts = new Hashtable();

         accounts.put("name", new String(account.getName()));
         accounts.put("ID", new Integer(account.getId()));

         accountTable.addElement(accounts);
      }

      return accountTable;
   }
   
   /**
    * Account listing method.
    */

    public void listAccounts() {
       // Prints two lines per account from the getAccounts snapshot, or nothing when the cache is
       // empty.
       Enumeration e = getAccounts().elements();
       Hashtable account;
       while (e.hasMoreElements()) {
            account = (Hashtable) e.nextElement();
            System.out.println("\nName: " + (String) account.get("name"));
            System.out.println("ID  : " + (Integer) account.get("ID"));
       }
    }

   /**
    * Delete an account from the accountList
    */
    public void deleteAccount(String accountName, int userID) throws IOException {
      Account account;
      boolean existFlag;
      // A userID of -999 means no ID was given, so the first account whose name matches exactly,
      // case-sensitively, supplies it. If nothing matches, the method prints a message and returns
      // without sending.
      if (userID == -999) {
         for (int ctr = 0; ctr < accountList.size(); ctr++) {
            account = (Account) accountList.valueAt(ctr);
            if (accountName.equals(account.getName())) {
               userID = account.getId();
               break;
            }
         }

         if (userID == -999) {
            System.out.println("Cannot find this account.");
            return;
         }
      }

      // Accounts with ID 2 or lower are refused whatever they are named. For example, asking for
      // ID 2 prints the refusal and sends nothing.
      if (userID <= 2) {
         System.out.println("You cannot delete this account.");
         return;
      }

      // An ID passed in directly is checked against the cache as well, so an unknown ID never
      // produces a packet.
      existFlag = false;
      for (int ctr = 0; ctr < accountList.size(); ctr++) {
         account = (Account) accountList.valueAt(ctr);
         if (userID == account.getId()) {
            existFlag = true;
            break;
         }
      } 

      if (existFlag == false) {
         System.out.println("Cannot find this account.");
         return;
      }

      // The request carries one row for every cached account, not just the one being removed. Row
      // ctr mirrors account ctr, and only the target row gains flag 63.
      Message curMessage = new Message(67335, accountList.size());
      curMessage.recipient = -1;
      curMessage.roomId = -1;

      for (int ctr = 0; ctr < accountList.size(); ctr++) {
         account = (Account) accountList.valueAt(ctr);
         curMessage.setInt(ctr,0,account.getId());

         if (account.getId() == userID) {
            // addFlag changes the cached Account object itself, so the cache shows flag 63 until
            // the server's account update removes the entry.
            account.addFlag(63);
         }

         curMessage.setFlags(ctr, account.getFlags());
         // Rows flagged 63 carry only their ID and flags. Every other row also repeats its name
         // and stored password.
         if (!account.hasFlag(63)) {
            curMessage.setString(ctr,0,account.getName());
            curMessage.setBinary(ctr,0,account.password);
         }
      }

      sendMessage(curMessage);
      saveSettings();
   }


   /**
    * Update an account
    */
    public void updateAccount(String accountName, String newPassword) throws IOException {
      // Like addAccount and deleteAccount, this sends the whole account list. Every account whose
      // name equals accountName exactly gets a binary form of newPassword, and all others resend
      // their cached password.
      Message curMessage = new Message(67335, accountList.size());
      curMessage.recipient = -1;
      curMessage.roomId = -1;

      Account account;
      for (int ctr = 0; ctr < accountList.size(); ctr++) {
         account = (Account) accountList.valueAt(ctr);
         if ((account.getName()).equals(accountName)) {
            curMessage.setFlags(ctr, account.getFlags());
            curMessage.setInt(ctr,0,account.getId());
            curMessage.setString(ctr,0,account.getName());
            curMessage.setBinary(ctr, 0, new BinaryData(newPassword));
         } else {
            curMessage.setFlags(ctr, account.getFlags());
            curMessage.setInt(ctr,0,account.getId());
            curMessage.setString(ctr,0,account.getName());
            curMessage.setBinary(ctr, 0, account.password);
         }
      } 

      sendMessage(curMessage);
   }

   /**
    * Add a new account into accountList.
    */
    public void addAccount(String accountName, String modelName, int modelID, String password) throws IOException {
      Account account;

      // When the model is given by name, the first account whose name matches, ignoring case,
      // supplies modelID. If nothing matches, modelID stays -999.
      if ((modelID == -999) && (modelName != null)) {
         for (int ctr = 0; ctr < accountList.size(); ctr++) {
            account = (Account) accountList.valueAt(ctr);
            if (modelName.equalsIgnoreCase(new String(account.getName()))) {
                modelID = account.getId();
                break;
            }
         }
      }

      // The fallback to ID 2 applies only when neither a model ID nor a model name was given. An
      // unmatched name leaves -999, and getModelFlags then returns its fixed default unless some
      // account has ID -999.
      if ((modelID == -999) && (modelName == null)) {
         System.out.println("Cannot find account to model flags after, defaulting to Guest (ID = 2).");
         modelID = 2;
      }

      // Name checks ignore case, so "bob" is refused if "Bob" exists.
      if (nameTaken(accountName)) {
         System.out.println("User name already taken.");
         return;
      }

      // "Admin" in any letter case and the empty name are rejected. This check comes after the
      // duplicate check.
      if ((accountName.equalsIgnoreCase("Admin")) || (accountName.length() == 0)) {
         System.out.println("Invalid user name.");
         return;
      }

      // A password of one or two characters is rejected. For example, "ab" has length 2, which is
      // below 3.
      if (password.length() < 3) {
         System.out.println("Passwords must be at least three characters long.");
         return;
      }

      // One row more than the cached list is allocated; the last row, at index accountList.size(), is
      // the new account with ID -999.
      Message curMessage = new Message(67335, accountList.size() + 1);
      curMessage.recipient = -1;
      curMessage.roomId = -1;

      for (int ctr = 0; ctr < accountList.size(); ctr++) {
         account = (Account) accountList.valueAt(ctr);
         curMessage.setFlags(ctr, account.getFlags());
         curMessage.setInt(ctr,0,account.getId());
         curMessage.setString(ctr,0,account.getName());
         curMessage.setBinary(ctr,0,account.password);
      }

      // The new row takes the model account's flags and the ID -999, and its password is wrapped
      // as binary data.
      curMessage.setFlags(accountList.size(), getModelFlags(modelID));
      curMessage.setInt(accountList.size(), 0, -999);
      curMessage.setString(accountList.size(), 0, accountName);
      curMessage.setBinary(accountList.size(), 0, new BinaryData(password));

      sendMessage(curMessage);
      saveSettings();
   }


   /**
    * Checks to see if a name is taken
    *
    * @param accountName                     account name to search for
    * @return true if name is taken, false if not
    */
    private final boolean nameTaken(String accountName) {
      // A linear scan of the cached accounts that ignores case and stops at the first match.
      Account account;

      for (int i = 0; i < accountList.size(); i++) {
         account = (Account) accountList.valueAt(i);
         if (accountName.equalsIgnoreCase(account.getName())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Gets the access flags of a model account, or a default set if none matches.
    * 
    * @param modelID                   ID to get access flags from
    * @return                          Access Flags for a model ID
    */
   private final long getModelFlags(int modelID) {
      // Returns the flags of the first cached account with this ID, or the fixed default below
      // when none has it.
      Account account;

      for (int i = 0; i < accountList.size(); i++) {
         account = (Account) accountList.valueAt(i);
         if (modelID == account.getId()) {
            return account.getFlags();
         }
      }

      return 10345505619968L;
   }

   /**
    * Prints a list of rooms on a given site
    *
    * @param name  Room name to match for
    * @param withEmpty     Flag to handle empty rooms
    */
   public void listRooms(String name, boolean withEmpty) {
      int longestName = 4;
      int longestUserCount = 5;
      int longestRoomID = 2;

      int ctr;
      CountedEntry room;

      for (ctr = 0; ctr < roomList.size(); ctr++) {
         room = (CountedEntry) roomList.valueAt(ctr);
         if (withEmpty || room.userCount > 0) {
            int len;

            if ((len = room.getName().length()) > longestName) {
               longestName = len;
            }

            if ((len = String.valueOf(room.getId()).length()) > longestRoomID) {
               longestRoomID = len;
            }

            if ((len = String.valueOf(room.userCount).length()) > longestUserCount) {
               longestUserCount = len;
            }
         }
      }

      // The header and the rows are separated by tabs, so column alignment is left to the
      // terminal's tab stops.
      System.out.print("ID");

      System.out.print("\t" + Translator.translate("Name"));

      System.out.println("\t" + Translator.translate("Users"));

      System.out.println("----------------------------------------------------------------");

      for (ctr = 0; ctr < roomList.size(); ctr++) {
         room = (CountedEntry) roomList.valueAt(ctr);

         // Uses the same filter as getRooms: empty rooms are dropped unless withEmpty is set, and
         // a name prefix applies up to the first '*'.
         if ((withEmpty || room.userCount > 0)
                 && name != null
                 && room.getName().startsWith(name.indexOf('*') > -1
                 ? name.substring(0, name.indexOf('*')) : name)) {
            System.out.print(room.getId());

            System.out.print("\t");

            System.out.print(room.getName());

            System.out.print("\t");

            System.out.println(room.userCount);
         }
      }
   }


   /**
    * Prints a list of sites on a server
    *
    * @param withEmpty  flag to handle empty sites
    */
   public void listSites(boolean withEmpty) {
      // Prints a tab-separated table with one row per cached site in cache order.
      System.out.print("ID");

      System.out.print("\t" + Translator.translate("Name"));

      System.out.print("\t" + Translator.translate("Current"));

      System.out.print("\t" + Translator.translate("Max"));

      System.out.print("\t" + Translator.translate("Hits"));

      System.out.print("\t" + Translator.translate("Last Connection"));

      System.out.println("\n----------------------------------------------------------------");

      for (int ctr = 0; ctr < siteList.size(); ctr++) {
         BoardSettings site = (BoardSettings) siteList.valueAt(ctr);

         // With withEmpty false, sites whose userCount is 0 are skipped.
         if (withEmpty || site.userCount > 0) {
            System.out.print(site.getId());

            System.out.print("\t");

            System.out.print(site.getName());

            System.out.print("\t");

            System.out.print(site.userCount);

            System.out.print("\t");

            System.out.print(site.peakUserCount);

            System.out.print("\t");

            System.out.print(site.loginCount);

            System.out.print("\t");

            String lastString;

            // A zero activity time prints the translated N/A. Any other time is formatted with the
            // default locale's date-time format.
            if (site.lastActivityTime == 0L) {

                   lastString = Translator.translate("N/A");
            } else {
               lastString = this.timeFormat.format(new Date(site.lastActivityTime));
            }

            System.out.println(lastString);
         }
      }
   }


   /**
    * Lists server status information
    */
   public void listStatus() {
      // Every value printed comes from the statistics fields that connect filled.
      System.out.println(Translator.translate("Running Since: ")
              + timeFormat.format(new Date(runningSince)));

      System.out.println(Translator.translate("Current Connections: ")
              + currentConnections);

      System.out.println(Translator.translate("Maximum Connections: ")
              + topConnections);

      System.out.println(Translator.translate("Active Threads: ")
              + threads);

      System.out.println(Translator.translate("Total Hits: ")
              + hits);

      System.out.print(Translator.translate("Last Connection: "));
      // Zero means no site has reported activity, so N/A is printed instead of an epoch date.
      if (lastConnection == 0L) {
System.out.println(Translator.translate("N/A"));
      } else System.out.println(timeFormat.format(new Date(lastConnection)));

      System.out.println(Translator.translate("Applet Location: ")
              + appletDir);
   }


   /**
    * Prints a list of users in a specified room
    *
    * @param roomID                      Room ID to list for, -1 for all
    */
   public void listUsers(int roomID) {
      // The count printed is for all cached users, before the room filter below is applied.
      System.out.println(Translator.translate("UserList size = ")
              + userList.size());

      System.out.print("ID");

      System.out.print("\t" + Translator.translate("Name"));

      System.out.print("\t" + Translator.translate("RoomID"));

      System.out.print("\t" + Translator.translate("IP Address"));

      System.out.print("\t" + Translator.translate("Host Name"));

      System.out.println("\t" + Translator.translate("Room Name"));

      System.out.println("----------------------------------------------------------------");

      for (int ctr = 0; ctr < userList.size(); ctr++) {
         LicenseFeature user = (LicenseFeature) userList.valueAt(ctr);

         // -1 lists every user; any other ID keeps only users in that room.
         if (roomID == -1 || roomID == user.roomId) {
            System.out.print(user.getId());

            System.out.print("\t");

            System.out.print(user.getName());

            System.out.print("\t");

            System.out.print(user.roomId);

            System.out.print("\t");

            System.out.print(user.ipAddress);

            System.out.print("\t");

            System.out.print(user.hostName);

            System.out.print("\t");

            // If the user's room is not cached, the row ends with a blank line, the same fallback
            // getUsers uses.
            try {
               System.out.println(((CountedEntry) roomList.getByKey(user.roomId)).getName());
            } catch (NullPointerException npe) {
               System.out.println();
            }
         }
      }
   }


   /**
    * Posts a message
    *
    * @param title          Title of the post
    * @param text  Message
    * @param iconID                    Icon ID to use
    */
   public void post(String title, String text, int iconID)
           throws IOException
   {
      // Passes -1 as the room.
      post(title, text, iconID, -1);
   }


   /**
    * Posts a message to a room
    *
    * @param title          Title of the post
    * @param text  Message
    * @param iconID             Icon ID to use
    * @param roomID            Room ID to post to
    * @throws IOException
    */
   public void post(String title, String text, int iconID, int roomID)
           throws IOException
   {
      // Row 0 carries the title in string 0, the icon id in int 0 and the text in string 1, and
      // the target room goes in roomId. Unlike broadcast, no site id is put into the packet.
      Message packet = new Message(66306,1);
      packet.setString(0,0,title);
      packet.setInt(0,0,iconID);

      packet.recipient = -1;
      packet.roomId = roomID;

      packet.setString(0,1,text);
      sendMessage(packet);
   }


   /**
    * Prints help documentation for Commander
    */
   private static final void printHelp() {
      // The current version string fills the %1 slot of the translated banner.
      System.out.println(StringFormatter.format(Translator.translate("DigiChat Commander %1"), new String[] { Version.currentVersion() }));

      System.out.println(Translator.translate("Valid commands:"));

      System.out.println(Translator.translate("\t broadcast [-p] [siteID <siteID>] [toRoom <RoomID>|\"<room name>\"] [toUser <userID>|\"<user name>\"] text \"<message>\""));

      System.out.println(Translator.translate("\t createAllowedHost [-p] hostname \"http://<name of host>/\" siteID <siteID>"));

      System.out.println(Translator.translate("\t createRoom [-p] siteID <siteID> name \"<room name>\" [topic \"<topic>\"] [moderated true] [temporary true]"));

      System.out.println(Translator.translate("\t createSite [-p] name \"<site name>\" [userMax <max number of users>] [moderated true]"));

      System.out.println("\t help");

      System.out.println(Translator.translate("\t post [-p] siteID <siteID> [icon <iconID>] [toRoom <RoomID>|\"<room name>\"] [toUser <userID>|\"<user name>\"] name \"<title>\" text \"<message>\""));

      System.out.println(Translator.translate("\t rooms [-p|e] siteID <siteID>"));

      System.out.println("\t sites [-p|e]");

      System.out.println("\t status");

      System.out.println(Translator.translate("\t users [-p] siteID <siteID> [toRoom <RoomID>|\"<room name>\"]"));
      
      System.out.println("\t account-list siteID <siteID>");
      
      System.out.println("\t account-add siteID <siteID> [modelFlags <userID>|\"<user name>\"] [newpassword <newpassword>] [username <user name>]");
      
      System.out.println("\t account-delete siteID <siteID> [userName \"<user name>\"] [userID <userID>]");

      System.out.println(Translator.translate("Valid switches:"));

      System.out.println(Translator.translate("\t -p   Pause before quitting."));

      System.out.println(Translator.translate("\t -e   Exclude rooms/sites with no users connected."));

      System.out.println(Translator.translate("Examples:"));

      System.out.println("\t rooms -pe siteID 1000");

      System.out.println(Translator.translate("\t\t List all rooms on siteID 1000 which are not empty, and pause before quitting."));

      System.out.println(Translator.translate("\t users siteID 1000 name \"J*\""));

      System.out.println(Translator.translate("\t\t List all users on siteID 1000 whose name starts with \"J\"."));

      System.out.println(Translator.translate("\t users siteID 1000 name \"John\""));

      System.out.println(Translator.translate("\t\t Find user on siteID 1000 whose name is \"John\"."));
   }


   /**
    * Routine for processing the command line arguments
    *
    * @param args  Command line arguments
    */
   private final void processCommandLine(String[] args) {

      /**
       * Initial default values for various variables
       */

      String command = null;
      // name defaults to "*", so the rooms command with no name lists every room, because the
      // prefix before '*' is empty.
      String text = "";
      String name = "*";

      String topic = "";
      String host = "127.0.0.1";
      String language = null;
      String password = null;
      String ports = Ports.portSpec;

      String toUserName = null;
      String roomName = null;
      String moderated = "false";
      String temporary = "false";
      String hostName = null;
      String modelName = null;
      String newPassword = null;
      String username = null;

      // -999 marks an ID that was not given; later code checks for it to decide between lookup,
      // default and error.
      int siteID     = -999;
      int modelID = -999;
      int userID     = -999;
      int icon       = 0;
      int roomID     = -999;
      int toUserID = -999;

      int pause = 0;
      int userMax    = 0;

      boolean printHelp = false;

      /**
       * Determines whether there are arguments in the command line and processes them
       */

      if (args.length == 0) {
         // With no arguments at all, help is shown and no connection is made.
         command = "help";
      } else {
         try {
            // The first argument is the command. The rest are keyword-value pairs whose keywords
            // ignore case, and each keyword takes the following argument as its value through ++i.
            command = args[0];

            for (int i = 1; i < args.length; i++) {
               // "port" is accepted as another keyword for siteID; both set the same variable.
               if (args[i].equalsIgnoreCase("siteID") || args[i].equalsIgnoreCase("port")) {
                  siteID = Integer.parseInt(args[++i]);
               } else if (args[i].equalsIgnoreCase("toRoom")) {
                  // An unquoted number becomes roomID directly. A value starting with a quote has
                  // its first and last characters removed and is looked up by name after
                  // connecting. An unquoted non-number is kept as a name and roomID stays -999.
                  // For example, 12 gives roomID 12, and "Lobby" with its quotes gives the name
                  // Lobby.
                  roomName = args[++i];
                  if (!roomName.startsWith("\"")) {
                     try {
                        roomID = Integer.parseInt(roomName);
                     } catch (NumberFormatException e){};
                  } else {
                     roomName = roomName.substring(1, roomName.length() - 1);
                  }
               } else if (args[i].equalsIgnoreCase("toUser")) {
                  // Parsed the same way as toRoom: a number becomes the ID, and a quoted value is
                  // stripped to a name.
                  toUserName = args[++i];
                  if (!toUserName.startsWith("\"")) {
                     try {
                        toUserID = Integer.parseInt(toUserName);
                     } catch (NumberFormatException e){};
                  } else {
                     toUserName = toUserName.substring(1, toUserName.length() - 1);
                  }
               } else if (args[i].equalsIgnoreCase("modelFlags")) {
                  // Parsed the same way as toRoom. addAccount resolves the name to an ID when no
                  // number was given.
                  modelName = args[++i];
                  if (!modelName.startsWith("\"")) {
                     try {
                        modelID = Integer.parseInt(modelName);
                     } catch (NumberFormatException e) {};
                  } else {
                     modelName = modelName.substring(1, modelName.length() - 1);
                  }
               } else if (args[i].equalsIgnoreCase("host")) {
                  host = args[++i];
               } else if (args[i].equalsIgnoreCase("icon")) {
                  // A value that is not a number throws here. The outer catch prints the stack
                  // trace and skips the remaining arguments, but the command still runs with what
                  // was parsed so far.
                  icon = Integer.parseInt(args[++i]);
               } else if (args[i].equalsIgnoreCase("name")) {
                  name = args[++i];
               } else if (args[i].equalsIgnoreCase("topic")) {
                  topic = args[++i];
               } else if (args[i].equalsIgnoreCase("text")) {
                  text = args[++i];

                  // A text starting with a quote is gathered from the following arguments until
                  // one ends with a quote. The pieces are joined by a space, as the shell split them.
                  if (text.charAt(0) == '"') {
                     text = text.substring(1);

                     if (!text.endsWith("\"")) {
                        while (i + 1 < args.length && !text.endsWith("\"")) {
                           // Example: the arguments "\"hello" and "world\"" join to "hello
                           // world\"", and the step below removes the closing quote.
                           text = text + " " + args[++i];
                        }
                     }

                     text = text.substring(0, text.length() - 1);
                  }
               } else if (args[i].equalsIgnoreCase("moderated")) {
                  moderated = args[++i];
               } else if (args[i].equalsIgnoreCase("temporary")) {
                  temporary = args[++i];
               } else if (args[i].equalsIgnoreCase("hostname")) {
                  hostName = args[++i];
               } else if (args[i].equalsIgnoreCase("userMax")) {
                  userMax = Integer.parseInt(args[++i]);
               } else if (args[i].equalsIgnoreCase("language")) {
                  // Loads a translation file of that name from the languages folder under the
                  // working directory and builds a Translator from it. Any failure is ignored and
                  // the built-in text is kept.
                  language = args[++i];

                  try {
                     File languageFile = new File(workingDir, "languages/"
                             + language);
                     new Translator(new ResourceLoader(new FileInputStream(languageFile), language));
                  } catch (Exception e) {
                  }
               } else if (args[i].equalsIgnoreCase("ports")) {
                  ports = args[++i];
               } else if (args[i].equalsIgnoreCase("password")) {
                  password = args[++i];
               } else if (args[i].equalsIgnoreCase("userID")) {
                  userID = Integer.parseInt(args[++i]);
               } else if (args[i].equalsIgnoreCase("username")) {
                  username = args[++i];
               } else if (args[i].equalsIgnoreCase("newpassword")) {
                  newPassword = args[++i];
               } else if (args[i].startsWith("-")) {
                  if (args[i].indexOf('p') != -1) {
                     pause = 1;
                  }

                  if (args[i].indexOf('e') != -1) {
                     includeEmpty = false;
                  }
               }

            }
         } catch (Exception e) {
            // A parse error only ends argument parsing; the command below still runs with what was
            // parsed so far.
            e.printStackTrace();
         }
      }

      /**
       * Assigns commands and does appropriate actions
       */

      if (command.equalsIgnoreCase("help")) {
         // Help never connects; it is printed after this block.
         printHelp = true;
      } else {
         try {
            /**
             * Logs in to server
             */

            if ("status".equalsIgnoreCase(command)
                    || "sites".equalsIgnoreCase(command)
                    || ("broadcast".equalsIgnoreCase(command)
                    && siteID == -999)
                    || "createSite".equalsIgnoreCase(command)
                    || "deleteSite".equalsIgnoreCase(command)
                    || "restartSite".equalsIgnoreCase(command)) {
               // These commands log in with site 0 whatever siteID was given, and so does
               // broadcast when no siteID was given. Every other command logs in with the parsed
               // siteID, which may still be -999.
               connect(host, password, 0, ports);
            } else {
               connect(host, password, siteID, ports);
            }

            if (toUserID == -999) {
               if (toUserName != null) {
                  LicenseFeature user;

                  for (int ctr = 0; ctr < userList.size(); ctr++) {
                     user = (LicenseFeature) userList.valueAt(ctr);

                     if (user.getName().equals(toUserName)) {
                        toUserID = user.getId();
                        break;
                     }
                  }
               } else {
                  toUserID = -1;
               }
            }

            // A room name is resolved only after connect has filled roomList, through an exact,
            // case-sensitive match. No name means -1, all rooms, and a name that matches nothing
            // leaves roomID at -999.
            if (roomID == -999) {
               if (roomName != null) {
                  CountedEntry room;

                  for (int ctr = 0; ctr < roomList.size(); ctr++) {
                     room = (CountedEntry) roomList.valueAt(ctr);

                     if (room.getName().equals(roomName)) {
                        roomID = room.getId();
                        break;
                     }
                  }
               } else {
                  roomID = -1;
               }
            }

            if ("users".equalsIgnoreCase(command)) {
               listUsers(roomID);
            } else if ("sites".equalsIgnoreCase(command)) {
               listSites(includeEmpty);
            } else if ("rooms".equalsIgnoreCase(command)) {
               listRooms(name, includeEmpty);
            } else if ("status".equalsIgnoreCase(command)) {
               listStatus();
            } else if ("post".equalsIgnoreCase(command)) {
               // The name argument is used as the post title.
               post(name, text, icon, roomID);
            } else if ("broadcast".equalsIgnoreCase(command)) {
               // Without a siteID the message goes to every site, which matches the site-0 login
               // chosen above.
               if (siteID == -999) {
                  broadcastAll(Translator.translate("Chat Broadcast"), text);
               } else {
                  broadcast(Translator.translate("Chat Broadcast"), text, roomID);
               }
            } else if ("createRoom".equalsIgnoreCase(command)) {
               // Rooms made here have no password and type 0. temporary and moderated count only
               // when their value is "true", ignoring case.
               createRoom(name, topic, null, 0, "true".equalsIgnoreCase(temporary), "true".equalsIgnoreCase(moderated));
            } else if ("deleteRoom".equalsIgnoreCase(command)) {
               deleteRoom(roomID);
            } else if ("createSite".equalsIgnoreCase(command)) {
               createSite(name, userMax, "true".equalsIgnoreCase(moderated));
            } else if ("deleteSite".equalsIgnoreCase(command)) {
               deleteSite(siteID);
            } else if ("createAllowedHost".equalsIgnoreCase(command)) {
               // A missing hostname prints the hint and then throws, so the generic catch below
               // prints a stack trace and disconnect is skipped.
               if (hostName == null) {
                  System.out.println("ERROR:\tPlease enter a valid host name");
                  System.out.println("\tRemember to include \"http://\"");
                  throw new Exception();
               }
               createAllowedHost(hostName);
            } else if ("restartSite".equalsIgnoreCase(command)) {
               restartSite(siteID);
            } else if ("account-list".equalsIgnoreCase(command)) {
               listAccounts();
            } else if ("account-delete".equalsIgnoreCase(command)) {
               // The account commands refuse to run unless a positive siteID was given.
               if (siteID > 0) {
                  deleteAccount(username, userID);
               } else {
                  System.out.println("Invalid siteID for deleting an account");
               }
            } else if ("account-add".equalsIgnoreCase(command)) {
               if (siteID > 0) {
                  addAccount(username, modelName, modelID, newPassword);
               } else {
                  System.out.println("Invalid siteID for adding an account");
               }
            } else {
               System.out.println("Invalid command specified");
            } 
   
            // Disconnect runs only when the command finishes without throwing.
            disconnect();
         } catch (SocketException se) {
            // This also catches the SocketException that connect throws when no port completes the
            // handshake.
            System.out.println(Translator.translate("Could not connect to the DigiChat Server. Please make sure that it is running."));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      /**
       * If requested, prints the help information
       */

      if (printHelp) {
         printHelp();
      }

      /**
       * Pauses
       */
      if (pause != 0) {
         // Blocks until one byte arrives on standard input, so a console window stays open until
         // Enter is pressed.
         System.out.println("\n" + Translator.translate("PAUSED.  Hit return or enter to exit."));
         try {
            System.in.read();
         } catch (IOException e) {
         }
      }
   }


   /**
    * Processes various messages if the server rejects specific requests
    *
    * @param packet  Datum packet to describe rejection condition
    */
   private final void processRejectRequest(Message packet) {
      // Row 0 carries the error code in int 0 and, in int 1, the type of the request that was
      // refused.
      int errorCode = packet.getInt(0,0);
      int requestReferenceID = packet.getInt(0,1);

      switch (requestReferenceID) {
         // Only this request type gets detailed messages, with error codes 1 and 6 explained and
         // anything else reported generically. Every other refused request prints one generic
         // line.
         case 65793:
            switch (errorCode) {
               case 1:
                  System.out.println(Translator.translate("You may not connect because your password was not entered correctly."));

                  break;
               case 6:
                  System.out.println(Translator.translate("Could not connect to the DigiChat Server because there is no site with the specified ID."));

                  break;
               default:
                  System.out.println(Translator.translate("Could not connect to the DigiChat Server."));
            }

            break;
         default:
            System.out.println(Translator.translate("Your request could not be fulfilled."));
      }

      // Every rejection drops the connection, and errors from closing are ignored.
      try {
         disconnect();
      } catch (Exception e) {
      }
   }


   /**
    * Handles update banner message from server and updates list
    * 
    * @param packet       data packet to use
    */
   private final void processUpdateBanners(Message packet) {
      // All the processUpdate list methods share one pattern. Each row is keyed by int 0, flag 63
      // removes a cached entry, and any other row updates an existing entry or creates and adds a
      // new one before its fields are copied.
      bannerList.setModified(true);

      try {
         for (int i = 0; i < packet.getRowCount(); i++) {
            int id = packet.getInt(i,0);

            Banner banner = (Banner) bannerList.getByKey(id);

            if (packet.hasFlag(i, 63)) {
               if (banner != null) {
                  bannerList.removeKey(id);
               }
            } else {
               if (banner == null) {
                  banner = new Banner(id, packet.getString(i, 0));

                  bannerList.addKeyed(banner);
               } else {
                  banner.setName(packet.getString(i, 0));
               }

               banner.roomId = packet.getInt(i, 1);
               banner.priority = packet.getInt(i, 2);

               banner.url = packet.getString(i, 1);
               banner.imageFile = packet.getString(i, 2);
               banner.altText = packet.getString(i, 3);

               // The row's flags replace the entry's flags completely; they are not merged.
               banner.setFlags(packet.getFlags(i));

            }
         }
      } finally {
         bannerList.touch();
      }
   }


   /**
    * Handles room update message from server and updates list
    *
    * @param packet  data packet to use
    */
   private final void processUpdateRooms(Message packet) {
      roomList.setModified(true);

      try {
         for (int i = 0; i < packet.getRowCount(); i++) {
            int id = packet.getInt(i,0);

            CountedEntry room = (CountedEntry) roomList.getByKey(id);

            // Unlike the other lists, a room row is also treated as a removal when its name in
            // string 0 is null.
            if (!packet.hasFlag(i, 63) && packet.getString(i, 0) != null) {
               if (room == null) {
                  room = new CountedEntry(id, packet.getString(i, 0));
                  roomList.addKeyed(room);
               } else {
                  room.setName(packet.getString(i, 0));
               }

               room.parentId = packet.getInt(i, 1);
               room.mode = packet.getInt(i, 2);
               room.capacity = packet.getInt(i, 3);
               // The room's user count is taken straight from the packet. User removals in
               // processUpdateUsers then decrement it.
               room.userCount = packet.getInt(i, 4);

               room.welcomeMessage = packet.getString(i, 1);
               room.description = packet.getString(i, 2);

               room.setFlags(packet.getFlags(i));

            } else if (room != null) {
               roomList.removeKey(id);
            }
         }
      } finally {
         roomList.touch();
      }
   }


   /**
    * Handles updating icons
    *
    * @param packet       packet with icons
    */
   private final void processUpdateIcons(Message packet) {
      iconList.setModified(true);

      try {
         for (int i = 0; i < packet.getRowCount(); i++) {
            int id = packet.getInt(i, 0);

            // Icons keep only a name and flags; no other fields are read from the row.
            BaseItem icon = (IconItem) iconList.getByKey(id);

            if (packet.hasFlag(i, 63)) {
               if (icon != null) 
                  iconList.removeKey(id);
            } else {
               if (icon == null) {
                  icon = new IconItem(id, packet.getString(i, 0));

                  iconList.addKeyed(icon);
               } else icon.setName(packet.getString(i, 0));

               icon.setFlags(packet.getFlags(i));
            }
         }
      } finally {
         iconList.touch();
      }
   }

   /**
    * Updates chat watch list
    * @param packet      packet with updated list
    */
   private final void processUpdateChatWatch(Message packet) {
      chatWatchList.setModified(true);

      try {
         for (int i = 0; i < packet.getRowCount(); i++) {
            int id = packet.getInt(i, 0);

            ChatWatch chatWatch = (ChatWatch) chatWatchList.getByKey(id);

            if (packet.hasFlag(i, 63)) {
               if (chatWatch != null) 
                  chatWatchList.removeKey(id);
            } else {
               if (chatWatch == null) {
                  chatWatch = new ChatWatch(id, packet.getString(i, 0));

                  chatWatchList.addKeyed(chatWatch);
               } else {
                  chatWatch.setName(packet.getString(i, 0));
               }

               // The watch entry's value comes from string 1; the name in string 0 is the entry's
               // key text.
               chatWatch.value = packet.getString(i, 1);

               chatWatch.setFlags(packet.getFlags(i));
            }
         }
      } finally {
         chatWatchList.touch();
      }
   }

   /**
    * Updates user list
    *
    * @param packet      packet with updated list
    */
   private final void processUpdateUsers(Message packet) {
      userList.setModified(true);

      try {
         for (int i = 0; i < packet.getRowCount(); i++) {
            int id = packet.getInt(i, 0);

            LicenseFeature user = (LicenseFeature) userList.getByKey(id);

            // When a user is removed, the user count of the room named in the removal row's int 2
            // drops by one. The cached user's roomId is not used for this.
            if (packet.hasFlag(i, 63)) {
               if (user != null) {
                  CountedEntry room = (CountedEntry) roomList.getByKey(packet.getInt(i, 2));

                  // Nothing is decremented if that room is not cached.
                  if (room != null) {
                     room.userCount--;
                  }

                  userList.removeKey(id);
               }
            } else {
               String name = packet.getString(i, 0);

               if (user == null) {
                  user = new LicenseFeature(id, name);

                  userList.addKeyed(user);
               } else user.setName(name);

               user.iconId = packet.getInt(i, 1);
               user.roomId = packet.getInt(i, 2);

               user.ipAddress = packet.getString(i, 1);
               user.hostName = packet.getString(i, 2);

               user.setFlags(packet.getFlags(i));
            }
         }
      } finally {
         userList.touch();
      }
   }


   /**
    * Updates DigiPost list
    *
    * @param packet  packet containing new list
    */
   private final void processUpdateDigiPost(Message packet) {
      digiPostList.setModified(true);

      try {
         for (int i = 0; i < packet.getRowCount(); i++) {
            int id = packet.getInt(i, 0);

            DigiPost digiPost = (DigiPost) digiPostList.getByKey(id);

            if (packet.hasFlag(i, 63)) {
               if (digiPost != null) {
                  digiPostList.removeKey(id);
               }
            } else {
               if (digiPost == null) {
                  digiPost = new DigiPost(id, packet.getString(i, 0));

                  digiPostList.addKeyed(digiPost);
               } else digiPost.setName(packet.getString(i, 0));

               // A post keeps its room, style and text alongside the name in string 0.
               digiPost.roomId = packet.getInt(i, 1);
               digiPost.style = packet.getInt(i, 2);

               digiPost.text = packet.getString(i, 1);

               digiPost.setFlags(packet.getFlags(i));
            }
         }
      } finally {
         digiPostList.touch();
      }
   }


   /**
    * Updates list of accounts
    *
    * @param packet    packet containing new list
    */
   private final void processUpdateAccounts(Message packet) {
      accountList.setModified(true);

      try {
         for (int i = 0; i < packet.getRowCount(); i++) {
            int id = packet.getInt(i, 0);

            Account account = (Account) accountList.getByKey(id);

            if (packet.hasFlag(i, 63)) {
               if (account != null) {
                  accountList.removeKey(id);
               }
            } else {
               if (account == null) {
                  account = new Account(id, packet.getString(i, 0));

                  accountList.addKeyed(account);
               } else account.setName(packet.getString(i, 0));

               // The password is stored in binary form. addAccount, updateAccount and
               // deleteAccount send it back unchanged for untouched rows.
               account.password = packet.getBinary(i, 0);

               account.setFlags(packet.getFlags(i));
            }
         }
      } finally {
         accountList.touch();
      }
   }


   /**
    * Updates list of allow/deny
    *
    * @param packet          packet containing new list
    */
   private final void processUpdateAllowDeny(Message packet) {
      bannedList.setModified(true);

      try {
         for (int i = 0; i < packet.getRowCount(); i++) {
            int id = packet.getInt(i, 0);

            BaseItem banned = (BannedUser) bannedList.getByKey(id);

            if (packet.hasFlag(i, 63)) {
               if (banned != null) {
                  bannedList.removeKey(id);
               } 
            } else {
               if (banned == null) {
                  banned = new BannedUser(id, packet.getString(i, 0));

                  bannedList.addKeyed(banned);
               } else banned.setName(packet.getString(i, 0));

               // Banned entries keep only a name and flags.
               banned.setFlags(packet.getFlags(i));
            }
         }
      } finally {
         bannedList.touch();
      }
   }


   /**
    * Updates list of sites
    *
    * @param packet  packet containing updated list
    */
   private final void processUpdateSites(Message packet) {
      siteList.setModified(true);

      try {
         for (int i = 0; i < packet.getRowCount(); i++) {
            int id = packet.getInt(i, 0);

            BoardSettings site = (BoardSettings) siteList.getByKey(id);

            if (packet.hasFlag(i, 63)) {
               if (site != null) {
                  siteList.removeKey(id);
               }
            } else {
               if (site == null) {
                  site = new BoardSettings(id, packet.getString(i, 0));

                  siteList.addKeyed(site);
               } else site.setName(packet.getString(i, 0));

               site.setFlags(packet.getFlags(i));

               site.boardType = packet.getInt(i, 1);
               site.accessLevel = packet.getInt(i, 2);
               // A zero access level is never kept; it is replaced by the fixed value 1023.
               if (site.accessLevel == 0) site.accessLevel = 1023;
            }
         }
      } finally {
         siteList.touch();
      }
   }


   /**
    * Updates list of hosts
    *
    * @param packet  packet containing updated list
    */
   private final void processUpdateAllowedHosts(Message packet) {
      hostList.setModified(true);

      try {
         for (int i = 0; i < packet.getRowCount(); i++) {
            int id = packet.getInt(i, 0);

            BaseItem allowedHost = (AllowedHost) hostList.getByKey(id);

            if (packet.hasFlag(i, 63)) {
               // Unlike the other lists, removeKey runs here even when the host is not cached.
               hostList.removeKey(id);
            } else {
               if (allowedHost == null) {
                  allowedHost = new AllowedHost(id, packet.getString(i, 0));

                  // New hosts are added with put and an explicit id, where the other lists use
                  // addKeyed.
                  hostList.put(allowedHost, id);
               } else
                  allowedHost.setName(packet.getString(i, 0));

               allowedHost.setFlags(packet.getFlags(i));
            }
         }
      } finally {
         hostList.touch();
      }
   }

   /**
    * Site settings updates are ignored
    *
    * @param packet packet containing new site setting
    */
   private final void processUpdateSiteSettings(Message packet) { } // placeholder method

   /**
    * Updates site data from server
    *
    * @param packet  packet containing site data
    */
   private final void processUpdateSiteStats(Message packet) {
      siteList.setModified(true);

      try {
         for (int i = 0; i < packet.getRowCount(); i++) {
            int id = packet.getInt(i,0);

            BoardSettings site = (BoardSettings) siteList.getByKey(id);

            // Rows for sites that are not cached are skipped, so the site list must arrive before
            // the statistics for it count.
            if (site != null) {
               int users = packet.getInt(i, 1);
               int hits = packet.getInt(i, 3);

               // The server totals change by the difference from the cached site values. For
               // example, a site cached with 3 users that now reports 5 adds 2 to
               // currentConnections; hits changes the same way using loginCount.
               currentConnections += users - site.userCount;
               this.hits += hits - site.loginCount;

               site.userCount = users;
               site.peakUserCount = packet.getInt(i, 2);
               site.loginCount = hits;
               site.lastActivityTime = packet.getLong(i, 4);
               // The counters arrive as longs and are cast to int when stored.
               site.sentCount = (int) packet.getLong(i, 6);
               site.messageCount = (int) packet.getLong(i, 8);

               // lastConnection keeps the latest activity time seen across all sites.
               if (site.lastActivityTime > lastConnection) {
                  lastConnection = site.lastActivityTime;
               }
            }
         }

         // The peak is raised only once, after every row has been applied.
         if (currentConnections > topConnections) {
            topConnections = currentConnections;
         }
      } finally {
         siteList.touch();
      }
   }


   /**
    * Handles setting server data
    *
    * @param packet  Server data
    */
   private final void processUpdateServerStats(Message packet) {
      // These values are copied from row 0 of the packet. topConnections is overwritten here,
      // while currentConnections and hits are left to the site statistics.
      runningSince = packet.getLong(0, 0);
      appletDir = packet.getString(0, 0);
      threads = packet.getInt(0, 2);
      topConnections = packet.getInt(0, 3);
      memory = packet.getLong(0, 4);
   }


   /**
    * Sends the site id in int 0 as the only field of the request, and unlike the create and delete
    * methods it sends no save request afterwards.
    */
   public void restartSite(int siteID) throws IOException {
      Message packet = new Message(33622276,1);
      packet.setInt(0,0,siteID);

      sendMessage(packet);
   }


   /**
    * Saves server settings
    */
   private final void saveSettings() throws IOException {
      // The save request is a packet of this type with no rows.
      sendMessage(new Message(67840,0));
   }


   /**
    * Sends a packet to server
    *
    * @param packet  Packet to send
    * @throws IOException
    */
   private final void sendMessage(Message packet) throws IOException {
      // The stream is buffered, so each request is flushed at once. out must have been set by
      // connect first.
      packet.writeTo(out);
      out.flush();
   }

   /**
    * Does nothing else, so the caller has to call connect before using any list, print or send
    * method.
    */
   public Commander() {}

   /**
    * The whole run happens inside this constructor: parsing, connecting, the command itself, any
    * help text and the pause.
    */
   public Commander(String[] args) {
      processCommandLine(args);
   }
}
