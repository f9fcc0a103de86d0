package com.lanvitec.digichat.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvitec.digichat.common.BinaryData;
import com.lanvitec.digichat.common.SettingsFile;
import com.lanvitec.digichat.network.Message;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * ChatServer.main's options, each tried on a server started as a new process.
 */
public class OptionsTest {

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	@Test
	public void parametersFileComesAfterTheCommandLineAndItsPortsWin() throws Exception {
		File dir = ServerProcess.newDir("www");
		int port = ServerProcess.freePort();
		write(new File(dir, "parameters"), "ports=" + port + "\n");
		ServerProcess server = new ServerProcess(dir, false);
		try {
			assertTrue(server.output(), server.started());
			assertTrue(server.output(), server.output().contains("ChatServer params: ports=" + server.port + " ports=" + port));
			assertTrue(server.output(), server.output().contains("succeeded in binding to port " + port));
			assertFalse(server.output(), server.output().contains("binding to port " + server.port));
			new TestClient(port).close();
		} finally {
			server.stop();
		}
	}

	@Test
	public void languageFileReplacesPrintedTextsAndAMissingOneLeavesThem() throws Exception {
		File dir = ServerProcess.newDir("www");
		write(new File(dir, "languages/test"), "Initialization complete.=Ready to chat.\n");
		ServerProcess server = new ServerProcess(dir, false, "language=test");
		try {
			assertTrue(server.output(), server.waitFor("Ready to chat.", 30000));
		} finally {
			server.stop();
		}
		server = new ServerProcess(dir, false, "language=missing");
		try {
			assertTrue(server.output(), server.started());
		} finally {
			server.stop();
		}
	}

	@Test
	public void webRootIsAskedAgainUntilADirectoryIsGiven() throws Exception {
		File dir = ServerProcess.newDir(null);
		File www = new File(dir, "www");
		www.mkdirs();
		ServerProcess server = new ServerProcess(dir, false);
		try {
			assertTrue(server.output(), server.waitFor("Please enter the complete path:", 30000));
			server.type(new File(dir, "nowhere").getPath());
			assertTrue(server.output(), server.waitFor("Please re-enter your web server root directory.", 10000));
			server.type(www.getPath());
			assertTrue(server.output(), server.started());
		} finally {
			server.stop();
		}
		SettingsFile sf = new SettingsFile(new File(dir, "Settings/Server/settings.digi"), new File(dir, "Temp"), false);
		assertEquals(new File(www, "DigiChat").getAbsolutePath(), sf.getMessage(0).getString(0, 0));
	}

	@Test
	public void resetPasswordPutsTheAdminPasswordBackAndExits() throws Exception {
		File dir = ServerProcess.newDir("www");
		ServerProcess server = new ServerProcess(dir, false);
		try {
			assertTrue(server.output(), server.started());
			TestClient admin = new TestClient(server.port);
			assertNotNull(TestClient.find(admin.login(0, "Admin", "DigiChat"), 67586));
			Message change = new Message(68096, 1);
			change.setInt(0, 0, 0);
			change.setBinary(0, 0, new BinaryData("secret"));
			change.setBinary(0, 1, new BinaryData("DigiChat"));
			admin.send(change);
			assertNotNull(admin.receive(67335));
			// the connection saves before it reads the next request, so this reply follows the save
			admin.send(new Message(65798, 1));
			assertNotNull(admin.receive(65798));
			admin.close();
		} finally {
			server.stop();
		}
		server = new ServerProcess(dir, false);
		try {
			assertTrue(server.output(), server.started());
			assertNotNull(TestClient.find(new TestClient(server.port).login(0, "Admin", "secret"), 67586));
		} finally {
			server.stop();
		}
		server = new ServerProcess(dir, false, "resetPassword");
		assertEquals(0, server.process.waitFor());
		assertFalse(server.output(), server.output().contains("Initialization complete."));
		server = new ServerProcess(dir, false);
		try {
			assertTrue(server.output(), server.started());
			assertNotNull(TestClient.find(new TestClient(server.port).login(0, "Admin", "DigiChat"), 67586));
		} finally {
			server.stop();
		}
	}
}
