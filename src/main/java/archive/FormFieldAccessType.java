package archive;

import java.io.Serializable;
import java.util.HashMap;

public class FormFieldAccessType implements Serializable{
  
  /**
   * Type : INVISIBLE. 
   */
  public static final String INVISIBLE_TYPE   = "INVISIBLE";

  /**
   * Type : ENABLED. 
   */
  public static final String ENABLED_TYPE   = "ENABLED";

  /**
   * Type : INVISIBLE. 
   */
  public static final FormFieldAccessType INVISIBLE = new FormFieldAccessType(INVISIBLE_TYPE);
  
  /**
   * Type : VISIBLE (ENABLED). 
   */
  public static final FormFieldAccessType ENABLED = new FormFieldAccessType(ENABLED_TYPE);

  /**
   * All types of this class. 
   */
  private static HashMap enumMap = null;
  
  /**
   * The actual type value.
   */
  private String value = null;

  /**
   * Static initializer to initialize all enum types.
   */
  static {
    enumMap = new HashMap();
    enumMap.put(INVISIBLE_TYPE, INVISIBLE);
    enumMap.put(ENABLED_TYPE, ENABLED);
  }
  
  /**
   * Get the value of this object.
   *
   * @return String - The value of this object.
   */
  public String getValue() {
    return this.value;
  }
  
  /**
   * Parse the String string to be the type object.
   *
   * @return FormFieldAccessType Type of this object.
   */
  public static FormFieldAccessType valueOf(String pValue) {
    String tKey = pValue;
	FormFieldAccessType tType = (FormFieldAccessType)enumMap.get(tKey);
    return tType;
  }
  
  /**
   * The private constructor.
   *
   * @param pValue The actual type value.
   */
  private FormFieldAccessType(String pValue) {
    this.value = pValue;
  }

  /** 
   * Convert the object to the String. 
   */
  public String toString() {
    return this.value;
  }
  
  /** 
   * Override the equals method to compare the object. 
   */
  public boolean equals(Object pObject) {
    if (pObject instanceof FormFieldAccessType) {
      if (this.getValue().equals(((FormFieldAccessType)pObject).getValue())) {
        return true;
      }
    }
    
    return false;
  }
}
