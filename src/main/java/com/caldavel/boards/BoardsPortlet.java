package com.caldavel.boards;

import com.ibm.portal.ac.AccessControlHome;
import com.ibm.portal.ac.AccessControlRuntimeModel;
import com.ibm.portal.ac.data.RoleType;
import com.ibm.portal.content.ContentNode;
import com.ibm.portal.identification.Identification;
import com.ibm.portal.navigation.NavigationNode;
import com.ibm.portal.navigation.NavigationSelectionModel;
import com.ibm.portal.portlet.service.PortletServiceHome;
import com.ibm.portal.portlet.service.model.NavigationSelectionModelProvider;
import com.ibm.portal.portlet.service.model.PortletModelProvider;
import com.ibm.portal.portletmodel.PortletWindow;
import com.ibm.portal.um.PumaProfile;
import com.ibm.portal.um.User;
import com.ibm.portal.um.portletservice.PumaHome;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ValidatorException;
import javax.portlet.WindowState;

import org.apache.commons.codec.binary.Base64;

/**
 * A portlet based on GenericPortlet that embeds Boards
 */
public class BoardsPortlet extends GenericPortlet {

	/**
	 * Class name used as the logger name and as the source class in every logp call.
	 */
	private static final String clsName = BoardsPortlet.class.getName();
	private static final Logger log = Logger.getLogger(clsName);

    /**
     * Must end with '/' because getJspFilePath appends the markup folder directly.
     */
    public static final String JSP_FOLDER    = "/_HuddoBoards/jsp/";// JSP folder name
    public static final String VIEW_JSP      = "BoardsPortletView";// JSP file name to be rendered on the view mode
    public static final String EDIT_JSP      = "BoardsPortletEdit";// JSP file name to be rendered on the edit mode
    public static final String CONFIG_JSP    = "BoardsPortletConfig";// JSP file name to be rendered on the configure mode
    /**
     * The presence of this parameter, or CONFIG_SUBMIT, tells processAction which form was
     * submitted and so which key prefix to store.
     */
    public static final String EDIT_SUBMIT   = "BoardsPortletEditSubmit";// Action name on the edit screen
    public static final String CONFIG_SUBMIT = "BoardsPortletConfigSubmit";// Action name on the configure screen
    //Render parameter names that hold the error message and error keys between action and render
    public static final String ERROR_MESSAGE		= "BoardsPortletErrorMessage";
    public static final String ERROR_KEYS			= "BoardsPortletErrorKeys";
    private static final PortletMode CUSTOM_CONFIG_MODE = new PortletMode("config");//The name of the custom config mode
    private static final PortletMode CUSTOM_EDIT_MODE = new PortletMode("edit_defaults");//The name of the custom edit mode
    private static InitialContext ctx = null;
    private static Identification ident = null;
    
    static {
    	// If either lookup fails, ctx or ident stays null, and every later lookup or serialize
    	// call throws inside the callers' catch blocks, which turns the result into null fields.
    	try {
			ctx = new InitialContext();
	        ident = (Identification) ctx.lookup("portal:service/Identification");
		} catch (NamingException e) {
			e.printStackTrace();
		}    	
        
    }

    public static ResourceBundle getBundle(Locale loc) {
    	String bundleName = "com.caldavel.boards.nl.BoardsPortletResource";
    	return ResourceBundle.getBundle(bundleName, loc);
    }

    /**
     * Returns def when the key is missing. With useDefIfBlank, an empty value also gives def, e.g.
     * "label.x=" yields def rather than "".
     */
    public static String getBundleString(ResourceBundle bundle, String key,
			String def, boolean useDefIfBlank) {
    	String s = null;
    	try {
    		s= bundle.getString(key);
    	} catch (MissingResourceException e) {
    		return def;
    	}
    	if (useDefIfBlank && s.length() == 0)
    		s = def;
		return s;
	}
    
    /**
     * Returns null when any lookup fails or no node is selected. The failure is only printed, so
     * callers must cope with null.
     */
    public static ContentNode getCurrentPage(PortletRequest req, PortletResponse resp) {
    	try {
	    	// Look up the navigation selection model service home
	    	PortletServiceHome psh = (PortletServiceHome) ctx.lookup("portletservice/com.ibm.portal.portlet.service.model.NavigationSelectionModelProvider");
	    	// To be able to use NavigationSelectionModel service
	    	NavigationSelectionModelProvider provider = (NavigationSelectionModelProvider)psh.getPortletService(NavigationSelectionModelProvider.class);
	    	NavigationSelectionModel<NavigationNode> nsm = provider.getNavigationSelectionModel(req, resp);
	    	NavigationNode navNode = nsm.getSelectedNode();
	    	return navNode.getContentNode();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * Returns null when cfg.BaseURL is empty or any step throws, and the bare host when pref.Mode
     * is unknown. For example, host H, server "portal" and mode "my" give
     * H/auth/dx/cG9ydGFs?redirect_to=/my.
     */
    public static String getIFrameUrl(PortletRequest req, PortletResponse resp) {
    	final String funcName = "getIFrameUrl";
    	try {
	    	// Get the configured/preference Boards host name
	    	PortletPreferences prefs = req.getPreferences();
	    	String boardsHost = prefs.getValue("cfg.BaseURL", "");
	    	log.logp(Level.FINE, clsName, funcName, "Pref cfg.BaseURL = "+boardsHost);
	    	if (boardsHost.length() == 0) return null;
	    	
	    	// Get configured view mode; an unknown mode falls back to the bare host
	    	String modeVal = prefs.getValue("pref.Mode", "");
	    	log.logp(Level.FINE, clsName, funcName, "Pref pref.Mode = "+modeVal);
	    	RadioPrefMode mode = RadioPrefMode.getByValue(modeVal);
	    	if (mode == null) {
				log.logp(Level.WARNING, clsName, funcName, "Unknown mode "+modeVal);
	    		return boardsHost;
	    	}
	    	
	    	// Get the current page id and build up the request URL
	    	String auth = "/auth/dx/";
	    	String server = req.getServerName();
	    	// Base64 of the UTF-8 bytes of the server name, e.g. "portal" becomes "cG9ydGFs".
	    	String serverEnc = Base64.encodeBase64String(server.getBytes("UTF-8"));
	    	String baseURL = boardsHost + auth + serverEnc + "?redirect_to=";
	    	ContentNode node = getCurrentPage(req, resp);
	    	// The page id is serialized for every mode, so a failed page lookup returns null even
	    	// for modes that don't use it.
	    	String pageId = ident.serialize(node.getObjectID());
	    	String redir = mode.getPath();
	    	// Only PageBoards and Board append an id; their paths end in '/' for this.
	    	if (mode == RadioPrefMode.PageBoards)
	    		redir += pageId;
	    	else if (mode == RadioPrefMode.Board)
	    		redir += prefs.getValue("pref.Board", "");
	    	
	    	return baseURL + redir;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }

    /**
     * Never throws. Each of the three steps fails on its own, leaving its fields null (or isAdmin
     * false) and logging SEVERE.
     */
    public static InstanceInfo getInstanceInfo(PortletRequest req, PortletResponse resp) {
    	final String funcName = "getInstanceInfo";

        // Get the current page id in serialized format.
        // This makes it easier to pass it round the system
        ContentNode node = getCurrentPage(req, resp);
        
        String pageId = null;
        String pageTitle = null;
        String instId = null;
        // One try covers page and instance, so a page failure also leaves instId null.
        try {
	        pageId = ident.serialize(node.getObjectID());
	        pageTitle = node.getTitle(req.getLocale());
	        // Title falls back from the request locale to English, then to the root locale.
	        if (pageTitle == null) {
	        	pageTitle = node.getTitle(Locale.ENGLISH);
	        }
	        if (pageTitle == null) {
	        	pageTitle = node.getTitle(Locale.ROOT);
	        }
        // Get this instance of the portlet
        PortletServiceHome psh = (PortletServiceHome) ctx.lookup("portletservice/com.ibm.portal.portlet.service.model.PortletModelProvider");
        // To be able to use PortletModelProvider service
        PortletModelProvider pmp = (PortletModelProvider)psh.getPortletService(PortletModelProvider.class);
        PortletWindow pw = pmp.getCurrentPortletWindow(req);
		instId = ident.serialize(pw.getObjectID());
        } catch (Exception e) {
        	e.printStackTrace();
        	log.logp(Level.SEVERE, clsName, funcName, "Failed to get portlet instance id. "+e.toString());
        }
        
        // Get the current user - serialise as for the page
		String uid = null;
		String umail = null;
		String uname = null;
		User user = null;
        try {        
        	PortletServiceHome psh = (PortletServiceHome) ctx.lookup( "portletservice/com.ibm.portal.um.portletservice.PumaHome" );
        	PumaHome ph = ( PumaHome ) psh.getPortletService( PumaHome.class );
        	PumaProfile prof = ph.getProfile( req );
        	user = prof.getCurrentUser();
        	uid = ident.serialize(user.getObjectID());
        	// The unique name of the user
        	uname = user.getObjectID().getUniqueName();
			
			// The user attributes are a Map with variable keys; used as fallback for name and mail
	        Map<String, Object> attribs = prof.getAttributes(user, prof.getDefinedUserAttributeNames());
            // The attribute dump only happens when FINE is enabled for this logger.
            if (log.isLoggable(Level.FINE)) {
	        	log.logp(Level.INFO, clsName, funcName, "User attributes:");
		        for(Map.Entry<String, Object> entry : attribs.entrySet()) {
		        	log.logp(Level.INFO, clsName, funcName, "  "+entry.getKey()+" = "+entry.getValue().toString());
		        }
	        }
	        // The unique name wins; the "name" then "cn" attributes are only fallbacks.
	        if (uname == null) {
	        	uname = getValueString(attribs, "name");
	        }
	        if (uname == null) {
	        	uname = getValueString(attribs, "cn");
	        }
	        // "mail" is preferred over "email".
	        umail = getValueString(attribs, "mail");
        	if (umail == null) {
        		umail = getValueString(attribs, "email");
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        	log.logp(Level.SEVERE, clsName, funcName, "Failed to get user details. "+e.toString());
        }
        
		// Check to see if the user has the editor role on the current page
		boolean isAdmin = false;
		// Without a current user isAdmin stays false. Editor permission on the current page is
		// what counts as admin.
		if (user != null) {
        	try {
        		AccessControlHome ach = (AccessControlHome) ctx.lookup("portal:service/accesscontrol/home");
        		AccessControlRuntimeModel acrm = ach.getAccessControlRuntimeModel(node);
        		if (acrm.hasPermission(user, RoleType.EDITOR)) {
        			isAdmin = true;
        		}
            } catch (Exception e) {
            	e.printStackTrace();
            	log.logp(Level.SEVERE, clsName, funcName, "Failed to get user isAdmin. "+e.toString());
            }
		}
	    
		// Send these back now
		return new InstanceInfo(pageId, pageTitle, instId, uid, uname, umail, isAdmin);
    }  
    
    /**
     * Always "jsp" regardless of markup.
     */
    private static String getJspExtension(String markupName) {
        return "jsp";
    }

    /**
     * The wps.markup property takes precedence over the content type. For example, "html" with
     * VIEW_JSP gives /_HuddoBoards/jsp/html/BoardsPortletView.jsp.
     */
    private static String getJspFilePath(PortletRequest request, String jspFile) {
        String markup = request.getProperty("wps.markup");
        if (markup == null) {
            markup = getMarkup(request.getResponseContentType());
        }
        return BoardsPortlet.JSP_FOLDER + markup + "/" + jspFile + "."
                + getJspExtension(markup);
    }

    /**
     * Only WML maps to its own folder; every other content type, including null, uses html.
     */
    private static String getMarkup(String contentType) {
        if ("text/vnd.wap.wml".equals(contentType))
            return "wml";
        return "html";
    }

    /**
     * Only pref.Mode has radio options: the mode values in enum order. Any other name gives null,
     * which renderPref turns into an error row.
     */
    private static String [] getRadioValues(String name) {
    	if ("pref.Mode".equals(name)) {
    		RadioPrefMode[] vals = RadioPrefMode.values();
    		
    		String result[] = new String[vals.length];
    		for (int i=0; i < vals.length; i++) {
    			result[i] = vals[i].toString();
    		}
    		return result;
    	}
    	return null;
    }

    /**
     * For multi-valued attributes (List or array) only the first element is returned. A missing
     * key gives null.
     */
    private static String getValueString(Map<String, Object> map, String key) {
    	Object val = map.get(key);
    	if (val == null) return null;

    	// Multi-valued attributes: take the first value
    	if (val instanceof List) {
    		return ((List<?>)val).get(0).toString();	
    	}
    	if (val instanceof Object[]) {
    		return ((Object[])val)[0].toString();
    	}
    	return val.toString();
    }

    // Escapes text for use inside an HTML attribute value
    private static String escapeHtml(String s) {
    	// Covers both quote kinds, so a value can't end the quoted attribute it is placed in, e.g.
    	// a"b becomes a&quot;b.
    	StringBuilder sb = new StringBuilder(s.length());
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		switch (c) {
    		case '&': sb.append("&amp;"); break;
    		case '<': sb.append("&lt;"); break;
    		case '>': sb.append("&gt;"); break;
    		case '"': sb.append("&quot;"); break;
    		case '\'': sb.append("&#39;"); break;
    		default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
	public static String renderPref(PortletPreferences prefs, String name, PrefType type, Locale loc) {
    	final String funcName = "renderPref";
    	// A null or empty name renders nothing.
    	if (name == null || name.length() == 0) return "";
    	ResourceBundle bundle = getBundle(loc);
    	// The label falls back to the preference name when the bundle key is missing or blank.
    	String label = getBundleString(bundle, "label."+name, name, true);
    	String prefVal = prefs.getValue(name, "");
    	log.logp(Level.FINE, clsName, funcName, "Pref "+name+" = "+prefVal);
    	if (type == PrefType.Text) {
	    	return "<label><span>"+label+"</span>"+
					"<span> <input type=\"text\" name=\""+name+"\" value=\""+escapeHtml(prefVal)+ "\"></span></label>";
    	} else if (type == PrefType.Radio) {
        	String [] values = getRadioValues(name);
        	if (values == null) return "<div class=\"row\">Error: Radio values not defined.</div>";        		
        	
        	// Labels are split on '|' and matched to the values by position. A missing or empty
        	// label shows the raw value: "Page|My" labels the first two options, and the rest show
        	// "public", "board" and so on.
        	String [] labels = getBundleString(bundle, "radio.labels."+name, "", false).split("\\|");
        	
        	StringBuilder sb = new StringBuilder();
        	sb.append("<div class=\"row\"><span>"+label+
	    	 				"</span><span class=\"\">");
        	for (int i=0; i < values.length; i++) {
        		String s = i < labels.length ? labels[i] : "";
				sb.append("<label>")
						.append("<input type=\"radio\" name=\"")
						.append(name).append("\" value=\"")
						.append(values[i]).append("\"")
						.append(values[i].equals(prefVal) ? " checked" : "")
						.append("> ").append((s.length()==0?values[i]:s))
						.append("</label>");
        	}
        	return sb.toString()+
        			"</span></div>";
    	} else {
    		return "<div class=\"row\">Error: Unknown preference field type.</div>";
    	}
    }
    
    /**
     * Render custom configure mode.
     * @param request with which to render the view
     * @param response for rendering
     * @throws PortletException
     * @throws IOException
     */
    protected void doCustomConfigure(
            RenderRequest request, RenderResponse response)
            throws PortletException, IOException
    {
        // Set the response content type for the client.
        response.setContentType(request.getResponseContentType());

        // Get the renderer dispatcher for the config JSP
        PortletRequestDispatcher rd =
            getPortletContext().getRequestDispatcher(getJspFilePath(request, CONFIG_JSP));
        rd.include(request, response);
    }

    /**
     * Use the request of the render method to decide which render method
     * should be executed
     * @param request with which to render the view
     * @param response for rendering
     * @throws PortletException
     * @throws IOException
     */
    @Override
	protected void doDispatch(RenderRequest request, RenderResponse response)
            throws PortletException, IOException
    {
        // Figure out if we should do the default render of the custom mode.
        if (!WindowState.MINIMIZED.equals(request.getWindowState())) {
            PortletMode mode = request.getPortletMode();
            // Perform the custom mode behaviour
            if (CUSTOM_CONFIG_MODE.equals(mode)) {
                doCustomConfigure(request, response);
                return;
            } else if (CUSTOM_EDIT_MODE.equals(mode)) {
                // The edit_defaults mode reuses the normal edit JSP.
                doEdit(request, response);
                return;
            }
        }
        super.doDispatch(request, response);
    }

    @Override
	public void doEdit(RenderRequest request, RenderResponse response)
            throws PortletException, IOException
    {
        // Set the response content type for the client.
        response.setContentType(request.getResponseContentType());

        // Get the renderer dispatcher for the edit JSP
        PortletRequestDispatcher rd =
            getPortletContext().getRequestDispatcher(getJspFilePath(request, BoardsPortlet.EDIT_JSP));
        rd.include(request, response);
    }

    /**
     * @see javax.portlet.GenericPortlet#doView(RenderRequest, RenderResponse)
     */
    @Override
	public void doView(RenderRequest request, RenderResponse response)
            throws PortletException, IOException
    {
        // Set the response content type for the client.
        response.setContentType(request.getResponseContentType());

        // Get the renderer dispatcher for the view JSP
        PortletRequestDispatcher rd =
            getPortletContext().getRequestDispatcher(getJspFilePath(request, BoardsPortlet.VIEW_JSP));
        rd.include(request, response);
    }

    /**
     * @see javax.portlet.GenericPortlet#init()
     */
    @Override
    public void init() throws PortletException {
        super.init();
    }

    /**
     * Handle processing of action (e.g. form submissions) for the edit
     * and the configure screens, processing the values in the request
     * and storing them in the Preferences store
     *
     * @param request Action Request
     * @param response Action Response
     * @throws PortletException
     * @throws IOException
     * @see javax.portlet.GenericPortlet#processAction(ActionRequest, ActionResponse)
     */
    @Override
	public void processAction(ActionRequest request, ActionResponse response)
            throws PortletException, IOException
    {
    	// Check which Submit button was pressed
        if (request.getParameter(EDIT_SUBMIT) != null ||
            	request.getParameter(CONFIG_SUBMIT) != null)
        {
            PortletPreferences prefs = request.getPreferences();
            boolean	doSave = false;
            
        	// Check if this is the edit or config submission
            String pfx = request.getParameter(CONFIG_SUBMIT) == null ? "pref." : "cfg.";
        	
            try {
            	// Iterate over the parameters sent back. Only names starting with the prefix are stored.
                Map<String, String[]> params = request.getParameterMap();
                for (Map.Entry<String, String[]> entry: params.entrySet()) {
                	String key = entry.getKey();
                	if (key.startsWith(pfx)) {
	                	// Only the first value of a multi-valued parameter is kept.
	                	prefs.setValue(key, entry.getValue()[0]);
	                	doSave = true;
                	}
                }
        		// Nothing is stored, and no validation runs, when no parameter matched the prefix.
        		if (doSave)
                	prefs.store();
                // Switches back to view only after a successful store. On any failure the mode is
                // unchanged, so the form is shown again.
                response.setPortletMode(PortletMode.VIEW);
                return;
            } catch(ValidatorException ve) {
                // Report the original error message back to the view:
                response.setRenderParameter(ERROR_MESSAGE, ve.getMessage());
                // Report error keys back to the view:
                Enumeration<String> failedKeys = ve.getFailedKeys();
                // ERROR_KEYS is set only when the validator reported at least one key.
                // ERROR_MESSAGE is always set on validation failure.
                if ((failedKeys != null) && failedKeys.hasMoreElements()) {
                    ArrayList<String> errors = new ArrayList<String>();
                    while (failedKeys.hasMoreElements())
                        errors.add(failedKeys.nextElement());
                    response.setRenderParameter(ERROR_KEYS,
                            errors.toArray(new String[errors.size()]));
                }
            } catch(Exception e) {
            	// Other failures are only printed. No error parameter reaches the form.
            	e.printStackTrace();
            }
        }
    }
    
    @Override
    public void serveResource(ResourceRequest request, ResourceResponse response)
    		throws PortletException, IOException {
    	String resourceID = request.getResourceID();
    	if (resourceID.equals("resourceID")) {
    	}
    }
}
