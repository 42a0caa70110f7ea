/*
 * Keeps scenes keyed by their uid and answers lookups from that key to name and from name back to
 * the key. It can also list the names sorted case-insensitively.
 */
package com.tallarix.xpression.rice.managers;

import com.tallarix.xpression.rice.model.Scene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneManager {

	
	private Map<Integer, Scene> scenes = new HashMap<Integer, Scene>();
	
	public void clearScenes()
	{
		scenes.clear();
	}
	
	public Map<Integer, String> getSceneNames()
	{
		HashMap<Integer, String> returnVal = new HashMap<Integer, String>();
		for(Integer key:scenes.keySet())
		{
			returnVal.put(key, scenes.get(key).getName());
		}
		return returnVal;
	}
	
	public Map<Integer, Scene>getScenes()
	{
		// Returns the live map, so changes made by the caller alter this manager's scenes.
		return scenes;
	}

	public Map<Integer, String>getSortedSceneNames()
	{
		List<String> names = new ArrayList<String>();
		HashMap<Integer, String> returnVal = new HashMap<Integer, String>();
		for(Integer key:scenes.keySet())
		{
			names.add(scenes.get(key).getName());
		}
		
		// Keys of the result are sort positions 0 to n-1, not scene keys, and duplicate names stay
		// as separate entries.
		names.sort(String::compareToIgnoreCase);
		
		int i=0;
		for(String name:names)
		{
			returnVal.put(i, name);
			i++;
		}
		return returnVal;
	}
	
	public void addScene(int sceneid, int uid, String name, int width, int height)
	{
		// The map key is uid, not sceneid, and an existing uid is replaced.
		scenes.put(uid, new Scene(sceneid, uid, name, width, height));
	}

	public String getSceneWithID(Integer sceneid) 
	{
		// The argument is looked up as the map key, which is the uid passed to addScene.
		if(scenes.containsKey( sceneid))
		{
			return scenes.get( sceneid).getName();
		}
		return null;
	}

	public Integer getSceneIDFor(String name) 
	{
		
		for(Integer key:scenes.keySet())
		{
			// The match is case-sensitive and returns the first hit in hash order; -1 means no
			// scene has this name.
			if(scenes.get(key).getName().equals(name))
				return key;
		}
		
		return -1;
	}
}
