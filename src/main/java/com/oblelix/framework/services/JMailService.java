/*
 * Singleton mail sender driven by a properties file. initialize loads the file named by the
 * ConfFile parameter, relative to the application context path, but only when StartService is
 * "true". sendMail then reads the SMTP settings and the entries prefix.to, prefix.title and
 * prefix.content from that file. It fills the title and body with MessageFormat and sends the
 * message through JavaMail.
 */
package com.oblelix.framework.services;

import com.oblelix.framework.FrameworkConstant;
import com.oblelix.framework.Service;
import com.oblelix.framework.exceptions.ConfigException;
import com.oblelix.framework.exceptions.FrameException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class JMailService implements Service {
	private static JMailService ins = new JMailService();
	private static Logger log = LogManager.getLogger(JMailService.class);
	private static String sname = "JMailService";
	
	private static String confFile = "ConfFile";

	private Properties props = new Properties();
	private JMailService() {}
	
	public String getName() {
		return sname;
	}
	
	/* （非 Javadoc）
	 * @see com.oblelix.framework.Service#initialize(java.util.Map)
	 */
	public void initialize(Map params) throws FrameException {
		String ss = (String)params.get("StartService");
		
		// Without StartService=true, props stays empty, so sendMail has no settings to read.
		if(!"true".equalsIgnoreCase(ss)) {
			return;
		}
		
		String fi = (String)params.get(confFile);
		try {
			InputStream in = new FileInputStream(FrameworkConstant.APP_CONTEXT_PATH + fi);
			props.load(in);
			in.close();
		} catch (Exception e) {
			throw new ConfigException("MSG_FRM_CANNOT_CREATE_SERVICE", e);
		}
	}
	
	public void destroyService() throws FrameException {
		
	}	
	
	public static JMailService getInstance() {
		return ins;
	}
	
	public void sendMail(String prefix, Object[] titleParams, Object[] contentParams) throws Exception {
		try {
			log.debug("send mail : prefix="+prefix);
			Properties pro = new Properties();
			pro.put("mail.smtp.host", props.get("mail.smtp.host"));
			pro.put("mail.smtp.port", props.get("mail.smtp.port"));
			pro.put("mail.debug", props.getProperty("mail.debug", "false"));
			Session session = null;
			// mail.smtp.auth must be defined in the file; when it is "true", the session
			// authenticates with mail.username and mail.password.
			if(props.getProperty("mail.smtp.auth").equalsIgnoreCase("true")) {
				// getDefaultInstance returns the JVM-wide default session, and the properties are
				// used only when that session is first created, so settings from the first call
				// stay in effect.
				session = Session.getDefaultInstance(pro, new Authenticator(){
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(props.getProperty("mail.username"), props.getProperty("mail.password"));
					}
				});
			}
			else {
				session = Session.getDefaultInstance(pro);
			}
			
			Message msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(props.getProperty("mail.from")));
			String to = props.getProperty(prefix+".to");
			// A value such as "one;two; " gives two recipients, with blank parts skipped; a ";" at
			// index 0 is not split and goes to the single-address branch.
			if(to.indexOf(";")>0){
				String[] tos = to.split(";");
				ArrayList al = new ArrayList();
				for (int i = 0; i < tos.length; i++) {
					if(tos[i].trim().length() > 0){
						al.add(new InternetAddress(tos[i].trim()));
					}
				}
				msg.setRecipients(Message.RecipientType.TO, (InternetAddress[])al.toArray(new InternetAddress[0]));
			} 
			else {
				msg.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
			}
			String title = props.getProperty(prefix+".title");
			if(titleParams == null || titleParams.length == 0 ){
				msg.setSubject(title);
			}
			else{
				// MessageFormat replaces {0}, {1} and so on with the parameters; for example,
				// "Order {0}" with {"42"} gives "Order 42".
				msg.setSubject(MessageFormat.format(title, titleParams));
			}
			String cont = props.getProperty(prefix+".content");
			// An absent or empty body is set as it is; any other body is always formatted, even
			// when contentParams is null.
			if(cont == null || cont.length() == 0 ){
				msg.setText(cont);
			}
			else{
				msg.setText(MessageFormat.format(cont, contentParams));
			}
			msg.setSentDate(new Date());
			
			Transport.send(msg);
			log.info("Send Mail Success : "+msg.getSubject()+" to " + Arrays.toString(msg.getRecipients(Message.RecipientType.TO)));
		}
		catch(Exception t) {
			// Failures are logged and then rethrown, so the caller still sees them.
			log.error("Send Mail Failed : " ,t);
			throw t;
		} 
	}
	
	/**
	 * Manual test that starts the service and sends the message configured under prefix ddmw, with
	 * no title parameters and a string and the current date as body parameters.
	 */
	public static void main(String[] args) throws Exception {
		HashMap hm = new HashMap();
		hm.put("StartService", "true");
		JMailService.getInstance().initialize(hm);
		JMailService.getInstance().sendMail("ddmw",null,new Object[]{"kkkkkk",new Date()});
	}
	
}
