/*
 * Serves one client socket on its own thread. run opens the data streams and performs a version
 * handshake, then reads Message objects in a loop, and dispatchMessage routes each one by type to
 * a handler. Handlers check the connection's inherited flags, update the ChatSite or ChatServer,
 * and mostly relay the message to the site with broadcast. Most handlers read site, which only the
 * three login handlers set, so a login must come first. Outgoing messages go through sendMessage,
 * whose outQueue lets only one thread write to the stream at a time. markClosing and disconnected
 * record shutdown, and the finally block of run removes the user and closes the socket.
 */
package com.lanvitec.digichat.server;

import com.lanvitec.digichat.common.AllowedHost;
import com.lanvitec.digichat.common.Account;
import com.lanvitec.digichat.common.BannedUser;
import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.common.Key;
import com.lanvitec.digichat.common.LicenseFeature;
import com.lanvitec.digichat.common.SerialInfo;
import com.lanvitec.digichat.common.Version;
import com.lanvitec.digichat.exceptions.Audit;
import com.lanvitec.digichat.network.Message;
import com.lanvitec.digichat.util.StringFormatter;
import com.jalnenex.util.Translator;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

/*
This is a server connection to a single client.
Each connection corresponds to a socket and its accompanying data I/O streams,
as well as (when the client is logged in successfully) an Account.
*/


public class ClientConnection extends LicenseFeature implements Runnable {
  /**
   * setSoLinger(true, 0) in the constructor makes a close reset the connection and drop unsent
   * data instead of lingering.
   */
  public Socket socket;

  /**
   * Shared by every connection thread this class creates.
   */
  private static ThreadGroup userThreadGroup = new ThreadGroup("ConnectedUsersThreadGroup");
  /**
   * Holds the id of the account matched at login. Ids 0 and 1 are exempt from room capacity, the
   * site connection limit and moderation; 0 also uses the root site for password changes and skips
   * the license check; only 2 is checked against the banned list.
   */
  private int accessLevel;

  private DataInputStream in;
  private DataOutputStream out;
  private Thread thread;

  private long clientVersion;
  private ChatServer server;
  private ChatSite site;
  private String language;
  private String clientHostName;

  /**
   * Set by handleDisconnect; it ends the read loop in run and keeps the finally block there from
   * disconnecting a second time.
   */
  protected boolean disconnected = false;
  private boolean closeRequested = false;

  /**
   * outQueue, open and sending are all read and written only while holding the outQueue monitor.
   */
  private Vector outQueue = new Vector(5);
  /**
   * Cleared after a write fails; from then on sendMessage throws instead of queueing.
   */
  private boolean open = true;
  /**
   * True while some thread is draining outQueue in flushOutput.
   */
  private boolean sending = false;

  public int getAccessLevel() {
    return accessLevel;
  }

  private final String getConnectionAddress() {
    if (hostName.equals(ipAddress))
      return ipAddress;
    else
      return hostName + "/" + ipAddress;
  }

  /**
   * The thread starts here, so run may already be reading the socket before the constructor
   * returns.
   */
  public ClientConnection(ChatServer server, Socket socket) throws IOException {
    super(-999, null);

    this.server = server;
    this.socket = socket;
    socket.setSoLinger(true, 0);

    thread = new Thread(userThreadGroup, this);
    thread.start();
  }

  /**
   * Sends the server version in a 67587 message and waits at most 5 seconds for a 67587 reply
   * carrying the client version. A supported version switches the read timeout to server.timeout
   * minutes (3 gives 180000 ms) and returns true. An unsupported one gets status 3, which also
   * marks the connection closing. A reply of any other type returns false with no status. On
   * false, run skips the read loop and goes straight to disconnect.
   */
  public boolean handshake() throws IOException {
    Message m = new Message(67587, 1);
    m.setLong(0, 0, Version.VERSION);
    this.sendMessage(m);
    this.socket.setSoTimeout(5000);   // don't wait forever for the handshake reply
    m = new Message(in);
    if (m.getType() == 67587) {
      this.clientVersion = m.getLong(0, 0);

      if (server.isSupportedVersion(this.clientVersion))
        this.socket.setSoTimeout(server.timeout * 60000);
      else {
        this.sendStatus(65793, 3);
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Posts under this user's name and applies the moderation check.
   */
  public void logToRoom(String text, Message msg) {
    appendToRoom(text, getName(), msg, true);
  }

  // Ends the connection; the site removes the user itself
  public void disconnect() {
    // Closing the socket makes the blocked read in run throw, and the finally block there then
    // performs handleDisconnect.
    markClosing();
    try {
      socket.close();
    } catch (IOException e) {
    }
  }

  public void markClosing() {
    this.closeRequested = true;
  }

  /**
   * Appends text to the room this connection is currently in; nothing happens when roomId matches
   * no room, for example -999 after login.
   */
  public void appendToRoom(String text, String from, Message msg, boolean checkModeration) {
    ChatRoom r = (ChatRoom)this.site.roomList.getByKey(super.roomId);
    if (r != null) {
      // in moderated rooms only approvers, admins and root post directly
      if (checkModeration && r.isModerated()) {
        Account a = (Account)this.site.accountList.getByKey(this.getAccessLevel());
        // The post is dropped when the account is not found, or when it has neither flag 60 nor 59
        // and the access level is neither 0 nor 1.
        if (a == null || !a.hasFlag(60) && !a.hasFlag(59) && this.getAccessLevel() != 0 && this.getAccessLevel() != 1)
          return;
      }
      r.appendMessage(text, from, msg);
    }
  }

  /**
   * Only connections with flag 62 may change the server password. Row 0 binary column 1 carries
   * the old password and column 0 the new one. A save failure is only printed, so the new password
   * stays in effect in memory. A mismatch answers with status 1 under code 68096, which does not
   * mark the connection closing.
   */
  protected void handleServerPassword(Message m) throws IOException {
    if (!this.hasFlag(62)) return;

    BinaryData oldPass = m.getBinary(0, 1);
    BinaryData newPass = m.getBinary(0, 0);

    if (this.server.matchesServerPassword(oldPass)) {
      this.server.serverPassword = newPass;
      try {
        this.server.saveAll();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      this.sendStatus(68096, 1);
    }
  }

  /**
   * Replaces the caller's own account password after checking the old one. Account 0 is kept on
   * the root site, every other account on the current site. On success, flag 58 is added to the
   * account, the change is broadcast to that site as a 67335 account update addressed to everyone
   * (recipient and room -1), and settings are saved. A save failure is logged, but the in-memory
   * change remains.
   */
  protected void handleChangePassword(Message m) throws IOException {
    BinaryData oldPass = m.getBinary(0, 1);
    BinaryData newPass = m.getBinary(0, 0);

    ChatSite accountSite = null;
    int id = this.accessLevel;

    if (id == 0)
      accountSite = this.site.server.rootSite;
    else
      accountSite = this.site;

    Account a = (Account)accountSite.accountList.getByKey(id);

    if ((a == null) || !oldPass.equals(a.password)) {
      this.sendStatus(68096, 1);
      return;
    }

    a.addFlag(58);
    a.password = newPass;
    Message m2 = new Message(67335, 1);
    m2.setInt(0, 0, id);
    m2.setString(0, 0, a.getName());
    m2.setBinary(0, 0, newPass);
    m2.setFlags(0, a.getFlags());
    m2.recipient = -1;
    m2.roomId = -1;
    accountSite.broadcast(m2);
    try {
      accountSite.saveSettings();
    } catch (IOException e) {
      e.printStackTrace();
      accountSite.logError(e);
      accountSite.logMessage(Translator.translate("Error saving settings while changing password: ") + e);
    }
  }

  /**
   * Logs in with the password of the root site's "Admin" account and copies that account's flags
   * onto this connection. It never calls addUser, so the connection does not join the site's user
   * list. Every failure uses code 65793, so the connection is marked closing. On success it sends
   * the account list, chat watch list and site list, and then the 67586 message that also ends a
   * normal login.
   */
  private final void handleUpdaterLogin(Message m) throws IOException {
    int siteId = m.getInt(0, 0);
    this.site = (ChatSite)this.server.sites.getByKey(siteId);
    if (this.site == null) {
      this.sendStatus(65793, 6);
      return;
    }

    if (!ChatServer.digiPostsEnabled) {
      this.sendStatus(65793, 6);
      return;
    }

    // just snarf the login data from the receieved message
    BinaryData pass = m.getBinary(0, 0);

    Account a = null;
    try {
      a = this.server.rootSite.findAccount("Admin", pass);
    } catch (Audit e) {
      this.sendStatus(65793, 1);
      return;
    }
    if (a == null) {
      this.sendStatus(65793, 1);
      return;
    }

    // take over the admin account's flags
    this.setFlags(a.getFlags());

    System.err.println(StringFormatter.format(Translator.translate("BoardzUpdater connected to %1"), new String[] {this.site.toString()}) + " Connection Count = " + (this.site.getUserCount()));
    // send the account list, chat watch list, and site list
    this.sendMessage(site.buildAccountListPacket());
    this.sendMessage(site.buildChatWatchPacket());
    this.sendMessage( this.server.createSiteListPacket() );

    this.sendMessage(new Message(67586, 1));
  }

  /**
   * Logs in with the server password instead of an account. Flag 19, added here, is accepted by
   * every permission check below as an alternative to the handler's own flag. Like the updater
   * login, it does not join the site's user list, and it finishes with a 67586 message after the
   * full set of site packets.
   */
  private final void handleCommanderLogin(Message m) throws IOException {
    int siteId = m.getInt(0, 0);
    this.site = (ChatSite)this.server.sites.getByKey(siteId);
    if (this.site == null) {
      this.sendStatus(65793, 6);
      return;
    }

    if (!ChatServer.isCommanderAllowed()) {
      this.sendStatus(65793, 6);
      return;
    }

    BinaryData pass = m.getBinary(0, 0);

    // check the server password
    if (!this.server.matchesServerPassword(pass)) {
      this.sendStatus(65793, 1);
      return;
    }

    this.addFlag(19);

    // send site "global" settings
    this.sendMessage(site.buildBannedListPacket());
    this.sendMessage(site.buildChatWatchPacket());
    this.sendMessage(site.buildRoomListPacket(true));
    this.sendMessage(site.buildBannerListPacket());
    this.sendMessage(site.buildAccountListPacket());
    this.sendMessage(site.buildDigiPostListPacket());
    this.sendMessage(this.server.createSiteListPacket());
    this.sendMessage(this.server.createStatusPacket());
    this.sendMessage( this.server.createSiteDetailsPacket() );
    this.sendMessage(site.buildHostListPacket());
    this.sendMessage(site.buildIconListPacket());
    this.sendMessage(site.buildUserListPacket());

    this.sendMessage(new Message(67586, 1));
  }

  private final void handleRoomChange(Message m) throws IOException {
    // The target room id is in row 0, int column 1.
    int roomId = m.getInt(0, 1);

    site.roomList.setModified(true);
    try {
      ChatRoom newRoom = (ChatRoom)site.roomList.getByKey(roomId);
      ChatRoom oldRoom = (ChatRoom)site.roomList.getByKey(super.roomId);

      if (newRoom != null) {
        // A capacity of 0 means no limit. With capacity 10 and userCount 10, a user other than 0
        // or 1 is redirected to the room chosen by site.resolveRoom, and the message is rewritten
        // so the broadcast reports the room actually entered.
        if ((newRoom.userCount >= newRoom.capacity) && (newRoom.capacity > 0) && (this.accessLevel != 0) && (this.accessLevel != 1)) {
          newRoom = site.resolveRoom(newRoom);
          roomId = newRoom.getId();
          m.setInt(0, 1, roomId);
        }
        // The new room's count goes up before the old room's goes down, and both happen between
        // setModified and the touch in finally.
        newRoom.userCount++;
        newRoom.lastActivityTime = System.currentTimeMillis();
        if (site.isModerated()) {
          if (!newRoom.hasFlag(57))
            newRoom.logMessage(StringFormatter.format(Translator.translate("(This user has entered %1)") + " (IP = " + ipAddress + ")", new String[] {newRoom.getName()}), this, m);
        }
      }
      if (oldRoom != null) {
        oldRoom.userCount--;
        if (site.isModerated()) {
          // The "moved" line needs the new room's name, so it is logged only when the target room
          // exists.
          if ((newRoom != null) && (!oldRoom.hasFlag(57))) {
            oldRoom.logMessage(StringFormatter.format(Translator.translate("(This user has moved to %1)") + " (IP = " + ipAddress + ")", new String[] {newRoom.getName()}), this, m);
          }
        }
      }
    } finally {
      site.roomList.touch();
    }

    // The room id is updated only after both rooms are adjusted, so oldRoom above was looked up
    // with the previous value.
    super.roomId = roomId;

    // notify all users of the move
    site.broadcast(m);
  }

  /**
   * Needs flag 44 or 19, and users with flag 34 cannot be kicked. The server only relays the
   * message: the target's connection marks itself closing in flushOutput after writing the 66816
   * message.
   */
  private final void handleKick(Message m) throws IOException {
    if (!this.hasFlag(44) && !this.hasFlag(19)) return;

    LicenseFeature target = (LicenseFeature)site.userList.getByKey(m.recipient);

    if (target == null) return;

    if (target.hasFlag(34)) return;

    site.broadcast(m);
  }

  private final void handleSessionEnd(Message m) throws IOException {
    // Accepted only when a connection ends its own session.
    if (m.recipient != this.getId()) return;

    int count = 0;

    // Site-info flags 54 and 55 decide whether this user's IP address, host name or both are
    // banned as the session ends.
    long setting = site.buildSiteInfoPacket().getFlags(0);
    if (Message.isBitSet(setting, 55))
      count++;
    if (Message.isBitSet(setting, 54))
      count++;

    if (count > 0) {
      // Rows follow count: with both flags set the IP is row 0 and the host name row 1; with only
      // one flag set that single entry is row 0. The int column is -999 in each row.
      Message m2 = new Message(67339, count);

      if (Message.isBitSet(setting, 54)) {
        m2.setInt(0, 0, -999);
        m2.setString(0, 0, ipAddress);
      }

      if (Message.isBitSet(setting, 55)) {
        m2.setInt(count - 1, 0, -999);
        m2.setString(count - 1, 0, hostName);
      }

      m2.recipient = -1;
      m2.roomId = -1;

      // The ban is applied locally and broadcast before the session-end message, so it is in place
      // before the 50400771 reaches the client, and that message then makes flushOutput mark the
      // connection closing.
      site.handleBannedUpdate(m2);
      site.broadcast(m2);
    }

    site.broadcast(m);
  }

  /**
   * Runs the login checks in a fixed order: site, account, flag 35, name in use, flag 22, banned
   * address, allowed hosts, bot limit, user limits and license. Each failure sends a status under
   * code 65793, which marks the connection closing. The user is added to the site only after all
   * checks pass, followed by the initial packets.
   */
  private final void handleLogin(Message m) throws IOException
  {
    String nickname = m.getString(0, 0);

    // The name is set before any check, so failure messages and logs already show it.
    this.setName(nickname);

    this.language = m.getString(0, 1);
    this.clientHostName = m.getString(0, 2);
    int siteId = m.getInt(0, 0);
    BinaryData pass = m.getBinary(0, 0);
    InetAddress inetAddress = this.socket.getInetAddress();
    // getHostName may perform a reverse DNS lookup; when it fails, it returns the IP text, and
    // getConnectionAddress then shows only the IP.
    hostName = inetAddress.getHostName();
    ipAddress = inetAddress.getHostAddress();

    int requestedRoom = m.getInt(0, 1);

    this.site = (ChatSite)this.server.sites.getByKey(siteId);
    if (this.site == null) {
      this.sendStatus(65793, 6);
      return;
    }

    try {
      Account a = this.site.findAccount(nickname, pass);

      if (a == null) {
        this.sendStatus(65793, 7);
        return;
      }

      /*
If the user's account does not have access to the chat server
*/
      if (!a.hasFlag(35)) {
        this.sendStatus(65793, 2);
        return;
      }

      // the name may already be in use on this site
      if (this.site.isNameTaken(nickname, this)) {
        this.sendStatus(65793, 0);
        return;
      }

      // Flag 22 in the login message must match the account's flag 22 in both directions; a
      // mismatch either way gives status 1.
      if (!a.hasFlag(22) && m.hasFlag(0, 22)) {
        this.sendStatus(65793, 1);
        return;
      }

      if (a.hasFlag(22) && !m.hasFlag(0, 22)) {
        this.sendStatus(65793, 1);
        return;
      }

      this.accessLevel = a.getId();
      // idleTimeout is in minutes; 0 would give setSoTimeout(0), which the socket API treats as no
      // timeout.
      this.socket.setSoTimeout(a.idleTimeout * 60000); // if no action from user after N minutes, disconnect user.

      // check banned client
      if (accessLevel == 2) {
        // A banned entry matches as a substring, so a name of "10.0.0." bans every address
        // containing it. Expired and nameless entries are skipped, and the list is locked while it
        // is scanned.
        String address = getConnectionAddress();
        site.bannedList.setModified(false);
        if (address != null) {
          try {
            synchronized (site.bannedList) {
              for (int i = 0; i < site.bannedList.size(); i++) {
                BannedUser b = (BannedUser)site.bannedList.valueAt(i);
                if (b.isExpired()) continue;            // skip over expired items
                if (b.getName() == null) continue; //Null pointer throws error
                if (address.indexOf(b.getName()) >= 0) {     // address contains the banned string
                  this.sendStatus(65793, 5);
                  return;
                }
              }
            }
          } finally {
            site.bannedList.touch();
          }
        }
      }

      // Checked only when the client reported a host name, and an empty host list lets any host
      // in. The resolved address of each entry is cached in ah.address. A client matches by host
      // name, ignoring case, or by the IP its name resolves to. A lookup failure is posted to the
      // room and that entry is skipped. No match gives status 8.
      if (clientHostName != null) {
        site.hostList.setModified(false);
        try {
          synchronized (site.hostList) {
            int sz = site.hostList.size();
            if (sz > 0) {
              int i;
              boolean found = false;
              for (i = 0; i < sz; i++) {
                AllowedHost ah = (AllowedHost)site.hostList.valueAt(i);
                try {
                  // checking host name and IP
                  if (ah.address == null)       // using cached IP address to make this less wasteful
                    ah.address = InetAddress.getByName(ah.getName());   // if host name does not exist, throw exception
                  if (clientHostName.equalsIgnoreCase(ah.address.getHostName()) ||  // the client's host name and the AllowedHost name are equal
                      InetAddress.getByName(clientHostName).getHostAddress().equals(ah.address.getHostAddress())) {      // the client's and AllowedHost's IP addresses are equal
                    found = true;
                    break;
                  }
                } catch (UnknownHostException e2) {
                  this.logToRoom(e2.toString(), m);
                }
              }
              if (!found) {
                this.sendStatus(65793, 8);
                return;
              }
            }
          }
        } finally {
          site.hostList.touch();
        }
      }


      // Accounts with flag 22 are limited by botLimit, counted over visible users.
      if (a.hasFlag(22) && site.countVisibleUsers() >= site.botLimit) {
        this.sendStatus(65793, 4);
        return;
      }

      // enforce the server-wide user limit and the site's connection limit;
      // admins and root are not held to the site limit
      if (ChatServer.getUserLimit() != 1023 && (server.countActiveUsers() > ChatServer.getUserLimit()) ||
          (site.boardType != 0 && site.userList.size() >= site.boardType) &&
              accessLevel != 1 && accessLevel != 0) {
        this.sendStatus(65793, 4);
        return;
      }

      // non-root users are rejected once the trial has expired and no keys are installed
      if ((ChatServer.getLicenseExpiration() == null ||
          System.currentTimeMillis() >= ChatServer.getLicenseExpiration().getTime()) &&
          accessLevel != 0 &&
          ChatServer.keys.size() == 0 &&
          ChatServer.expirationDate != null &&
          System.currentTimeMillis() >= ChatServer.expirationDate.getTime()) {
        this.sendStatus(65793, 10);
        return;
      }

      // From here the user is in the site list, before its flags are set and before any initial
      // packet is sent.
      site.addUser(this);
      // The account's flags are the base; flags 2 and 3 are added when the login asks for them, 21
      // and 20 are cleared unless it does, and 23 is kept only when asked for and the account has
      // 24, with the result copied back onto the account.
      this.setFlags(a.getFlags());
      if (m.hasFlag(0, 2))
        this.addFlag(2);
      if (m.hasFlag(0, 3))
        this.addFlag(3);
      if (!m.hasFlag(0, 21))
        this.setFlag(21, false);
      if (!m.hasFlag(0, 20))
        this.setFlag(20, false);
      if (m.hasFlag(0, 23) && a.hasFlag(24)) {
        this.addFlag(23);
        a.setFlag(23, true);
      } else {
        this.setFlag(23, false);
        a.setFlag(23, false);
      }

      thread.setName(Translator.translate("Connection: ") + this.toString());
      site.logMessage(StringFormatter.format(Translator.translate("%1 connected from %2"), new String[]{this.toString(), this.getConnectionAddress()}) + " Connection Count = " + (site.getUserCount()));
      if (ChatServer.debug)
        System.err.println(StringFormatter.format(Translator.translate("%1 connected from %2"), new String[]{this.toString(), this.getConnectionAddress()}) + " Connection Count = " + (site.getUserCount()));

      // The initial packets go in a fixed order and end with the 67586 message below. Themes are
      // sent both first and near the end.
      this.sendMessage(site.buildThemesPacket());
      Message m2 = new Message(67584, 1);
      m2.recipient = this.getId();
      m2.setString(0, 0, site.getName());
      m2.setFlags(0, a.getFlags());
      this.sendMessage(m2);
      this.sendMessage(site.buildBannedListPacket());
      this.sendMessage(site.buildChatWatchPacket());

      // Users of a site other than the root site also get the root site's chat watch list.
      if (siteId != 0) {
        this.sendMessage(this.site.server.rootSite.buildChatWatchPacket());
      }
      if (this.hasFlag(2)) {
        this.sendMessage(site.buildRoomListFiltered(requestedRoom));
      } else {
        this.sendMessage(site.buildRoomListPacket(true));
      }
      this.sendMessage(site.buildBannerListPacket());

      //send user and account lists to some
      if (a.hasFlag(52)) {
        this.sendMessage(site.buildAccountListPacket());
      }

      if (a.hasFlag(54)) {
        this.sendMessage(site.buildDigiPostListPacket());
      }

      if (a.hasFlag(51)) {
        this.sendMessage(server.createSiteListPacket());
        this.sendMessage(server.createStatusPacket());
        this.sendMessage( this.server.createSiteDetailsPacket() );
      }

      if (a.hasFlag(46)) {
        this.sendMessage(site.buildHostListPacket());
      }
      if (a.hasFlag(49)) {
        this.sendMessage(site.buildIconListPacket());
      }
      //send user list to all
      if (this.hasFlag(3)) {
        this.sendMessage(site.buildUserListFiltered(getId()));
      } else {
        if (this.hasFlag(2)) {
          this.sendMessage(site.buildVisibleUserList(requestedRoom));
        } else {
          this.sendMessage(site.buildUserListPacket());
        }
      }
      this.sendMessage(site.buildEmoticonListPacket());
      this.sendMessage(site.buildSiteInfoPacket());
      this.sendMessage(site.buildThemesPacket());
      this.sendMessage(ChatServer.createRegistrationPacket());

      if (Version.keepHistory && site.getId() != 0) {
        // roomId is set only while the day's log is replayed, so canDeliver filters by the
        // requested room, or by the site default when -999 was requested; afterwards the user is
        // in no room until a room change arrives.
        super.roomId = (requestedRoom == -999 ? site.findDefaultRoomId() : requestedRoom);
        this.replayDailyPackets();
        super.roomId = -999;
      }

      m2 = new Message(67586, 0);
      m2.recipient = this.getId();
      this.sendMessage(m2);
    }

    catch (Audit e) {
      // findAccount signals a rejected login by throwing Audit, which gets the same status 1 as a
      // password mismatch.
      this.sendStatus(65793, 1);
      return;
    }
  }

  /**
   * Called from dispatch for a 65794 message and from the finally block of run with null. The
   * current room is looked up before removeUser so the departure can still be logged there. An
   * incoming 65794 is relayed as is; otherwise a new one carrying this connection's id is
   * addressed to everyone.
   */
  private final void handleDisconnect(Message m) throws IOException {
    ChatRoom r = (ChatRoom)site.roomList.getByKey(super.roomId);
    this.markClosing();
    this.disconnected = true;
    if ((m == null) || (m.getType() != 65794)) {
      m = new Message(65794, 1);
      m.setInt(0, 0, this.getId());
      m.roomId = -1;
      m.recipient = -1;
    }

    site.removeUser(this);
    site.broadcast(m);

    try {
      if (r != null)
        if (!r.hasFlag(57)) {
          site.logMessage(StringFormatter.format(Translator.translate("%1 has left DigiChat."), new String[]{this.toString()}) + " (IP = " + ipAddress + " )" + " Connection Count = " + (site.getUserCount()));
          if (site.isModerated()) {
            this.logToRoom(Translator.translate("(This user has left DigiChat)") + " (IP = " + ipAddress + ")", m);
          }
        }
    } catch (NullPointerException e) {
    }
  }

  private final void handleServerRequest(Message m) throws IOException {
  }

  /**
   * Answers only this connection with one row per installed key: the key text, then its order
   * number. The recipient comes from row 0, int column 0, and the sender is set to -1234.
   */
  private final void handleSendKeys(Message m) throws IOException {
    if (!this.hasFlag(61) && !this.hasFlag(19) && !this.hasFlag(62))
      return;

    Vector keys = ChatServer.getKeys();
    Message m2 = new Message(65797, keys.size());
    for (int i = 0; i < keys.size(); i++) {
      Key k = (Key)keys.elementAt(i);
      m2.setString(i, 0, k.toString());
      m2.setString(i, 1, k.getOrderNumber());
    }

    m2.roomId = -1;
    m2.recipient = m.getInt(0, 0);
    m2.senderId = -1234;
    this.sendMessage(m2);
  }

  private final void handleSendSettings(Message m) throws IOException {
    if (!this.hasFlag(61) && !this.hasFlag(19) && !this.hasFlag(62))
      return;

    // Five rows: the site, user and room limits, then whether moderated chat and the commander are
    // allowed, written as 0 when allowed and 1 when not.
    Message m2 = new Message(65798, 5);
    m2.setInt(0, 0, ChatServer.getSiteLimit());
    m2.setInt(1, 0, ChatServer.getUserLimit());
    m2.setInt(2, 0, ChatServer.getRoomLimit());
    m2.setInt(3, 0, ChatServer.isModeratedChatAllowed() ? 0 : 1);
    m2.setInt(4, 0, ChatServer.isCommanderAllowed() ? 0 : 1);
    m2.roomId = -1;
    m2.recipient = m.getInt(0, 0);
    m2.senderId = -1234;
    this.sendMessage(m2);
  }

  private final void handleProfileRequest(Message m) throws IOException {
    site.broadcast(m);
  }

  /**
   * Sends nothing when no serial is registered. Unlike the keys and settings replies, the
   * recipient is taken from the request's senderId.
   */
  private final void handleSendSerial(Message m) throws IOException {
    if (!this.hasFlag(61) && !this.hasFlag(19) && !this.hasFlag(62))
      return;

    SerialInfo info = ChatServer.serialInfo;
    if (info == null) {
      return;
    }

    Message m2 = new Message(65800, 3);
    m2.setString(0, 0, info.name);
    m2.setString(1, 0, new Integer(info.orderNumber).toString());
    m2.setString(2, 0, new Long(info.serialNumber).toString());
    m2.roomId = -1;
    m2.recipient = m.senderId;
    m2.senderId = -1234;
    this.sendMessage(m2);
  }

  private final void handleRestartSite(Message m) throws IOException {
    server.restartSite(m);
  }

  /**
   * Saves the current site. When that site is the root site (id 0) the whole server is saved as
   * well. Errors are logged and not passed on.
   */
  private final void handleSaveSettings(Message m) {
    try {
      site.saveSettings();
    } catch (Exception e) {
      e.printStackTrace();
      site.logError(e);
      site.logMessage(Translator.translate("Error while saving settings: ") + SessionStats.lineSeparator + e);
    }

    if (site.getId() == 0) {
      try {
        site.server.saveAll();
      } catch (Exception e) {
        e.printStackTrace();
        site.logError(e);
        site.logMessage(Translator.translate("Error while saving settings: ") + SessionStats.lineSeparator + e);
      }
    }
  }

  /**
   * Needs flag 42 or 19. Row 0, int column 0 picks the target: -999 is the current site, -1 every
   * site, and any other value the site with that id; an unknown id drops the message.
   */
  private final void handleBroadcast(Message m) throws IOException {
    if (!this.hasFlag(42) && !this.hasFlag(19)) return;

    int targetSiteId = m.getInt(0, 0);

    if (targetSiteId == -999) {
      site.broadcast(m);
    } else if (targetSiteId == -1) {
      site.server.broadcastToSites(m);
    } else {
      ChatSite targetSite = (ChatSite)site.server.sites.getByKey(targetSiteId);
      if (targetSite != null)
        targetSite.broadcast(m);
    }
  }

  private final void handlePost(Message m) throws IOException {
    if (!this.hasFlag(19)) return;

    site.broadcast(m);
  }

  private final void handleRelayAll(Message m) throws IOException {
    site.broadcast(m);
  }

  /**
   * Every chat type is first relayed to the site. A private message to someone else is also echoed
   * back to its sender, except type 66308. In moderated sites, each row of a public message is
   * written to the room.
   */
  private final void handleChatMessage(Message m) throws IOException {
    site.broadcast(m);

    if ((m.recipient != -1) && (m.recipient != this.getId())) {
      if (m.getType() != 66308)
        this.sendMessage(m);
    }

    if ((m.recipient == -1) && (site.isModerated())) {
      for (int i = 0; i < m.getRowCount(); i++) {
        if (m.getType() == 66308) {
          // the sender is always looked up from the first row
          ClientConnection sender = (ClientConnection)site.userList.getByKey(m.getInt(0, 0));
          if (sender != null)
            this.appendToRoom(m.getString(i, 0), sender.getName(), m, false);
          else
            this.appendToRoom(m.getString(i, 0), "Guest", m, false);
        } else {
          this.logToRoom(m.getString(i, 0), m);
        }
      }
    }
  }

  private final void relayOnly(Message m) throws IOException {
    site.broadcast(m);
  }

  /**
   * Like the update handlers below: the caller needs the handler's own flag or flag 19, the site
   * applies the change first, and then the message is relayed to the site's users.
   */
  private final void handleAccountUpdate(Message m) throws IOException {
    if (!this.hasFlag(52) && !this.hasFlag(19)) return;

    site.handleAccountUpdate(m);
    site.broadcast(m);
  }

  /**
   * Needs flag 49 or 19.
   */
  private final void handleBannedUpdate(Message m) throws IOException {
    if (!this.hasFlag(49) && !this.hasFlag(19)) return;

    site.handleBannedUpdate(m);
    site.broadcast(m);
  }

  /**
   * Needs flag 46 or 19.
   */
  protected void handleHostUpdate(Message m) {
    if (!this.hasFlag(46) && !this.hasFlag(19)) return;

    site.handleHostUpdate(m);
    site.broadcast(m);
  }

  /**
   * Needs flag 57 or 19.
   */
  private final void handleBannerUpdate(Message m) throws IOException {
    if (!this.hasFlag(57) && !this.hasFlag(19)) return;

    site.handleBannerUpdate(m);
    site.broadcast(m);
  }

  /**
   * Handed to the site with no flag check and not broadcast here.
   */
  public void handleBuddyRequest(Message m) {
    site.handlePacket(m);
  }

  private final void handleChatWatchUpdate(Message m) throws IOException {
    if (!this.hasFlag(53) && !this.hasFlag(19)) return;

    site.handleChatWatchUpdate(m);
    site.broadcast(m);
    // When flag 59 is set at row index -1, the update is also relayed to every site.
    if (m.hasFlag(-1, 59)) {
      site.server.broadcastToSites(m);
    }
  }

  private final void handleDigiPostUpdate(Message m) throws IOException {
    if (!this.hasFlag(54) && !this.hasFlag(19)) return;

    site.handleDigiPostUpdate(m);
    site.broadcast(m);
  }

  /**
   * Needs flag 26 or 19; the site's generic handlePacket applies it.
   */
  public void handleEmoticonUpdate(Message m) {
    if (!this.hasFlag(26) && !this.hasFlag(19)) return;

    site.handlePacket(m);
    site.broadcast(m);
  }

  /**
   * Needs flag 55 or 19, the same pair that governs theme updates.
   */
  private final void handleIconUpdate(Message m) throws IOException {
    if (!this.hasFlag(55) && !this.hasFlag(19)) return;

    site.handleIconUpdate(m);
    site.broadcast(m);
  }

  /**
   * Replaces the registration. Row 0 holds the serial name, order number and location; each
   * further row holds one key name and order number. The serial and every key must be valid, and
   * each key must also be valid for the serial number, otherwise nothing changes. A non-numeric
   * order number throws NumberFormatException, which the general catch in run logs before
   * disconnecting.
   */
  private final void handleSetTopic2(Message m) throws IOException {
    if (!this.hasFlag(61) && !this.hasFlag(19) && !this.hasFlag(62))
      return;

    if (m.getRowCount() == 0)
      return;

    String serialName = m.getString(0, 0);
    String serialOrderNumber = m.getString(0, 1);
    String serialLocation = m.getString(0, 2);

    SerialInfo serial = new SerialInfo(serialName, serialLocation, java.lang.Integer.parseInt(serialOrderNumber));

    // the registration is replaced only by a serial and keys that check out
    boolean valid = serial.isValid();
    Key keys[] = new Key[m.getRowCount() - 1];
    for (int i = 0; i < keys.length; i++) {
      String name = m.getString(i + 1, 0);
      String orderNumber = m.getString(i + 1, 1);
      keys[i] = new Key(name, orderNumber);
      valid = valid && keys[i].isValid() && keys[i].isValid(serial.serialNumber);
    }

    if (valid)
      ChatServer.setRegistration(serial, keys);

    // The current serial and keys are then sent back to this connection through its own request
    // handlers, using requests built with recipient or sender -1.
    Message m2 = new Message(65799, 1);
    m2.setInt(0, 0, -1);
    m2.senderId = -1;
    this.handleSendSerial(m2);

    m2 = new Message(65796, 1);
    m2.setInt(0, 0, -1);
    m2.senderId = -1;
    this.handleSendKeys(m2);
  }

  /**
   * Needs flag 61, 19 or 62; the site's handleReserved applies the change.
   */
  private final void handleKeyUpdate(Message m) throws IOException {
    if (!this.hasFlag(61) && !this.hasFlag(19) && !this.hasFlag(62))
      return;

    site.handleReserved(m);
    site.broadcast(m);
  }

  /**
   * Without flag 56 or 19, only a single-row update without flag 63 in row 0 gets through.
   */
  private final void handleRoomUpdate(Message m) throws IOException {
    if (!this.hasFlag(56) && !this.hasFlag(19)) {
      if ((m.getRowCount() > 1) || (m.hasFlag(0, 63))) {
        return;
      }
    }

    site.handleRoomUpdate(m);
    site.broadcast(m);
  }

  private final void handleDeprecatedSerial2(Message m) throws IOException {
    System.out.println("Connection: kUpdateSerial is deprecated");
  }

  /**
   * Needs flag 51 or 19; the change applies to the server's site list, not just this site.
   */
  private final void handleSiteUpdate(Message m) throws IOException {
    if (!this.hasFlag(51) && !this.hasFlag(19)) return;

    server.updateSites(m);
    site.broadcast(m);
  }

  /**
   * Needs flag 47 or 19.
   */
  private final void handleSiteSettingsUpdate(Message m) {
    if (!this.hasFlag(47) && !this.hasFlag(19)) return;

    site.handleSiteSettingsUpdate(m);
    site.broadcast(m);
  }

  private final void handleThemeUpdate(Message m) {
    if (!this.hasFlag(55) && !this.hasFlag(19)) return;

    site.handleThemeUpdate(m);
    site.broadcast(m);
  }

  /**
   * Without flag 61, 19 or 62, a user may send only a single-row update about itself.
   */
  private final void handleUserUpdate(Message m) throws IOException {
    if ((!this.hasFlag(61)) && (!this.hasFlag(19)) && (!this.hasFlag(62))) {
      if ((m.getRowCount() > 1) || (m.getInt(0, 0) != this.getId()))
        return;
    }

    site.handleUserUpdate(m);
    site.broadcast(m);
  }

  /**
   * Row 0 holds the status in column 0 and the code in column 1. Code 65793 marks the connection
   * closing, so every failed login or handshake ends the connection after its status is written.
   */
  private final void sendStatus(int code, int status) throws IOException {
    Message m = new Message(67585, 1);
    m.setInt(0, 0, status);
    m.setInt(0, 1, code);
    this.sendMessage(m);

    if (code == 65793)
      this.markClosing();
  }

  /**
   * Sends today's public messages again to a user who has just logged in. Nothing is replayed when
   * site.isNewDay() is true. The log is copied before iterating so other threads can keep
   * appending. Messages canDeliver rejects, private ones, and type 67330 (the type dispatched to
   * handleRoomUpdate) are skipped.
   */
  private final void replayDailyPackets() throws IOException {
    if (site.isNewDay()) return;

    Vector log = (Vector)site.messageLog.clone();

    for (int i = 0; i < log.size(); i++) {
      Message m = (Message)log.elementAt(i);

      if (!site.canDeliver(m, this)) continue;
      if (m.recipient != -1) continue;

      if (m.getType() == 67330) continue;

      this.sendMessage(m);
    }
  }

  public final void run() {
    try {
      OutputStream sOut = this.socket.getOutputStream();
      in = new DataInputStream(this.socket.getInputStream());
      // Output is buffered, so flushOutput flushes after each message.
      out = new DataOutputStream(new BufferedOutputStream(sOut));

      if (this.handshake()) {
        Message m;
        // Reads until handleDisconnect sets disconnected or a read throws.
        while ((!disconnected) && (in != null)) {
          m = new Message(in);

          if (site != null)
            site.incrementMessageCount();

          this.dispatchMessage(m);
        }
      }
    } catch (InterruptedIOException inte) {
      Message m = new Message(66817, 1);
      if (site != null)
        m.setInt(0, 0, site.defaultIdleTimeout);
      try {
        this.sendMessage(m);
      } catch (IOException e) {
      }
    } catch (IOException io) {

    } catch (Exception e) {

      if (site != null)
        site.logError(e);

    } finally {
      // Guarantees the user is removed and the departure broadcast however the loop ended, unless
      // a 65794 message already did it.
      if (!disconnected) {
        try {
          this.handleDisconnect(null);
        } catch (Exception e) {
          if (site != null)
            site.logError(e);
        }
      }
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Routes by message type; unknown types are silently ignored. Three chat types share
   * handleChatMessage, and 50400768 to 50400770 are only relayed.
   */
  private final void dispatchMessage(Message m) throws IOException {
    switch (m.getType()) {
      case 65793:
        handleLogin(m);
        break;
      case 65794:
        handleDisconnect(m);
        break;
      case 65796:
        handleSendKeys(m);
        break;
      case 65797:
        handleSetTopic2(m);
        break;
      case 65798:
        handleSendSettings(m);
        break;
      case 65799:
        handleSendSerial(m);
        break;
      case 65800:
        handleDeprecatedSerial2(m);
        break;
      case 66049:
        handleRoomChange(m);
        break;
      case 66305:
        handleChatMessage(m);
        break;
      case 66306:
        handlePost(m);
        break;
      case 66307:
        handleBroadcast(m);
        break;
      case 66308:
        handleChatMessage(m);
        break;
      case 66309:
        handleChatMessage(m);
        break;
      case 66561:
        handleServerRequest(m);
        break;
      case 66816:
        handleKick(m);
        break;
      case 67073:
        relayOnly(m);
        break;
      case 67074:
        handleProfileRequest(m);
        break;
      case 67329:
        handleBannerUpdate(m);
        break;
      case 67330:
        handleRoomUpdate(m);
        break;
      case 67331:
        handleIconUpdate(m);
        break;
      case 67332:
        handleDigiPostUpdate(m);
        break;
      case 67333:
        handleChatWatchUpdate(m);
        break;
      case 67334:
        handleUserUpdate(m);
        break;
      case 67335:
        handleAccountUpdate(m);
        break;
      case 67337:
        handleSiteUpdate(m);
        break;
      case 67338:
        handleKeyUpdate(m);
        break;
      case 67339:
        handleBannedUpdate(m);
        break;
      case 67341:
        handleThemeUpdate(m);
        break;
      case 67840:
        handleSaveSettings(m);
        break;
      case 67843:
        handleSiteSettingsUpdate(m);
        break;
      case 68096:
        handleChangePassword(m);
        break;
      case 16844556:
        handleHostUpdate(m);
        break;
      case 33620233:
        handleCommanderLogin(m);
        break;
      case 33620234:
        handleUpdaterLogin(m);
        break;
      case 33621774:
        handleBuddyRequest(m);
        break;
      case 33621775:
        handleEmoticonUpdate(m);
        break;
      case 33622276:
        handleRestartSite(m);
        break;
      case 33622529:
        handleServerPassword(m);
        break;
      case 50400768:
      case 50400769:
      case 50400770:
        handleRelayAll(m);
        break;
      case 50400771:
        handleSessionEnd(m);
        break;
      default:
        break;
    }
  }

  /**
   * Queues the message and writes it directly when no other thread is writing. If another thread
   * is, the call returns at once with the message still queued, and that thread writes it, so a
   * return does not mean the message has been sent.
   */
  public void sendMessage(Message m) throws IOException {
    if (m == null) {
      throw new NullPointerException("Connection: sendMessage called with a null Message.");
    }

    // one thread writes at a time; the one writing also sends what others queue meanwhile
    synchronized (outQueue) {
      if (!open) throw new IOException("Connection closed.");
      outQueue.addElement(m);
      if (sending) return;
      sending = true;
    }

    flushOutput();
  }

  /**
   * Takes one message at a time from the head of the queue under the lock and writes it outside
   * the lock, so other threads can keep queueing. It stops when the queue is empty, clearing
   * sending at the same time.
   */
  private final void flushOutput() throws IOException {
    try {
      while (true) {
        Message m;
        synchronized (outQueue) {
          if (outQueue.size() == 0) {
            sending = false;
            return;
          }
          m = (Message)outQueue.elementAt(0);
          outQueue.removeElementAt(0);
        }

        if (closeRequested) {
          out.close();
          out.writeInt(0);
        }

        m.writeTo(out);
        out.flush();
        // Kick (66816) and session-end (50400771) messages mark this connection closing once they
        // have been written to it.
        if ((m.getType() == 66816) || (m.getType() == 50400771))
          this.markClosing();

        if (site != null)
          site.incrementSentCount();
      }
    } catch (IOException e) {
      // After any failure the connection is marked not open and queued messages are dropped, so
      // later sendMessage calls throw.
      synchronized (outQueue) {
        open = false;
        if (outQueue.size() > 0) {
          outQueue.removeAllElements();
        }
      }
      throw e;
    } catch (Throwable t) {
      synchronized (outQueue) {
        open = false;
        if (outQueue.size() > 0)
          outQueue.removeAllElements();
      }
      t.printStackTrace();
      // Non-IO failures are reported to callers as IOException, so they need to handle only one
      // exception type.
      throw new IOException("Transform: " + t.getMessage());
    }
  }


}
