/*
 * Mirrors the XPression device model (outputs, sequences, published fields, projects, scenes,
 * groups, materials, license and RPC version) into parameters held by the device, each found by a
 * dotted OID string through locateParam. Most update methods either create a parameter with
 * putParam when the lookup returns null, or push a new value with setValue and UpdateType.Report
 * when it exists. Two pieces of state are shared across calls: httpPort, which feeds every
 * thumbnail URL, and materialConstraint, which updateMaterials sets and updatePublishedFields
 * attaches to material face parameters it creates later. Because of that, materials should be
 * updated before published fields if new face parameters are to get the choice list.
 * ParameterEncodingException is printed and swallowed everywhere, so a failed encode leaves the
 * old value in place.
 */
package com.tallarix.xpression.rice.panelInterface;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatNull;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntNull;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintString;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.xpression.rice.device.XPressionDevice;
import com.tallarix.xpression.rice.model.OnePublishedField;
import com.tallarix.xpression.rice.model.Output;
import com.tallarix.xpression.rice.model.OutputLayer;
import com.tallarix.xpression.rice.model.Project;
import com.tallarix.xpression.rice.model.PublishedObject;
import com.tallarix.xpression.rice.model.RPCVersion;
import com.tallarix.xpression.rice.model.Scene;
import com.tallarix.xpression.rice.model.SequenceGroup;
import com.tallarix.xpression.rice.model.SequenceItem;
import com.tallarix.xpression.rice.model.Vector2D;
import com.tallarix.xpression.rice.model.Vector3D;
import com.tallarix.xpression.rice.utils.IO;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PanelInterface {

	/**
	 * Device that owns every parameter touched here; all methods dereference it without a null
	 * check.
	 */
	private XPressionDevice xpressionDevice = null;
	/**
	 * Stays 0 until setHTTPPort is called; only URLs built after that call carry the real port.
	 */
	private Integer httpPort = 0;
	/**
	 * Null until updateMaterials runs; cast to ConstraintString when material face parameters are
	 * created.
	 */
	private Constraint materialConstraint;
	
	public PanelInterface(XPressionDevice device){
		xpressionDevice = device;
	}

	/**
	 * Collects the distinct take ids found on any layer of any output, in order of first
	 * appearance, and hands them to the sequence manager. For example, output A with takes 5 and 7
	 * and output B with take 5 gives [5, 7].
	 */
	public void updateSequenceStates(ArrayList<Output> outputs){
		ArrayList<Integer> takeIDsOnline = new ArrayList<Integer>();

		//get list of takeID that are running.
		for(Output out: outputs){
			for(OutputLayer ol: out.getLayers()){
				// List contains is a linear scan, so the dedupe is quadratic in the number of
				// layers.
				if(!takeIDsOnline.contains(ol.getTakeid())){
					takeIDsOnline.add(ol.getTakeid());
				}
			}
		}
		xpressionDevice.getSequenceManager().updateSequenceStates(takeIDsOnline);
	}

	
	/**
	 * Builds one row per output, each holding a nested array of layer rows, and replaces the whole
	 * xprn.outputs table in a single report.
	 */
	public void updateOutputs(ArrayList<Output> outputs){
		Param<?> outputListParam = xpressionDevice.locateParam("xprn.outputs");
		
		// Both arrays are sized from the list sizes, and i and j advance in iteration order, so
		// each slot is filled exactly once.
		Map<String, Object>[] theseOutputs = new Map[outputs.size()];
		int i=0;
		for(Output out:outputs){
			Map<String, Object> outputEntry = new HashMap<String, Object>();
			outputEntry.put("name", out.getName());
			outputEntry.put("description", out.getDescription());
			Map[] theseLayers = new Map[out.getLayers().size()];
			int j=0;
			for(OutputLayer ol: out.getLayers()){
				Map<String, Object> layerEntry = new HashMap<String, Object>();
				layerEntry.put("layer", ol.getLayer());
				layerEntry.put("scenename", ol.getSceneName());
				layerEntry.put("takeid", ol.getTakeid());
				// Every reported layer gets clear set to 0.
				layerEntry.put("clear", 0);
				
				theseLayers[j] = layerEntry;
				j++;
			}
			outputEntry.put("outputstate", theseLayers);
			theseOutputs[i] = outputEntry;
			i++;
		}
		try {
			outputListParam.setValue(xpressionDevice, theseOutputs, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps severity to the AlarmStatus value: 1 gives 2, 2 gives 4, and anything else, including 0
	 * or negative values, gives 0.
	 */
	public void setStatusDot(int severity){
		int val = 0;
		
		if(1 == severity){
			val = 2;	
		}else if(2 == severity){
			val = 4;
		}
		
		Param<?> pfOID = xpressionDevice.locateParam("AlarmStatus");
		// If the AlarmStatus parameter does not exist, the call does nothing.
		if(pfOID!=null){
			try {
				pfOID.setValue(xpressionDevice,val ,Param.UpdateType.Report);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Publishes the persistent "address" setting. Nothing is written when that setting or the
	 * IPAddress parameter is absent.
	 */
	public void setIPAddress(ConnectionSettings connSettings){
		String ipAddress = connSettings.getPersistentSetting("address");
		if(ipAddress!=null){
			Param<?> pfOID = xpressionDevice.locateParam("IPAddress");
			if(pfOID!=null){
				try {
					pfOID.setValue(xpressionDevice, ipAddress,Param.UpdateType.Report);
				} catch (ParameterEncodingException e) {
					e.printStackTrace();
				}
			} 
		}
	}

	//create a parameter interface for sequence.
	private void createSequenceParam(String subelement, int takeid, Object value, int readonly){
		// Passes thumbnail as false, so an existing thumbnail parameter is not rewritten through
		// this overload.
		createSequenceParam(subelement, takeid, value, readonly, false);
	}

	//create a parameter interface for sequence.
	private void createSequenceParam(String subelement, int takeid, Object value, int readonly, boolean thumbnail){
		// For example, take 12 and subelement name give xprn.sequenceitem.take12.name.
		String oid="xprn.sequenceitem.take"+takeid+"."+subelement;
		Param<?> pfOID = xpressionDevice.locateParam(oid);
		if(pfOID == null){
			// The new parameter's type follows the runtime type of value: String makes a
			// ParamString and Integer makes a ParamInt. Any other type only logs a warning.
			if(value instanceof String){
				ObjectID poid = OIDUtils.getFrom(oid);
				// The initial value is wrapped in a one-element array.
				String[] pval = new String[1];pval[0] = (String)value;	
				ParamString p = new ParamString(xpressionDevice,
						poid.toString(),
						poid,
						readonly, 
						7,
						3,
						pval,
						0, 0, null);
				xpressionDevice.putParam(p);
			}else if(value instanceof Integer){
				ObjectID poid = OIDUtils.getFrom(oid);
				Integer[] intval = new Integer[1];intval[0] = (Integer)value;
				// The == test compares references. Every call in this class passes the
				// "takeonline" literal, which Java interns, so it matches those calls.
				if(subelement=="takeonline"){
					// In this choice list, 1 is labelled as taking offline and 0 as taking online.
					Constraint newcon = new ConstraintIntChoice(new NamedChoice[] { new NamedChoice(1, "take offline" ),new NamedChoice(0, "take ONLINE" )});
					ParamInt p = new ParamInt(xpressionDevice,
							poid.toString(),
							poid,
							readonly,
							2,
							13,
							intval,
							0, (ConstraintNumber)newcon);
					xpressionDevice.putParam(p);
				}else{
					// All other integer subelements get a null constraint.
					ConstraintIntNull cin = new ConstraintIntNull();
					ParamInt p = new ParamInt(xpressionDevice,
							poid.toString(),
							poid,
							readonly,
							2,
							5,
							intval,
							0, cin);
					xpressionDevice.putParam(p);
				}
			}else{
				IO.Warning("COULD NOT CREATE A PARAMATER OF TYPE "+value.getClass());
			}
		}else{
			try {
				// For an existing non-thumbnail parameter, the new value is reported only when it
				// differs from the current first element under equals. This avoids a report on
				// every refresh.
				if(!subelement.equals("thumbnail")){
					if(!pfOID.getValue()[0].equals(value)){
						pfOID.setValue(xpressionDevice, value,Param.UpdateType.Report);
					}
				}else{
					// Existing thumbnail parameters are rewritten only when thumbnail is true. The
					// fresh-timestamp URL built by updateSequence therefore does not overwrite
					// them; updateThumnailAddress does.
					if(thumbnail){
						pfOID.setValue(xpressionDevice, value,Param.UpdateType.Report);
					}
				}	
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts one row per group plus one per item. For example, groups with 3 and 0 items give 2 +
	 * 3 + 0 = 5 rows.
	 */
	private int getSequencerSize(ArrayList<SequenceGroup> sequencegroups){
		int ret = 0;
		for(SequenceGroup sg: sequencegroups){
			//+1 for the group name
			ret++;
			//+all the elements in the item
			ret += sg.getItems().size();
		}
		return ret;
	}

	/**
	 * Flattens the groups into one table with each group row followed by its item rows, and
	 * mirrors every field into per-take parameters through createSequenceParam. It then refreshes
	 * the group choice list and reports the table.
	 */
	public void updateSequence(ArrayList<SequenceGroup> sequencegroups){

		Param<?> sequenceInOneParam = xpressionDevice.locateParam("xprn.sequencerlist");
		Map<String, Object>[] theseSequenceGroups = new Map[getSequencerSize(sequencegroups)];

		// One choice per group, filled in group order.
		NamedChoice[] groupConstraint = new NamedChoice[sequencegroups.size()];
		
		int i=0,groupnum=0, first = -1;
		for(SequenceGroup group: sequencegroups){
			
			Map<String, Object> sequenceGroup = new HashMap<String, Object>();
			
			// The choice value is the group's row index in the flattened table, not its take id.
			// For example, G1 with two items and then G2 gives G1 at 0 and G2 at 3.
			groupConstraint[groupnum] = new NamedChoice( i	,group.getName());
			// first is set only once, from the first group's row index, which is always 0. It
			// stays -1 when there are no groups.
			if(first==-1){ first = i;}
			groupnum++;
			sequenceGroup.put("name", group.getName());
			// Group rows carry placeholders (empty strings or 0) for the item-only fields. The
			// name and takeid parameters are created read-only with readonly 1.
			createSequenceParam("name",group.getTakeid(),group.getName(),1);
			sequenceGroup.put("takeid", group.getTakeid());
			createSequenceParam("takeid",group.getTakeid(),group.getTakeid(),1);
			sequenceGroup.put("description", group.getDescription());
			createSequenceParam("description",group.getTakeid(),group.getDescription(),0);
			sequenceGroup.put("state", "");
			createSequenceParam("state",group.getTakeid(),"",0);
			sequenceGroup.put("scenename", "");
			createSequenceParam("scenename",group.getTakeid(),"",0);
			sequenceGroup.put("sceneid", 0);
			createSequenceParam("sceneid",group.getTakeid(),"",0);
			sequenceGroup.put("content", "");
			createSequenceParam("content",group.getTakeid(),"",0);
			sequenceGroup.put("duration", "");
			createSequenceParam("duration",group.getTakeid(),"",0);
			sequenceGroup.put("framebuffer", 0);
			createSequenceParam("framebuffer",group.getTakeid(),0,0);
			sequenceGroup.put("layer", 0);
			createSequenceParam("layer",group.getTakeid(),0,0);
			sequenceGroup.put("thumbnail", "");
			createSequenceParam("thumbnail",group.getTakeid(),"",0);
			sequenceGroup.put("transitionin", "");
			createSequenceParam("transitionin",group.getTakeid(),"",0);
			sequenceGroup.put("transitionout", "");
			createSequenceParam("transitionout",group.getTakeid(),"",0);
			sequenceGroup.put("isgroup", 1);
			// isgroup 1 on group rows versus 0 on item rows lets consumers tell the two kinds of
			// row apart in the flat table.
			createSequenceParam("isgroup",group.getTakeid(),1,0);
			sequenceGroup.put("group", group.getName());
			createSequenceParam("group",group.getTakeid(),group.getName(),0);
			sequenceGroup.put("takeonline", 0);
			createSequenceParam("takeonline",group.getTakeid(),0,0);

			
			theseSequenceGroups[i] = sequenceGroup;

			i++;
			
			// Item rows use the item's own take id for their parameters but the enclosing group's
			// name for group.
			for(SequenceItem si : group.getItems()){
				Map<String, Object> itemEntry = new HashMap<String, Object>();
				
				itemEntry.put("takeid", si.getTakeid());
				createSequenceParam("takeid",si.getTakeid(),si.getTakeid(),1);
				itemEntry.put("name", si.getName());
				createSequenceParam("name",si.getTakeid(),si.getName(),1);
				itemEntry.put("state", si.getState());
				createSequenceParam("state",si.getTakeid(),si.getState(),0);
				itemEntry.put("scenename", si.getSceneName());
				createSequenceParam("scenename",si.getTakeid(),si.getSceneName(),0);
				itemEntry.put("sceneid", si.getSceneID());
				createSequenceParam("sceneid",si.getTakeid(),si.getSceneID(),0);
				itemEntry.put("content", si.getContent());
				createSequenceParam("content",si.getTakeid(),si.getContent(),0);
				itemEntry.put("duration", si.getDuration());
				createSequenceParam("duration",si.getTakeid(),si.getDuration(),0);
				itemEntry.put("framebuffer", si.getFrameBuffer());
				// Framebuffer and layer are read-only on items, although they are writable on
				// group rows.
				createSequenceParam("framebuffer",si.getTakeid(),si.getFrameBuffer(),1);
				itemEntry.put("layer", si.getLayer());
				createSequenceParam("layer",si.getTakeid(),si.getLayer(),1);
				// The current time is appended to the thumbnail URL so that each refresh yields a
				// different address.
				Timestamp timestamp = new Timestamp(System.currentTimeMillis());
				itemEntry.put("thumbnail", "http://localhost:"+httpPort+"/getThumbnailFor?id="+si.getTakeid()+"&time="+timestamp.getTime());
				createSequenceParam("thumbnail",si.getTakeid(),"http://localhost:"+httpPort+"/getThumbnailFor?id="+si.getTakeid()+"&time="+timestamp.getTime(),0);
				itemEntry.put("transitionin", si.getTransitionIn());
				createSequenceParam("transitionin",si.getTakeid(),si.getTransitionIn(),0);
				itemEntry.put("transitionout", si.getTransitionOut());
				createSequenceParam("transitionout",si.getTakeid(),si.getTransitionOut(),0);
				itemEntry.put("isgroup", 0);
				createSequenceParam("isgroup",si.getTakeid(),0,0);
				itemEntry.put("group", group.getName());
				createSequenceParam("group",si.getTakeid(),group.getName(),0);
				
				// An item counts as offline (0) when its state is empty or "cued"; any other state
				// counts as online (1).
				if(si.getState().equals("") || si.getState().equals("cued") ){
					itemEntry.put("takeonline", 0);
					createSequenceParam("takeonline",si.getTakeid(),0,1);
				}else{
					itemEntry.put("takeonline", 1);
					createSequenceParam("takeonline",si.getTakeid(),1,1);
				}
				itemEntry.put("cue", 0);
				// cue is always reported as 0 here.
				createSequenceParam("cue",si.getTakeid(),0,1);
				
				theseSequenceGroups[i] = itemEntry;		
				i++;
			}
		}
		try {
			//the existing param is of type int, we need to pass an int to the group
			ParamInt groupParam = (ParamInt)xpressionDevice.locateParam("xprn.addtakeitem.group");
				if(groupParam!=null){
					Constraint newstringcon =  new ConstraintIntChoice(groupConstraint);
					// The add-take group choices are replaced with the current groups, and the
					// selection is reset to the first group's row index.
					groupParam.replaceConstraint(groupParam.getConstraint(), newstringcon);
					groupParam.setValue(xpressionDevice, first, Param.UpdateType.Report);				
				}else{
					System.out.println("COULD NOT FIND SCENE PARAM");
				}

			// The full flattened table is reported only after every per-take parameter has been
			// created or updated.
			sequenceInOneParam.setValue(xpressionDevice, theseSequenceGroups, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Publishes the published objects of one take. Objects are visited in ascending key order so
	 * that the lists stay in a stable order. Each field becomes one or more leaf parameters named
	 * xprn.publishedfields.take<id>.<object>.<type>, with a suffix for map keys or vector axes.
	 * Each object then gets an itemlist, and the take gets objectlist, numitems and numobjects.
	 */
	public void updatePublishedFields(int takeID){

		ArrayList<String> objectNames 		= new ArrayList<String>();	

		Map<Integer,PublishedObject> pfMap = xpressionDevice.getSequenceManager().getPublishedObjectsForSequence(takeID);
		
		// Running total of leaf parameters across all objects of this take.
		Integer numItems = 0;
		List<Integer> sortedKeys=new ArrayList<Integer>(pfMap.keySet());
		Collections.sort(sortedKeys);
		for (int i : sortedKeys){

			PublishedObject po = pfMap.get(i);
			objectNames.add(po.getNameNoSpace());

			ArrayList<String> objectItems = new ArrayList<String>();

			for(OnePublishedField opf: po.getItems()){
				String type = opf.getTypeNoSpace();
				//lowerify type , dlkey would be all captials. All other names need to be lowercase
				if(!"DL_Key".equals(po.getName())){
					type = type.toLowerCase();
				}
				// A field whose value is none of String, HashMap, Vector3D or Vector2D adds no
				// parameter and no itemlist entry.
				if(opf.getValue() instanceof String){
					Param<?> pfOID = xpressionDevice.locateParam("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+"."+type);
					if(pfOID == null){
						ObjectID poid = OIDUtils.getFrom("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+"."+type);
						String[] pval = new String[1];pval[0] = (String)opf.getValue();	
						ParamString p = new ParamString(xpressionDevice,
								poid.toString(),
								poid,
								1, 
								7,
								3,
								pval,
								0, 0, null);
						xpressionDevice.putParam(p);
					}else{
						try {
							pfOID.setValue(xpressionDevice, opf.getValue(),Param.UpdateType.Report);
						} catch (ParameterEncodingException e) {
							e.printStackTrace();
						}
					}
					objectItems.add(type);
					numItems++;
				}

				// Each map key, which the code treats as a face name, becomes its own leaf
				// <type>_<key>. Keys follow HashMap iteration order, so their itemlist order is
				// not sorted.
				if(opf.getValue() instanceof HashMap){
					HashMap<String, String>hm = (HashMap<String, String>)opf.getValue();
					
					for (Object faceName :hm.keySet()){
						Param<?> pfOID = xpressionDevice.locateParam("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+"."+type+"_"+faceName.toString());
						if(pfOID == null){
							ObjectID poid = OIDUtils.getFrom("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+"."+type+"_"+faceName.toString());
							String[] pval = new String[1];pval[0] = (String)hm.get(faceName);
							
							ParamString p = new ParamString(xpressionDevice,
									poid.toString(),
									poid,
									1, 
									7,
									11,
									pval,
									0, 0,  (ConstraintString)materialConstraint);
							xpressionDevice.putParam(p);
						}else{
							try {
								pfOID.setValue(xpressionDevice, hm.get(faceName),Param.UpdateType.Report);
							} catch (ParameterEncodingException e) {
								e.printStackTrace();
							}
						}
						objectItems.add(type+"_"+faceName.toString());
						numItems++;
					}
				}

				if(opf.getValue() instanceof Vector3D){
					Vector3D v = (Vector3D)opf.getValue();

					Param<?> xpfOID = xpressionDevice.locateParam("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+"."+type+"_x");
					Param<?> ypfOID = xpressionDevice.locateParam("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+"."+type+"_y");
					Param<?> zpfOID = xpressionDevice.locateParam("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+"."+type+"_z");

					// Only the _x parameter is checked. When it is missing, all three axis
					// parameters are created.
					if(xpfOID == null){
						//create xpfOID

						ObjectID xpoid = OIDUtils.getFrom("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+"."+type+"_x");
						Float[] xpval = new Float[1];xpval[0] = v.getX();	
						// One null-float constraint with display precision 3 is shared by all
						// three axis parameters.
						ConstraintFloatNull cfn = new ConstraintFloatNull();
						cfn.setDisplayPrecision(3);

						ParamFloat xparam = new ParamFloat(xpressionDevice,
								xpoid.toString(),
								xpoid,
								1, 
								6,
								0,
								xpval,
								3, cfn);
						xpressionDevice.putParam(xparam);

						//create ypfOID

						ObjectID ypoid = OIDUtils.getFrom("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+"."+type+"_y");
						Float[] ypval = new Float[1];ypval[0] = v.getY();	
						ParamFloat yparam = new ParamFloat(xpressionDevice,
								ypoid.toString(),
								ypoid,
								1, 
								6,
								0,
								ypval,
								3, cfn);
						xpressionDevice.putParam(yparam);

						//create zpfOID

						ObjectID zpoid = OIDUtils.getFrom("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+"."+type+"_z");
						Float[] zpval = new Float[1];zpval[0] = v.getZ();	
						ParamFloat zparam = new ParamFloat(xpressionDevice,
								zpoid.toString(),
								zpoid,
								1, 
								6,
								0,
								zpval,
								3, cfn);
						xpressionDevice.putParam(zparam);

					}else{
						try {
							xpfOID.setValue(xpressionDevice, v.getX(),Param.UpdateType.Report);
							ypfOID.setValue(xpressionDevice, v.getY(),Param.UpdateType.Report);
							zpfOID.setValue(xpressionDevice, v.getZ(),Param.UpdateType.Report);
						} catch (ParameterEncodingException e) {
							e.printStackTrace();
						}
					}

					objectItems.add(type+"_x");	
					objectItems.add(type+"_y");
					objectItems.add(type+"_z");
					numItems += 3;
				}

				if(opf.getValue() instanceof Vector2D){
					Vector2D v = (Vector2D)opf.getValue();

					Param<?> xpfOID = xpressionDevice.locateParam("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+"."+type+"_x");
					Param<?> ypfOID = xpressionDevice.locateParam("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+"."+type+"_y");
					if(xpfOID == null){
						//create xpfOID

						ConstraintFloatNull cfn = new ConstraintFloatNull();
						// 2D axis parameters use display precision 1, while 3D ones use 3.
						cfn.setDisplayPrecision(1);

						ObjectID xpoid = OIDUtils.getFrom("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+"."+type+"_x");
						Float[] xpval = new Float[1];xpval[0] = v.getX();	
						xpressionDevice.putParam(new ParamFloat(xpressionDevice,
								xpoid.toString(),
								xpoid,
								1, 
								6,
								0,
								xpval,
								1, cfn));

						//create ypfOID
						ObjectID ypoid = OIDUtils.getFrom("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+"."+type+"_y");
						Float[] ypval = new Float[1];ypval[0] = v.getY();	
						xpressionDevice.putParam(new ParamFloat(xpressionDevice,
								ypoid.toString(),
								ypoid,
								1, 
								6,
								0,
								ypval,
								1, cfn));

					}else{
						try {
							xpfOID.setValue(xpressionDevice, v.getX(),Param.UpdateType.Report);
							ypfOID.setValue(xpressionDevice, v.getY(),Param.UpdateType.Report);
						} catch (ParameterEncodingException e) {
							e.printStackTrace();
						}
					}

					objectItems.add(type+"_x");	
					objectItems.add(type+"_y");
					numItems += 2;
				}
			}
			// The itemlist holds the leaf suffixes in the order they were added. For example, a
			// String field text and a Vector3D field position give [text, position_x, position_y,
			// position_z] and add 4 to numItems.
			Param<?> pfOID = xpressionDevice.locateParam("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+".itemlist");
			String[] pval = new String[objectItems.size()];
			for(int k=0;k<objectItems.size();k++){pval[k] = objectItems.get(k);}
			if(pfOID == null){
				ObjectID poid = OIDUtils.getFrom("xprn.publishedfields.take"+takeID+"."+po.getNameNoSpace()+".itemlist");
				ParamString p = new ParamString(xpressionDevice,
						poid.toString(),
						poid,
						1, 
						17, //read only list
						3,
						pval,
						0, 0, null );
				xpressionDevice.putParam(p);
			}else{
				try {
					pfOID.setValue(xpressionDevice, pval,Param.UpdateType.Report);
				} catch (ParameterEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// Whether objectlist exists decides the branch: all three take-level parameters are
		// created together, or all three are updated together.
		Param<?> pfOID = xpressionDevice.locateParam("xprn.publishedfields.take"+takeID+".objectlist");
		Param<?> numItemsOID = xpressionDevice.locateParam("xprn.publishedfields.take"+takeID+".numitems");
		Param<?> numObjectsOID = xpressionDevice.locateParam("xprn.publishedfields.take"+takeID+".numobjects");

		String[] pval = new String[objectNames.size()];
		// Object names are copied in sorted-key order, matching the itemlist traversal.
		for(int i=0;i<objectNames.size();i++){pval[i] = objectNames.get(i);}
		if(pfOID == null){
			ObjectID poid = OIDUtils.getFrom("xprn.publishedfields.take"+takeID+".objectlist");
			ParamString p = new ParamString(xpressionDevice,
					poid.toString(),
					poid,
					1, 
					17,
					3,
					pval,
					0, 0,  null );
			xpressionDevice.putParam(p);

			poid = OIDUtils.getFrom("xprn.publishedfields.take"+takeID+".numitems");
			Integer[] intval = new Integer[1];intval[0]=numItems;
			// This ParamInt constructor form takes no constraint argument.
			ParamInt pi = new ParamInt(xpressionDevice, poid.toString(), poid,1, 2,6, intval, 0);
			xpressionDevice.putParam(pi);

			poid = OIDUtils.getFrom("xprn.publishedfields.take"+takeID+".numobjects");
			intval = new Integer[1];intval[0]=objectNames.size();
			xpressionDevice.putParam(new ParamInt(xpressionDevice, poid.toString(), poid,1, 2,6, intval, 0));
		}else{
			try {
				pfOID.setValue(xpressionDevice, pval,Param.UpdateType.Report);
				numItemsOID.setValue(xpressionDevice, numItems,Param.UpdateType.Report);
				numObjectsOID.setValue(xpressionDevice, objectNames.size(),Param.UpdateType.Report);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void updateRPCVersion(RPCVersion rpcversion){
		// With debug set to true here, each version field is written to its own parameter under
		// xprn.rpcversion.
		boolean debug = true;
		
		if(debug){
			Param<?> versionParam;
			try {
				// Each lookup result is used directly, with no null check.
				versionParam = xpressionDevice.locateParam("xprn.rpcversion.name"); 			versionParam.setValue(xpressionDevice, rpcversion.getRpc_name(), Param.UpdateType.Report);
				versionParam = xpressionDevice.locateParam("xprn.rpcversion.majorversion");	versionParam.setValue(xpressionDevice, rpcversion.getRpc_major_ver(), Param.UpdateType.Report);
				versionParam = xpressionDevice.locateParam("xprn.rpcversion.minorversion");	versionParam.setValue(xpressionDevice, rpcversion.getRpc_minor_ver(), Param.UpdateType.Report);
				versionParam = xpressionDevice.locateParam("xprn.rpcversion.release");		versionParam.setValue(xpressionDevice, rpcversion.getRpc_release(), Param.UpdateType.Report);
				versionParam = xpressionDevice.locateParam("xprn.rpcversion.build"); 		versionParam.setValue(xpressionDevice, rpcversion.getRpc_build(), Param.UpdateType.Report);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}else{
			Param<?> versionParam = xpressionDevice.locateParam("xprn.rpcversion");
			
			// The alternative layout is a single-row table holding the same five fields.
			Map<String, Object>[] thisVersion = new Map[1];
			Map<String, Object> versionEntry = new HashMap<String, Object>();
			versionEntry.put("name", 			rpcversion.getRpc_name());
			versionEntry.put("majorversion", 	rpcversion.getRpc_major_ver());
			versionEntry.put("minorversion", 	rpcversion.getRpc_minor_ver());
			versionEntry.put("release", 		rpcversion.getRpc_release());
			versionEntry.put("build", 			rpcversion.getRpc_build());
			thisVersion[0] = versionEntry;

			try {
				versionParam.setValue(xpressionDevice, thisVersion, Param.UpdateType.Report);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Builds one row per project in the map's key iteration order and replaces the xprn.project
	 * table in a single report.
	 */
	public void updateProject(Map<Integer, Project>projects){
		Param<?> projectParam = xpressionDevice.locateParam("xprn.project");
		Map<String, Object>[] thisProject = new Map[projects.size()];
		int i = 0;
		for(Integer key: projects.keySet()){
			Project project = projects.get(key);

			Map<String, Object> projectEntry = new HashMap<String, Object>();
			projectEntry.put("name", project.getName());
			projectEntry.put("path", project.getPath());
			projectEntry.put("description", project.getDescription());
			projectEntry.put("majorversion", project.getMajorVer());
			projectEntry.put("minorversion", project.getMinorVer());
			projectEntry.put("revision", project.getRevision());
			projectEntry.put("author", project.getAuthor());
			projectEntry.put("company", project.getCompany());
			projectEntry.put("client", project.getClient());
			projectEntry.put("department", project.getDepartment());
			thisProject[i] = projectEntry;
			i++;
		}
		try {
			projectParam.setValue(xpressionDevice, thisProject, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}
	}
	public void setHTTPPort(Integer listenPort) {
		// Affects only thumbnail URLs built after this call; existing parameters keep the old port
		// until they are rewritten.
		this.httpPort = listenPort;
	}
	public void deleteSequenceWithTakeID(int takeid){
		// Refreshes the sequence table and per-take parameters by rerunning updateSequence over
		// the sequence manager's current sequence list.
		updateSequence(xpressionDevice.getSequenceManager().getSequence());
	}
	public void updateMaterials(Map<Integer, String>materialNames){
		// The array has one extra slot because index 0 holds the default placeholder. For example,
		// two material names give three choices.
		String[] stringchoice = new String[materialNames.size()+1];
		//put in a dummy option for none.
		stringchoice[0] = "Default Scene Material";
		int j=1;
		for(Integer key: materialNames.keySet()){
			stringchoice[j] = materialNames.get(key);
			j++;
		}
		Constraint newstringcon =  new ConstraintStringChoice(stringchoice);
		// The list is kept for face parameters that updatePublishedFields creates later.
		materialConstraint = newstringcon;
		ArrayList<Param<?>>materialOIDs = xpressionDevice.getMaterialPublishedFields();
		// Existing material parameters obtained from the device get the new list in place.
		for(int i=0;i<materialOIDs.size();i++){
			Param<?>p = materialOIDs.get(i);
			p.replaceConstraint(p.getConstraint(), newstringcon);
		}
	}
	public void updateThumnailAddress(int takeID){
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		// Passes thumbnail as true, so an existing thumbnail parameter is overwritten with a URL
		// carrying the current time.
		createSequenceParam("thumbnail",takeID, "http://localhost:"+httpPort+"/getThumbnailFor?id="+takeID+"&time="+timestamp.getTime(),0, true);
	}
	public void updateLicense(boolean licensed, String licenseFailMessage){
		ParamInt licensedParam = (ParamInt)xpressionDevice.locateParam("xprn.licensed");
		ParamString licensedMsgParam = (ParamString)xpressionDevice.locateParam("xprn.licensemessage");
		try {
			// When licensed, xprn.licensed is set to 1 and the message is cleared; otherwise it is
			// set to 0 and the failure message is shown.
			if(licensed){
				licensedParam.setValue(xpressionDevice, 1, Param.UpdateType.Report);
				licensedMsgParam.setValue(xpressionDevice, "", Param.UpdateType.Report);	
			}else{
				licensedParam.setValue(xpressionDevice, 0, Param.UpdateType.Report);
				licensedMsgParam.setValue(xpressionDevice, licenseFailMessage, Param.UpdateType.Report);
			}
		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds one row per scene with name, uid, id and size, and replaces the xprn.scene table.
	 */
	public void updateScenesParam(Map<Integer, Scene>scenes){
		Param<?> sceneParam = xpressionDevice.locateParam("xprn.scene");
		Map<String, Object>[] thisScene = new Map[scenes.size()];
		int i = 0;
		for(Integer key: scenes.keySet()){
			Scene scene = scenes.get(key);

			Map<String, Object> sceneEntry = new HashMap<String, Object>();
			sceneEntry.put("name", scene.getName());
			sceneEntry.put("uid", scene.getUid());
			sceneEntry.put("sceneid", scene.getSceneid());
			sceneEntry.put("width", scene.getWidth());
			sceneEntry.put("height", scene.getHeight());
			
			thisScene[i] = sceneEntry;
			i++;
		}
		try {
			sceneParam.setValue(xpressionDevice, thisScene, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rebuilds the add-take group choices. Unlike updateSequence, each choice value here is the
	 * group's map key, labelled as the name followed by two spaces and the key in parentheses. For
	 * example, {4: News} gives value 4 with the label "News  (4)". The selection is then set to
	 * the first key iterated, or -1 for an empty map.
	 */
	public void updateGroups(Map<Integer, String> groupNames){
		int j=0;
		NamedChoice[] stringchoice = new NamedChoice[groupNames.size()];
		Integer first = -1;
		for(Integer key: groupNames.keySet()){
			String name = groupNames.get(key);
			stringchoice[j] = new NamedChoice(key,name+"  ("+key+")"); 
			if(first == -1 ){ first = key;}
			j++;
		}
		Constraint newstringcon =  new ConstraintIntChoice(stringchoice);

		ParamInt groupParam = (ParamInt)xpressionDevice.locateParam("xprn.addtakeitem.group");
		if(groupParam!=null){
			groupParam.replaceConstraint(groupParam.getConstraint(), newstringcon);
			try {
				groupParam.setValue(xpressionDevice, first, Param.UpdateType.Report);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}				
		}else{
			System.out.println("COULD NOT FIND GROUP PARAM");
		}
	}
	/**
	 * Rebuilds the add-take scene choices. The value of each choice is the id that the scene
	 * manager returns for that name, labelled as the name followed by the id in parentheses. The
	 * same labels also fill xprn.scenelist, in the same order as the map's iteration.
	 */
	public void updateScenes(Map<Integer, String> sortedSceneNames){
		int j=0;
		NamedChoice[] stringchoice = new NamedChoice[sortedSceneNames.size()];
		String[] scenes = new String[sortedSceneNames.size()];
		Integer firstID = -1;
		for(Integer key: sortedSceneNames.keySet()){
			String name = sortedSceneNames.get(key);
			stringchoice[j] = new NamedChoice(xpressionDevice.getSceneManager().getSceneIDFor(name),name+"  ("+xpressionDevice.getSceneManager().getSceneIDFor(name)+")"); 
			// firstID becomes the id of the first scene iterated, or stays -1 when the map is
			// empty. It is used as the new selection.
			if(firstID == -1 ){ firstID = xpressionDevice.getSceneManager().getSceneIDFor(name);}
			scenes[j] = name+"  ("+xpressionDevice.getSceneManager().getSceneIDFor(name)+")"; 
			j++;
		}
		Constraint newstringcon =  new ConstraintIntChoice(stringchoice);
		
		//the existing param is of type int, we need to pass an int to the group
		ParamInt sceneParam = (ParamInt)xpressionDevice.locateParam("xprn.addtakeitem.scene");
		if(sceneParam!=null){
			sceneParam.replaceConstraint(sceneParam.getConstraint(), newstringcon);
			try {
				sceneParam.setValue(xpressionDevice, firstID, Param.UpdateType.Report);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}				
		}else{
			System.out.println("COULD NOT FIND SCENE PARAM");
		}
		
		Param<?> sceneList = xpressionDevice.locateParam("xprn.scenelist");
		try {
			sceneList.setValue(xpressionDevice, scenes, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}
	}
	public void setLastIDCreated(int takeID) {
		// Reports the given take id on xprn.lastidcreated. The lookup is cast to ParamInt and used
		// without a null check.
		ParamInt lastidcreated = (ParamInt)xpressionDevice.locateParam("xprn.lastidcreated");
		try {
			lastidcreated.setValue(xpressionDevice, takeID, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}
		
	}
}
