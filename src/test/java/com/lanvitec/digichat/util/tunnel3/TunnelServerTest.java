package com.lanvitec.digichat.util.tunnel3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanvitec.digichat.server.ServerProcess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** TunnelServer against a socket that speaks as HttpTunnelingServlet does. */
public class TunnelServerTest {

	TunnelServer tunnel;
	Socket servlet;
	DataOutputStream toServer;
	DataInputStream fromServer;

	@Before
	public void connect() throws Exception {
		// The test's own socket plays the servlet against a TunnelServer on a free port.
		int port = ServerProcess.freePort();
		tunnel = new TunnelServer(port);
		servlet = new Socket("127.0.0.1", port);
		toServer = new DataOutputStream(servlet.getOutputStream());
		fromServer = new DataInputStream(servlet.getInputStream());
	}

	@After
	public void close() throws Exception {
		servlet.close();
	}

	/** long clientID, int n, n x (int len, bytes), as the servlet forwards a POST. */
	void frame(long id, byte[]... packets) throws Exception {
		toServer.writeLong(id);
		toServer.writeInt(packets.length);
		for (byte[] p : packets) {
			toServer.writeInt(p.length);
			toServer.write(p);
		}
		toServer.flush();
	}

	/** The servlet's first packet for a client: [ipLen][ip][0]. */
	static byte[] announce(String ip) {
		byte[] b = new byte[ip.length() + 2];
		b[0] = (byte)ip.length();
		System.arraycopy(ip.getBytes(), 0, b, 1, ip.length());
		return b;
	}

	@Test(timeout = 10000)
	public void announcedClientReadsPacketsWithoutMarkersAndWritesFramesBack() throws Exception {
		frame(7, announce("127.0.0.2"));
		// accept returns only after an announce, and the socket it returns carries the announced
		// address.
		Socket s = tunnel.accept();
		assertEquals("127.0.0.2", s.getInetAddress().getHostAddress());

		// The last byte of each packet is a marker the client never sees: {1,2,0} and {3,0} arrive
		// as 1,2,3.
		frame(7, new byte[]{1, 2, 0}, new byte[]{3, 0});
		byte[] got = new byte[3];
		new DataInputStream(s.getInputStream()).readFully(got);
		assertArrayEquals(new byte[]{1, 2, 3}, got);
		// A short timeout proves that no marker bytes follow the data.
		s.setSoTimeout(100);
		try {
			s.getInputStream().read();
			fail("no data, yet the read did not time out");
		} catch (SocketTimeoutException e) {
		}

		OutputStream out = s.getOutputStream();
		out.write(new byte[]{4, 5});
		out.flush();
		assertEquals(7, fromServer.readLong());
		// The two written bytes come back in one frame: length 3 is the two data bytes plus a
		// trailing 0.
		assertEquals(3, fromServer.readInt());
		assertEquals(4, fromServer.readByte());
		assertEquals(5, fromServer.readByte());
		assertEquals(0, fromServer.readByte());
	}

	@Test(timeout = 10000)
	public void endOfStreamClosesTheClientAndFreesItsId() throws Exception {
		frame(8, announce("127.0.0.2"));
		Socket s = tunnel.accept();
		// A packet that ends in -1 ends the client's stream once its data, here 9, has been read.
		// Every later read then gives -1.
		frame(8, new byte[]{9, -1});
		InputStream in = s.getInputStream();
		assertEquals(9, in.read());
		assertEquals(-1, in.read());
		assertEquals(-1, in.read());
		// Closing the client's output sends a frame that holds the single byte -1.
		s.getOutputStream().close();
		assertEquals(8, fromServer.readLong());
		assertEquals(1, fromServer.readInt());
		assertEquals(-1, fromServer.readByte());

		// data for an id that was never announced is dropped; the freed id may be announced again
		frame(9, new byte[]{1, 2, 3, 0});
		frame(8, announce("127.0.0.1"));
		Socket again = tunnel.accept();
		assertEquals("127.0.0.1", again.getInetAddress().getHostAddress());
		frame(8, new byte[]{6, 0});
		assertEquals(6, again.getInputStream().read());

		// when the servlet goes, its clients' streams end
		servlet.close();
		assertEquals(-1, again.getInputStream().read());
	}
}
