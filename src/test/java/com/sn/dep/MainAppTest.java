package com.sn.dep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MainApp's jobs against prosody and the back-end stand-in that stubs/start runs. What MainApp
 * prints is read from System.out.
 */
public class MainAppTest {

	static final String CONFIG = System.getProperty("user.dir") + "/config.properties";

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private PrintStream stdout;

	/** A MainApp logged in as test1 under its own resource, so that clients don't replace each other. */
	static MainApp login(String resource) {
		MainApp app = new MainApp(CONFIG);
		assertTrue(app.login("test1", "1", "2014", "advb", resource));
		return app;
	}

	@Before
	public void captureOutput() {
		stdout = System.out;
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
	}

	@After
	public void restoreOutput() {
		System.setOut(stdout);
		System.out.print(printed());
	}

	private String printed() {
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void mainPrintsTheBackEndsAnswersForTheFiveSets() throws Exception {
		MainApp app = login("main-test");
		String entity = "<voucher>c017 " + System.nanoTime() + "</voucher>";
		app.post("c017", entity);
		app.logout();

		MainApp.main(new String[0]);

		String[] lines = printed().split("\\R");
		assertTrue(printed().contains("111111"));
		for (String set : new String[] { "c017", "c021", "c025", "c026", "c027" }) {
			String line = "";
			for (String l : lines)
				if (l.startsWith(set + "-----"))
					line = l;
			if (set.equals("c017"))
				assertTrue(line, line.contains(entity));
			else
				assertEquals(set + "-----<entities xmlns=\"mof:sn:etti\" EntitySet=\"" + set + "\"/>", line);
		}
		assertEquals("333", lines[lines.length - 1]);
	}
}
