package com.oblelix.framework.channels.json.driver;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * A JSONStringer instance writes JSON text into a string and provides a
 * <code>toString</code> method to obtain it.
 */
public class JSONStringer extends JSONWriter {
	/**
	 * Make a fresh JSONStringer. It can be used to build one JSON text.
	 */
	public JSONStringer() {
		super(new StringWriter());
	}

	/**
	 * Return the JSON text. This method is used to obtain the product of the
	 * JSONStringer instance. It will return <code>null</code> if the
	 * construction of the JSON text is not complete.
	 * 
	 * @return The JSON text.
	 */
	public String toString() {
		// Mode 'd' marks a finished text; while an array or object is still open the result is
		// null.
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
