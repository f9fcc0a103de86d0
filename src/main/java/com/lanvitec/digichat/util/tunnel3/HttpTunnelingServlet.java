package com.lanvitec.digichat.util.tunnel3;

import com.lanvitec.digichat.common.ServerDefaults;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Multiplexes DigiChat server traffic over HTTP.
 */

public class HttpTunnelingServlet extends HttpServlet implements Runnable {
	/**
	 * One socket to the chat server serves every tunnelled client, so each frame written to out is
	 * written under its lock.
	 */
	private DataInputStream			in = null;
	private DataOutputStream		out = null;
	
	private Hashtable				pendingMessages = null;						// Hashtable of Vectors of byte arrays.
	private Hashtable				lastSeen = null;							// Hashtable of Longs.
	private int						port = ServerDefaults.PORT;
	private Thread					receiveThread = null;
	private volatile boolean		running = false;
	private boolean					debug = false;

	public String getServletName() {
		return "HttpTunnelingServlet";
	}
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		String host = config.getInitParameter("Host");
		
		try {
			Socket s = new Socket(host, port);
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
		}
		catch(IOException e) {
			config.getServletContext().log("HttpTunnelingServlet unable to open socket to " + host + " " + e.toString());
			throw new ServletException(e);
		}

		System.out.println("HTTP Tunnel connected to the DigiChat server " + host);
		
		pendingMessages = new Hashtable();
		lastSeen = new Hashtable();
		running = true;
		
		receiveThread = new Thread(this, "HttpTunnelingServlet Receive Thread");
		receiveThread.start();
		
		new ClientReaper().start();
	}

	/**
	 * The body is long clientID, int n, then n times (int len, len bytes), and it is forwarded to
	 * the server in that same layout. A negative count or length ends the request with an
	 * IOException.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		//	Read everything in the post body and pass it to the server.
		DataInputStream input = new DataInputStream(req.getInputStream());
		
		long clientID = input.readLong();
		
		if(debug) System.out.println("Incoming message from " + clientID);
		
		// Marks the client as seen before its body is read.
		lastSeen.put(new Long(clientID), new Long(System.currentTimeMillis()));
		
		int numMessages = input.readInt();
		
		if(numMessages < 0) {
			throw new IOException("Invalid message count: " + numMessages);
		}
		
		//	Collect the messages as they arrive, so the buffer only grows with the data actually sent
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream payloadOut = new DataOutputStream(payload);
		byte[] chunk = new byte[8192];

		for(int i = 0;i < numMessages;i++) {
			int len = input.readInt();
			
			if(len < 0) {
				throw new IOException("Invalid message length: " + len);
			}
			
			payloadOut.writeInt(len);
			
			for(int remaining = len; remaining > 0; ) {
				int n = Math.min(remaining, chunk.length);
				
				input.readFully(chunk, 0, n);
				payloadOut.write(chunk, 0, n);
				remaining -= n;
			}
		}
		
		payloadOut.flush();
		
		//	Write the data to the server. Lock it first so no other write interferes:
		synchronized(out) {
			out.writeLong(clientID);
			out.writeInt(numMessages);
			payload.writeTo(out);
			out.flush();
		}

		//	The response to a post has an empty body
		resp.setContentType("application/octet-stream");
		resp.setContentLength(0);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		Long clientID = null;

		try {
			String query = req.getQueryString();
			
			// The id is everything after "clientID=", so it must end the query. A missing or
			// unparsable id fails the request.
			clientID = Long.valueOf(query.substring(query.indexOf("clientID=") + "clientID=".length()));
		}
		catch(Exception e) {
			getServletConfig().getServletContext().log("HttpTunnelingServlet: doGet didn't get clientID in query string. " + e.toString());
			throw new ServletException(e);
		}

		if(lastSeen.get( clientID )== null) {
			synchronized(out) {
				//	No incoming packets, but log a dummy message to force ChatServer to notice the client
				out.writeLong(clientID);	
				out.writeInt(1);

				//	The message carries the client's address
				String ipAddr = req.getRemoteAddr();
				
				if( ipAddr == null || ipAddr.length() == 0 )
				{
					ipAddr = "0.0.0.0";
				}
				
				byte[] ipBytes = ipAddr.getBytes("8859_1");
				
				out.writeInt(ipBytes.length+2);
				out.write(ipAddr.length());
				out.write(ipBytes);
				out.write(0);
			}
			
			out.flush();
		}

		// Recorded after the announcement, so messages from the server for this client are queued
		// from now on.
		lastSeen.put(clientID, new Long(System.currentTimeMillis()));

		//	Return all the data received for this clientID from the server.
		//  Buffer the data in a byte[] before actually send it.
		Vector messages = (Vector)pendingMessages.remove(clientID);
		
		if(debug) System.out.println(clientID + " checking message: " + (messages == null? "0" : messages.size() +""));
		
		// The reply is int n, then n times (int len, len bytes). n is 0 when nothing is queued.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();	//	Stream to buffer
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		
		if (messages != null) {
			dataOut.writeInt(messages.size());
			
			for(int i=0;i<messages.size();i++) {
				byte[] message = (byte[])messages.elementAt(i);
				
				dataOut.writeInt(message.length);
				dataOut.write(message);
			}
		}
		else {
			dataOut.writeInt(0);
		}
		
		//	The message is buffered so the content length can be set
		byte[] buffer = byteOut.toByteArray();
		
		resp.setContentType("application/octet-stream");			//	Content type: data stream
		resp.setContentLength(buffer.length);
		
		DataOutputStream bodyOS = new DataOutputStream(resp.getOutputStream());	//	Returned body of response is the message
		bodyOS.write(buffer);
		bodyOS.flush();
	}

	/**
	 * Frames from the server are long clientID, int size, then size bytes. Any read error stops
	 * this loop for good, and the reaper stops too because both check running.
	 */
	public void run() {	//	receive thread
		while(running) {
			try {
				if(debug) System.out.println("waiting for clientID");
				
				long clientID = in.readLong();
				
				if( debug ) {
					System.out.println("waiting for size");
				}
				
				int size = in.readInt();
				
				byte[] buffer = new byte[size];
				
				if( debug ) {
					System.out.println("waiting for data");
				}
				
				in.readFully(buffer);
				
				if (debug) {
					System.out.println("data read");
				}
				
				//	The same lock as the Hashtable's own remove in doGet: a poll takes the Vector
				//	before this message is added or after it is put back, never in between
				synchronized(pendingMessages) {
					Vector messages = (Vector)pendingMessages.get(new Long(clientID));
					
					if(messages == null) {
						// A client with no queue and no lastSeen entry was reaped or has not
						// polled yet, so its message is dropped.
						if(lastSeen.get(new Long(clientID)) == null) {
							//	Silently drop this message since the client is long gone,
							continue;
						}
						
						messages = new Vector();	//	New Vector of byte[]
					}

					if(debug) System.out.println("Received message from DigiChat server for " + clientID);
					
					messages.addElement(buffer);	//	byte[]
					pendingMessages.put(new Long(clientID), messages);
				}
			}
			catch(IOException e) {
				if (receiveThread.isInterrupted() == false) {
					getServletConfig().getServletContext().log("HttpTunnelingServlet: run couldn't read message from Network." + e.toString());
				}

				running = false;
			}
		}
	}

	public void destroy() {
		System.out.println("HTTP Tunnel halting.");
		
		running = false;
		// The interrupt marks the IOException caused by closing in as expected, so run does not
		// log it.
		receiveThread.interrupt();

		try {
			in.close();
			out.close();
		}
		catch(IOException e) {

		}
	}
	
	/**
	 * Every ReapInterval, removes clients not seen for longer than ClientTimeout, together with
	 * their queued messages.
	 */
	class ClientReaper extends Thread {
		public void run() {
			while(running) {
				Enumeration en = lastSeen.keys();
				
				while(en.hasMoreElements()) {
					Long clientID = (Long)en.nextElement();
					long lastTime = ((Long)lastSeen.get(clientID)).longValue();
					
					if(System.currentTimeMillis() - lastTime  > HttpSettings.ClientTimeout) {
						pendingMessages.remove(clientID);
						lastSeen.remove(clientID);

						//	Tell the server that the client is gone
						byte[] messageBytes = new Packet(clientID.longValue(), (byte) 0, (byte) 0).getData();
						
						try {
							synchronized(out) {
								out.writeLong(clientID);
								out.writeInt(1);
								out.writeInt(messageBytes.length);
								out.write(messageBytes);
								out.flush();
							}
						}
						catch(IOException e) {
							// A write failure stops both this loop and the receive loop once they
							// next check running.
							running = false;
						}
					}
				}
				
				try {
					Thread.sleep(HttpSettings.ReapInterval);
				}
				catch(InterruptedException e) {
					
				}
			}
		}
	}
}
