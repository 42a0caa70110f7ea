/*
 * Represents one remote unit in a frame: the constructor builds the panel interface, local HTTP
 * server and managers, then initDevice loads a bundled JSON parameter description, fills the
 * parameter table and opens a GenericConnection wrapped in a CommandSender. Frame-side parameter
 * edits arrive in requestParamChange and commands in reallyExecuteCommand, and both turn OID
 * strings or command arguments into CommandSender calls. The cs field is replaced on every
 * initDevice, and refreshAll, reboot and connect all lead back to initDevice. The volatile
 * initialized flag is cleared at the start of each reload and set again by attemptRestore,
 * setDeviceInitialized or checkConnection. Take-specific parameters are found and pruned by
 * matching substrings of their OIDs.
 */
package com.tallarix.xpression.rice.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.oglml.utils.JsonParserUtils;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.IAlwaysRemovableDevice;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.device.monitor.DeviceMonitor;
import com.tallarix.gear.device.monitor.IMonitoredDevice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.util.ExternalObjectCreator;
import com.tallarix.xpression.rice.httpserver.LocalHTTPServer;
import com.tallarix.xpression.rice.managers.MaterialManager;
import com.tallarix.xpression.rice.managers.OutputManager;
import com.tallarix.xpression.rice.managers.ProjectManager;
import com.tallarix.xpression.rice.managers.SceneManager;
import com.tallarix.xpression.rice.managers.SequenceManager;
import com.tallarix.xpression.rice.model.IXPression;
import com.tallarix.xpression.rice.model.RPCVersion;
import com.tallarix.xpression.rice.panelInterface.PanelInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Registers itself with the frame, the frame connection manager and a device monitor during
 * construction, while close only unregisters it from the connection manager before the base close
 * runs.
 */
public class XPressionDevice extends Device implements IAlwaysRemovableDevice, IMonitoredDevice {
    
    /**
     * Volatile so that isInitialized sees the latest value written by initDevice, attemptRestore,
     * checkConnection or setDeviceInitialized.
     */
    private volatile boolean initialized = false;
    /**
     * Created at the end of each initDevice and closed before being replaced. checkConnection and
     * tickOnline test it for null, but the command paths dereference it directly, so they need
     * initDevice to have reached its connection step.
     */
    private CommandSender cs;
    /**
     * Taken from the "node-id" setting, which setXpressionID fills in when absent; for example,
     * address host1 and port 9000 give "host1:9000:XPression".
     */
    private String xpressionID;
    // this is the settings that were connected when the XPRESSION was first connected.
    private ConnectionSettings connectionSettings;
    
    /**
     * Created at most once by startDeviceMonitor; a non-null value makes later calls return early.
     */
    private DeviceMonitor monitor;
    

    private OutputManager outputManager;
    private ProjectManager projectManager;
    private SequenceManager sequenceManager;
    private MaterialManager materialManager;
    private SceneManager sceneManager;
    /**
     * Written only by updateLicense and read there to pick the alarm state.
     */
    private Boolean licensed = true;
    
    /**
     * A LinkedHashSet keeps listeners in registration order and ignores a listener added twice.
     */
    private Collection<IXPressionMessageListener> messageListeners = new LinkedHashSet<IXPressionMessageListener> ();

	private LocalHTTPServer httpserver;

	private PanelInterface panelInterface;

	/**
	 * Together with lastValue, holds the most recent whole-value request seen by
	 * requestParamChange.
	 */
	private Param<?> lastParam = null;

	private Object lastValue = null;
	
	private RPCVersion rpcVersion;
	
    /**
     * Receives the device's slot number together with the raw bytes of each message passed to
     * messageReceived.
     */
    public interface IXPressionMessageListener {
        
        void messageReceived (int slot, byte[] data);
        
    }
    
    
    
    /**
     * Order matters here: connectionSettings and the managers must exist before initDevice,
     * because initDevice reads the settings and hands httpserver and panelInterface to the new
     * CommandSender. The HTTP server is started only after the device has been added to the frame.
     */
    @SuppressWarnings("boxing")
    public XPressionDevice (int slotNum, GearFrame frame, ConnectionSettings connSettings) {
        super(slotNum, frame);
        setXpressionID(connSettings);
		System.out.println("Creating a new XPRESSION with ID "+xpressionID);
        this.panelInterface = new PanelInterface(this);
        this.httpserver = new LocalHTTPServer(this);
        this.outputManager = new OutputManager ();
        this.projectManager = new ProjectManager ();
        this.rpcVersion = new RPCVersion ();
        this.sequenceManager = new SequenceManager (this);
        this.materialManager = new MaterialManager();
        this.sceneManager = new SceneManager();
        this.connectionSettings = connSettings;
        setOnline(true);
        initDevice ();
        frame.addDevice(this);
        this.httpserver.start();
        DashboardSettings.getFrameConnectionManager().registerDevice(this);
        this.startDeviceMonitor();
        this.panelInterface.setIPAddress(connSettings);
       
    }

	/**
	 * When no "node-id" exists, builds one from address and port and stores it back into the
	 * settings, so later reads of the setting return the same identifier.
	 */
	private void setXpressionID(ConnectionSettings connSettings) {
		if (!connSettings.hasSetting("node-id")) {
			connSettings.setPersistentSetting("node-id",connSettings.getPersistentSetting("address") + ":"
	                + connSettings.getPersistentSetting("port") + ":XPression");
		}
		xpressionID=connSettings.getPersistentSetting("node-id");
	}

    @Override
    public String getPrimaryIdentifier () {
        return xpressionID;
    }
    
    /**
     * Appends ": " and the address setting to the base name, but only when settings are present.
     */
    @Override
    public String getLongName () {
        String s = super.getLongName();
        if (connectionSettings!=null) {
            s += ": ";
            s += connectionSettings.getPersistentSetting("address");
        }
        return s;
    }

    @SuppressWarnings("javadoc")
    public OutputManager getOutputManager() {
		return outputManager;
	}

    @SuppressWarnings("javadoc")
    public SequenceManager getSequenceManager () {
        return sequenceManager;
    }

    @SuppressWarnings("javadoc")
    public ProjectManager getProjectManager () {
        return projectManager;
    }

    @SuppressWarnings("javadoc")
    public void addMessageListener (IXPressionMessageListener cl) {
        this.messageListeners.add(cl);
    }
    
    @SuppressWarnings("javadoc")
    public void removeMessageListener (IXPressionMessageListener cl) {
        this.messageListeners.remove(cl);
    }
    
    
    @SuppressWarnings("javadoc")
    public String getXpressionID () {
        return this.xpressionID;
    }
    
    @SuppressWarnings("javadoc")
    public ConnectionSettings getConnectionSettings() {
    	return connectionSettings;
    }
    
    /**
     * Returns null whether or not the device is initialized.
     */
    @SuppressWarnings("javadoc")
    public IXPression getController () {
        
        if (this.initialized) {
            return null;
        }
        return null;
    }

    /**
     * Unregisters from the frame connection manager first, then runs the base close, after which
     * isClosed makes initDevice return early.
     */
    @SuppressWarnings("javadoc")
    @Override
    public void close () {
        DashboardSettings.getFrameConnectionManager().unregisterDevice(this);
        super.close();
    }


    /**
     * Runs on construction and again on refreshAll, reboot and connect. It rebuilds the parameters
     * from the bundled description, then always replaces the connection, even when the load step
     * failed.
     */
    @Override
    public void initDevice () {
        
        
        // Cleared first so that isInitialized reports false while the parameters are being
        // reloaded.
        this.initialized = false;

        // Once closed, the device neither reloads nor reconnects.
        if (isClosed()) {
            return;
        }

        InputStream is = null;
        try {
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
        	is = XPressionDevice.class.getResourceAsStream("files/device.ogjson");
            // Copies the whole resource in 1024-byte chunks until read returns -1. A missing
            // resource gives a null stream, and the NullPointerException from read lands in the
            // catch below.
            byte[] inBytes = new byte[1024];
            int read = is.read(inBytes);
            while (read >= 0) {
                baos.write(inBytes, 0, read);
                read = is.read(inBytes);
                
            }
            is.close();
            is = null;
            String jsonString = new String (baos.toByteArray(), "UTF-8");
            
            Map<String, Object> retMap = JsonParserUtils.getDefault().jsonToMap(jsonString);
            
            // The parameter table is built only when "payload" is a JSON object. Any other shape
            // leaves the table as it was, without an error.
            Object payload = retMap.get("payload");
            if (payload instanceof Map<?, ?>) {
               
               JsonDeviceLink.getDefault().intDevice(this, (Map) payload);
               
            }
            
            
            // Fills parameter 0xFF01 with the "node-name" setting as an Init update, if the
            // description defined that parameter.
            Param<?> p = locateParam(0xFF01);
            if (p!=null) {
                p.setValue(this, connectionSettings.getSetting("node-name"), 0, Param.UpdateType.Init);
            }
            
            // With a null argument this only sets initialized to true before doInitDevice runs.
            this.attemptRestore(null);
            this.doInitDevice();
        }
        catch (Exception e) {
           // Any failure in loading is printed and leaves initialized false. The stream is closed
           // here only if it was still open, and execution continues into the connection setup
           // below.
           e.printStackTrace();
           initialized = false;
           if (is != null) {
               try {
                is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
           }
        }
        
        
        // registered once: a later initDevice (refresh, reboot, connect) keeps it
        if (this.cs == null) this.addDeviceListener(new DeviceListener () {
            
            @Override
            public void statusChanged (Device device) { }
            
            @Override
            public void deviceClosed (Device device) {  }
            
			@Override
			public void deviceChanged(Device device) {
				// Mirrors the device status onto the panel's status dot on every deviceChanged
				// notification.
				panelInterface.setStatusDot(device.getStatus());
				
			}
        });
         // Done on each call so the panel shows the address from the current settings.
         this.panelInterface.setIPAddress(connectionSettings);

        notifyStatusChanged();
        
        if (this.cs != null) this.cs.close(); // the new connection replaces the old one
        // The port is parsed with Integer.parseInt outside the try block, so a missing or
        // non-numeric port throws out of initDevice after the old sender has already been closed.
        GenericConnection connection = new GenericConnection (connectionSettings.getSetting("address"), Integer.parseInt(connectionSettings.getSetting("port")));   
        this.cs = new CommandSender (connection, this.httpserver, this.panelInterface, this);
        connection.start();
    }
    
    /** updates the status of the unit */
    public void checkConnection() {
    	if (cs == null || !cs.isConnected()) { // didn't connect
    		this.setDeviceInitialized(true); 
    		this.setOnline(false);
    	}
    }
    
    @SuppressWarnings("javadoc")
    public void restoreSavedController() {
        
        attemptRestore(null);
        
    }
    
    /**
     * A null or empty string marks the device initialized at once. Any other string only has to
     * parse: initialized becomes true once jsonToMap returns, and a RuntimeException from parsing
     * leaves it false and is rethrown.
     */
    @SuppressWarnings({ "unchecked", "boxing" })
    public void attemptRestore (String jsonString) {
        
        try {
            

            this.initialized = false;
            if (jsonString==null || jsonString.isEmpty()) {
                this.initialized=true;
                return;
            }
            
            JsonParserUtils.getDefault().jsonToMap(jsonString);
            this.initialized=true;
        }catch (RuntimeException ex) {
            this.initialized = false;
            ex.printStackTrace();
            throw ex;
        }
    }
    
	/**
	 * Dispatches on the parameter's OID string. Some branches return, while others fall through to
	 * later checks, so one OID can run more than one block.
	 */
	@SuppressWarnings("unchecked")
	@Override
    public void requestParamChange (Param<?> param, Object newValue) throws ParameterEncodingException {
        if (lastParam!=null && lastParam.getOid ().toString ().equals (param.getOid ().toString ())) {
        	Object[] nArray = (Object[]) newValue;
        	Object[] lNArray = (Object[]) lastValue;
        	nArray[0].toString ().equals (lNArray[0].toString ());
        }

        // Recorded before dispatch, so it holds this request even if a branch below throws.
        lastParam = param;
        lastValue = newValue;
        
        String strOid = param.getOid ().toString ();
        // 0xFF16 is echoed back into the parameter and never sent to the unit.
        if (strOid.equals("0xFF16")) {
        	((Param<Object>)param).setValue(this, newValue, Param.UpdateType.SetResponse); // just send straight back.
    		this.notifyDeviceChanged(); 
        	return;
        }
        // Takes the first element as the take id. A value that is not a Number[] falls through to
        // the later checks.
        if (strOid.equals("itemtotake")) {
			if (newValue instanceof Number[]) {
				int takeID = ((Number[])newValue)[0].intValue();
				cs.takeSequence(takeID);
				return;
			}
		}
        // Always returns for this OID, but only the value 1 sends a close, and that close is
        // always for project 0.
        if (strOid.equals ("xprn.functions.closeproject")) {
        	if (newValue instanceof Number[]) {
	        	int val = ((Number[])newValue)[0].intValue();
				if (val==1) {
					cs.closeProject(0);
	        	}
        	}
			return;
        }
        if (strOid.equals ("xprn.functions.loadproject")) {
    		// Only String[] values are forwarded; any other type falls through to the remaining
    		// checks.
    		if (newValue instanceof String[]) {
    			String project = ((String[])newValue)[0];
    			cs.loadProject(project);
    			return;
    		}
        }
        
        if (strOid.equals ("xprn.functions.addproject")) {
    		if (newValue instanceof String[]) {
    			String project = ((String[])newValue)[0];
    			cs.addProject(project);
    			return;
    		}
        }        
        // For example, "xprn.outputs.2.outputstate.3.clear" splits into values[2]="2" and
        // values[4]="3". The actual layer number is then read from
        // "xprn.outputs.2.outputstate.3.layer", and that parameter must exist or the cast and
        // getValue fail.
        if (strOid.startsWith ("xprn.outputs") && strOid.endsWith (".clear")) { // pressed clear button
        	String[] values = strOid.split("\\.");
        	int output = Integer.parseInt(values[2]);
        	int layerNum = Integer.parseInt(values[4]);

        	ParamInt layerParam = (ParamInt)locateParam("xprn.outputs."+output+".outputstate."+layerNum+".layer");
        	
        	int layer = layerParam.getValue(0);
        	cs.clearLayer(layer,output);
        }
        
        // The substring step assumes the OID starts with "xprn.sequenceitem.take". For example,
        // "xprn.sequenceitem.take12.layer" leaves "12.layer" and takeID 12.
        if (strOid.contains ("sequenceitem")) {
        	String infoString = strOid; // contains the take num and the field to update  
        	infoString = infoString.substring ("xprn.sequenceitem.take".length ()); 
        	String takeIDString = infoString.substring (0,infoString.indexOf ("."));
        	int takeID = Integer.parseInt (takeIDString);
        	// A value of 0 takes the item offline and any other number takes it, and nothing is
        	// echoed back to the parameter.
        	if (strOid.contains ("takeonline")) { // take sequence online/offline
				if (((Number[])newValue)[0].intValue () == 0) {
					cs.takeOfflineSequence (takeID);
				} else {
					cs.takeSequence (takeID);
				}
        		return;
			}
        	// These checks are independent, so an OID containing several of the words sends
        	// several updates.
        	if(strOid.contains("layer")) {
        		cs.updateSequenceItem (takeID,"layer", ((Object[])newValue)[0]);
        	}
        	if(strOid.contains("framebuffer")) {
        		cs.updateSequenceItem (takeID,"framebuffer", ((Object[])newValue)[0]);
        	}
        	if(strOid.contains("name")) {
        		cs.updateSequenceItem (takeID,"name", ((Object[])newValue)[0]);
        	}
        	// Cue edits return without being echoed; every other sequence item edit is written
        	// back as a SetResponse.
        	if(strOid.contains("cue")) {
        		return;
        	}
        	((Param<Object>)param).setValue(this, newValue, Param.UpdateType.SetResponse);
        
        	
        }
        // For example, "xprn.publishedfields.take7.Text1.text" gives takeID 7, object "Text1" and
        // type "text". An object name containing dots keeps everything between the first and last
        // dot.
        if (strOid.startsWith ("xprn.publishedfields.take")) {
        	String infoString = strOid; // contains the take num and the field oid to update  
        	infoString = infoString.substring ("xprn.publishedfields.take".length ()); 
        	String takeIDString = infoString.substring (0,infoString.indexOf ("."));
        	String object = infoString.substring(infoString.indexOf(".")+1,infoString.lastIndexOf("."));
        	String type = infoString.substring(infoString.lastIndexOf(".")+1);
        	int takeID = Integer.parseInt (takeIDString);
        	cs.updatePublishedField (takeID, object, type, ((Object[])newValue)[0]);
        
        	// invalidate thumbnail
        	sequenceManager.clearThumbnailFor(takeID);
        }
        // For example, "xprn.sequencerlist.4.name" gives sequenceID "4" and type "name". The take
        // id comes from the "xprn.sequencerlist.4.takeid" parameter, which must exist.
        if (strOid.startsWith ("xprn.sequencerlist")) {
         	String infoString = strOid; // contains the take num and the field to update  
         	infoString = infoString.substring ("xprn.sequencerlist.".length ()); 
         	String sequenceID = infoString.substring (0,infoString.indexOf ("."));
        	String type = infoString.substring(infoString.lastIndexOf(".")+1);
        	
        	ParamInt takeIDParam = (ParamInt)locateParam("xprn.sequencerlist."+sequenceID+".takeid");
        	int takeID = takeIDParam.getValue (0);
        	cs.updateSequenceItem(takeID,type, ((Object[])newValue)[0]);
       }
        
		if (strOid.startsWith ("xprn.functions.clearoutput")) { // clear all layers on an output
        	// The first element must be an Integer, or a ClassCastException results. The number is
        	// passed as given, while the clearalllayers command subtracts 1 first.
        	Integer outputToClear = ((Integer)((Object[])newValue)[0]);
        	cs.clearAllLayersOnOuput(outputToClear);
        }
		// This runs after all the earlier checks, so an OID that also matched a sequenceitem
		// branch can be written back twice.
		if (strOid.contains ("addtakeitem")) {
			((Param<Object>)param).setValue(this, newValue, Param.UpdateType.SetResponse); // just set it back, nothing is being changed here. 
		}
        
    }
  
    @Override
    public boolean rebuildParameter (ObjectID paramID) {
        return false;
    }

    @SuppressWarnings("javadoc")
    @Override
    public String[] getSecondaryIdentifiers () {
        return null;
    }

    @SuppressWarnings("javadoc")
    @Override
    public ExternalObject getExternalObject (int oid, boolean storeInCache, boolean forceRefresh)
            throws ExternalObjectException {
        
        try {
            switch (oid) {
                case 2 : {
                    ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", XPressionDevice.class.getResource("files/xpression_wWidgets.grid"));
                    return eo;
                }
                case 216 : {
                    ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", XPressionDevice.class.getResource("files/icons/control-eject.png"));
                    // set here if you want it to show in status bar.
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                }
                case 217 : {
                    ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", XPressionDevice.class.getResource("files/icons/control-resume.png"));
                    // set here if you want it to show in status bar.
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                }

                case 241 : {
                    ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", XPressionDevice.class.getResource("files/xpression_16.png"));
                    // set here if you want it to show in status bar.
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                }
                case 212 : {
                    ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", XPressionDevice.class.getResource("files/icons/config.png"));
                    // set here if you want it to show in status bar.
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                }
                case 213 : {
                    ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", XPressionDevice.class.getResource("files/icons/close.png"));
                    // set here if you want it to show in status bar.
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                }
                case 214 : {
                    ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", XPressionDevice.class.getResource("files/icons/nolicense.png"));
                    // set here if you want it to show in status bar.
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                }
                case 215 : {
                	ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", XPressionDevice.class.getResource("files/icons/add.png"));
                	// set here if you want it to show in status bar.
                	ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                	return eo;
                }
                case 208 : {
                    ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", XPressionDevice.class.getResource("files/icons/cue.png"));
                    // set here if you want it to show in status bar.
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                }

                // Id 10 is created with type "file" rather than "image-data".
                case 10 : {
                	ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(oid, "file", XPressionDevice.class.getResource("files/widgets/allXPressionWidgets.widgetdescriptors"));                    
                	return eo;
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new ExternalObjectException();
        }
        return null;
    }

    @Override
    public ExternalObject getExternalObject (int oid) throws ExternalObjectException {
        return getExternalObject (oid, false);
    }

    @Override
    public ExternalObject getExternalObject (int oid, boolean storeInCache) throws ExternalObjectException {
        return getExternalObject (oid, storeInCache, false);
    }

    @SuppressWarnings("hiding")
    @Override
    public void reboot () throws IOException {

        refreshAll ();

    }

    @SuppressWarnings("hiding")
    @Override
    public void refreshAll () {
        initDevice();
    }


    @SuppressWarnings("hiding")
    @Override
    public boolean isInitialized () {
        return initialized;
    }
    
    @SuppressWarnings("hiding")
    @Override
    public IQueueThread getUpdateNotificationThread () {
		return null;
    }


	@Override
	public void setDeviceInitialized(boolean value) {
	    if (this.initialized == value) {
            return;
        }
	    
		this.initialized = value;
		
	}

	public CommandSender getCommandSender() {
		return cs;
	}
	@SuppressWarnings("hiding")
	@Override
	public void connect(ConnectionSettings xpressionSettings) {
		this.initDevice();
	}
	
    /**
     * Only the first call creates a monitor and adds it to dmp; later calls return at the null
     * check.
     */
    protected void startDeviceMonitor () {
        
        if (this.monitor!=null) {
            return;
        }
       
        monitor = new DeviceMonitor(this);
        if (monitor!=null) {
            dmp.addDevice(monitor);
        }
        
    }



	@Override
	public boolean tickOnline() {
		
		if (cs!=null) cs.heartbeat();

		
		return isOnline();
	}

	@Override
	public boolean serviceDevice() {
	
		return false;
	}
	
	/** whenever a message is received get it sent to any listeners
	 */
	public void messageReceived (byte[] inBytes) {
        if (!this.messageListeners.isEmpty()) {
            // Iterates over a toArray snapshot, so a listener can add or remove listeners during
            // delivery without disturbing the loop.
            for (Object  listener : this.messageListeners.toArray() ) {
                ((IXPressionMessageListener) listener).messageReceived(getSlot(), inBytes);
               
            }
        }
	}

	// asks the command sender for the thumbnail of a take
	public void getSequenceThumbnail(int takeID) {
		cs.getSequenceThumbnail(takeID);
	}

	@Override
	public boolean putParam(Param<?> p) {
		ParamTable pTable = getParams();
		if (pTable != null) {
			pTable.put(p); // add straight to this device's table
			return true;
		}
		return super.putParam(p);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void restorePersistentValues(Map<String, Object> objects) throws ParameterEncodingException {
		for (Map.Entry<String, Object> entry: objects.entrySet()) { 
			Param<?> p= getParam(OIDUtils.getFrom(entry.getKey()));
			if (p!=null) {
				((Param<Object>)p).setValue(this, p.toSimpleObject(entry.getValue()), Param.UpdateType.Report);
				
			}
		}
		
	}

	// set the http port variable in the panel
	public void setHTTPPort(Integer listenPort) {
		panelInterface.setHTTPPort(listenPort);		
	}

	/**
	 * The trailing dot in each pattern keeps take1 from also matching take12. Matches are
	 * collected first and deleted afterwards, so the table is not changed while its keys are being
	 * iterated.
	 */
	public void deleteParamsForTakeID(int takeID) {
		// strip out all the params that have to do with a take ID
		ArrayList<Param<?>> delOIDs = new ArrayList<Param<?>>();
		ParamTable pTable = getParams();
		if (pTable != null) {
			Iterator<ObjectID> keys = pTable.keys();
			while (keys.hasNext()) {
				ObjectID id = keys.next();					
				Param<?> p = pTable.get (id);
				if (p!=null && p.getOid () !=null && (p.getOid ().toString ().contains ("xprn.publishedfields.take"+takeID+".")
						|| p.getOid ().toString ().contains ("xprn.sequenceitem.take"+takeID+"."))) {
					delOIDs.add(p);
				}
			}
	
		}
		for (Param<?> param : delOIDs) {
			pTable.delete (param);
		}
	}

	/**
	 * With no take number in the patterns, every published-field and sequence-item parameter of
	 * every take is removed.
	 */
	public void deleteCreatedParams() {
		// strip out all the params that were created for takes
		ArrayList<Param<?>> delOIDs = new ArrayList<Param<?>>();
		ParamTable pTable = getParams();
		if (pTable != null) {
			Iterator<ObjectID> keys = pTable.keys();
			while (keys.hasNext()) {
				ObjectID id = keys.next();					
				Param<?> p = pTable.get (id);
				if (p!=null && p.getOid ()!=null && (p.getOid ().toString ().contains ("xprn.publishedfields.take")
						|| p.getOid ().toString ().contains ("xprn.sequenceitem.take"))) {
					delOIDs.add(p);
				}
			}

		}
		for (Param<?> param : delOIDs) {
			pTable.delete (param);
		}
	}


	/**
	 * Iterates the table directly, so a device without a parameter table throws a
	 * NullPointerException here.
	 */
	public void printTable() {
		System.out.println ("TABLE NOW CONTAINS:");
		ParamTable pTable = getParams();
		for (Param<?> param : pTable) {
			System.out.println ("  " +param.getOid ());
		}
		
	}

	/**
	 * Builds one label and one param row per matching OID. An empty searchString matches every
	 * OID. The sort is by string, so "take10" comes before "take2".
	 */
	public String getParamList(String searchString) {
		StringBuffer retBuf = new StringBuffer();
		ArrayList<String> retOIDs = new ArrayList<String>();
		
		retBuf.append("<table>");
		ParamTable pTable = getParams();
		if (pTable != null) {
			Iterator<ObjectID> keys = pTable.keys();
			while (keys.hasNext()) {
				ObjectID id = keys.next();					
				Param<?> p = pTable.get (id);
				if (p!=null && p.getOid () !=null && ( 
						p.getOid ().toString ().contains (searchString))) { // add it if contains the searchString
					retOIDs.add(p.getOid ().toString ());
				}
			}
	
		}
		Collections.sort (retOIDs);
		for (int i = 0; i < retOIDs.size (); i++) {
			
			retBuf.append ("  <tr>\n");
			retBuf.append ("    <label colspan=\"1\" fill=\"both\" name=\"" + retOIDs.get(i) + "\" rowspan=\"1\" weightx=\"1.0\" weighty=\"1.0\"/>\n");
			retBuf.append ("    <param colspan=\"1\" fill=\"both\" oid=\"" + retOIDs.get(i) + "\" rowspan=\"1\" weightx=\"1.0\" weighty=\"1.0\"/>\n");
			retBuf.append ("  </tr>\n");
		}
		retBuf.append ("</table>");
		return retBuf.toString();
	}

	public MaterialManager getMaterialManager() {
		return materialManager;
	}

	/**
	 * A parameter is kept only when its OID contains both "xprn.publishedfields" and ".material".
	 * With no table the result is an empty list, not null.
	 */
	public ArrayList<Param<?>> getMaterialPublishedFields() {

		ArrayList<Param<?>> retOIDs = new ArrayList<Param<?>>();
		ParamTable pTable = getParams();
		if (pTable != null) {
			Iterator<ObjectID> keys = pTable.keys();
			while (keys.hasNext()) {
				ObjectID id = keys.next();					
				Param<?> p = pTable.get (id);
				if (p!=null && p.getOid ()!=null && (p.getOid ().toString ().contains ("xprn.publishedfields") && p.getOid ().toString ().contains (".material"))) {
					retOIDs.add(p);
				}
			}
			return retOIDs;
	
		}	
		return retOIDs;
	}

	public RPCVersion getRPCVersion() {
		return rpcVersion;
	}
	
	@SuppressWarnings({ "unchecked"})
	@Override
	public void requestParamChange(Param<?> param, int index, Object newValue) throws ParameterEncodingException {
		String strOid= param.getOid().toString(); 
		if (strOid.equals("0xFF16")) {
			((Param<Object>)param).setValue(this, newValue, index, Param.UpdateType.SetResponse); // just send straight back.
    		this.notifyDeviceChanged();

		} else {
			requestParamChange(param,newValue);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean reallyExecuteCommand(Command c) {
		if (c!=null && c.getCommandID()!= null) {
			if ("cmds.load_project".equals (c.getCommandID ().getStrOID ())) {
				Map<String, Object> commandArgs = c.getArguments ();
				
				if (commandArgs.size () > 0) {
					String project = ((String)commandArgs.get ("projectPath"));
					if (project != null) {
						cs.loadProject(project);			
					}
				}
			} 
			if ("cmds.add_project".equals (c.getCommandID ().getStrOID ())) {
				Map<String, Object> commandArgs = c.getArguments ();

				if (commandArgs.size () > 0) {
					String project = ((String)commandArgs.get ("projectPath"));
					if (project != null) {
						cs.addProject(project);
					}
				}
			} 
			
			if ("cmds.close_project".equals (c.getCommandID ().getStrOID ())) {
				Map<String, Object> commandArgs = c.getArguments ();

				if (commandArgs.size () > 0) {
					// The project number is passed through unchanged, unlike the parameter path,
					// which always closes project 0.
					Integer projectID = (Integer)commandArgs.get ("projectNum");
					if (projectID != null) {
						cs.closeProject(projectID);
					}
				}
			} 

			if ("cmds.close_allproject".equals (c.getCommandID ().getStrOID ())) {
				cs.closeAllProjects();
			}
			if ("cmds.take".equals (c.getCommandID ().getStrOID ())) {
				Map<String, Object> commandArgs = c.getArguments ();
				
				if (commandArgs.size () > 0) {
					Integer takeID = (Integer)commandArgs.get ("takeid");
					if (takeID != null) {
						cs.takeSequence(takeID.intValue());			
					}
				}
			}
			if ("cmds.takeoffline".equals (c.getCommandID ().getStrOID ())) {
				Map<String, Object> commandArgs = c.getArguments ();
				
				if (commandArgs.size () > 0) {
					Integer takeID = (Integer)commandArgs.get ("takeid");
					if (takeID != null) {
						cs.takeOfflineSequence(takeID.intValue());			
					}
				}
			}
			if ("cmds.cue".equals (c.getCommandID ().getStrOID ())) {
				Map<String, Object> commandArgs = c.getArguments ();
				
				if (commandArgs.size() > 0) {
					Integer takeID = (Integer)commandArgs.get("takeid");
					if (takeID != null) {
						cs.cueSequence(takeID.intValue());			
					}
				}
			}
			if ("cmds.clearlayer".equals (c.getCommandID ().getStrOID ())) {
				Map<String, Object> commandArgs = c.getArguments ();
				
				if (commandArgs.size() > 0) {
					Integer output = (Integer)commandArgs.get("output");
					Integer layer = (Integer)commandArgs.get("layer");
					if (output != null && layer != null) {
						// The command numbers outputs from 1 but the sender expects 0-based
						// numbers, so output 1 becomes 0. The layer is passed as given.
						output  = output - 1; // need to subtract 1 for the command
						cs.clearLayer(layer, output);
					}
				}
			}
			if ("cmds.clearalllayers".equals (c.getCommandID ().getStrOID ())) {
				Map<String, Object> commandArgs = c.getArguments ();
				
				if (commandArgs.size() > 0) {
					Integer output = (Integer)commandArgs.get("output");
					if (output != null) {
						output  = output - 1; // need to subtract 1 for the command
						cs.clearAllLayersOnOuput(output);
					}
				}
			}
			
			if ("cmds.create_take".equals (c.getCommandID ().getStrOID ())) {
				Map<String, Object> commandArgs = c.getArguments ();
				
				if (commandArgs.size() > 0) {
					Integer scene = (Integer)commandArgs.get("sceneid");
					if (scene != null) {
						cs.createTakeItem(scene.intValue());		
					}
				}
			}

			if ("cmds.move_take_to_group".equals (c.getCommandID ().getStrOID ())) {
				Map<String, Object> commandArgs = c.getArguments ();
				
				if (commandArgs.size() > 0) {
					Integer takeid = (Integer)commandArgs.get("takeid");
					Integer group = (Integer)commandArgs.get("groupid");
					if (takeid != null && group != null) {
						cs.moveTakeToGroup(takeid.intValue(),group.intValue());				
					}
				}
			}
			
			if ("cmds.delete_take".equals (c.getCommandID ().getStrOID ())) {
				Map<String, Object> commandArgs = c.getArguments ();
				
				if (commandArgs.size () > 0) {
					Integer takeid = (Integer)commandArgs.get ("takeid");
					if (takeid != null) {
						cs.deleteTakeItem(takeid.intValue());			
					}
				}
			}
			if ("cmds.clearalloutputs".equals (c.getCommandID ().getStrOID ())) {
				cs.clearAllOutputs();
			}
			
			
			return super.reallyExecuteCommand(c);
		} 
		return false;
	}


	@Override
	public void updateLicense(boolean licensed, String licenseFailMessage) {
		this.licensed = Boolean.valueOf(licensed);
		panelInterface.updateLicense(licensed, licenseFailMessage);
		updateAlarmStatus();
        if (!this.licensed.booleanValue()) {
			this.setAlarmStatus(1, "DashBoard Control license not available");
		} else {
			this.setAlarmStatus(0, "");
		}
	}

	public SceneManager getSceneManager() {
		return sceneManager;
	}

}
