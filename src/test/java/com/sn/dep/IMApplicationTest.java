/*
 * Runs IMApplication's requests through logged-in MainApp clients against a live XMPP server and
 * checks the text that each call returns. Each test logs in as test1 under its own resource
 * through MainAppTest.login and logs out at the end. The last test runs three clients at once, and
 * one of them overrides handleRequest to answer the others. Answers are compared as strings, so
 * element names, the mof:sn:etti namespace and attribute order matter unless a test checks them
 * piece by piece.
 */
package com.sn.dep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.IQ.Type;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;

/** IMApplication's requests, as MainApp joins them, against prosody and the back-end stand-in. */
public class IMApplicationTest {

	/**
	 * The JID that the SendIQ and userAuth tests address, read from config.properties in the
	 * working directory.
	 */
	private static final String TO_USER = Property.getPropertys(MainAppTest.CONFIG).getProperty("toUser");

	@Test
	public void loginChecksThePasswordAndLogoutEndsTheConnection() {
		// A wrong password must make login return false rather than throw.
		assertFalse(new MainApp(MainAppTest.CONFIG).login("test1", "wrong", "2014", "advb", "login-test"));
		MainApp app = MainAppTest.login("login-test");
		assertTrue(app.get("c030").startsWith("<entities"));
		app.logout();
		// After logout, get must fail with the IllegalStateException that Smack raises on a closed
		// connection. The AssertionError thrown inside the try is not caught, because it is not an
		// IllegalStateException.
		try {
			app.get("c030");
			throw new AssertionError("a request went out after logout");
		} catch (IllegalStateException e) {
			assertEquals("Not connected to server.", e.getMessage());
		}
	}

	@Test
	public void anEntityPutIsFoundByIdAndBySet() {
		MainApp app = MainAppTest.login("put-test");
		// nanoTime makes the content unique, so the contains checks cannot match an entity stored
		// by an earlier run.
		String entity = "<voucher>put " + System.nanoTime() + "</voucher>";
		// put answers with an id element such as <id xmlns="mof:sn:etti">7</id>, and stripping
		// every tag leaves just 7, the key used below.
		String id = app.put("c030", entity).replaceAll("<[^>]*>", "");

		String found = app.getByID("c030", id);
		// prosody may write the attributes in another order
		assertTrue(found, found.startsWith("<entity ") && found.contains(" id=\"" + id + "\"")
				&& found.endsWith(">" + entity + "</entity>"));
		// The same entity must also appear in the whole-set listing that get returns.
		assertTrue(app.get("c030").contains(entity));
		app.logout();
	}

	@Test
	public void getBySqlQueriesWithoutWritingAndDeleteRemovesTheEntity() {
		MainApp app = MainAppTest.login("sql-test");
		String id = app.put("c031", "<voucher>sql</voucher>").replaceAll("<[^>]*>", "");
		String sql = "select id from entity where entityset = 'c031' and id = " + id;
		assertEquals("<rows xmlns=\"mof:sn:etti\"><row><id>" + id + "</id></row></rows>", app.getBySql("c031", sql));
		// The SQL text must not show up in the set's listing, which shows that getBySql stored
		// nothing.
		assertFalse(app.get("c031").contains(sql));

		app.delete("c031", id);
		// After the delete, getByID returns an error answer naming item-not-found rather than
		// throwing.
		assertTrue(app.getByID("c031", id).contains("<item-not-found"));
		app.logout();
	}

	@Test
	public void refusedRequestsGiveTheErrorElement() {
		MainApp app = MainAppTest.login("error-test");
		String unknown = app.SendIQ(TO_USER, "<unknown xmlns=\"mof:sn:etti\"/>", Type.GET);
		// An element that the receiver does not know comes back as the error element, not as an
		// exception.
		assertTrue(unknown, unknown.startsWith("<error") && unknown.contains("<feature-not-implemented"));
		// Date text that cannot be parsed gives bad-request in the same way.
		String badDate = app.getByDate("c030", "not a date", "ddd");
		assertTrue(badDate, badDate.startsWith("<error") && badDate.contains("<bad-request"));
		app.logout();
	}

	@Test
	public void userAuthAndSendIQRequestGiveTheFirstElementOfTheAnswer() {
		MainApp app = MainAppTest.login("auth-test");
		String count = "<getByDateCount xmlns=\"mof:sn:etti\" EntitySet=\"c032\">2014-01-01 00:00:00</getByDateCount>";
		// No test in this class posts to c032, so its count since any date is 0. userAuth and
		// SendIQRequest must both return that same first element.
		assertEquals("<count xmlns=\"mof:sn:etti\">0</count>", app.userAuth(TO_USER, count));
		assertEquals("<count xmlns=\"mof:sn:etti\">0</count>", app.SendIQRequest(TO_USER, count, Type.GET));
		app.logout();
	}

	@Test(timeout = 30000) // a request that no one answers gives "" after Smack's reply timeout
	public void aRequestReachesTheOtherClientsHandleRequestAndItsAnswerComesBack() {
		MainApp asker = MainAppTest.login("asker");
		MainApp other = MainAppTest.login("other");
		IMApplication answerer = new MainApp(MainAppTest.CONFIG) {
			@Override
			public void handleRequest(Packet packet) {
				// a reply from another client reaches the asker first
				other.sendResponse(packet.getFrom(), "<answer>from another client</answer>");
				// Stripping the tags from the CZXP child leaves the question text, so ping is
				// answered with PING.
				String question = ((SpecIQ) packet).getChildElementXML().replaceAll("<[^>]*>", "");
				sendResponse(packet.getFrom(), "<answer>" + question.toUpperCase() + "</answer>");
			}
		};
		assertTrue(answerer.login("test1", "1", "2014", "advb", "answerer"));

		// MainApp's handleRequest doesn't answer
		assertEquals("", asker.sendRequest("test1@localhost/other", "<question>ping</question>"));
		// Only the answer from the client that was asked is returned, and it carries the
		// mof:sn:etti namespace, which the text sent by handleRequest does not.
		assertEquals("<answer xmlns=\"mof:sn:etti\">PING</answer>",
				asker.sendRequest("test1@localhost/answerer", "<question>ping</question>"));
		assertEquals("<answer xmlns=\"mof:sn:etti\">PONG</answer>",
				asker.SendIQRequest("test1@localhost/answerer", "<question>pong</question>", Type.GET));
		asker.logout();
		other.logout();
		answerer.logout();
	}
}
