/*
 * Stand-in for an XPression graphics server (a renderer, not rebuilt here): a TCP server that speaks
 * XPression's RPC framing and keeps its state from a project file the user names (the plain format of
 * stubs/sample-project.xml). Every reply reports DashBoard Control as unlicensed; nothing changes that.
 *
 * Usage: XPressionServer <port> <project-file>
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XPressionServer {

	public static final String LICENSE_MESSAGE = "DashBoard Control is not licensed on this XPression";

	private static final Pattern ITEM = Pattern.compile("/rpc/sequencer/itembyid/(\\d+)(?:/(\\w+)(?:/(\\d+))?)?");
	private static final Pattern OUTPUT = Pattern.compile("/rpc/outputs/byindex/(\\d+)/(clear|clearlayer/(-?\\d+))");
	private static final Pattern PROJECT = Pattern.compile("/rpc/projects/byindex/(\\d+)/(close|materials|scenes(?:/byid/(\\d+)/addtosequencer)?)");

	private final ServerSocket server;
	private final List<OutputStream> clients = new CopyOnWriteArrayList<OutputStream>();
	private final List<String> received = new CopyOnWriteArrayList<String>();

	private final List<Element> projects = new ArrayList<Element>();
	private final List<Element> outputs = new ArrayList<Element>();
	private final List<Group> groups = new ArrayList<Group>();
	/** output index -> layer -> take on air there */
	private final Map<Integer, Map<Integer, Take>> onAir = new TreeMap<Integer, Map<Integer, Take>>();
	private int nextId = 1;

	private static class Group {
		int id;
		String name;
		String description;
		Element project;
		List<Take> takes = new ArrayList<Take>();
	}

	private static class Take {
		int id;
		String name;
		Element scene;
		int layer;
		int framebuffer;
		String state = "";
		List<Element> objects = new ArrayList<Element>();
		Map<String, String> keys = new LinkedHashMap<String, String>();
	}

	/** A reply's content, its binary buffer and the events that follow it. */
	private static class Reply {
		String body = "";
		byte[] buffer;
		List<String> events = new ArrayList<String>();
		String error;
	}

	public XPressionServer(int port, String projectFile) throws Exception {
		openProject(projectFile, true);
		server = new ServerSocket(port);
		Thread t = new Thread(this::acceptLoop, "XPression stand-in");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: XPressionServer <port> <project-file>");
			System.exit(2);
		}
		XPressionServer s = new XPressionServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("XPression stand-in on port " + s.getPort() + " with " + args[1]);
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Every address received, in order. */
	public List<String> getReceived() {
		return received;
	}

	/** What a get of this address answers, as it is sent. */
	public synchronized String answer(String addr) {
		return envelope(addr, handle("get", addr, null));
	}

	public void stop() throws IOException {
		server.close();
		for (OutputStream out : clients) {
			out.close();
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "XPression client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		OutputStream out = null;
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = socket.getOutputStream();
			clients.add(out);
			while (true) {
				byte[] header = new byte[12];
				in.readFully(header);
				ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				bb.getInt();
				byte[] xml = new byte[bb.getInt()];
				int buffers = bb.getInt();
				in.readFully(xml);
				if (buffers == 1) {
					in.readFully(new byte[Integer.reverseBytes(in.readInt())]);
				}
				Element cmd = parse(new String(xml, StandardCharsets.UTF_8));
				String addr = cmd.getAttribute("addr");
				String method = cmd.getAttribute("method").isEmpty() ? "get" : cmd.getAttribute("method");
				received.add(addr);
				Reply r;
				synchronized (this) {
					r = handle(method, addr, cmd);
				}
				send(out, envelope(addr, r), r.buffer);
				for (String event : r.events) {
					for (OutputStream client : clients) {
						try {
							send(client, event, null);
						} catch (IOException e) {
							clients.remove(client);
						}
					}
				}
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			clients.remove(out);
		}
	}

	private static void send(OutputStream out, String xml, byte[] buffer) throws IOException {
		byte[] x = xml.getBytes(StandardCharsets.UTF_8);
		int extra = buffer == null ? 0 : 4 + buffer.length;
		ByteBuffer bb = ByteBuffer.allocate(12 + x.length + extra).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(8 + x.length + extra).putInt(x.length).putInt(buffer == null ? 0 : 1).put(x);
		if (buffer != null) {
			bb.putInt(buffer.length).put(buffer);
		}
		synchronized (out) {
			out.write(bb.array());
			out.flush();
		}
	}

	private static String envelope(String addr, Reply r) {
		if (r.error != null) {
			return "<reply addr=\"" + esc(addr) + "\" result=\"error\" license=\"false\" msg=\"" + esc(r.error) + "\"/>";
		}
		return "<reply addr=\"" + esc(addr) + "\" license=\"false\" msg=\"" + esc(LICENSE_MESSAGE) + "\">" + r.body
				+ "</reply>";
	}

	private Reply handle(String method, String addr, Element cmd) {
		Reply r = new Reply();
		String a = addr.endsWith("/") ? addr.substring(0, addr.length() - 1) : addr;
		Matcher m;
		try {
			if (a.equals("/rpc/versioninfo")) {
				r.body = "<versioninfo><name>XPression stand-in</name><major>1</major><minor>0</minor>"
						+ "<release>0</release><build>1</build></versioninfo>";
			} else if (a.equals("/rpc/projects")) {
				r.body = projectsXml();
			} else if (a.startsWith("/rpc/projects/load/") || a.startsWith("/rpc/projects/add/")) {
				boolean load = a.startsWith("/rpc/projects/load/");
				openProject(addr.substring(addr.indexOf(load ? "/load/" : "/add/") + (load ? 6 : 5)), load);
				r.body = projectsXml();
			} else if (a.equals("/rpc/projects/closeall")) {
				while (!projects.isEmpty()) {
					closeProject(0);
				}
				r.body = projectsXml();
			} else if ((m = PROJECT.matcher(a)).matches()) {
				Element project = projects.get(Integer.parseInt(m.group(1)));
				if (m.group(2).equals("close")) {
					closeProject(Integer.parseInt(m.group(1)));
					r.body = projectsXml();
				} else if (m.group(2).equals("materials")) {
					r.body = materialsXml(project);
				} else if (m.group(3) != null) {
					r.body = "<item id=\"" + addTake(project, Integer.parseInt(m.group(3))) + "\"/>";
				} else {
					r.body = scenesXml(project);
				}
			} else if (a.equals("/rpc/outputs") || a.equals("/rpc/outputs/state")) {
				r.body = outputsXml();
			} else if (a.equals("/rpc/outputs/clear")) {
				for (Map<Integer, Take> layers : onAir.values()) {
					clearLayers(layers, null);
				}
				r.events.add(stateEvent());
			} else if ((m = OUTPUT.matcher(a)).matches()) {
				Map<Integer, Take> layers = onAir.computeIfAbsent(Integer.parseInt(m.group(1)), k -> new TreeMap<>());
				clearLayers(layers, m.group(3) == null ? null : Integer.parseInt(m.group(3)));
				r.events.add(stateEvent());
			} else if (a.equals("/rpc/sequencer")) {
				r.body = sequencerXml();
			} else if ((m = ITEM.matcher(a)).matches()) {
				itemCommand(r, method, Integer.parseInt(m.group(1)), m.group(2), m.group(3), cmd);
			} else {
				r.error = "unknown address " + addr;
			}
		} catch (IndexOutOfBoundsException | IllegalArgumentException e) {
			r.error = e.getMessage() == null ? "no such object" : e.getMessage();
		} catch (Exception e) {
			r.error = e.toString();
		}
		return r;
	}

	private void itemCommand(Reply r, String method, int id, String what, String arg, Element cmd) throws Exception {
		Take take = findTake(id);
		if (take == null) {
			throw new IllegalArgumentException("no take with id " + id);
		}
		boolean put = "put".equals(method);
		switch (what == null ? "" : what) {
			case "":
				if (put) {
					updateItem(take, child(cmd, "item"));
				}
				r.body = itemXml(take, false);
				break;
			case "publishedobjects":
				if (put) {
					updateObjects(take, child(cmd, "publishedObjects"));
				}
				r.body = "<publishedobjects>" + String.join("", xmlOf(take.objects)) + "</publishedobjects>";
				break;
			case "datalinqkeys":
				if (put) {
					for (Element key : children(child(cmd, "datalinqkeys"), "key")) {
						take.keys.put(key.getAttribute("name"), child(key, "value").getTextContent());
					}
				}
				StringBuilder sb = new StringBuilder("<datalinqkeys>");
				for (Map.Entry<String, String> e : take.keys.entrySet()) {
					sb.append("<key><name>").append(esc(e.getKey())).append("</name><value>").append(esc(e.getValue()))
							.append("</value></key>");
				}
				r.body = sb.append("</datalinqkeys>").toString();
				break;
			case "thumbnail":
				r.body = "<thumbnail/>";
				r.buffer = thumbnail(take);
				break;
			case "execute":
				takeOffAir(take);
				Map<Integer, Take> layers = onAir.computeIfAbsent(Math.max(take.framebuffer, 0), k -> new TreeMap<>());
				clearLayers(layers, take.layer);
				layers.put(take.layer, take);
				take.state = "online";
				r.events.add(stateEvent());
				break;
			case "cue":
				if (!"online".equals(take.state)) {
					take.state = "cued";
				}
				r.events.add(stateEvent());
				break;
			case "takeoffline":
				takeOffAir(take);
				r.events.add(stateEvent());
				break;
			case "addtogroup":
				Group target = findGroup(Integer.parseInt(arg));
				if (target == null) {
					throw new IllegalArgumentException("no group with id " + arg);
				}
				groupOf(take).takes.remove(take);
				target.takes.add(take);
				break;
			case "delete":
				takeOffAir(take);
				groupOf(take).takes.remove(take);
				r.events.add("<event addr=\"/rpc/sequencer/itembyid/" + id + "/delete\"/>");
				break;
			default:
				throw new IllegalArgumentException("unknown command " + what);
		}
	}

	private void updateItem(Take take, Element item) {
		for (Element field : children(item, null)) {
			String v = field.getTextContent().trim();
			switch (field.getTagName()) {
				case "name":
					take.name = v;
					break;
				case "layer":
					take.layer = Integer.parseInt(v);
					break;
				case "framebuffer":
					take.framebuffer = Integer.parseInt(v);
					break;
				default:
					throw new IllegalArgumentException("cannot change " + field.getTagName());
			}
		}
	}

	/** Puts new values into the take's published fields, matched by object name and field type. */
	private void updateObjects(Take take, Element put) {
		for (Element object : children(put, "object")) {
			Element stored = null;
			for (Element o : take.objects) {
				if (o.getAttribute("name").equals(object.getAttribute("name"))) {
					stored = o;
				}
			}
			if (stored == null) {
				throw new IllegalArgumentException("no published object " + object.getAttribute("name"));
			}
			for (Element item : children(child(object, "items"), "item")) {
				Element target = null;
				for (Element i : children(child(stored, "items"), "item")) {
					if (norm(i.getAttribute("type")).equals(norm(item.getAttribute("type")))) {
						target = i;
					}
				}
				if (target == null) {
					throw new IllegalArgumentException("no field " + item.getAttribute("type"));
				}
				for (Element value : children(item, null)) {
					Node copy = target.getOwnerDocument().importNode(value, true);
					if (value.getTagName().equals("face")) {
						for (Element face : children(target, "face")) {
							if (face.getAttribute("name").equals(value.getAttribute("name"))) {
								target.removeChild(face);
							}
						}
						// a file name is answered in the face's value, as a colour is
						for (Element file : children((Element) copy, "filename")) {
							Element v = target.getOwnerDocument().createElement("value");
							v.setTextContent(file.getTextContent());
							copy.replaceChild(v, file);
						}
					} else {
						for (Element old : children(target, value.getTagName())) {
							target.removeChild(old);
						}
					}
					target.appendChild(copy);
				}
			}
		}
	}

	private static String norm(String type) {
		return type.replace(" ", "").toLowerCase();
	}

	private void openProject(String path, boolean replace) throws Exception {
		Element project = parse(new String(java.nio.file.Files.readAllBytes(new File(path).toPath()),
				StandardCharsets.UTF_8));
		if (!project.getTagName().equals("project")) {
			throw new IllegalArgumentException("not a project file: " + path);
		}
		if (replace) {
			while (!projects.isEmpty()) {
				closeProject(0);
			}
			outputs.clear();
			outputs.addAll(children(project, "output"));
		}
		projects.add(project);
		for (Element g : children(project, "group")) {
			Group group = new Group();
			group.id = freshId(g.getAttribute("id"));
			group.name = g.getAttribute("name");
			group.description = g.getAttribute("description");
			group.project = project;
			groups.add(group);
			for (Element t : children(g, "take")) {
				group.takes.add(newTake(project, Integer.parseInt(t.getAttribute("scene")), t));
			}
		}
	}

	private Take newTake(Element project, int sceneUid, Element t) {
		Element scene = null;
		for (Element s : children(project, "scene")) {
			if (s.getAttribute("uid").equals(String.valueOf(sceneUid))) {
				scene = s;
			}
		}
		if (scene == null) {
			throw new IllegalArgumentException("no scene with id " + sceneUid);
		}
		Take take = new Take();
		take.id = freshId(t.getAttribute("id"));
		take.scene = scene;
		take.name = t.getAttribute("name").isEmpty() ? scene.getAttribute("name") : t.getAttribute("name");
		take.layer = t.getAttribute("layer").isEmpty() ? 0 : Integer.parseInt(t.getAttribute("layer"));
		take.framebuffer = t.getAttribute("framebuffer").isEmpty() ? 0
				: Integer.parseInt(t.getAttribute("framebuffer"));
		for (Element o : children(scene, "object")) {
			take.objects.add((Element) o.cloneNode(true));
		}
		for (Element k : children(scene, "key")) {
			take.keys.put(k.getAttribute("name"), k.getAttribute("value"));
		}
		return take;
	}

	private int addTake(Element project, int sceneUid) {
		Group group = null;
		for (Group g : groups) {
			if (group == null && g.project == project) {
				group = g;
			}
		}
		if (group == null) {
			group = new Group();
			group.id = freshId("");
			group.name = "Group";
			group.description = "";
			group.project = project;
			groups.add(group);
		}
		Take take = newTake(project, sceneUid, project.getOwnerDocument().createElement("take"));
		group.takes.add(take);
		return take.id;
	}

	private void closeProject(int index) {
		Element project = projects.remove(index);
		for (Group g : new ArrayList<Group>(groups)) {
			if (g.project == project) {
				for (Take t : g.takes) {
					takeOffAir(t);
				}
				groups.remove(g);
			}
		}
	}

	private int freshId(String wanted) {
		int id = wanted.isEmpty() ? nextId : Integer.parseInt(wanted);
		if (findGroup(id) != null || findTake(id) != null) {
			id = nextId;
		}
		nextId = Math.max(nextId, id + 1);
		return id;
	}

	private Group findGroup(int id) {
		for (Group g : groups) {
			if (g.id == id) {
				return g;
			}
		}
		return null;
	}

	private Take findTake(int id) {
		for (Group g : groups) {
			for (Take t : g.takes) {
				if (t.id == id) {
					return t;
				}
			}
		}
		return null;
	}

	private Group groupOf(Take take) {
		for (Group g : groups) {
			if (g.takes.contains(take)) {
				return g;
			}
		}
		return null;
	}

	private void takeOffAir(Take take) {
		for (Map<Integer, Take> layers : onAir.values()) {
			layers.values().remove(take);
		}
		take.state = "";
	}

	private void clearLayers(Map<Integer, Take> layers, Integer layer) {
		for (Integer l : new ArrayList<Integer>(layers.keySet())) {
			if (layer == null || layer.equals(l)) {
				layers.remove(l).state = "";
			}
		}
	}

	private String stateEvent() {
		return "<event addr=\"/rpc/outputs/state\">" + outputsXml() + "</event>";
	}

	private String projectsXml() {
		StringBuilder sb = new StringBuilder("<projects>");
		for (Element p : projects) {
			sb.append("<project");
			for (String a : new String[] { "name", "path", "majorversion", "minorversion", "revision", "description",
					"author", "company", "client", "department" }) {
				if (p.hasAttribute(a)) {
					sb.append(' ').append(a).append("=\"").append(esc(p.getAttribute(a))).append('"');
				}
			}
			sb.append("/>");
		}
		return sb.append("</projects>").toString();
	}

	private String outputsXml() {
		StringBuilder sb = new StringBuilder("<outputs>");
		for (Element o : outputs) {
			int index = Integer.parseInt(o.getAttribute("index"));
			sb.append("<output index=\"").append(index).append("\" name=\"").append(esc(o.getAttribute("name")))
					.append("\" description=\"").append(esc(o.getAttribute("description"))).append("\">");
			for (Map.Entry<Integer, Take> e : onAir.getOrDefault(index, new TreeMap<Integer, Take>()).entrySet()) {
				sb.append("<layer num=\"").append(e.getKey()).append("\"><primaryitem scenename=\"")
						.append(esc(e.getValue().scene.getAttribute("name"))).append("\" takeid=\"")
						.append(e.getValue().id).append("\"/></layer>");
			}
			sb.append("</output>");
		}
		return sb.append("</outputs>").toString();
	}

	private String sequencerXml() {
		StringBuilder sb = new StringBuilder("<sequencer><groups>");
		for (Group g : groups) {
			sb.append("<group id=\"").append(g.id).append("\" name=\"").append(esc(g.name)).append("\"><desc>")
					.append(esc(g.description)).append("</desc><items>");
			for (Take t : g.takes) {
				sb.append(itemXml(t, true));
			}
			sb.append("</items></group>");
		}
		return sb.append("</groups></sequencer>").toString();
	}

	private String itemXml(Take t, boolean withState) {
		String scene = esc(t.scene.getAttribute("name"));
		return "<item id=\"" + t.id + "\"" + (withState ? " state=\"" + t.state + "\"" : "") + "><name>" + esc(t.name)
				+ "</name><scenename>" + scene + "</scenename><sceneid>" + t.scene.getAttribute("uid")
				+ "</sceneid><layer>" + t.layer + "</layer><framebuffer>" + t.framebuffer + "</framebuffer><content>"
				+ scene + "</content><duration/><transitionin/><transitionout/></item>";
	}

	private static String materialsXml(Element project) {
		StringBuilder sb = new StringBuilder("<materials><materialfolders/>");
		for (Element m : children(project, "material")) {
			sb.append("<material id=\"").append(m.getAttribute("id")).append("\" guid=\"")
					.append(esc(m.getAttribute("guid"))).append("\" locked=\"0\" visible=\"1\" folderid=\"0\"><name>")
					.append(esc(m.getAttribute("name"))).append("</name></material>");
		}
		return sb.append("</materials>").toString();
	}

	private static String scenesXml(Element project) {
		StringBuilder sb = new StringBuilder("<scenes>");
		for (Element s : children(project, "scene")) {
			sb.append("<scene uid=\"").append(s.getAttribute("uid")).append("\" name=\"")
					.append(esc(s.getAttribute("name"))).append("\" width=\"").append(s.getAttribute("width"))
					.append("\" height=\"").append(s.getAttribute("height")).append("\"/>");
		}
		return sb.append("</scenes>").toString();
	}

	/** A small JPEG of the take: its name and its text fields on a plain background. */
	private static byte[] thumbnail(Take take) throws IOException {
		BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(30, 60, 120));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.WHITE);
		int y = 20;
		g.drawString(take.name, 8, y);
		for (Element o : take.objects) {
			for (Element items : children(o, "items")) {
				for (Element item : children(items, "item")) {
					for (Element text : children(item, "text")) {
						g.drawString(text.getTextContent(), 8, y += 20);
					}
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static List<String> xmlOf(List<Element> elements) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		List<String> out = new ArrayList<String>();
		for (Element e : elements) {
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(w));
			out.add(w.toString());
		}
		return out;
	}

	/** Parses XML, leaving out the white space between elements. */
	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		strip(doc.getDocumentElement());
		return doc.getDocumentElement();
	}

	private static void strip(Node n) {
		for (Node c = n.getFirstChild(); c != null;) {
			Node next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && c.getTextContent().trim().isEmpty() && n.getChildNodes().getLength() > 1) {
				n.removeChild(c);
			} else {
				strip(c);
			}
			c = next;
		}
	}

	private static Element child(Element parent, String name) {
		List<Element> found = children(parent, name);
		if (found.isEmpty()) {
			throw new IllegalArgumentException("no " + name + " in the command");
		}
		return found.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> out = new ArrayList<Element>();
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element && (name == null || ((Element) c).getTagName().equals(name))) {
				out.add((Element) c);
			}
		}
		return out;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
