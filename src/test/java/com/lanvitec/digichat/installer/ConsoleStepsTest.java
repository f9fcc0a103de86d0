package com.lanvitec.digichat.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvitec.digichat.server.ServerProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * The console steps run as a user runs them: the stand-in host (stubs/host/InstallerHost) as a new
 * process in a fresh install directory, with the answers typed on its standard input.
 */
public class ConsoleStepsTest {

	private File dir;
	private File www;
	private String output;

	private void install(String... answers) throws Exception {
		// Each install gets a new directory, so setup.txt, the webroot and the templates of one
		// test never meet another's.
		dir = ServerProcess.newDir(null);
		www = new File(dir, "www");
		www.mkdirs();
		File originals = new File(dir, "HTML_Templates/originals");
		originals.mkdirs();
		// The installer fills this template into HTML_Templates/index.html. The path is relative,
		// so the test must run from the project root.
		Files.copy(new File("src/main/HTML_Templates/originals/index.html").toPath(), new File(originals, "index.html").toPath());
		// The child runs on the test's own JVM and class path, which is how host.InstallerHost is
		// found. Standard error is merged in so every message lands in the asserted output.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "host.InstallerHost", "console", dir.getPath())
				.redirectErrorStream(true).start();
		OutputStream in = p.getOutputStream();
		// One answer per line. WWW becomes the real webroot path, which is only known once the
		// directory exists.
		for (String a : answers)
			in.write((a.replace("WWW", www.getPath()) + "\n").getBytes());
		// Closing standard input marks the end of the answers. Reading all output before waitFor
		// keeps the child from blocking on a full pipe.
		in.close();
		output = new String(p.getInputStream().readAllBytes());
		assertEquals(output, 0, p.waitFor());
	}

	private Properties setup() throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(new File(dir, "setup.txt"));
		p.load(in);
		in.close();
		// Seven keys in both cases: a demo still writes the four order keys, empty.
		assertEquals(p.toString(), 7, p.size());
		return p;
	}

	@Test
	public void demoEntryWritesSetupThatTheServersFirstStartReadsAndDeletes() throws Exception {
		// "12x" is refused and asked again. The empty order number makes this a demo, and WWW/none
		// does not exist, so the webroot is asked again.
		install("Acme Ltd", "12x", "", "chat.example.test", "WWW/none", "WWW");
		assertTrue(output, output.contains("Order Number: Invalid Order Number!\nOrder Number: "));
		assertTrue(output, output.contains("Webroot: The specified directory could not be found."));
		assertFalse("order step left out for a demo: " + output, output.contains("Key"));
		Properties p = setup();
		assertEquals("Acme Ltd", p.getProperty("companyName"));
		// Each of the four must be "" for the sum to be "": a missing key would add the text
		// "null".
		assertEquals("", p.getProperty("orderNum") + p.getProperty("serialNum") + p.getProperty("orderSerial") + p.getProperty("orderKey"));
		assertEquals(www.getPath(), p.getProperty("webroot"));
		assertEquals("chat.example.test", p.getProperty("hostname"));
		String page = new String(Files.readAllBytes(new File(dir, "HTML_Templates/index.html").toPath()));
		assertTrue(page, page.contains("<p>Chat on chat.example.test</p>"));

		// Its first start reads setup.txt, deletes it and creates www/DigiChat, as the asserts
		// below show.
		ServerProcess server = new ServerProcess(dir, false);
		try {
			assertTrue(server.output(), server.started());
			assertTrue(server.output(), server.output().contains("Registered to : Acme Ltd"));
		} finally {
			server.stop();
		}
		assertFalse(new File(dir, "setup.txt").exists());
		assertTrue(new File(www, "DigiChat").isDirectory());
	}

	@Test
	public void fullEntryAsksAgainForEachRefusedNumberAndKey() throws Exception {
		// Each field's first answer is refused and the next kept. A serial with a two-digit group,
		// a seven-digit number and a DX- key are refused.
		install("Acme Ltd", "12345", "DC-12-45678-AB-901", "DC-123-45678-AB-901",
				"1234567", "123456789012345678", "DX-123-45678", "DC-123-45678", "chat.example.test", "WWW");
		assertTrue(output, output.contains("Serial Number: Invalid Serial Number!\nSerial Number: "));
		assertTrue(output, output.contains("Order Number: Invalid Order Number!\nOrder Number: "));
		assertTrue(output, output.contains("Key: Invalid Key!\nKey: "));
		Properties p = setup();
		assertEquals("Acme Ltd", p.getProperty("companyName"));
		assertEquals("12345", p.getProperty("orderNum"));
		assertEquals("DC-123-45678-AB-901", p.getProperty("serialNum"));
		assertEquals("123456789012345678", p.getProperty("orderSerial"));
		assertEquals("DC-123-45678", p.getProperty("orderKey"));
	}
}
