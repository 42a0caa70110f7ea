package com.tallarix.xpression.rice.device;

import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.xpression.rice.httpserver.LocalHTTPServer;
import com.tallarix.xpression.rice.model.PublishedObject;
import com.tallarix.xpression.rice.model.Vector2D;
import com.tallarix.xpression.rice.model.Vector3D;
import com.tallarix.xpression.rice.panelInterface.PanelInterface;
import com.tallarix.xpression.rice.utils.IO;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * This is bascially the guts of the system. This sends commands to XPression
 * and reads the replies coming from XPression.
 */
public class CommandSender implements GenericConnection.ICommandProcessor, IMustBeClosed
{
		
		private GenericConnection genericConn;
		private boolean connected = false;
		/**
		 * Volatile because close() and the sending and reading threads each run on their own
		 * thread.
		 */
		private volatile boolean closed = false;

		/**
		 * Writes are made while holding this lock, so frames from different threads are never
		 * interleaved on the socket. close() also uses it to wake any thread waiting on it.
		 */
		private Object ackLock = new Object();
		private DataOutputStream dos;
		private Socket socket;
		
		private ByteArrayOutputStream replyBuffer = null;
		
		//The XMLParser
		private XPressionXMLParser xmlParser = null;
		
		//The XPression Device we're talking to.
		private XPressionDevice xpressionDevice;
		
		private boolean initialized = false;

		private long lastTxTime;

		private int lastIDCreated;

		private PanelInterface panelInterface;
		private int addedTakeIDGroup;
		

		public CommandSender(GenericConnection connection, LocalHTTPServer httpserver, PanelInterface pi, XPressionDevice xd)
		{
			genericConn = connection;
			
			xmlParser = new XPressionXMLParser(this, pi, httpserver, xd);
			
			xpressionDevice = xd;
			
			panelInterface = pi; 
			
			connection.setProcessor(this);
		}
		
		public boolean isConnected()
		{
			return this.connected;
		}

		
		// Send the bytes to the wire
		public void sendBytesToWire(DataOutputStream inDos, byte[] bytes, boolean ackRequired) throws IOException
		{
			// After close() every send fails here. sendMessageToXPN catches this and only prints
			// the stack trace.
			if (closed)
				throw new IOException("Closed");
			
			// Before connected() has stored a stream, messages are dropped without an error.
			if (inDos == null)
				return;

			synchronized (ackLock)
			{
				try {

					// Send the message...
					inDos.write(bytes);
				} catch (IOException e1) {
					//Ignore. We're using try/catches elsewhere to catch this.
				}
			}
		}
		
		/**
		 * Send message to XPN (prefixes the header with the lengths).
		 * 
		 * @param inString XMLString to send.
		 */
		private void sendMessageToXPN (String inString)
		{
			
			IO.Info("IN_MSG","SENDING: "+inString.replaceAll("\n", "").replaceAll("\r", ""));
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				// Prepare for commonPDU preamble
				byte[] xmlBytes = inString.getBytes("UTF-8"); // the XPression String as UTF-8
				int xmlLength = xmlBytes.length; //Message size, in bytes.
				int totalLength = xmlLength + 8; //Message size plus 8.
				int bufferSize = 0; //Length of binary buffer.
				// Every outgoing frame starts with a 12-byte little-endian header: the total
				// length, the XML length and the buffer count, which is always 0 here. The total
				// counts the XML plus the 8 bytes of the two fields after it, but not its own 4
				// bytes. A 100-byte XML body is sent as 108, 100, 0 and then the 100 bytes, 112
				// bytes in all.
				ByteBuffer bb = ByteBuffer.allocate(4); //Will be used to convert ints to Little Endian bytes.
				bb.order(ByteOrder.LITTLE_ENDIAN);
				
				bb.putInt(totalLength);
				// The flip puts the position back to 0, so the next putInt overwrites the same 4
				// bytes. Without it the second putInt would overflow the 4-byte buffer. array()
				// returns the whole backing array whatever the position is.
				bb.flip();
				baos.write(bb.array());// write the totalLength into the byte stream (little endian)
				
				bb.putInt(xmlLength);
				bb.flip();
				baos.write(bb.array());// write the xml length into the byte stream(little endian)

				bb.putInt(bufferSize);//we could use 0 here because we dont have any buffers right now...
				bb.flip();
				baos.write(bb.array()); // pretend to write the buffer size, but really write 0
					
				baos.write(xmlBytes); // write the XPression String as UTF-8
				
				// This is set before the write, even when no stream exists yet. heartbeat() uses
				// it to decide when to send a keep-alive.
				lastTxTime = System.currentTimeMillis();
				
				// Send the command through.
				sendBytesToWire(dos, baos.toByteArray(), false);
					
			} catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		
		// Escapes the characters that XML gives a meaning to, for a value put into a command.
		private static String escapeXML(Object value) {
			// "&" must be replaced first so the entities added by the later replacements are not
			// escaped again. "a<b&c" becomes "a&lt;b&amp;c". A null value becomes the text "null".
			return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
		
		//Get the info about the XPression System.
		public void getSequenceInfo(){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/sequencer/\" id=\"1\"/>";
			sendMessageToXPN(message);
		}
		
		//Get the info about the materials.
		public void getMaterialInfo(){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/projects/byindex/0/materials\" id=\"1\"/>";
			sendMessageToXPN(message);
		}
		
		// Get the info and health of the Output Layers.
		public void getOutputInfo(){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/outputs\" id=\"1\"/>";
			sendMessageToXPN(message);
		}

		// Get the state of the Output Layers.
		public void getDetailedOutputInfo(){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/outputs/state\" id=\"1\"/>";
			sendMessageToXPN(message);
		}


		//Get the info about the projects and scenes
		public void getProjectInfo(){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/projects\" id=\"1\"/>";
			sendMessageToXPN(message);
		}		
		
		//Get the version info
		public void getVersionInfo(){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd addr=\"/rpc/versioninfo\"/>";
			sendMessageToXPN(message);
		}	
		
		//Get the thumbnail of a sequence item
		public void getSequenceThumbnail(int i) {
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/"+i+"/thumbnail\" id=\"1\"/>";
			sendMessageToXPN(message);
		}
		
		//Get the sequence details
		public void getSequenceDetails(int takeID){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/"+takeID+"/publishedobjects\" id=\"1\"/>";
			sendMessageToXPN(message);
		}
		
		/**
		 * This serves as a callback so that we don't flood the socket.
		 */
		public void getNextSequenceDetail (){
			Integer val = xmlParser.getNextPublishedFieldID();
			// A value of -1 means no more items are waiting, so nothing is sent.
			if (val != -1) {
				String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
						 "<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/"+val+"/publishedobjects\" id=\"1\"/>";
				sendMessageToXPN(message);
			}
				
		}
		
		//Get a list of all of the scenes
		public void getSceneList(){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/projects/byindex/0/scenes/\" id=\"1\"/>";
			sendMessageToXPN(message);
		}
		
		public void getSequenceDatalinqKeys(int inTakeID) {
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/"+inTakeID+"/datalinqkeys\" id=\"1\"/>";
			sendMessageToXPN(message);
			
		}
		
		//Take a sequence.
		public void takeSequence(int inTakeID){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/"+inTakeID+"/execute\" id=\"1\"/>";
			sendMessageToXPN(message);			
		}
		
		//Cue a sequence.
		public void cueSequence(int inTakeID){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/"+inTakeID+"/cue\" id=\"1\"/>";
			sendMessageToXPN(message);			
		}
		
		
		//Close a project
		public void closeProject(int inProjectID){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/projects/byindex/"+inProjectID+"/close\" id=\"1\"/>";
			sendMessageToXPN(message);	
		}
		
		//Close all of the projects
		public void closeAllProjects(){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/projects/closeall\" id=\"1\"/>";
			sendMessageToXPN(message);	
		}
		
		//Load a project
		public void loadProject(String inProjectName){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/projects/load/"+escapeXML(inProjectName)+"\" id=\"1\"/>";
			sendMessageToXPN(message);	
		}	
		
		//Add a project
		public void addProject(String inProjectName){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/projects/add/"+escapeXML(inProjectName)+"\" id=\"1\"/>";
			sendMessageToXPN(message);	
		}		
		
		//Take a sequence offline.
		public void takeOfflineSequence(int inTakeID){
			String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/"+inTakeID+"/takeoffline\" id=\"1\"/>";
			sendMessageToXPN(message);			
		}

		
		//Update a published field.
		public void updatePublishedField (int inTakeID, String objectName, String fieldName, Object object){
			Map<Integer, PublishedObject> objects = xpressionDevice.getSequenceManager().getPublishedObjectsForSequence(inTakeID);
			// The caller passes names without spaces; this maps them back to the real name. If
			// several objects match, the last one in key order wins.
			for (Integer indexKey : objects.keySet()) {
					String publishedObjectName = objects.get(indexKey).getNameNoSpace();
					if (publishedObjectName.equals(objectName)) {
						objectName = objects.get(indexKey).getName();
					}
				}
			
			// The check runs after the mapping, so a mapped name of "DL_Key" also goes to the
			// DataLinq update.
			if ("DL_Key".equals(objectName)){ 
				updateDatalinqKey(inTakeID, fieldName, object);
				return;
			}
			
			String faceID="";
			
			if (fieldName.startsWith("material")) {
				// The face name starts after "material" and one separator character, so
				// "material_2" gives face "2". The name must be at least 9 characters long, or
				// substring throws.
				faceID = fieldName.substring(9);
				fieldName = "material";
			}
			
			StringBuffer message = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"put\" addr=\"/rpc/sequencer/itembyid/"+inTakeID+"/publishedobjects\" id=\"1\">");
			
			
			message.append("  <publishedObjects>");
			message.append("    <object name=\""+escapeXML(objectName)+"\">");
			message.append("      <items>");
						
			switch (fieldName) {
				case "position_x":
				case "position_y":
				case "position_z":
				case "rotation_x":
				case "rotation_y":
				case "rotation_z":
				case "scale_x":
				case "scale_y":
				case "scale_z":
				case "pivot_x":
				case "pivot_y":
				case "pivot_z":
					String shorttype = fieldName.substring(0,fieldName.lastIndexOf("_"));
					// The current vector is fetched so that only the named axis changes and the
					// other two are sent back as they were. For example, "position_x" gives the
					// short type "position". The cast needs a Vector3D stored under that short
					// type.
					Vector3D current = (Vector3D) xpressionDevice.getSequenceManager().getPublishedFieldValueForSequence(inTakeID, objectName, shorttype);
					float x = current.getX();
					float y = current.getY();
					float z = current.getZ();
					
					if (fieldName.endsWith("_x")) {
						// The value must be a boxed Float. A Double or Integer makes this cast
						// throw ClassCastException.
						x = (float) object;
					}
					if (fieldName.endsWith("_y")) {
						y = (float) object;
					}
					if (fieldName.endsWith("_z")) {
						z = (float) object;
					}
					
					
					message.append("        <item type=\""+shorttype+"\" sourceType=\"static\">");
					message.append("          <"+shorttype+" x=\""+x+"\" y=\""+y+"\" z=\""+z+"\"/>");
					message.append("        </item>");
					break;
				case "texturepos_x":
				case "texturepos_y":
				case "texturescale_x":
				case "texturescale_y":
					shorttype = fieldName.substring(0,fieldName.lastIndexOf("_"));
					Vector2D current2D = (Vector2D) xpressionDevice.getSequenceManager().getPublishedFieldValueForSequence(inTakeID, objectName, shorttype);
					x = current2D.getX();
					y = current2D.getY();
					
					if (fieldName.endsWith("_x")) {
						x = (float) object;
					}
					if (fieldName.endsWith("_y")) {
						y = (float) object;
					}
					
					String displayType="Texture Scale";
					if (shorttype.equals("texturepos")) {
						displayType = "Texture Position";
					}

					message.append("        <item type=\""+displayType+"\" sourceType=\"static\">");
					message.append("          <"+shorttype+" x=\""+x+"\" y=\""+y+"\"/>");
					message.append("        </item>");
					break;
				case "material":
					message.append("        <item type=\"Material\">");
					message.append("          <face name=\""+faceID+"\">");
					
					// A material value must be a String, or this cast throws.
					String fileName = (String)object;
					
					int matid = xpressionDevice.getMaterialManager().getMaterialIDFor(fileName);
					
					// The default material overrides any ID found by the lookup and is sent as
					// type 0 with an empty file name.
					if (object.equals("Default Scene Material")) {
						fileName="";
						matid = -1;
					}
					
					// Priority is a known material ID (type 1), then a value starting with "#"
					// (type 3), then a file name (type 0).
					if (matid != -1) {
						message.append("            <mtype>1</mtype>");
						message.append("            <matid>"+matid+"</matid>");
					} else if (object.toString().startsWith("#")){
						message.append("            <mtype>3</mtype>");
						message.append("            <value>"+escapeXML(object)+"</value>");
					} else {	
						message.append("            <mtype>0</mtype>");
						message.append("            <filename>"+escapeXML(fileName)+"</filename>");
					}							
					message.append("          </face>");
					message.append("        </item>");
					break;
				case "text":
					message.append("        <item type=\""+fieldName+"\" sourceType=\"static\">");
					message.append("          <text>"+escapeXML(object)+"</text>");
					message.append("        </item>");
					break;
				case "visibility":
					message.append("        <item type=\"Visibility\">");
					message.append("          <value>"+escapeXML(object)+"</value>");
					message.append("        </item>");
					break;
				// An unknown field name sends nothing.
				default:
					return;
			}
			message.append("      </items>");
			message.append("    </object>");
			message.append("  </publishedObjects>");
			message.append("</cmd>");
			sendMessageToXPN(message.toString());
		}
		
		//Update a Datalinq key
		private void updateDatalinqKey (int inTakeID, String inKeyName, Object inKeyValue){
			StringBuffer message = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			 "<cmd method=\"put\" addr=\"/rpc/sequencer/itembyid/"+inTakeID+"/datalinqkeys\" id=\"1\">");
			
			message.append("  <datalinqkeys>");
			message.append("    <key name=\""+escapeXML(inKeyName)+"\">");
			message.append("      <value>"+escapeXML(inKeyValue)+"</value>");	
			message.append("    </key>");
			message.append("  </datalinqkeys>");
			message.append("</cmd>");
			sendMessageToXPN(message.toString());			
		}
		
		
		/**
		 * Requests the version, project and output info from XPression.
		 * Only gets you the info once per CommandSender.
		 */
		private void refreshAll(){
				// The flag is set before the requests, so a reconnect on the same instance does
				// not repeat them.
				if (!initialized){
						initialized = true;
						getVersionInfo();
						getProjectInfo();
						getOutputInfo();
						getDetailedOutputInfo();
				}
		}
		
		//This gets called when a connection is terminated. stops all communications.
		@Override
		public void  close() {
			// This is set first so that sends racing with the shutdown are rejected. notifyAll
			// then releases any thread waiting on ackLock.
			closed = true;
			genericConn.destroyConnection();
			connected = false;
			
			synchronized (ackLock)
			{
				ackLock.notifyAll();
			} 
		}
		
		public void connected(Socket socket, DataInputStream dis, DataOutputStream dos) {
			
			// Callbacks after close(), or while the connection is not started, are ignored, and no
			// stream is stored.
			if (!genericConn.isStarted() || closed)
			{
				return;
			}
			
			this.connected = true;
			this.socket = socket; 
			// This stream is the one every later send writes to.
			this.dos = dos;
			refreshAll();
		}

		public boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos) throws IOException {

			// Returning false after close() stops further reads.
			if (closed)
				return false;

			
			byte[] inBytes;
			
			//Read bytes from the wire here.
			inBytes = readBytesFromWire(dis);

			
			if (inBytes != null)
			{
				synchronized (ackLock) {
					// Now we think we got the message, so call notify on
					// the ackLock.
					ackLock.notifyAll();
				}
			}
			return true;
		}
		
	    /**
	     * Reads one packet from the wire, extracts the XML message and the optional binary buffer
	     * and hands them to the parser. Always returns null.
	     */
	    private byte[] readBytesFromWire(DataInputStream dis) throws IOException  {

	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	ByteArrayOutputStream buffer1 = new ByteArrayOutputStream();

			// only read if connection is active and client is alive
	    	if (socket.isConnected() && genericConn.isStarted()) {

				// Get 4 bytes that represent length of full packet
				byte[] fullSizeBytes = new byte[4];
				fullSizeBytes[0] = dis.readByte();
				fullSizeBytes[1] = dis.readByte();
				fullSizeBytes[2] = dis.readByte();
				fullSizeBytes[3] = dis.readByte();
				int fullSize = ByteBuffer.wrap(fullSizeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
				
				// Get 4 bytes that represent length of the XML message (mutually exclusive of buffer)
				byte[] messageSizeBytes = new byte[4];
				messageSizeBytes[0] = dis.readByte();
				messageSizeBytes[1] = dis.readByte();
				messageSizeBytes[2] = dis.readByte();
				messageSizeBytes[3] = dis.readByte();					
				int messageSize = ByteBuffer.wrap(messageSizeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

				// Get 4 bytes that represent number of buffers
				byte[] bufferCountBytes = new byte[4];
				bufferCountBytes[0] = dis.readByte();
				bufferCountBytes[1] = dis.readByte();
				bufferCountBytes[2] = dis.readByte();
				bufferCountBytes[3] = dis.readByte();
				int buffers = ByteBuffer.wrap(bufferCountBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

				// getback out if nothing to read
				if (messageSize < 0) return null;
				
				// Now we know the message size (we hope), read the piggyback
				for (int i = 0; i < messageSize; i++) {
					int msg = dis.readUnsignedByte();
					baos.write(msg);
				}

				// Buffer 1 is present, let's sort it out...
				if (buffers == 1) {
					// length of following buffer (skipped)
					byte[] bufferSizeBytes = new byte[4];
					bufferSizeBytes[0] = dis.readByte();
					bufferSizeBytes[1] = dis.readByte();
					bufferSizeBytes[2] = dis.readByte();
					bufferSizeBytes[3] = dis.readByte();
					
					// Extract buffer
					for (int i = messageSize; i < (fullSize - 12); i++) {
						int msg = dis.readUnsignedByte();
						buffer1.write(msg);
					}
					
					replyBuffer = buffer1;
				}
	    	}
			
			// Handle the response
			String message = baos.toString("UTF-8");
			xpressionDevice.messageReceived(baos.toByteArray());
			handleResponse(message, buffer1);	
			return null;
		}

		private void handleResponse(String fullMessage , ByteArrayOutputStream buffer1) {
			// Any reply, even an empty one, marks the device online.
			xpressionDevice.setOnline(true);
			String message = extractXMLFromString(fullMessage);
			// The parser gets the replyBuffer field, not the buffer1 parameter. The field is
			// cleared afterwards so a buffer from one reply never reaches the next message.
			xmlParser.handle(message, replyBuffer);
			replyBuffer = null;
		}
	    
		/**
		 * Get's the XML string in the returned bytes from XPression.
		 * 
		 * @param fullMessage String gotten from the wire
		 * @return the part from the first '<' to the last '>', or "" when it holds no '<'
		 */
		private String extractXMLFromString(String fullMessage){
			String message="";
			int first = fullMessage.indexOf("<");
			int last = fullMessage.lastIndexOf(">")+1;
			
			// Without a "<" the result is empty. Otherwise any bytes before the first "<" and
			// after the last ">" are dropped.
			if (first < 0) return message;
			message = fullMessage.substring(first,last);
			return message;
		}
		
		public void disconnected(Socket socket) {
			connected = false;
		}

		/**
		 * Updates a property of a sequence item.
		 */
		public void updateSequenceItem(int sequenceID, String inKey, Object data ){
			StringBuffer message = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
					 "<cmd method=\"put\" addr=\"/rpc/sequencer/itembyid/"+sequenceID+"/\" id=\"1\">");
			message.append("<item>");
			// An unknown key sends nothing. Only the name value is escaped.
			switch (inKey){ 
				case "name": 
					message.append("<name>"+escapeXML(data)+"</name>");
					break;
				case "takeid":
					message.append("<id>"+data+"</id>");
					break;
				case "layer":
					message.append("<layer>"+data+"</layer>");
					break;
				case "framebuffer":
					message.append("<framebuffer>"+data+"</framebuffer>");
					break;
				default: 
					return;
			}
			
			message.append("</item>");
			message.append("</cmd>");
			
			sendMessageToXPN(message.toString());

		}

		public void heartbeat() {
			if (!isConnected()){
				xpressionDevice.setOnline(false);
				return;
			}
			
			
			//Figure out if we're a time off...
			long delay = System.currentTimeMillis() - getLastTxTime();
			// After 5 seconds with nothing sent, a version request is sent to keep the link
			// active. That send also resets lastTxTime.
			if (delay >= 5000L) {
				getVersionInfo();
			}
		}

		//clear a layer
		public void clearLayer(int layer, int output) {
			String message =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
							   "<cmd method=\"get\" addr=\"/rpc/outputs/byindex/"+output+"/clearlayer/"+layer+"\"/>";
			sendMessageToXPN(message);
		}
		
		//clear all layers on an output
		public void clearAllLayersOnOuput(int output) {
			String message =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
							   "<cmd method=\"get\" addr=\"/rpc/outputs/byindex/"+output+"/clear\"/>";
			sendMessageToXPN(message);
		}


		//clear all outputs
		public void clearAllOutputs() {
			String message =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
							   "<cmd method=\"get\" addr=\"/rpc/outputs/clear\"/>";
			sendMessageToXPN(message);
		}
		
		//Get the Time the last TX happened (for heartbeat)
		public long getLastTxTime(){
			return lastTxTime ;
		}
		
		/**
		 * Sends a request to the server to add a take item.
		 * 
		 * @param id scene ID
		 */
		public void createTakeItem(Integer id){	
			// The value -1 marks a create as pending, so the next ID event is passed to the panel.
			lastIDCreated = -1;
			String message =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
							   "<cmd method=\"get\" addr=\"/rpc/projects/byindex/0/scenes/byid/"+id+"/addtosequencer"+"\"/>";
			this.sendMessageToXPN(message);

		}

		/**
		 * Moves a take ID to another group.
		 * 
		 * @param takeID take ID
		 * @param groupID group ID
		 */
		public void moveTakeToGroup(Integer takeID, Integer groupID){
			String message =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
							   "<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/"+takeID+"/addtogroup/"+groupID+"\"/>";
			this.sendMessageToXPN(message);	
			// The sequence info request is queued after the move, so the refreshed list reflects
			// the new group.
			this.getSequenceInfo(); //Refresh
		}
		
		public void deleteTakeItem(Integer id){
			String message =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
							   "<cmd method=\"get\" addr=\"/rpc/sequencer/itembyid/"+id+"/delete"+"\"/>";
			this.sendMessageToXPN(message);

		}
		
		/**
		 * set's the last ID that was created.
		 */
		public void informAboutIDEvent(int id) {
			// Only the first ID event after createTakeItem is forwarded. Setting the field to 0
			// ignores later events until the next create. It also starts at 0, so events that
			// arrive before any create are ignored.
			if (lastIDCreated == -1){
				panelInterface.setLastIDCreated(id);
			}
			lastIDCreated = 0;
		}


}
