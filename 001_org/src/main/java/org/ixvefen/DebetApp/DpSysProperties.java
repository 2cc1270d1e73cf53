/*
 * Keeps the start-up settings of debet.ini in a Properties table that the constructor fills from
 * the file and storeProperties writes back whole. Getters read from that table with defaults, so a
 * missing or unreadable file still leaves a usable object with empty strings, zero ports and
 * client mode off. Setters change only the table until storeProperties is called.
 */
package org.ixvefen.DebetApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;

/**
 * Настройки запуска из debet.ini: рабочий каталог, пользователь, последняя
 * организация, локальный порт, режим клиента и пароль настроек
 */
public class DpSysProperties {

	static final String WORKDIR = "WORKDIR"; //$NON-NLS-1$
	static final String SCRIPTPATH = "SCRIPTPATH"; //$NON-NLS-1$
	static final String USER = "USER"; //$NON-NLS-1$
	static final String LASTORG = "LASTORG"; //$NON-NLS-1$
	static final String LOCALPORT = "LOCALPORT"; //$NON-NLS-1$
	static final String CLIENTMODE = "CLIENTMODE"; //$NON-NLS-1$
	static final String SERVERHOST = "SERVERHOST"; //$NON-NLS-1$
	static final String SERVERPORT = "SERVERPORT"; //$NON-NLS-1$
	static final String SETTINGSPWD = "SETTINGSPWD"; //$NON-NLS-1$

	/**
	 * Path given to the constructor; storeProperties writes back to the same file, creating it if
	 * the load found none.
	 */
	private String iniFile;
	private Properties props = new Properties();

	public DpSysProperties(String iniPath) {
		iniFile = iniPath;
		try {
			InputStream in = new FileInputStream(iniFile);
			props.load(in);
			in.close();
		} catch (Exception e) {
			// A missing file is not fatal: the warning is logged and the table stays empty, so
			// every getter falls back to its default.
			DebetApp.getLog().warn("debet.ini: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	public void storeProperties() {
		try {
			OutputStream out = new FileOutputStream(iniFile);
			// Writes every key in the properties format under the "Debet Plus" header line;
			// failures below are logged, not thrown.
			props.store(out, "Debet Plus"); //$NON-NLS-1$
			out.close();
		} catch (Exception e) {
			DebetApp.getLog().error("debet.ini: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Returns 0 both for an absent key, through the default "0", and for text that is not an
	 * integer such as "80x"; spaces are trimmed first, so " 8080 " gives 8080.
	 */
	private int getInt(String key) {
		try {
			return Integer.parseInt(props.getProperty(key, "0").trim()); //$NON-NLS-1$
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// относительный путь отсчитывается от каталога установки
	public String getWorkDir() {
		String sDir = props.getProperty(WORKDIR, "").trim(); //$NON-NLS-1$
		// An empty value is returned as is, and an absolute one trimmed; a relative value such as
		// "work" is prefixed by the path of the install location URL, joined with no separator
		// added.
		if (!sDir.equals("") && !new File(sDir).isAbsolute()) //$NON-NLS-1$
			sDir = Platform.getInstallLocation().getURL().getPath() + sDir;
		return sDir;
	}

	public void setWorkDir(String sDir) {
		props.setProperty(WORKDIR, sDir);
	}

	public void setScriptPath(String sPath) {
		props.setProperty(SCRIPTPATH, sPath);
	}

	public String getUser() {
		return props.getProperty(USER, ""); //$NON-NLS-1$
	}

	public void setUser(String sUser) {
		props.setProperty(USER, sUser);
	}

	public int getLastOrg() {
		return getInt(LASTORG);
	}

	public void setLastOrg(int nOrg) {
		props.setProperty(LASTORG, String.valueOf(nOrg));
	}

	public int getLocalPort() {
		return getInt(LOCALPORT);
	}

	public void setLocalPort(int nPort) {
		props.setProperty(LOCALPORT, String.valueOf(nPort));
	}

	public boolean isClientMode() {
		// Only "true" in any letter case, after trimming, turns client mode on; any other text, or
		// no entry, gives false.
		return Boolean.parseBoolean(props.getProperty(CLIENTMODE, "false").trim()); //$NON-NLS-1$
	}

	public void setClientMode(boolean bClient) {
		props.setProperty(CLIENTMODE, String.valueOf(bClient));
	}

	public String getServerHost() {
		return props.getProperty(SERVERHOST, ""); //$NON-NLS-1$
	}

	public void setServerHost(String sHost) {
		props.setProperty(SERVERHOST, sHost);
	}

	public int getServerPort() {
		return getInt(SERVERPORT);
	}

	public void setServerPort(int nPort) {
		props.setProperty(SERVERPORT, String.valueOf(nPort));
	}

	// пароль, открывающий поля диалога стартовых настроек
	public String getSettingsPassword() {
		return props.getProperty(SETTINGSPWD, ""); //$NON-NLS-1$
	}
}
