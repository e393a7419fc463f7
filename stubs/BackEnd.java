/*
 * Stand-in for the back end, which can't be had here: a small working XMPP client that answers the
 * <CZXP xmlns="mof:sn:etti"> requests of IMApplication from an in-memory H2 database, and sends
 * every message back to its sender. Its one table, entity(id, entityset, time, content), holds
 * what post and put stored, and getBySql runs its SQL there. stubs/start runs it with the
 * project's classpath:
 *   java -cp target/classes:<dependencies> stubs/BackEnd.java <password>
 * It reads config.properties from the folder it starts in and logs in as toUser's account and
 * resource.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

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

	private final Connection db;

	BackEnd() throws SQLException {
		db = DriverManager.getConnection("jdbc:h2:mem:backend");
		db.createStatement().execute("create table entity(id bigint auto_increment primary key,"
				+ " entityset varchar, time timestamp, content varchar)");
	}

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

	private Element result(Element czxp) throws Exception {
		if (czxp.elements().isEmpty())
			throw new UnsupportedOperationException("no request element");
		Element req = czxp.elements().get(0);
		String set = req.attributeValue("EntitySet");
		String text = req.getTextTrim();
		switch (req.getName()) {
		case "post":
		case "put":
			ResultSet key = query("select id from final table"
					+ " (insert into entity(entityset, time, content) values (?, ?, ?))",
					set, new Timestamp(System.currentTimeMillis()), req.asXML());
			key.next();
			return DocumentHelper.createElement("id").addText(key.getString(1));
		case "getByDate":
			return entities(set, query("select * from entity where entityset = ? and time >= ? order by id", set, since(text)));
		case "getByDateCount":
			ResultSet count = query("select count(*) from entity where entityset = ? and time >= ?", set, since(text));
			count.next();
			return DocumentHelper.createElement("count").addText(count.getString(1));
		case "getByID":
			ResultSet found = query("select * from entity where entityset = ? and id = ?", set, Long.parseLong(text));
			if (found.next())
				return entity(found);
			throw new IllegalStateException("no entity " + text + " in " + set);
		case "get":
			return entities(text, query("select * from entity where entityset = ? order by id", text));
		case "delete":
			if (statement("delete from entity where entityset = ? and id = ?", set, Long.parseLong(text)).executeUpdate() == 0)
				throw new IllegalStateException("no entity " + text + " in " + set);
			return DocumentHelper.createElement("id").addText(text);
		case "getBySql":
			return rows(db.createStatement().executeQuery(text));
		default:
			throw new UnsupportedOperationException("unknown request " + req.getName());
		}
	}

	private PreparedStatement statement(String sql, Object... values) throws SQLException {
		PreparedStatement statement = db.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			statement.setObject(i + 1, values[i]);
		return statement;
	}

	private ResultSet query(String sql, Object... values) throws SQLException {
		return statement(sql, values).executeQuery();
	}

	private static Timestamp since(String date) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(DATE);
		format.setLenient(false);
		return new Timestamp(format.parse(date).getTime());
	}

	private static Element entities(String set, ResultSet rs) throws Exception {
		Element entities = DocumentHelper.createElement("entities").addAttribute("EntitySet", set);
		while (rs.next())
			entities.add(entity(rs));
		return entities;
	}

	/** One stored entity: the content of the request element that brought it. */
	private static Element entity(ResultSet rs) throws Exception {
		Element entity = DocumentHelper.createElement("entity").addAttribute("id", rs.getString("id"))
				.addAttribute("time", new SimpleDateFormat(DATE).format(rs.getTimestamp("time")));
		for (Node n : DocumentHelper.parseText(rs.getString("content")).getRootElement().content())
			entity.add((Node) n.clone());
		return entity;
	}

	/** A query's rows, each column as an element named by its label. */
	private static Element rows(ResultSet rs) throws SQLException {
		Element rows = DocumentHelper.createElement("rows");
		ResultSetMetaData columns = rs.getMetaData();
		while (rs.next()) {
			Element row = rows.addElement("row");
			for (int i = 1; i <= columns.getColumnCount(); i++)
				row.addElement(columns.getColumnLabel(i).toLowerCase()).addText(String.valueOf(rs.getObject(i)));
		}
		return rows;
	}
}
