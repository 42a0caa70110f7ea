/*
 * Holds Project records in memory keyed by an integer project id. Each updateProject call builds a
 * fresh Project from the arguments, so all fields are replaced together rather than merged with
 * the old record.
 */
package com.tallarix.xpression.rice.managers;

import com.tallarix.xpression.rice.model.Project;

import java.util.HashMap;
import java.util.Map;

public class ProjectManager {

	private Map<Integer, Project> projects = new HashMap<Integer, Project>();
	
	public Project getProject(int id)
	{
		// Returns null when no project has this id.
		return projects.get(id);
	}

	
	public void updateProject(int projID, String name, String path, int majorVer, int minorVer, int revision, String description,
			String author, String company, String client, String department)
	{
		if(projects.containsKey(projID))
		{
			projects.replace(projID,
					new Project(name, path, majorVer, minorVer, revision, description, author, company, client, department));
		}
		else
		{
			projects.put(projID,	
					new Project(name, path, majorVer, minorVer, revision, description, author, company, client, department));
		}
		
	}

	public void clearProjects() {
		projects.clear();
		
	}

	public Map<Integer, Project> getProjects() {
		
		// The live map is returned, so changes made by callers alter this manager's contents.
		return projects;
	}
	
	
}
