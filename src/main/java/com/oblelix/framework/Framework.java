/*
 * Reads one XML configuration file and fills static registries from it in a fixed order: channels,
 * services, the system data context, data sets, action definitions, and then an optional
 * access-control policy. Each section is found by tag name anywhere in the document, and the
 * fileName attributes of DataSetRef and ActionRef are resolved against the configuration file's
 * own directory. All state lives in static fields, so initialize must run before the getters
 * return anything but null. A repeated call replaces the three repositories but keeps adding to
 * dataSetMap. Any failure inside the parsing block is logged and rethrown as a ConfigException.
 */
package com.oblelix.framework;

import com.oblelix.framework.acl.ACLPolicy;
import com.oblelix.framework.acl.AccessControlManage;
import com.oblelix.framework.conf.ChannelInfo;
import com.oblelix.framework.conf.ConfigParser;
import com.oblelix.framework.conf.DataContextInfo;
import com.oblelix.framework.conf.DataElementInfo;
import com.oblelix.framework.conf.ServiceInfo;
import com.oblelix.framework.datacontext.DataContext;
import com.oblelix.framework.datacontext.DataContextImpl;
import com.oblelix.framework.datacontext.DataElementType;
import com.oblelix.framework.exceptions.ConfigException;
import com.oblelix.framework.impl.ActionRepository;
import com.oblelix.framework.impl.ChannelRepository;
import com.oblelix.framework.services.MessageService;
import com.oblelix.framework.util.XMLUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Framework {

    private static Logger logger = LogManager.getLogger(Framework.class);

    private static MessageService msgService = MessageService.getInstance();

    private static ServiceRepository serviceRepository = null;

    private static ActionRepository actionRepository = null;

    private static ChannelRepository channelRepository = null;

    private static DataContext systemDataContext = null;

    /**
     * Never cleared; putAll lets a later DataSetRef file overwrite keys loaded from an earlier
     * one.
     */
    public static Map dataSetMap = new HashMap();

    private static String confPath = null;

    public static void initialize(String configName) throws ConfigException {
        channelRepository = new ChannelRepository();
        serviceRepository = new ServiceRepository();
        actionRepository = new ActionRepository();
        // Keeps the trailing separator, so "/app/WEB-INF/conf/main.xml" gives
        // "/app/WEB-INF/conf/"; with no File.separator in the name, lastIndexOf gives -1, the end
        // index is 0 and confPath is empty. This line runs outside the try, so a null configName
        // fails here with a NullPointerException rather than a ConfigException.
        confPath = configName.substring(0, configName.lastIndexOf(File.separator) + 1);

        try {
            Element root = XMLUtil.getDocRootFromXmlFile(configName);
            Element tmp = null;
            NodeList nl = root.getElementsByTagName("Channel");
            for (int i = 0; i < nl.getLength(); i++) {
                tmp = (Element) nl.item(i);
                logger.info(msgService.getMessage("MSG_FRM_START_PROCESS_CHANNEL",
                        tmp.getAttribute("id")));
                ChannelInfo chlDef = ConfigParser.parseChannelDef(tmp);
                // The handler class is built through its no-argument constructor and is
                // initialized with its own definition before it is registered under that
                // definition's id.
                Channel chl = (Channel) chlDef.getHandlerClass().newInstance();
                chl.initialize(chlDef);
                channelRepository.addChannel(chlDef.getId(), chl);
            }
            nl = root.getElementsByTagName("Service");
            for (int i = 0; i < nl.getLength(); i++) {
                tmp = (Element) nl.item(i);
                logger.info(msgService.getMessage("MSG_FRM_START_PROCESS_SERVICES",
                        tmp.getAttribute("id")));
                ServiceInfo ds = ConfigParser.parseService(tmp);
                Service ser = null;
                // A public no-argument constructor is tried first; if that throws for any reason,
                // the static getInstance method is used instead. If the fallback also fails, the
                // exception reaches the outer catch.
                try {
                    ser = (Service) Class.forName(ds.getImpClass()).newInstance();
                }
                catch (Exception e) {
                    //invoke the getInstance method
                    Method m = Class.forName(ds.getImpClass()).getMethod(
                            "getInstance");
                    ser = (Service) m.invoke(null);
                }
                ser.initialize(ds.getParams());
                serviceRepository.addService(ds.getId(), ser);
            }
            nl = root.getElementsByTagName("SystemContext");
            for (int i = 0; i < nl.getLength(); i++) {
                logger.info(msgService.
                                getMessage("MSG_FRM_START_PROCESS_SYSTEMCONTEXT",
                                           XMLUtil.getNodeAttributeValue(nl.item(i),
                        "id")));
                // Each SystemContext element replaces systemDataContext, so only the last one in
                // the document remains.
                systemDataContext = new DataContextImpl(ConfigParser.
                        parseDateContextDef( (Element) nl.item(i)));
                DataContextInfo def = ( (DataContextImpl) systemDataContext).
                        getDefDataContext();
                DataElementInfo[] des = def.getElements();
                // Every declared element starts at its default value, converted from its
                // configuration string to the element's declared type.
                for (int j = 0; j < des.length; j++) {
                    systemDataContext.setValue(des[j].getName(), des[j].getType(),
                            DataElementType.castStringByType(des[j].getDefaultValue(),
                            des[j].getType()));
                }
            }
            nl = root.getElementsByTagName("DataSetRef");
            String fileName = null;
            for (int i = 0; i < nl.getLength(); i++) {
                fileName = ( (Element) nl.item(i)).getAttribute("fileName");
                tmp = XMLUtil.getDocRootFromXmlFile(confPath + fileName);
                dataSetMap.putAll(ConfigParser.parseDataSet(tmp));
            }

            //Action init
            nl = root.getElementsByTagName("ActionRef");
            for (int i = 0; i < nl.getLength(); i++) {
                fileName = ( (Element) nl.item(i)).getAttribute("fileName");
                tmp = XMLUtil.getDocRootFromXmlFile(confPath + fileName);
                Map acts = ConfigParser.parseActionDefFile(tmp);
                actionRepository.addActionDefs(acts);
            }

            //Access Control Manage Policy init
            nl = root.getElementsByTagName("AccessControlPolicy");
            // Only the first AccessControlPolicy element is used. Its classname attribute names
            // the policy class, its Param children become the init map, and the initialized policy
            // is then installed in the AccessControlManage singleton.
            if (nl.getLength() > 0) {
                Element el = (Element) nl.item(0);
                ACLPolicy policy = (ACLPolicy) Class.forName(el.getAttribute(
                        "classname")).newInstance();
                HashMap hm = ConfigParser.parseParamElement(el.getElementsByTagName(
                        "Param"));
                policy.init(hm);
                AccessControlManage.getInstance().setPolicy(policy);
            }
        }
        catch (Throwable e) {
            // Catching Throwable also wraps Errors such as class-loading failures, so callers see
            // a single ConfigException type.
            logger.error("parse config file error", e);
            throw new ConfigException("frm.msg.ConfigException", e);
        }

    }

    public static ActionRepository getActionRepository() {
        return actionRepository;
    }

    public static ServiceRepository getServiceRepository() {
        return serviceRepository;
    }

    public static ChannelRepository getChannelRepository() {
        return channelRepository;
    }

    public static boolean isDebugMode() {
        // Logger.getLevel returns only a level set on this logger itself (null when inherited), so
        // this is true only when DEBUG is assigned explicitly to this class's logger.
        if (logger.getLevel() == Level.DEBUG) {
            return true;
        }
        return false;
    }

    public static DataContext getSystemDataContext() {
        return systemDataContext;
    }

    public static Logger getLogger() {
        return logger;
    }
}
