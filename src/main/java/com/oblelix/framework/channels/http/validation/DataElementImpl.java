/*
 * Holds one field's validation rules as raw attribute strings and writes them as a single empty
 * XML element. HttpChannel.validate later compares the flags to true, ignoring case, and parses
 * max_length as an int.
 */
package com.oblelix.framework.channels.http.validation;

import java.io.IOException;
import java.io.Writer;

/**
 * One request field's rules: &lt;DataElement name="" display_name="" required="" not_null=""
 * max_length="" pattern="" is_array=""/&gt;.
 */
public class DataElementImpl extends ValidationElement implements DataElement {
  private String display_name, name, not_null, is_array, pattern, required, max_length;

  public String getDisplay_name() { return display_name; }
  public void setDisplay_name(String display_name) { this.display_name = display_name; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getNot_null() { return not_null; }
  public void setNot_null(String not_null) { this.not_null = not_null; }
  public String getIs_array() { return is_array; }
  public void setIs_array(String is_array) { this.is_array = is_array; }
  public String getPattern() { return pattern; }
  public void setPattern(String pattern) { this.pattern = pattern; }
  public String getRequired() { return required; }
  public void setRequired(String required) { this.required = required; }
  public String getMax_length() { return max_length; }
  public void setMax_length(String max_length) { this.max_length = max_length; }

  void write(Writer out) throws IOException {
    out.write("<" + ZEUS_XML_NAME);
    // vals is paired with ZEUS_ATTRIBUTES by index, so both must list the attributes in the same
    // order. A null value leaves its attribute out.
    String[] vals = {display_name, name, not_null, is_array, pattern, required, max_length};
    for (int i = 0; i < ZEUS_ATTRIBUTES.length; i++) {
      attr(out, ZEUS_ATTRIBUTES[i], vals[i]);
    }
    // Always self-closed, since a field rule holds no children.
    out.write("/>\n");
  }
}
