/*
 * Builds a SET SpecIQ and checks the CZXP child it writes. It then registers SpecIQ's provider,
 * parses the full IQ XML back with Smack's PacketParserUtils, and requires the same child XML and
 * type. The child holds escaped & and <, so the round trip also checks that escaping survives.
 */
package com.sn.dep;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.jivesoftware.smack.packet.IQ.Type;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/** The CZXP element written by SpecIQ and read back by its provider through Smack's own parser. */
public class SpecIQTest {

	@Test
	public void theCZXPElementIsWrittenAndReadBack() throws Exception {
		SpecIQ siq = new SpecIQ();
		siq.setType(Type.SET);
		siq.setXmlstr("<put EntitySet=\"c1\" ReturnType=\"c1\"><sql>a &amp; b &lt; c</sql></put>");
		String written = siq.getChildElementXML();
		assertEquals("<CZXP  xmlns=\"mof:sn:etti\">" + siq.getXmlstr() + "</CZXP>", written);

		ProviderManager.getInstance().addIQProvider(SpecIQ.ELEMENT, SpecIQ.NAMESPACE,
				new SpecIQ().getProvider());
		XmlPullParser parser = new MXParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(siq.toXML()));
		// next() moves the parser from the document start onto the iq start tag, where parseIQ
		// begins reading.
		parser.next();
		SpecIQ read = (SpecIQ) PacketParserUtils.parseIQ(parser, null);
		assertEquals(written, read.getChildElementXML());
		assertEquals(Type.SET, read.getType());
	}
}
