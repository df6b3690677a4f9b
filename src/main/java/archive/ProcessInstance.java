/*
 * Holds one process instance's OID and the OID of its context row. It also keeps an archived flag,
 * which starts false and is set once the instance's rows have been copied.
 */
package archive;

public class ProcessInstance {
    public static final String PROCESS_INST_TABLE_NAME = "ProcessInstance";
    public static final String PROCESS_CONTEXT_TABLE_NAME = "ProcessContext";

    private String OID;
    private String contextOID;
    private boolean archived = false;

    public ProcessInstance(String pOID, String pContextOID) {
        this.OID = pOID;
        this.contextOID = pContextOID;
    }

    public String getOID() {
        return OID;
    }

    public String getContextOID() {
        return contextOID;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean pArchived) {
        this.archived = pArchived;
    }
}
