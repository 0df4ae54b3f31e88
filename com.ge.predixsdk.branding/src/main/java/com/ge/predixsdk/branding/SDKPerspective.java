package com.ge.predixsdk.branding;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * A stub for the Predix default perspective of the Eclipse IDE.
 */
public class SDKPerspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		// Intentionally empty: no views are added to the layout
	}
}
