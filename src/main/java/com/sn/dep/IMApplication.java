/*
 * Abstract XMPP client built on Smack: the path constructor loads a property file, and login reads
 * host, port and the default recipient from it, connects, logs in and registers listeners, while
 * subclasses supply the message and request handlers. Outgoing requests are SpecIQ packets that
 * carry a caller-built XML string. Each request method opens a packet collector before sending,
 * waits up to a timeout for one reply, cancels the collector and uses dom4j to turn the reply into
 * its first nested element's XML, an error element, or an empty string. Entity helpers such as
 * getByDate, put or delete wrap their arguments in a named XML element and send it to the
 * configured toUser. login and the entity helpers read load, which only the path constructor sets.
 */
package com.sn.dep;

import java.io.StringReader;
import java.util.List;
import java.util.Random;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQ.Type;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xml.sax.SAXException;

public abstract class IMApplication {

	/**
	 * The single connection shared by every send method; getConnect creates it during login and a
	 * new login replaces it, so every send needs login to have run first.
	 */
	private XMPPConnection connect;

	/**
	 * Properties from the path constructor; login reads port, ipaddress and toUser, and the entity
	 * helpers read toUser again on each call.
	 */
	private Property load = null;

	/**
	 * Recipient read from the toUser property at login and reset to null by logout.
	 */
	private String xmppToUser = null;

	public IMApplication() {

	}

	public IMApplication(String filepath) {

		this.load = Property.getPropertys(filepath);
	}

	/**
	 * Builds a fresh connection for host and port with reconnection allowed and stores it in
	 * connect; it does not open the socket, which login does with connect().
	 */
	private XMPPConnection getConnect(String host, int port) {
		ConnectionConfiguration config = new ConnectionConfiguration(host, port);

		config.setSocketFactory(null);
		config.setReconnectionAllowed(true);

		connect = new XMPPConnection(config);
		return connect;
	}

	/**
	 * Order matters: configure, connect, log in with appid as the resource, and only then run
	 * registers the provider and listeners. On XMPPException the connection is dropped if it had
	 * opened and false is returned; a non-numeric port throws NumberFormatException, which is not
	 * caught here.
	 */
	public boolean login(String user, String pwd, String year, String spid, String appid) {
		try {
			int port = Integer.parseInt(load.getProperty("port"));
			xmppToUser = load.getProperty("toUser");
			getConnect(this.load.getProperty("ipaddress"), port);
			if (this.connect == null)
				return false;
			else {
				this.connect.connect();
				this.connect.login(user, pwd, appid);
				run();
				return true;
			}
		} catch (XMPPException xe) {
			xe.printStackTrace();
			if (this.connect.isConnected())
				this.connect.disconnect();
			return false;
		}

	}

	/**
	 * Disconnects only when connected; if the connection is already down, xmppToUser keeps its
	 * value.
	 */
	public void logout() {
		if (connect.isConnected()) {
			connect.disconnect();
			xmppToUser = null;
		}
	}

	/**
	 * Sends body as a GET SpecIQ and matches the reply by the packet id Smack assigned, so
	 * unrelated IQs are ignored. For an error reply, the first child named error is returned;
	 * otherwise the child element XML is parsed and its first nested element is returned, e.g.
	 * <x><a/><b/></x> gives <a/>. A timeout, a parse failure or an empty payload yields "".
	 */
	public String userAuth(String to, String body) {
		SpecIQ siq = new SpecIQ();
		siq.setTo(to);
		siq.setType(Type.GET);
		siq.setXmlstr(body);
		PacketFilter filter = new AndFilter(new PacketIDFilter(siq.getPacketID()),
				new PacketTypeFilter(SpecIQ.class));

		PacketCollector collector = this.connect.createPacketCollector(filter);
		this.connect.sendPacket(siq);
		// nextResult waits up to Smack's packet reply timeout for a matching packet. cancel() then
		// removes the collector from the connection.
		Packet pt = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (pt != null) {
			IQ iq = (IQ) pt;
			if (iq.getType().equals(Type.ERROR)) {
				System.out.println("接收报文：" + iq.toXML());
				try {
					Document document = parseXml(iq.toXML());
					Element root = document.getRootElement();
					List childList = root.elements();
					for (int i = 0; i < childList.size(); i++) {
						Element it = (Element) childList.get(i);
						if (it.getName().equals("error"))
							return it.asXML();
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}
				return "";
			} else {
				System.out.println(iq.toXML());
				try {
					Document document = parseXml(iq.getChildElementXML());
					Element root = document.getRootElement();
					List childList = root.elements();
					for (int i = 0; i < childList.size(); i++) {
						Element it = (Element) childList.get(i);
						return it.asXML();
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}
				return "";
			}
		} else {
			return "";
		}
	}

	public String SendIQ(String to, String body, Type tp) {
		// The random nine-character id is set before the filter is built, so the PacketIDFilter
		// matches the reply to this exact request; tp chooses GET or SET.
		String id = getRandomString();
		SpecIQ siq = new SpecIQ();
		siq.setTo(to);
		siq.setPacketID(id);
		siq.setType(tp);
		siq.setXmlstr(body);
		System.out.println("siq.toXML()--" + siq.toXML());
		PacketFilter filter = new AndFilter(new PacketIDFilter(siq.getPacketID()),
				new PacketTypeFilter(SpecIQ.class));

		PacketCollector collector = this.connect.createPacketCollector(filter);
		this.connect.sendPacket(siq);
		// A null result means no matching reply arrived within the timeout, which becomes ""
		// below.
		Packet pt = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (pt != null) {
			IQ iq = (IQ) pt;
			if (iq.getType().equals(Type.ERROR)) {
				try {
					// The whole packet XML is parsed, not the child XML, because the error element
					// sits beside the payload under the iq root.
					Document document = parseXml(iq.toXML());
					Element root = document.getRootElement();
					List childList = root.elements();
					for (int i = 0; i < childList.size(); i++) {
						Element it = (Element) childList.get(i);
						if (it.getName().equals("error"))
							return it.asXML();
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}
				return "";
			} else {
				try {
					Document document = parseXml(iq.getChildElementXML());
					Element root = document.getRootElement();
					List childList = root.elements();
					// The loop returns on its first pass, so only the first nested element is
					// kept; an empty payload falls through to "".
					for (int i = 0; i < childList.size(); i++) {
						Element it = (Element) childList.get(i);
						return it.asXML();
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}
				return "";
			}
		} else {
			return "";
		}
	}

	public String SendIQRequest(String to, String body, Type tp) {
		SpecIQ siq = new SpecIQ();
		siq.setTo(to);
		siq.setType(tp);
		siq.setXmlstr(body);
		// Takes the first SpecIQ from the recipient as the reply, whatever its id, as sendResponse
		// answers with a new id. Error replies return "".
		PacketFilter iqft = new AndFilter(new PacketTypeFilter(SpecIQ.class), new FromMatchesFilter(to));
		PacketCollector collector = this.connect.createPacketCollector(iqft);
		this.connect.sendPacket(siq);
		Packet pt = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (pt != null) {
			IQ iq = (IQ) pt;
			// Unlike SendIQ, error replies are not unwrapped; they return "" just like a timeout.
			if (!iq.getType().equals(Type.ERROR)) {
				try {
					Document document = parseXml(iq.getChildElementXML());
					Element root = document.getRootElement();
					List childList = root.elements();
					for (int i = 0; i < childList.size(); i++) {
						Element it = (Element) childList.get(i);
						return it.asXML();
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}
				return "";
			} else {
				return "";
			}
		} else
			return "";
	}

	/**
	 * Sends a plain chat message and does not wait for any reply.
	 */
	public void SendMessage(String to, String msgstr) throws XMPPException {
		Message msg = new Message();
		msg.setTo(to);
		msg.setBody(msgstr);
		this.connect.sendPacket(msg);
	}

	/**
	 * Wraps msgstr in an authentication element with the given namespace, sends it, then takes the
	 * next incoming Message from any sender within 30 seconds. The listener registered in run also
	 * hands that same message to handleMessage(Message). Example: with namespace n, a reply body
	 * <authentication xmlns="n"> ok </authentication> reaches handleMessage(msg, n) with body
	 * "ok"; any other body goes to the plain overload unchanged.
	 */
	public void SendMessage(String to, String msgstr, String nameSpace) throws XMPPException, NullPointerException {

		StringBuffer buffer = new StringBuffer();
		buffer.append("<authentication xmlns=\"");
		buffer.append(nameSpace);
		buffer.append("\">");
		buffer.append(msgstr);
		buffer.append("</authentication>");

		Message msg = new Message();
		msg.setTo(to);
		msg.setBody(buffer.toString());

		PacketFilter msgFlt = new PacketTypeFilter(Message.class);
		PacketCollector collector = this.connect.createPacketCollector(msgFlt);
		this.connect.sendPacket(msg);
		Packet pt = collector.nextResult(30000);
		collector.cancel();

		Message message = (Message) pt;
		String message_msg = message.getBody();
		StringBuffer msg_buffer = new StringBuffer();
		msg_buffer.append("<authentication xmlns=\"");
		msg_buffer.append(nameSpace);
		msg_buffer.append("\">");

		String endTag = "</authentication>";

		if (message_msg.startsWith(msg_buffer.toString()) && message_msg.endsWith(endTag)) {
			// begin is the length of the opening wrapper and end is the index of the closing tag,
			// so the substring is exactly the text between them.
			int begin = msg_buffer.toString().length();
			int end = message_msg.indexOf(endTag);
			message_msg = message_msg.substring(begin, end);
			message.setBody(message_msg.trim());
			handleMessage(message, nameSpace);
		} else {
			handleMessage(message);
		}
	}

	/**
	 * Called on Smack's listener thread for every incoming Message, and also by SendMessage for a
	 * reply that lacks the expected wrapper.
	 */
	public abstract void handleMessage(Message msg);

	/**
	 * Receives a reply from SendMessage after its authentication wrapper has been stripped and the
	 * body trimmed.
	 */
	public abstract void handleMessage(Message msg, String nameSpace);

	/**
	 * Registering the provider first lets incoming IQs with SpecIQ's element and namespace parse
	 * as SpecIQ, which every PacketTypeFilter(SpecIQ.class) here relies on. Presence packets go to
	 * an empty listener.
	 */
	private void run() {
		ProviderManager.getInstance().addIQProvider(SpecIQ.ELEMENT, SpecIQ.NAMESPACE, new SpecIQ().getProvider());
		PacketListener presence = new PacketListener() {
			public void processPacket(Packet packet) {
			}
		};
		PacketListener msgListener = new PacketListener() {
			public void processPacket(Packet pt) {
				IMApplication.this.handleMessage((Message) pt);
			}
		};

		PacketListener reqListener = new PacketListener() {
			// Every incoming request (a SpecIQ of type get or set) is passed to handleRequest on
			// Smack's listener thread. Answers stay with the collectors of the request methods.
			public void processPacket(Packet pt) {
				IMApplication.this.handleRequest(pt);
			}
		};

		connect.addPacketListener(presence, new PacketTypeFilter(Presence.class));
		PacketFilter msgFlt = new PacketTypeFilter(Message.class);
		connect.addPacketListener(msgListener, msgFlt);
		// Only GET and SET SpecIQs reach handleRequest; RESULT and ERROR replies do not match, so
		// they are left to the collectors.
		PacketFilter reqFlt = new AndFilter(new PacketTypeFilter(SpecIQ.class),
				new OrFilter(new IQTypeFilter(Type.GET), new IQTypeFilter(Type.SET)));
		connect.addPacketListener(reqListener, reqFlt);
	}

	/**
	 * Builds <getByDate EntitySet=c ReturnType=c UserRole=r>date</getByDate>, using entityCode for
	 * both attributes, and sends it as GET to toUser. Arguments are appended unescaped, so they
	 * must already be valid XML text.
	 */
	public String getByDate(String entityCode, String date, String roleid) {
		String rexml = null;
		StringBuffer body = new StringBuffer();
		body.append("<getByDate EntitySet=\"");
		body.append(entityCode);
		body.append("\" ReturnType=\"");
		body.append(entityCode);
		body.append("\" UserRole=\"");
		body.append(roleid);
		body.append("\">");
		body.append(date);
		body.append("</getByDate>");
		rexml = SendIQ(this.load.getProperty("toUser"), body.toString(), Type.GET);
		if (rexml != null) {
			return rexml;
		}
		return "";
	}

	/**
	 * Same shape as getByDate, with a Chrcode attribute in place of UserRole.
	 */
	public String getByDateCount(String entityCode, String date, String chrcode) {
		String rexml = null;
		StringBuffer body = new StringBuffer();
		body.append("<getByDateCount EntitySet=\"");
		body.append(entityCode);
		body.append("\" ReturnType=\"");
		body.append(entityCode);
		body.append("\" Chrcode=\"");
		body.append(chrcode);
		body.append("\">");
		body.append(date);
		body.append("</getByDateCount>");
		rexml = SendIQ(this.load.getProperty("toUser"), body.toString(), Type.GET);
		if (rexml != null) {
			return rexml;
		}
		return "";
	}

	public String getByID(String entityCode, String id) {
		String rexml = null;
		StringBuffer body = new StringBuffer();
		// Unlike getByDate and getByDateCount, this helper and the ones after it declare the
		// mof:sn:etti namespace on the request element.
		body.append("<getByID xmlns=\"mof:sn:etti\"  EntitySet=\"");
		body.append(entityCode);
		body.append("\" ReturnType=\"");
		body.append(entityCode);
		body.append("\">");
		body.append(id);
		body.append("</getByID>");
		rexml = SendIQ(this.load.getProperty("toUser"), body.toString(), Type.GET);
		if (rexml != null) {
			return rexml;
		}
		return "";
	}

	/**
	 * body is placed unchanged inside the get element, so the caller supplies the whole query
	 * markup.
	 */
	public String get(String body) {
		String rexml = null;
		StringBuffer str = new StringBuffer();
		str.append("<get xmlns=\"mof:sn:etti\">");
		str.append(body);
		str.append("</get>");
		rexml = SendIQ(this.load.getProperty("toUser"), str.toString(), Type.GET);
		if (rexml != null) {
			return rexml;
		}
		return "";
	}

	public String put(String entityCode, String entity) {
		String rexml = null;
		StringBuffer body = new StringBuffer();
		body.append("<put xmlns=\"mof:sn:etti\"  EntitySet=\"");
		body.append(entityCode);
		body.append("\" ReturnType=\"");
		body.append(entityCode);
		body.append("\">");
		body.append(entity);
		body.append("</put>");
		// Writes use SET, while the lookups use GET.
		rexml = SendIQ(this.load.getProperty("toUser"), body.toString(), Type.SET);
		if (rexml != null) {
			return rexml;
		}
		return "";
	}

	public String getBySql(String entityCode, String sql) {
		String rexml = null;
		StringBuffer body = new StringBuffer();
		body.append("<getBySql xmlns=\"mof:sn:etti\"  EntitySet=\"");
		body.append(entityCode);
		body.append("\" ReturnType=\"");
		body.append(entityCode);
		body.append("\">");
		body.append(sql);
		body.append("</getBySql>");
		rexml = SendIQ(this.load.getProperty("toUser"), body.toString(), Type.GET);
		if (rexml != null) {
			return rexml;
		}
		return "";
	}

	public String post(String entityStrCodeExpression, String entity) {
		String rexml = null;
		StringBuffer body = new StringBuffer();
		body.append("<post xmlns=\"mof:sn:etti\"  EntitySet=\"");
		body.append(entityStrCodeExpression);
		body.append("\" ReturnType=\"");
		body.append(entityStrCodeExpression);
		body.append("\">");
		body.append(entity);
		body.append("</post>");
		// Sent as SET like put, with entityStrCodeExpression filling both attributes.
		rexml = SendIQ(this.load.getProperty("toUser"), body.toString(), Type.SET);
		if (rexml != null) {
			return rexml;
		}
		return "";
	}

	/**
	 * Sends as SET and discards the reply, so the caller gets no result or error from the server.
	 */
	public void delete(String entityStrCodeExpression, String id) {

		StringBuffer body = new StringBuffer();
		body.append("<delete xmlns=\"mof:sn:etti\"  EntitySet=\"");
		body.append(entityStrCodeExpression);
		body.append("\" ReturnType=\"");
		body.append(entityStrCodeExpression);
		body.append("\">");
		body.append(id);
		body.append("</delete>");
		SendIQ(this.load.getProperty("toUser"), body.toString(), Type.SET);

	}

	/**
	 * Unlike SendIQRequest, the filter accepts any IQ type and error replies are not
	 * special-cased; an error IQ's child XML is parsed just like a result.
	 */
	public String sendRequest(String to, String xmlReq) {
		SpecIQ siq = new SpecIQ();
		siq.setTo(to);
		siq.setType(Type.GET);
		siq.setXmlstr(xmlReq);
		// Accepts the first IQ from the recipient, whatever its id, as sendResponse answers with a
		// new id, and returns its first nested element or "".
		PacketFilter iqft = new AndFilter(new PacketTypeFilter(IQ.class), new FromMatchesFilter(to));
		PacketCollector collector = this.connect.createPacketCollector(iqft);
		this.connect.sendPacket(siq);
		Packet pt = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (pt != null) {
			IQ iq = (IQ) pt;
			try {
				Document document = parseXml(iq.getChildElementXML());
				Element root = document.getRootElement();
				List childList = root.elements();
				for (int i = 0; i < childList.size(); i++) {
					Element it = (Element) childList.get(i);
					return it.asXML();
				}
			} catch (DocumentException e) {
				e.printStackTrace();
			}

			return "";
		} else {
			return "";
		}
	}

	/**
	 * Answers with a RESULT SpecIQ carrying xmlReq. It does not copy the request's id, so it pairs
	 * with the request methods that match by sender rather than by id.
	 */
	public void sendResponse(String to, String xmlReq) {
		SpecIQ siq = new SpecIQ();
		siq.setTo(to);
		siq.setType(Type.RESULT);
		siq.setXmlstr(xmlReq);
		this.connect.sendPacket(siq);

	}

	/**
	 * Reads text with dom4j's SAXReader after turning off external general and parameter entities
	 * and external DTD loading. If the parser rejects one of those features, the SAXException is
	 * rethrown as DocumentException, so callers catch only one type.
	 */
	private static Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(text));
	}

	// **************随机产生id********************************//
	public static String getRandomString() {

		String base = "abcdefghijklmnopqrstuvwxyz0123456789";

		// Each of the 9 characters is drawn uniformly from the 36-symbol alphabet, giving 36^9
		// possible ids, with a new Random on each call.
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 9; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}

	/**
	 * Receives every incoming GET or SET SpecIQ from run's listener; the subclass decides how to
	 * answer, for example through sendResponse.
	 */
	public abstract void handleRequest(Packet packet);

}
