/*
 * Keeps the live state of one chat site (connected users, rooms, accounts, banners, icons,
 * emoticons, rotating posts, watches, bans, allowed hosts and themes) in keyed lists, and applies
 * changes to them from typed Message packets. handlePacket sends each packet type to a handler
 * that walks the rows, inserting, renaming or removing items, with row flag 63 meaning removal.
 * The build methods turn each list back into a packet of the same type, so saveSettings writes
 * packets that loadSettings later replays through handlePacket. Each list access is bracketed by
 * setModified and touch, and read passes also synchronize on the list. init creates folders, the
 * outgoing writer and the log, loads themes and settings, then starts run, which every ten seconds
 * does timed broadcasts, expires idle overflow rooms, rotates posts and forwards queued requests
 * over HTTP.
 */
package com.lanvitec.digichat.server;

import com.lanvitec.digichat.common.Account;
import com.lanvitec.digichat.common.AllowedHost;
import com.lanvitec.digichat.common.Banner;
import com.lanvitec.digichat.common.BannedUser;
import com.lanvitec.digichat.common.BaseItem;
import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.common.BoardSettings;
import com.lanvitec.digichat.common.ChatWatch;
import com.lanvitec.digichat.common.CountedEntry;
import com.lanvitec.digichat.common.DigiPost;
import com.lanvitec.digichat.common.Emoticon;
import com.lanvitec.digichat.common.IconItem;
import com.lanvitec.digichat.common.LicenseFeature;
import com.lanvitec.digichat.common.SettingsFile;
import com.lanvitec.digichat.common.Theme;
import com.lanvitec.digichat.common.Version;
import com.lanvitec.digichat.exceptions.Audit;
import com.lanvitec.digichat.network.Message;
import com.lanvitec.digichat.util.CircularQueue;
import com.lanvitec.digichat.util.FileCopier;
import com.lanvitec.digichat.util.KeyedVector;
import com.lanvitec.digichat.util.StringFormatter;
import com.jalnenex.util.Translator;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The counters used here (loginCount, peakUserCount, lastActivityTime, messageCount, sentCount)
 * and boardType come from BoardSettings. Runnable is for the housekeeping thread that init starts.
 * Until init has run, packetSender, logWriter, shuffledDigiPosts and the folder fields are still
 * null.
 */
public class ChatSite extends BoardSettings implements Runnable {

	/**
	 * Holds ClientConnection objects keyed by the id that addUser assigns. Some methods read the
	 * same entries as LicenseFeature to get the room, icon and address fields.
	 */
	protected KeyedVector userList;
	protected KeyedVector iconList;
	protected KeyedVector emoticonList;
	/**
	 * Holds ChatRoom objects. Some passes read them as CountedEntry for counts and flags. Flag 58
	 * marks overflow rooms made by createUniqueRoom, and flag 62 marks the room findDefaultRoomId
	 * picks.
	 */
	protected KeyedVector roomList;
	protected KeyedVector bannerList;
	protected KeyedVector digiPostList;
	/**
	 * Accounts keyed by id. Id 2 serves as the guest account in findAccount and
	 * handleSiteSettingsUpdate. canDeliver looks up a connection's account by using its access
	 * level as the key.
	 */
	protected KeyedVector accountList;
	protected KeyedVector chatWatchList;
	protected KeyedVector bannedList;
	protected KeyedVector hostList;
	protected KeyedVector themeList;
	/**
	 * Order in which sendNextDigiPost hands out posts. It is rebuilt by shuffleDigiPosts and
	 * created in init, not in the constructor.
	 */
	private Vector shuffledDigiPosts;
	/**
	 * Position in shuffledDigiPosts of the next post to send. shuffleDigiPosts sets it back to 0,
	 * and sendNextDigiPost wraps it to 0 once it passes the end.
	 */
	private int digiPostIndex = 0;
	protected long siteFlags;
	protected long bannerListFlags;
	/**
	 * Header flags of the post list. The low 31 bits give the rotation interval, so the starting
	 * value 0xa5 (165) matches the 165000 ms default in broadcastIntervalMs. Bit 32 turns the
	 * count into minutes and bit 62 turns on shuffling.
	 */
	protected long digiPostFlags = 0xa5L;
	protected long chatWatchListFlags;
	/**
	 * Starts at 0, so on the first pass of run the interval test is already met and a post goes
	 * out at once if there are users and posts.
	 */
	private long lastBroadcastTime = 0L;
	/**
	 * Time of the last expireEmptyRooms pass. run compares it with a 150000 ms spacing.
	 */
	private long lastRoomCheckTime = 0L;
	/**
	 * Milliseconds between rotating posts, computed in handleDigiPostUpdate and never below 10000.
	 */
	private long broadcastIntervalMs = 165000L;
	protected File dataDir;
	protected File webDir;
	protected File transcriptDir;
	protected File themesDir;
	/**
	 * Outgoing queue that every broadcast goes through. It is created in init and stopped in
	 * close.
	 */
	private ChatWriter packetSender;
	protected Thread thread;
	/**
	 * Daily log file writer, set by init. logMessage does nothing while it is null.
	 */
	protected LogWriter logWriter;
	protected ChatServer server;
	/**
	 * Home address sent as string column 0 of the site settings packet. It is replaced whenever
	 * handleSiteSettingsUpdate runs.
	 */
	private String homeUrl = "http://www.vendor-chat.example";
	/**
	 * Target of forwarded requests. While it is null or empty, queueRequest drops requests and run
	 * sends nothing.
	 */
	private String requestUrl;
	/**
	 * Set to true by addUser and removeUser whenever the user list changes.
	 */
	protected boolean dirty = false;
	/**
	 * Set only by close, and it ends the loop in run after its current pass.
	 */
	private boolean stopped = false;
	/**
	 * Makes init do its work only on the first call.
	 */
	private boolean initialized = false;
	/**
	 * This field and the five below are filled from integer columns 0 to 5 of the site settings
	 * packet and written back in the same order by buildSiteSettingsPacket.
	 */
	public int defaultIdleTimeout = 0;
	public int chatterLimit = 7;
	public int botLimit = 2;
	public int lockLevel = 0;
	public int fontLimit = 0;
	public int displayMode = 0;
    /**
     * Static, so it is shared by every site in the process. init holds it while copying the
     * template folder, so only one site copies at a time.
     */
    private static final Object lock = new Object();
    private static final Random random = new Random();
    /**
     * Filled by queueRequest from packet handling, and drained by the run thread one request per
     * pass. Both sides synchronize on it.
     */
    private CircularQueue pendingRequests = new CircularQueue();
    /**
     * Packets broadcast since the current day began, kept only when Version.keepHistory is set.
     */
    public Vector messageLog = new Vector();
    /**
     * Day of year of the entries in messageLog. It starts at -1, so the first recorded packet
     * always begins a new day.
     */
    public int currentDay = -1;
    /**
     * Profile and settings store that the account, watch and emoticon handlers update when
     * ChatServer.digiPostsEnabled is on and site flag 56 is set.
     */
    public SiteDatabase settings = new SiteDatabase();
    /**
     * Counter behind the two-byte sequence stamped in canDeliver. It wraps to 0 after 16120.
     */
    private int nextSequence = 0;

    /**
     * Registers a new connection. It counts the login, gives the connection the id that addKeyed
     * returns and raises the peak count if needed. The write opens with setModified(true) and
     * closes with touch in finally, as every list change in this class does, so touch still runs
     * if addKeyed throws.
     */
    public void addUser(ClientConnection clientconnection)
    {
        lastActivityTime = System.currentTimeMillis();
        userList.setModified(true);
        try
        {
            loginCount++;
            dirty = true;
            // The connection's id must be the list key, because later lookups such as canDeliver
            // and handleUserUpdate find users through userList.getByKey.
            clientconnection.setId(userList.addKeyed(clientconnection));
            // Example: with a peak of 12, a 13th connected user makes the peak 13, and leaving
            // users never lowers it.
            int users = userList.size();
            if(users > peakUserCount)
                peakUserCount = users;
        }
        finally
        {
            userList.touch();
        }
    }

    // Removes generated rooms that are empty and have been idle for five minutes.
    private final void expireEmptyRooms()
    {
        // Room ids are collected while holding the lock, and the removal packet is built after the
        // lock is released, so handleRoomUpdate and broadcast run without holding roomList.
        int roomIds[] = null;
        int count = 0;
        roomList.setModified(false);
        try
        {
            synchronized(roomList)
            {
                int rooms = roomList.size();
                long now = System.currentTimeMillis();
                roomIds = new int[rooms];
                for(int j = 0; j < rooms; j++)
                {
                    CountedEntry room = (CountedEntry)roomList.valueAt(j);
                    // A room is removed only if all four tests hold: at least 300000 ms (five
                    // minutes) since its last activity, no users, flag 58 set (a generated
                    // overflow room) and flag 62 clear (not the default room). Example: an
                    // overflow room emptied six minutes ago qualifies, while the same room with
                    // one user does not.
                    if(now - room.lastActivityTime >= 300000L && room.userCount == 0 && room.hasFlag(58) && !room.hasFlag(62))
                        roomIds[count++] = room.getId();
                }

            }
        }
        finally
        {
            roomList.touch();
        }
        if(roomIds != null && count > 0)
        {
            // One removal packet carries every expired room, one row each with flag 63. The same
            // packet updates this site's list through handleRoomUpdate and is then broadcast so
            // clients drop the same rooms.
            Message message = new Message(67330, count);
            // Recipient -1 with room -1 is the everyone-everywhere case in canDeliver.
            message.recipient = -1;
            message.roomId = -1;
            for(int k = 0; k < count; k++)
            {
                message.setInt(k, 0, roomIds[k]);
                message.raiseFlag(k, 63);
            }

            handleRoomUpdate(message);
            broadcast(message);
        }
    }

    /**
     * Shutdown order: log the closure, remove the log writer from the server stats, set stopped so
     * run ends, stop the writer, then disconnect every user.
     */
    protected void close()
    {
        logMessage(Translator.translate("Site closed."));
        server.sessionStats.remove(logWriter);
        stopped = true;
        thread = null;
        packetSender.stop();
        ClientConnection clientconnection;
        // Each pass takes element 0 and removeUser takes it out of the list, so the loop works
        // through the list until it is empty.
        for(; !userList.isEmpty(); removeUser(clientconnection))
        {
            clientconnection = (ClientConnection)userList.valueAt(0);
            clientconnection.disconnect();
        }

    }

    /**
     * Sends an update packet to its handler by packet type. Unknown types are ignored.
     * loadSettings and loadThemeFile use the same entry to replay stored packets.
     */
    public void handlePacket(Message message)
    {
        switch(message.getType())
        {
        case 67329:
            handleBannerUpdate(message);
            break;

        case 67330:
            handleRoomUpdate(message);
            break;

        case 67331:
            handleIconUpdate(message);
            break;

        case 67332:
            handleDigiPostUpdate(message);
            break;

        case 67333:
            handleChatWatchUpdate(message);
            break;

        case 67334:
            handleUserUpdate(message);
            break;

        case 67335:
            handleAccountUpdate(message);
            break;

        // handleReserved has an empty body, so this type is accepted and discarded.
        case 67338:
            handleReserved(message);
            break;

        case 67339:
            handleBannedUpdate(message);
            break;

        case 67341:
            handleThemeUpdate(message);
            break;

        case 67843:
            handleSiteSettingsUpdate(message);
            break;

        case 16844556:
            handleHostUpdate(message);
            break;

        // This type is not applied to any list. It is queued for run to forward to requestUrl, and
        // it is dropped when no URL is set.
        case 33621774:
            queueRequest(message);
            break;

        case 33621775:
            handleEmoticonUpdate(message);
            break;

        default:
            break;
        }
    }

    /**
     * Finds a room with space for a newcomer. An overflow room is first replaced by its parent.
     * The parent is returned if it has space, otherwise the first overflow room of that parent
     * with space or with no limit (capacity 0 or below). If none fits, a new overflow room is
     * created and broadcast.
     */
    protected ChatRoom resolveRoom(ChatRoom chatroom)
    {
        // -999 means no parent, so only overflow rooms are swapped for their parent. Example:
        // asking for "Lobby 2" with parentId 5 starts the search from room 5.
        if(chatroom.parentId != -999)
            chatroom = (ChatRoom)roomList.getByKey(chatroom.parentId);
        if(chatroom.userCount < chatroom.capacity)
            return chatroom;
        // Example: "Lobby" is full at 20 of 20, and "Lobby 2" (parentId = Lobby's id) has 3 of 20,
        // so "Lobby 2" is returned.
        int groupId = chatroom.getId();
        for(int j = 0; j < roomList.size(); j++)
        {
            ChatRoom overflowRoom = (ChatRoom)roomList.valueAt(j);
            if(overflowRoom.parentId == groupId && (overflowRoom.userCount < overflowRoom.capacity || overflowRoom.capacity <= 0))
                return overflowRoom;
        }

        // every room of this group is full, so open another one
        chatroom = createUniqueRoom(chatroom);
        // createUniqueRoom set the copy's id to -999, so addKeyed must give it a real id before
        // getId is read into the packet.
        roomList.addKeyed(chatroom);
        // The packet carries the new room's fields so that handleRoomUpdate, called next, finds
        // the room by id and copies these columns back onto it. The room's stored fields therefore
        // end up exactly as written here.
        Message message = new Message(67330, 1);
        message.setString(0, 0, chatroom.getName());
        message.setString(0, 1, chatroom.welcomeMessage);
        message.setString(0, 2, chatroom.description);
        message.setInt(0, 0, chatroom.getId());
        message.setInt(0, 1, chatroom.parentId);
        message.setInt(0, 2, chatroom.mode);
        message.setInt(0, 3, chatroom.capacity);
        message.setBinary(0, 0, null);
        message.setFlags(0, chatroom.getFlags());
        message.recipient = -1;
        message.roomId = -1;
        handleRoomUpdate(message);
        broadcast(message);
        return chatroom;
    }

    /**
     * Finds the account for a login name, matching names without regard to case. This site's
     * accounts are searched first, then the root site's, then the guest account with id 2 is the
     * fallback. If a matching account has a password, a different password throws Audit at once
     * and the search stops. A matching account with no password is returned only for a null
     * password, otherwise the search moves on. Returns null only when no named match succeeds and
     * there is no guest account.
     */
    public Account findAccount(String name, BinaryData password)
        throws Audit
    {
        accountList.setModified(false);
        try
        {
            synchronized(accountList)
            {
                for(int i = 0; i < accountList.size(); i++)
                {
                    Account account = (Account)accountList.valueAt(i);
                    if(account.getName().equalsIgnoreCase(name))
                        if(account.password != null)
                        {
                            if(account.password.equals(password))
                                return account;
                            throw new Audit();
                        } else
                        if(password == null)
                            return account;
                }

            }
        }
        finally
        {
            accountList.touch();
        }
        // The root site's list is read under its own lock, so root accounts such as the admin
        // account can also log in to this site.
        server.rootSite.accountList.setModified(false);
        try
        {
            synchronized(server.rootSite.accountList)
            {
                for(int j = 0; j < server.rootSite.accountList.size(); j++)
                {
                    Account account1 = (Account)server.rootSite.accountList.valueAt(j);
                    if(account1.getName().equalsIgnoreCase(name))
                        if(account1.password != null)
                        {
                            if(account1.password.equals(password))
                                return account1;
                            throw new Audit();
                        } else
                        if(password == null)
                            return account1;
                }

            }
        }
        finally
        {
            server.rootSite.accountList.touch();
        }
        // Example: name "bob" appears in neither list and the password is null. If the guest has
        // no password the guest is returned, and if the guest has one Audit is thrown.
        // handleUserUpdate calls this method with a null password, so this rule also decides which
        // new names it refuses.
        Account guest = (Account)accountList.getByKey(2);
        if(guest == null)
            return null;
        if(guest.password == null)
        {
            if(password == null)
                return guest;
        } else
        if(guest.password.equals(password))
            return guest;
        throw new Audit();
    }

    /**
     * Returns the password of the root site's account with id 0 as a string, or a fixed default
     * string when the root site has no such account.
     */
    public String getAdminPassword()
    {
        server.rootSite.accountList.setModified(false);
        try
        {
            synchronized(server.rootSite.accountList)
            {
                for(int i = 0; i < server.rootSite.accountList.size(); i++)
                {
                    Account account = (Account)server.rootSite.accountList.valueAt(i);
                    if(account.getId() == 0)
                        return account.password.toString();
                }

            }
        }
        finally
        {
            server.rootSite.accountList.touch();
        }
        return "DigiChat";
    }

    /**
     * Serializes accounts one row each: id in int column 0, name in string column 0, password in
     * binary column 0, plus flags, in list order. handleAccountUpdate reads the same columns,
     * which is why saveSettings can store this packet and loadSettings can replay it.
     */
    public Message buildAccountListPacket()
    {
        accountList.setModified(false);
        try
        {
            synchronized(accountList)
            {
                int rows = accountList.size();
                Message message = new Message(67335, rows);
                for(int j = 0; j < rows; j++)
                {
                    Account account = (Account)accountList.valueAt(j);
                    message.setInt(j, 0, account.getId());
                    message.setString(j, 0, account.getName());
                    message.setBinary(j, 0, account.password);
                    message.setFlags(j, account.getFlags());
                }

                // Returning inside the try still runs the finally, so touch follows the read even
                // on this early return.
                return message;
            }
        }
        finally
        {
            accountList.touch();
        }
    }

    /**
     * Same row layout as the other simple lists: id, name and flags. handleBannedUpdate reads
     * these columns back.
     */
    public Message buildBannedListPacket()
    {
        bannedList.setModified(false);
        try
        {
            synchronized(bannedList)
            {
                int rows = bannedList.size();
                Message message = new Message(67339, rows);
                for(int j = 0; j < rows; j++)
                {
                    BannedUser banneduser = (BannedUser)bannedList.valueAt(j);
                    message.setInt(j, 0, banneduser.getId());
                    message.setString(j, 0, banneduser.getName());
                    message.setFlags(j, banneduser.getFlags());
                }

                return message;
            }
        }
        finally
        {
            bannedList.touch();
        }
    }

    /**
     * Rows of id, name and flags for allowed hosts, read back by handleHostUpdate under the same
     * packet type.
     */
    public Message buildHostListPacket()
    {
        hostList.setModified(false);
        try
        {
            synchronized(hostList)
            {
                int rows = hostList.size();
                Message message = new Message(16844556, rows);
                for(int j = 0; j < rows; j++)
                {
                    BaseItem host = (AllowedHost)hostList.valueAt(j);
                    message.setInt(j, 0, host.getId());
                    message.setString(j, 0, host.getName());
                    message.setFlags(j, host.getFlags());
                }

                return message;
            }
        }
        finally
        {
            hostList.touch();
        }
    }

    /**
     * The header row (-1) carries bannerListFlags, which handleBannerUpdate stores from incoming
     * header flags, so the header round-trips. Int columns are id, room and priority, and string
     * columns are name, link, image file and alternate text.
     */
    public Message buildBannerListPacket()
    {
        bannerList.setModified(false);
        try
        {
            synchronized(bannerList)
            {
                int rows = bannerList.size();
                Message message = new Message(67329, rows);
                message.setFlags(-1, bannerListFlags);
                for(int j = 0; j < rows; j++)
                {
                    Banner banner = (Banner)bannerList.valueAt(j);
                    message.setInt(j, 0, banner.getId());
                    message.setInt(j, 1, banner.roomId);
                    message.setInt(j, 2, banner.priority);
                    message.setString(j, 0, banner.getName());
                    message.setString(j, 1, banner.url);
                    message.setString(j, 2, banner.imageFile);
                    message.setString(j, 3, banner.altText);
                    message.setFlags(j, banner.getFlags());
                }

                return message;
            }
        }
        finally
        {
            bannerList.touch();
        }
    }

    /**
     * Counts connected users whose flag 22 is set. Example: five users of whom two carry flag 22
     * gives 2.
     */
    public int countVisibleUsers()
    {
        int count = 0;
        userList.setModified(false);
        try
        {
            synchronized(userList)
            {
                int users = userList.size();
                for(int j = 0; j < users; j++)
                    if(((LicenseFeature)userList.valueAt(j)).hasFlag(22))
                        count++;

                return count;
            }
        }
        finally
        {
            userList.touch();
        }
    }

    /**
     * The header carries chatWatchListFlags. The root site (id 0) also raises header bit 59 on the
     * copy it sends, which leaves the stored flags unchanged.
     */
    public Message buildChatWatchPacket()
    {
        chatWatchList.setModified(false);
        try
        {
            synchronized(chatWatchList)
            {
                int rows = chatWatchList.size();
                Message message = new Message(67333, rows);
                message.setFlags(-1, chatWatchListFlags);
                if(getId() == 0)
                    message.raiseFlag(-1, 59);
                for(int j = 0; j < rows; j++)
                {
                    ChatWatch chatwatch = (ChatWatch)chatWatchList.valueAt(j);
                    message.setInt(j, 0, chatwatch.getId());
                    message.setString(j, 0, chatwatch.getName());
                    message.setString(j, 1, chatwatch.value);
                    message.setFlags(j, chatwatch.getFlags());
                }

                return message;
            }
        }
        finally
        {
            chatWatchList.touch();
        }
    }

    /**
     * The header carries digiPostFlags, so the interval and shuffle bits survive a save and
     * reload, because handleDigiPostUpdate recomputes broadcastIntervalMs from them.
     */
    public Message buildDigiPostListPacket()
    {
        digiPostList.setModified(false);
        try
        {
            synchronized(digiPostList)
            {
                int rows = digiPostList.size();
                Message message = new Message(67332, rows);
                message.setFlags(-1, digiPostFlags);
                for(int j = 0; j < rows; j++)
                {
                    DigiPost digipost = (DigiPost)digiPostList.valueAt(j);
                    message.setInt(j, 0, digipost.getId());
                    message.setInt(j, 1, digipost.roomId);
                    message.setInt(j, 2, digipost.style);
                    message.setString(j, 0, digipost.getName());
                    message.setString(j, 1, digipost.text);
                    message.setFlags(j, digipost.getFlags());
                }

                return message;
            }
        }
        finally
        {
            digiPostList.touch();
        }
    }

    /**
     * Emoticon rows carry id, name and image file but no flags column. handleEmoticonUpdate
     * nevertheless reads row flags and treats bit 63 as removal.
     */
    public Message buildEmoticonListPacket()
    {
        emoticonList.setModified(false);
        try
        {
            synchronized(emoticonList)
            {
                int rows = emoticonList.size();
                Message message = new Message(33621775, rows);
                for(int j = 0; j < rows; j++)
                {
                    Emoticon emoticon = (Emoticon)emoticonList.valueAt(j);
                    message.setInt(j, 0, emoticon.getId());
                    message.setString(j, 0, emoticon.getName());
                    message.setString(j, 1, emoticon.imageFile);
                }

                return message;
            }
        }
        finally
        {
            emoticonList.touch();
        }
    }

    /**
     * Icon rows carry id, name and flags, where the name is the image file name that loadSettings
     * seeds from the userIcons folder.
     */
    public Message buildIconListPacket()
    {
        iconList.setModified(false);
        try
        {
            synchronized(iconList)
            {
                int rows = iconList.size();
                Message message = new Message(67331, rows);
                for(int j = 0; j < rows; j++)
                {
                    BaseItem icon = (IconItem)iconList.valueAt(j);
                    message.setInt(j, 0, icon.getId());
                    message.setString(j, 0, icon.getName());
                    message.setFlags(j, icon.getFlags());
                }

                return message;
            }
        }
        finally
        {
            iconList.touch();
        }
    }

    /**
     * Returns the names in dir that end in .gif or .jpg, matched without regard to case, in the
     * order dir.list gave them. Matches are packed to the front of the same array and then copied
     * out. Returns null when the folder cannot be listed or nothing matches, so callers test for
     * null. Example: [a.GIF, b.txt, c.jpg] gives [a.GIF, c.jpg].
     */
    public String[] listImageFiles(File dir)
    {
        String names[] = dir.list();
        int count = 0;
        if(names != null)
        {
            for(int i = 0; i < names.length; i++)
            {
                String lowerName = names[i].toLowerCase();
                if(lowerName.endsWith(".gif") || lowerName.endsWith(".jpg"))
                    names[count++] = names[i];
            }

            if(count > 0)
            {
                String images[] = new String[count];
                System.arraycopy(names, 0, images, 0, count);
                return images;
            } else
            {
                return null;
            }
        } else
        {
            return null;
        }
    }

    /**
     * Keyed lookup without the synchronized block the list passes use. Returns null for an unknown
     * id.
     */
    public ChatRoom getRoom(int id)
    {
        roomList.setModified(false);
        ChatRoom chatroom = (ChatRoom)roomList.getByKey(id);
        roomList.touch();
        return chatroom;
    }

    /**
     * Serializes rooms with ids, parent, mode, capacity, live user count, texts, password and
     * flags. With includeGenerated false, rooms with flag 58 (overflow copies) are left out, which
     * is how saveSettings avoids storing them. Rows are counted first because a Message is created
     * with a fixed row count.
     */
    public Message buildRoomListPacket(boolean includeGenerated)
    {
        roomList.setModified(false);
        try
        {
            synchronized(roomList)
            {
                int rooms = roomList.size();
                int rows = rooms;
                if(!includeGenerated)
                {
                    int visible = 0;
                    for(int i1 = 0; i1 < rooms; i1++)
                        if(!((CountedEntry)roomList.valueAt(i1)).hasFlag(58))
                            visible++;

                    rows = visible;
                }
                Message message = new Message(67330, rows);
                int row = 0;
                for(int k1 = 0; k1 < rooms; k1++)
                {
                    CountedEntry countedentry = (CountedEntry)roomList.valueAt(k1);
                    // This test must match the counting loop above, or rows would be left empty or
                    // written past the count.
                    if(includeGenerated || !countedentry.hasFlag(58))
                    {
                        message.setInt(row, 0, countedentry.getId());
                        message.setInt(row, 1, countedentry.parentId);
                        message.setInt(row, 2, countedentry.mode);
                        message.setInt(row, 3, countedentry.capacity);
                        message.setInt(row, 4, countedentry.userCount);
                        message.setString(row, 0, countedentry.getName());
                        message.setString(row, 1, countedentry.welcomeMessage);
                        message.setString(row, 2, countedentry.description);
                        message.setBinary(row, 0, countedentry.password);
                        message.setFlags(row, countedentry.getFlags());
                        row++;
                    }
                }

                return message;
            }
        }
        finally
        {
            roomList.touch();
        }
    }

    /**
     * Picks the last room with flag 62 in list order, generated rooms included. If none has it,
     * the first room's id is used. Example: rooms 3 and 8 both flagged gives 8.
     */
    public int findDefaultRoomId()
    {
        int roomId = -999;
        Message message = buildRoomListPacket(true);
        for(int j = 0; j < message.getRowCount(); j++)
        {
            int id = message.getInt(j, 0);
            if(message.hasFlag(j, 62))
                roomId = id;
        }

        if(roomId == -999)
            roomId = message.getInt(0, 0);
        return roomId;
    }

    /**
     * Rooms with flag 62 plus the single room given by id, in list order. Example: if only room 1
     * has flag 62, asking for room 4 returns rows for 1 and 4.
     */
    public Message buildRoomListFiltered(int roomId)
    {
        roomList.setModified(false);
        try
        {
            synchronized(roomList)
            {
                int rows = 0;
                int rooms = roomList.size();
                for(int i1 = 0; i1 < rooms; i1++)
                {
                    CountedEntry candidate = (CountedEntry)roomList.valueAt(i1);
                    if(candidate.hasFlag(62) || candidate.getId() == roomId)
                        rows++;
                }

                Message message = new Message(67330, rows);
                int row = 0;
                for(int k1 = 0; k1 < rooms; k1++)
                {
                    CountedEntry countedentry = (CountedEntry)roomList.valueAt(k1);
                    if(countedentry.hasFlag(62) || countedentry.getId() == roomId)
                    {
                        message.setInt(row, 0, countedentry.getId());
                        message.setInt(row, 1, countedentry.parentId);
                        message.setInt(row, 2, countedentry.mode);
                        message.setInt(row, 3, countedentry.capacity);
                        message.setInt(row, 4, countedentry.userCount);
                        message.setString(row, 0, countedentry.getName());
                        message.setString(row, 1, countedentry.welcomeMessage);
                        message.setString(row, 2, countedentry.description);
                        message.setBinary(row, 0, countedentry.password);
                        message.setFlags(row, countedentry.getFlags());
                        row++;
                    }
                }

                return message;
            }
        }
        finally
        {
            roomList.touch();
        }
    }

    /**
     * Users in the given room, plus users anywhere whose flag 2 is clear. A user with flag 2 is
     * therefore listed only to their own room.
     */
    public Message buildVisibleUserList(int roomId)
    {
        userList.setModified(false);
        try
        {
            synchronized(userList)
            {
                int rows = 0;
                int users = userList.size();
                for(int k1 = 0; k1 < users; k1++)
                {
                    LicenseFeature candidate = (LicenseFeature)userList.valueAt(k1);
                    if(candidate.roomId == roomId || !candidate.hasFlag(2))
                        rows++;
                }

                Message message = new Message(67334, rows);
                int row = 0;
                for(int l1 = 0; l1 < users; l1++)
                {
                    LicenseFeature licensefeature = (LicenseFeature)userList.valueAt(l1);
                    if(licensefeature.roomId == roomId || !licensefeature.hasFlag(2))
                    {
                        message.setInt(row, 0, licensefeature.getId());
                        message.setInt(row, 1, licensefeature.iconId);
                        message.setInt(row, 2, licensefeature.roomId);
                        message.setString(row, 0, licensefeature.getName());
                        message.setString(row, 1, licensefeature.ipAddress);
                        message.setString(row, 2, licensefeature.hostName);
                        message.setFlags(row, licensefeature.getFlags());
                        row++;
                    }
                }

                return message;
            }
        }
        finally
        {
            userList.touch();
        }
    }

    /**
     * Leaves out connections with access level 2, the guest account key, except the connection
     * whose id is userId, so a guest still sees itself.
     */
    public Message buildUserListFiltered(int userId)
    {
        userList.setModified(false);
        try
        {
            synchronized(userList)
            {
                int rows = 0;
                int users = userList.size();
                for(int k1 = 0; k1 < users; k1++)
                {
                    ClientConnection candidate = (ClientConnection)userList.valueAt(k1);
                    if(candidate.getAccessLevel() != 2 || candidate.getId() == userId)
                        rows++;
                }

                Message message = new Message(67334, rows);
                int row = 0;
                for(int l1 = 0; l1 < users; l1++)
                {
                    ClientConnection clientconnection = (ClientConnection)userList.valueAt(l1);
                    if(clientconnection.getAccessLevel() != 2 || clientconnection.getId() == userId)
                    {
                        message.setInt(row, 0, clientconnection.getId());
                        message.setInt(row, 1, clientconnection.iconId);
                        message.setInt(row, 2, clientconnection.roomId);
                        message.setString(row, 0, clientconnection.getName());
                        message.setString(row, 1, clientconnection.ipAddress);
                        message.setString(row, 2, clientconnection.hostName);
                        message.setFlags(row, clientconnection.getFlags());
                        row++;
                    }
                }

                return message;
            }
        }
        finally
        {
            userList.touch();
        }
    }

    /**
     * One-row site summary: id and boardType in int columns, name in string column 0, and the site
     * flags.
     */
    public Message buildSiteInfoPacket()
    {
        Message message = new Message(67337, 1);
        message.setInt(0, 0, getId());
        message.setInt(0, 1, super.boardType);
        message.setString(0, 0, getName());
        message.setFlags(0, getFlags());
        return message;
    }

    /**
     * Column layout must match handleSiteSettingsUpdate, which reads the same indexes back.
     * saveSettings writes this packet first, so a reload restores these values before any account
     * is created.
     */
    public Message buildSiteSettingsPacket()
    {
        Message message = new Message(67843, 1);
        message.setString(0, 0, homeUrl);
        message.setString(0, 1, requestUrl);
        message.setFlags(0, siteFlags);
        message.setInt(0, 0, defaultIdleTimeout);
        message.setInt(0, 1, chatterLimit);
        message.setInt(0, 2, botLimit);
        message.setInt(0, 3, lockLevel);
        message.setInt(0, 4, fontLimit);
        message.setInt(0, 5, displayMode);
        return message;
    }

    /**
     * Int columns 1 to 11 and 15 to 16 are colors as RGB ints, and 12 to 14 are plain settings.
     * Strings are name, label and folder name. handleThemeUpdate turns the ints back into Color
     * objects.
     */
    public Message buildThemesPacket()
    {
        themeList.setModified(false);
        try
        {
            synchronized(themeList)
            {
                int rows = themeList.size();
                Message message = new Message(67341, rows);
                for(int j = 0; j < rows; j++)
                {
                    Theme theme = (Theme)themeList.valueAt(j);
                    message.setFlags(j, theme.getFlags());
                    message.setInt(j, 0, theme.getId());
                    message.setInt(j, 1, theme.color1.getRGB());
                    message.setInt(j, 2, theme.color2.getRGB());
                    message.setInt(j, 3, theme.color3.getRGB());
                    message.setInt(j, 4, theme.color4.getRGB());
                    message.setInt(j, 5, theme.color5.getRGB());
                    message.setInt(j, 6, theme.color6.getRGB());
                    message.setInt(j, 7, theme.color7.getRGB());
                    message.setInt(j, 8, theme.color8.getRGB());
                    message.setInt(j, 9, theme.color9.getRGB());
                    message.setInt(j, 10, theme.color10.getRGB());
                    message.setInt(j, 11, theme.color11.getRGB());
                    message.setInt(j, 12, theme.setting12);
                    message.setInt(j, 13, theme.setting13);
                    message.setInt(j, 14, theme.setting14);
                    message.setInt(j, 15, theme.color15.getRGB());
                    message.setInt(j, 16, theme.color16.getRGB());
                    message.setString(j, 0, theme.getName());
                    message.setString(j, 1, theme.label);
                    message.setString(j, 2, theme.getFolderName());
                    message.setFlags(j, theme.getFlags());
                }

                return message;
            }
        }
        finally
        {
            themeList.touch();
        }
    }

    /**
     * Size read without locking, so it can be stale while another thread changes the list.
     */
    public int getUserCount()
    {
        return userList.size();
    }

    /**
     * Every connected user with id, icon, room, name, address, host name and flags, without the
     * filtering of buildVisibleUserList or buildUserListFiltered.
     */
    public Message buildUserListPacket()
    {
        userList.setModified(false);
        try
        {
            synchronized(userList)
            {
                int rows = userList.size();
                Message message = new Message(67334, rows);
                for(int j = 0; j < rows; j++)
                {
                    LicenseFeature licensefeature = (LicenseFeature)userList.valueAt(j);
                    message.setInt(j, 0, licensefeature.getId());
                    message.setInt(j, 1, licensefeature.iconId);
                    message.setInt(j, 2, licensefeature.roomId);
                    message.setString(j, 0, licensefeature.getName());
                    message.setString(j, 1, licensefeature.ipAddress);
                    message.setString(j, 2, licensefeature.hostName);
                    message.setFlags(j, licensefeature.getFlags());
                }

                return message;
            }
        }
        finally
        {
            userList.touch();
        }
    }

    /**
     * Writes the site name, time and stack trace to standard error. Synchronizing on the site
     * keeps two reports from this site from mixing.
     */
    protected synchronized void logError(Throwable throwable)
    {
        System.err.print(getName());
        System.err.print(": ");
        System.err.println(new Date());
        throwable.printStackTrace();
        System.err.println();
    }

    /**
     * Case-insensitive check against every other connection's name. The given user is skipped, so
     * a change of case only is not a clash. Example: "Ann" renaming to "ANN" is allowed, but
     * another user named "ann" blocks it.
     */
    public boolean isNameTaken(String name, LicenseFeature user)
    {
        userList.setModified(false);
        try
        {
            synchronized(userList)
            {
                for(int i = 0; i < userList.size(); i++)
                {
                    ClientConnection clientconnection = (ClientConnection)userList.valueAt(i);
                    if(user != clientconnection && name.equalsIgnoreCase(clientconnection.getName()))
                        return true;
                }

            }
        }
        finally
        {
            userList.touch();
        }
        return false;
    }

    public void incrementMessageCount()
    {
        ++messageCount;
    }

    public void incrementSentCount()
    {
        ++sentCount;
    }

    /**
     * Applies account rows. Row flag 63 removes the account. Otherwise the account is created or
     * renamed, its password is taken from binary column 0 (except for guest id 2, whose password
     * is never replaced here) and the row flags are applied. When ChatServer.digiPostsEnabled and
     * site flag 56 hold, the change is mirrored into settings and the settings are saved
     * afterwards.
     */
    public void handleAccountUpdate(Message message)
    {
        accountList.setModified(true);
        try
        {
            for(int i = 0; i < message.getRowCount(); i++)
            {
                int id = message.getInt(i, 0);
                Account account = (Account)accountList.getByKey(id);
                if(message.hasFlag(i, 63))
                {
                    accountList.removeKey(id);
                    // The mirror is skipped when the packet header carries bit 56. A removed
                    // account that still has a profile in settings gets its stored flags reset to
                    // the LIMIT flag on zero.
                    if(ChatServer.digiPostsEnabled && Message.isBitSet(getFlags(), 56) && !message.hasFlag(-1, 56) && settings.hasProfile(getId(), message.getString(i, 0)))
                        settings.updateFlags(message.getString(i, 0), settings.setFlag(0L, SiteDatabase.LIMIT), getId());
                } else
                {
                    // Accounts 1 and 0 have their flags forced to fixed values in the packet
                    // itself, before the account reads them. The forced flags are therefore what
                    // gets stored, echoed and saved.
                    if(id == 1)
                        message.setFlags(i, 2590695664122855424L);
                    if(id == 0)
                        message.setFlags(i, 7205759399450640384L);
                    if(account == null)
                    {
                        account = new Account(id, message.getString(i, 0));
                        // put may hand back a different id than requested. Writing it into the row
                        // lets the broadcast copy and the saved file use the assigned id.
                        id = accountList.put(account, id);
                        // Only the guest account follows the site's default idle timeout, and
                        // every other new account gets 0. handleSiteSettingsUpdate keeps the guest
                        // value current later.
                        if(id == 2)
                            account.idleTimeout = defaultIdleTimeout;
                        else
                            account.idleTimeout = 0;
                        message.setInt(i, 0, id);
                        // New accounts without a profile in settings get one, built from the name,
                        // password and translated flags of this row.
                        if(ChatServer.digiPostsEnabled && Message.isBitSet(getFlags(), 56) && !message.hasFlag(-1, 56) && !settings.hasProfile(getId(), message.getString(i, 0)))
                            settings.addProfile(message.getString(i, 0), message.getBinary(i, 0), settings.translateFlags(message.getFlags(i), false), getId());
                    } else
                    {
                        account.setName(message.getString(i, 0));
                    }
                    if(id != 2)
                        account.password = message.getBinary(i, 0);
                    account.setFlags(message.getFlags(i));
                }
            }

        }
        finally
        {
            accountList.touch();
        }
        // Save failures are printed, logged and written to the site log, but not thrown, so the
        // account change itself stays in effect.
        try
        {
            if(ChatServer.digiPostsEnabled && Message.isBitSet(getFlags(), 56))
                saveSettings();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logError(exception);
            logMessage((new StringBuffer()).append(Translator.translate("Error while saving settings: ")).append(SessionStats.lineSeparator).append(exception).toString());
        }
    }

    /**
     * The usual handler shape, which the host, banner, watch, post and theme handlers share: look
     * up each row's id, remove on flag 63, otherwise create through put (writing the assigned id
     * back into the row) or rename, then copy the remaining columns.
     */
    public void handleBannedUpdate(Message message)
    {
        bannedList.setModified(true);
        try
        {
            for(int i = 0; i < message.getRowCount(); i++)
            {
                int id = message.getInt(i, 0);
                BannedUser banneduser = (BannedUser)bannedList.getByKey(id);
                if(message.hasFlag(i, 63))
                {
                    bannedList.removeKey(id);
                } else
                {
                    if(banneduser == null)
                    {
                        banneduser = new BannedUser(id, message.getString(i, 0));
                        id = bannedList.put(banneduser, id);
                        message.setInt(i, 0, id);
                    } else
                    {
                        banneduser.setName(message.getString(i, 0));
                    }
                    banneduser.setFlags(message.getFlags(i));
                }
            }

        }
        finally
        {
            bannedList.touch();
        }
    }

    /**
     * Same shape as handleBannedUpdate, for allowed host entries with only a name and flags.
     */
    protected void handleHostUpdate(Message message)
    {
        hostList.setModified(true);
        try
        {
            for(int i = 0; i < message.getRowCount(); i++)
            {
                int id = message.getInt(i, 0);
                BaseItem host = (AllowedHost)hostList.getByKey(id);
                if(message.hasFlag(i, 63))
                {
                    hostList.removeKey(id);
                } else
                {
                    if(host == null)
                    {
                        host = new AllowedHost(id, message.getString(i, 0));
                        id = hostList.put(host, id);
                        message.setInt(i, 0, id);
                    } else
                    {
                        host.setName(message.getString(i, 0));
                    }
                    host.setFlags(message.getFlags(i));
                }
            }

        }
        finally
        {
            hostList.touch();
        }
    }

    public void handleBannerUpdate(Message message)
    {
        // The header flags are kept apart from the rows so that buildBannerListPacket can send
        // them back in its header.
        bannerListFlags = message.getFlags(-1);
        bannerList.setModified(true);
        try
        {
            for(int i = 0; i < message.getRowCount(); i++)
            {
                int id = message.getInt(i, 0);
                Banner banner = (Banner)bannerList.getByKey(id);
                if(message.hasFlag(i, 63))
                {
                    bannerList.removeKey(id);
                } else
                {
                    if(banner == null)
                    {
                        banner = new Banner(id, message.getString(i, 0));
                        id = bannerList.put(banner, id);
                        message.setInt(i, 0, id);
                    } else
                    {
                        banner.setName(message.getString(i, 0));
                    }
                    banner.roomId = message.getInt(i, 1);
                    banner.priority = message.getInt(i, 2);
                    banner.url = message.getString(i, 1);
                    banner.imageFile = message.getString(i, 2);
                    banner.altText = message.getString(i, 3);
                    banner.setFlags(message.getFlags(i));
                }
            }

        }
        finally
        {
            bannerList.touch();
        }
    }

    /**
     * Requests are kept only while a request URL is set, and run later takes them off the queue
     * one at a time.
     */
    public void queueRequest(Message message)
    {
        if(requestUrl == null || requestUrl.length() == 0)
            return;
        synchronized(pendingRequests)
        {
            pendingRequests.enqueue(message);
        }
    }

    /**
     * Stores the header flags, then applies rows in the usual shape. When
     * ChatServer.digiPostsEnabled and site flag 56 hold and the header lacks bit 56, the whole
     * packet is passed to settings.saveBoardWatches.
     */
    public void handleChatWatchUpdate(Message message)
    {
        chatWatchListFlags = message.getFlags(-1);
        chatWatchList.setModified(true);
        try
        {
            for(int i = 0; i < message.getRowCount(); i++)
            {
                int id = message.getInt(i, 0);
                ChatWatch chatwatch = (ChatWatch)chatWatchList.getByKey(id);
                if(message.hasFlag(i, 63))
                {
                    // Before removal the watch's stored name is copied into the row, so receivers
                    // and saveBoardWatches see which watch went away even if the sender left the
                    // name out.
                    if(chatwatch != null)
                        message.setString(i, 0, chatwatch.getName());
                    chatWatchList.removeKey(id);
                } else
                {
                    if(chatwatch == null)
                    {
                        chatwatch = new ChatWatch(id, message.getString(i, 0));
                        id = chatWatchList.put(chatwatch, id);
                        message.setInt(i, 0, id);
                    } else
                    {
                        chatwatch.setName(message.getString(i, 0));
                    }
                    chatwatch.value = message.getString(i, 1);
                    chatwatch.setFlags(message.getFlags(i));
                }
            }

        }
        finally
        {
            chatWatchList.touch();
        }
        if(ChatServer.digiPostsEnabled && Message.isBitSet(getFlags(), 56) && !message.hasFlag(-1, 56))
            settings.saveBoardWatches(message, getId());
    }

    public void handleDigiPostUpdate(Message message)
    {
        // Interval from the header: the low 31 bits are a count, times 1000 for milliseconds,
        // times 60 again when bit 32 is set, and never below 10000. Example: count 3 without bit
        // 32 gives 3000, raised to 10000. Count 2 with bit 32 gives 120000, two minutes.
        digiPostFlags = message.getFlags(-1);
        broadcastIntervalMs = (digiPostFlags & 0x7fffffffL) * 1000L;
        if(message.hasFlag(-1, 32))
            broadcastIntervalMs *= 60L;
        if(broadcastIntervalMs < 10000L)
            broadcastIntervalMs = 10000L;
        digiPostList.setModified(true);
        try
        {
            for(int i = 0; i < message.getRowCount(); i++)
            {
                int id = message.getInt(i, 0);
                DigiPost digipost = (DigiPost)digiPostList.getByKey(id);
                if(message.hasFlag(i, 63))
                {
                    digiPostList.removeKey(id);
                } else
                {
                    if(digipost == null)
                    {
                        digipost = new DigiPost(id, message.getString(i, 0));
                        id = digiPostList.put(digipost, id);
                        message.setInt(i, 0, id);
                    } else
                    {
                        digipost.setName(message.getString(i, 0));
                    }
                    digipost.roomId = message.getInt(i, 1);
                    digipost.style = message.getInt(i, 2);
                    digipost.text = message.getString(i, 1);
                    digipost.setFlags(message.getFlags(i));
                }
            }

            // The rotation order is rebuilt after every change so that removed posts are not sent
            // and new posts take part. This also resets the rotation to the first post.
            shuffleDigiPosts();
        }
        finally
        {
            digiPostList.touch();
        }
    }

    /**
     * A new Emoticon is built for every row from its id, name, image file and flags. Unless its
     * flag 63 is set it is passed to addKeyed, and a row that asked for a new id (-999) gets the
     * assigned id back. Afterwards the full emoticon list is saved through settings.saveIcons when
     * ChatServer.digiPostsEnabled and site flag 56 hold and the header lacks bit 56.
     */
    public void handleEmoticonUpdate(Message message)
    {
        emoticonList.setModified(true);
        int i = 0;
        try
        {
            for(; i < message.getRowCount(); i++)
            {
                int id = message.getInt(i, 0);
                Emoticon emoticon = new Emoticon(id, message.getString(i, 0));
                emoticon.imageFile = message.getString(i, 1);
                emoticon.setFlags(message.getFlags(i));
                if(!emoticon.hasFlag(63))
                {
                    emoticonList.addKeyed(emoticon);
                    if(id == -999)
                        message.setInt(i, 0, emoticon.getId());
                } else
                {
                    emoticonList.removeKey(id);
                }
            }

        }
        finally
        {
            emoticonList.touch();
        }
        if(ChatServer.digiPostsEnabled && Message.isBitSet(getFlags(), 56) && !message.hasFlag(-1, 56))
            settings.saveIcons(buildEmoticonListPacket(), getName(), getId());
    }

    /**
     * Icons follow the usual shape, but new ones go through addKeyed, and only rows sent with id
     * -999 have the assigned id written back.
     */
    public void handleIconUpdate(Message message)
    {
        iconList.setModified(true);
        try
        {
            for(int i = 0; i < message.getRowCount(); i++)
            {
                int id = message.getInt(i, 0);
                BaseItem icon = (IconItem)iconList.getByKey(id);
                if(message.hasFlag(i, 63))
                {
                    iconList.removeKey(id);
                } else
                {
                    if(icon == null)
                    {
                        icon = new IconItem(id, message.getString(i, 0));
                        iconList.addKeyed(icon);
                        if(id == -999)
                            message.setInt(i, 0, icon.getId());
                    } else
                    {
                        icon.setName(message.getString(i, 0));
                    }
                    icon.setFlags(message.getFlags(i));
                }
            }

        }
        finally
        {
            iconList.touch();
        }
    }

    public void handleReserved(Message message)
    {
    }

    /**
     * A row removes its room when flag 63 is set or the room name is null, and a removed room is
     * also released. Otherwise the room is created with this site as owner or renamed, then gets
     * parent, mode, capacity, texts, password and flags from the row.
     */
    public void handleRoomUpdate(Message message)
    {
        roomList.setModified(true);
        try
        {
            for(int i = 0; i < message.getRowCount(); i++)
            {
                int id = message.getInt(i, 0);
                ChatRoom chatroom = (ChatRoom)roomList.getByKey(id);
                if(message.hasFlag(i, 63) || message.getString(i, 0) == null)
                {
                    roomList.removeKey(id);
                    if(chatroom != null)
                        chatroom.release();
                } else
                {
                    if(chatroom == null)
                    {
                        chatroom = new ChatRoom(this, id, message.getString(i, 0));
                        roomList.addKeyed(chatroom);
                        if(id == -999)
                            message.setInt(i, 0, chatroom.getId());
                    } else
                    {
                        chatroom.setName(message.getString(i, 0));
                    }
                    chatroom.parentId = message.getInt(i, 1);
                    chatroom.mode = message.getInt(i, 2);
                    chatroom.capacity = message.getInt(i, 3);
                    chatroom.welcomeMessage = message.getString(i, 1);
                    chatroom.description = message.getString(i, 2);
                    chatroom.password = message.getBinary(i, 0);
                    // The row's user-count column is overwritten with the room's live count, so
                    // the echoed packet reports the server's number rather than the sender's.
                    message.setInt(i, 4, chatroom.userCount);
                    chatroom.setFlags(message.getFlags(i));
                    // Rooms may keep flag 61 only while the site itself has flag 61 set, so the
                    // site flag acts as an upper limit.
                    if(!hasFlag(61))
                        chatroom.setFlag(61, false);
                }
            }

        }
        finally
        {
            roomList.touch();
        }
    }

    /**
     * Reads the single row in the column layout that buildSiteSettingsPacket writes. The guest
     * account (id 2), if present, then takes on the new default idle timeout. The account list is
     * opened for writing for this change.
     */
    protected void handleSiteSettingsUpdate(Message message)
    {
        homeUrl = message.getString(0, 0);
        requestUrl = message.getString(0, 1);
        defaultIdleTimeout = message.getInt(0, 0);
        chatterLimit = message.getInt(0, 1);
        botLimit = message.getInt(0, 2);
        siteFlags = message.getFlags(0);
        lockLevel = message.getInt(0, 3);
        fontLimit = message.getInt(0, 4);
        displayMode = message.getInt(0, 5);
        accountList.setModified(true);
        try
        {
            Account account = (Account)accountList.getByKey(2);
            if(account != null)
                account.idleTimeout = defaultIdleTimeout;
        }
        finally
        {
            accountList.touch();
        }
    }

    /**
     * Themes follow the usual shape. Colors arrive as RGB ints. applyColors runs after the eleven
     * main colors, label, settings 12 and 13 and flags are set, and before setting 14 and colors
     * 15 and 16.
     */
    public void handleThemeUpdate(Message message)
    {
        themeList.setModified(true);
        try
        {
            for(int i = 0; i < message.getRowCount(); i++)
            {
                int id = message.getInt(i, 0);
                Theme theme = (Theme)themeList.getByKey(id);
                if(message.hasFlag(i, 63))
                {
                    themeList.removeKey(id);
                } else
                {
                    if(theme == null)
                    {
                        theme = new Theme(id, message.getString(i, 0));
                        id = themeList.put(theme, id);
                        message.setInt(i, 0, id);
                    } else
                    {
                        theme.setName(message.getString(i, 0));
                    }
                    theme.color1 = new Color(message.getInt(i, 1));
                    theme.color2 = new Color(message.getInt(i, 2));
                    theme.color3 = new Color(message.getInt(i, 3));
                    theme.color4 = new Color(message.getInt(i, 4));
                    theme.color5 = new Color(message.getInt(i, 5));
                    theme.color6 = new Color(message.getInt(i, 6));
                    theme.color7 = new Color(message.getInt(i, 7));
                    theme.color8 = new Color(message.getInt(i, 8));
                    theme.color9 = new Color(message.getInt(i, 9));
                    theme.color10 = new Color(message.getInt(i, 10));
                    theme.color11 = new Color(message.getInt(i, 11));
                    theme.label = message.getString(i, 1);
                    theme.setting12 = message.getInt(i, 12);
                    theme.setting13 = message.getInt(i, 13);
                    theme.setFlags(message.getFlags(i));
                    theme.applyColors();
                    // Old-format packets carry no folder name or sixteenth color. The folder
                    // defaults to "ThemeID" plus the assigned id, for example ThemeID4, and color
                    // 16 defaults to white.
                    if(message.isOldFormat())
                        theme.setFolderName((new StringBuffer()).append("ThemeID").append(id).toString());
                    else
                        theme.setFolderName(message.getString(i, 2));
                    theme.setting14 = message.getInt(i, 14);
                    if(message.isOldFormat())
                        theme.color16 = Color.white;
                    else
                        theme.color16 = new Color(message.getInt(i, 16));
                    theme.color15 = new Color(message.getInt(i, 15));
                }
            }

        }
        finally
        {
            themeList.touch();
        }
    }

    /**
     * Only connections that already exist are touched, and rows with unknown ids are skipped. A
     * name change is refused when findAccount throws Audit for the new name or another connection
     * already uses it. In that case the row keeps the old name and the sender receives a refusal.
     * After any rename, icon is the only other field taken from the row. Room, flags, address and
     * host name in the row are overwritten with the server's values before the packet goes out.
     */
    public void handleUserUpdate(Message message)
    {
        userList.setModified(true);
        try
        {
            for(int i = 0; i < message.getRowCount(); i++)
            {
                int id = message.getInt(i, 0);
                ClientConnection clientconnection = (ClientConnection)userList.getByKey(id);
                if(clientconnection != null)
                {
                    String newName = message.getString(i, 0);
                    if(!newName.equalsIgnoreCase(clientconnection.getName()))
                    {
                        boolean reserved = false;
                        try
                        {
                            // A null password makes findAccount throw Audit whenever the name is
                            // held by an account with a password, or when no named account matches
                            // and the guest account has a password.
                            findAccount(newName, null);
                        }
                        catch(Audit rejected)
                        {
                            reserved = true;
                        }
                        if(reserved || isNameTaken(newName, clientconnection))
                        {
                            // refuse the new name and tell the client why
                            message.setString(i, 0, clientconnection.getName());
                            // The refusal goes only to the renaming user. It carries the rejected
                            // name, 0 in int column 0 and the refused packet type 67334 in int
                            // column 1.
                            Message refusal = new Message(67585, 1);
                            refusal.recipient = id;
                            refusal.setString(0, 0, newName);
                            refusal.setInt(0, 0, 0);
                            refusal.setInt(0, 1, 67334);
                            broadcast(refusal);
                        } else
                        {
                            // In a moderated site the old name is announced in the room before the
                            // rename takes effect.
                            if(isModerated())
                                clientconnection.logToRoom(StringFormatter.format(Translator.translate("(This user is now known as %1)"), new String[] {
                                    newName
                                }), message);
                            clientconnection.setName(newName);
                        }
                    }
                }
                if(clientconnection == null)
                    continue;
                try
                {
                    // A row without an icon column causes a NullPointerException, which is caught
                    // so that the icon simply stays unchanged.
                    clientconnection.iconId = message.getInt(i, 1);
                }
                catch(NullPointerException ignored) { }
                message.setInt(i, 2, clientconnection.roomId);
                message.setFlags(i, clientconnection.getFlags());
                message.setString(i, 1, clientconnection.ipAddress);
                message.setString(i, 2, clientconnection.hostName);
            }

        }
        finally
        {
            userList.touch();
        }
    }

    /**
     * Queues the packet on the writer, which needs init to have run first. When
     * Version.keepHistory is set, the packet is also added to the day's log.
     */
    public void broadcast(Message message)
    {
        packetSender.enqueue(message);
        if(Version.keepHistory)
            recordDailyPacket(message);
    }

    /**
     * Clears the log when the day of the year differs from currentDay, then adds the packet.
     * Example: the last packet was on day 365 and the next comes on day 1, so the log restarts
     * with that packet.
     */
    public void recordDailyPacket(Message message)
    {
        Calendar calendar = Calendar.getInstance();
        if(calendar.get(Calendar.DAY_OF_YEAR) != currentDay)
        {
            currentDay = calendar.get(Calendar.DAY_OF_YEAR);
            messageLog.clear();
        }
        messageLog.addElement(message);
    }

    /**
     * True once the day of the year no longer matches the day of the last recorded packet, and
     * always true before any packet is recorded.
     */
    public boolean isNewDay()
    {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.DAY_OF_YEAR) != currentDay;
    }

    /**
     * Builds the same admin account row as the root-site branch of loadSettings (id 0, forced
     * flags, flag 58) and applies it through handlePacket, which does not broadcast it.
     */
    public void addAdminAccount()
    {
        Message message = new Message(67335, 1);
        message.setString(0, 0, "Admin");
        message.setInt(0, 0, 0);
        message.setBinary(0, 0, new BinaryData("DigiChat"));
        message.setFlags(0, 7205759399450640384L);
        message.raiseFlag(0, 58);
        handlePacket(message);
    }

    /**
     * Restores the site by replaying every stored packet from settings.digi through handlePacket.
     * Without that file, a non-root site is seeded from its web folders and built-in defaults.
     * Missing fixed accounts, icon, themes and a first room are added in either case, and the
     * result is saved.
     */
    public void loadSettings()
        throws IOException
    {
        File file = new File(dataDir, "settings.digi");
        if(file.exists())
        {
            try
            {
                // An IllegalArgumentException while reading is logged, and packets already applied
                // stay in place. The defaults below still fill any gaps, and the save at the end
                // rewrites the file.
                SettingsFile settingsfile = new SettingsFile(file, server.tempDir, false);
                int count = settingsfile.getMessageCount();
                for(int l = 0; l < count; l++)
                    handlePacket(settingsfile.getMessage(l));

            }
            catch(IllegalArgumentException illegalargumentexception)
            {
                logError(illegalargumentexception);
            }
        } else
        if(getId() != 0)
        {
            // One banner row per image file in the banners folder. Five recognized file names get
            // a fixed title and link. Every row asks for a new id (-999), is bound to room -1 and
            // has priority -999.
            String banners[] = listImageFiles(new File(webDir, "banners"));
            if(banners != null)
            {
                Message bannerPacket = new Message(67329, banners.length);
                for(int i1 = 0; i1 < banners.length; i1++)
                {
                    if(banners[i1].equalsIgnoreCase("digiposts_banner.gif"))
                    {
                        bannerPacket.setString(i1, 0, "DigiPosts");
                        bannerPacket.setString(i1, 1, "http://www.vendor-boards.example");
                        bannerPacket.setString(i1, 2, banners[i1]);
                    } else
                    if(banners[i1].equalsIgnoreCase("digichat_banner.gif"))
                    {
                        bannerPacket.setString(i1, 0, "DigiChat");
                        bannerPacket.setString(i1, 1, "http://www.vendor-chat.example");
                        bannerPacket.setString(i1, 2, banners[i1]);
                    } else
                    if(banners[i1].equalsIgnoreCase("digi-net_banner.gif"))
                    {
                        bannerPacket.setString(i1, 0, "Vendorco");
                        bannerPacket.setString(i1, 1, "http://www.vendor.example");
                        bannerPacket.setString(i1, 2, banners[i1]);
                    } else
                    if(banners[i1].equalsIgnoreCase("groopz_banner.gif"))
                    {
                        bannerPacket.setString(i1, 0, "Groopz");
                        bannerPacket.setString(i1, 1, "http://www.vendor-sales.example");
                        bannerPacket.setString(i1, 2, banners[i1]);
                    } else
                    if(banners[i1].equalsIgnoreCase("hubz_banner.gif"))
                    {
                        bannerPacket.setString(i1, 0, "Hubz");
                        bannerPacket.setString(i1, 1, "http://www.vendor-presence.example");
                        bannerPacket.setString(i1, 2, banners[i1]);
                    }
                    bannerPacket.setInt(i1, 0, -999);
                    bannerPacket.setInt(i1, 1, -1);
                    bannerPacket.setInt(i1, 2, -999);
                }

                handlePacket(bannerPacket);
            }
            // One icon row per image file in the userIcons folder, each asking for a new id, with
            // flag 62 on the first row only.
            String icons[] = listImageFiles(new File(webDir, "userIcons"));
            if(icons != null)
            {
                Message iconPacket = new Message(67331, icons.length);
                for(int j1 = 0; j1 < icons.length; j1++)
                {
                    iconPacket.setString(j1, 0, icons[j1]);
                    iconPacket.setInt(j1, 0, -999);
                    if(j1 == 0)
                        iconPacket.raiseFlag(j1, 62);
                }

                iconPacket.raiseFlag(0, 62);
                handlePacket(iconPacket);
            }
            // Ten starter posts with ids 1000 to 1009, room -1 and style 1000. The header count 2
            // with bit 32 gives a two-minute interval in handleDigiPostUpdate, and bit 62 turns on
            // shuffling.
            Message postPacket = new Message(67332, 10);
            postPacket.setFlags(-1, 2L);
            postPacket.setBoolean(-1, 62, true);
            postPacket.setBoolean(-1, 32, true);
            postPacket.setInt(0, 0, 1000);
            postPacket.setInt(0, 1, -1);
            postPacket.setInt(0, 2, 1000);
            postPacket.setString(0, 0, "CHANGE FONTS");
            postPacket.setString(0, 1, "Did you know that you can adjust the size, color and style of the font in your chat window?  Simply click on your \"settings\" button and choose the \"fonts\" tab for a variety of options!");
            postPacket.setInt(1, 0, 1001);
            postPacket.setInt(1, 1, -1);
            postPacket.setInt(1, 2, 1000);
            postPacket.setString(1, 0, "CUSTOMIZE YOUR PROFILE");
            postPacket.setString(1, 1, "Did you know that you can customize your profile to include your name, age, even a custom exit message if you wish?  Click on \"settings\" and click on the \"profiles\" tab and enter as much, or as little, information as you want!");
            postPacket.setInt(2, 0, 1002);
            postPacket.setInt(2, 1, -1);
            postPacket.setInt(2, 2, 1000);
            postPacket.setString(2, 0, "BLOCK ANNOYING USERS");
            postPacket.setString(2, 1, "Did you know that you can block messages from disruptive chatters?  Simply highlight the name of the abusive user and click the \"ignore user\" button at the top of the Users tab.");
            postPacket.setInt(3, 0, 1003);
            postPacket.setInt(3, 1, -1);
            postPacket.setInt(3, 2, 1000);
            postPacket.setString(3, 0, "PRIVATE CONVERSATIONS");
            postPacket.setString(3, 1, "Did you know that you can have a private conversation with another chatter that WONT be visible to anyone else?  Just highlight the user you want to approach, and click the \"private message\" button at the top of the Users tab (the speech bubble with a P) and type away!");
            postPacket.setInt(4, 0, 1004);
            postPacket.setInt(4, 1, -1);
            postPacket.setInt(4, 2, 1000);
            postPacket.setString(4, 0, "FLAG MESSAGES");
            postPacket.setString(4, 1, "Did you know that you can \"flag\" messages from select users by highlighting the name of the chatter and clicking the \"flag user\" button? You can also assign font colors to them by clicking \"settings\" and going to the \"fonts\" tab!");
            postPacket.setInt(5, 0, 1005);
            postPacket.setInt(5, 1, -1);
            postPacket.setInt(5, 2, 1000);
            postPacket.setString(5, 0, "DIGIPOSTS\u2122");
            postPacket.setString(5, 1, "Visitors don't always have time for live chat? Adding integrated DigiPosts\u2122 Bulletin Boards to your DigiChat enabled site is simple, check it out at http://www.vendor-boards.example or call (800) 555-0100 (USA Only) or (555) 555-0199 (Outside USA).");
            postPacket.setInt(6, 0, 1006);
            postPacket.setInt(6, 1, -1);
            postPacket.setInt(6, 2, 1000);
            postPacket.setString(6, 0, "HUBZ\u2122");
            postPacket.setString(6, 1, "Now your visitors can see who is online and instant message them while browsing YOUR site with Hubz\u2122. Try it for yourself at http://www.vendor-presence.example or call (800) 555-0100 (USA Only) or (555) 555-0199 (Outside USA).");
            postPacket.setInt(7, 0, 1007);
            postPacket.setInt(7, 1, -1);
            postPacket.setInt(7, 2, 1000);
            postPacket.setString(7, 0, "VENDORCO COMMUNITY BUNDLE\u2122");
            postPacket.setString(7, 1, "Give your visitors the most complete online community available with the Vendorco Community Bundle. Add integrated membership and login system, IM, BBS, and Chat to your site at one VERY low price, at http://www.vendor-chat.example/community_bundle.html or call (800) 555-0100 (USA Only) or (555) 555-0199 (Outside USA).");
            postPacket.setInt(8, 0, 1008);
            postPacket.setInt(8, 1, -1);
            postPacket.setInt(8, 2, 1000);
            postPacket.setString(8, 0, "GROOPZ\u2122");
            postPacket.setString(8, 1, "Turn your site into a significant revenue stream!  See who is on your site in real-time and initiate live sales and support contact with Groopz\u2122. Try Groopz\u2122 FREE for 15 days at http://www.vendor-sales.example or call (800) 555-0100 (USA Only) or (555) 555-0199 (Outside USA).");
            postPacket.setInt(9, 0, 1009);
            postPacket.setInt(9, 1, -1);
            postPacket.setInt(9, 2, 1000);
            postPacket.setString(9, 0, "ELIBRARIAN\u2122");
            postPacket.setString(9, 1, "Online research has never been easier!  Provide live assistance, push pages, co-browse with patrons and much more with eLibrarian\u2122, http://library.vendor.example or (800) 555-0100 (USA Only) or (555) 555-0199 (Outside USA).");
            handlePacket(postPacket);
        }
        // The root site (id 0) gets only the admin account if it is missing. Every other site gets
        // account 1 and guest account 2 when they are missing.
        if(getId() == 0)
        {
            if(!accountList.containsKey(0))
            {
                Message adminPacket = new Message(67335, 1);
                adminPacket.setString(0, 0, "Admin");
                adminPacket.setInt(0, 0, 0);
                adminPacket.setBinary(0, 0, new BinaryData("DigiChat"));
                adminPacket.setFlags(0, 7205759399450640384L);
                adminPacket.raiseFlag(0, 58);
                handlePacket(adminPacket);
            }
        } else
        {
            if(!accountList.containsKey(1))
            {
                Message masterPacket = new Message(67335, 1);
                masterPacket.setString(0, 0, "ChatMaster");
                masterPacket.setInt(0, 0, 1);
                masterPacket.setFlags(0, 2590695664122855424L);
                masterPacket.setBinary(0, 0, new BinaryData(getName()));
                masterPacket.raiseFlag(0, 58);
                handlePacket(masterPacket);
            }
            // The guest row carries a null password and fixed flags. Because handleAccountUpdate
            // never replaces the guest's password, any password it already has stays as it is.
            if(!accountList.containsKey(2))
            {
                Message guestPacket = new Message(67335, 1);
                guestPacket.setString(0, 0, "Guest");
                guestPacket.setInt(0, 0, 2);
                guestPacket.setBinary(0, 0, null);
                guestPacket.setFlags(0, 10345505619968L);
                handlePacket(guestPacket);
            }
            // With no icons after loading, a single default icon is added with flag 62.
            if(iconList.isEmpty())
            {
                Message iconPacket = new Message(67331, 1);
                iconPacket.setString(0, 0, "icon01.gif");
                iconPacket.setInt(0, 0, -999);
                iconPacket.raiseFlag(0, 62);
                handlePacket(iconPacket);
            }
            // themeList already holds themes unpacked by extractThemeArchives in init, so the
            // built-in themes are added only when none were found.
            if(themeList.isEmpty())
                handlePacket(Theme.DEFAULT_THEMES);
        }
        // With no rooms after loading, one default room is created: no parent (-999), mode 0,
        // capacity 100, flag 62, and -999 to ask for a new id.
        if(roomList.isEmpty())
        {
            Message roomPacket = new Message(67330, 1);
            roomPacket.setString(0, 0, Translator.translate("DigiChat Foyer"));
            roomPacket.setString(0, 1, Translator.translate("Welcome to DigiChat!"));
            roomPacket.setString(0, 2, null);
            roomPacket.setInt(0, 0, -999);
            roomPacket.setInt(0, 1, -999);
            roomPacket.setInt(0, 2, 0);
            roomPacket.setInt(0, 3, 100);
            roomPacket.setBinary(0, 0, null);
            roomPacket.raiseFlag(0, 62);
            handlePacket(roomPacket);
        }
        // Saving here makes a freshly seeded site write its settings file, so the next start takes
        // the replay path.
        saveSettings();
    }

    /**
     * Writes each theme to a folder named by its lower-cased folder name under themesDir. The
     * site's two logo images are copied in when they exist, theme.digi is rewritten with one
     * packet for the theme, and a zip of the folder is made if none exists yet. The stored packet
     * uses id -1, not the theme's own id. Errors while writing theme.digi are logged, while errors
     * from the zip step and path checks reach the caller.
     */
    public void exportThemes()
        throws IOException
    {
        int count = themeList.size();
        for(int j = 0; j < count; j++)
        {
            Theme theme = (Theme)themeList.valueAt(j);
            String folderName = theme.getFolderName().toLowerCase();
            File themeDir = new File(themesDir, folderName);
            // only themes whose folder lies within the themes folder are exported
            if(!themeDir.getCanonicalPath().startsWith(themesDir.getCanonicalPath() + File.separator))
                continue;
            if(!themeDir.exists())
                themeDir.mkdirs();
            // Copying these two images on every export keeps each theme folder in step with the
            // site's current logos.
            File chatLogo = new File(themeDir, "chatLogo.gif");
            File siteChatLogo = new File(webDir, "chatLogo.gif");
            File helpLogo = new File(themeDir, "helpLogo.gif");
            File siteHelpLogo = new File(webDir, "helpLogo.gif");
            if(siteChatLogo.exists())
                FileCopier.copyRecursive(siteChatLogo, chatLogo, false, null);
            if(siteHelpLogo.exists())
                FileCopier.copyRecursive(siteHelpLogo, helpLogo, false, null);
            File themeFile = new File(themeDir, "theme.digi");
            if(themeFile.exists())
                themeFile.delete();
            SettingsFile settingsfile = null;
            try
            {
                settingsfile = new SettingsFile(themeFile, server.tempDir, true);
                Message message = new Message(67341, 1);
                message.setFlags(0, theme.getFlags());
                message.setInt(0, 0, -1);
                message.setInt(0, 1, theme.color1.getRGB());
                message.setInt(0, 2, theme.color2.getRGB());
                message.setInt(0, 3, theme.color3.getRGB());
                message.setInt(0, 4, theme.color4.getRGB());
                message.setInt(0, 5, theme.color5.getRGB());
                message.setInt(0, 6, theme.color6.getRGB());
                message.setInt(0, 7, theme.color7.getRGB());
                message.setInt(0, 8, theme.color8.getRGB());
                message.setInt(0, 9, theme.color9.getRGB());
                message.setInt(0, 10, theme.color10.getRGB());
                message.setInt(0, 11, theme.color11.getRGB());
                message.setInt(0, 12, theme.setting12);
                message.setInt(0, 13, theme.setting13);
                message.setInt(0, 14, theme.setting14);
                message.setInt(0, 15, theme.color15.getRGB());
                message.setInt(0, 16, theme.color16.getRGB());
                message.setString(0, 0, theme.getName());
                message.setString(0, 1, theme.label);
                message.setString(0, 2, theme.getFolderName());
                settingsfile.write(message);
            }
            catch(IllegalArgumentException illegalargumentexception)
            {
                logError(illegalargumentexception);
            }
            catch(IOException ioexception)
            {
                logError(ioexception);
                ioexception.printStackTrace();
            }
            finally
            {
                if(settingsfile != null)
                    settingsfile.close();
            }
            // An existing archive is left untouched, so later changes to a theme reach its folder
            // but not a zip made earlier.
            File archive = new File(themesDir, (new StringBuffer()).append(folderName).append(".zip").toString());
            if(!archive.exists())
            {
                ZipOutputStream zipoutputstream = new ZipOutputStream(new FileOutputStream(archive));
                String names[] = themeDir.list();
                // Only plain files directly inside the folder are added, each copied in 1000-byte
                // chunks until read returns -1. Subfolders are skipped.
                for(int k = 0; k < names.length; k++)
                {
                    File entryFile = new File(themeDir, names[k]);
                    if(!entryFile.isDirectory())
                    {
                        zipoutputstream.putNextEntry(new ZipEntry(names[k]));
                        DataInputStream datainputstream = new DataInputStream(new FileInputStream(entryFile));
                        int bufferSize = 1000;
                        byte buffer[] = new byte[bufferSize];
                        int read = datainputstream.read(buffer, 0, bufferSize);
                        while(read >= 0)
                        {
                            zipoutputstream.write(buffer, 0, read);
                            read = datainputstream.read(buffer, 0, bufferSize);
                        }
                        datainputstream.close();
                    }
                }

                zipoutputstream.close();
            }
        }

    }

    /**
     * Walks themesDir. Each folder is loaded through loadThemeFile. Each .zip file whose folder
     * does not exist yet is unpacked into a new folder named by the lower-cased part before the
     * first ".zip" and then loaded. Example: "Blue.ZIP" unpacks into "blue" unless "blue" exists,
     * in which case the folder itself is loaded when the listing reaches it.
     */
    public void extractThemeArchives()
        throws IOException
    {
        String names[] = themesDir.list();
        if(names != null)
        {
            for(int i = 0; i < names.length; i++)
            {
                File file = new File(themesDir, names[i]);
                if(!file.isFile())
                {
                    loadThemeFile(file);
                    continue;
                }
                String lowerName = names[i].toLowerCase();
                if(!lowerName.endsWith(".zip"))
                    continue;
                String folderName = lowerName.substring(0, lowerName.indexOf(".zip"));
                File themeDir = new File(themesDir, folderName);
                if(themeDir.exists())
                    continue;
                // Files are written straight into this folder, and an entry that fails is printed
                // and skipped without stopping the rest of the archive.
                themeDir.mkdir();
                ZipFile zipfile = new ZipFile(file);
                Enumeration enumeration = zipfile.entries();
                while(enumeration.hasMoreElements())
                {
                    ZipEntry zipentry = (ZipEntry)enumeration.nextElement();
                    try
                    {
                        File target = new File(themeDir, zipentry.getName());
                        // skip entries that would land outside the theme folder
                        if(!target.getCanonicalPath().startsWith(themeDir.getCanonicalPath() + File.separator))
                            continue;
                        DataInputStream datainputstream = new DataInputStream(zipfile.getInputStream(zipentry));
                        DataOutputStream dataoutputstream = new DataOutputStream(new FileOutputStream(target));
                        byte buffer[] = new byte[1000];
                        for(int read = datainputstream.read(buffer, 0, 1000); read >= 0; read = datainputstream.read(buffer, 0, 1000))
                            dataoutputstream.write(buffer, 0, read);

                        dataoutputstream.close();
                        datainputstream.close();
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
                zipfile.close();
                loadThemeFile(themeDir);
            }

        }
    }

    /**
     * Replays every packet in the folder's theme.digi through handlePacket. A folder without that
     * file is ignored, and read errors are logged.
     */
    private final void loadThemeFile(File dir)
    {
        File themeFile = new File(dir, "theme.digi");
        if(themeFile.exists())
            try
            {
                SettingsFile settingsfile = new SettingsFile(themeFile, server.tempDir, false);
                int count = settingsfile.getMessageCount();
                for(int j = 0; j < count; j++)
                    handlePacket(settingsfile.getMessage(j));

            }
            catch(IllegalArgumentException illegalargumentexception)
            {
                logError(illegalargumentexception);
            }
            catch(IOException ioexception)
            {
                logError(ioexception);
            }
    }

    /**
     * Takes the connection out of the user list and lowers the user count of the room it was in,
     * if that room still exists. Returns false, changing nothing, when the connection was not in
     * the list.
     */
    public boolean removeUser(ClientConnection clientconnection)
    {
        userList.setModified(true);
        try
        {
            if(!userList.remove(clientconnection))
                return false;
            dirty = true;
        }
        finally
        {
            userList.touch();
        }
        roomList.setModified(true);
        try
        {
            if(!dirty)
                return false;
            // The count is lowered here, and expireEmptyRooms only removes overflow rooms whose
            // count has reached zero.
            CountedEntry room = (CountedEntry)roomList.getByKey(clientconnection.roomId);
            if(room != null)
                room.userCount--;
            return true;
        }
        finally
        {
            roomList.touch();
        }
    }

    /**
     * Rebuilds the rotation order and restarts at the first post. With flag bit 62 each post is
     * inserted at a random position from 0 to its own index, which shuffles the list as it grows.
     * Example: A goes to 0, B to 0 or 1, C to 0, 1 or 2. Without bit 62 the list order is kept.
     */
    private final void shuffleDigiPosts()
    {
        digiPostIndex = 0;
        digiPostList.setModified(false);
        try
        {
            synchronized(digiPostList)
            {
                int count = digiPostList.size();
                shuffledDigiPosts.removeAllElements();
                if(count > 0)
                {
                    Random shuffler = new Random();
                    synchronized(shuffledDigiPosts)
                    {
                        boolean shuffle = Message.isBitSet(digiPostFlags, 62);
                        for(int j = 0; j < count; j++)
                        {
                            int position = j;
                            if(shuffle)
                                position = Math.abs(shuffler.nextInt()) % (j + 1);
                            shuffledDigiPosts.insertElementAt((DigiPost)digiPostList.valueAt(j), position);
                        }

                    }
                }
            }
        }
        finally
        {
            digiPostList.touch();
        }
    }

    /**
     * Exact, case-sensitive comparison, so "Lobby 2" and "lobby 2" count as different names.
     */
    private final boolean hasRoomNamed(String name)
    {
        roomList.setModified(false);
        try
        {
            synchronized(roomList)
            {
                for(int i = 0; i < roomList.size(); i++)
                    if(((CountedEntry)roomList.valueAt(i)).getName().equals(name))
                        return true;

            }
        }
        finally
        {
            roomList.touch();
        }
        return false;
    }

    /**
     * Housekeeping loop that sleeps ten seconds per pass and ends only when close sets stopped.
     * Interrupts are ignored. Each pass may broadcast server status, expire rooms, send a post and
     * forward one queued request.
     */
    public void run()
    {
        while(!stopped)
        {
            try
            {
                Thread.sleep(10000L);
            }
            catch(InterruptedException ignored) { }
            // Only the root site with users present broadcasts the server's site details and
            // status packets to everyone, once per pass.
            if(getId() == 0 && userList.size() > 0)
            {
                Message message = server.createSiteDetailsPacket();
                message.roomId = -1;
                message.recipient = -1;
                broadcast(message);
                message = server.createStatusPacket();
                message.roomId = -1;
                message.recipient = -1;
                broadcast(message);
            }
            long now = System.currentTimeMillis();
            // Rooms are checked at most every 150000 ms. Together with the five-minute idle rule,
            // an empty overflow room goes away between about 300 and 460 seconds after its last
            // activity.
            if(roomList.size() > 0 && now - lastRoomCheckTime >= 150000L)
            {
                lastRoomCheckTime = now;
                expireEmptyRooms();
            }
            if(now - lastBroadcastTime >= broadcastIntervalMs)
            {
                // The timer restarts even when nothing is sent, so with no users or posts the next
                // attempt still waits a full interval.
                lastBroadcastTime = now;
                if(userList.size() > 0 && digiPostList.size() > 0)
                    sendNextDigiPost();
            }
            if(requestUrl != null && requestUrl.length() != 0)
            {
                // At most one request per pass, about one every ten seconds. Its first three
                // string columns become the user, buddy and request query values, URL-encoded.
                Message request = null;
                synchronized(pendingRequests)
                {
                    if(!pendingRequests.isEmpty())
                        request = (Message)pendingRequests.dequeue();
                }
                if(request != null)
                {
                    String address = (new StringBuffer()).append(requestUrl).append("?user=").append(URLEncoder.encode(request.getString(0, 0))).append("&buddy=").append(URLEncoder.encode(request.getString(0, 1))).append("&request=").append(URLEncoder.encode(request.getString(0, 2))).toString();
                    try
                    {
                        URL url = new URL(address);
                        url.openConnection();
                        // The response is fetched and closed without being read. Failures are
                        // printed, and the request is not retried.
                        Object content = url.getContent();
                        if(content instanceof InputStream)
                            ((InputStream)content).close();
                    }
                    catch(Exception exception)
                    {
                        System.out.println(exception);
                    }
                }
            }
        }
    }

    /**
     * Writes the site's packets in a fixed order that loadSettings replays. Site settings come
     * first, so the guest account created during replay already gets the default idle timeout.
     * Overflow rooms are left out, and themes are not written here but exported to their own
     * folders by exportThemes, which is also where an IOException from the theme step comes from.
     */
    public void saveSettings()
        throws IOException
    {
        if(!dataDir.exists())
            dataDir.mkdirs();
        SettingsFile settingsfile = new SettingsFile(new File(dataDir, "settings.digi"), server.tempDir, true);
        try
        {
            settingsfile.write(buildSiteSettingsPacket());
            settingsfile.write(buildBannerListPacket());
            settingsfile.write(buildRoomListPacket(false));
            settingsfile.write(buildIconListPacket());
            settingsfile.write(buildDigiPostListPacket());
            settingsfile.write(buildChatWatchPacket());
            settingsfile.write(buildAccountListPacket());
            settingsfile.write(buildBannedListPacket());
            settingsfile.write(buildHostListPacket());
            settingsfile.write(buildEmoticonListPacket());
        }
        finally
        {
            settingsfile.close();
        }
        exportThemes();
    }

    /**
     * Sends the next post in rotation order. When the end is reached the index returns to 0, and
     * with shuffling on the order is rebuilt first. Example: with three posts and the index at 3,
     * it restarts at 0. Nothing is sent when there are no posts.
     */
    private final void sendNextDigiPost()
    {
        DigiPost digipost;
        // under the lock shuffleDigiPosts holds while it empties and refills the list
        synchronized(digiPostList)
        {
            if(digiPostIndex >= shuffledDigiPosts.size())
            {
                digiPostIndex = 0;
                if(Message.isBitSet(digiPostFlags, 62))
                    shuffleDigiPosts();
            }
            if(shuffledDigiPosts.isEmpty())
                return;
            digipost = (DigiPost)shuffledDigiPosts.elementAt(digiPostIndex++);
        }
        // The post goes to its own room with recipient -1, and posts bound to room -1 reach every
        // room through canDeliver.
        Message message = new Message(66306, 1);
        message.roomId = digipost.roomId;
        message.setString(0, 0, digipost.getName());
        message.setString(0, 1, digipost.text);
        message.setInt(0, 0, digipost.style);
        message.recipient = -1;
        broadcast(message);
    }

    // Decides whether the packet may be delivered to the given connection.
    public boolean canDeliver(Message message, ClientConnection clientconnection)
    {
        // The receiver's account is looked up by using the connection's access level as the
        // account key.
        int userId = clientconnection.getId();
        BaseItem account = (Account)accountList.getByKey(clientconnection.getAccessLevel());
        ClientConnection sender = null;
        BaseItem senderAccount = null;
        try
        {
            // The sender is the packet's senderId. When that is -999, int column 0 of row 0 is
            // used instead, if present, and -1234 skips the lookup. A failed lookup leaves sender
            // and senderAccount null.
            int senderId = message.senderId;
            if(senderId == -999 && message.getIntColumnCount() > 0 && message.getRowCount() > 0)
                senderId = message.getInt(0, 0);
            if(senderId != -1234)
            {
                sender = (ClientConnection)userList.getByKey(senderId);
                senderAccount = null;
                if(sender != null)
                    senderAccount = (Account)accountList.getByKey(sender.getAccessLevel());
            }
        }
        catch(Exception ignored) { }
        // For a connection with flag 3, these three packet types name a user in int column 0 of
        // row 0. The packet is withheld if that user is gone, or if it is a guest (access level 2)
        // other than the receiver.
        if(clientconnection.hasFlag(3) && (message.getType() == 65794 || message.getType() == 66049 || message.getType() == 67334))
        {
            int targetId = message.getInt(0, 0);
            ClientConnection target = (ClientConnection)userList.getByKey(targetId);
            if(target == null)
                return false;
            if(target.getAccessLevel() == 2 && clientconnection.getId() != targetId)
                return false;
        }
        // The moderated path applies when the packet's room exists and is moderated, and either
        // the sender is unknown, or the sender's account has neither flag 59 nor 60, the sender's
        // access level is not 0 or 1, and the type is not 66308.
        if(getRoom(message.roomId) != null && getRoom(message.roomId).isModerated() && (senderAccount != null && !senderAccount.hasFlag(60) && !senderAccount.hasFlag(59) && sender.getAccessLevel() != 0 && sender.getAccessLevel() != 1 && message.getType() != 66308 || senderAccount == null))
        {
            // Recipient -2 addressed to the receiver's room is delivered only to accounts with
            // flag 59.
            if(message.recipient == -2 && message.roomId == clientconnection.roomId)
            {
                if(account == null)
                    return false;
                else
                    return account.hasFlag(59);
            }
            // Room-wide or all-rooms packets are delivered only to accounts with flag 60. The
            // packet itself is changed here: it is marked room-wide and, when the sender is known,
            // its recipient becomes -3. Later checks of the same packet for other connections
            // therefore see the new values.
            if((message.recipient == -1 || message.recipient == -3) && (message.roomId == clientconnection.roomId || message.roomId == -1))
            {
                if(account == null)
                    return false;
                message.roomWide = true;
                if(senderAccount != null)
                    message.recipient = -3;
                if(message.getSequence() == null)
                {
                    // stamp a rolling two-byte sequence number
                    byte sequence[] = new byte[2];
                    // Example: nextSequence 200 gives 200 % 127 = 73 and (200 - 73) / 127 = 1, so
                    // the bytes are 73 and 1. The wrap after 16120 (126 × 127 + 118) keeps the
                    // high byte at 126 or below.
                    sequence[0] = (byte)(nextSequence % 127);
                    sequence[1] = (byte)((nextSequence - sequence[0]) / 127);
                    message.setSequence(sequence);
                    nextSequence++;
                    if(nextSequence > 16120)
                        nextSequence = 0;
                }
                return account.hasFlag(60);
            }
            // A packet addressed to this user on the moderated path is delivered only when the
            // user's account lacks flag 59.
            if(message.recipient == userId && !account.hasFlag(59))
                return true;
        } else
        {
            // On the normal path, a direct address always wins. Room-scoped -2 and -3 follow
            // account flags 59 and 60, and otherwise a packet for room -1 or the user's room goes
            // out only when its recipient is -1.
            if(message.recipient == userId)
                return true;
            if(message.recipient == -2 && message.roomId == clientconnection.roomId)
            {
                if(account == null)
                    return false;
                else
                    return account.hasFlag(59);
            }
            if(message.recipient == -3 && message.roomId == clientconnection.roomId)
            {
                if(account == null)
                    return false;
                else
                    return account.hasFlag(60);
            }
            if(message.roomId == -1 || message.roomId == clientconnection.roomId)
                return message.recipient == -1 || message.recipient == userId;
        }
        return false;
    }

    /**
     * Appends a timestamped entry to the site log: time, line break, tab, text and line break. The
     * buffer is sized to fit exactly. Before init sets logWriter, the text is dropped.
     */
    public void logMessage(String text)
    {
        if(logWriter != null)
        {
            String timestamp = ChatServer.dateFormat.format(new Date());
            StringBuffer stringbuffer = new StringBuffer(text.length() + timestamp.length() + 2 * SessionStats.lineSeparator.length() + 1);
            stringbuffer.append(timestamp);
            stringbuffer.append(SessionStats.lineSeparator);
            stringbuffer.append("\t");
            stringbuffer.append(text);
            stringbuffer.append(SessionStats.lineSeparator);
            logWriter.appendLine(stringbuffer.toString());
        }
    }

    // Copies the room under the first free "<name> <n>" name as a generated overflow room.
    private final ChatRoom createUniqueRoom(ChatRoom chatroom)
    {
        String candidate;
        // Suffixes start at 2 and go up until hasRoomNamed finds no match. Example: for "Lobby"
        // with "Lobby 2" taken, the copy is named "Lobby 3".
        String baseName = chatroom.getName();
        int suffix = 2;
        do
            candidate = (new StringBuffer()).append(baseName).append(" ").append(suffix++).toString();
        while(hasRoomNamed(candidate));
        ChatRoom copy = (ChatRoom)chatroom.clone();
        copy.setName(candidate);
        // Flag 58 marks the copy as generated, so buildRoomListPacket(false) leaves it out of
        // saves and expireEmptyRooms may remove it. Clearing 62 keeps it from becoming the default
        // room.
        copy.addFlag(58);
        copy.setFlag(62, false);
        copy.parentId = chatroom.getId();
        copy.userCount = 0;
        // -999 asks addKeyed in resolveRoom to assign a fresh id.
        copy.setId(-999);
        return copy;
    }

    /**
     * One-time setup. It creates the per-site folders, copies the template folder into a new web
     * folder, creates the writer and log, unpacks theme archives before loading settings, then
     * starts run on its own thread. Errors from the theme and settings steps are logged, so the
     * thread still starts.
     */
    public void init()
    {
        if(!initialized)
        {
            initialized = true;
            shuffledDigiPosts = new Vector();
            // Data and web folders are both named after the site, under the server's settings and
            // applet resource folders.
            dataDir = new File(server.settingsDir, getName());
            webDir = new File(server.appletResourcesDir, getName());
            transcriptDir = new File(webDir, "Transcripts");
            themesDir = new File(webDir, "Themes");
            if(!dataDir.exists())
                dataDir.mkdirs();
            if(!webDir.exists())
            {
                File template = new File(server.dataDir, "Template");
                webDir.mkdirs();
                if(template.exists())
                    synchronized(lock)
                    {
                        try
                        {
                            System.out.println(StringFormatter.format(Translator.translate("Creating web directory for \"%1\"..."), new String[] {
                                getName()
                            }));
                            FileCopier.copyRecursive(template, webDir, false, null);
                        }
                        catch(IOException ioexception)
                        {
                            logMessage(ioexception.toString());
                            logError(ioexception);
                        }
                    }
                // The transcript folder is created only as part of setting up a new web folder.
                if(!transcriptDir.exists())
                    transcriptDir.mkdirs();
            }
            packetSender = new ChatWriter(this);
            logWriter = new LogWriter(new File(webDir, "Logs"), ".txt", 2);
            server.sessionStats.add(logWriter);
            try
            {
                // This runs before loadSettings, so themes found on disk fill themeList and the
                // built-in themes are added only when none exist.
                extractThemeArchives();
            }
            catch(Exception exception)
            {
                logError(exception);
            }
            try
            {
                loadSettings();
            }
            catch(Exception exception1)
            {
                logError(exception1);
            }
            logMessage(StringFormatter.format(Translator.translate("Site %1 initialized."), new String[] {
                toString()
            }));
            System.out.println(StringFormatter.format(Translator.translate("Site %1 initialized."), new String[] {
                toString()
            }));
            // The thread joins the server's thread group and is named after the site.
            thread = new Thread(ChatServer.threadGroup, this, (new StringBuffer()).append("ChatSite: ").append(toString()).toString());
            thread.start();
        }
    }

    /**
     * Site flag 60, which comes from the flags of the site settings packet.
     */
    public boolean isModerated()
    {
        return Message.isBitSet(siteFlags, 60);
    }

    /**
     * Creates the site and its empty lists, each labeled with the site name. No folders, writer or
     * thread are created here, because init does that.
     */
    public ChatSite(int id, String name, int boardType, ChatServer chatserver)
    {
        super(id, name);
        super.boardType = boardType;
        server = chatserver;
        userList = new KeyedVector((new StringBuffer()).append("userList: ").append(toString()).toString());
        iconList = new KeyedVector(10, 1000, (new StringBuffer()).append("iconList: ").append(toString()).toString());
        emoticonList = new KeyedVector(10, 1000, (new StringBuffer()).append("emoticonList: ").append(toString()).toString());
        roomList = new KeyedVector(10, 1000, (new StringBuffer()).append("roomList: ").append(toString()).toString());
        bannerList = new KeyedVector(10, 1000, (new StringBuffer()).append("bannerList: ").append(toString()).toString());
        digiPostList = new KeyedVector(10, 1000, (new StringBuffer()).append("digiPostList: ").append(toString()).toString());
        accountList = new KeyedVector(10, 1000, (new StringBuffer()).append("accountList: ").append(toString()).toString());
        chatWatchList = new KeyedVector(10, 1000, (new StringBuffer()).append("chatWatchList: ").append(toString()).toString());
        bannedList = new KeyedVector(10, 1000, (new StringBuffer()).append("bannedList: ").append(toString()).toString());
        hostList = new KeyedVector(10, 1000, (new StringBuffer()).append("hostList: ").append(toString()).toString());
        themeList = new KeyedVector(10, 1000, (new StringBuffer()).append("themeList: ").append(toString()).toString());
    }
}
