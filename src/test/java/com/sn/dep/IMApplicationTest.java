package com.sn.dep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;

/** IMApplication's requests, as MainApp joins them, against prosody and the back-end stand-in. */
public class IMApplicationTest {

	@Test(timeout = 20000) // without handleRequest, sendRequest waits for ever
	public void aRequestReachesTheOtherClientsHandleRequestAndItsAnswerComesBack() {
		MainApp asker = MainAppTest.login("asker");
		IMApplication answerer = new MainApp(MainAppTest.CONFIG) {
			@Override
			public void handleRequest(Packet packet) {
				String question = ((SpecIQ) packet).getChildElementXML().replaceAll("<[^>]*>", "");
				sendResponse(packet.getFrom(), "<answer>" + question.toUpperCase() + "</answer>");
			}
		};
		assertTrue(answerer.login("test1", "1", "2014", "advb", "answerer"));

		assertEquals("<answer xmlns=\"mof:sn:etti\">PING</answer>",
				asker.sendRequest("test1@localhost/answerer", "<question>ping</question>"));
		asker.logout();
		answerer.logout();
	}
}
