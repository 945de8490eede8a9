package com.oblelix.framework.channels.http.validation;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.List;

/**
 * Interface for entity representing element
 */
public interface ValidationConfig
    extends Serializable {
  /** XML name for this entity. */
  public static final String ZEUS_XML_NAME = "ValidationConfig";

  /** List of XML attribute names (of non-entity members). */
  public static final String[] ZEUS_ATTRIBUTES = {
  };

  /**
   * List of XML element names. The corresponding Java names depend on the
   * accessor. Note that there is no implication that the elements will in the
   * same order as this list.
   */
  public static final String[] ZEUS_ELEMENTS = {
      "ActionElement"
  };

  /**
   * Get the actionElement.
   * @return the actionElement.
   */
  public List getActionElementList();

  /**
   * Set the actionElement.
   * @param actionElement the actionElement.
   */
  public void setActionElementList(List actionElement);

  /**
   * Add a actionElement.
   * @param actionElement the actionElement.
   */
  public void addActionElement(ActionElement actionElement);

  /**
   * Remove a actionElement.
   * @param actionElement the actionElement.
   */
  public void removeActionElement(ActionElement actionElement);

  /**
   * Root of the validation file. It holds the ActionElement list that ValidConfigManager indexes
   * by action_id. The marshal overloads write the same XML to a file, a byte stream or a character
   * stream.
   */
  public void marshal(File file) throws IOException;
  public void marshal(OutputStream out) throws IOException;
  public void marshal(Writer out) throws IOException;

  /**
   * The doctype identifiers and output encoding apply to the marshalled XML.
   */
  public void setDocType(String name, String publicId, String systemId);
  public void setOutputEncoding(String encoding);
}
