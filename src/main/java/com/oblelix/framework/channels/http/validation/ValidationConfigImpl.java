/*
 * Reads the validation file with a SAX parser into ActionElementImpl and DataElementImpl objects,
 * and writes the tree back as XML. unmarshal keeps the latest ActionElement opened and attaches
 * each following DataElement to it. The static resolver and error handler, if set, apply to every
 * later unmarshal call.
 */
package com.oblelix.framework.channels.http.validation;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The validation file: &lt;ValidationConfig&gt; holding ActionElement entries.
 */
public class ValidationConfigImpl extends ValidationElement implements ValidationConfig {
  /**
   * Static, so they are shared by all callers and threads; set them before unmarshal for them to
   * take effect.
   */
  private static EntityResolver entityResolver;
  private static ErrorHandler errorHandler;

  private List actionElementList = new LinkedList();

  public static void setEntityResolver(EntityResolver resolver) {
    entityResolver = resolver;
  }

  public static void setErrorHandler(ErrorHandler handler) {
    errorHandler = handler;
  }

  /**
   * Reads the file's ActionElement and DataElement entries; unknown elements are passed over.
   */
  public static ValidationConfig unmarshal(Reader reader, boolean validation) throws IOException {
    // Final so the anonymous handler can add to it as elements arrive.
    final ValidationConfigImpl config = new ValidationConfigImpl();
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Turns on DTD validation when asked; any error handler set above receives the parser's
      // error reports.
      factory.setValidating(validation);
      XMLReader xr = factory.newSAXParser().getXMLReader();
      if (entityResolver != null) xr.setEntityResolver(entityResolver);
      if (errorHandler != null) xr.setErrorHandler(errorHandler);
      xr.setContentHandler(new DefaultHandler() {
        // Not reset when an ActionElement closes, so a DataElement that follows one, even outside
        // it, joins it. A DataElement before any ActionElement is dropped.
        private ActionElement current;

        public void startElement(String uri, String localName, String qName, Attributes atts) {
          // Matching is on qName, so a prefixed element name does not match. Absent attributes
          // come back null.
          if (ActionElement.ZEUS_XML_NAME.equals(qName)) {
            current = new ActionElementImpl();
            current.setAction_id(atts.getValue("action_id"));
            config.addActionElement(current);
          } else if (DataElement.ZEUS_XML_NAME.equals(qName) && current != null) {
            DataElementImpl de = new DataElementImpl();
            de.setDisplay_name(atts.getValue("display_name"));
            de.setName(atts.getValue("name"));
            de.setNot_null(atts.getValue("not_null"));
            de.setIs_array(atts.getValue("is_array"));
            de.setPattern(atts.getValue("pattern"));
            de.setRequired(atts.getValue("required"));
            de.setMax_length(atts.getValue("max_length"));
            current.addDataElement(de);
          }
        }
      });
      xr.parse(new InputSource(reader));
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
    return config;
  }

  public List getActionElementList() { return actionElementList; }
  public void setActionElementList(List actionElement) { this.actionElementList = actionElement; }
  public void addActionElement(ActionElement actionElement) { actionElementList.add(actionElement); }
  public void removeActionElement(ActionElement actionElement) { actionElementList.remove(actionElement); }

  void write(Writer out) throws IOException {
    out.write("<" + ZEUS_XML_NAME + ">\n");
    for (Object ae : actionElementList) {
      ((ValidationElement) ae).write(out);
    }
    out.write("</" + ZEUS_XML_NAME + ">\n");
  }
}
