package com.lanvitec.digichat.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the chat server as a user does, as a new process in a working directory of its own, and
 * collects what it prints. With licensed, the process is started through LicensedServer, which
 * sets ChatServer's licence fields by reflection (the tests' own call; no key or date does it).
 */
public class ServerProcess {

	public final File dir;
	public final int port;
	public final Process process;
	private final StringBuffer output = new StringBuffer();

	public ServerProcess(File dir, boolean licensed, String... args) throws Exception {
		this(dir, freePort(), licensed, args);
	}

	public ServerProcess(File dir, int port, boolean licensed, String... args) throws Exception {
		this(dir, port, licensed ? LicensedServer.class.getName() : "digi.digichat.ChatServer", args);
	}

	/** Starts the server through the given main class: the server's own, or a launcher of the tests. */
	public ServerProcess(File dir, int port, String main, String... args) throws Exception {
		this.dir = dir;
		this.port = port;
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Djava.awt.headless=true");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main);
		cmd.add("ports=" + port);
		for (String a : args)
			cmd.add(a);
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		process = pb.start();
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = in.readLine()) != null)
						synchronized (output) {
							output.append(line).append('\n');
							output.notifyAll();
						}
				} catch (IOException e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	/** Waits until the output holds text; false when the time runs out or the process ends. */
	public boolean waitFor(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (output) {
			while (output.indexOf(text) < 0) {
				long left = end - System.currentTimeMillis();
				if (left <= 0 || (!process.isAlive() && output.indexOf(text) < 0 && left < millis - 500))
					return output.indexOf(text) >= 0;
				output.wait(Math.min(left, 200));
			}
			return true;
		}
	}

	public boolean started() throws InterruptedException {
		return waitFor("Initialization complete.", 30000);
	}

	public void type(String line) throws IOException {
		OutputStream in = process.getOutputStream();
		in.write((line + "\n").getBytes());
		in.flush();
	}

	public String output() {
		synchronized (output) {
			return output.toString();
		}
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	public static File newDir(String webroot) throws IOException {
		File dir = File.createTempFile("digichat", "");
		dir.delete();
		dir.mkdirs();
		if (webroot != null) {
			File www = new File(dir, webroot);
			www.mkdirs();
			java.io.FileWriter w = new java.io.FileWriter(new File(dir, "setup.txt"));
			w.write("webroot=" + www.getAbsolutePath().replace("\\", "/") + "\n");
			w.close();
		}
		return dir;
	}
}
