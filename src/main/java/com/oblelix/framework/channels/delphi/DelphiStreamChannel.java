/*
 * Writes an action's results as a binary stream of delimited, fixed-width records instead of XML.
 * loadStreamActionConf parses a text config once into a static map from action id to DefAction.
 * For each request, presentResult looks up the action and writes a header from responseHead. Then,
 * for each configured bean name, it scans the DataContext's output elements and turns matching
 * DynaBean or DataBean objects into padded field blocks through dynaBean2Stream, po2Stream and
 * obj2byte. The static map, template and separator settings are shared by every instance, so the
 * config must be loaded before any result is presented.
 */
package com.oblelix.framework.channels.delphi;

import com.oblelix.framework.conf.DataElementInfo;
import com.oblelix.framework.conf.PresentationContent;
import com.oblelix.framework.datacontext.DataContext;
import com.oblelix.framework.datacontext.DataElementType;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.framework.services.MessageService;
import com.oblelix.po.BeanInfo;
import com.oblelix.po.DataBean;
import com.oblelix.po.DynaBean;
import com.oblelix.po.ObjFormater;
import com.oblelix.po.POFactoryUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 以二进制流形式输入输出数据的Delphi Channel
 * 
 */
public class DelphiStreamChannel extends DelphiXmlChannel {
    private static Logger log = LogManager.getLogger(DelphiStreamChannel.class);

    /**
     * Guards only the already-loaded check in loadStreamActionConf.
     */
    private static Object lock = new Object();
    /**
     * Maps action id to DefAction; stays null until a config file has been parsed completely,
     * because it is assigned in one step at the end of parsing.
     */
    private static HashMap map = null;
    
    /**
     * Zero byte that separates header parts and record heads, and also ends every response.
     */
    private static byte split = 0;
    /**
     * Filler byte for unused width in each fixed-width field.
     */
    private static byte pad = ' ';
    /**
     * 1024 bytes of pad, filled at load time and copied into every field buffer, so no configured
     * field width can exceed 1024.
     */
    private static byte[] template = new byte[1024];
    /**
     * Charset for header text and field values; the bean name in a record head is encoded with the
     * platform default instead.
     */
    private static String encode = "UTF-8";

    protected void presentResult(ServletRequest request, ServletResponse response,
            String actionId, int returnCode, PresentationContent presentationContent)
            throws FrameException {

        OutputStream osw = null;

        try { 
            osw = response.getOutputStream();
            
            // An action with no stream config gets only a failure header with EC-FRM-1008; the
            // finally block still appends the closing separator and closes the stream.
            DefAction defAct = (DefAction)map.get(actionId);
            if (defAct == null) {
                osw.write( responseHead("failed", "EC-FRM-1008", 
                        MessageService.getInstance().getMessage("EC-FRM-1008", actionId)));
                return;
            } 
            
            // Results come from the DataContext stored under the "dms_context" request attribute.
            DataContext dc = (DataContext) request.getAttribute("dms_context");
            DataElementInfo[] elements = dc.keys();
            
           
            
            // Here the error code is read from the DataContext, and records are still written
            // after a failure header.
            if (dc.getStringValue("error_code") != null) {
                osw.write( responseHead("failed", dc.getStringValue("error_code"), 
                                dc.getStringValue("error_message")));
            } else {
                osw.write(responseHead("success", null, null));
            }
            
            String beanName = null;
            DefBeanField defBF = null;
            byte[] tmp = null;
            // Output is grouped by configured bean name in config order, and all output elements
            // are scanned again for each name, so one element can feed several bean names.
            for (int i = 0; i < defAct.beanName.size(); i++)
            {
                beanName = (String)defAct.beanName.get(i);
                defBF = (DefBeanField)defAct.defBeans.get(i);
                
                for (int j = 0; j < elements.length; j++) {

                    // Only elements marked as output are streamed.
                    if (!elements[j].isOutput())  continue;
                    
                    if (elements[j].getType() == DataElementType.TYPE_ARRAY) {
                        Object[] obj = dc.getArrayValue(elements[j].getName());
                        log.debug(elements[j].getName() + ".length=" + (obj == null ? 0 :obj.length));
                        if (obj == null || obj.length == 0)  continue;
                        for (int n = 0; n < obj.length; n++) {
                            if (obj[n] instanceof DynaBean) {
                                tmp = dynaBean2Stream((DynaBean)obj[n], defBF, beanName);
                                // A null result means the element's bean name did not match, and
                                // it stops writing the rest of this array for the current bean
                                // name.
                                if (tmp == null) break;
                                osw.write(tmp);
                                
                            } else if (obj[n] instanceof DataBean) {
                                tmp = po2Stream((DataBean)obj[n], defBF, beanName);
                                if (tmp == null) break;
                                osw.write(tmp);
                            }
                        }
                    } 
                    
                    // A single object is written only if it matches; other types are ignored.
                    if (elements[j].getType() == DataElementType.TYPE_OBJECT) {
                            Object obj = dc.getObjValue(elements[j].getName());
                            if (obj instanceof DynaBean) {
                                tmp = dynaBean2Stream((DynaBean)obj, defBF, beanName);
                                if (tmp != null)
                                    osw.write(tmp);

                            } else if (obj instanceof DataBean) {
                                tmp = po2Stream((DataBean)obj, defBF, beanName);
                                if (tmp != null)
                                    osw.write(tmp);
                            }
                        
                    }
                }
            }
         
        } catch (Throwable err) {
            // Any error, including a missing DataContext or an unloaded config, is logged and
            // rethrown as EC_FRM-1101.
            log.error("转换成流输错误", err);
            throw new FrameException("EC_FRM-1101",
                    MessageService.getInstance().getMessage("EC_FRM-1101", actionId), err);

        } finally {
            try {
                if (osw != null) {
                    // The trailing separator is written on the success and error paths alike,
                    // before the stream is closed.
                    osw.write(split);
                    osw.close();
                }
            } catch (Exception e) {
                log.error("close output stream error!", e);
            }
        }
    }

    /**
     * 输出结果头信息, 由是否执行成功的标记, 以及错误代码及错误信息构成
     * 频道接收到数据后, 首先要解析这个头信息
     * @param succ
     * @param errCode
     * @param errMsg
     * @return
     * @throws Exception
     */
    private byte[] responseHead(String succ, String errCode, String errMsg) throws Exception{
        // Layout example: success gives [0]success, while failure gives
        // [0]failed[0]EC-FRM-1008[0]message; a null code or message leaves nothing between its
        // separators.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(split);
        baos.write(succ.getBytes(encode));
        if (!"success".equals(succ)) {
            baos.write(split);
            if (errCode != null)
                baos.write(errCode.getBytes(encode));
            baos.write(split);
            if (errMsg != null)
                baos.write(errMsg.getBytes(encode));
        }
        
        baos.close();
        return baos.toByteArray();
    }
    
    /**
     * 把POJO输出的数据按定义的格式转换成流输出
     * @param bean 需要转换的POJO
     * @param defBF 以流形式输出的POJO的字段长度配置
     * @param streamBeanName 以流形式输出的POJO名称
     * @return 转换过的流
     * @throws Exception
     */
    private  byte[] dynaBean2Stream(DynaBean bean, DefBeanField defBF,
            String streamBeanName)
            throws Exception {
        // A null bean, or a bean whose name differs from the configured name (case-sensitive),
        // yields null so the caller skips it.
        if (bean == null) return null;
        if (!bean.getBeanName().equals(streamBeanName)) return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Record layout: separator, bean name, separator, then the fields back to back at their
        // configured widths with no separators between them.
        baos.write(split);              //流首加一个分割符  
        baos.write(streamBeanName.getBytes());
        baos.write(split);
        
        Object temp = null;
        int len = 0;

        for (int i = 0; i < defBF.fieldName.size(); i++) {

            // The widths were stored as Integer objects by loadStreamActionConf, in the same order
            // as the field names.
            len = ((Integer) defBF.fieldValue.get(i)).intValue();

            // A field the bean lacks is read as null and comes out as all pad bytes.
            temp = bean.get(defBF.fieldName.get(i));
            baos.write(obj2byte(temp, len));
        }
        baos.close();
        return baos.toByteArray();
    }

    /**
     * 把PO输出的数据按定义的格式转换成流输出
     * 参考dynaBean2Stream
     * @param bean
     * @param defBF
     * @param streamBeanName
     * @return
     * @throws Exception
     */
    private byte[] po2Stream(DataBean bean, DefBeanField defBF, String streamBeanName)
            throws Exception {
        if (bean == null) return null;
        BeanInfo bi = POFactoryUtil.getDataBeanInfo(bean);
        // The table name is upper-cased before the comparison, so PO bean names in the config must
        // be upper case.
        if (!bi.getTabName().toUpperCase().equals(streamBeanName)) return null;
        //把PO属性值转到hashmap中, 然后按输出顺序导入value对象
        HashMap hm = new HashMap(1);
        for (int i = 0; i < bi.getColSize(); i++) {
            // Column names are upper-cased as keys, so the field names configured for a PO must be
            // upper case too.
            hm.put(bi.getColName(i).toUpperCase(), bi.getColVal(bean, i));
        }
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(split);              //流首加一个分割符
        baos.write(streamBeanName.getBytes());
        baos.write(split);
        
        Object temp = null;
        int len = 0;
        for (int i = 0; i < defBF.fieldName.size(); i++) {

            len = ((Integer) defBF.fieldValue.get(i)).intValue();

            temp = hm.get(defBF.fieldName.get(i));
            baos.write(obj2byte(temp, len));
        }
        baos.close();
        return baos.toByteArray();
    }


    /**
     * 把对象转换为数组, 数组的长度是指定的
     * @param obj
     * @param len
     * @return
     * @throws Exception
     */
    private byte[] obj2byte(Object obj, int len)
            throws Exception {
        String str = null;
        // A width above the template's 1024 bytes makes the copy below throw, and a negative width
        // throws when the array is created.
        byte[] ret = new byte[len];
        
        // Prefilling with pad bytes makes a null value an all-space field and right-pads short
        // values.
        System.arraycopy(template, 0, ret, 0, len);
        if (obj == null) {
        
        } else if (obj instanceof Date) {
            str = ObjFormater.dateFormat((java.util.Date)obj);
        } else if (obj instanceof Float) {
            str =  ObjFormater.decimalFormat(((Float)obj).floatValue());
        } else if (obj instanceof Double) {
            str = ObjFormater.decimalFormat(((Double)obj).doubleValue());
        } else if (obj instanceof Integer || obj instanceof Long) {
            str = obj.toString();
        } else { 
            str = obj.toString(); 
        }
        
        if (str != null) {
            byte[] tmp = str.getBytes(encode);
            // Values are byte-truncated or right-padded to exactly len bytes: "ABCDEFG" at width 4
            // gives "ABCD", and "AB" gives "AB" followed by two spaces.
            if (tmp.length > ret.length)     //如果样本数据的长度大于定义的长度
                System.arraycopy(tmp, 0, ret, 0, len);  //截取从[0, len]长度
            else
                System.arraycopy(tmp, 0, ret, 0, tmp.length);
        } 

        return ret;
    }
    
    

    /**
     * 解析配置
     * 装载流输出定义, 所有的流输出POJO都配置在streamConfig
     * @param streamConfig
     */
    protected static void loadStreamActionConf(String streamConfig) {
    
        // Returns at once if a config has already been published.
        synchronized (lock) {   // 如果已经加载, 不要再执行
            if (map != null) return;
        }
    
        // Fills the template with pad bytes before any field is written.
        for (int i = 0; i < template.length; i++)    //初始化模板
            template[i] = pad;
    
        BufferedReader bufReader = null;

        try {
            bufReader = new BufferedReader(new FileReader(streamConfig));

            // A local map that shadows the static one and is published only after the whole file
            // parses, so a parse error leaves the static map null.
            HashMap map = new HashMap(1);

            String line = null;
            String[] tmp = null;
            String[] name = null;
            while ((line = bufReader.readLine()) != null) {
                // Lines starting with # and blank lines are skipped.
                if (line.startsWith("#")) continue;  //说明是注释行
                if (line.trim().length() == 0) continue;  //空行
                
                // Each line has the form action.bean.field=width; for example,
                // "query.USER.NAME=20" gives action "query", bean "USER", field "NAME" and width
                // 20. A line missing any of these parts throws and ends the whole load.
                tmp = line.split("=");
                name = tmp[0].trim().split("\\.");

                if (!map.containsKey(name[0].trim())) {
                    map.put(name[0].trim(), new DefAction());
                }

                DefAction defAct = (DefAction) map.get(name[0].trim());
                // Bean names keep the order in which they first appear, which fixes the order of
                // records in the output.
                if (!defAct.beanName.contains(name[1].trim())) {
                    defAct.beanName.addLast(name[1].trim());
                    defAct.defBeans.addLast(new DefBeanField());
                }

                DefBeanField defBf = (DefBeanField) defAct.defBeans.get(
                        defAct.beanName.indexOf(name[1].trim()));

                // Field order in the file is byte order in each record, and a repeated field is
                // added again.
                defBf.fieldName.addLast(name[2].trim());
                // A width that is not an integer throws NumberFormatException, which abandons the
                // load and leaves the map unset.
                defBf.fieldValue.addLast(new Integer(tmp[1].trim()));
            }
            //赋值给静态map, 以便其他Action可以读取到所有流输出信息
            DelphiStreamChannel.map = map;
            log.info("DelphiStreamChannel 读取 " + map.size() + " 个Action的流输出配置!");

        } catch (Throwable err) {
            // Config errors are only logged, so the servlet still starts without any stream
            // config.
            log.error("解析DelphiStreamChannel配置出错", err);

        } finally {
            try {
                if (bufReader != null)
                    bufReader.close();
            } catch (Exception e) {
            }
        }
    }
}
