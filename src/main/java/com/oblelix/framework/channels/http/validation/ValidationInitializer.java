/*
 * Servlet whose init loads the validation config at startup: it reads the configFile init
 * parameter, maps it to a real path in the web app and has ValidConfigManager parse the file. Any
 * failure becomes a ServletException, so the servlet fails to start.
 */
package com.oblelix.framework.channels.http.validation;

import com.oblelix.framework.exceptions.ConfigException;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class ValidationInitializer extends HttpServlet {

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		String configFilename = config.getInitParameter("configFile");
		ServletContext ctx = config.getServletContext();
		if (configFilename == null) {
			System.err.println("ValidationInitializer: Can not load valid config file");
			throw new ServletException("ValidationInitializer: Can not load valid config file");
		}
		// getRealPath returns null when the container cannot map the path to a file, as when
		// content is served from a packed archive; loadValidConfig then rejects it.
		configFilename = ctx.getRealPath(configFilename);
	
		try {
			loadValidConfig(configFilename);
		} catch (ConfigException ex) {
			System.err.println("ValidationInitializer: load valid Config File fail");
			throw new ServletException("ValidationInitializer: load valid Config File fail", ex);
		}
	}

	public void loadValidConfig(String filename) throws ConfigException {
		// A null or empty path and errors during loading fail with a ConfigException, so init fails.
		if (filename == null || "".equals(filename)) {
			System.err.println("missing the init parameter [filename]");
			System.err.println("Fail to Load valid_config.xml");
			throw new ConfigException("frm.msg.ConfigException");
		} else {
			try {
				ValidConfigManager manager = ValidConfigManager.getInstance();
				manager.init(new File(filename));
				System.out.println("ValidConfig loaded.");
			} catch (Exception e) {
				// Wrapping every exception, unchecked ones from parsing included, keeps
				// ConfigException as the only failure type callers see.
				throw new ConfigException("frm.msg.ConfigException", e);
			}
		}
	}

	public ValidConfigManager getValidConfigManager()
	{
		// Returns the shared singleton, which holds whatever the last init loaded.
		return ValidConfigManager.getInstance();
	}

}
