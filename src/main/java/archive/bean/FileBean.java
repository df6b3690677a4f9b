/*
 * Holds the metadata of one archive file as string properties with getters and setters. The
 * constructor fills fileName, extensionType, docID and displayVersion by parsing a bare file name
 * and stores the full path as given; every other property starts null until a caller sets it.
 */
package archive.bean;

public class FileBean
{
  private String errorMessage = null;

  public String getErrorMessage()
  {
    return this.errorMessage;
  }

  public void setErrorMessage(String pNewValue)
  {
    this.errorMessage = pNewValue;
  }

  private String documentOID = null;

  public String getDocumentOID()
  {
    return this.documentOID;
  }

  public void setDocumentOID(String pNewValue)
  {
    this.documentOID = pNewValue;
  }

  private String ISOFileOID = null;

  public String getISOFileOID()
  {
    return this.ISOFileOID;
  }

  public void setISOFileOID(String pNewValue)
  {
    this.ISOFileOID = pNewValue;
  }

  private String docID = null;

  public String getDocID()
  {
    return this.docID;
  }

  public void setDocID(String pNewValue)
  {
    this.docID = pNewValue;
  }

  private String fileName = null;

  public String getFileName()
  {
    return this.fileName;
  }

  public void setFileName(String pNewValue)
  {
    this.fileName = pNewValue;
  }

  private String NoCmDocumentOID = null;

  public String getNoCmDocumentOID()
  {
    return this.NoCmDocumentOID;
  }

  public void setNoCmDocumentOID(String pNewValue)
  {
    this.NoCmDocumentOID = pNewValue;
  }

  private String version = null;

  public String getVersion()
  {
    return this.version;
  }

  public void setVersion(String pNewValue)
  {
    this.version = pNewValue;
  }

  private String displayVersion = null;

  public String getDisplayVersion()
  {
    return this.displayVersion;
  }

  public void setDisplayVersion(String pNewValue)
  {
    this.displayVersion = pNewValue;
  }

  private String fromFullFileName = null;

  public String getFromFullFileName()
  {
    return this.fromFullFileName;
  }

  public void setFromFullFileName(String pNewValue)
  {
    this.fromFullFileName = pNewValue;
  }

  private String physicalName = null;

  public String getPhysicalName()
  {
    return this.physicalName;
  }

  public void setPhysicalName(String pNewValue)
  {
    this.physicalName = pNewValue;
  }

  private String extensionType = null;

  public String getExtensionType()
  {
    return this.extensionType;
  }

  public void setExtensionType(String pNewValue)
  {
    this.extensionType = pNewValue;
  }

  /**
   * pFullName must be non-null because it is parsed directly; pFullPathFileName is only stored,
   * never parsed.
   */
  public FileBean(String pFullName, String pFullPathFileName)
  {
    this.fromFullFileName = pFullPathFileName;
    // Splitting at the last dot keeps inner dots in the name: "a.b^^2.pdf" gives fileName "a.b^^2"
    // and extension "pdf". With no dot, the whole name is kept and the extension is empty, and
    // ".cfg" gives an empty fileName.
    int tExtensionBegin = pFullName.lastIndexOf(".");
    this.fileName = tExtensionBegin < 0 ? pFullName : pFullName.substring(0, tExtensionBegin);
    this.extensionType = tExtensionBegin < 0 ? "" : pFullName.substring(tExtensionBegin + 1);

    // String.split takes a regex in which "^" is an anchor, so the "^^" separator is turned into
    // the single character U+FE3F and the split below matches that one literal character.
    String tTemp = StringHelper.getInstance().replaceAll(this.fileName, "^^", "\ufe3f");

    System.out.println(new StringBuilder().append("tTemp: ").append(tTemp).toString());
    // For "DOC1^^3", docID is "DOC1" and displayVersion is "3". A name without the separator, or
    // ending in it such as "DOC1^^", leaves displayVersion null because split drops trailing empty
    // pieces, and any pieces after the second are ignored.
    String[] tDocInfo = tTemp.split("\ufe3f");
    this.docID = tDocInfo[0];
    this.displayVersion = tDocInfo.length > 1 ? tDocInfo[1] : null;
  }
}
