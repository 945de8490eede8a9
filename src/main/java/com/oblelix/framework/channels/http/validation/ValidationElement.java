package com.oblelix.framework.channels.http.validation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * What the three validation entities share: marshalling to a file, a byte stream or a character
 * stream, with an optional DOCTYPE and output encoding.
 */
abstract class ValidationElement {
  private String docTypeName, publicId, systemId;
  /**
   * The same encoding names the declaration and the writer, so the two always agree.
   */
  private String encoding = "UTF-8";

  /** Writes this entity, and the entities it holds, as XML. */
  abstract void write(Writer out) throws IOException;

  public void marshal(File file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      // The file stream is closed here even on failure.
      marshal(out);
    } finally {
      out.close();
    }
  }

  public void marshal(OutputStream out) throws IOException {
    Writer w = new OutputStreamWriter(out, encoding);
    marshal(w);
    // Flushed but not closed, so the caller's stream stays open.
    w.flush();
  }

  public void marshal(Writer out) throws IOException {
    out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
    if (docTypeName != null) {
      // PUBLIC is written when publicId is set, otherwise SYSTEM when systemId is set. ("C", null,
      // "v.dtd") gives <!DOCTYPE C SYSTEM "v.dtd">.
      out.write("<!DOCTYPE " + docTypeName
          + (publicId != null ? " PUBLIC \"" + publicId + "\" \"" + systemId + "\"" : systemId != null ? " SYSTEM \"" + systemId + "\"" : "")
          + ">\n");
    }
    write(out);
    out.flush();
  }

  public void setDocType(String name, String publicId, String systemId) {
    this.docTypeName = name;
    this.publicId = publicId;
    this.systemId = systemId;
  }

  public void setOutputEncoding(String encoding) {
    this.encoding = encoding;
  }

  /** Writes name="value" for a set attribute, with the value escaped. */
  static void attr(Writer out, String name, String value) throws IOException {
    if (value != null) {
      // A null value leaves the attribute out. & is escaped first, so the entities added after it
      // are not escaped twice.
      out.write(" " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"");
    }
  }
}
