package com.calravik.retail.android;

/**
 * Receives the answer to PlotInterface.getContextualPage: the page, or that none was found.
 */
public interface RequestContextualPageCallback {
	void handleContextualPageResponse(String page);

	void handleContextualPageNotFound();
}
