/*
 * Converts a tree of old per-topic binary .digi files into one settings.digi per directory, then
 * copies the root result into an Admin folder. convertSettings walks the source with
 * convertDirectory, which opens a SettingsFile for the matching target directory and dispatches
 * each known file name to a reader. Each reader opens the file read-only, skips an optional
 * version header through readVersion, and parses records until end of file. It packs the parsed
 * items into one or two Message rows under a fixed numeric type, and those rows are written to the
 * directory's SettingsFile in order. A failing file is logged and skipped so the rest of the tree
 * still converts.
 */
package com.lanvitec.digichat.server;

import com.lanvitec.digichat.common.AllowedHost;
import com.lanvitec.digichat.common.Account;
import com.lanvitec.digichat.common.Banner;
import com.lanvitec.digichat.common.BannedUser;
import com.lanvitec.digichat.common.BaseItem;
import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.common.ChatWatch;
import com.lanvitec.digichat.common.CountedEntry;
import com.lanvitec.digichat.common.DigiPost;
import com.lanvitec.digichat.common.IconItem;
import com.lanvitec.digichat.common.SettingsFile;
import com.lanvitec.digichat.common.Site;
import com.lanvitec.digichat.network.Message;
import com.lanvitec.digichat.util.FileCopier;
import com.lanvitec.digichat.util.KeyedVector;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SettingsMigrator {

	/**
	 * Convert the old per-file settings to settings.digi
	 */
	public static void convertSettings(File source, File target) throws IOException {

		if (!source.isDirectory()) {
			// Only a directory is accepted; a plain file fails here before any target folder is
			// created.
			throw new IllegalArgumentException("Source must be a directory.");
		}

		File adminDir = new File(target, "Admin");

		// Scratch folder under the working directory, handed to every SettingsFile this conversion
		// opens.
		File tmpFolder = new File(System.getProperty("user.dir"), "Temp"); 

		if (!adminDir.exists()) {
			adminDir.mkdirs();
		}

		// The root pass writes target/settings.digi, and its SettingsFile is closed in
		// convertDirectory's finally block, so the file is complete before the copy below.
		convertDirectory(source, source, target, tmpFolder);

		File settingsFileSrc = new File(target, "settings.digi");
		File settingsFileDst = new File(adminDir, "settings.digi");
		FileCopier.copyRecursive(settingsFileSrc, settingsFileDst, false, null);
	}


	/**
	 * Convert all settings. 
	 * Retrieve each message and store in the settings file.
	 */
	private static final void convertDirectory(File dir, File rootDirectory, File target, File tmpFolder) {

		// One dot per directory visited, as a progress trace on standard output.
		System.out.print('.');

		File targetDir;
		// The root maps to target itself; any other directory, at any depth, maps to a folder
		// directly under target with the same name.
		if (dir.equals(rootDirectory)) {
			targetDir = target;			
		} else {
			targetDir = new File(target, dir.getName());
		}

		if (!targetDir.exists()) {
			targetDir.mkdirs();	
		}		

		String[] list = dir.list();
		SettingsFile sf = null;

		try {		
			// Opened before the loop, so a subdirectory's recursive call opens its own
			// SettingsFile while this one stays open.
			sf = new SettingsFile(new File(targetDir, "settings.digi"), tmpFolder, true);

			for (int x=0; x < list.length; x++) {

				File file = new File(dir, list[x]);
				if ( file.isDirectory() ) {
					// recurse if it's a directory
					convertDirectory(file, rootDirectory, target, tmpFolder);
				} else {
					// process each file
					try {
						Message[] m = null;

						// Names are matched exactly and case-sensitively; any other file leaves m
						// null and is ignored.
						if (file.getName().equals("banners.digi")) {
							// read banners
							m = readBanners(file);

						} else if (file.getName().equals("icons.digi")) {
							// read icons
							m = readIcons(file);

						} else if (file.getName().equals("permissions.digi")) {
							// read permissions
							m = readPermissions(file);

						} else if (file.getName().equals("sites.digi")) {
							// read sites
							m = readSites(file);

						} else if (file.getName().equals("digiPost.digi")) {
							// read digiPost
							m = readDigiPost(file);

						} else if (file.getName().equals("rooms.digi")) {
							// read rooms
							m = readRooms(file);

						} else if (file.getName().equals("options.digi")) {
							// The same file name means different data by location: the root's
							// options.digi becomes the admin account, and a subfolder's becomes
							// chat master settings.
							if (dir.equals(rootDirectory)) {
								// read admin preferences
								m = readAdminOptions(file);
							} else {
								// read chat master
								m = readOptions(file);
							}

						} else if (file.getName().equals("guardian.digi")) {
							// read guardian
							m = readGuardian(file);

						} else if (file.getName().equals("access.digi")) {
							// read banned users
							m = readAccess(file);

						} else if (file.getName().equals("hosts.digi")) {
							// read allowed hosts
							m = readHosts(file);
						}						

						// Readers return arrays; null only means the file name was not recognised.
						if (m != null) {
							// put the data
							for (int i=0; i < m.length; i++) {
								sf.write(m[i]);
							}
						}

					} catch (IOException ex) {
						// Only this file is lost; the loop goes on with the next entry in the
						// directory.
						ex.printStackTrace();
					}
				}			
			}
		} catch (IOException e) {
			// Reached when the SettingsFile cannot be opened, which skips this directory's files
			// and its subdirectories.
			e.printStackTrace();

		} finally {
			// Closing in finally finishes the settings file even after a failed entry.
			try {
				if (sf != null) {
					sf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * If the file starts with the marker 3728, return the version that follows.
	 * Otherwise rewind and return 0.
	 */
	private static final int readVersion(RandomAccessFile raf) throws IOException {
		// Saved so a file without the header can be reread from its first byte.
		long fp = raf.getFilePointer();
		try {
			int head = raf.readInt();
			if (head == 3728) {
				return raf.readInt();
			}
		} catch (EOFException ex) {
		}
		// Also reached if the marker matched but the version int was cut off, so such a file is
		// parsed from byte 0 as version 0.
		raf.seek(fp);
		return 0;
	}


	/**
	 * Read guardian.digi
	 */
	private static final Message[] readGuardian(File f) throws IOException {

		RandomAccessFile raf = null;
		KeyedVector kOld = new KeyedVector(10, 1000); 

		try {
			raf = new RandomAccessFile(f, "r");
			int version = readVersion(raf);

			// The stored count is not used to bound the loop; records are read until the file
			// length is reached.
			int num = raf.readShort();
			if (num < 0) {
				num = 0;
			}
			// A record cut off mid-string throws EOFException out of this method, so none of the
			// file's entries are written.
			while ( raf.getFilePointer() < raf.length() ) {
				// read the keyword
				String key = raf.readUTF();
				// read the note/reason type
				String note = raf.readUTF();
				// convert old
				ChatWatch guard = new ChatWatch(-999, key);
				// An empty note leaves the ChatWatch's own default value in place.
				if (note.length() > 0) {
					guard.value = note;
				}
				kOld.addKeyed(guard);
			}

			// One row per keyword: int 0 is the id, string 0 the keyword, string 1 the note.
			Message m = new Message(67333, kOld.size());
			for (int i=0; i < kOld.size(); i++) {
				ChatWatch watch = (ChatWatch)kOld.valueAt(i);
				m.setInt(i, 0, watch.getId());
				m.setString(i, 0, watch.getName());
				m.setString(i, 1, watch.value);
				m.setFlags(i, watch.getFlags());
			}

			return new Message[] { m };

		} finally {
			if (raf != null) {
				try { raf.close(); raf = null;	} catch (IOException ex) {}
			}
		}
	}


	/**
	 * Read the admin options.digi
	 */
	private static final Message[] readAdminOptions(File f) throws IOException {

		RandomAccessFile raf = null;
		BinaryData bd;

		try {
			raf = new RandomAccessFile(f, "r");
			int version = readVersion(raf);

			// version 2 and later: MOTD binary data
			if (version < 2) {
				// put the old message of the day
				String motd = raf.readUTF();
				// Before version 2 the message of the day is a UTF string; from 2 on it is an int
				// length followed by that many raw bytes.
				bd = new BinaryData(motd);
			} else {
				// get the new message of the day
				int mlen = raf.readInt();
				byte[] msg = new byte[mlen];
				raf.read(msg);
				bd = new BinaryData(msg);
			}

			Message m = new Message(67335, 1);
			// A single row with id 0 and name "Admin"; its flag mask is a fixed constant, not read
			// from the file.
			m.setInt(0, 0, 0);
			m.setString(0, 0, "Admin");
			m.setFlags(0, 7205759399450640384L);
			m.setBinary(0, 0, bd);

			return new Message[] { m };


		} finally {
			if (raf != null) {
				try { raf.close(); raf = null; } catch (IOException ex) {}
			}
		}
	}


	/**
	 * Read a site's options.digi
	 */
	private static final Message[] readOptions(File f) throws IOException {

		RandomAccessFile raf = null;
		BinaryData bd;
		String username;

		try {
			raf = new RandomAccessFile(f, "r");
			int version = readVersion(raf);

			boolean visible = true;
			boolean tag_names = true;

			// a second header is read and discarded
			readVersion(raf);
			// From version 9 the two settings are bits of one int, with bit 0 for visible and bit
			// 1 for tag names; for example prefs 2 gives visible false and tag_names true. Older
			// files store two booleans.
			if (version >= 9) {
				int prefs = raf.readInt();
				// read and discarded
				if (version == 16) {
					username = raf.readUTF();
				}
				visible = (prefs & 1) != 0;
				tag_names = (prefs & 2) != 0;
			} else {
				visible = raf.readBoolean();
				tag_names = raf.readBoolean();
			}

			// This username follows the preferences in every version and is the one written to the
			// defaults row.
			username = raf.readUTF();

			// version 2 and later: MOTD binary data
			if (version < 2) {
				// put the old message of the day
				String motd = raf.readUTF();
				bd = new BinaryData(motd);
			} else {
				// get the new message of the day
				int mlen = raf.readInt();
				byte[] msg = new byte[mlen];
				raf.read(msg);
				bd = new BinaryData(msg);
			}

			// Two messages: the chat master account row (id 1) carrying the message of the day,
			// and a defaults row.
			Message[] msgs = new Message[2];

			// chat master account
			msgs[0] = new Message(67335, 1);
			msgs[0].setInt(0, 0, 1);
			msgs[0].setString(0, 0, "ChatMaster");
			msgs[0].setFlags(0, 2590695664122855424L);
			// add MOTD binary data
			msgs[0].setBinary(0, 0, bd);

			// set default attributes
			msgs[1] = new Message(67843, 1);
			// Only tag_names is carried into the output; it goes to boolean index 60 of the
			// defaults row, next to the username and three fixed ints.
			msgs[1].setBoolean(0, 60, tag_names);
			msgs[1].setString(0, 0, username);
			msgs[1].setInt(0, 0, 0);
			msgs[1].setInt(0, 1, 7);
			msgs[1].setInt(0, 2, 2);

			return msgs;
			
		} finally {
			if (raf != null) {
				try { raf.close(); raf = null; } catch (IOException ex) {}				
			}
		}
	}


	/**
	 * Read access.digi
	 */
	private static final Message[] readAccess(File f) throws IOException {

		RandomAccessFile raf = null;
		KeyedVector kOld = new KeyedVector(10, 1000); 

		try {
			raf = new RandomAccessFile(f, "r");
			int version = readVersion(raf);

			while ( raf.getFilePointer() < raf.length() ) {
				String key = raf.readUTF();
				// Each record is a UTF name followed by one boolean; true adds flag 62 to that
				// entry.
				boolean xc = raf.readBoolean();

				BaseItem banned = new BannedUser(-999, key);
				if (xc) {
					banned.addFlag(62);
				}
				kOld.addKeyed(banned);
			}

			Message m = new Message(67339, kOld.size());
			for (int i=0; i < kOld.size(); i++) {
				BaseItem banned = (BannedUser)kOld.valueAt(i);
				m.setInt(i, 0, banned.getId());
				m.setString(i, 0, banned.getName());
				m.setFlags(i, banned.getFlags());
			}
			return new Message[] { m };
			
		} finally {
			if (raf != null) {
				try { raf.close(); raf = null; } catch (IOException ex) {}
			}
		}
	}


	/**
	 * Read hosts.digi
	 */
	private static final Message[] readHosts(File f) throws IOException {

		RandomAccessFile raf = null;
		KeyedVector kOld = new KeyedVector(10, 1000); 

		try {
			raf = new RandomAccessFile(f, "r");
			int version = readVersion(raf);

			while ( raf.getFilePointer() < raf.length() ) {
				String key = raf.readUTF();
				kOld.addKeyed(new AllowedHost(-999, key));
			}

			// Hosts carry only a name, so each row holds just id, name and flags.
			Message m = new Message(16844556, kOld.size());
			for (int i=0; i < kOld.size(); i++) {
				BaseItem hst = (AllowedHost)kOld.valueAt(i);
				m.setInt(i, 0, hst.getId());
				m.setString(i, 0, hst.getName());
				m.setFlags(i, hst.getFlags());
			}
			return new Message[] { m };
			
		} finally {
			if (raf != null) {
				try { raf.close(); raf = null; } catch (IOException ex) {}				
			}
		}
	}


	/**
	 * Read permissions.digi
	 */
	private static final Message[] readPermissions(File f) throws IOException {

		RandomAccessFile raf = null;
		BinaryData bd;
		KeyedVector kOld = new KeyedVector(10, 1000); 

		try {
		raf = new RandomAccessFile(f, "r");
		int version = readVersion(raf);

		// binary passwords and right bits
		while ( raf.getFilePointer() < raf.length() ) {
			// Record layout: UTF user name, int right bits, int password length, then that many
			// password bytes.
			String usr = raf.readUTF();
			int bits = raf.readInt();
			byte passwordBytes[] = new byte[raf.readInt()];
			raf.read(passwordBytes, 0, passwordBytes.length);
			bd = new BinaryData(passwordBytes);

			Account account = new Account(-999, usr);
			// Every account starts from the same fixed flag mask with flag 31 cleared, before
			// flags for the old right bits are added.
			account.setFlags(10345505619968L);
			account.removeFlag(31);
			account.password = bd;

			// map the old right bits to flag numbers
			if ((bits & 0x1) != 0) account.addFlag(35);
			if ((bits & 0x2) != 0) account.addFlag(44);
			if ((bits & 0x4) != 0) account.addFlag(52);
			if ((bits & 0x8) != 0) account.addFlag(56);
			if ((bits & 0x10) != 0) account.addFlag(53);
			if ((bits & 0x20) != 0) account.addFlag(57);
			if ((bits & 0x40) != 0) account.addFlag(55);
			if ((bits & 0x80) != 0) account.addFlag(54);
			if ((bits & 0x400) != 0) account.addFlag(45);
			if ((bits & 0x800) != 0) account.addFlag(47);
			if ((bits & 0x1000) != 0) account.addFlag(59);
			if ((bits & 0x2000) != 0) account.addFlag(60);
			if ((bits & 0x4000) != 0) account.addFlag(46);

			kOld.addKeyed(account);
		}

		} finally {
			if (raf != null) {
				try { raf.close(); raf = null; } catch (IOException ex) {}
			}
		}

		// Built after the file is closed; if reading threw, this point is never reached.
		Message m = new Message(67335, kOld.size());
		for (int i=0; i < kOld.size(); i++) {
			Account account = (Account)kOld.valueAt(i);
			m.setInt(i, 0, account.getId());
			m.setString(i, 0, account.getName());
			m.setBinary(i, 0, account.password);
			m.setFlags(i, account.getFlags());
		}
		return new Message[] { m };
	}


	/**
	 * read digiPost.digi
	 */
	private static final Message[] readDigiPost(File f) throws IOException {

		RandomAccessFile raf = null;
		KeyedVector kOld = new KeyedVector(10, 1000); 

		try {
			raf = new RandomAccessFile(f, "r");
			int version = readVersion(raf);
			// Not a loop bound here; num == 1 only sets boolean 32 on the message below.
			int num = raf.readShort();

			// max length
			int mlen = raf.readInt();

			// send to sysops
			boolean sysops = raf.readBoolean();

			// read the posts
			while ( raf.getFilePointer() < raf.length() ) {

				String name = raf.readUTF();
				String note = raf.readUTF();
				int ftype = raf.readInt();

				DigiPost pst = new DigiPost(-999, name);
				pst.text = note;
				pst.style = ftype;
				// the old posts belong to no room: -1 sends them to every room
				pst.roomId = -1;
				kOld.addKeyed(pst); 
			}

			Message m = new Message(67332, kOld.size());
			// The maximum length, the sysops flag and the num test go to row -1, apart from the
			// per-post rows 0 to n-1.
			m.setFlags(-1, mlen);
			m.setBoolean(-1, 62, sysops);
			m.setBoolean(-1, 32, num == 1);
			for (int i=0; i < kOld.size(); i++) {
				DigiPost pst = (DigiPost)kOld.valueAt(i);
				m.setInt(i, 0, pst.getId());
				m.setInt(i, 1, pst.roomId);
				m.setInt(i, 2, pst.style);
				m.setString(i, 0, pst.getName());
				m.setString(i, 1, pst.text);
				m.setFlags(i, pst.getFlags());
			}

			return new Message[] { m };
			
		} finally {
			if (raf != null) {
				try { raf.close(); raf = null; } catch (IOException ex) {}				
			}
		}
	}


	/**
	 * Read sites.digi
	 */
	private static final Message[] readSites(File f) throws IOException {

		RandomAccessFile raf = null;
		KeyedVector kOld = new KeyedVector(10, 1000); 

		try {
			raf = new RandomAccessFile(f, "r");
			// The version is discarded because the site record layout is the same in all versions.
			readVersion(raf);

			while ( raf.getFilePointer() < raf.length() ) {
				// Unlike the other readers, sites keep the id stored in the file instead of -999.
				int id = raf.readInt();
				String name = raf.readUTF();
				kOld.addKeyed(new Site(id, name));
			}

		} finally {
			if (raf != null) {
				try { raf.close(); raf = null; } catch (IOException ex) {}
			}
		}

		Message m = new Message(67337, kOld.size());
		for (int i=0; i < kOld.size(); i++) {
			Site st = (Site)kOld.valueAt(i);
			m.setInt(i, 0, st.getId());
			m.setInt(i, 1, st.parentId);
			m.setString(i, 0, st.getName());
			m.setFlags(i, st.getFlags());
		}
		return new Message[] { m };
	}

	/**
	 * Read rooms.digi
	 */
	private static final Message[] readRooms(File f) throws IOException {

		RandomAccessFile raf = null;
		KeyedVector kOld = new KeyedVector(10, 1000); 

		try {
			raf = new RandomAccessFile(f, "r");

			int version = readVersion(raf);
			// defaultRoom is the index of the default room, which is marked with flag 62. Rooms are
			// counted from 0 in the order they appear in the file.
			int defaultRoom = raf.readShort();
			int index = 0;

			while ( raf.getFilePointer() < raf.length() ) {
				String key = raf.readUTF();
				String note = raf.readUTF();
				String topic = "";
				BinaryData bd;

				// v5 (topic, binary password)
				if (version >= 5) {
					// Field order in a record: key, note, topic (v5+), expiry long (v3+), password
					// (v5+), history flag (v7+), maximum (v8+).
					topic = raf.readUTF();
				}
				// version 3 (expire date)
				if (version >= 3) {
					// Read only to move past the expiry field; its value is not kept.
					long expr = raf.readLong();
				}
				// v5: (topic, binary password)
				if (version >= 5) {
					byte passwordBytes[] = new byte[raf.readInt()];
					raf.read(passwordBytes,0,passwordBytes.length);
					bd = new BinaryData(passwordBytes);
				} else {
					// Rooms from before version 5 get an empty-string password.
					bd = new BinaryData(""); 
				}

				// v7 (chat history)
				boolean hist = false;
				if (version >= 7) {
					hist = raf.readBoolean();
				}

				// v8 (room maximum)
				int rmax = -999;
				if (version >= 8) {
					rmax = raf.readInt();
					// A non-positive maximum is stored as -999, so 0 and -5 both become -999.
					if (rmax <= 0) {
						rmax = -999;
					}
				}

				CountedEntry room = new CountedEntry(-999, key);
				if (index == defaultRoom) {
					room.addFlag(62);
				}
				room.capacity = rmax;			
				room.welcomeMessage = note;
				room.description = topic;
				room.password = bd;
				// setFlag both sets and clears, so flag 61 mirrors the history boolean.
				room.setFlag(61, hist);
				kOld.addKeyed(room);
				index++;
			}

		} catch (Exception e) {
			// keep the rooms read so far
		} finally {
			if (raf != null) {
				try { raf.close(); raf = null; } catch (IOException ex) {}				
			}
		}

		// Columns per room row: ints id, parent, mode, capacity and user count; strings name,
		// welcome message and description; the password as binary.
		Message m = new Message(67330, kOld.size());
		for (int i=0; i < kOld.size(); i++) {
			CountedEntry room = (CountedEntry)kOld.valueAt(i);
			m.setInt(i, 0, room.getId());
			m.setInt(i, 1, room.parentId);
			m.setInt(i, 2, room.mode);
			m.setInt(i, 3, room.capacity);
			m.setInt(i, 4, room.userCount);
			m.setString(i, 0, room.getName());
			m.setString(i, 1, room.welcomeMessage);
			m.setString(i, 2, room.description);
			m.setBinary(i, 0, room.password);
			m.setFlags(i, room.getFlags());
		}

		return new Message[] { m };
	}


	/**
	 * Read banners.digi
	 */
	private static final Message[] readBanners(File f) throws IOException {

		RandomAccessFile raf = null;
		KeyedVector kOld = new KeyedVector(10, 1000); 

		try {
			raf = new RandomAccessFile(f, "r");
			int version = readVersion(raf);

			while ( raf.getFilePointer() < raf.length() ) {

				// The record order on disk is image file, then name, then link.
				String imageFile = raf.readUTF();
				String name = raf.readUTF();
				String url = raf.readUTF();

				Banner banner = new Banner(-999, name);
				banner.imageFile = imageFile;
				banner.url = url;
				kOld.addKeyed(banner);
			}

			Message m = new Message(67329, kOld.size());
			for (int i=0; i < kOld.size(); i++) {
				Banner banner = (Banner)kOld.valueAt(i);
				m.setInt(i, 0, banner.getId());
				// Room and priority are never read from the file, so they keep the Banner's own
				// values.
				m.setInt(i, 1, banner.roomId);
				m.setInt(i, 2, banner.priority);
				m.setString(i, 0, banner.getName());
				m.setString(i, 1, banner.url);
				m.setString(i, 2, banner.imageFile);
				m.setFlags(i, banner.getFlags());
			}

			return new Message[] { m };
			
		} finally {
			if (raf != null) {
				try { raf.close(); raf = null; } catch (IOException ex) {}				
			}
		}
	}


	/**
	 * Read icons.digi
	 */
	private static final Message[] readIcons(File f) throws IOException {

		RandomAccessFile raf = null;
		KeyedVector kOld = new KeyedVector(10, 1000); 

		try {
			raf = new RandomAccessFile(f, "r");
			int version = readVersion(raf);
			// defaultIcon is the zero-based position of the default icon, which is marked with flag 62.
			// Icons take their position as their id, so for example the third icon gets id 2.
			int defaultIcon = raf.readShort();
			int cnt = 0;

			while ( raf.getFilePointer() < raf.length() ) {
				String key = raf.readUTF();

				// The id is the icon's position in the file instead of -999, so ids run 0, 1, 2 in
				// file order.
				BaseItem icon = new IconItem(cnt, key);
				if (cnt == defaultIcon) {
					icon.addFlag(62);
				}
				kOld.addKeyed(icon);
				cnt++;
			}

			Message m = new Message(67331, kOld.size());
			for (int i=0; i < kOld.size(); i++) {
				// Each icon row holds only id, name and flags; flag 62 marks the default icon.
				BaseItem icon = (IconItem)kOld.valueAt(i);
				m.setInt(i, 0, icon.getId());
				m.setString(i, 0, icon.getName());
				m.setFlags(i, icon.getFlags());
			}

			return new Message[] { m };

		} finally {
			if (raf != null) {
				try { raf.close(); raf = null; } catch (IOException ex) {}				
			}
		}
	}

}
