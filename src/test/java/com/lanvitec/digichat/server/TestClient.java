package com.lanvitec.digichat.server;

import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.network.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

/**
 * A chat client for the tests: a socket, the handshake and Messages as a client sends them.
 */
public class TestClient {

	/**
	 * Public so tests can close the socket directly or read its address.
	 */
	public final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	public int userId = -999;

	public TestClient(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		// Without a timeout, the handshake read in this constructor would block forever on a
		// silent server.
		socket.setSoTimeout(10000);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		// The server speaks first; the client answers with the same type and the fixed value
		// below.
		Message hello = new Message(in);
		if (hello.getType() != 67587)
			throw new IOException("no handshake: " + hello);
		Message reply = new Message(67587, 1);
		reply.setLong(0, 0, 0x0400040040000005L);
		send(reply);
	}

	/**
	 * The output is buffered, so without the flush a message could stay in the buffer.
	 */
	public void send(Message m) throws IOException {
		m.writeTo(out);
		out.flush();
	}

	/** Reads messages until one of the type comes; null when the time runs out or the stream ends. */
	public Message receive(int type, long millis) throws IOException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				// At least 1 ms, because a timeout of 0 would mean waiting without limit. The
				// timeout is left at the last remaining time, so later reads, including login, use
				// it.
				socket.setSoTimeout((int)Math.max(1, end - System.currentTimeMillis()));
				Message m = new Message(in);
				// Messages of other types are read and dropped.
				if (m.getType() == type)
					return m;
			} catch (SocketTimeoutException e) {
				return null;
			} catch (java.io.EOFException e) {
				return null;
			}
		}
		return null;
	}

	public Message receive(int type) throws IOException {
		return receive(type, 10000);
	}

	/** Logs in; returns the login burst up to 67586, or up to the status 67585 that refuses it. */
	public Vector login(int site, String name, String password) throws IOException {
		Message m = new Message(65793, 1);
		m.setInt(0, 0, site);
		m.setInt(0, 1, -999);
		m.setString(0, 0, name);
		m.setString(0, 1, "en");
		if (password != null)
			m.setBinary(0, 0, new BinaryData(password));
		send(m);
		Vector burst = new Vector();
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Message r = new Message(in);
			burst.addElement(r);
			// The user id is taken from the recipient of 67584, so it stays -999 until that
			// message arrives.
			if (r.getType() == 67584)
				userId = r.recipient;
			if (r.getType() == 67586 || r.getType() == 67585)
				break;
		}
		return burst;
	}

	/**
	 * Returns the first message of the type, or null.
	 */
	public static Message find(Vector burst, int type) {
		for (int i = 0; i < burst.size(); i++)
			if (((Message)burst.elementAt(i)).getType() == type)
				return (Message)burst.elementAt(i);
		return null;
	}

	/**
	 * Errors on close are ignored, so close can be called in cleanup without a try.
	 */
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
