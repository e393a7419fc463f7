/*
 * Drives MainApp's main method and its post, date, message and config calls against a live XMPP
 * server, and reads what MainApp prints by redirecting System.out into a buffer for each test.
 * captureOutput swaps the stream before every test, and restoreOutput puts it back and replays the
 * captured text so that it still appears in the test log. login and CONFIG are shared with
 * IMApplicationTest. awaitPrinted polls the buffer because some output is printed by listener
 * threads after the call that caused it has returned.
 */
package com.sn.dep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MainApp's jobs against prosody and the back-end stand-in that stubs/start runs. What MainApp
 * prints is read from System.out.
 */
public class MainAppTest {

	/**
	 * The file is looked up in the working directory, so the tests must run from the project
	 * folder.
	 */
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
		// UTF-8 is used both here and in printed(), so the Chinese text checked below is read back
		// unchanged.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
	}

	@After
	public void restoreOutput() {
		System.setOut(stdout);
		// Replays the captured output onto the real stdout so that it is not lost.
		System.out.print(printed());
	}

	private String printed() {
		return out.toString(StandardCharsets.UTF_8);
	}

	private void awaitPrinted(String text) throws InterruptedException {
		// Polls at most 100 times at 100 ms, about ten seconds, before the final assert fails.
		for (int i = 0; i < 100 && !printed().contains(text); i++)
			Thread.sleep(100);
		assertTrue("never printed: " + text, printed().contains(text));
	}

	@Test
	public void mainPrintsTheBackEndsAnswersForTheFiveSets() throws Exception {
		MainApp app = login("main-test");
		String entity = "<voucher>c017 " + System.nanoTime() + "</voucher>";
		app.post("c017", entity);
		app.logout();

		MainApp.main(new String[0]);

		// \R splits on any line break, so the checks work with either line-ending style.
		String[] lines = printed().split("\\R");
		assertTrue(printed().contains("111111"));
		for (String set : new String[] { "c017", "c021", "c025", "c026", "c027" }) {
			// If a set is printed more than once, the last line that starts with its name is the
			// one checked.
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

	@Test
	public void postedEntitiesAreFoundAndCountedSinceADate() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// One second back, because the format drops milliseconds: an entity stored within the
		// current second still counts as at or after before.
		String before = format.format(new Date(System.currentTimeMillis() - 1000));
		MainApp app = login("post-test");

		assertTrue(app.testDate().matches("<id xmlns=\"mof:sn:etti\">\\d+</id>"));
		String since = app.getByDate("/c015", before, "ddd");
		// The asserts expect testDate to have added ten /c015 entities since before, whose content
		// includes a_id 1 and a_id 10.
		assertTrue(since.contains("\"a_id\":1,") && since.contains("\"a_id\":10,"));
		assertEquals("<count xmlns=\"mof:sn:etti\">10</count>", app.getByDateCount("/c015", before, "x"));
		// A minute ahead lies after every stored entity, so the answer is an empty entities
		// element.
		String later = format.format(new Date(System.currentTimeMillis() + 60000));
		assertEquals("<entities xmlns=\"mof:sn:etti\" EntitySet=\"/c015\"/>", app.getByDate("/c015", later, "ddd"));
		app.logout();
	}

	@Test
	public void messagesComeBackToTheHandlers() throws Exception {
		// Recorded, not read from the output: the listener prints the same reply on its own thread,
		// between the two lines that MainApp's handleMessage(msg, ns) prints.
		List<String> unwrapped = new ArrayList<>();
		MainApp app = new MainApp(CONFIG) {
			@Override
			public void handleMessage(Message msg, String nameSpace) {
				unwrapped.add(nameSpace + " " + msg.getBody());
			}
		};
		assertTrue(app.login("test1", "1", "2014", "advb", "message-test"));
		app.testMessage2();
		// Waits up to about ten seconds for the body of testMessage2's reply to be printed.
		awaitPrinted("<body>国库集中支付</body>");

		app.testMessage();
		// The list must hold exactly one entry: testMessage2's reply never reaches this override,
		// and testMessage's reply reaches it once, with namespace 00000.
		assertEquals(List.of("00000 国库集中支付"), unwrapped);
		app.logout();
	}

	@Test
	public void settingsComeFromConfigProperties() throws Exception {
		Properties file = new Properties();
		file.load(new FileInputStream(CONFIG));
		// Property must return the same three values that java.util.Properties reads from the file
		// directly.
		for (String key : new String[] { "ipaddress", "port", "toUser" })
			assertEquals(file.getProperty(key), Property.getPropertys(CONFIG).getProperty(key));
	}
}
