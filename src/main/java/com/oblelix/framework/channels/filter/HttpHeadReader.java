/*
 * Servlet filter that builds a HeadData from the HTTP request and stores it as a request attribute
 * before passing the request on, so later code in the chain can read it.
 */
package com.oblelix.framework.channels.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class HttpHeadReader implements javax.servlet.Filter{
	private String attrName = "HTTP_HEAD";
	
	 public void destroy(){
	 	
	 }
	 
	 public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )throws IOException, ServletException{
	 	request.setAttribute(attrName,new HeadData((HttpServletRequest) request));
	 	chain.doFilter(request, response);
	 }
	 
	 public void init( FilterConfig config )throws ServletException{
	 	// The parameter is looked up under the default name HTTP_HEAD; a missing or blank value
	 	// keeps that name.
	 	String param = config.getInitParameter(attrName);
	 	if(param != null && param.trim().length()>0){
	 		attrName = param;
	 	}
	 }
}
