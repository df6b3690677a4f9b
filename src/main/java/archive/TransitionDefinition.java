/*
 * Holds one transition between two activity definitions, keeping its OID, its id and the ids of
 * its source and target activities, which are set only by the constructor and then just read.
 */
package archive;

public class TransitionDefinition {
	private String OID;
	private String fromActivityDefinitionId ;
	private String toActivityDefinitionId; 
	private String id ;
	public String getOID() { return OID;}
	public String getFromActivityDefinitionId() { return fromActivityDefinitionId;}	
	public String getToActivityDefinitionId() { return toActivityDefinitionId; } 
	public String getId() { return id ;}

	/**
	 * Arguments are stored as given with no null checks; the id comes second, before the from and
	 * to activity ids.
	 */
	public TransitionDefinition( String pOID, String pId, String pFromActivityDefinitionId, String pToActivityDefinitionId) {
		OID = pOID;
		id = pId; 
		fromActivityDefinitionId = pFromActivityDefinitionId;
		toActivityDefinitionId = pToActivityDefinitionId;
	}
}
