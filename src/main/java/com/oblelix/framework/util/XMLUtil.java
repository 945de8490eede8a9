/*
 * Parses XML from a file path or a string into a DOM and returns the root element, with comment
 * nodes dropped, validation off and external general and parameter entities turned off. The other
 * static helpers read that DOM. getNextChildElement and getNextSiblingElement skip text and other
 * non-element nodes, so a caller can walk elements only: take the first child element, then take
 * the next sibling element until null. Further helpers read one or all attributes, the first text
 * or CDATA child, and a one-line name, type and value description of a node. Each parse builds a
 * fresh factory, and no state is kept between calls.
 */
package com.oblelix.framework.util;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 
 * xml解析器
 * 
 * <B>类描述 ：</B><BR>
 * 提供与XML解析相关的工具<BR>
 * 
 */
public class XMLUtil {
	/**
	 * 从xml文件中获取DocumentElement。当xml依存的信息使用DTD描述时，获取的Dom中依存的信息不完全。从
	 * 而使，当nextSibling和previousSibling方法在解析过程中遇到#text类型节点时会找不到正确的结果。
	 */
	public static Element getDocRootFromXmlFile(String xmlfile) throws Exception {
		// A new factory per call, so these feature settings apply only to this parse.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringComments(true);
		dbf.setValidating(false);
		// 禁止解析外部实体
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		// Missing files and malformed XML surface as exceptions thrown to the caller; nothing is
		// caught here.
		Document doc = builder.parse(new File(xmlfile));
		return doc.getDocumentElement();
	}

	/**
	 * 从xml字符串中获取DocumentElement。当xml依存的信息使用DTD描述时，获取的Dom中依存的信息不完全。
	 * 从而使，当nextSibling和previousSibling方法在解析过程中遇到#text类型节点时会找不到正确的结果。
	 */
	public static Element getDocRootFromXmlString(String xmlString) throws Exception {
		// The same factory setup as the file variant; a change to one should be made in both.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringComments(true);
		dbf.setValidating(false);
		// 禁止解析外部实体
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		// The text is parsed as characters, so an encoding declared in the XML prologue does not
		// apply to it.
		Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
		return doc.getDocumentElement();
	}

	
	/**
	 * Returns the first child that is an element, or null if there is none; for <a> <b/></a> the
	 * leading whitespace text node is skipped and b is returned.
	 */
	public static Node getNextChildElement(Node node){
		node = node.getFirstChild();
		while (node != null) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				node = node.getNextSibling();
				continue;
			} else
				break;
		}
		return node;
	}
	
	/**
	 * The same scan as getNextChildElement, but it starts at the node's next sibling, so it yields
	 * the following element or null at the end of the parent.
	 */
	public static Node getNextSiblingElement(Node node){
		node = node.getNextSibling();
		while (node != null) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				node = node.getNextSibling();
				continue;
			} else
				break;
		}
		return node;
	}
	public static String getNodeAttributeValue(Node node, String attName) {
		// The node must be an element, because the DOM returns null attributes for other node
		// types; an absent attribute gives null, not an empty string.
		NamedNodeMap attrs = node.getAttributes();
		Node attr = attrs.getNamedItem(attName);
		if (attr != null)
			return attr.getNodeValue();
		return null;
	}

	public static HashMap getNodeAttributes(Node node) {
		NamedNodeMap attrs = node.getAttributes();
		// Raw map from attribute name to value; a node without attributes yields an empty map.
		HashMap retHash = new HashMap();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			if (attr != null)
				retHash.put(attr.getNodeName(), attr.getNodeValue());
		}
		return retHash;
	}

	public static String getNodeTextValue(Node node) {
		// Returns only the first text or CDATA child and skips element children before it:
		// <a><b/>t</a> gives "t", but <a>\n<b/></a> gives the whitespace "\n", and null is
		// returned when no such child exists.
		node = node.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				return node.getNodeValue();
			}
			else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
				return node.getNodeValue();
			}
			else
				node = node.getNextSibling();
		}
		return null;
	}
	
	public static String printNode(Node node, boolean cascade){
        StringBuffer sb = new StringBuffer();
        // A null node yields null rather than an exception.
        if(node == null) return null;
        // Parts are joined without separators; an element b prints as "name=[b]type:
        // ELEMENT_NODEvalue:[null]", because elements have a null node value.
        sb.append("name=[").append(node.getNodeName()).append("]");
        switch (node.getNodeType()) {
        case Node.ATTRIBUTE_NODE:
        	sb.append("type: ATTRIBUTE_NODE");
            break;
        case Node.CDATA_SECTION_NODE:
        	sb.append("type: CDATA_SECTION_NODE");
            break;
        case Node.COMMENT_NODE:
        	sb.append("type: COMMENT_NODE");
            break;
        case Node.DOCUMENT_FRAGMENT_NODE:
        	sb.append("type: DOCUMENT_FRAGMENT_NODE");
            break;
        case Node.DOCUMENT_NODE:
        	sb.append("type: DOCUMENT_NODE");
            break;
        case Node.DOCUMENT_TYPE_NODE:
        	sb.append("type: DOCUMENT_TYPE_NODE");
            break;
        case Node.ELEMENT_NODE:
        	sb.append("type: ELEMENT_NODE");
            break;
        case Node.ENTITY_NODE:
        	sb.append("type: ENTITY_NODE");
            break;
        case Node.ENTITY_REFERENCE_NODE:
        	sb.append("type: ENTITY_REFERENCE_NODE");
            break;
        case Node.NOTATION_NODE:
        	sb.append("type: NOTATION_NODE");
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
        	sb.append("type: PROCESSING_INSTRUCTION_NODE");
            break;
        case Node.TEXT_NODE:
        	sb.append("type: TEXT_NODE");
            break;
        default:
        	// For codes outside the listed DOM node types, the numeric code is appended right
        	// after "OTHER".
        	sb.append("type: OTHER").append(node.getNodeType());
            break;
        }
    	sb.append("value:["+node.getNodeValue()+"]");
        return sb.toString();
    }
}
