/*
 * Screen bean for pages shown inside a modal dialog. init sets the dialog title from the modalID
 * request parameter, and formHiddenInputs carries that ID into every postback. Closing maps to the
 * smartClose script and the opener menu is refreshed through getModalOpener. The inherited onload
 * helpers that post, forward or close other windows are overridden to do nothing, and
 * processRequest always returns false.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public class ModalBean extends ScreenBean {

	protected boolean firstTimeLoad = false;

	@Override
    public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response, ServletContext _servletContext, ResourceManager _rm, ResourceManager _coreRM, UserContext _context) {
        super.init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context);
        // Nothing is scripted when modalID is missing or empty.
        String modalID = getParameterAsString("modalID");
        if (modalID != null && modalID.length() > 0) {
            // The ID is encoded as a single-quoted JavaScript literal before it is placed in the
            // script.
            super.onloadCustom("setModalTitle(" + EncodingUtilities.encodeJavascriptSingleQuoteLiteral(modalID) + ");");
        }
	}

	@Override
	public void formHiddenInputs(Map<String, String> map) {
		super.formHiddenInputs(map);
		// Keeps modalID across postbacks, so init can set the title again on every request.
		map.put("modalID", getParameterAsString("modalID"));
	}

	@Override
    public void onloadClose() {
		super.onloadCustom("smartClose();");
	}

	/**
	 * The only way to add onload script here, because onloadCustom below is overridden to discard
	 * its argument.
	 */
	public void onloadCustomForModal(String script) {
		super.onloadCustom(script);
	}

	/**
	 * These deprecated overrides discard the call, so code written for ordinary screens adds no
	 * script on a modal screen.
	 */
	@Override @Deprecated
	public void onloadCustom(String script) { }

	@Override @Deprecated
	public void onloadPostOpener() { }

	@Override @Deprecated
	public void onloadPostOpener(String command, String arguments) { }

	@Override @Deprecated
	public void onloadPostOpenerOpener() { }

	@Override @Deprecated
	public void onloadPostOpenerScreenFrame() { }

	@Override @Deprecated
	public void onloadForwardOpenerTo(String url) { }

	@Override @Deprecated
	public void onloadForwardTo(String url) { }

	@Override @Deprecated
	public void onloadCloseParent() { }

	@Override @Deprecated
	public void onloadCloseOpener() { }

	@Override @Deprecated
	public void onloadPostTopOpener() { }

	@Override @Deprecated
	public void onloadRefreshMenu() { }

    @Override
    public void onloadRefreshStatus() {
        super.onloadRefreshStatus();
    }

    @Override  
    public void onloadRefreshOpenerMenu() {
        // Refreshes the menu of the page that opened the dialog, not the dialog's own frame.
        super.onloadCustom("getModalOpener().parent.menu.post('REFRESH','');");
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        return false;
    }

	/**
	 * Only stored here; set and read by callers outside this class.
	 */
	public boolean isFirstTimeLoad() {
		return firstTimeLoad;
	}

	public void setFirstTimeLoad(boolean firstTimeLoad) {
		this.firstTimeLoad = firstTimeLoad;
	}

}
