/*
 * Holds localized text strings for the messaging client and server as static fields, which are
 * filled in once when the class is first loaded. The static initializer hands this class to the
 * Eclipse NLS loader, which gives each public static String field the value whose key in the
 * bundle exactly matches the field name. Renaming a field therefore means renaming its key in the
 * properties bundle, or the field no longer gets that text.
 */
package org.ixvefen.messager;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle that the static initializer reads; locale-specific
	 * variants are looked up from it.
	 */
	private static final String BUNDLE_NAME = "org.ixvefen.messager.messages"; //$NON-NLS-1$
	/**
	 * No Java code here assigns these fields; their values come only from matching keys in the
	 * bundle, so each field needs a key of the same name.
	 */
	public static String DpMessageClient_109;
	public static String DpMessageClient_115;
	public static String DpMessageClient_116;
	public static String DpMessageClient_126;
	public static String DpMessageClient_138;
	public static String DpMessageClient_139;
	public static String DpMessageClient_146;
	public static String DpMessageClient_158;
	public static String DpMessageClient_159;
	public static String DpMessageClient_180;
	public static String DpMessageClient_184;
	public static String DpMessageClient_187;
	public static String DpMessageClient_37;
	public static String DpMessageClient_40;
	public static String DpMessageClient_41;
	public static String DpMessageClient_42;
	public static String DpMessageClient_54;
	public static String DpMessageClient_67;
	public static String DpMessageClient_72;
	public static String DpMessageClient_74;
	public static String DpMessageClient_80;
	public static String DpMessageClient_84;
	public static String DpMessageClient_87;
	public static String DpMessageClient_90;
	public static String DpMessageClient_98;
	public static String DpMessageClient_ERR_GET_REMOTE_OBJ_CLASS;
	public static String DpMessageClient_ERR_GET_REMOTE_OBJ_CLASS2;
	public static String DpMessageClient_GET_REMOTE_OBJ_CLASS;
	public static String DpMessageClient_SEVE_REMOTE_OBJ;
	public static String DpMessageServer_ERR_CANT_LOAD_OBJ;
	public static String DpMessageServer_ERR_LOCK_OBJ;
	public static String DpMessageServer_ERR_NULL_QUERY;
	public static String DpMessageServer_ERR_REC_OBJ;
	public static String DpMessageServer_ERR_RECEIVE_LOCK_STATUS;
	public static String DpMessageServer_ERR_RECEIVE_LOCK_STATUS_CLASS;
	public static String DpMessageServer_ERR_RECEIVE_SYNC_INFO;
	public static String DpMessageServer_ERR_REMOVE_OBJ;
	public static String DpMessageServer_ERR_REMOVE_OBJ_CLASS;
	public static String DpMessageServer_ERR_RESP_QUERY;
	public static String DpMessageServer_ERR_SAVE_OBJ;
	public static String DpMessageServer_ERR_SAVE_OBJ_CLASS;
	public static String DpMessageServer_ERR_UNLOCK_OBJ;
	public static String DpMessageServer_GET_OBJECT_CLASS;
	public static String DpMessageServer_LOCK_OBJ;
	public static String DpMessageServer_NOT_REST_ON_QUERY;
	public static String DpMessageServer_OBJ_CANT_BY_LOADED;
	public static String DpMessageServer_OBJ_SAVED;
	public static String DpMessageServer_RECEIVE_LOCK_STATUS;
	public static String DpMessageServer_RECEIVE_SYNC_INFO;
	public static String DpMessageServer_REMOVE_OBJ_CLASS;
	public static String DpMessageServer_SAVE_OBJ;
	public static String DpMessageServer_STARTED;
	public static String DpMessageServer_STOPED;
	public static String DpMessageServer_UNLOCK_OBJ;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so that the class serves only as a holder of static strings.
	 */
	private Messages() {
	}
}
