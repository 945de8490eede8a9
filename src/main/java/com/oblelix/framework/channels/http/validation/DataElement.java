package com.oblelix.framework.channels.http.validation;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;

/**
 * Interface for entity representing element
 */
public interface DataElement
    extends Serializable {
  /** XML name for this entity. */
  public static final String ZEUS_XML_NAME = "DataElement";

  /** List of XML attribute names (of non-entity members). */
  public static final String[] ZEUS_ATTRIBUTES = {
      "display_name",
      "name",
      "not_null",
      "is_array",
      "pattern",
      "required",
      "max_length"
  };

  /**
   * List of XML element names. The corresponding Java names depend on the
   * accessor. Note that there is no implication that the elements will in the
   * same order as this list.
   */
  public static final String[] ZEUS_ELEMENTS = {
  };

  /**
   * Get the display_name.
   * @return the display_name.
   */
  public String getDisplay_name();

  /**
   * Set the display_name.
   * @param display_name the display_name.
   */
  public void setDisplay_name(String display_name);

  /**
   * Get the name.
   * @return the name.
   */
  public String getName();

  /**
   * Set the name.
   * @param name the name.
   */
  public void setName(String name);

  /**
   * Get the not_null.
   * @return the not_null.
   */
  public String getNot_null();

  /**
   * Set the not_null.
   * @param not_null the not_null.
   */
  public void setNot_null(String not_null);

  /**
   * Get the is_array.
   * @return the is_array.
   */
  public String getIs_array();

  /**
   * Set the is_array.
   * @param is_array the is_array.
   */
  public void setIs_array(String is_array);

  /**
   * Get the pattern.
   * @return the pattern.
   */
  public String getPattern();

  /**
   * Set the pattern.
   * @param pattern the pattern.
   */
  public void setPattern(String pattern);

  /**
   * Get the required.
   * @return the required.
   */
  public String getRequired();

  /**
   * Set the required.
   * @param required the required.
   */
  public void setRequired(String required);

  /**
   * Get the max_length.
   * @return the max_length.
   */
  public String getMax_length();

  /**
   * Set the max_length.
   * @param max_length the max_length.
   */
  public void setMax_length(String max_length);

  /**
   * Every rule attribute (not_null, is_array, pattern, required, max_length) is held as a String,
   * so any number or flag parsing is left to the code that reads it. The marshal overloads write
   * the same element to a file, a byte stream or a character stream.
   */
  public void marshal(File file) throws IOException;
  public void marshal(OutputStream out) throws IOException;
  public void marshal(Writer out) throws IOException;

  /**
   * setDocType takes the DOCTYPE name with its public and system identifiers; setOutputEncoding
   * names the character encoding of the marshalled XML.
   */
  public void setDocType(String name, String publicId, String systemId);
  public void setOutputEncoding(String encoding);
}
