package com.lanvitec.digichat.util.tunnel3;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * The client's half of the HTTP tunnel to HttpTunnelingServlet. Packets are sent by POST
 * (long clientID, int n, n x (int len, byte[len])); a thread polls by GET "?clientID=id" every
 * HttpSettings.PollInterval and queues what comes back (int n, n x (int len, byte[len])).
 * The first request is a GET, so the servlet announces the client to the chat server before any
 * data reaches it.
 */
public class TunnelConnection {
	private String			url;
	private String			pollUrl;
	private long			clientID;
	private Vector			packets = new Vector();		//	Vector of Packets not yet received
	private IOException		failure = null;
	private boolean			closed = false;

	/**
	 * The first poll runs here, before the poll thread starts. If it fails, the constructor throws
	 * and no thread is left running.
	 */
	public TunnelConnection(String url, long clientID) throws IOException {
		this.url = url;
		this.clientID = clientID;
		//	The servlet reads the id from everything after "clientID=", so it must come last
		pollUrl = url + ((url.indexOf('?') < 0) ? "?" : "&") + "clientID=" + clientID;

		poll();

		Thread poller = new Thread("TunnelConnection Poll Thread") {
			public void run() {
				while(true) {
					synchronized(packets) {
						if(closed) {
							return;
						}
						try {
							// close() notifies packets, which ends this wait early so the thread
							// exits without waiting out the interval.
							packets.wait(HttpSettings.PollInterval);
						}
						catch(InterruptedException e) {
						}
						if(closed) {
							return;
						}
					}

					try {
						poll();
					}
					catch(IOException e) {
						synchronized(packets) {
							// Stored for receive, which throws it once the queued packets are used
							// up. Polling does not resume.
							failure = e;
							packets.notifyAll();
						}
						return;
					}
				}
			}
		};
		// A daemon thread does not keep the VM running.
		poller.setDaemon(true);
		poller.start();
	}

	private HttpURLConnection open(String address) throws IOException {
		HttpURLConnection http = (HttpURLConnection)new URL(address).openConnection();
		http.setUseCaches(false);
		http.setRequestProperty("Cache-Control", "no-cache");
		// The same limit applies to connecting and to each read.
		http.setConnectTimeout(HttpSettings.ClientTimeout);
		http.setReadTimeout(HttpSettings.ClientTimeout);
		return http;
	}

	private void poll() throws IOException {
		HttpURLConnection http = open(pollUrl);

		if(http.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP tunnel poll failed: " + http.getResponseCode() + " " + http.getResponseMessage());
		}

		DataInputStream in = new DataInputStream(http.getInputStream());
		try {
			int n = in.readInt();

			for(int i = 0;i < n;i++) {
				byte[] data = new byte[in.readInt()];
				in.readFully(data);

				//	receive() never hands out an empty packet
				if(data.length > 0) {
					synchronized(packets) {
						packets.addElement(new Packet(data));
						packets.notifyAll();
					}
				}
			}
		}
		finally {
			in.close();
		}
	}

	public void send(Packet p) throws IOException {
		byte[] data = p.getData();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream bodyOut = new DataOutputStream(body);

		bodyOut.writeLong(clientID);
		// Each POST carries exactly one packet.
		bodyOut.writeInt(1);
		bodyOut.writeInt(data.length);
		bodyOut.write(data);

		HttpURLConnection http = open(url);
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/octet-stream");
		// The length is known in advance, so the body goes out with a Content-Length and
		// HttpURLConnection does not buffer it again.
		http.setFixedLengthStreamingMode(body.size());

		DataOutputStream out = new DataOutputStream(http.getOutputStream());
		body.writeTo(out);
		out.close();

		if(http.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP tunnel send failed: " + http.getResponseCode() + " " + http.getResponseMessage());
		}

		//	The reply is empty; read it to the end so the connection can be reused
		InputStream in = http.getInputStream();
		while(in.read() >= 0);
		in.close();
	}

	/**
	 * Blocks until a packet from the server arrives.
	 */
	public Packet receive() throws IOException {
		synchronized(packets) {
			// Packets already queued are still returned after close or a poll failure. The error
			// shows only once the queue is empty.
			while(packets.isEmpty()) {
				if(closed) {
					throw new IOException("HTTP tunnel closed");
				}
				if(failure != null) {
					throw failure;
				}
				try {
					packets.wait();
				}
				catch(InterruptedException e) {
					// wait clears the interrupt status when it throws, and callers see the
					// interrupt as an InterruptedIOException.
					throw new InterruptedIOException();
				}
			}
			Packet p = (Packet)packets.elementAt(0);
			packets.removeElementAt(0);
			return p;
		}
	}

	/**
	 * Stops polling. The end of the stream has been sent already by TunnelSocket.
	 */
	public void close() {
		synchronized(packets) {
			closed = true;
			packets.notifyAll();
		}
	}
}
