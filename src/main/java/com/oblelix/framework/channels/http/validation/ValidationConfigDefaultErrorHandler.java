/*
 * SAX error handler that prints each problem to standard error, letting parsing go on after
 * warnings but rethrowing errors and fatal errors so the parse stops.
 */
package com.oblelix.framework.channels.http.validation;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * ZeusXML Error Handler that implements default parse error handling behaviour.
 */
class ValidationConfigDefaultErrorHandler implements ErrorHandler{

  public void warning(SAXParseException e) throws SAXException{
    System.err.println("Parsing Warning: "+e.getMessage());
  }

  /**
   * Rethrowing turns a recoverable validation error into a failed unmarshal.
   */
  public void error(SAXParseException e) throws SAXException{
    System.err.println("Parsing Error: "+e.getMessage());
    throw e;
  }

  public void fatalError(SAXParseException e) throws SAXException{
    System.err.println("Fatal Parsing Error: "+e.getMessage());
    throw e;
  }

}
