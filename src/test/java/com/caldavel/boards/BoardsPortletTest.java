/*
 * Exercises the boards portlet end to end. One embedded host, started once for the whole class,
 * serves it over HTTP, and the tests drive it with GET renders and POSTed forms. They then read
 * back the preferences that the host keeps in its saved map. save replaces that map before a test,
 * post returns the redirect that follows an action, and get returns a rendered page, so a post's
 * Location can be fed back into get. Two tests call BoardsPortlet's static helpers directly with
 * Spring portlet mocks, and the instance-info test changes PortalServices' static fields, which
 * the running host also reads.
 */
package com.caldavel.boards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.portlet.MockPortletPreferences;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

import com.caldavel.boards.stubs.PortalHost;
import com.caldavel.boards.stubs.PortalServices;

// Drives the portlet through the stand-in host, as a user would, and through the stand-in portal services
public class BoardsPortletTest {

	private static final String BOARDS = "https://boards.example.com";
	/**
	 * The frame URLs expected for the page, board and my modes start with this prefix and end with
	 * the path the mode chooses.
	 */
	private static final String REDIRECT = BOARDS + "/auth/dx/bG9jYWxob3N0?redirect_to=";
	private static PortalHost host = new PortalHost();
	private static Tomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets Tomcat bind any free port, and url() reads back the port actually bound from
		// the connector.
		tomcat = PortalHost.start(0, host);
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	private static void save(String... pairs) {
		// Clearing first drops the defaults the host loaded from portlet.xml, so a test sees only
		// the pairs it names. Arguments go name, value, name, value, and an odd count fails on the
		// missing value.
		host.saved.clear();
		for (int i = 0; i < pairs.length; i += 2)
			host.saved.put(pairs[i], new String[] {pairs[i + 1]});
	}

	private static String saved(String name) {
		// Gives the first stored value, or null when the name is not stored.
		return host.saved.containsKey(name) ? host.saved.get(name)[0] : null;
	}

	private static URL url(String query) throws IOException {
		return new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/?" + query);
	}

	private static String get(String query) throws IOException {
		try (Scanner in = new Scanner(url(query).openStream(), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body as one token.
			return in.useDelimiter("\\A").next();
		}
	}

	// Posts a form to the action URL that the JSPs write and gives where the host redirects
	private static String post(String mode, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url("mode=" + mode).openConnection();
		// Redirects are not followed, so the 302 and its Location header stay readable.
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.getBytes("UTF-8"));
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	@Test
	public void savesStoreTheirOwnPrefixAndReturnToView() throws Exception {
		save("pref.Mode", "page");
		// An edit save keeps only pref.* fields: cfg.BaseURL=x is dropped, and the action sends
		// the host back to view mode.
		assertEquals("/?mode=view", post("edit", "BoardsPortletEditSubmit=Save&pref.Mode=board&pref.Board=abc&cfg.BaseURL=x"));
		assertEquals("board", saved("pref.Mode"));
		assertEquals("abc", saved("pref.Board"));
		assertNull(saved("cfg.BaseURL"));
		// A config save is the converse: the base URL is stored, while pref.Mode=my is ignored and
		// board from the edit save remains.
		assertEquals("/?mode=view", post("config", "BoardsPortletConfigSubmit=Save&cfg.BaseURL=" + BOARDS + "&pref.Mode=my"));
		assertEquals(BOARDS, saved("cfg.BaseURL"));
		assertEquals("board", saved("pref.Mode"));
	}

	@Test
	public void refusedSavesReportTheFailedKeyAndStoreNothing() throws Exception {
		// Each case pairs a form with the key the validator names. A plus decodes to a space, so
		// the first board id is " abc". The second is an empty mode, and the third is board mode
		// with an empty board id.
		String[][] cases = {{"pref.Mode=page&pref.Board=+abc", "pref.Board"}, {"pref.Mode=", "pref.Mode"},
				{"pref.Mode=board&pref.Board=", "pref.Board"}};
		for (String[] refused : cases) {
			save("pref.Mode", "my");
			// A refusal keeps the requested mode and sends the message and keys as URL-encoded
			// render parameters, with spaces as plus signs.
			assertEquals("/?mode=edit&BoardsPortletErrorMessage=One+or+more+preferences+do+not+comply+with+the+validation+criteria"
					+ "&BoardsPortletErrorKeys=" + refused[1], post("edit", "BoardsPortletEditSubmit=Save&" + refused[0]));
			// After a refusal the stored map is unchanged: the mode set by save stays and no board
			// id appears.
			assertEquals("my", saved("pref.Mode"));
			assertNull(saved("pref.Board"));
		}
	}

	@Test
	public void configuredBaseUrlShowsTheIFrame() throws Exception {
		save("pref.Mode", "page");
		// With only pref.Mode stored there is no base URL, so the view shows a notice instead of a
		// frame.
		assertTrue(get("mode=view").contains("is not configured"));
		post("config", "BoardsPortletConfigSubmit=Save&cfg.BaseURL=" + BOARDS);
		// In page mode the frame points at the page whose id PortalServices gives.
		assertTrue(get("mode=view").contains("<iframe src=\"" + REDIRECT + "/group/dx/" + PortalServices.pageId + "\""));
		assertFalse(get("mode=view&windowState=minimized").contains("<iframe"));
	}

	@Test
	public void editFormShowsTheModesAndARefusedSave() throws Exception {
		save("cfg.BaseURL", BOARDS, "pref.Mode", "my");
		String form = get("mode=edit_defaults");
		// Splitting on the marker gives one more piece than there are markers, so 7 pieces means 6
		// radio inputs.
		assertEquals(7, form.split("type=\"radio\"").length);
		assertTrue(form.contains("value=\"my\" checked> My boards"));
		// substring(2) strips the leading "/?" from the Location, because url() adds its own "/?"
		// before the query.
		String refused = get(post("edit_defaults", "BoardsPortletEditSubmit=Save&pref.Mode=board&pref.Board=+abc").substring(2));
		assertTrue(refused, refused.contains("One or more preferences do not comply")
				&& refused.contains("Check these fields:\n Board ID (for one board);"));
		// The refused save left pref.Mode as my, so the view still frames the my path.
		assertTrue(get("mode=view").contains(REDIRECT + "/my\""));
	}

	/**
	 * Builds the frame URL without the host, from mock preferences whose board id is fixed as abc.
	 */
	private static String iframeUrl(String baseUrl, String mode) throws Exception {
		MockPortletPreferences prefs = new MockPortletPreferences();
		prefs.setValue("cfg.BaseURL", baseUrl);
		prefs.setValue("pref.Mode", mode);
		prefs.setValue("pref.Board", "abc");
		MockRenderRequest request = new MockRenderRequest();
		request.setPreferences(prefs);
		return BoardsPortlet.getIFrameUrl(request, new MockRenderResponse());
	}

	@Test
	public void iframeUrlFollowsTheChosenMode() throws Exception {
		assertEquals(REDIRECT + "/group/dx/" + PortalServices.pageId, iframeUrl(BOARDS, "page"));
		assertEquals(REDIRECT + "/board/abc", iframeUrl(BOARDS, "board"));
		assertEquals(REDIRECT + "/my", iframeUrl(BOARDS, "my"));
		// An unknown mode falls back to the bare base URL, and an empty base URL yields no URL at
		// all.
		assertEquals(BOARDS, iframeUrl(BOARDS, "unknown"));
		assertNull(iframeUrl("", "page"));
	}

	private static InstanceInfo instanceInfo() {
		MockRenderRequest request = new MockRenderRequest();
		// German is preferred, but PortalServices is never given a German title here, so the page
		// name always comes from a fallback.
		request.addPreferredLocale(Locale.GERMAN);
		return BoardsPortlet.getInstanceInfo(request, new MockRenderResponse());
	}

	@Test
	public void instanceInfoFallsBackOnThePortalsAnswers() throws Exception {
		PortalServices.pageTitles.clear();
		PortalServices.pageTitles.put(Locale.ENGLISH, "Home");
		PortalServices.pageTitles.put(Locale.ROOT, "Root");
		PortalServices.userUniqueName = "uid=ann";
		PortalServices.userAttributes.clear();
		PortalServices.userAttributes.put("cn", "Ann");
		PortalServices.userAttributes.put("mail", "ann@example.com");
		PortalServices.editor = true;
		InstanceInfo info = instanceInfo();
		// The unique name wins over cn for the user name, mail gives the address, and the editor
		// flag makes isAdmin true.
		assertEquals(Arrays.asList(PortalServices.pageId, "Home", PortalServices.windowId, PortalServices.userId, "uid=ann", "ann@example.com", true),
				Arrays.asList(info.getPageId(), info.getPageName(), info.getInstId(), info.getUid(), info.getUserName(), info.getUserMail(), info.isAdmin()));

		PortalServices.pageTitles.remove(Locale.ENGLISH);
		PortalServices.userUniqueName = null;
		PortalServices.userAttributes.put("name", "Annie");
		PortalServices.userAttributes.remove("mail");
		PortalServices.userAttributes.put("email", new String[] {"a@example.com", "b@example.com"});
		PortalServices.editor = false;
		info = instanceInfo();
		// With the English title gone the page name falls back to the root title. Without a unique
		// name, name is used before cn, and an array-valued email gives its first element.
		assertEquals(Arrays.asList("Root", "Annie", "a@example.com", false),
				Arrays.asList(info.getPageName(), info.getUserName(), info.getUserMail(), info.isAdmin()));

		PortalServices.userAttributes.remove("name");
		PortalServices.userAttributes.put("cn", Arrays.asList("Ann", "A"));
		// A list-valued cn also gives its first element.
		assertEquals("Ann", instanceInfo().getUserName());
	}
}
