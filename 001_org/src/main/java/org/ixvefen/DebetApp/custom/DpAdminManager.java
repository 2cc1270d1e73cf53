package org.ixvefen.DebetApp.custom;

import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Файлы администрирования (administration.xml, proxy_group.xml) рабочего каталога:
 * пользователь по умолчанию, администраторы, кодирование паролей
 */
public class DpAdminManager {

	private static final String KEY = "DebetPlus"; //$NON-NLS-1$

	private String adminFile;
	private String proxyFile;
	private String sLogin = ""; //$NON-NLS-1$
	private int userCount = 0;
	private Vector<String> adminPass = new Vector<String>();

	public DpAdminManager(String adminFile, String proxyFile) {
		this.adminFile = adminFile;
		this.proxyFile = proxyFile;
		loadListAdmins();
	}

	public String getAdministrationFile() {
		return DebetApp.getDefault().getWrkDir() + adminFile;
	}

	public String getProxyFile() {
		return DebetApp.getDefault().getWrkDir() + proxyFile;
	}

	private static String getValue(Element user, String tag) {
		NodeList nodes = user.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : ((Element) nodes.item(0)).getAttribute("value"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * перечитывает пользователей: их число, пароли администраторов и
	 * единственного пользователя без пароля (пользователь по умолчанию)
	 */
	public void loadListAdmins() {
		userCount = 0;
		adminPass.clear();
		sLogin = ""; //$NON-NLS-1$
		Document doc = DebetApp.openXmlFile(getAdministrationFile());
		if (doc == null)
			return;
		NodeList logins = doc.getDocumentElement().getElementsByTagName("LOGIN"); //$NON-NLS-1$
		userCount = logins.getLength();
		for (int i = 0; i < userCount; i++) {
			Element user = (Element) logins.item(i).getParentNode();
			String pass = getValue(user, "hPASS"); //$NON-NLS-1$
			for (String group : getValue(user, "ACCESS").split(",")) //$NON-NLS-1$ //$NON-NLS-2$
				if (group.trim().equals("admin")) //$NON-NLS-1$
					adminPass.add(pass);
			if (userCount == 1 && pass.equals("")) //$NON-NLS-1$
				sLogin = getValue(user, "LOGIN"); //$NON-NLS-1$
		}
	}

	public boolean existsDefaultUser() {
		return !sLogin.equals(""); //$NON-NLS-1$
	}

	public String getLogin() {
		return sLogin;
	}

	public String getPassword() {
		return ""; // the default user is the one without a password //$NON-NLS-1$
	}

	public int getUserCount() {
		return userCount;
	}

	/**
	 * @param bCoded true - пароли как они хранятся, false - раскодированные
	 */
	public String[] getPassAdmins(boolean bCoded) {
		String[] ret = new String[adminPass.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = bCoded ? adminPass.get(i) : encodeString(adminPass.get(i));
		return ret;
	}

	/** кодирует строку для хранения (hPASS, hDBPASS) */
	public String codeString(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
			sb.append(String.format("%04x", s.charAt(i) ^ KEY.charAt(i % KEY.length()))); //$NON-NLS-1$
		return sb.toString();
	}

	/** раскодирует строку, закодированную codeString */
	public String encodeString(String s) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i + 4 <= s.length(); i += 4)
				sb.append((char) (Integer.parseInt(s.substring(i, i + 4), 16) ^ KEY.charAt(i / 4 % KEY.length())));
		} catch (NumberFormatException e) {
			return ""; //$NON-NLS-1$
		}
		return sb.toString();
	}
}
