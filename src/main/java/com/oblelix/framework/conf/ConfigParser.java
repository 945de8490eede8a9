/*
 * Builds configuration objects from the DOM elements of an XML configuration: services, named data
 * sets, actions with their steps and destinations, and channels. Action and channel parsing share
 * the helpers for data contexts, steps and presentation content. Each lookup uses
 * getElementsByTagName, which matches descendants at any depth, not only direct children. A
 * DataSetRef is looked up in Framework.dataSetMap, so the data sets it names must be there before
 * any context that refers to them is parsed.
 */
package com.oblelix.framework.conf;

import com.oblelix.framework.Framework;
import com.oblelix.framework.datacontext.DataElementType;
import com.oblelix.framework.services.MessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * ConfigParser: configuration file parser. Build object from
 * xml file element node.
 *
 */
public class ConfigParser {

    private static Logger logger = LogManager.getLogger(ConfigParser.class);

    private static MessageService msgService = MessageService.getInstance();

    public ConfigParser() {

    }

    /**
     * Collects every Param descendant into a name-to-value map, where a repeated name keeps the
     * last value. Missing attributes come back from DOM as empty strings. The class name is stored
     * as text and is not loaded here.
     */
    public static ServiceInfo parseService(Element node) throws Exception {
        String id = node.getAttribute("id");
        String clsName = node.getAttribute("classname");
        HashMap params = new HashMap();
        Element ele = null;
        String name = null;
        String val = null;
		NodeList nl = node.getElementsByTagName("Param");
		for(int i=0; i<nl.getLength(); i++) {
			ele = (Element)nl.item(i);
			name = ele.getAttribute("name");
			val = ele.getAttribute("value");
			params.put(name,val);
		}

		ServiceInfo ds = new ServiceInfo();
		ds.setId(id);
		ds.setImpClass(clsName);
		ds.setParams(params);
        return ds;
    }

    /**
     * Skips DataSets with a blank id; a repeated id keeps the last one parsed.
     */
    public static Map parseDataSet(Element node) throws Exception {
    	NodeList nl = node.getElementsByTagName("DataSet");
		Map hm = new HashMap();
		String id = null;
		DataContextInfo dcd = null;
		for (int i = 0; i < nl.getLength(); i++) {
			id = ( (Element)nl.item(i)).getAttribute("id");
			if (id == null || id.trim().length() == 0) {
				continue;
			}
			dcd = ConfigParser.parseDateContextDef( (Element)nl.item(i));
			if (dcd != null) {
				hm.put(id, dcd);
			}
		}
		return hm;
    }

    /**
     * Actions that fail to parse come back null and are left out; a repeated id keeps the last
     * one.
     */
    public static Map parseActionDefFile(Element root) throws Exception {
        HashMap hm = new HashMap();
		NodeList nl = root.getElementsByTagName("Action");
		for(int i=0; i<nl.getLength(); i++) {
			ActionInfo ad = parseActionDef((Element)nl.item(i));
			if(ad != null) {
				hm.put(ad.getId(), ad);
			}
		}
		return hm;
    }

    /**
     * Returns null for any element other than Action. It also returns null when any step below
     * throws, after logging the error with the action id, so a bad class name drops only this
     * action instead of the whole file.
     */
    public static ActionInfo parseActionDef(Element node) throws Exception {
        if (!"Action".equals(node.getNodeName())) {
            return null;
        }
        String id = node.getAttribute("id");
        try {
			ActionInfo actionDef = new ActionInfo();
			actionDef.setId(node.getAttribute("id"));


//			parse action description
			NodeList nl = node.getElementsByTagName("Description");
			if(nl.getLength() > 0) {
			    // Only the first Description is used, and its text is read as the value of its
			    // first child node.
			    actionDef.setDecription(nl.item(0).getFirstChild().getNodeValue());
			}

//			parse action class
			nl = node.getElementsByTagName("ActionClass");
			if(nl.getLength() > 0) {
			    // The class is loaded here, so a name that cannot be found sends control to the
			    // catch below.
			    actionDef.setActionClass(Class.forName(nl.item(0).getFirstChild().getNodeValue()));
			}

//			parse action ActionContext definition
			nl = node.getElementsByTagName("ActionContext");
			if(nl.getLength() > 0) {
			    actionDef.setActionContextDef(parseDateContextDef((Element)nl.item(0)));
			}

//			parse ActionStep definition
			nl = node.getElementsByTagName("ActionStep");
			for(int i=0; i<nl.getLength(); i++) {
				ActionStepInfo asd = parseActionStepDef((Element)nl.item(i));
				if(asd != null) {
					actionDef.addActionStepDef(asd);
				}
			}

//			parse ActionDestination definition
			nl = node.getElementsByTagName("ActionDestination");
			for(int i=0; i<nl.getLength(); i++) {
				PresentationContent pc = parsePresentationContent((Element)nl.item(i));
				// Destinations are keyed by their return_code attribute.
				actionDef.addActionPresentation(pc.getRetCode(), pc);
			}
			logger.info(msgService.getMessage("MSG_FRM_START_PROCESS_ACTION", id));
			return actionDef;
		} catch (Exception e) {
		    logger.error(msgService.getMessage("MSG_FRM_CANNOT_CREATE_ACTION", id), e);
		    return null;
		}
    }

    /**
     * Loads the step class and stores onOtherDo as the fallback. Every other attribute named
     * on...Do becomes an outcome mapping with the prefix and suffix stripped. Names containing
     * Other are excluded so the fallback is not stored twice.
     */
    public static ActionStepInfo parseActionStepDef(Element node) throws Exception {
        ActionStepInfo asd = new ActionStepInfo();
		asd.setId(node.getAttribute("id"));
		asd.setActionClass(Class.forName(node.getAttribute("classname")));

		asd.setOnOtherDo(node.getAttribute("onOtherDo"));
		NamedNodeMap nnm = node.getAttributes();
		String name,val;
		name = val = null;
		for(int i = 0;i<nnm.getLength(); i++) {
			name = nnm.item(i).getNodeName();
			val = node.getAttribute(name);
			if(name != null && val != null && name.startsWith("on") && name.endsWith("Do") && name.indexOf("Other") < 0) {
				// Cut at the last Do, then drop the two-letter prefix: onErrorDo becomes onError,
				// then Error.
				name = name.substring(0,name.lastIndexOf("Do"));
				name = name.substring(2);
				asd.addOnDoItem(name,val);
			}
		}

        return asd;
    }

    /**
     * Loads the handler class here. Channel and session contexts come from the first matching
     * element and stay null when there is none. Unlike parseActionDef, any failure reaches the
     * caller.
     */
    public static ChannelInfo parseChannelDef(Element cnode) throws Exception {
        ChannelInfo channelDef = new ChannelInfo();
		channelDef.setId(cnode.getAttribute("id"));

		channelDef.setHandlerClass(Class.forName(cnode.getAttribute("classname")));
		NodeList nl = cnode.getElementsByTagName("ChannelContext");
		DataContextInfo channelContextDef = null;
		if(nl.getLength() > 0) {
		    Element cd = (Element)nl.item(0);
		    channelContextDef = parseDateContextDef(cd);

		}

		channelDef.setChannelContextDef(channelContextDef);

		nl = cnode.getElementsByTagName("SessionContext");
		DataContextInfo sessionContextDef = null;
		if(nl.getLength() > 0) {
		    Element cd = (Element)nl.item(0);
		    sessionContextDef = parseDateContextDef(cd);
		}
		channelDef.setSessionContextDef(sessionContextDef);

		nl = cnode.getElementsByTagName("ExceptionHandler");
		if(nl.getLength() > 0) {
		   PresentationContent pc = parsePresentationContent((Element)nl.item(0));
		   channelDef.setExceptionHandler(pc);
		}

		nl = cnode.getElementsByTagName("ActionDestination");
		for(int i=0; i<nl.getLength(); i++) {
			PresentationContent pc = parsePresentationContent((Element)nl.item(i));
			channelDef.addPresentationContent(pc.getRetCode(), pc);
		}
        return channelDef;
    }

    /**
     * The content is the value of the first child node, so the element needs a child, normally its
     * text.
     */
    public static PresentationContent parsePresentationContent(Element node) throws Exception {
        PresentationContent pc = new PresentationContent();
		pc.setRetCode(node.getAttribute("return_code"));
		pc.setMethod(node.getAttribute("method"));
		pc.setContent(node.getFirstChild().getNodeValue());

        return pc;
    }
    /**
     * Adds the Data descendants first, then every element of each referenced data set.
     * DataContextInfo keys elements by name, so a referenced element replaces a local one of the
     * same name.
     */
    public static DataContextInfo parseDateContextDef(Element dcd) throws Exception {
        NodeList nl = dcd.getElementsByTagName("Data");
		ArrayList al  = new ArrayList();
		DataElementInfo ded = null;
		for(int i=0; i<nl.getLength(); i++) {
			ded = parseDataElementDef((Element)nl.item(i));
			if(ded != null) {
				al.add(ded);
			}
		}

//		parse DataSetRef
		nl = dcd.getElementsByTagName("DataSetRef");
		DataContextInfo tmp = null;
		for(int i = 0;i<nl.getLength(); i++) {
			tmp = (DataContextInfo)Framework.dataSetMap.get(((Element)nl.item(i)).getAttribute("id"));
			for(int j=0; j<tmp.getElements().length; j++) {
				al.add(tmp.getElements()[j]);
			}
		}

		DataContextInfo def = new DataContextInfo();
		DataElementInfo []ded1 = new DataElementInfo[al.size()];
		al.toArray(ded1);
		def.setElements(ded1);
		return def;
    }

    /**
     * Returns null for a null or non-Data element and throws when the name is blank. The default
     * is kept only when it is not blank. readonly and output are true only for "true" in any case,
     * so an absent or other value gives false.
     */
    public static DataElementInfo parseDataElementDef(Element ded) throws Exception {
        DataElementInfo def = new DataElementInfo();
		if(ded != null && ded.getNodeName().equals("Data")) {
			String name = ded.getAttribute("name");
			String type = ded.getAttribute("type");
			String defval = ded.getAttribute("default_value");
			String readonly = ded.getAttribute("readonly");
			String output = ded.getAttribute("output");
			if(name == null || name.trim().length() == 0) {
				throw new Exception("Element 'data' not found 'name' attribute!");
			}
			def.setName(name);
			def.setType(DataElementType.valueOf(type));
			if(defval != null && defval.trim().length() > 0) {
				def.setDefaultValue(defval);
			}
			def.setReadOnly("true".equalsIgnoreCase(readonly));
			def.setOutput("true".equalsIgnoreCase(output));
			return def;
		}
		return null;
    }

    /**
     * Gives an empty map for a null or empty list; a repeated name keeps the last value.
     */
    public static HashMap parseParamElement(NodeList nl) throws Exception {
        HashMap hm = new HashMap();
		if(nl == null || nl.getLength() == 0) {
			return hm;
		}

		Element el = null;
		for(int i=0; i<nl.getLength(); i++) {
			el = (Element)nl.item(i);
			hm.put(el.getAttribute("name"),el.getAttribute("value"));
		}
		return hm;

    }


}
