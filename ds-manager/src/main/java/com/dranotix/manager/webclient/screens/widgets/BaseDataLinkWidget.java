package com.dranotix.manager.webclient.screens.widgets;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ScreenPath;

/**
 * Holds the screen this widget's data links point to. It is null until one of the setters runs.
 */
public abstract class BaseDataLinkWidget extends BaseWidget {
	private ScreenPath screenPath = null;

	/**
	 * Sets the screen path for this widget.
	 * @param screenPath the screen path to set
	 */
	public void setScreenPath(ScreenPath screenPath) {
		this.screenPath = screenPath;
	}

	/**
	 * Sets the screen path to the given screen within the current namespace 
	 * and query.
	 * @param screenName
	 * @param query
	 */
	public void setScreenPath(String screenName, String query) {
		// Uses the widget's own namespace, so callers supply only the screen name and query.
		setScreenPath(getNamespace(), screenName, query);
	}

	/**
	 * Sets the screen path to the given values.
	 * @param screenNamespace
	 * @param screenName
	 * @param query
	 */
	public void setScreenPath(Namespace screenNamespace, String screenName, String query) {
		screenPath = new ScreenPath(screenNamespace, screenName, query);
	}

	/**
	 * Gets the current screen path for this widget.
	 * @return the screenPath
	 */
	public ScreenPath getScreenPath() {
		return screenPath;
	}

}
