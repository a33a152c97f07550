/*
 * Receives POSTed notification bodies, reads each body into one string and checks that it contains
 * a SessionNotification element. It then takes the sid attribute of the first Session element and
 * the part of the target query parameter after its last underscore. Both are posted as a
 * TOKEN_EXPIRE ChannelEvent onto the client channel. A request that fails any check is logged and
 * dropped, with nothing written to the response.
 */
package com.dortevan.upa.framework.aaa;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AAAListenerServlet extends HttpServlet
{
    private final Logger logger = LoggerFactory.getLogger(AAAListenerServlet.class);
    private static final long serialVersionUID = 1L;
    
	/**
	 * The trailing space stops a match on longer element names that only start with
	 * SessionNotification.
	 */
	private static final Pattern SESSION_NOTIFICATION_SEARCH_PATTERN = Pattern.compile("<SessionNotification ");
	/**
	 * The reluctant group stops at the first closing quote, so <Session sid="abc" x="y"> yields
	 * abc.
	 */
	private static final Pattern SESSIONID_SEARCH_PATTERN = Pattern.compile("<Session sid=\"(.*?)\"");
	
	@Override
	protected void doPost(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws ServletException,
			IOException
	{
		BufferedReader reader = httpServletRequest.getReader();
		StringBuilder content = new StringBuilder(512);
		String aLine;
		// readLine strips line terminators, so the patterns search one joined string with no
		// newlines.
		while((aLine = reader.readLine()) != null)
		{
			content.append(aLine);
		}
		reader.close();
		if( content.length() == 0)
		{
			logger.error("AAAListenerServlet.doPost(): Got a blank POST request!  "
					+ "Ignoring!");
			return;
		}
		Matcher m = SESSION_NOTIFICATION_SEARCH_PATTERN.matcher(content);
		if( ! m.find() )
		{
			logger.error("AAAListenerServlet.doPost(): Got a POST request which did not "
					+ "contain SessionNotification.  Ignoring!  Beginning of contents: "
					+ content.substring(0, Math.min(80, content.length()-1))
					+ "...");
			return;			
		}
		m = SESSIONID_SEARCH_PATTERN.matcher(content);
		String sid = null;
		// Only the first Session element found is used.
		if( m.find() )
		{
			sid = m.group(1);
		}
		// An empty attribute such as sid="" is rejected the same as a missing one.
		if( sid == null || sid.length() == 0 )
		{
			logger.error("AAAListenerServlet.doPost(): Got a SessionNotification POST request "
					+ "which did not contain sid.  Ignoring!  "
					+ "Beginning of contents: "
					+ content.substring(0, Math.min(80, content.length()-1))
					+ "...");
			return;			
		}
		String env = httpServletRequest.getParameter("target");
		// A target of a_b_prod gives prod, and a missing target or one with no underscore is
		// rejected. A target ending in an underscore passes with an empty env.
		int envPos = env == null ? -1 : env.lastIndexOf("_");
		if( envPos > -1 )
		{
			env = env.substring(envPos+1);
		} else
		{
			logger.error("AAAListenerServlet.doPost(): Got a SessionNotification POST "
					+ "request which did not contain a valid AAA env in the target param.  "
					+ "Ignoring!  Target: "
					+ env);
			return;		
		}
		ChannelEvent ev = new ChannelEvent();
		ev.setEventType(ChannelEventType.TOKEN_EXPIRE);
		ev.setSid(sid);
		ev.setEnv(env);
		ClientConnector.getClientChannel().post(ev);
	}
}
