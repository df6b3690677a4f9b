/*
 * Holds one document's OID, id and integer version together with its validity window; the
 * constructor sets every field, and only validTo can change afterwards.
 */
package archive;

import java.sql.Timestamp;

public class ISODoc {

	private String OID;

	private Timestamp validFrom;

	private Timestamp validTo;

	private String id;

	private int version;

	public String getOID() {
		return OID;
	}

	public Timestamp getValidFrom() {
		return validFrom;
	}

	public Timestamp getValidTo() {
		return validTo;
	}

	public void setValidTo(Timestamp pValidTo) {
		validTo = pValidTo;
	}

	public String getId() {
		return id;
	}

	public int getVersion() {
		return version;
	}

	public ISODoc(String pOID, String pId, Timestamp pValidFrom, Timestamp pValidTo, int pVersion) {
		OID = pOID;
		id = pId;
		validFrom = pValidFrom;
		validTo = pValidTo;
		version = pVersion;
	}
}
