/*
 * Holds a ToolItem together with an integer id and a name. All three are set once in the
 * constructor and can only be read afterwards.
 */
package org.dalvero.toolbox.b;

public class ToolEntry {
	private int id;
	private String name;
	private ToolItem tool;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ToolItem getTool() {
		return tool;
	}

	public ToolEntry(ToolItem tool, int id, String name) {
		this.tool = tool;
		this.id = id;
		this.name = name;
	}
}
