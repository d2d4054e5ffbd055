package com.lanvadex.generator.utils;

import com.lanvadex.generator.app.FlashEnvironment;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What a command may learn about the request it runs for. The servlet fills in the request,
 * response and servlet context only when the extended data source is enabled; otherwise they
 * stay null.
 */
public class GenInfo
{
	private FlashEnvironment mEnvironment = null;
	private HttpServletRequest mRequest = null;
	private HttpServletResponse mResponse = null;
	private ServletContext mServletContext = null;

	public void setEnvironment(FlashEnvironment env) { mEnvironment = env; }

	public FlashEnvironment getEnvironment() { return mEnvironment; }

	public void setRequestBuffer(HttpServletRequest request) { mRequest = request; }

	public HttpServletRequest getRequestBuffer() { return mRequest; }

	public void setResponseBuffer(HttpServletResponse response) { mResponse = response; }

	public HttpServletResponse getResponseBuffer() { return mResponse; }

	public void setServletContext(ServletContext context) { mServletContext = context; }

	public ServletContext getServletContext() { return mServletContext; }
}
