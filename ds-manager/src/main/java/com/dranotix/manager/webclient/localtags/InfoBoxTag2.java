/*
 * Extends InfoBoxTag so an info box's open state can persist in an administrator setting. When
 * openkey is set, doStartTag reads the initial open flag from the request's ScreenBean. doEndTag
 * then sets the open and close scripts to save that setting before running any extra scripts.
 * Without openkey, both methods defer unchanged to the superclass.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.InfoBoxTag;
import com.pelsavio.ds.platform.objects.AdminSettingKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class InfoBoxTag2 extends InfoBoxTag {
	private static final long serialVersionUID = 1L;
	private AdminSettingKey openkey = null;
	private String openextra = "";
	private String closeextra = "";
	
	
	public InfoBoxTag2() {
		super();
	}

	public void setOpenkey(AdminSettingKey k) {
		this.openkey = k;
	}
	
	public void setOpenextra(String value) {
		
		this.openextra = value;
	}
	
	public void setCloseextra(String value) {
		this.closeextra = value;
	}
	
	
	@Override
    public int doStartTag() throws JspException {
		if (openkey != null) {
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			ScreenBean model = (ScreenBean) request.getAttribute("model");
			// Passes true as the fallback value for the setting.
			open = model.getAdministratorSettingAsBoolean(openkey, true);
		}
		return super.doStartTag();
    }
	
    @Override
    public int doEndTag() throws JspException {
    	if (openkey != null) {
    		// Each script saves the key's string form as 'true' or 'false', then runs openextra or
    		// closeextra; both are assigned before the superclass end handling runs.
    		onopen = "doSaveAdministratorSetting(\'" + openkey + "\', \'true\');" + this.openextra;
    		onclose = "doSaveAdministratorSetting(\'" + openkey + "\', \'false\');" + this.closeextra;
    	}
		return super.doEndTag();
    }
}
