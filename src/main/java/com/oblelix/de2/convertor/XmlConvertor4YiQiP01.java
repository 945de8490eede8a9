/*
 * Converts a DEMessage to and from UTF-8 XML text with a msg root holding meta, head and body
 * sections. Writing builds the text by string concatenation: convertMeta, convertHead and
 * convertBody append in that order, and convertBody recurses through convertVO, which reads each
 * VO by calling its public getters. Reading parses the bytes into a DOM and sends each section to
 * parseMeta, parseHead or parseBody, which fill the message through setters found by name. Each
 * head and VO field carries a type attribute, so the reader knows which parser and setter
 * parameter type to use. Both directions wrap any failure in a DEException under the same message
 * key.
 */
package com.oblelix.de2.convertor;

import com.oblelix.de2.DEException;
import com.oblelix.de2.DEMessage;
import com.oblelix.de2.vo.VO;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no fields; the two convert overloads are the only entry points, and every helper is static
 * and passes the shared StringBuilder or DOM element along.
 */
public class XmlConvertor4YiQiP01 implements DEMessageConvertor {
    
    /**
     * 将DE Messag对象转换成二进制流
     */
    public byte[] convert(DEMessage msg) throws DEException {
        // Throwable is caught, not just Exception, so errors raised through reflection also reach
        // the caller as a DEException.
        try {
            StringBuilder sbd = new StringBuilder();
            sbd.append("<msg ver=\"1.0\">\n");
            convertMeta(sbd, "\t", msg);
            convertHead(sbd, "\t", msg);
            convertBody(sbd, "\t", msg);
            sbd.append("</msg>\n");
            
            // No XML declaration is written, and a parser reads such a document as UTF-8, which is
            // why the bytes are produced in that encoding.
            return sbd.toString().getBytes("UTF-8");
        } catch (Throwable t) {
            throw new DEException("frm.msg.DEException.DEMessageConvertorError", t);
        }
    }
    
    /**
     * Always writes all six meta fields in the same order, even when their values are null.
     */
    private static void convertMeta(StringBuilder sbd, String prefix, DEMessage msg) throws Exception {
        sbd.append(prefix + "<meta>\n");
        // MsgId and Priority are numeric and written unescaped; the other meta values go through
        // escape. A null one is written as an empty val, which parseMeta skips.
        sbd.append(prefix + "\t<field name=\"MsgId\" val=\"" + (msg.getMsgId() == null ? "" : msg.getMsgId()) + "\"/>\n");
        sbd.append(prefix + "\t<field name=\"Priority\" val=\"" + (msg.getPriority() == null ? "" : msg.getPriority()) + "\"/>\n");
        sbd.append(prefix + "\t<field name=\"AppName\" val=\"" + escape(msg.getAppName()) + "\"/>\n");
        sbd.append(prefix + "\t<field name=\"BizType\" val=\"" + escape(msg.getBizType()) + "\"/>\n");
        sbd.append(prefix + "\t<field name=\"Source\" val=\"" + escape(msg.getSource()) + "\"/>\n");
        sbd.append(prefix + "\t<field name=\"Destination\" val=\"" + escape(msg.getDestination()) + "\"/>\n");
        sbd.append(prefix + "</meta>\n");
    }
    
    private static void convertHead(StringBuilder sbd, String prefix, DEMessage msg) throws Exception {
        // A null head map and an empty one both give a self-closing head, which parseHead reads as
        // having no fields.
        if (msg.getHeads() == null || msg.getHeads().size() == 0) {
            sbd.append(prefix + "<head/>\n");
        } else {
            Serializable val = null;
            sbd.append(prefix + "<head>\n");
            // Fields are written in the map's key order; parseHead puts them back in document
            // order.
            for (String key : msg.getHeads().keySet()) {
                val = msg.getHeads().get(key);
                
                sbd.append(prefix + "\t<field name=\"" + escape(key) + "\" ");
                // instanceof is false for null, so a null head value always lands in the final
                // string branch and is written as val=""; parseHead reads that back as an empty
                // string, not null.
                if (val instanceof Integer) {
                    sbd.append("type=\"int\" ");
                    sbd.append("val=\"" + (val == null ? "" : val.toString()) + "\"/>\n");
                } else if (val instanceof Long) {
                    sbd.append("type=\"long\" ");
                    sbd.append("val=\"" + (val == null ? "" : val.toString()) + "\"/>\n");
                } else if (val instanceof Float) {
                    sbd.append("type=\"float\" ");
                    sbd.append("val=\"" + (val == null ? "" : val.toString()) + "\"/>\n");
                } else if (val instanceof Double) {
                    sbd.append("type=\"double\" ");
                    sbd.append("val=\"" + (val == null ? "" : val.toString()) + "\"/>\n");
                } else if (val instanceof Date) {
                    sbd.append("type=\"date\" ");
                    // Milliseconds are not written, so a date read back is cut to the second, e.g.
                    // 12:00:00.750 returns as 12:00:00.000.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sbd.append("val=\"" + (val == null ? "" : sdf.format(val)) + "\"/>\n");
                } else {
                    sbd.append("type=\"string\" ");
                    sbd.append("val=\"" + (val == null ? "" : escape(val.toString())) + "\"/>\n");
                }
            }
            sbd.append(prefix + "</head>\n");
        }
    }
    
    private static void convertBody(StringBuilder sbd, String prefix, DEMessage msg) throws Exception {
        // Null and empty content both produce a self-closing body.
        if (msg.getContent() == null || msg.getContent().size() == 0) {
            sbd.append(prefix + "<body/>\n");
        } else {
            sbd.append(prefix + "<body>\n");
            for (VO vo : msg.getContent()) {
                convertVO(sbd, prefix + "\t", vo);
            }
            sbd.append(prefix + "</body>\n");
        }
    }
    
    private static void convertVO(StringBuilder sbd, String prefix, VO vo) throws Exception {
        // Both the simple and the full class name are written; parseVO uses class first and falls
        // back to name only when class is blank.
        sbd.append(prefix + "<vo name=\"" + vo.getClass().getSimpleName() + "\" class=\""
                + vo.getClass().getName() + "\">\n");
        
        // getMethods returns public methods, inherited ones included, in no set order, so the
        // order of fields in the output can vary between runs.
        Method[] methods = vo.getClass().getMethods();
        Class retType = null;
        Object val = null;
        Object[] params = new Object[0];
        String name = null;
        for (Method m : methods) {
            // getClass is skipped because its Class return type would reach the unsupported
            // branch; methods that start with neither get nor set, such as toString, are ignored
            // by the next test.
            if (m.getName().startsWith("set") || m.getName().equals("getClass")) {
                continue;
            }
            if (m.getName().startsWith("get")) {
                // The field name is the getter's suffix unchanged, e.g. getUserName gives
                // UserName, which parseVO turns back into setUserName.
                name = m.getName().substring(3);
                retType = m.getReturnType();
                val = m.invoke(vo, params);
                
                if (retType.equals(Integer.class) || retType.equals(int.class)) {
                    sbd.append(prefix + "\t<field name=\"" + name + "\" type=\"int\" "
                            + "val=\"" + (val == null ? "" : val.toString()) + "\"/>\n");
                } else if (retType.equals(Long.class) || retType.equals(long.class)) {
                    sbd.append(prefix + "\t<field name=\"" + name + "\" type=\"long\" "
                            + "val=\"" + (val == null ? "" : val.toString()) + "\"/>\n");
                } else if (retType.equals(Float.class) || retType.equals(float.class)) {
                    sbd.append(prefix + "\t<field name=\"" + name + "\" type=\"float\" "
                            + "val=\"" + (val == null ? "" : val.toString()) + "\"/>\n");
                } else if (retType.equals(Double.class) || retType.equals(double.class)) {
                    sbd.append(prefix + "\t<field name=\"" + name + "\" type=\"double\" "
                            + "val=\"" + (val == null ? "" : val.toString()) + "\"/>\n");
                } else if (retType.equals(String.class)) {
                    sbd.append(prefix + "\t<field name=\"" + name + "\" type=\"string\" "
                            + "val=\"" + (val == null ? "" : escape(val.toString())) + "\"/>\n");
                } else if (retType.equals(Date.class)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sbd.append(prefix + "\t<field name=\"" + name + "\" type=\"date\" "
                            + "val=\"" + (val == null ? "" : sdf.format((Date) val)) + "\"/>\n");
                } else if (retType.equals(LinkedList.class)) {
                    // A null list and an empty one both give a self-closing field; parseVO
                    // rebuilds either as an empty LinkedList, so a null list returns as empty.
                    if (val == null || ((LinkedList) val).size() <= 0) {
                        sbd.append(prefix + "\t<field name=\"" + name + "\" type=\"list\"/>\n");
                    } else {
                        sbd.append(prefix + "\t<field name=\"" + name + "\" type=\"list\">\n");
                        // Each element is cast to VO and written two tabs deeper, as a nested vo
                        // element inside the field.
                        for (Object obj : (LinkedList) val) {
                            convertVO(sbd, prefix + "\t\t", (VO) obj);
                        }
                        sbd.append(prefix + "\t</field>\n");
                    }
                } else {
                    // Any other return type, such as boolean or a single nested VO, stops the
                    // whole conversion; convert wraps this in DEException.
                    throw new Exception("not support! Name=" + name + " retType=" + retType + " val=" + val);
                }
            }
        }
        sbd.append(prefix + "</vo>\n");
    }
    
    /**
     * Replaces the five XML special characters with entities so the value cannot end the
     * surrounding double-quoted attribute or open a tag.
     */
    private static String escape(String tmp) {
        // Null and empty strings are both returned as an empty string.
        if (tmp == null || tmp.length() == 0) {
            return "";
        }
        StringBuilder sbd = new StringBuilder();
        for (int i = 0; i < tmp.length(); i++) {
            if (tmp.charAt(i) == '&') {
                sbd.append("&amp;");
            } else if (tmp.charAt(i) == '\'') {
                sbd.append("&apos;");
            } else if (tmp.charAt(i) == '\"') {
                sbd.append("&quot;");
            } else if (tmp.charAt(i) == '>') {
                sbd.append("&gt;");
            } else if (tmp.charAt(i) == '<') {
                sbd.append("&lt;");
            } else if (tmp.charAt(i) == '\n' || tmp.charAt(i) == '\r' || tmp.charAt(i) == '\t') {
                // An attribute value keeps line breaks and tabs only as character references;
                // written as they are, the parser reads them back as spaces.
                sbd.append("&#").append((int) tmp.charAt(i)).append(';');
            } else {
                sbd.append(tmp.charAt(i));
            }
        }
        return sbd.toString();
    }
    
    /**
     * 将二进制流转换成DE Messag对象
     */
    public DEMessage convert(byte[] msgBinary) throws DEException {
        DEMessage deMsg = new DEMessage();
        
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations so no external entities are resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The parser detects the encoding from the bytes, so input from the other convert,
            // which has no declaration, is read as UTF-8.
            Document doc = builder.parse(new ByteArrayInputStream(msgBinary));
            Element root = doc.getDocumentElement();
            NodeList nl = root.getChildNodes();
            // Only direct element children of the root are used: whitespace text is skipped,
            // unknown element names are ignored, and the root's own name is not checked.
            for (int i = 0; i < nl.getLength(); i++) {
                if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    if ("meta".equals(nl.item(i).getNodeName())) {
                        parseMeta(deMsg, (Element) nl.item(i));
                    } else if ("head".equals(nl.item(i).getNodeName())) {
                        parseHead(deMsg, (Element) nl.item(i));
                    } else if ("body".equals(nl.item(i).getNodeName())) {
                        parseBody(deMsg, (Element) nl.item(i));
                    }
                }
            }
            
            return deMsg;
        } catch (Exception e) {
            throw new DEException("frm.msg.DEException.DEMessageConvertorError", e);
        }
    }
    
    private static void parseMeta(DEMessage demsg, Element ele) throws Exception {
        // getElementsByTagName collects field elements at any depth below meta, in document order.
        NodeList nl = ele.getElementsByTagName("field");
        Element tmp = null;
        String key = null;
        String val = null;
        
        Method mth = null;
        for (int i = 0; i < nl.getLength(); i++) {
            tmp = (Element) nl.item(i);
            key = tmp.getAttribute("name");
            val = tmp.getAttribute("val");
            // An empty val stands for a null value, so the field keeps its default.
            if (val.length() == 0) {
                continue;
            }
            
            try {
                if ("MsgId".equals(key)) {
                    // A non-numeric value throws here and is reported below with its key and
                    // value; the original cause is not attached.
                    demsg.setMsgId(Long.parseLong(val));
                } else if ("Priority".equals(key)) {
                    demsg.setPriority(Integer.parseInt(val));
                } else {
                    // Any other name maps to a one-String setter, e.g. AppName calls
                    // setAppName(String); a name with no such public method fails as "Can't parse
                    // Meta".
                    mth = demsg.getClass().getMethod("set" + key, String.class);
                    mth.invoke(demsg, val);
                }
            } catch (Exception e) {
                throw new Exception("Can't parse Meta: key=" + key + " val=" + val);
            }
        }
    }
    
    private static void parseHead(DEMessage demsg, Element ele) throws Exception {
        NodeList nl = ele.getElementsByTagName("field");
        Element tmp = null;
        String key = null;
        String val = null;
        String type = null;
        SimpleDateFormat sdf = null;
        SimpleDateFormat sdfShort = null;
        
        for (int i = 0; i < nl.getLength(); i++) {
            tmp = (Element) nl.item(i);
            key = tmp.getAttribute("name");
            val = tmp.getAttribute("val");
            type = tmp.getAttribute("type");
            
            // Unlike parseVO, empty values are not skipped here: an empty string stays "", and an
            // empty int, long, float or double value throws NumberFormatException.
            if ("string".equals(type)) {
                demsg.getHeads().put(key, val);
            } else if ("int".equals(type)) {
                demsg.getHeads().put(key, Integer.parseInt(val));
            } else if ("long".equals(type)) {
                demsg.getHeads().put(key, Long.parseLong(val));
            } else if ("float".equals(type)) {
                demsg.getHeads().put(key, Float.parseFloat(val));
            } else if ("double".equals(type)) {
                demsg.getHeads().put(key, Double.parseDouble(val));
            } else if ("date".equals(type)) {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdfShort = new SimpleDateFormat("yyyy-MM-dd");
                // A trimmed value of ten characters is read with the date-only pattern and gives
                // midnight of that day; any other length must match the full pattern.
                demsg.getHeads().put(key, val.trim().length() == 10 ? sdfShort.parse(val) : sdf.parse(val));
            } else {
                // getAttribute returns an empty string for a missing type attribute, so a field
                // without one also ends up here.
                throw new Exception("not support type: " + type);
            }
        }
    }
    
    private static void parseBody(DEMessage demsg, Element ele) throws Exception {
        // Each element child becomes one VO in document order, and the content is replaced with a
        // new list, so a self-closing body reads back as an empty list, not null.
        NodeList nl = ele.getChildNodes();
        LinkedList<VO> li = new LinkedList<VO>();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                li.addLast(parseVO((Element) nl.item(i)));
            }
        }
        demsg.setContent(li);
    }
    
    private static VO parseVO(Element ele) throws Exception {
        Class voCls = null;
        VO vo = null;
        String cls = ele.getAttribute("class");
        String cname = ele.getAttribute("name");
        // getAttribute gives an empty string when class is absent, so the blank check is what
        // sends lookup to ClassFinder4YiQiP01.
        if (cls != null && cls.trim().length() > 0) {
            // Passing false defers static initialization of the class until newInstance creates an
            // instance below.
            voCls = Class.forName(cls, false, XmlConvertor4YiQiP01.class.getClassLoader());
        } else {
            voCls = ClassFinder4YiQiP01.getInstance().getClassByShortName(cname);
        }
        if (voCls == null) {
            throw new Exception("Can't found VO class : " + cname + " " + cls);
        }
        // The type is checked before any instance is made, so a class that is not a VO is never
        // constructed.
        if (!VO.class.isAssignableFrom(voCls)) {
            throw new Exception("Not a VO class : " + cname + " " + cls);
        }
        // newInstance needs an accessible no-argument constructor; fields the XML omits keep
        // whatever that constructor sets.
        vo = (VO) voCls.newInstance();
        
        NodeList nl = ele.getChildNodes();
        Element tmp = null;
        String key = null;
        String val = null;
        String type = null;
        
        Method mth = null;
        SimpleDateFormat sdf = null;
        SimpleDateFormat sdfShort = null;
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            
            tmp = (Element) nl.item(i);
            key = tmp.getAttribute("name");
            val = tmp.getAttribute("val");
            type = tmp.getAttribute("type");
            
            // An empty or blank val means the setter is never called, so a null or empty string
            // written by convertVO comes back as the VO's default; list fields are exempt because
            // their data is in child elements.
            if (!"list".equals(type) && (val == null || val.trim().length() == 0)) {
                continue;
            }
            
            try {
                if ("string".equals(type)) {
                    // Setters are found by exact parameter type, and numeric fields are looked up
                    // with wrapper classes such as Integer.class, not int.class.
                    mth = voCls.getMethod("set" + key, String.class);
                    mth.invoke(vo, val);
                } else if ("int".equals(type)) {
                    mth = voCls.getMethod("set" + key, Integer.class);
                    mth.invoke(vo, Integer.parseInt(val));
                } else if ("long".equals(type)) {
                    mth = voCls.getMethod("set" + key, Long.class);
                    mth.invoke(vo, Long.parseLong(val));
                } else if ("float".equals(type)) {
                    mth = voCls.getMethod("set" + key, Float.class);
                    mth.invoke(vo, Float.parseFloat(val));
                } else if ("double".equals(type)) {
                    mth = voCls.getMethod("set" + key, Double.class);
                    mth.invoke(vo, Double.parseDouble(val));
                } else if ("date".equals(type)) {
                    mth = voCls.getMethod("set" + key, Date.class);
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdfShort = new SimpleDateFormat("yyyy-MM-dd");
                    mth.invoke(vo, val.trim().length() == 10 ? sdfShort.parse(val) : sdf.parse(val));
                } else if ("list".equals(type)) {
                    // Only a setter taking exactly LinkedList is found, matching the getter type
                    // that convertVO writes as a list.
                    mth = voCls.getMethod("set" + key, LinkedList.class);
                    
                    LinkedList<VO> li = new LinkedList<VO>();
                    NodeList childs = tmp.getChildNodes();
                    VO innVo = null;
                    // Each element child is parsed recursively as a full VO, so nested lists of
                    // any depth are rebuilt in document order.
                    for (int j = 0; j < childs.getLength(); j++) {
                        if (childs.item(j).getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }
                        innVo = parseVO((Element) (childs.item(j)));
                        li.addLast(innVo);
                    }
                    mth.invoke(vo, li);
                } else {
                    throw new Exception("not support type: " + type);
                }
            } catch (Exception e) {
                // The original cause is kept and the message adds the VO's simple name, field
                // name, type and value; convert then wraps this in DEException.
                throw new Exception("Can't set value to VO:" + voCls.getSimpleName() + " name=" + key
                        + " type=" + type + " val=" + val, e);
            }
        }
        
        return vo;
    }
    
}
