package com.lanvitec.digichat.common;

import com.lanvitec.digichat.network.Message;
import com.lanvitec.digichat.util.AtomicFileWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * A settings file: Messages one after another in their wire format. A file opened for writing
 * goes to a temporary file that replaces the old one on close.
 */
public class SettingsFile {

	private Vector messages = new Vector();
	private AtomicFileWriter writer;
	private RandomAccessFile out;

	public SettingsFile(File file, File tempDir, boolean forWriting) throws IOException {
		if (forWriting) {
			writer = new AtomicFileWriter(file, tempDir);
			out = writer.openFile();
			// Clears anything already in the temporary file before the first write.
			out.setLength(0);
			return;
		}
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		// The whole file is read into memory, so its length must fit an int.
		byte[] data = new byte[(int)raf.length()];
		try {
			raf.readFully(data);
		} finally {
			raf.close();
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			// Any message that fails to parse ends the load with IllegalArgumentException, and no
			// messages are kept.
			while (in.available() > 0)
				messages.addElement(new Message(in));
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable settings file " + file + ": " + e);
		}
	}

	public int getMessageCount() {
		return messages.size();
	}

	public Message getMessage(int index) {
		return (Message)messages.elementAt(index);
	}

	public void write(Message m) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The message is built in memory first, so a failing writeTo adds nothing to the file.
		m.writeTo(new DataOutputStream(bytes));
		out.write(bytes.toByteArray());
	}

	public void close() throws IOException {
		if (writer != null)
			writer.commit();
		// A second close does nothing; a file opened for reading has no writer.
		writer = null;
	}
}
