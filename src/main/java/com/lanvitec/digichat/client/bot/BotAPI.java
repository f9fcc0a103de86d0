package com.lanvitec.digichat.client.bot;

import com.lanvitec.digichat.common.BaseItem;
import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.common.ChatWatch;
import com.lanvitec.digichat.common.CountedEntry;
import com.lanvitec.digichat.common.LicenseFeature;
import com.lanvitec.digichat.common.Ports;
import com.lanvitec.digichat.common.Version;
import com.lanvitec.digichat.network.Message;
import com.lanvitec.digichat.util.KeyedVector;
import com.lanvitec.digichat.util.StringFormatter;
import com.lanvitec.digichat.util.tunnel3.TunnelSocket;
import com.lanvitec.util.MessageQueue;
import com.jalnenex.util.Translator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Client side of a chat connection for a bot. connect() performs the handshake and login, then a
 * reader thread queues incoming packets and run() decodes them on a second thread. Room and user
 * state is kept only in the KeyedVectors here and is reported to the Bot through callbacks.
 */
public class BotAPI implements Runnable {
    private boolean connected = false;
    /**
     * It starts true so neither thread loop runs before connect. connect sets it false just before
     * starting the decoder.
     */
    private boolean stopped = true;
    private Thread decoderThread;
    private Thread readerThread;
    /**
     * Hands packets from the reader thread to the decoder thread.
     */
    private MessageQueue packetQueue = new MessageQueue();
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * Users keyed by user id. It holds users with flag 23 only while this client has flag 24.
     */
    private KeyedVector users = new KeyedVector();
    private KeyedVector spareItems = new KeyedVector(10, 1000);
    /**
     * Rooms keyed by room id, with names already passed through the filters.
     */
    private KeyedVector rooms = new KeyedVector(10, 1000);
    private KeyedVector reserveItems = new KeyedVector(10, 1000);
    /**
     * Word filters keyed by filter id. altFilters holds the list marked with flag 59.
     */
    private KeyedVector filters = new KeyedVector(10, 1000);
    private KeyedVector altFilters = new KeyedVector(10, 1000);
    private int siteId;
    private int currentIconId;
    private int sessionSetting;
    /**
     * -999 serves as the "not set" marker for ids throughout, and it is also sent on the wire
     * wherever the server assigns a value.
     */
    private int userId = -999;
    private String nickname;
    private boolean filteringEnabled = false;
    /**
     * While this still holds -999, no filter list has arrived yet. handleFilterUpdate only treats
     * flag 60 as the switch that enables filtering on that first update.
     */
    private long filterFlags = -999L;
    private long altFilterFlags;
    private long serverVersion;
    /**
     * This client's own bits, replaced whole by handleSession. Flag 24 makes users with flag 23
     * count and show. 41 adds address and host to profiles. 42 allows chat broadcasts, 44 kicking
     * and 49 the ban after a kick.
     */
    private long flags;
    private int defaultRoomId = -999;
    private int currentRoomId = -999;
    private int requestedRoomId = -999;
    private int iconId = -999;
    /**
     * Maps sequence number to {send time in ms, text}, read by checkMessageRate.
     */
    private Hashtable sentMessages = new Hashtable();
    private int messageIndex = 0;
    /**
     * These three are 0 until handleSessionLimits sets them, and 0 turns the matching check off.
     */
    private int maxRepeats = 0;
    private int floodCount = 0;
    private int floodSeconds = 0;
    private Bot bot;

    private int getUserId() {
        return this.userId;
    }

    private String getNickname() {
        return this.nickname;
    }

    private void setNickname(String name) {
        this.nickname = name;
    }

    /**
     * Flags occupy one 64-bit word, so only indices 0 to 63 are valid. Any other index throws
     * instead of being silently shifted modulo 64.
     */
    private void setFlag(int flag, boolean value) throws ArrayIndexOutOfBoundsException {
        if (flag >= 0 && flag <= 63) {
            long mask = 1L << flag;
            if (value) {
                this.flags |= mask;
            } else {
                // mask ^ -1L is the bitwise complement of the mask, so this clears only the
                // selected bit. For example, flag 3 gives mask 0x8, and the AND uses ...FFF7.
                this.flags &= mask ^ -1L;
            }

        } else {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer("flag must be between 0 and 63, inclusive: ").append(flag).toString());
        }
    }

    private boolean isFlagSet(int flag) {
        if (flag >= 0 && flag <= 63) {
            // Shift binds tighter than &, so this tests flags & (1L << flag).
            return (this.flags & 1L << flag) != 0L;
        } else {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer("flag must be between 0 and 63, inclusive: ").append(flag).toString());
        }
    }

    // Reads the server greeting, stores the server version and answers with the client's handshake value.
    private boolean handshake() throws IOException {
        // The five-second timeout covers only the greeting read, so a server that never speaks
        // makes connect() move on to the next port. It is reset to 0 (no timeout) afterwards,
        // because the reader thread blocks on reads for as long as the session lasts.
        this.socket.setSoTimeout(5000);
        // connect has opened the input: a tunnelled one must stay without a read buffer
        this.out = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream(), 256));
        // Reads one whole packet, which must arrive within the timeout set above.
        Message greeting = new Message(this.in);
        if (greeting.getType() == 67587) {
            // The server version arrives as two ints, high word first, and is combined into one
            // long. Shifting the high word before adding the low one keeps the halves apart. For
            // example, ints 1 and 2 give 0x0000000100000002.
            this.serverVersion = ((long)greeting.getInt(0, 0) << 32L) + greeting.getInt(0, 1);
            this.socket.setSoTimeout(0);
            Message reply = new Message(67587, 1);
            reply.setLong(0, 0, 288234775271964677L);
            reply.writeTo(this.out);
            // The output is buffered, so without this flush the reply would stay in the buffer
            // while the server waits for it.
            this.out.flush();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tries each configured port in order until one completes the handshake. The exception from a
     * failure is rethrown only if it happened on the last port. Failures on earlier ports are
     * swallowed and the next port is tried.
     */
    public void connect(String nickname, String password, String host, int siteId, String ports) throws Exception {
        boolean handshakeDone = false;
        this.nickname = nickname;
        this.siteId = siteId;
        // A null port list falls back to the built-in spec.
        if (ports == null) {
            Ports.parsePorts(Ports.portSpec);
        } else {
            Ports.parsePorts(ports);
        }

        // A host beginning with "http" replaces the port list with the single HTTP port, and every
        // connection then goes through the tunnel socket to that address.
        if (host.startsWith("http")) {
            Ports.clearPorts();
            Ports.parsePorts(new StringBuffer("").append(Ports.defaultPort).toString());
            Ports.servletAddress = host;
        }

        // The loop stops at the first port whose handshake succeeds. A wrong greeting type also
        // moves on to the next port.
        for(int index = 0; !handshakeDone && index < Ports.portList.size(); ++index) {
            int port = Ports.getPort(index);

            try {
                if (port == Ports.defaultPort) {
                    // This comparison tests reference identity with the literal, not string
                    // contents.
                    if (Ports.servletAddress == "") {
                        throw new Exception("HttpServlet address not specified");
                    }

                    this.socket = new TunnelSocket(Ports.servletAddress);
                } else {
                    this.socket = new Socket(host, port);
                }

                // The tunnel stream is left unbuffered, while plain sockets get a 256-byte buffer.
                // handshake() then gives the output a 256-byte buffer.
                if (Ports.getPort(index) == Ports.defaultPort) {
                    this.in = new DataInputStream(this.socket.getInputStream());
                } else {
                    this.in = new DataInputStream(new BufferedInputStream(this.socket.getInputStream(), 256));
                }

                this.out = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
                handshakeDone = this.handshake();
            } catch (Exception e) {
                if (index == Ports.portList.size() - 1) {
                    throw e;
                }
            }
        }

        // Reaching here with no handshake means the last port answered with the wrong greeting
        // type rather than throwing an exception.
        if (!handshakeDone) {
            throw new SocketException();
        } else {
            // Threads from an earlier connection are suspended, not stopped, before the new ones
            // are created.
            if (this.readerThread != null && this.readerThread.isAlive()) {
                this.readerThread.suspend();
            }

            if (this.decoderThread != null && this.decoderThread.isAlive()) {
                this.decoderThread.suspend();
            }

            // Reads packets from the server and queues them for the decoder thread.
            this.readerThread = new Thread("Reader") {
                public void run() {
                    // One EOF is tolerated with a half-second pause. A second EOF on the same
                    // connection ends the reader, even if packets were read successfully in
                    // between.
                    boolean retried = false;

                    try {
                        while(!BotAPI.this.stopped) {
                            try {
                                // Blocks until a whole packet has arrived. By now the socket has
                                // no read timeout.
                                Message packet = new Message(BotAPI.this.in);
                                BotAPI.this.packetQueue.enqueue(packet);
                            } catch (EOFException e) {
                                if (retried) {
                                    // Throwing here leaves the loop through the outer catch, the
                                    // same way as any other read error.
                                    throw new Exception();
                                }

                                try {
                                    Thread.sleep(500L);
                                    // If the sleep is interrupted, retried stays false, so the
                                    // next EOF gets another pause.
                                    retried = true;
                                } catch (InterruptedException ie) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        // When the stop came from this client, the disconnect has already
                        // happened, so it is not repeated.
                        if (!BotAPI.this.stopped) {
                            BotAPI.this.disconnect();
                        }
                    }

                }
            };
            // The decoder thread starts the reader in run(). stopped must be false before the
            // start, or both loops would exit at once.
            this.decoderThread = new Thread(this, "Decoder");
            this.stopped = false;
            this.decoderThread.start();
            // Login goes out only after the decoder is running, so the replies (session, room
            // list, login complete) are already being consumed when they arrive.
            Message login = new Message(65793, 1);
            // The row holds the site id, the user id, then the nickname, the language code, an
            // empty slot and the nickname again, with the password as binary data.
            login.setInt(0, 0, siteId);
            login.setInt(0, 1, -999);
            login.setString(0, 0, nickname);
            login.setString(0, 1, "en");
            login.setString(0, 2, null);
            login.setString(0, 3, nickname);
            login.setBinary(0, 0, new BinaryData(password));
            login.raiseFlag(0, 22);
            // Flag 23 is the invisibility choice that setInvisible stores before connecting.
            if (this.isFlagSet(23)) {
                login.raiseFlag(0, 23);
            }

            // If this write fails, sendPacket disconnects and the bot's closeDown runs, yet
            // connect still returns normally.
            this.sendPacket(login);
        }
    }

    private void handleSession(Message packet) {
        // The session packet's recipient field carries the id assigned to this client.
        this.userId = packet.recipient;
        // The server's session packet replaces the whole local flag word, including any
        // invisibility set earlier.
        this.flags = packet.getFlags(0);
    }

    private void handleLoginComplete(Message packet) {
        // Stays unset until the join below is answered by a room change for this client.
        this.currentRoomId = -999;
        // The requested room is preferred over the default one unless only the default room has a
        // password. This lookup assumes the default room is present in the room list.
        RoomEntry requestedRoom = (RoomEntry)this.rooms.getByKey(this.requestedRoomId);
        RoomEntry defaultRoom = (RoomEntry)this.rooms.getByKey(this.defaultRoomId);
        this.connected = true;
        // This must come after connected is set, because setIconID sends only while connected.
        this.setIconID(this.iconId);
        if (requestedRoom != null && (requestedRoom.password != null || defaultRoom.password == null)) {
            this.sendJoin(requestedRoom, "");
        } else {
            this.sendJoin(defaultRoom, "");
        }

        this.bot.loginComplete(true);
    }

    public boolean isConnected() {
        return this.connected;
    }

    private void disconnect() {
        // stopped is set first so both thread loops end. The bot's closeDown can run more than
        // once per session, since logout, a failed write and the decoder's exit all end here.
        this.stopped = true;
        this.connected = false;
        this.bot.closeDown();
    }

    /**
     * Acts only with permission flag 44. A target carrying flag 34 is never kicked. A name that
     * matches no known user is ignored.
     */
    public void kickUser(String name, boolean banAddress, boolean banHost, String reason) {
        if (this.isFlagSet(44)) {
            LicenseFeature user = this.findUser(name);
            if (user == null || user.hasFlag(34)) {
                return;
            }

            // A null or empty reason is replaced by a translated default. A given reason is
            // filtered first.
            if (reason != null && !"".equals(reason)) {
                reason = this.applyFilters(reason);
            } else {
                reason = StringFormatter.format(Translator.translate("You have been disconnected from %1 by the ChatMaster."), new String[]{"DigiChat"});
            }

            Message kick = new Message(66816, 1);
            kick.recipient = user.getId();
            kick.setString(0, 0, reason);
            this.sendPacket(kick);
            if (this.isFlagSet(49)) {
                int banCount = 0;
                if (banAddress) {
                    ++banCount;
                }

                if (banHost) {
                    ++banCount;
                }

                // The ban packet has one row per requested kind. When both kinds are requested,
                // the address goes in row 0 and the host name in row 1. When only the host is
                // requested, banCount - 1 is 0, so it lands in row 0.
                if (banCount > 0) {
                    Message ban = new Message(67339, banCount);
                    if (banAddress) {
                        ban.setInt(0, 0, -999);
                        ban.setString(0, 0, user.ipAddress);
                    }

                    if (banHost) {
                        ban.setInt(banCount - 1, 0, -999);
                        ban.setString(banCount - 1, 0, user.hostName);
                    }

                    ban.recipient = -1;
                    ban.roomId = -1;
                    this.sendPacket(ban);
                }
            }

        }
    }

    public void setInvisible(boolean invisible) {
        this.setFlag(23, invisible);
    }

    /**
     * The new icon is always remembered. It is sent only while connected, and handleLoginComplete
     * sends the stored value once login finishes.
     */
    public void setIconID(int iconId) {
        this.iconId = iconId;
        if (this.connected) {
            Message update = new Message(67334, 1);
            update.setInt(0, 0, this.getUserId());
            update.setInt(0, 1, iconId);
            update.setString(0, 0, this.getNickname());
            update.recipient = -1;
            update.roomId = -1;
            this.sendPacket(update);
        }
    }

    private void handleUserRoomChange(Message packet) {
        for(int i = 0; i < packet.getRowCount(); ++i) {
            // Column 0 is the user id and column 1 the new room id. Rows for unknown users are
            // skipped.
            LicenseFeature user = (LicenseFeature)this.users.getByKey(packet.getInt(i, 0));
            if (user != null) {
                this.moveUserToRoom(user, packet.getInt(i, 1));
            }
        }

    }

    /**
     * Counts are recomputed from the user list, which still holds this user in the old room, and
     * then adjusted by one. That adjustment accounts for the move before user.roomId is updated at
     * the end. Users with flag 23 count only when this client holds flag 24.
     */
    private void moveUserToRoom(LicenseFeature user, int roomId) {
        int previousRoomId = user.roomId;
        RoomEntry newRoom = (RoomEntry)this.rooms.getByKey(roomId);
        RoomEntry oldRoom = (RoomEntry)this.rooms.getByKey(user.roomId);
        if (user.getId() == this.getUserId()) {
            if (oldRoom != null) {
                oldRoom.current = false;
            }

            // If this client's own move targets an unknown room, this line throws.
            newRoom.current = true;
            this.currentRoomId = roomId;
        }

        if (newRoom != null) {
            // For example, with two users already listed in room 5 and one arriving from room 3,
            // the recount gives 2, then 3 after the increment.
            newRoom.userCount = this.countUsersInRoom(newRoom.getId());
            if (oldRoom != null && newRoom != null) {
                if (oldRoom.getId() != newRoom.getId()) {
                    if (!user.hasFlag(23) || this.isFlagSet(24)) {
                        ++newRoom.userCount;
                    }
                }
            } else if (oldRoom == null && newRoom != null && (!user.hasFlag(23) || this.isFlagSet(24))) {
                // A user arriving from an unknown room counts as an arrival too.
                ++newRoom.userCount;
            }
        }

        if (oldRoom != null) {
            oldRoom.userCount = this.countUsersInRoom(oldRoom.getId());
            if (oldRoom != null && newRoom != null && oldRoom.getId() != newRoom.getId() && (!user.hasFlag(23) || this.isFlagSet(24))) {
                oldRoom.userCount--;
            }
        }

        // The enter and move notices are decided before user.roomId changes, and they are
        // suppressed for rooms with flag 57.
        if (roomId == this.currentRoomId && user.roomId != roomId) {
            if (newRoom != null && !newRoom.hasFlag(57) && (!user.hasFlag(23) || this.isFlagSet(24))) {
                this.bot.receiveMessage(user.getName(), StringFormatter.format(Translator.translate("(This user has entered %1)"), new String[]{this.applyFilters(newRoom.getName())}));
            }
        } else if (user.roomId == this.currentRoomId && roomId != this.currentRoomId && oldRoom != null && newRoom != null && !oldRoom.hasFlag(57) && (!user.hasFlag(23) || this.isFlagSet(24))) {
            this.bot.receiveMessage(user.getName(), StringFormatter.format(Translator.translate("(This user has moved to %1)"), new String[]{this.applyFilters(newRoom.getName())}));
        }

        user.roomId = roomId;
    }

    private void handleUserLeft(Message packet) {
        for(int i = 0; i < packet.getRowCount(); ++i) {
            LicenseFeature user = (LicenseFeature)this.users.getByKey(packet.getInt(i, 0));
            if (user != null) {
                // The count is lowered directly instead of recounted, since the user is still in
                // the list at this point.
                RoomEntry room = (RoomEntry)this.rooms.getByKey(user.roomId);
                if (room != null) {
                    if (!user.hasFlag(23) || this.isFlagSet(24)) {
                        room.userCount--;
                    }

                    if (user.roomId == this.currentRoomId && !room.hasFlag(57) && (!user.hasFlag(23) || this.isFlagSet(24))) {
                        // Column 0 holds an optional leave reason, which is filtered and put in
                        // front of the notice.
                        String reason = packet.getString(i, 0);
                        String text;
                        if (reason == null) {
                            text = StringFormatter.format(Translator.translate("(This user has left %1)"), new String[]{"DigiChat"});
                        } else {
                            text = (new StringBuffer()).append(this.applyFilters(reason)).append(" ").append(StringFormatter.format(Translator.translate("(This user has left %1)"), new String[]{"DigiChat"})).toString();
                        }

                        this.bot.receiveMessage(user.getName(), text);
                    }
                }

                // The user is removed under the write lock, even though the count and notice above
                // read without it.
                this.users.setModified(true);

                try {
                    this.users.remove(user);
                } finally {
                    this.users.touch();
                }
            }
        }

    }

    private void handleSystemMessage(Message packet) {
        for(int i = 0; i < packet.getRowCount(); ++i) {
            LicenseFeature user = (LicenseFeature)this.users.getByKey(packet.getInt(i, 0));
            if (user == null && packet.hasFlag(0, 3)) {
                user = new LicenseFeature(-999, packet.getString(0, 1));
                user.iconId = packet.getInt(0, 1);
            }

            if (user != null) {
                this.bot.receiveMessage(user.getName(), packet.getString(i, 0));
            }
        }

    }

    private void handleChat(Message packet) {
        for(int i = 0; i < packet.getRowCount(); ++i) {
            LicenseFeature user = (LicenseFeature)this.users.getByKey(packet.getInt(i, 0));
            if (user == null && packet.hasFlag(0, 3)) {
                user = new LicenseFeature(-999, packet.getString(0, 1));
                user.iconId = packet.getInt(0, 1);
            }

            if (user != null) {
                // Chat packets with flag 20 that are addressed to someone else are ignored. Note
                // that return abandons the remaining rows of the packet, not just the current one.
                if (packet.recipient != this.getUserId() && packet.hasFlag(0, 20)) {
                    return;
                }

                // Echoes of this client's own messages are dropped.
                if (packet.getInt(i, 0) == this.getUserId()) {
                    return;
                }

                // A packet addressed to this client's id is private. Any other recipient, such as
                // -1, means room chat.
                if (packet.recipient == this.getUserId()) {
                    this.bot.receivePrivateMessage(user.getName(), packet.getString(i, 0));
                } else {
                    this.bot.receiveMessage(user.getName(), packet.getString(i, 0));
                }
            }
        }

    }

    private void handleSessionLimits(Message packet) {
        // Columns 1 and 2 are not read.
        this.sessionSetting = packet.getInt(0, 0);
        this.maxRepeats = packet.getInt(0, 3);
        this.floodCount = packet.getInt(0, 4);
        this.floodSeconds = packet.getInt(0, 5);
    }

    private void handleUserList(Message packet) {
        // Like the other list updates, this is bracketed by setModified(true) and a touch() in
        // finally that runs even if a row throws.
        this.users.setModified(true);

        try {
            for(int i = 0; i < packet.getRowCount(); ++i) {
                int id = packet.getInt(i, 0);
                LicenseFeature user = (LicenseFeature)this.users.getByKey(id);
                // Flag 63 on a row means deletion. Any other row inserts or updates a user.
                if (packet.hasFlag(i, 63)) {
                    if (user != null) {
                        // Column 2 of a deletion row names the room the user was in.
                        CountedEntry room = (RoomEntry)this.rooms.getByKey(packet.getInt(i, 2));
                        if (room != null && (!user.hasFlag(23) || this.isFlagSet(24))) {
                            room.userCount--;
                        }

                        this.users.removeKey(id);
                    }
                } else {
                    // Names are filtered on arrival, so findUser and kickUser only match the
                    // filtered name.
                    String name = this.applyFilters(packet.getString(i, 0));
                    if (user == null) {
                        user = new LicenseFeature(id, name);
                        // New users with flag 23 are not stored unless this client holds flag 24.
                        // The flag is read from the row, since the new object has none set yet.
                        if (!packet.hasFlag(i, 23) || this.isFlagSet(24)) {
                            // A user not stored here is still filled in below and then dropped.
                            this.users.addKeyed(user);
                        }
                    } else {
                        user.setName(name);
                    }

                    user.iconId = packet.getInt(i, 1);
                    user.roomId = packet.getInt(i, 2);
                    user.setFlags(packet.getFlags(i));
                    String address = packet.getString(i, 1);
                    String hostName = packet.getString(i, 2);
                    // A null address or host name keeps the previously known value.
                    if (address != null) {
                        user.ipAddress = address;
                    }

                    if (hostName != null) {
                        user.hostName = hostName;
                    }

                    if (id == this.getUserId()) {
                        this.setNickname(user.getName());
                        // -999 means no icon was given, so currentIconId keeps its value.
                        if (user.iconId != -999) {
                            this.currentIconId = user.iconId;
                        }
                    }
                }
            }
        } finally {
            this.users.touch();
        }

    }

    /**
     * Word filters are applied in order: the main list first, then the alternate list. Text passes
     * through unchanged while filtering is off or when the text is null.
     */
    private String applyFilters(String text) {
        if (text != null && this.filteringEnabled) {
            // A read bracket: setModified(false) before and touch() after, as in the other
            // lookups.
            this.filters.setModified(false);

            try {
                synchronized(this.filters) {
                    for(int i = 0; i < this.filters.size(); ++i) {
                        text = ((ChatWatch)this.filters.valueAt(i)).apply(text);
                    }
                }
            } finally {
                this.filters.touch();
            }

            this.altFilters.setModified(false);

            try {
                synchronized(this.altFilters) {
                    for(int i = 0; i < this.altFilters.size(); ++i) {
                        text = ((ChatWatch)this.altFilters.valueAt(i)).apply(text);
                    }
                }
            } finally {
                this.altFilters.touch();
            }
        }

        return text;
    }

    public void enterRoom(String roomName, String password) {
        // An unknown name does nothing. The name must match the filtered room name exactly.
        RoomEntry room = this.findRoom(roomName);
        if (room != null) {
            this.sendJoin(room, password);
        }

    }

    /**
     * Returns null before a room is joined and after logout.
     */
    public String getCurrentRoom() {
        RoomEntry room = (RoomEntry)this.rooms.getByKey(this.currentRoomId);
        return room == null ? null : room.getName();
    }

    private void enterRoomById(int roomId) {
        RoomEntry room = (RoomEntry)this.rooms.getByKey(roomId);
        if (room != null) {
            this.sendJoin(room, "");
        }

    }

    /**
     * A locked room with a password needs an exact match. After one match the room is unlocked, so
     * later joins skip the check until a password change locks it again.
     */
    private void sendJoin(RoomEntry room, String password) {
        if (room.locked && room.password != null) {
            if (password == null) {
                return;
            }

            if (!room.password.equals(new BinaryData(password))) {
                return;
            }

            room.locked = false;
        }

        // Once the check above passes this always holds, so a join is sent whenever the check lets
        // the call get this far.
        if (!room.locked || room.password == null) {
            Message join = new Message(66049, 1);
            join.setInt(0, 0, this.getUserId());
            join.setInt(0, 1, room.getId());
            join.recipient = -1;
            join.roomId = -1;
            this.sendPacket(join);
        }

    }

    /**
     * Name matching is exact and case-sensitive. If several entries share a name, the last match
     * wins. Returns null if none matches.
     */
    private RoomEntry findRoom(String name) {
        RoomEntry found = null;
        this.rooms.setModified(false);

        try {
            synchronized(this.rooms) {
                for(int i = 0; i < this.rooms.size(); ++i) {
                    RoomEntry room = (RoomEntry)this.rooms.valueAt(i);
                    if (room.getName().equals(name)) {
                        found = room;
                    }
                }

                return found;
            }
        } finally {
            this.rooms.touch();
        }
    }

    private LicenseFeature findUser(String name) {
        LicenseFeature found = null;
        this.users.setModified(false);

        try {
            synchronized(this.users) {
                for(int i = 0; i < this.users.size(); ++i) {
                    LicenseFeature user = (LicenseFeature)this.users.valueAt(i);
                    if (user.getName().equals(name)) {
                        found = user;
                    }
                }

                return found;
            }
        } finally {
            this.users.touch();
        }
    }

    /**
     * Throws if no room has that name.
     */
    public int getUserCountForRoom(String roomName) {
        return this.countUsersInRoom(this.findRoom(roomName).getId());
    }

    public String[] getUsersForRoom(String roomName) {
        // Like getUserCountForRoom, this throws when no room has that name. Users with flag 23 are
        // listed only while this client has flag 24.
        int roomId = this.findRoom(roomName).getId();
        Vector names = new Vector();
        this.users.setModified(false);

        try {
            synchronized(this.users) {
                for(int i = 0; i < this.users.size(); ++i) {
                    LicenseFeature user = (LicenseFeature)this.users.valueAt(i);
                    if (user.roomId == roomId && (!user.hasFlag(23) || this.isFlagSet(24))) {
                        names.add(user.getName());
                    }
                }
            }
        } finally {
            this.users.touch();
        }

        // Gives an empty array when the room has no listed users.
        return (String[])names.toArray(new String[0]);
    }

    public String[] getRoomNames() {
        Vector names = new Vector();
        this.rooms.setModified(false);

        try {
            synchronized(this.rooms) {
                for(int i = 0; i < this.rooms.size(); ++i) {
                    names.add(((RoomEntry)this.rooms.valueAt(i)).getName());
                }
            }
        } finally {
            this.rooms.touch();
        }

        return (String[])names.toArray(new String[0]);
    }

    private int countUsersInRoom(int roomId) {
        int count = 0;
        this.users.setModified(false);

        try {
            synchronized(this.users) {
                for(int i = 0; i < this.users.size(); ++i) {
                    LicenseFeature user = (LicenseFeature)this.users.valueAt(i);
                    if (user.roomId == roomId && (!user.hasFlag(23) || this.isFlagSet(24))) {
                        ++count;
                    }
                }

                return count;
            }
        } finally {
            this.users.touch();
        }
    }

    /**
     * Unlike findRoom, this comparison ignores case, so createRoom refuses names that differ from
     * an existing room only in case.
     */
    private boolean roomExists(String name) {
        this.rooms.setModified(true);

        try {
            int count = this.rooms.size();

            for(int i = 0; i < count; ++i) {
                CountedEntry room = (CountedEntry)this.rooms.valueAt(i);
                if (room.getName().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        } finally {
            this.rooms.touch();
        }

        return false;
    }

    public void createRoom(String name, String description, String password, int maxUsers, boolean restricted) {
        // A null name sends nothing. A name that matches an existing room, ignoring case, also
        // sends nothing and tells the bot nothing.
        if (name != null) {
            if (!this.roomExists(name)) {
                Message create = new Message(67330, 1);
                create.setInt(0, 0, -999);
                create.setInt(0, 1, -999);
                create.setInt(0, 3, maxUsers);
                // Without a password the binary column is left unset.
                if (password != null) {
                    create.setBinary(0, 0, new BinaryData(password));
                }

                create.setString(0, 0, name);
                create.setString(0, 1, description);
                create.recipient = -1;
                create.roomId = -1;
                if (restricted) {
                    create.raiseFlag(0, 58);
                }

                this.sendPacket(create);
            }
        }
    }

    /**
     * Column 1 holds the type of the request that failed. Only a failed login (65793) is reported
     * to the bot and ends the connection. Other failures build a message that is then dropped.
     */
    private void handleLoginError(Message packet) {
        String message = null;
        int requestType = packet.getInt(0, 1);
        // Column 0 holds the error code. Codes 1 and 7 give a message only for a login. Unknown
        // codes get the generic text below.
        switch(packet.getInt(0, 0)) {
            case 0:
                if (requestType == 65793) {
                    message = StringFormatter.format(Translator.translate("You may not connect to %1 because another user is already using the name \"%2.\" Please choose another and login again."), new String[]{"DigiChat", this.getNickname()});
                } else {
                    message = StringFormatter.format(Translator.translate("Your nickname could not be changed because the name \"%1\" is already in use by another user, or is reserved."), new String[]{packet.getString(0, 0)});
                }
                break;
            case 1:
            case 7:
                if (requestType == 65793) {
                    message = StringFormatter.format(Translator.translate("You may not connect to %1 because your name or password was not entered correctly.  Please re-enter this information and login again."), new String[]{"DigiChat"});
                }
                break;
            case 2:
                message = StringFormatter.format(Translator.translate("You may not connect to %1 because your account has been disabled."), new String[]{"DigiChat"});
                break;
            case 3:
                message = StringFormatter.format(Translator.translate("You may not connect to %1 because the version of the %1 Client (%2) is not compatible with the version of %1 Server (%3)."), new String[]{"DigiChat", Version.currentVersion(), Version.toVersionString(this.serverVersion)});
                break;
            case 4:
                message = StringFormatter.format(Translator.translate("You may not connect to %1 because the maximum number of simultaneous connections for this site has been reached."), new String[]{"DigiChat"});
                break;
            case 5:
                message = StringFormatter.format(Translator.translate("You may not connect to %1 because you have been banned from this %1 site."), new String[]{"DigiChat"});
                break;
            case 6:
                message = StringFormatter.format(Translator.translate("You may not connect to %1 because no site with the specified ID could be found."), new String[]{"DigiChat"});
                break;
            case 8:
                message = StringFormatter.format(Translator.translate("You are attempting to connect to %1 from an invalid host. Please contact the %1 Site administrator."), new String[]{"DigiChat"});
                break;
            case 9:
                message = StringFormatter.format(Translator.translate("You may not connect to %1 because the Server license has been exceeded."), new String[]{"DigiChat"});
                break;
            case 10:
                message = StringFormatter.format(Translator.translate("You may not connect to %1 because the Server license has expired."), new String[]{"DigiChat"});
        }

        if (message == null) {
            message = Translator.translate("Your request could not be fulfilled.");
        }

        if (requestType == 65793) {
            this.bot.rejectLogin(message);
            this.disconnect();
        }

    }

    private void handleRoomList(Message packet) {
        RoomEntry removedCurrentRoom = null;
        this.rooms.setModified(true);

        try {
            for(int i = 0; i < packet.getRowCount(); ++i) {
                int roomId = packet.getInt(i, 0);
                RoomEntry room = (RoomEntry)this.rooms.getByKey(roomId);
                // A row with flag 63 or no name removes the room. The "no name" fallback below is
                // never reached, because null names are already routed to removal.
                if (!packet.hasFlag(i, 63) && packet.getString(i, 0) != null) {
                    if (room == null) {
                        String name = packet.getString(i, 0);
                        if (name == null) {
                            name = new String("no name");
                        }

                        room = new RoomEntry(this, roomId, this.applyFilters(name));
                        this.rooms.addKeyed(room);
                    } else {
                        room.setName(this.applyFilters(packet.getString(i, 0)));
                    }

                    room.parentId = packet.getInt(i, 1);
                    room.mode = packet.getInt(i, 2);
                    room.capacity = packet.getInt(i, 3);
                    // The server's count is taken as it is, replacing any count kept by
                    // moveUserToRoom.
                    room.userCount = packet.getInt(i, 4);
                    room.welcomeMessage = this.applyFilters(packet.getString(i, 1));
                    room.description = this.applyFilters(packet.getString(i, 2));
                    BinaryData oldPassword = room.password;
                    room.password = packet.getBinary(i, 0);
                    // A new or changed password relocks the room, so the next join must supply it
                    // again.
                    if (room.password != null && !room.password.equals(oldPassword)) {
                        room.locked = true;
                    }

                    room.setFlags(packet.getFlags(i));
                    // Flag 62 marks the default room. Without one, the first row's id becomes the
                    // default.
                    if (packet.hasFlag(i, 62)) {
                        // If several rows carry flag 62, the last one wins.
                        this.defaultRoomId = roomId;
                    }
                } else {
                    if (room != null) {
                        this.rooms.removeKey(roomId);
                    }

                    // A removal row for the current room counts even when the room was not listed.
                    // Then room is null and no rejoin happens.
                    if (roomId == this.currentRoomId) {
                        removedCurrentRoom = room;
                    }
                }
            }

            // Once a default id is known it is kept through later lists unless a row with flag 62
            // names another.
            if (this.defaultRoomId == -999) {
                this.defaultRoomId = packet.getInt(0, 0);
            }
        } finally {
            this.rooms.touch();
        }

        // If the room this client was in disappears, it falls back to the default room.
        if (removedCurrentRoom != null) {
            this.enterRoomById(this.defaultRoomId);
        }

    }

    public void requestProfile(String name) {
        LicenseFeature user = this.findUser(name);
        if (user == null) {
            return;
        }

        int targetId = user.getId();
        Message request = new Message(67074, 1);
        // The request carries the asking user's id in column 0 and reaches the target through
        // recipient. The answer comes back as type 67073.
        request.setInt(0, 0, this.getUserId());
        request.recipient = targetId;
        this.sendPacket(request);
    }

    private void handleProfile(Message packet) {
        Properties profile = new Properties();
        // Column 0 holds the id of the user the profile belongs to.
        LicenseFeature user = (LicenseFeature)this.users.getByKey(packet.getInt(0, 0));
        // A profile of a user who has already left is dropped.
        if (user == null) {
            return;
        }

        CountedEntry room = (CountedEntry)this.rooms.getByKey(user.roomId);
        if (room != null) {
            profile.put("roomname", this.applyFilters(room.getName()));
        }

        if (this.isFlagSet(41)) {
            profile.put("ipaddress", user.ipAddress);
            profile.put("hostname", user.hostName);
        }

        profile.put("name", this.applyFilters(user.getName()));
        String realName = this.applyFilters(packet.getString(0, 0));
        String comments = this.applyFilters(packet.getString(0, 1));
        String url = this.applyFilters(packet.getString(0, 2));
        String email = this.applyFilters(packet.getString(0, 3));
        // Missing text fields become empty strings, since Properties refuses null values.
        profile.put("realname", realName == null ? "" : realName);
        profile.put("comments", comments == null ? "" : comments);
        profile.put("url", url == null ? "" : url);
        profile.put("email", email == null ? "" : email);
        int age = packet.getInt(0, 1);
        // The -999 marker is reported as an empty age.
        if (age != -999) {
            profile.put("age", String.valueOf(age));
        } else {
            profile.put("age", "");
        }

        // If both flags are set, flag 1 wins.
        if (packet.hasFlag(0, 1)) {
            profile.put("gender", Translator.translate("Male"));
        } else if (packet.hasFlag(0, 0)) {
            profile.put("gender", Translator.translate("Female"));
        } else {
            profile.put("gender", "");
        }

        this.bot.receiveProfile(user.getName(), profile);
    }

    private void handleBroadcast(Message packet) {
        for(int i = 0; i < packet.getRowCount(); ++i) {
            // The sender name comes straight from the packet instead of the user list, and neither
            // name nor text is filtered.
            String sender = packet.getString(i, 0);
            String text = packet.getString(i, 1);
            this.bot.receiveMessage(sender, text);
        }

    }

    /**
     * Flags travel in row -1, the packet header. Flag 59 selects the alternate list. Flag 61 or 62
     * in either list's flags turns filtering on, and filtering is never turned off here.
     */
    private void handleFilterUpdate(Message packet) {
        long listFlags = packet.getFlags(-1);
        if (this.filterFlags == -999L && packet.hasFlag(-1, 60)) {
            this.filteringEnabled = true;
        }

        KeyedVector list;
        if (packet.hasFlag(-1, 59)) {
            list = this.altFilters;
            this.altFilterFlags = listFlags;
        } else {
            list = this.filters;
            this.filterFlags = listFlags;
        }

        if (Message.isBitSet(this.altFilterFlags | this.filterFlags, 62) || Message.isBitSet(this.altFilterFlags | this.filterFlags, 61)) {
            this.filteringEnabled = true;
        }

        list.setModified(true);

        try {
            for(int i = 0; i < packet.getRowCount(); ++i) {
                int filterId = packet.getInt(i, 0);
                ChatWatch filter = (ChatWatch)list.getByKey(filterId);
                if (packet.hasFlag(i, 63)) {
                    if (filter != null) {
                        list.removeKey(filterId);
                    }
                } else {
                    if (filter == null) {
                        filter = new ChatWatch(filterId, packet.getString(i, 0));
                        list.addKeyed(filter);
                    } else {
                        filter.setName(packet.getString(i, 0));
                    }

                    // Column 1 holds the filter's value. The row's flags replace the filter's
                    // earlier ones.
                    filter.value = packet.getString(i, 1);
                    filter.setFlags(packet.getFlags(i));
                }
            }
        } finally {
            list.touch();
        }

    }

    /**
     * Each row logs out again, so a packet with several rows sends several leave packets.
     */
    private void handleKick(Message packet) {
        for(int i = 0; i < packet.getRowCount(); ++i) {
            String text = packet.getString(i, 0);
            // The kick text goes to the bot under the name "System" before the logout.
            this.bot.receiveMessage("System", text);
            this.logout();
        }

    }

    /**
     * Needs permission flag 42. A null user means everyone, and a null room means all rooms. An
     * unknown name cancels the broadcast.
     */
    public void sendChatBroadcast(String userName, String roomName, String text) {
        if (this.isFlagSet(42)) {
            if (userName != null && this.findUser(userName) == null) {
                return;
            }

            int targetId = userName == null ? -1 : this.findUser(userName).getId();
            Message broadcast = new Message(66307, 1);
            broadcast.recipient = targetId;
            broadcast.setInt(0, 0, -999);
            if (roomName == null) {
                broadcast.roomId = -1;
            } else {
                BaseItem room = this.findRoom(roomName);
                if (room == null) {
                    return;
                }

                broadcast.roomId = room.getId();
            }

            // The heading is translated into this client's language before it is sent.
            broadcast.setString(0, 0, Translator.translate("Chat Broadcast"));
            broadcast.setString(0, 1, this.applyFilters(text));
            this.sendPacket(broadcast);
        }
    }

    /**
     * A write failure is treated as a lost connection.
     */
    private void sendPacket(Message packet) {
        try {
            packet.writeTo(this.out);
            this.out.flush();
        } catch (IOException e) {
            this.disconnect();
        }

    }

    public void sendPrivateMessage(String userName, String text) {
        LicenseFeature user = this.findUser(userName);
        if (user != null) {
            // A private message carries the current room as its room id.
            this.sendChat(text, user.getId(), this.currentRoomId);
        }
    }

    private void sendChat(String text, int targetUser, int targetRoom) {
        // The rate check runs first and may log out. The message is still handed to sendPacket
        // afterwards.
        this.checkMessageRate(text);
        Message chat = new Message(66305, 1);
        chat.setString(0, 0, text);
        chat.setInt(0, 0, this.getUserId());
        chat.recipient = targetUser;
        chat.roomId = targetRoom;
        this.sendPacket(chat);
    }

    public void sendMessage(String text) {
        // Recipient -1 sends to the whole current room.
        this.sendChat(text, -1, this.currentRoomId);
    }

    // Logs out when messages are sent too fast or the same text is repeated too often.
    private void checkMessageRate(String text) {
        // Every sent message is stored by sequence number, and entries are never removed.
        Object[] entry = new Object[]{new Long(System.currentTimeMillis()), text};
        this.sentMessages.put(new Integer(this.messageIndex), entry);
        if (this.floodCount != 0 && this.floodSeconds != 0) {
            // Looks up the message sent floodCount - 1 positions earlier. For example, with
            // floodCount 5 at index 9, it looks at index 5. If those five messages span less than
            // floodSeconds, the session ends.
            Object[] oldest = (Object[])this.sentMessages.get(new Integer(this.messageIndex - this.floodCount + 1));
            if (oldest != null) {
                long sentAt = (Long)oldest[0];
                long elapsed = System.currentTimeMillis() - sentAt;
                // floodSeconds is in seconds and elapsed is in milliseconds. For example, 10
                // seconds compares against 10000 ms.
                if (elapsed < this.floodSeconds * 1000) {
                    this.logout();
                }
            }
        }

        if (this.maxRepeats != 0) {
            int repeats = 1;

            // Compares against at most maxRepeats - 1 earlier messages. For example, with
            // maxRepeats 3, indices i-1 and i-2 are checked. Counting the current message, three
            // equal texts trigger logout.
            for(int index = this.messageIndex - 1; index > this.messageIndex - this.maxRepeats; --index) {
                Object[] previous = (Object[])this.sentMessages.get(new Integer(index));
                // Entries are never removed, so a gap appears only below index 0, before enough
                // messages have been sent.
                if (previous == null) {
                    break;
                }

                // The window holds maxRepeats - 1 entries and every one must match, so only
                // consecutive repeats trigger. maxRepeats 1 logs out on every message.
                if (((String)previous[1]).equals(text)) {
                    ++repeats;
                }
            }

            if (repeats >= this.maxRepeats) {
                this.logout();
            }
        }

        // The index is raised last so the current message sits at messageIndex during both checks.
        ++this.messageIndex;
    }

    /**
     * The half-second pause gives the leave packet time to go out before the socket closes. The
     * user and room lists are replaced rather than cleared.
     */
    public void logout() {
        // out is null only before any connect, and then no leave packet is sent.
        if (this.out != null) {
            Message leave = new Message(65794, 1);
            leave.setInt(0, 0, this.getUserId());
            leave.setString(0, 0, null);
            leave.recipient = -1;
            leave.roomId = -1;
            this.sendPacket(leave);
            this.currentRoomId = -999;
        }

        this.users = new KeyedVector();
        this.rooms = new KeyedVector(10, 1000);

        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
        }

        try {
            if (this.socket != null) {
                this.socket.close();
            }

            if (this.in != null) {
                this.in.close();
            }

            if (this.out != null) {
                this.out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // disconnect runs even when closing failed.
        this.disconnect();
    }

    private void handleIconUpdate(Message packet) {
        for(int i = 0; i < packet.getRowCount(); ++i) {
            int icon = packet.getInt(i, 0);
            // Only a row with flag 62 changes the remembered icon. With several such rows, the
            // last one wins.
            if (packet.hasFlag(i, 62)) {
                this.iconId = icon;
            }
        }

    }

    private void handleInactive(Message packet) {
        // Column 0 holds the minutes of inactivity.
        this.bot.receiveMessage("System", StringFormatter.format(Translator.translate("You have been disconnected because you have been inactive for the past %1 minutes."), new String[]{String.valueOf(packet.getInt(0, 0))}));
        this.disconnect();
    }

    private void handlePluginMessage(Message packet) {
        String pluginName = packet.getString(0, 0);
        String text = packet.getString(0, 1);
        LicenseFeature sender = (LicenseFeature)this.users.getByKey(packet.getInt(0, 0));
        // An unknown sender is reported with an empty name.
        String senderName = sender == null ? "" : sender.getName();
        if (text != null) {
            this.bot.receivePluginStringMessage(senderName, pluginName, text);
        } else {
            // Without text, the binary column is read instead.
            this.bot.receivePluginBytesMessage(senderName, pluginName, packet.getBinary(0, 0).getBytes());
        }

    }

    public void run() {
        // The reader starts here on the decoder thread, so packets are queued only once something
        // is there to consume them.
        this.readerThread.start();

        try {
            // Keeps draining queued packets after a stop, so handlers still see what arrived
            // before the shutdown.
            while(!this.stopped || !this.packetQueue.isEmpty()) {
                Message packet = (Message)this.packetQueue.dequeue();
                this.dispatch(packet);
            }
        } catch (Exception e) {
        } finally {
            // Every way out of the loop, including an exception from a handler, ends in disconnect
            // and the bot's closeDown.
            this.disconnect();
        }

    }

    // Routes a received packet to its handler by packet type.
    private void dispatch(Message packet) throws IOException {
        switch(packet.getType()) {
            case 65794:
                this.handleUserLeft(packet);
                return;
            case 66049:
                this.handleUserRoomChange(packet);
                return;
            case 66305:
                this.handleChat(packet);
                return;
            case 66307:
                this.handleBroadcast(packet);
                return;
            case 66308:
                this.handleSystemMessage(packet);
                return;
            case 66816:
                this.handleKick(packet);
                return;
            case 66817:
                this.handleInactive(packet);
                return;
            case 67073:
                this.handleProfile(packet);
                return;
            case 67330:
                this.handleRoomList(packet);
                return;
            case 67331:
                this.handleIconUpdate(packet);
                return;
            case 67333:
                this.handleFilterUpdate(packet);
                return;
            case 67334:
                this.handleUserList(packet);
                return;
            case 67584:
                this.handleSession(packet);
                return;
            case 67585:
                this.handleLoginError(packet);
                return;
            case 67586:
                this.handleLoginComplete(packet);
                return;
            case 67843:
                this.handleSessionLimits(packet);
                return;
            case 50400772:
                this.handlePluginMessage(packet);
                return;
            // Types not listed, including the greeting type after the handshake, are dropped.
            default:
        }
    }

    /**
     * bot must not be null, because the callbacks and disconnect call it without checking.
     */
    public BotAPI(Bot bot) {
        this.bot = bot;
    }
}
