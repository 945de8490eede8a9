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
public interface ActionElement
    extends Serializable {
  /** XML name for this entity. */
  public static final String ZEUS_XML_NAME = "ActionElement";

  /** List of XML attribute names (of non-entity members). */
  public static final String[] ZEUS_ATTRIBUTES = {
      "action_id"
  };

  /**
   * List of XML element names. The corresponding Java names depend on the
   * accessor. Note that there is no implication that the elements will in the
   * same order as this list.
   */
  public static final String[] ZEUS_ELEMENTS = {
      "DataElement"
  };

  /**
   * Get the dataElement.
   * @return the dataElement.
   */
  public List getDataElementList();

  /**
   * Set the dataElement.
   * @param dataElement the dataElement.
   */
  public void setDataElementList(List dataElement);

  /**
   * Add a dataElement.
   * @param dataElement the dataElement.
   */
  public void addDataElement(DataElement dataElement);

  /**
   * Remove a dataElement.
   * @param dataElement the dataElement.
   */
  public void removeDataElement(DataElement dataElement);

  /**
   * Get the action_id.
   * @return the action_id.
   */
  public String getAction_id();

  /**
   * Set the action_id.
   * @param action_id the action_id.
   */
  public void setAction_id(String action_id);

  /**
   * Each action element is keyed by action_id, which ValidConfigManager uses as its map key, and
   * holds the DataElement rules for that action. The marshal overloads write the same XML to a
   * file, a byte stream or a character stream.
   */
  public void marshal(File file) throws IOException;
  public void marshal(OutputStream out) throws IOException;
  public void marshal(Writer out) throws IOException;

  public void setDocType(String name, String publicId, String systemId);
  public void setOutputEncoding(String encoding);
}
