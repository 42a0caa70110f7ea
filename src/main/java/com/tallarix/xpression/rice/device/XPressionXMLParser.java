/*
 * Turns XML reply and event messages from the device connection into updates of the device model:
 * projects, sequences, outputs, materials, scenes, published fields and thumbnails. The changes
 * are then pushed to the panel interface. handle parses each message into a DOM, checks the
 * license state on replies, and sends each element child of the root to parseResponseNode by tag
 * name; for event roots it then runs parseEvent. Some replies trigger follow-up requests through
 * the CommandSender, such as the sequence, material and scene lists after projects arrive, and a
 * per-take detail chain fed by the take-ID queue that getNextPublishedFieldID drains. State kept
 * across calls is the last message text, the reply buffer holding a binary payload, the license
 * flag and that queue.
 */
package com.tallarix.xpression.rice.device;

import com.tallarix.xpression.rice.httpserver.LocalHTTPServer;
import com.tallarix.xpression.rice.model.OnePublishedField;
import com.tallarix.xpression.rice.model.OutputLayer;
import com.tallarix.xpression.rice.model.SequenceGroup;
import com.tallarix.xpression.rice.model.SequenceItem;
import com.tallarix.xpression.rice.model.Vector2D;
import com.tallarix.xpression.rice.model.Vector3D;
import com.tallarix.xpression.rice.panelInterface.PanelInterface;
import com.tallarix.xpression.rice.utils.IO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XPressionXMLParser {

	private PanelInterface panelInterface;
	private XPressionDevice xpressionDevice;

	/**
	 * Text of the previous message, used by handle to drop an exact repeat; starts empty, so the
	 * first message is always processed.
	 */
	private String last="";
	/**
	 * Binary payload that came with the current message; only the thumbnail case reads it, and it
	 * is set again on every processed message.
	 */
	private ByteArrayOutputStream replyBuffer;

	private CommandSender parent;
	/**
	 * Starts true, so a reply that carries no license attribute never reports a license change.
	 */
	private boolean licensed = true;
	private String licenseFailMessage = "";

	XPressionXMLParser(CommandSender p, PanelInterface pi, LocalHTTPServer hs, XPressionDevice xd) {
		parent=p;
		panelInterface = pi;
		xpressionDevice = xd;

	}

	
	/**
	 * FIFO of take IDs collected from the last sequencer reply, in group order then item order;
	 * getNextPublishedFieldID removes them from the front.
	 */
	ArrayList<Integer> takeitemsToRequest = new ArrayList<Integer>();

	/**
	 * Entry point for one received message; rb holds any binary body that came with it, such as
	 * thumbnail image bytes.
	 */
	public void handle(String xml, ByteArrayOutputStream rb) {

		IO.Info("IN_MSG","RECEIVED: "+xml.replaceAll("\n", "").replaceAll("\r", ""));

		// A thumbnail reply is never treated as a repeat, because the image arrives in the reply
		// buffer rather than the XML text, so the same address can bring a new picture.
		if (xml.equals(last) && !xml.contains("/thumbnail")){
			return;
		}

		// Recorded before parsing, so a message that fails to parse is still suppressed if it
		// arrives again unchanged.
		last = xml;

		replyBuffer = rb;

		Element top;
		Document doc;
		// A new parser is created for each message, so no parser state carries over between calls.
		DOMParser parser = new DOMParser();

		try {
			// do not resolve external entities or DTDs from incoming messages
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The XML arrives as a String, so a StringReader feeds it in and no byte encoding has
			// to be detected.
			parser.parse(new InputSource(new StringReader(xml)));
			doc = parser.getDocument();
			top = doc.getDocumentElement();

			if (top.getNodeName().equals("reply")) {
				// The license state is checked only on reply roots; event roots leave it
				// unchanged.
				verifyLicense(top);
			}

			// parse the message if it is of the correct type:
			if (top.getNodeName().equals("reply") || top.getNodeName().equals("event")) {

				// look for errors first:
				NodeList children = top.getChildNodes();
				// An error reply is recognised only as a root with no child nodes and
				// result="error"; its addr and msg attributes are then read and passed on.
				if (children.getLength()==0) {
					Node res = top.getAttributes().getNamedItem("result");
					if (res != null && res.getTextContent().equals("error")) {
						parseError(top.getAttributes().getNamedItem("addr").getTextContent(),
								top.getAttributes().getNamedItem("msg").getTextContent());
					}
				}

				// get children:
				for (int i=0; i<children.getLength(); i++) {
					Node child = children.item(i);

					if (child.getNodeType() == Node.ELEMENT_NODE) {
						// Each element child is handled with the root's addr attribute, which
						// several cases parse for a take ID; text nodes between elements are
						// skipped here.
						parseResponseNode(child, top.getAttributes().getNamedItem("addr").getTextContent());
					}
				}

				if (top.getNodeName().equals("event")) {
					// Runs after the children, so any data inside an event element is stored
					// before the event's own action.
					parseEvent(top.getAttributes().getNamedItem("addr").getTextContent());
				}

			}else {
				IO.Warning("RECEIVED MESSAGE OF TYPE "+top.getNodeName()+" IGNORING");
			}
		} catch (SAXException e) {
			// Parse failures are printed and the message is dropped; no model or panel update
			// happens for it.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Works out the license flag from the root's license attribute and tells the device only when
	 * the flag flips. For example, license="FALSE" with no msg attribute gives false with the
	 * message "license tag is false"; a later reply with no license attribute resets it to true
	 * and reports the change.
	 */
	private void verifyLicense(Element top) {
		NamedNodeMap att = top.getAttributes();

		boolean previous = licensed;
		licensed = true;

		if (top.hasAttribute("license")) {
			Node licenseAtt = att.getNamedItem("license");

			// Lowercased, so "True" and "TRUE" also count as licensed.
			String license = licenseAtt.getTextContent().toLowerCase();
			if ("true".equals(license)) {
				licensed = true;
				licenseFailMessage = "";
			} else {
				licensed = false;
				if (top.hasAttribute("msg")) {
					licenseFailMessage = att.getNamedItem("msg").getTextContent();	
				} else {
					licenseFailMessage = "license tag is false";
				}
			}

		}

		if (previous != licensed) {
			// license status has changed:

			xpressionDevice.updateLicense(licensed, licenseFailMessage);
		}

	}

	/**
	 * Only thumbnail errors are acted on: a null image is stored for the take, so the sequence
	 * manager has an entry even when the device could not render one.
	 */
	private void parseError(String addr, String msg) {
		if (addr.contains("thumbnail")) {
			int takeID = getTakeIDFromAddr(addr);
			xpressionDevice.getSequenceManager().saveThumbnail(takeID, null);
		}
	}

	/**
	 * Chooses the action from the last path segment of the event address. For
	 * "/rpc/sequencer/itembyid/42/delete" the split gives "delete" last and "42" before it, so
	 * take 42 is removed.
	 */
	private void parseEvent(String eventAddress) {
		IO.Info("IN_MSG","EVENT: "+eventAddress);
		String[] events = eventAddress.split("/");
		String type = events[events.length-1];
		switch(type) {
		case "state":
			// A state change only requests the whole sequence again; the new state comes back
			// later as a sequencer reply.
			parent.getSequenceInfo();
			break;

		case "delete":
			//handle a delete event
			int takeid = Integer.parseInt(events[events.length-2]);
			// The take is removed from the sequence manager, the device's params and the panel, so
			// none of them still lists it.
			xpressionDevice.getSequenceManager().deleteSequenceWithTakeID(takeid);
			//also delete any params associated with that takeid
			xpressionDevice.deleteParamsForTakeID(takeid);
			panelInterface.deleteSequenceWithTakeID(takeid);
			break;

		}

	}

	/**
	 * Sends one element child of a reply or event to its tag handler, then pushes the changed
	 * model to the panel and, for some tags, asks the device for more. The tag name is lowercased
	 * first, so matching ignores case.
	 */
	private void parseResponseNode(Node child, String addr) {

		switch(child.getNodeName().toLowerCase()) {
		case "versioninfo":
			parseVersionInfoTag(child);
			// Sent after parsing so the panel gets the version fields just set on the device's RPC
			// version object.
			panelInterface.updateRPCVersion(xpressionDevice.getRPCVersion());
			break;
		case "projects":
			//clear the project as we have a new one
			xpressionDevice.getProjectManager().clearProjects();
			//clear out all the sequences
			xpressionDevice.getSequenceManager().clearSequences();
			//clear out all materials
			xpressionDevice.getMaterialManager().clearMaterials();
			//clear out all scenes
			xpressionDevice.getSceneManager().clearScenes();
			//clear out all created params as the take ids have changed
			xpressionDevice.deleteCreatedParams();

			// Follow-up requests go out only if at least one project element was found; otherwise
			// the managers stay cleared.
			if(parseProjectsTag(child)) {

				panelInterface.updateProject(xpressionDevice.getProjectManager().getProjects());
				panelInterface.updateOutputs(xpressionDevice.getOutputManager().getOutputs());
				parent.getSequenceInfo();
				parent.getMaterialInfo();
				parent.getSceneList();

			}

			break;
		case "output":
			// -1 marks that no position is known; the output's index attribute decides which
			// output is updated.
			parseOutputTag(child, -1);
			panelInterface.updateOutputs(xpressionDevice.getOutputManager().getOutputs());
			break;
		case "outputs":
			parseOutputMultiTags(child);
			panelInterface.updateOutputs(xpressionDevice.getOutputManager().getOutputs());
			break;
		case "itemstate":
			parseItemStateTag(child);
			panelInterface.updateSequence(xpressionDevice.getSequenceManager().getSequence());
			break;
		case "sequencer":
			parseSequencerTag(child);
			panelInterface.updateSequence(xpressionDevice.getSequenceManager().getSequence());
			panelInterface.updateGroups(xpressionDevice.getSequenceManager().getGroupIDs());

			//queue every take id so its details can be requested one by one

			this.takeitemsToRequest.clear();
			for(SequenceGroup sg : xpressionDevice.getSequenceManager().getSequence()) {

				for (SequenceItem si : sg.getItems()) {

					int takeID = si.getTakeid();                                   
					takeitemsToRequest.add(takeID);
				}
			}
			
			// Starts the per-take detail chain; each publishedobjects reply below asks for the
			// next take, so the chain runs one take at a time.
			this.parent.getNextSequenceDetail();

			break;

		case "item":
			NamedNodeMap itematt = child.getAttributes();
			Node idAtt = itematt.getNamedItem("id");
			if (idAtt != null) {
				int takeID = Integer.parseInt(idAtt.getTextContent());
				// The CommandSender is told about every item ID it receives, whether or not the
				// take is known yet.
				parent.informAboutIDEvent(takeID);
				if (xpressionDevice.getSequenceManager().itemExists(takeID)) {
					// For a known take the stored item is replaced and the same node is read as an
					// output, and the break skips the shared lines below.
					updateItemInfo(takeID, child);
					parseOutputTag(child,-1);
					panelInterface.updateOutputs(xpressionDevice.getOutputManager().getOutputs());
					break;
				} else {
					// An unknown take ID means the local sequence is out of date, so the full
					// sequence is requested again.
					parent.getSequenceInfo();
				}
			}
			// Reached when the item has no id attribute or its take is unknown; the node is still
			// read as an output.
			parseOutputTag(child,-1);
			panelInterface.updateOutputs(xpressionDevice.getOutputManager().getOutputs());
			break;
		case "thumbnail":
			// The take ID comes from the address, such as "/rpc/sequencer/itembyid/42/thumbnail"
			// giving 42, because the thumbnail element carries no ID.
			int takeID = getTakeIDFromAddr(addr);
			//get the bufferedimage and pass to sequence manager
			if (replyBuffer != null) {
				BufferedImage image;
				try {
					// ImageIO.read returns null when no installed reader can decode the bytes;
					// that null is stored as the thumbnail.
					image = ImageIO.read(new ByteArrayInputStream(replyBuffer.toByteArray()));
					xpressionDevice.getSequenceManager().saveThumbnail(takeID, image);
					panelInterface.updateThumnailAddress(takeID);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Clearing the buffer means a second thumbnail element in the same message finds
				// no payload and stores nothing.
				replyBuffer = null;
			}

			break;
		case "materials":
			parseMaterialsTag(child);
			panelInterface.updateMaterials(xpressionDevice.getMaterialManager().getSortedMaterialNames());
			break;
		case "publishedobjects":
			int takeID1 = getTakeIDFromAddr(addr);
			parsePublishedObjectsTag(child, takeID1);
			panelInterface.updatePublishedFields(takeID1);
			// Data-linq keys are requested for the same take, so its published fields arrive in
			// two replies.
			parent.getSequenceDatalinqKeys(takeID1);
			
			//request the details of the next queued take
			parent.getNextSequenceDetail();
			//falls through to the datalinqkeys handling
			
		case "datalinqkeys":
			// On the fall-through path the publishedobjects node is read again as a key list; only
			// key children add fields. In both cases a thumbnail reload is scheduled.
			int takeID2 = getTakeIDFromAddr(addr);
			parseDatalinqkeysTag(child, takeID2);
			panelInterface.updatePublishedFields(takeID2);
			//reload the thumbnail after a short delay
			Timer timer = new Timer();
			class reloadThumbnail extends TimerTask { 
				public void run() { 
					parent.getSequenceThumbnail(takeID2);
					timer.cancel();
				} 
			}
			
			// After 500 ms the thumbnail for takeID2 is requested on the timer thread. takeID2 is
			// a local that is never reassigned, which lets the local class read it.
			timer.schedule(new reloadThumbnail(), 500);
			
			break;
		case "scenes":
			parseScenesTag(child);
			// Scenes go to the panel twice: as scene objects for the parameter and as a sorted
			// name list.
			panelInterface.updateScenesParam(xpressionDevice.getSceneManager().getScenes());
			panelInterface.updateScenes(xpressionDevice.getSceneManager().getSortedSceneNames());
			break;
		default:
			IO.Warning("NOT RESPONDING TO NODES OF TYPE "+ child.getNodeName());
		}
	}

	/**
	 * Collects the key children of a datalinqkeys node as published fields under the object name
	 * "DL_Key" with object ID -1. If there are no keys, nothing is stored, so the take keeps
	 * whatever fields it had before.
	 */
	private void parseDatalinqkeysTag(Node datalinqKeyNode, int takeID) {

		String objectName = "DL_Key";
		int objectId = -1;
		ArrayList<OnePublishedField> items = new ArrayList<OnePublishedField>();
		NodeList children = datalinqKeyNode.getChildNodes();
		for (int i=0;i<children.getLength();i++) {

			Node child = children.item(i);

			switch(child.getNodeName().toLowerCase()) {

			case "key":
				OnePublishedField pf = parseKeyTag(child, i, takeID);
				items.add(pf);
				break;
			}

			if (!child.getNodeName().equals("#text")) {
				IO.Warning("Found a "+ child.getNodeName()+" in the datalinqkeys tag.   Don't know what to do with it");
			}

		}

		if (items.size() > 0) {
			xpressionDevice.getSequenceManager().updateSequencePublishedFields(takeID, objectName, objectId, items);
		}	

	}

	/**
	 * Builds one published field from a key's name and value children, both trimmed; a missing
	 * child leaves that part empty. The i and takeID arguments are not read.
	 */
	private OnePublishedField parseKeyTag(Node keyTag, int i, int takeID) {

		String name = "";
		String value = "";

		NodeList children = keyTag.getChildNodes();
		for (int j=0;j<children.getLength();j++) {

			Node child = children.item(j);
			switch(child.getNodeName().toLowerCase()) {
			case "name":
				name = child.getTextContent().trim();
				continue;
			case "value":
				value = child.getTextContent().trim();
				continue;
			}

			IO.Warning("Found a "+ child.getNodeName()+" in the published fields Object tag.   Don't know what to do with it");

		}

		// "DL_Key" takes the slot that a published item fills with its child tag name, marking the
		// field as a data-linq key.
		return new OnePublishedField(name,"DL_Key",value);

	}

	/**
	 * Reads one published object's name and id attributes and its items list, then stores the list
	 * on the take. If there is no items child, items stays null and null is passed on; if there
	 * are several, the last one wins.
	 */
	private void parseObjectTag(Node objectTag, int i, int takeID) {
		String objectName = "";
		int objectId = -1;

		//read the name and the id of the object
		NamedNodeMap att = objectTag.getAttributes();
		for (int j=0;j<att.getLength();j++) {

			switch(att.item(j).getNodeName().toLowerCase()) {
			case "name":
				objectName = att.item(j).getTextContent();
				break;
			case "id":
				// The object id must be an integer; any other text throws NumberFormatException,
				// which handle does not catch.
				objectId = Integer.parseInt(att.item(j).getTextContent());
				break;
			default:
				IO.Warning("FOUND ATTRIBUTE "+att.item(j).getNodeName()+" in published field object attributes.   Don't know what to do with it");

			}
		}

		ArrayList<OnePublishedField> items = null;
		NodeList children = objectTag.getChildNodes();
		for (int j=0;j<children.getLength();j++) {

			Node child = children.item(j);
			switch(child.getNodeName().toLowerCase()) {
			case "items":

				items = parsePublishedFieldItemsTag(objectName, objectId, takeID, child);

				break;
			default:
				IO.Warning("Found a "+ child.getNodeName()+" in the published fields Object tag.   Don't know what to do with it");
			}


		}

		xpressionDevice.getSequenceManager().updateSequencePublishedFields(takeID, objectName, objectId, items);

	}

	/**
	 * Each object child is handled on its own; whitespace text nodes are skipped without a
	 * warning.
	 */
	private void parsePublishedObjectsTag(Node publishedObjectNode, int takeID) {

		NodeList children = publishedObjectNode.getChildNodes();
		for (int i=0;i<children.getLength();i++) {

			Node child = children.item(i);

			switch(child.getNodeName().toLowerCase()) {
			case "object":
				parseObjectTag(child, i, takeID);
				continue;
			}

			if (!child.getNodeName().equals("#text")) {
				IO.Warning("Found a "+ child.getNodeName()+" in the output tag.   Don't know what to do with it");
			}

		}

	}

	/**
	 * Rebuilds one sequence item from an item node that has no state, so the state already stored
	 * for that take is kept. The group index is passed as -1.
	 */
	private void updateItemInfo(int takeID, Node itemNode) {
		String state = xpressionDevice.getSequenceManager().getStateForTakeID(takeID);
		SequenceItem replace = parseItemNode(itemNode, -1, takeID, state);
		xpressionDevice.getSequenceManager().replaceTakeIDWith(takeID, replace);
		panelInterface.updateSequence(xpressionDevice.getSequenceManager().getSequence());
	}

	/**
	 * Walks a materials node and registers each material element. A nested materials node is
	 * handled by calling this method again, so any depth works, and materialfolders nodes are
	 * skipped.
	 */
	private void parseMaterialsTag(Node materialNode) {

		NodeList children = materialNode.getChildNodes();
		for (int i=0;i<children.getLength();i++) {

			Node child = children.item(i);

			switch(child.getNodeName().toLowerCase()) {

			case "materials":
				parseMaterialsTag(child);
				break;

			case "materialfolders":
				break;

			case "material":
				parseMaterialTag(child);
				break;

			default:
				IO.Warning("Found a "+ child.getNodeName()+" in the output tag.   Don't know what to do with it");
			}

		}

	}

	/**
	 * Reads a material's numeric and guid attributes, defaulting id to -1 and the flags and folder
	 * to 0. The name comes from its name child's text, which is not trimmed, and the result is
	 * registered with the material manager.
	 */
	private void parseMaterialTag (Node materialNode) {

		int id = -1;
		String guid = "";
		int locked = 0;
		int visible = 0;
		int folderid = 0;
		String name = "";

		NamedNodeMap att = materialNode.getAttributes();
		for (int j=0;j<att.getLength();j++) {

			switch(att.item(j).getNodeName().toLowerCase()) {
			case "id":
				id = Integer.parseInt(att.item(j).getTextContent());
				break;
			case "guid":
				guid = att.item(j).getTextContent();
				break;
			case "locked":
				locked = Integer.parseInt(att.item(j).getTextContent());
				break;
			case "visible":
				visible = Integer.parseInt(att.item(j).getTextContent());
				break;
			case "folderid":
				folderid = Integer.parseInt(att.item(j).getTextContent());
				break;
			default:
				IO.Warning("FOUND ATTRIBUTE "+att.item(j).getNodeName()+" in published field object attributes.   Don't know what to do with it");

			}
		}


		//parse name
		NodeList children = materialNode.getChildNodes();
		for (int j=0;j<children.getLength();j++) {

			Node child = children.item(j);
			switch(child.getNodeName().toLowerCase()) {
			case "name":
				name = child.getTextContent();

				continue;
			}

			if (!child.getNodeName().equals("#text")) {
				IO.Warning("Found a "+ child.getNodeName()+" in the published fields Object tag.   Don't know what to do with it");
			}

		}

		//register the material with the material manager
		xpressionDevice.getMaterialManager().addMaterial(id,guid,locked,visible,folderid,name);

	}

	/**
	 * sceneid is a running count of scene elements, not an attribute: three scene children get 0,
	 * 1 and 2 in document order, whatever their uid values.
	 */
	private void parseScenesTag(Node scenesNode) {

		NodeList children = scenesNode.getChildNodes();

		int sceneid = 0;

		for (int i=0;i<children.getLength();i++) {

			Node child = children.item(i);

			switch(child.getNodeName().toLowerCase()) {

			case "scene":
				//scenenode only contains the attributes:
				parseSceneTag(child, sceneid);
				sceneid++;
				continue;
			}

			IO.Warning("Found a "+ child.getNodeName()+" in the output tag.   Don't know what to do with it");

		}

	}

	/**
	 * Width, height and uid stay -1 if their attributes are absent; the scene is stored under the
	 * position given by parseScenesTag.
	 */
	private void parseSceneTag (Node sceneNode, int sceneid) {

		int uid = -1;
		int width = -1;
		int height = -1;
		String name ="";
		NamedNodeMap att = sceneNode.getAttributes();
		for (int j=0;j<att.getLength();j++) {

			switch(att.item(j).getNodeName().toLowerCase()) {
			case "uid":
				uid = Integer.parseInt(att.item(j).getTextContent());
				break;
			case "width":
				width = Integer.parseInt(att.item(j).getTextContent());
				break;
			case "height":
				height = Integer.parseInt(att.item(j).getTextContent());
				break;
			case "name":
				name = att.item(j).getTextContent();
				break;
			default:
				IO.Warning("FOUND ATTRIBUTE "+att.item(j).getNodeName()+" in published field object attributes.   Don't know what to do with it");

			}
		}

		//register the scene with the scene manager:
		xpressionDevice.getSceneManager().addScene(sceneid, uid, name, width, height);

	}

	/**
	 * Applies one item's state, such as a change reported in an event. Nothing is updated without
	 * an id attribute, so -1 never reaches the sequence manager.
	 */
	private void parseItemStateTag(Node itemstatetag) {
		NamedNodeMap att = itemstatetag.getAttributes();
		int takeid = -1;
		String state = "";
		for (int j=0;j<att.getLength();j++) {
			switch(att.item(j).getNodeName().toLowerCase()) {
			case "id":
				takeid = Integer.parseInt(att.item(j).getTextContent());
				break;
			case "state":
				state = att.item(j).getTextContent();
				break;
			default:
				IO.Warning("FOUND ITEM "+att.item(j).getNodeName()+" in itemstate attributes.   Don't know what to do with it");
			}
		}
		if (takeid != -1) {
			xpressionDevice.getSequenceManager().updateSequenceState(takeid, state);
		}

	}

	/**
	 * Strips the known prefix and suffixes to leave the numeric take ID. Example:
	 * "/RPC/Sequencer/ItemByID/42/publishedobjects" is lowercased, then loses
	 * "/rpc/sequencer/itembyid/" and "/publishedobjects", leaving "42", which parses to 42.
	 */
	private int getTakeIDFromAddr(String addr) {

		String front = "/rpc/sequencer/itembyid/";
		String end = "/publishedobjects";
		String end2 = "/thumbnail";
		String end3 = "/datalinqkeys";

		// Lowercasing comes first so the all-lowercase patterns match any casing of the address.
		addr = addr.toLowerCase();
		// replaceAll treats each pattern as a regex; these patterns contain only letters and
		// slashes, so they match as literal text.
		addr = addr.replaceAll(front, "");
		addr = addr.replaceAll(end, "");
		addr = addr.replaceAll(end2, "");
		addr = addr.replaceAll(end3, "");

		// Any address with other text left over throws NumberFormatException, which handle does
		// not catch.
		int takeID = Integer.parseInt(addr);

		return takeID;
	}


	/**
	 * Turns each item child of an object's items node into one published field, in document order;
	 * other children only log a warning.
	 */
	private ArrayList<OnePublishedField> parsePublishedFieldItemsTag(String objectName, int objectId, int takeID, Node itemsNode) {

		ArrayList<OnePublishedField> items = new ArrayList<OnePublishedField>();
		NodeList children = itemsNode.getChildNodes();
		for (int i=0;i<children.getLength();i++) {

			Node child = children.item(i);
			switch(child.getNodeName().toLowerCase()) {

			case "item":
				items.add(parsePublishedFieldItem(objectName, objectId, takeID, child));
				break;

			default:
				IO.Warning("Found a "+ child.getNodeName()+" in the published field items tag.   Don't know what to do with it");
			}

		}

		return items;

	}

	/**
	 * Builds one published field from an item element. The type comes from its type attribute; the
	 * stored tag name and value come from its children, and a later recognised child overwrites an
	 * earlier one. For example, a text child holding "Score" gives the tag "text" and the value
	 * "Score".
	 */
	private OnePublishedField parsePublishedFieldItem(String objectName, int objectId, int takeID, Node itemNode) {

		String type = "";

		NamedNodeMap att = itemNode.getAttributes();
		for (int j=0;j<att.getLength();j++) {
			switch(att.item(j).getNodeName().toLowerCase()) {
			case "type":
				type = att.item(j).getTextContent();
				break;

			default:
				IO.Warning("FOUND ATTRIBUTE "+att.item(j).getNodeName()+" in published field item attributes.   Don't know what to do with it");
			}
		}

		NodeList children = itemNode.getChildNodes();
		//need to look for a face tag

		OnePublishedField itemToReturn;
		String xmlString = "";
		Object value = null;

		for (int j=0;j<children.getLength();j++) {

			Node child = children.item(j);
			switch(child.getNodeName().toLowerCase()) {

			case "face":
				// The face's name attribute becomes the map key, so each face of the model maps to
				// its own material or file.
				String faceIDName = child.getAttributes().getNamedItem("name").getTextContent();
				xmlString = child.getNodeName().toLowerCase();

				NodeList matchildren = child.getChildNodes();
				Integer matid = -1;
				String filename = "";
				for (int m=0;m<matchildren.getLength();m++) {
					Node matchild = matchildren.item(m); //matid is the xpression material id (not guid)
					if (matchild.getNodeName().toLowerCase().equals("matid")) {
						// A matid that is not a whole number throws NumberFormatException, which
						// handle does not catch.
						matid = Integer.parseInt(matchild.getTextContent());

					}
					if (matchild.getNodeName().toLowerCase().equals("value")) {
						filename = matchild.getTextContent();

					}
				}

				//create a new hashmap for the 3d model, so can store which face id is mapped to which material:
				if(value == null) {
					// Created only once, so several face children build up one map instead of each
					// replacing the last.
					value = new HashMap<String, String>();
				}
				// An empty value child means the face uses a material, so its name is looked up by
				// matid. For example, matid 7 with no value gives the name of material 7, or
				// "Default Scene Material" if no material 7 is registered.
				if(filename.equals("")) {
					//no file name given, so look up the material by its id
					String material = xpressionDevice.getMaterialManager().getMaterialWithID(matid);
					if(material==null) {
						material = "Default Scene Material"; //as if an image has never been applied, the material won't exist, so just return hard coded default one
					}

					((HashMap<String, String>)value).put(faceIDName, material);
				}else {
					((HashMap<String, String>)value).put(faceIDName, filename);
				}

				break;

			case "text":
				xmlString = child.getNodeName().toLowerCase();
				value = child.getTextContent();
				break;


			case "value":
				xmlString = child.getNodeName().toLowerCase();
				value = child.getTextContent();
				break;


			case "rotation":
			case "position":
			case "scale":
			// The four 3D transform tags share one parser: x, y and z attributes parsed as floats
			// into a Vector3D.
			case "pivot": {

				float x = Float.parseFloat(child.getAttributes().getNamedItem("x").getTextContent());
				float y = Float.parseFloat(child.getAttributes().getNamedItem("y").getTextContent());
				float z = Float.parseFloat(child.getAttributes().getNamedItem("z").getTextContent());

				xmlString = child.getNodeName().toLowerCase();
				value = new Vector3D(x, y, z);

				break;
			}

			case "texturepos": {

				// Texture tags replace the type from the attribute with the tag name itself, so
				// these fields are known by their tag.
				type = "texturepos"; 

				float x = Float.parseFloat(child.getAttributes().getNamedItem("x").getTextContent());
				float y = Float.parseFloat(child.getAttributes().getNamedItem("y").getTextContent());

				xmlString = child.getNodeName().toLowerCase();
				value = new Vector2D(x, y);
				break;
			}

			case "texturescale": {

				type = "texturescale"; 

				float x = Float.parseFloat(child.getAttributes().getNamedItem("x").getTextContent());
				float y = Float.parseFloat(child.getAttributes().getNamedItem("y").getTextContent());

				xmlString = child.getNodeName().toLowerCase();
				value = new Vector2D(x, y);
				break;
			}

			default:
				// Whitespace text nodes are skipped; any other unknown child still becomes the
				// value as raw text, so the field is kept rather than dropped.
				if (!child.getNodeName().equals("#text")) {
					xmlString = child.getNodeName().toLowerCase();
					value = child.getTextContent();
					IO.Warning("===Found a "+ child.getNodeName()+" in the published fields Object tag.   Don't know what to do with it");
				}
			}
		}

		// With no recognised children the field has an empty tag name and a null value.
		itemToReturn = new OnePublishedField(type,xmlString,value);

		return itemToReturn;

	}

	/**
	 * Only groups children are handled; the position of the groups node is passed down but not
	 * used there.
	 */
	private void parseSequencerTag(Node sequencerNode) {

		NodeList children = sequencerNode.getChildNodes();
		for (int i=0;i<children.getLength();i++) {

			Node child = children.item(i);

			switch(child.getNodeName().toLowerCase()) {

			case "groups":
				//handle that new groups are being received
				parseGroupsTag(child, i);
				continue;
			}

			IO.Warning("Found a "+ child.getNodeName()+" in the output tag.   Don't know what to do with it");

		}

	}

	/**
	 * j counts every child node, so whitespace text between group elements also advances it; the
	 * same layout therefore gives the same index to each group from one message to the next.
	 */
	private void parseGroupsTag(Node groupsTag, int i) {

		NodeList children = groupsTag.getChildNodes();
		for (int j=0;j<children.getLength();j++) {

			Node child = children.item(j);

			switch(child.getNodeName().toLowerCase()) {

			case "group":
				//handle that new groups are being received
				parseGroupTag(child, j);
				continue;
			}

			IO.Warning("Found a "+ child.getNodeName()+" in the output tag.   Don't know what to do with it");

		}

	}

	/**
	 * Writes the group's id, name, description and items into the sequence manager slot i, so
	 * every part of one group goes to the same position.
	 */
	private void parseGroupTag(Node grouptag, int i) {

		NamedNodeMap att = grouptag.getAttributes();
		for (int j=0;j<att.getLength();j++) {
			switch(att.item(j).getNodeName().toLowerCase()) {
			case "id":
				xpressionDevice.getSequenceManager().updateTakeID(i,att.item(j).getTextContent());
				break;
			case "name":
				xpressionDevice.getSequenceManager().updateSequenceName(i, att.item(j).getTextContent());
				break;
			default:
				IO.Warning("FOUND ATTRIBUTE "+att.item(j).getNodeName()+" in group attributes.   Don't know what to do with it");
			}
		}

		NodeList children = grouptag.getChildNodes();
		for (int j=0;j<children.getLength();j++) {

			Node child = children.item(j);
			switch(child.getNodeName().toLowerCase()) {

			case "desc":
				//handle the group description
				xpressionDevice.getSequenceManager().updateDescription(i, child.getTextContent());
				continue;

			case "items":
				//handle a list of items coming in
				xpressionDevice.getSequenceManager().updateSequenceItems(i, parseItemsTag(child,i));
				continue;
			}

			IO.Warning("Found a "+ child.getNodeName()+" in the output tag.   Don't know what to do with it");
		}

	}



	/**
	 * Builds the items of one group in document order. Each item's id and state come from its
	 * attributes; takeid stays -1 and state stays empty if they are missing.
	 */
	private Collection<SequenceItem> parseItemsTag(Node itemsNode, int index) {

		ArrayList<SequenceItem> returnItems = new ArrayList<SequenceItem>();
		NodeList itemChildren = itemsNode.getChildNodes();

		for (int k=0;k<itemChildren.getLength();k++) {

			Node itemChild = itemChildren.item(k);

			switch (itemChild.getNodeName().toLowerCase()) {
			case "item":
				NamedNodeMap itematt = itemChild.getAttributes();
				String state="";
				int takeid=-1;
				for (int l=0;l<itematt.getLength();l++) {
					switch (itematt.item(l).getNodeName().toLowerCase()) {
					case "id":
						takeid = Integer.parseInt(itematt.item(l).getTextContent());
						break;
					case "state":
						state = itematt.item(l).getTextContent();
						break;
					default:
						IO.Warning("FOUND ITEM "+itematt.item(l).getNodeName()+" in layer attributes.   Don't know what to do with it");
					}
				}
				returnItems.add(parseItemNode(itemChild,index,takeid,state));
				break;
			default:
				IO.Warning("FOUND ITEM "+itemChild.getNodeName()+" in output tags.   Don't know what to do with it");
			}
		}

		return returnItems;
	}

	/**
	 * Reads the item's child elements into a SequenceItem. Missing text fields stay empty, sceneID
	 * and framebuffer stay -1 and layer stays 0, and numeric children must parse as integers.
	 */
	private SequenceItem parseItemNode (Node itemNode, int index, int takeid, String state) {

		String name = "";
		String scene = "";
		int sceneID = -1;
		String content = "";
		String duration = "";
		int framebuffer = -1;
		int layer = 0;
		String transitionIn = "";
		String transitionOut = "";

		NodeList itemChildren = itemNode.getChildNodes();
		for (int m=0;m<itemChildren.getLength();m++) {

			Node itemChild = itemChildren.item(m);

			switch (itemChild.getNodeName().toLowerCase()) {

			case "name":
				name = itemChild.getTextContent();
				break;

			case "scenename":
				scene = itemChild.getTextContent();
				break;

			case "sceneid":
				sceneID = Integer.parseInt(itemChild.getTextContent());
				break;

			case "layer":
				layer = Integer.parseInt(itemChild.getTextContent());
				break;

			case "content":
				content = itemChild.getTextContent();
				break;

			case "duration":
				duration = itemChild.getTextContent();
				break;

			case "framebuffer":
				framebuffer = Integer.parseInt(itemChild.getTextContent());
				break;

			case "transitionout":
				transitionOut = itemChild.getTextContent();
				break;

			case "transitionin":
				transitionIn = itemChild.getTextContent();
				break;

			default:
				IO.Warning("FOUND ITEM "+itemChild.getNodeName()+" in item nodes.   Don't know what to do with it");
			}
		}

		return new SequenceItem(takeid,name,state,scene,sceneID,content,duration,framebuffer,layer,transitionIn, transitionOut);
	}

	/**
	 * Updates one output from its attributes. The index attribute, if present, is read before the
	 * loop, so name and description go to the right output whatever the attribute order. Without
	 * it, i is used: -1 for a single output, or the child position when called from
	 * parseOutputMultiTags.
	 */
	private void parseOutputTag(Node outputtag, int i) {

		String name = "";
		String description = "";
		ArrayList<OutputLayer> layers = new ArrayList<OutputLayer>();
		int id = -1;

		NamedNodeMap att = outputtag.getAttributes();
		Node indexAtt = att.getNamedItem("index");
		int index = indexAtt == null ? i : Integer.parseInt(indexAtt.getTextContent());
		for (int j=0;j<att.getLength();j++) {
			switch(att.item(j).getNodeName().toLowerCase()) {
			case "index":
				index = Integer.parseInt(att.item(j).getTextContent());
				// Layers are replaced only when an index attribute is present; an output element
				// without one updates only its name and description.
				id = index;
				NodeList outputChildren = outputtag.getChildNodes();
				layers = (ArrayList<OutputLayer>) parseOuputSubNodes(outputChildren,index);
				xpressionDevice.getOutputManager().updateOuputLayers(id,layers);
				break;
			case "name":
				name = att.item(j).getTextContent();
				xpressionDevice.getOutputManager().updateOuputName(index,name);
				break;
			case "description":
				description = att.item(j).getTextContent();
				xpressionDevice.getOutputManager().updateOuputDescription(index,description);
				break;
			default:
				IO.Warning("FOUND ITEM "+att.item(j).getNodeName()+" in output attributes.   Don't know what to do with it");
			}
		}

	}

	/**
	 * Reads each output child of an outputs node, passing its child position as a fallback index
	 * for outputs that have no index attribute.
	 */
	private void parseOutputMultiTags(Node outputNode) {

		NodeList children = outputNode.getChildNodes();
		for (int i=0;i<children.getLength();i++) {

			Node child = children.item(i);

			switch(child.getNodeName().toLowerCase()) {

			case "output":
				//handle new output information that comes a tag at a time: i is the id of an output without an index
				parseOutputTag(child, i);
				continue;
			}
			
			IO.Warning("Found a "+ child.getNodeName()+" in the output tag.   Don't know what to do with it");

		}

	}

	/**
	 * Builds one OutputLayer for each num attribute found on a layer child, in document order; a
	 * layer without num adds nothing.
	 */
	private Collection<OutputLayer> parseOuputSubNodes(NodeList outputChildren, int index) {

		ArrayList<OutputLayer> returnLayers = new ArrayList<OutputLayer>();

		for (int k=0;k<outputChildren.getLength();k++) {

			Node outputChild = outputChildren.item(k);

			switch (outputChild.getNodeName().toLowerCase()) {
			case "layer":
				//handle item - only need scene, take id 
				NamedNodeMap layeratt = outputChild.getAttributes();
				for (int l=0;l<layeratt.getLength();l++) {
					switch (layeratt.item(l).getNodeName().toLowerCase()) {
					case "num":
						int layer = Integer.parseInt(layeratt.item(l).getTextContent());
						returnLayers.add(parseOuputLayerSubNodes(outputChild, index,layer));
						break;
					default:
						IO.Warning("FOUND ITEM "+layeratt.item(l).getNodeName()+" in layer attributes.   Don't know what to do with it");
					}
				}
				break;
			default:
				IO.Warning("FOUND ITEM "+outputChild.getNodeName()+" in output tags.   Don't know what to do with it");
			}

		}

		return returnLayers;

	}

	/**
	 * Reads the scene name and take ID from a layer's primaryitem attributes; without one, the
	 * layer keeps an empty scene and take ID -1. The index argument is not read.
	 */
	private OutputLayer parseOuputLayerSubNodes(Node layerNode, int index, int layer) {

		String scene = "";
		int takeid = -1;

		NodeList layerChildren = layerNode.getChildNodes();
		for (int m=0;m<layerChildren.getLength();m++) {

			Node layerChild = layerChildren.item(m);

			switch (layerChild.getNodeName().toLowerCase()) {

			case "primaryitem":
				NamedNodeMap itematt = layerChild.getAttributes();
				for (int l=0;l<itematt.getLength();l++) {
					switch (itematt.item(l).getNodeName().toLowerCase()) {
					case "scenename":
						scene = itematt.item(l).getTextContent();
						break;
					case "takeid":
						takeid = Integer.parseInt(itematt.item(l).getTextContent());
						break;
					default:
						IO.Warning("FOUND ITEM "+itematt.item(l).getNodeName()+" in primaryItem attributes.   Don't know what to do with it");
					}
				}
				break;

			default:
				IO.Warning("FOUND ITEM "+layerChild.getNodeName()+" in layer nodes.   Don't know what to do with it");
			}

		}

		return new OutputLayer(layer,scene,takeid);

	}

	/**
	 * Registers each project child with an ID counted from 0 in document order and returns whether
	 * any project was seen. For example, two projects become IDs 0 and 1, and a projects node with
	 * no project children returns false.
	 */
	private boolean parseProjectsTag(Node projectNode) {

		boolean projectFound = false;
		NodeList children = projectNode.getChildNodes();
		int num = children.getLength();
		int projID = -1;
		for (int i=0;i<num;i++) {

			Node child = children.item(i);
			switch(child.getNodeName().toLowerCase()) {

			case "project":
				projectFound = true;

				String name = "";
				String path = "";
				int majorVer = 0;
				int minorVer = 0;
				int revision = 0;
				String description = "";
				String author = "";
				String company = "";
				String client = "";
				String department = "";
				// Incremented before use, so the first project gets ID 0 from the starting value
				// -1.
				projID++;

				NamedNodeMap att = child.getAttributes();
				for (int j=0;j<att.getLength();j++) {

					switch(att.item(j).getNodeName().toLowerCase()) {
					case "name":
						name = att.item(j).getTextContent();
						break;
					case "path":
						path = att.item(j).getTextContent();
						break;
					case "department":
						department = att.item(j).getTextContent();
						break;
					case "majorversion":
						majorVer = Integer.parseInt(att.item(j).getTextContent());
						break;
					case "minorversion":
						minorVer = Integer.parseInt(att.item(j).getTextContent());
						break;
					case "revision":
						revision = Integer.parseInt(att.item(j).getTextContent());
						break;
					case "description":
						description = att.item(j).getTextContent();
						break;
					case "author":
						author = att.item(j).getTextContent();
						break;
					case "company":
						company = att.item(j).getTextContent();
						break;
					case "client":
						client = att.item(j).getTextContent();
						break;

					default:
						IO.Warning("FOUND ITEM "+att.item(j).getNodeName()+" in project attributes.   Don't know what to do with it");
					}
				}

				xpressionDevice.getProjectManager().updateProject(projID,name,path,majorVer,minorVer,revision,description,author,company,client, department);

				continue;
			}

			IO.Warning("Found a "+ child.getNodeName()+" in the project tag.   Don't know what to do with it");
		}

		return projectFound;

	}

	/**
	 * Copies the name and the numeric version parts from the child elements into the device's RPC
	 * version object. Numeric parts must be integers, or NumberFormatException stops the parse.
	 */
	private void parseVersionInfoTag(Node versionNode) {

		NodeList children = versionNode.getChildNodes();
		int num = children.getLength();

		for (int i=0;i<num;i++) {
			Node child = children.item(i);
			switch(child.getNodeName().toLowerCase()) {
			case "name":
				xpressionDevice.getRPCVersion().setRpc_name(child.getTextContent());
				break;
			case "major":
				xpressionDevice.getRPCVersion().setRpc_major_ver(Integer.parseInt(child.getTextContent()));
				break;
			case "minor":
				xpressionDevice.getRPCVersion().setRpc_minor_ver(Integer.parseInt(child.getTextContent()));
				break;
			case "build":
				xpressionDevice.getRPCVersion().setRpc_build(Integer.parseInt(child.getTextContent()));
				break;
			case "release":
				xpressionDevice.getRPCVersion().setRpc_release(Integer.parseInt(child.getTextContent()));
				break;
			default:
				IO.Warning("Found a "+ child.getNodeName()+" in the version tag.   Don't know what to do with it");
			}

		}

	}

	/**
	 * Gives out the queued take IDs oldest first, one per call, and returns -1 once the queue is
	 * empty. For example, with the queue [12, 15] calls return 12, then 15, then -1.
	 */
	public Integer getNextPublishedFieldID() {
		
		if (takeitemsToRequest.size() > 0) {
			Integer toreturn = takeitemsToRequest.get(0);
			takeitemsToRequest.remove(0);
			return toreturn;
		}
		
		return -1;
		
	}

}
