// Stand-in for the IBM WebSphere Portal services that BoardsPortlet looks up in JNDI. They answer
// from the plain state below: the host sets it from system properties, tests set it directly.
package com.caldavel.boards.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.NamingException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

import org.springframework.mock.jndi.SimpleNamingContextBuilder;

import com.ibm.portal.ObjectID;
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

public class PortalServices implements Identification, PortletServiceHome, NavigationSelectionModelProvider,
		PortletModelProvider, PumaHome, PumaProfile, AccessControlHome, AccessControlRuntimeModel {

	// The current page, the portlet window and the signed-in user
	public static String pageId = System.getProperty("portal.pageId", "Z6_PAGE");
	public static Map<Locale, String> pageTitles = new HashMap<Locale, String>();
	public static String windowId = System.getProperty("portal.windowId", "Z7_WINDOW");
	public static String userId = System.getProperty("portal.userId", "Z9_USER");
	public static String userUniqueName = System.getProperty("portal.user", "uid=wpsadmin,o=defaultWIMFileBasedRealm");
	public static Map<String, Object> userAttributes = new HashMap<String, Object>();
	public static boolean editor = Boolean.parseBoolean(System.getProperty("portal.editor", "true"));

	static {
		pageTitles.put(Locale.ENGLISH, System.getProperty("portal.pageTitle", "Home"));
		userAttributes.put("cn", System.getProperty("portal.cn", "wpsadmin"));
		userAttributes.put("mail", System.getProperty("portal.mail", "wpsadmin@localhost"));
	}

	// Binds the services under the names BoardsPortlet looks them up by
	public static void bind() throws NamingException {
		SimpleNamingContextBuilder builder = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		PortalServices services = new PortalServices();
		builder.bind("portal:service/Identification", services);
		builder.bind("portal:service/accesscontrol/home", services);
		for (Class<?> service : new Class<?>[] {NavigationSelectionModelProvider.class, PortletModelProvider.class, PumaHome.class})
			builder.bind("portletservice/" + service.getName(), services);
	}

	// An object id: serialize gives the id, getUniqueName the unique name
	private static class Id implements ObjectID {
		private final String id;
		private final String uniqueName;

		Id(String id, String uniqueName) {
			this.id = id;
			this.uniqueName = uniqueName;
		}

		public String getUniqueName() {
			return uniqueName;
		}
	}

	public String serialize(ObjectID id) {
		return ((Id) id).id;
	}

	public Object getPortletService(Class<?> service) {
		// The requested class is ignored and this one object answers for every service, whereas
		// the portal returns the service registered for that interface.
		return this;
	}

	public NavigationSelectionModel<NavigationNode> getNavigationSelectionModel(PortletRequest req, PortletResponse resp) {
		final ContentNode page = new ContentNode() {
			public ObjectID getObjectID() {
				return new Id(pageId, null);
			}

			public String getTitle(Locale locale) {
				return pageTitles.get(locale);
			}
		};
		NavigationNode node = () -> page;
		return () -> node;
	}

	public PortletWindow getCurrentPortletWindow(PortletRequest req) {
		return () -> new Id(windowId, null);
	}

	public PumaProfile getProfile(PortletRequest req) {
		return this;
	}

	public User getCurrentUser() {
		return () -> new Id(userId, userUniqueName);
	}

	public List<String> getDefinedUserAttributeNames() {
		return new ArrayList<String>(userAttributes.keySet());
	}

	public Map<String, Object> getAttributes(User user, List<String> names) {
		// The user argument is ignored, so every user gets the same attributes.
		Map<String, Object> attributes = new HashMap<String, Object>(userAttributes);
		attributes.keySet().retainAll(names);
		return attributes;
	}

	public AccessControlRuntimeModel getAccessControlRuntimeModel(ContentNode node) {
		return this;
	}

	public boolean hasPermission(User user, RoleType role) {
		// Ignores the user and answers from the single editor flag, and only for the editor role.
		return editor && role == RoleType.EDITOR;
	}
}
