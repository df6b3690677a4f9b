/*
 * Holds one ISO clause: its number, name, content, document-type OID, and an OID that is generated
 * on first read when none is set.
 */
package archive;

import tyrex.services.UUID;

public class ISOClause {
	private String OID;
	private String clauseName;
	private String clauseContent;
	private String clauseNo;
	private String isoDocTypeOID;

	public String getOID() {
		// A null or blank OID is replaced by a fresh UUID with its hyphens removed and stored, so
		// later calls return the same value.
		if(OID == null || "".equals(OID.trim()))
			OID = UUID.create().replaceAll("-", "");
		return OID;
	}

	public void setOID(String pOID) {
		OID = pOID;
	}

	public String getClauseName() {
		return clauseName;
	}

	public String getClauseContent() {
		return clauseContent;
	}

	public void setClauseContent(String pClauseContent) {
		this.clauseContent = pClauseContent;
	}

	public String getClauseNo() {
		return clauseNo;
	}

	public String getIsoDocTypeOID() {
		return isoDocTypeOID;
	}

	public ISOClause(String pClauseNo, String pClauseName,
			String pClauseContent, String pIsoDocTypeOID) {
		this.clauseNo = pClauseNo;
		this.clauseName = pClauseName;
		this.clauseContent = pClauseContent;
		isoDocTypeOID = pIsoDocTypeOID;
	}
}
