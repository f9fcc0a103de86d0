package com.lanvitec.digichat.util.tunnel3;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The chat server's end of the HTTP tunnel. HttpTunnelingServlet connects here over one TCP
 * connection and carries all its clients on it; accept() hands out one Socket per client.
 *
 * From the servlet: long clientID, int n, n x (int len, byte[len]).
 * To the servlet: long clientID, int len, byte[len].
 * Each packet is stream data followed by one marker byte: 0 means more follows, anything else
 * ends the stream. A client's first packet is [byte ipLen][ip, ISO-8859-1][0] and names its address.
 */
public class TunnelServer {
	/**
	 * Accepts the servlet connections. Each one carries any number of clients.
	 */
	private ServerSocket		serverSocket;
	private Vector				newClients = new Vector();		//	Vector of TunnelClients not yet accepted.

	public TunnelServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);

		// Errors from accept are ignored and the loop goes on to the next connection.
		Thread t = new Thread("TunnelServer Accept Thread") {
			public void run() {
				while(true) {
					try {
						// Each servlet connection is read on its own thread, so this loop goes
						// straight back to accept.
						new ServletLink(serverSocket.accept()).start();
					}
					catch(IOException e) {
					}
				}
			}
		};
		// Daemon, so the accept loop does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Blocks until a new client announces itself through a servlet.
	 */
	public Socket accept() throws IOException {
		synchronized(newClients) {
			// A loop, not an if. notifyAll can wake several accept callers for one client, and all
			// but one must wait again.
			while(newClients.isEmpty()) {
				try {
					newClients.wait();
				}
				catch(InterruptedException e) {
					// accept declares only IOException, so an interrupt is reported as
					// InterruptedIOException.
					throw new InterruptedIOException();
				}
			}
			// The oldest first, so clients are handed out in the order they announced themselves.
			Socket s = (Socket)newClients.elementAt(0);
			newClients.removeElementAt(0);
			return s;
		}
	}

	/**
	 * One servlet connection, read on its own thread.
	 */
	class ServletLink extends Thread {
		private Socket				socket;
		private DataInputStream		in;
		private DataOutputStream	out;
		/**
		 * Only this link's thread reads or changes the map.
		 */
		private Hashtable			clients = new Hashtable();		//	Long clientID -> TunnelClient

		ServletLink(Socket socket) throws IOException {
			super("TunnelServer Receive Thread");
			setDaemon(true);
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		public void run() {
			try {
				while(true) {
					long clientID = in.readLong();
					int n = in.readInt();

					// A negative count or length means the stream is out of step. Throwing ends
					// the whole link, and all its clients with it.
					if(n < 0) {
						throw new IOException("Invalid message count: " + n);
					}

					// A frame with n of 0 carries no packets.
					for(int i = 0;i < n;i++) {
						int len = in.readInt();

						if(len < 0) {
							throw new IOException("Invalid message length: " + len);
						}

						byte[] data = new byte[len];
						in.readFully(data);
						receive(clientID, data);
					}
				}
			}
			catch(IOException e) {
			}

			//	The servlet is gone, and with it all its clients
			try {
				socket.close();
			}
			catch(IOException e) {
			}

			// Each remaining client gets a lone end marker, so its reader returns -1 instead of
			// waiting forever.
			Enumeration en = clients.elements();
			while(en.hasMoreElements()) {
				((TunnelClient)en.nextElement()).receive(new byte[]{-1});
			}
			clients.clear();
		}

		private void receive(long clientID, byte[] data) {
			Long key = new Long(clientID);
			TunnelClient client = (TunnelClient)clients.get(key);

			if(client == null) {
				//	Only a first contact starts a client. Anything else is for a client already gone.
				if(data.length < 3 || data.length != (data[0] & 0xff) + 2 || data[data.length - 1] != 0) {
					return;
				}

				InetAddress address;
				try {
					// An address that cannot be parsed or resolved drops the packet, and no client
					// is announced.
					address = InetAddress.getByName(new String(data, 1, data.length - 2, "8859_1"));
				}
				catch(IOException e) {
					return;
				}

				// The announcement packet is not queued on the client. Its stream data starts with
				// the next packet.
				client = new TunnelClient(this, clientID, address);
				clients.put(key, client);

				// The client is put into clients before accept can see it, so packets that arrive
				// before accept returns are queued on it.
				synchronized(newClients) {
					newClients.addElement(client);
					newClients.notifyAll();
				}
			}
			else if(data.length > 0) {
				// An empty packet is never queued, because the reader looks at the last byte of
				// every packet.
				client.receive(data);

				//	End of stream: forget the id, as the servlet announces it again if it comes back
				if(data[data.length - 1] != 0) {
					clients.remove(key);
				}
			}
		}

		/**
		 * Every TunnelClient on this link writes through out from its own thread. The lock keeps
		 * two frames from interleaving.
		 */
		void send(long clientID, byte[] data) throws IOException {
			synchronized(out) {
				out.writeLong(clientID);
				out.writeInt(data.length);
				out.write(data);
				out.flush();
			}
		}
	}

	/**
	 * The socket for one tunnel client. Reads honour setSoTimeout; setSoLinger does nothing.
	 */
	class TunnelClient extends Socket {
		private ServletLink		link;
		private long			clientID;
		private InetAddress		address;
		private Vector			packets = new Vector();		//	Vector of byte[] not yet read
		/**
		 * 0 means reads wait without a limit.
		 */
		private int				timeout = 0;

		private InputStream input = new InputStream() {
			private byte[]	buffer;
			private int		index;

			//	Returns false at the end of the stream. The marker byte is never handed out.
			private boolean fill() throws IOException {
				synchronized(packets) {
					// A buffer whose only unread byte is the marker counts as used up.
					while(buffer == null || index >= buffer.length - 1) {
						// The end marker stays in buffer, so every later read also returns -1.
						if(buffer != null && buffer[buffer.length - 1] != 0) {
							return false;
						}

						// The timeout runs from the start of this wait, so a wakeup that finds no
						// packet does not restart it.
						long start = System.currentTimeMillis();
						while(packets.isEmpty()) {
							// wait(0) waits without a limit, which is what a timeout of 0 needs.
							long delay = 0;

							if(timeout > 0) {
								// For example, with a timeout of 500 ms and 200 ms already gone,
								// the next wait is 300 ms.
								delay = timeout - (System.currentTimeMillis() - start);
								if(delay <= 0) {
									throw new SocketTimeoutException("Read timed out");
								}
							}

							try {
								packets.wait(delay);
							}
							catch(InterruptedException e) {
								throw new InterruptedIOException();
							}
						}

						buffer = (byte[])packets.elementAt(0);
						packets.removeElementAt(0);
						index = 0;
					}
					return true;
				}
			}

			public int available() {
				return (buffer == null) ? 0 : Math.max(0, buffer.length - 1 - index);
			}

			public int read() throws IOException {
				if(!fill()) {
					return -1;
				}
				return buffer[index++] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if(len == 0) {
					return 0;
				}
				if(!fill()) {
					return -1;
				}

				// At most the rest of the current packet, minus its marker. A short count is
				// normal.
				int n = Math.min(len, buffer.length - 1 - index);
				System.arraycopy(buffer, index, b, off, n);
				index += n;
				return n;
			}
		};

		private OutputStream output = new OutputStream() {
			private boolean					closed = false;
			private ByteArrayOutputStream	buffer = new ByteArrayOutputStream();

			private void send(boolean last) throws IOException {
				// An empty flush sends nothing. close always sends, so the far end sees the end
				// marker.
				if(buffer.size() > 0 || last) {
					buffer.write(last ? -1 : 0);
					byte[] data = buffer.toByteArray();
					buffer.reset();
					link.send(clientID, data);
				}
			}

			public synchronized void write(int b) throws IOException {
				if(closed) {
					throw new SocketException("Socket output is closed");
				}
				buffer.write(b);
			}

			public synchronized void write(byte[] b, int off, int len) throws IOException {
				if(closed) {
					throw new SocketException("Socket output is closed");
				}
				buffer.write(b, off, len);
			}

			public synchronized void flush() throws IOException {
				if(!closed) {
					send(false);
				}
			}

			public synchronized void close() throws IOException {
				if(!closed) {
					// closed is set before sending. If the send fails, the stream stays closed and
					// a second close does not try again.
					closed = true;
					send(true);
				}
			}
		};

		TunnelClient(ServletLink link, long clientID, InetAddress address) {
			this.link = link;
			this.clientID = clientID;
			this.address = address;
		}

		void receive(byte[] data) {
			synchronized(packets) {
				packets.addElement(data);
				packets.notifyAll();
			}
		}

		public InetAddress getInetAddress() {
			return address;
		}

		public InputStream getInputStream() {
			return input;
		}

		public OutputStream getOutputStream() {
			return output;
		}

		public void setSoLinger(boolean on, int linger) {
		}

		/**
		 * 0 means no limit, as with a plain Socket.
		 */
		public void setSoTimeout(int timeout) {
			this.timeout = timeout;
		}
	}
}
