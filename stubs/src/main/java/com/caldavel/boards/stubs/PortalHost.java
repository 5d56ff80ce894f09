// Stand-in for IBM WebSphere Portal, the host: it runs the real portlet as WEB-INF/portlet.xml declares
// it, and its JSPs, in embedded Tomcat, one portlet on a plain page. For trying and testing; never deployed.
package com.caldavel.boards.stubs;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletResponse;
import javax.portlet.PortletURL;
import javax.portlet.PreferencesValidator;
import javax.portlet.ValidatorException;
import javax.portlet.WindowState;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortalContext;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletPreferences;
import org.springframework.mock.web.portlet.MockPortletRequestDispatcher;
import org.springframework.mock.web.portlet.MockPortletURL;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.springframework.mock.web.portlet.ServletWrappingPortletContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortalHost extends HttpServlet {

	private static final long serialVersionUID = 1L;

	// The stored preferences, kept in memory between requests
	public Map<String, String[]> saved = new HashMap<String, String[]>();
	private Portlet portlet;
	private Set<PortletMode> modes = new LinkedHashSet<PortletMode>();
	private MockPortalContext portal;
	private MockPortletConfig config;
	private PreferencesValidator validator;
	// The servlet request and response that a render includes the JSPs into
	private HttpServletRequest httpRequest;
	private HttpServletResponse httpResponse;

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("host.port", 8080), new PortalHost()).getServer().await();
	}

	// Binds the portal services and serves the host at http://localhost:port/
	public static Tomcat start(int port, PortalHost host) throws Exception {
		PortalServices.bind();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		tomcat.setPort(port);
		tomcat.getConnector();
		StandardContext context = (StandardContext) tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
		context.setParentClassLoader(PortalHost.class.getClassLoader());
		context.setFailCtxIfServletStartFails(true);
		Tomcat.addServlet(context, "portal", host).setLoadOnStartup(1);
		context.addServletMappingDecoded("", "portal");
		tomcat.start();
		if (context.getState() != LifecycleState.STARTED)
			throw new IllegalStateException("The portlet's web application did not start");
		return tomcat;
	}

	private static List<String> texts(Element parent, String tag) {
		List<String> texts = new ArrayList<String>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			texts.add(nodes.item(i).getTextContent().trim());
		return texts;
	}

	// Reads WEB-INF/portlet.xml, then creates and inits the portlet it declares
	@Override
	public void init() throws ServletException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Element xml = factory.newDocumentBuilder().parse(getServletContext().getResourceAsStream("/WEB-INF/portlet.xml")).getDocumentElement();
			for (String mode : texts(xml, "portlet-mode"))
				modes.add(new PortletMode(mode));
			portal = new MockPortalContext(new ArrayList<PortletMode>(modes), Arrays.asList(WindowState.NORMAL, WindowState.MAXIMIZED, WindowState.MINIMIZED));
			ServletWrappingPortletContext context = new ServletWrappingPortletContext(getServletContext()) {
				@Override
				public PortletRequestDispatcher getRequestDispatcher(final String path) {
					return new MockPortletRequestDispatcher(path) {
						@Override
						public void include(PortletRequest request, PortletResponse response) throws PortletException, IOException {
							httpRequest.setAttribute("javax.portlet.request", request);
							httpRequest.setAttribute("javax.portlet.response", response);
							httpRequest.setAttribute("javax.portlet.config", config);
							try {
								getServletContext().getRequestDispatcher(path).include(httpRequest, httpResponse);
							} catch (ServletException e) {
								throw new PortletException(e);
							}
						}
					};
				}
			};
			config = new MockPortletConfig(context, texts(xml, "portlet-name").get(0));
			// Only an English bundle is registered, so every request renders with it, unlike a
			// portal container, which resolves the bundle for the request's locale.
			config.setResourceBundle(Locale.ENGLISH, ResourceBundle.getBundle(texts(xml, "resource-bundle").get(0), Locale.ENGLISH));
			NodeList preferences = xml.getElementsByTagName("preference");
			for (int i = 0; i < preferences.getLength(); i++) {
				Element preference = (Element) preferences.item(i);
				saved.put(texts(preference, "name").get(0), texts(preference, "value").toArray(new String[0]));
			}
			validator = (PreferencesValidator) Class.forName(texts(xml, "preferences-validator").get(0)).newInstance();
			portlet = (Portlet) Class.forName(texts(xml, "portlet-class").get(0)).newInstance();
			portlet.init(config);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	// The saved preferences; a store() the validator refuses leaves them as they were
	private PortletPreferences preferences() throws PortletException {
		MockPortletPreferences preferences = new MockPortletPreferences() {
			@Override
			public void store() throws IOException, ValidatorException {
				super.store();
				// One map holds the preferences for every user and window, whereas a portal
				// container keeps them per user and portlet window.
				saved = new HashMap<String, String[]>(getMap());
			}
		};
		preferences.setPreferencesValidator(validator);
		for (Map.Entry<String, String[]> entry : saved.entrySet())
			preferences.setValues(entry.getKey(), entry.getValue());
		return preferences;
	}

	// The portlet mode that the query names, view where it names none
	private static String mode(HttpServletRequest req) {
		return req.getParameter("mode") == null ? "view" : req.getParameter("mode");
	}

	// Renders the portlet in the mode that the query names, on a page with a link to each mode
	@Override
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		final String mode = mode(req);
		MockRenderRequest request = new MockRenderRequest(portal, config.getPortletContext());
		request.setPortletMode(new PortletMode(mode));
		if (req.getParameter("windowState") != null)
			request.setWindowState(new WindowState(req.getParameter("windowState")));
		request.setServerName(req.getServerName());
		request.setParameters(req.getParameterMap());
		MockRenderResponse response = new MockRenderResponse(portal, request) {
			@Override
			public PortletURL createActionURL() {
				return new MockPortletURL(portal, MockPortletURL.URL_TYPE_ACTION) {
					@Override
					public String toString() {
						// The action URL is only a query naming the current mode, unlike a
						// portal's generated action URLs, which carry the window and its state.
						return "?mode=" + mode;
					}
				};
			}
		};
		resp.setContentType("text/html;charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.println("<!DOCTYPE html><html><body><p>");
		for (PortletMode link : modes)
			out.println("<a href=\"?mode=" + link + "\">" + link + "</a>");
		out.println("</p>");
		httpRequest = req;
		httpResponse = resp;
		try {
			request.setPreferences(preferences());
			portlet.render(request, response);
		} catch (PortletException e) {
			throw new ServletException(e);
		}
		out.println("</body></html>");
	}

	// Runs processAction with the form's parameters, then redirects to a render in the mode the action set
	@Override
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		String mode = mode(req);
		MockActionRequest request = new MockActionRequest(portal, config.getPortletContext());
		request.setPortletMode(new PortletMode(mode));
		request.setParameters(req.getParameterMap());
		MockActionResponse response = new MockActionResponse(portal);
		try {
			request.setPreferences(preferences());
			portlet.processAction(request, response);
		} catch (PortletException e) {
			throw new ServletException(e);
		}
		StringBuilder url = new StringBuilder("/?mode=").append(response.getPortletMode() == null ? mode : response.getPortletMode());
		for (Map.Entry<String, String[]> entry : response.getRenderParameterMap().entrySet())
			for (String value : entry.getValue())
				url.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		resp.sendRedirect(url.toString());
	}
}
