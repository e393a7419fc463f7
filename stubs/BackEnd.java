/*
 * Stand-in for the back end, which can't be had here: a small working XMPP client that answers the
 * <CZXP xmlns="mof:sn:etti"> requests of IMApplication from an in-memory store of entities, and
 * sends every message back to its sender. stubs/start runs it with the project's classpath:
 *   java -cp target/classes:<dependencies> stubs/BackEnd.java <password>
 * It reads config.properties from the folder it starts in and logs in as toUser's account and
 * resource.
 */
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ.Type;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

import com.sn.dep.Property;
import com.sn.dep.SpecIQ;

public class BackEnd {

	private static final String DATE = "yyyy-MM-dd HH:mm:ss";

	private record Entity(long id, Date time, Element content) {
	}

	private final Map<String, List<Entity>> store = new HashMap<>();

	private long lastId = 0;

	public static void main(String[] args) throws Exception {
		Property load = Property.getPropertys(System.getProperty("user.dir") + "/config.properties");
		String toUser = load.getProperty("toUser");
		ConnectionConfiguration config = new ConnectionConfiguration(load.getProperty("ipaddress"),
				Integer.parseInt(load.getProperty("port")), StringUtils.parseServer(toUser));
		XMPPConnection connect = new XMPPConnection(config);
		ProviderManager.getInstance().addIQProvider(SpecIQ.ELEMENT, SpecIQ.NAMESPACE, new SpecIQ().getProvider());
		BackEnd backEnd = new BackEnd();
		connect.addPacketListener(packet -> {
			SpecIQ request = (SpecIQ) packet;
			if (request.getType() == Type.GET || request.getType() == Type.SET)
				connect.sendPacket(backEnd.answer(request));
		}, new PacketTypeFilter(SpecIQ.class));
		connect.addPacketListener(packet -> {
			Message msg = (Message) packet;
			if (msg.getType() != Message.Type.error && msg.getBody() != null) {
				Message echo = new Message(msg.getFrom(), msg.getType());
				echo.setBody(msg.getBody());
				connect.sendPacket(echo);
			}
		}, new PacketTypeFilter(Message.class));
		connect.connect();
		connect.login(StringUtils.parseName(toUser), args[0], StringUtils.parseResource(toUser));
		System.out.println("back end ready as " + connect.getUser());
		Thread.currentThread().join();
	}

	/** The reply to one request: the same id, back to its sender, in a CZXP element. */
	synchronized SpecIQ answer(SpecIQ request) {
		SpecIQ reply = new SpecIQ();
		reply.setPacketID(request.getPacketID());
		reply.setTo(request.getFrom());
		try {
			reply.setXmlstr(result(DocumentHelper.parseText(request.getChildElementXML()).getRootElement()).asXML());
			reply.setType(Type.RESULT);
		} catch (Exception e) {
			XMPPError.Condition condition = e instanceof UnsupportedOperationException
					? XMPPError.Condition.feature_not_implemented
					: e instanceof IllegalStateException ? XMPPError.Condition.item_not_found
							: XMPPError.Condition.bad_request;
			reply.setXmlstr("");
			reply.setType(Type.ERROR);
			reply.setError(new XMPPError(condition, String.valueOf(e.getMessage())));
		}
		return reply;
	}

	private Element result(Element czxp) throws ParseException {
		if (czxp.elements().isEmpty())
			throw new UnsupportedOperationException("no request element");
		Element req = czxp.elements().get(0);
		String set = req.attributeValue("EntitySet");
		String text = req.getTextTrim();
		switch (req.getName()) {
		case "post":
		case "put":
			Entity entity = new Entity(++lastId, new Date(), req.createCopy());
			store.computeIfAbsent(set, k -> new ArrayList<>()).add(entity);
			return DocumentHelper.createElement("id").addText(String.valueOf(entity.id()));
		case "getByDate":
			return entities(set, since(set, text));
		case "getByDateCount":
			return DocumentHelper.createElement("count").addText(String.valueOf(since(set, text).size()));
		case "getByID":
			long id = Long.parseLong(text);
			for (Entity e : store.getOrDefault(set, List.of()))
				if (e.id() == id)
					return entity(e);
			throw new IllegalStateException("no entity " + id + " in " + set);
		case "get":
			return entities(text, store.getOrDefault(text, List.of()));
		default:
			throw new UnsupportedOperationException("unknown request " + req.getName());
		}
	}

	private List<Entity> since(String set, String date) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(DATE);
		format.setLenient(false);
		Date from = format.parse(date);
		List<Entity> found = new ArrayList<>();
		for (Entity e : store.getOrDefault(set, List.of()))
			if (!e.time().before(from))
				found.add(e);
		return found;
	}

	private static Element entities(String set, List<Entity> list) {
		Element entities = DocumentHelper.createElement("entities").addAttribute("EntitySet", set);
		for (Entity e : list)
			entities.add(entity(e));
		return entities;
	}

	private static Element entity(Entity e) {
		Element entity = DocumentHelper.createElement("entity").addAttribute("id", String.valueOf(e.id()))
				.addAttribute("time", new SimpleDateFormat(DATE).format(e.time()));
		for (Node n : e.content().content())
			entity.add((Node) n.clone());
		return entity;
	}
}
