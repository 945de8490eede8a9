package com.oblelix.framework.channels.http.validation;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;

/**
 * Unmarshals ZeusXML files into a ValidationConfigImpl object tree.
 * It also supports a setting for configuring a sax org.xml.sax.EntityResolver
 * to resolve servingPublicID's that you may have, when specifying your own
 * DTD files, as well as a setting for seeting the org.xml.sax.ErrorHandler
 * that will be registered with the org.xml.sax.XMLReader.
 */
public class ValidationConfigUnmarshaller {

    /**
     * Static and shared by every unmarshal call in the JVM; once set, they apply to all later
     * parses.
     */
    private static EntityResolver entityResolver;
    private static ErrorHandler errorHandler;

    /**
     * set the org.xml.sax EntityResolver that will be used to resolve the
     * servingPublicID of any DTD's that are specified in your Zeus XML objects.
     * @param entityResolver The org.xml.sax.EntityResolver for doc resolution.
     * @see org.xml.sax.EntityResolver
     */
    public static void setEntityResolver(EntityResolver entityResolver){
      ValidationConfigUnmarshaller.entityResolver = entityResolver;
    }

    /**
     * set the org.xml.sax <code>ErrorHandler</code>.
     * @param errorHandler The org.xml.sax.ErrorHandler.
     * @see org.xml.sax.ErrorHandler
     */
    public static void setErrorHandler(ErrorHandler errorHandler){
      ValidationConfigUnmarshaller.errorHandler = errorHandler;
    }

    /**
     * Unmarshal data into an instance of the type specified in the argument.
     * This unmarshaller will read properties from the System Property named
     * "org.enhydra.zeus.validation" in order to determine it's validation
     * behaviour.  If this System Property is not to "true", then no validation
     * is done while parsing.
     * @param file File from which to read the XML data.
     */
    public static ValidationConfig unmarshal(File file) throws IOException {
      // FileReader decodes with the platform default charset, not with the encoding declared in
      // the XML.
      return unmarshal(new FileReader(file));
    }
    
    /**
     * Unmarshal data into an instance of the type specified in the argument.
     * @param file File from which to read the XML data.
     * @param validation If <code>true</code>, then the parser will do validation
     * while parsing.  Otherwise if <code>false</code> no validation is done
     * while parsing.
     */
    public static ValidationConfig unmarshal(File file, boolean validation) throws IOException {
      return unmarshal(new FileReader(file),validation);
    }

    /**
     * Unmarshal data into an instance of the type specified in the argument.
     * This unmarshaller will read properties from the System Property named
     * "org.enhydra.zeus.validation" in order to determine it's validation
     * behaviour.  If this System Property is not to "true", then no validation
     * is done while parsing.
     * @param in InputStream from which to read the XML data.
     */
    public static ValidationConfig unmarshal(InputStream in) throws IOException {
      // InputStreamReader without a charset also uses the platform default.
      return unmarshal(new InputStreamReader(in));
    }
    
    /**
     * Unmarshal data into an instance of the type specified in the argument.
     * @param in InputStream from which to read the XML data.
     * @param validation If <code>true</code>, then the parser will do validation
     * while parsing.  Otherwise if <code>false</code> no validation is done
     * while parsing.
     */
    public static ValidationConfig unmarshal(InputStream in, boolean validation) throws IOException {
      return unmarshal(new InputStreamReader(in), validation);
    }

    /**
     * Unmarshal data into an instance of the type specified in the argument.
     * This unmarshaller will read properties from the System Property named
     * "org.enhydra.zeus.validation" in order to determine it's validation
     * behaviour.  If this System Property is not to "true", then no validation
     * is done while parsing.
     * @param reader Reader from which to read the XML data.
     */
    public static ValidationConfig unmarshal(Reader reader) throws IOException {
      // Only "true", in any letter case, turns validation on; "TRUE" enables it, while "yes" or a
      // missing property means no validation.
      String s = System.getProperty("org.enhydra.zeus.validation", "false");
      boolean validation = false;
      if(s.equalsIgnoreCase("true")){
        validation = true;
      }
      return unmarshal(reader,validation);
    }
    
    /**
     * Unmarshal data into an instance of the type specified in the argument.
     * @param reader Reader from which to read the XML data.
     * @param validation If <code>true</code>, then the parser will do validation
     * while parsing.  Otherwise if <code>false</code> no validation is done
     * while parsing.
     */
    public static ValidationConfig unmarshal(Reader reader, boolean validation) throws IOException {
      // These settings are copied into ValidationConfigImpl's static settings before every parse;
      // a null setting leaves whatever that class already holds.
      if(entityResolver != null){
        ValidationConfigImpl.setEntityResolver(entityResolver);
      }
      // A handler set by the caller always wins. Otherwise the default handler is installed only
      // when validating, so validation errors abort the parse.
      if(errorHandler != null){
        ValidationConfigImpl.setErrorHandler(errorHandler);
      }else if(validation){
        ValidationConfigImpl.setErrorHandler(new ValidationConfigDefaultErrorHandler());
      }
      return ValidationConfigImpl.unmarshal(reader,validation);
    }

}
