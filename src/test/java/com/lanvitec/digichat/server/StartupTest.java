package com.lanvitec.digichat.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvitec.digichat.common.SettingsFile;
import com.lanvitec.digichat.network.Message;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class StartupTest {

	/**
	 * Reads the settings file with a Temp folder beside it and returns the first message of the
	 * type. It gives null when there is none, so a caller that dereferences the result fails with
	 * a NullPointerException rather than an assertion.
	 */
	private static Message find(File file, int type) throws Exception {
		SettingsFile sf = new SettingsFile(file, new File(file.getParentFile(), "Temp"), false);
		for (int i = 0; i < sf.getMessageCount(); i++)
			if (sf.getMessage(i).getType() == type)
				return sf.getMessage(i);
		return null;
	}

	@Test
	public void startsWritesSettingsAndReadsThemBackOnRestart() throws Exception {
		File dir = ServerProcess.newDir("www");
		// the temporary files on another volume than the settings, where one is at hand
		if (new File("/dev/shm").isDirectory())
			Files.createSymbolicLink(new File(dir, "Temp").toPath(), Files.createTempDirectory(Paths.get("/dev/shm"), "digichat"));
		ServerProcess server = new ServerProcess(dir, false);
		try {
			// The server's output is the failure message, so a start that fails shows its log.
			assertTrue(server.output(), server.started());
			String out = server.output();
			assertTrue(out, out.contains("ChatServer params: ports=" + server.port));
			assertTrue(out, out.contains("1 users"));
			assertTrue(out, out.contains("0 rooms"));
			assertTrue(out, out.contains("succeeded in binding to port " + server.port));
		} finally {
			// Stopped in finally so a failed assertion does not leave the server process running
			// for later tests.
			server.stop();
		}
		// The files are checked only after the process has stopped.
		assertFalse(new File(dir, "setup.txt").exists());
		File settings = new File(dir, "Settings/Server");
		assertTrue(new File(settings, "registration.digi").exists());
		assertTrue(new File(settings, "Admin/settings.digi").exists());
		assertTrue(new File(settings, "Default/settings.digi").exists());
		Message sites = find(new File(settings, "settings.digi"), 67337);
		// Two rows, one per site; the second start below reports both Admin and Default.
		assertEquals(2, sites.getRowCount());
		Message accounts = find(new File(settings, "Default/settings.digi"), 67335);
		assertEquals("ChatMaster", accounts.getString(0, 0));

		// a second start, as a new process, reads the same sites back without asking for a web root
		server = new ServerProcess(dir, false);
		try {
			assertTrue(server.output(), server.started());
			String out = server.output();
			assertTrue(out, out.contains("Site Admin initialized."));
			assertTrue(out, out.contains("Site Default initialized."));
			// Any output line that contains "web" fails the test, not only a prompt for the web
			// root.
			assertFalse(out, out.contains("web"));
		} finally {
			server.stop();
		}
		// A restart must not add sites: the count is still two.
		assertEquals(2, find(new File(settings, "settings.digi"), 67337).getRowCount());
	}
}
