/*
 * Holds localized strings that NLS fills by field name from the messages bundle when the class
 * loads. Startup parses Startup_Delay as a millisecond integer.
 */
package com.ge.predixsdk.branding;

import org.eclipse.osgi.util.NLS;

public final class NLSMessages extends NLS {
	public static String FeatureBundlesPanel_Status;
	public static String FeatureBundlesPanel_ComponentType;
	
	public static String SampleBundlesPanel_Status;
	public static String SampleBundlesPanel_ComponentType;
	
	public static String Startup_WorkspaceJob;
	public static String Startup_Delay;
	
	private static final String BUNDLE_NAME = "com.ge.predixsdk.branding.messages"; //$NON-NLS-1$

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, NLSMessages.class);
	}

}
