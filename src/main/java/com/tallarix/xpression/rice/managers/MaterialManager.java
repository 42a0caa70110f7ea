/*
 * Keeps material records keyed by their numeric ID and answers lookups from ID to name and from
 * name to ID. It can also list the names sorted case-insensitively.
 */
package com.tallarix.xpression.rice.managers;

import com.tallarix.xpression.rice.model.XpressionMaterial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaterialManager {

	private Map<Integer, XpressionMaterial> materials = new HashMap<Integer, XpressionMaterial>();
	
	public void clearMaterials()
	{
		materials.clear();
	}
	
	public Map<Integer, String>getMaterialNames()
	{
		HashMap<Integer, String> returnVal = new HashMap<Integer, String>();
		for(Integer key:materials.keySet())
		{
			returnVal.put(key, materials.get(key).getName());
		}
		return returnVal;
	}

	public Map<Integer, String>getSortedMaterialNames()
	{
		List<String> names = new ArrayList<String>();
		HashMap<Integer, String> returnVal = new HashMap<Integer, String>();
		for(Integer key:materials.keySet())
		{
			names.add(materials.get(key).getName());
		}
		
		// Keys of the result are sort positions, not material IDs: names b, A, c give {0:A, 1:b,
		// 2:c}, and duplicate names stay as separate entries.
		names.sort(String::compareToIgnoreCase);
		
		int i=0;
		for(String name:names)
		{
			returnVal.put(i, name);
			i++;
		}
		return returnVal;
	}
	
	public void addMaterial(int id, String guid, int locked, int visible, int folderid, String name)
	{
		// An existing ID is replaced.
		materials.put(id, new XpressionMaterial(guid, id, locked, visible, folderid, name));
	}

	public String getMaterialWithID(Integer matid) {
		if(materials.containsKey(matid))
		{
			return materials.get(matid).getName();
		}
		return null;
	}

	public Integer getMaterialIDFor(String value) {
		
		for(Integer key:materials.keySet())
		{
			// The match is case-sensitive and returns the first hit in hash order when names
			// repeat; -1 means no match.
			if(materials.get(key).getName().equals(value))
				return key;
		}
		
		return -1;
		
	}
}
