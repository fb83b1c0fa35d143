/*
 * Holds one catalog tree node: a file, directory or root directory with its name, id, parent id,
 * access flag and two state bytes, the state it was built with and the current one, of which
 * setCurrentState changes only the latter. Every shorter constructor delegates to the full one.
 * When only one status is passed it is used for both states, and path stays null when none is
 * given.
 */
package brabeto;

public class AptCatNode 
{
	public final String name;
	public boolean accessible;
	public Long origId = null;
	public Long id;
	public Long parent;
	public final NodeType type;
	public byte origState;
	public byte currentState;
	
	public String path;
	
	public boolean loaded;
	
	private boolean override;
	
	public AptCatNode(final String name, final Long id, final Long parent, NodeType type, boolean accessible, byte status)
	{
		this(name, id, parent, type, accessible, status, status, null);
	}

	public AptCatNode(final String name, final Long id, final Long parent, NodeType type, boolean accessible, byte status, String path)
	{
		this(name, id, parent, type, accessible, status, status, path);
	}
	
	public AptCatNode(final String name, final Long id, final Long parent, NodeType type, boolean accessible, byte origState, byte currentState)
	{
		this(name, id, parent, type, accessible, origState, currentState, null);
	}
	
	public AptCatNode(final String name, final Long id, final Long parent, NodeType type, boolean accessible, byte origState, byte currentState, String path)
	{
		this.name = name;
		this.accessible = accessible;
		this.id = id;
		this.parent = parent;
		this.origState = origState;
		this.currentState = currentState;
		this.type = type;
		this.path = path;
		override = false;			
	}
	
	public void setLoaded()
	{
		loaded = true;
	}
	
	public void setCurrentState(byte level)
	{
		this.currentState = level;
	}
	
	public void override(boolean override)
	{
		this.override = override;
	}
	
	public boolean override()
	{
		return override;
	}
	
	/**
	 * Renders the id (or NULL), the name, origState and currentState. Directories get a [DIR]
	 * prefix, plus a leading * when currentState is PATH or PATH_NOT_SEL.
	 */
	@Override
	public String toString()
	{
        String s = name;
        String id2 = (id == null) ? "NULL" : id.toString();

        if(type == NodeType.DIR)
        {
        	s = "[DIR] " + name;
        	
        	if(currentState == Flags.PATH || currentState == Flags.PATH_NOT_SEL)
        		s = "* " + s;
        }
        
        return id2 + ", " + s + " " + origState +  ", " + currentState;
	}
	
	public enum NodeType
	{
		FILE, DIR, ROOT_DIR;	
	}
}
