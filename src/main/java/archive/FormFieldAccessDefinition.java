/*
 * Reads and edits an XML access-control string. The root holds one element per form, named by the
 * form id. Each form element holds one element per field, named by the field id, with the access
 * type as its text. trans() finds forms that have a field whose name contains oldName but no
 * Attachment field. It adds an Attachment field with that field's access type to each such form.
 * Each addition reparses the string, changes the tree and stores it back with newlines removed.
 */
package archive;

import com.dsc.nana.util.Dom4jUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

public class FormFieldAccessDefinition {
  private String  oldName  = null;
  private String  OID = null;
  private String  formFieldAccessControl;

  /**
   * Set to true by trans() only when at least one Attachment field is added; nothing shown resets
   * it.
   */
  public boolean isChanged = false;

  public FormFieldAccessDefinition(String pOldName, String pOID, String pFormFieldAccessControl) {
    oldName = pOldName;
    OID = pOID;
    formFieldAccessControl  = pFormFieldAccessControl;
  }

  /**
   * Trans FormFieldAccessControl
   * @throws Exception
   */
  public void trans() throws Exception {
      // The map is keyed by form id, so at most one Attachment field is added per form.
      Map tAddItems    =   getAttachmentFieldAccessItems();
      if(tAddItems.size()>0) {
        isChanged = true;
        Iterator tIterItem    =   tAddItems.keySet().iterator();
        String tKey           =   null;
        FormFieldAccess   tFormFieldAccess  =   null;
        while (tIterItem.hasNext()) {
          tKey            = (String)tIterItem.next();
          tFormFieldAccess    =   (FormFieldAccess)tAddItems.get(tKey);
          // Each call reparses and rewrites formFieldAccessControl, so later calls in this loop
          // see the earlier additions.
          addFormFieldAccessItem(tFormFieldAccess);
        }
        System.out.println("OID:" + OID + ", add (" + tAddItems.size() + ") element.");
      }
  }
  /**
   * Convert the argument 'pFieldAccessXml' string data as Dom4j document.
   *
   * @param pFieldAccessXml String -- The XML format string data which defined field
   *                                  access control for form(s).
   * @return Document -- DOM4J document that is constructed by the XML format
   *                     string data.
   */
  private Document convertFieldAccessAsDom4j(String pFieldAccessXml) throws Exception {
    // The public callers check for a null or empty string before calling this. They return an
    // empty result or start from an empty root instead.
    if ((pFieldAccessXml == null) || "".equals(pFieldAccessXml))
      throw new IllegalArgumentException("The argument 'pFieldAccessXml' " +
        "cannot be null or empty string.");

    Document tXmlDocument = null;

    try {
      tXmlDocument = Dom4jUtil.buildXmlDoc(pFieldAccessXml);
    }
    catch(Exception ex) {
      System.out.println("Fail to create Xml Document. pFieldAccessXml = " +
        pFieldAccessXml);
      // The input is logged and the same exception is rethrown, so callers see the parse failure
      // unchanged.
      throw ex;
    }

    return tXmlDocument;
  }

  /**
   * Get Form field access control. If there is none, the return set is
   * empty set.
   *
   * @return Set -- The set of form/field/access type. The element of set is
   *              FormFieldAccess object.
   */
  public Set getFormFieldAccessItems() throws Exception {
    Set tRtnValue = new HashSet();

    String tXmlData = getFormFieldAccessControl();
    if (tXmlData ==null || "".equals(tXmlData)) {
      return tRtnValue;
    }
    Document tDocument = convertFieldAccessAsDom4j(tXmlData);
    Element tRootElement = tDocument.getRootElement();
    // Only direct children of the root are read as forms, and only their direct children are read
    // as fields; deeper elements are ignored.
    List tFormNodes = tRootElement.elements(); 
    for (int i = 0; i <tFormNodes.size(); i++) {
      Element tFormNode = (Element) tFormNodes.get(i);
      String tFormId = tFormNode.getName();
      List tElementNodes = tFormNode.elements();
      for (int j = 0; j < tElementNodes.size(); j++) {
        Element tElementNode = (Element) tElementNodes.get(j);
        String tElementId = tElementNode.getName();
        String tAccessType = tElementNode.getText();
        FormFieldAccess tFormFieldAccess = new FormFieldAccess();
        tFormFieldAccess.setFormId(tFormId);
        tFormFieldAccess.setFieldId(tElementId);
        // The element text goes to FormFieldAccessType.valueOf exactly as read, without trimming.
        tFormFieldAccess.setAccessType(FormFieldAccessType.valueOf(tAccessType));
        tRtnValue.add(tFormFieldAccess);
      }
    }
    return tRtnValue;
  }

  public String getFormFieldAccessControl() {
    return formFieldAccessControl;
  }

  /**
   * Items are added one at a time to the existing XML rather than replacing it. A null or empty
   * set leaves the string untouched.
   */
  public void setFormFieldAccessItems(Set pNewValue) throws Exception{
    if (pNewValue !=null && !pNewValue.isEmpty()) {
      Iterator tIterFieldAccess = pNewValue.iterator();
      while (tIterFieldAccess.hasNext()) {
        FormFieldAccess tFormFieldAccess = (FormFieldAccess) tIterFieldAccess.next();
        addFormFieldAccessItem(tFormFieldAccess);
      }
    }
  }

  public void setFormFieldAccessControl(String pNewValue) {
    if (pNewValue == null) {
      formFieldAccessControl  = pNewValue;
    }
    else{
      // Newlines are stripped, so the pretty-printed XML from addFormFieldAccessItem is stored on
      // one line; null stays null.
      formFieldAccessControl = pNewValue.replaceAll("\n","");
    }
  }
  
  public void addFormFieldAccessItem(FormFieldAccess pMember) throws Exception {
    String tXmlData = getFormFieldAccessControl();
    if (tXmlData ==null || "".equals(tXmlData)) {
      // A missing or empty string starts from an empty root element, so the first item can still
      // be added.
      tXmlData = "<FormFieldAccessControl></FormFieldAccessControl>";
    }
    Document tDocument = convertFieldAccessAsDom4j(tXmlData);
    Element tRootElement = tDocument.getRootElement();
    // Only the first form element with this name is used; if there is none, a new one is appended
    // to the root.
    List tFormNodes = tRootElement.elements(pMember.getFormId()); 
    Element tFormNode = null;
    if (!tFormNodes.isEmpty())  tFormNode = (Element) tFormNodes.get(0);
    else { // add
      tFormNode = new DefaultElement(pMember.getFormId());
      tRootElement.add(tFormNode);
    }
    // A new field element is always appended, even when the form already has a field of that name,
    // so repeated calls create duplicates.
    Element tElementNode = new DefaultElement(pMember.getFieldId()); 
    tElementNode.addText(pMember.getAccessType().getValue());
    tFormNode.add(tElementNode);
    try {
      tXmlData = Dom4jUtil.toPrettyXml(tDocument);
      setFormFieldAccessControl(tXmlData);
    } catch (IOException ex) {
      System.out.println("line 128: " + ex.getMessage());
      // Serialization failure is rethrown unchecked, and the stored string keeps its value from
      // before the call.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Gets the attachment field access item for each form that has a field
   * whose id contains the old name and has no Attachment field yet.
   *
   * @return Map -- The Map from form id to the FormFieldAccess of its
   *                Attachment field.
   */
  public Map getAttachmentFieldAccessItems() throws Exception {
    Map tRtnValue		  = new HashMap();
    String tXmlData     = getFormFieldAccessControl();
    if (tXmlData ==null || "".equals(tXmlData)) {
      return tRtnValue;
    }
  	Document tDocument  = convertFieldAccessAsDom4j(tXmlData);
	Element tRootElement  = tDocument.getRootElement();
	List tFormNodes = tRootElement.elements(); 
	for (int i = 0; i <tFormNodes.size(); i++) {
	  Element tFormNode = (Element) tFormNodes.get(i);
	  String tFormId = tFormNode.getName();
      List tElementNodes = tFormNode.elements();
      for (int j = 0; j < tElementNodes.size(); j++) {
        Element tElementNode = (Element) tElementNodes.get(j);
        String tElementId = tElementNode.getName();
        // With oldName "Doc", a form F1 with fields DocA (text x) then DocB (text y) maps to an
        // Attachment item of type y, because the last match overwrites. A null oldName makes
        // indexOf throw NullPointerException.
        if(!"Attachment".equals(tElementId) && tElementId.indexOf(oldName) >= 0){
          String tAccessType = tElementNode.getText();
          FormFieldAccess tFormFieldAccess = new FormFieldAccess();
          tFormFieldAccess.setFormId(tFormId);
          tFormFieldAccess.setFieldId("Attachment");
          tFormFieldAccess.setAccessType(FormFieldAccessType.valueOf(tAccessType));
          tRtnValue.put(tFormId,tFormFieldAccess);
        } else if("Attachment".equals(tElementId)) {
          tRtnValue.remove(tFormId);
          break;
        }
      }
    }
	return tRtnValue;	
  }
}
