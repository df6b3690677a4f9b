package archive;

/**
 * The FormFieldAccess is used to record a form field access definition.
 * 
 */
public class FormFieldAccess {
	
	/** FormID **/
	private String formId ;
	
	/**
	 * The form ID to which this object belongs.
	 * @return The form ID to which this object belongs.
	 */
	public String getFormId(){
		return this.formId;
	}
	
	/**
	 * Set the form ID to which this object belongs.
	 * @param pNewValue The form ID to which this object belongs.
	 */
	public void setFormId(String pNewValue){
		this.formId = pNewValue;
	}
	

	/** fieldID **/
	private String fieldId ;
	
	/**
	 * The field ID of this object.
	 * @return The field ID of this object.
	 */
	public String getFieldId(){
		return this.fieldId;
	}
	
	/**
	 * Set the field ID of this object.
	 * @param pNewValue The field ID of this object.
	 */
	public void setFieldId(String pNewValue){
		this.fieldId = pNewValue;
	}
	
	
	/**
	 * The object OID of the Form' form field  container .<br>
	 * 
	 */
	private String containerOID ;

	/**
	 * Return the object OID of the container.
	 * 
	 * @return The object OID of the container.
	 */
	public String getContainerOID() {
		return containerOID;
	}

	/**
	 * The method can be used to set the object OID of the container.
	 * 
	 * @param pNewValue The object OID of the container.
	 */
	public void setContainerOID(String pNewValue) {
		this.containerOID = pNewValue;
	}
	
	
	/**
	 * The FormFieldAccessDefinition that this object belongs to.
	 */
	private FormFieldAccessDefinition container ;

	/**
	 * Return the FormFieldAccessDefinition that this object belongs to.
	 * @return The FormFieldAccessDefinition that this object belongs to.
	 */
	public FormFieldAccessDefinition getContainer() {
		return container;
	}

	/**
	 * The method can be used to set the FormFieldAccessDefinition that this object belongs to.
	 * 
	 * @param pNewValue The FormFieldAccessDefinition that this object belongs to; must not be null.
	 */
	public void setContainer(FormFieldAccessDefinition pNewValue) {
		
		if(pNewValue == null){
			throw new IllegalArgumentException("The attribute 'FormFieldAccessDefinition' cannot be null.");
		}
		
		this.container = pNewValue;
	}
	
	
	/**
	 * The accessType
	 */
	private FormFieldAccessType accessType ;
	
	/**
	 * return the form input data access mode
	 * @return the form input data access mode.
	 */
	public FormFieldAccessType getAccessType(){
		return this.accessType;
	}
	
	/**
	 * The method can be used to set that form input data access mode.
	 * @param pNewValue The form input data access mode
	 */
	public void setAccessType(FormFieldAccessType pNewValue){
		this.accessType = pNewValue;
	}
}
