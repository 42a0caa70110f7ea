/*
 * Keeps an in-memory table of Output records keyed by output number. Each update method either
 * edits the stored record or, for an unseen number, creates one with blank name and description
 * and fills in only the given field. Callers can clear the table, print it through IO.List, or
 * copy its values into a list.
 */
package com.tallarix.xpression.rice.managers;

import com.tallarix.xpression.rice.model.Output;
import com.tallarix.xpression.rice.model.OutputLayer;
import com.tallarix.xpression.rice.utils.IO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class OutputManager {

	private Map<Integer, Output> outputs = new HashMap<Integer, Output>();
	
	
	
	/**
	 * Either branch leaves out stored under num and drops any earlier record for that number.
	 */
	public void updateOuput(int num, Output out)
	{
		if(outputs.containsKey(num))
		{
			outputs.replace(num, out);
		}
		else
		{
			outputs.put(num, out);
		}
	}
	public void updateOuputName(int num, String name)
	{
		if(outputs.containsKey(num))
		{
			// The existing record is changed in place, so Output objects already handed out by
			// getOutputs see the new name.
			Output temp = outputs.get(num);
			temp.setName(name);
			outputs.replace(num, temp);
		}
		else
		{
			// A first sighting of num gets a blank description and an empty, non-null layer list.
			outputs.put(num, new Output(num, name, "", new ArrayList<OutputLayer>()));
		}
	}
	
	public void updateOuputDescription(int num, String desc)
	{
		if(outputs.containsKey(num))
		{
			Output temp = outputs.get(num);
			temp.setDescription(desc);
			outputs.replace(num, temp);
		}
		else
		{
			outputs.put(num, new Output(num, "", desc, new ArrayList<OutputLayer>()));
		}
	}
	
	public void updateOuputLayers(int num, Collection<OutputLayer>layers)
	{
		if(outputs.containsKey(num))
		{
			Output temp = outputs.get(num);
			temp.setLayers(layers);
			outputs.replace(num, temp);
		}
		else
		{
			outputs.put(num, new Output(num, "", "", layers));
		}
	}

	public void clearOutputs() {
		outputs.clear();
		
	}

	public void printOutputs() {
		for(Integer key:outputs.keySet())
		{
			IO.List("\n=====================================\noutput "+key);
			IO.List("  name: "+outputs.get(key).getName());
			IO.List("  description: "+outputs.get(key).getDescription());
			IO.List("  layers: ");
			// Layers can be null, so that case prints a marker line instead of iterating.
			if(outputs.get(key).getLayers()!=null)
			{
				for(OutputLayer ol:outputs.get(key).getLayers())
				{
					IO.List("  layer: "+ol.getLayer()+" scene: "+ol.getSceneName()+" take: "+ol.getTakeid());
				}
			}
			else
			{
				IO.List("  LAYERS ARE NULL!");
			}
		}
		
	}

	public ArrayList<Output> getOutputs() {
		
		// The list is new on each call but holds the stored Output objects themselves. Its order
		// follows HashMap key iteration, which is not guaranteed to be by output number.
		ArrayList<Output> returnOut = new ArrayList<Output>();
		for(Integer key:outputs.keySet())
		{
			returnOut.add(outputs.get(key));
		}
		return returnOut;
	}
	
	
}
