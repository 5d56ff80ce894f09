package com.caldavel.boards;

/**
 * Holder for the page, instance and user data from getInstanceInfo. Any string may be null when
 * its lookup failed, and isAdmin is then false.
 */
public class InstanceInfo {
	// Wrapping up some of the basic site and page info so that it can be referenced more easily

	private String instId;
	private String pageId;
	private String pageName;
	private String uid;
	private String umail;
	private String uname;
	private boolean isAdmin;
	
	/**
	 * Argument order differs from field order: pageId, pageName, instId, then uid, uname, umail.
	 */
	public InstanceInfo(String pageId, String pageName, String instId, String uid, String uname, String umail, boolean isAdmin) {
		this.instId = instId;
		this.pageId = pageId;
		this.pageName = pageName;
		this.uid = uid;
		this.umail = umail;
		this.uname = uname;
		this.isAdmin = isAdmin;
	}
	
	public String getInstId() {
		return instId;
	}
	
	public String getPageId() {
		return pageId;
	}

	public String getPageName() {
		return pageName;
	}
	
	public String getUid() {
		return uid;
	}
	
	public String getUserMail() {
		return umail;
	}

	public String getUserName() {
		return uname;
	}

	public boolean isAdmin() {
		return isAdmin;
	}
}
