/*
 * Holds one action's field rules in order and writes them back as XML, with the action element
 * wrapping each child's own output.
 */
package com.oblelix.framework.channels.http.validation;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

/**
 * The rules of one action: &lt;ActionElement action_id=""&gt; with its DataElement children.
 */
public class ActionElementImpl extends ValidationElement implements ActionElement {
  private String action_id;
  /**
   * Starts empty, so an action read without DataElement children has no rules.
   */
  private List dataElementList = new LinkedList();

  public List getDataElementList() { return dataElementList; }
  public void setDataElementList(List dataElement) { this.dataElementList = dataElement; }
  public void addDataElement(DataElement dataElement) { dataElementList.add(dataElement); }
  public void removeDataElement(DataElement dataElement) { dataElementList.remove(dataElement); }
  public String getAction_id() { return action_id; }
  public void setAction_id(String action_id) { this.action_id = action_id; }

  void write(Writer out) throws IOException {
    out.write("<" + ZEUS_XML_NAME);
    attr(out, "action_id", action_id);
    out.write(">\n");
    // Each entry is cast to ValidationElement, so anything else placed in the list fails here. A
    // null action_id leaves the attribute out.
    for (Object de : dataElementList) {
      ((ValidationElement) de).write(out);
    }
    out.write("</" + ZEUS_XML_NAME + ">\n");
  }
}
