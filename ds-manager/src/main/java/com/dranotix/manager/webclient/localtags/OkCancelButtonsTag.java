/*
 * Writes an OK button, a hidden, disabled "okButtonFake" copy of it, and a Cancel button, by
 * default inside a div with class "okCancelButtons". The button width is 100 pixels unless the
 * request attribute "model" holds a ScreenBean, whose button width then replaces it. The locale
 * for the labels comes from the "coreRM" ResourceManager. All markup is written in doStartTag and
 * the body is skipped.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class OkCancelButtonsTag extends TagSupport {

	private static final long serialVersionUID = 1L;
	/**
	 * Hides Cancel with display:none; the element is still written.
	 */
	private boolean hideCancel = false;
	private String onok = null;
	private String oncancel = null;
	/**
	 * When true OK is a submit input, otherwise a plain button.
	 */
	private boolean submitOnOk = true;
	/**
	 * When true the buttons are written with no wrapper div, so the caller supplies the container.
	 */
	private boolean skipEnclosingDiv = false;
	private boolean okDisabled = false;
	private boolean cancelDisabled = false;
	/**
	 * The custom text is written without encoding and only on the real OK button.
	 */
	private String okButtonDisplayString = null; //if not given, then uses default OK

	public void setHideCancel(boolean b) {
		this.hideCancel = b;
	}

	public void setOnok(String s) {
		this.onok = s;
	}

	public void setOncancel(String s) {
		this.oncancel = s;
	}

	public void setSubmitOnOk(boolean b) {
		this.submitOnOk = b;
	}

	public void setSkipEnclosingDiv(boolean b) {
		this.skipEnclosingDiv = b;
	}

	public void setOkDisabled(boolean b) {
		this.okDisabled = b;
	}

	public void setCancelDisabled(boolean b) {
		this.cancelDisabled = b;
	}	
	
	public void setOkButtonDisplayString(String okButtonDisplayString) {
		this.okButtonDisplayString = okButtonDisplayString;
	}

	public int doStartTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
			Locale locale = rm.getLocale();
			String okDisplayLocal = null;
			int width = 100;
			Object o = pageContext.getRequest().getAttribute("model");
			if (o != null) {
				ScreenBean model = (ScreenBean) o;
				width = model.width.button();
			}
			// For example, with okButtonDisplayString set to "Save" the real button shows "Save"
			// while the fake copy still shows the localized OK text.
			okDisplayLocal=(okButtonDisplayString!=null)?okButtonDisplayString: PlatformResources.BUTTON_OK.getString(locale);
			if (!skipEnclosingDiv) {
				out.write("<div class=\"okCancelButtons\">");
			}			
			out.write("<input id=\"okButton\" " +
					"class=\"btn small primary\" " +
					"type=\"" + (submitOnOk ? "submit" : "button") + "\" " +
					(onok == null ? "" : "onclick=\"" + onok + "\"") + " " +
					"value=\"" + okDisplayLocal + "\" " +
					"style=\"width:" + width + "px;\" "+
					(okDisabled? "disabled=\"disabled\"" : "") +"/>");
			// Unlike the real button, the fake copy is always written, hidden and disabled.
			out.write("<input id=\"okButtonFake\" " +
					"class=\"btn small primary\" " +
					"type=\"button\" disabled=\"disabled\" " +
					"value=\"" + PlatformResources.BUTTON_OK.getString(locale) + "\" " +
					"style=\"width:" + width + "px;display:none\" />");
			out.write(" <input id=\"cancelButton\" " +
					"class=\"btn small\" " +
					"type=\"button\" " +
					"value=\"" + PlatformResources.BUTTON_CANCEL.getString(locale) + "\" " +
					(oncancel == null ? "onclick=\"smartClose();\"" : "onclick=\"" + oncancel + "\"") + " " +
					"style=\"width:" + width + "px;" + (hideCancel ? "display:none;" : "") + "\" "+
					(cancelDisabled? "disabled=\"disabled\"" : "") +"/>");	
			// The closing tag is written only when the opening div was written, which keeps the
			// markup balanced.
			if (!skipEnclosingDiv) {
				out.write("</div>");
			}			
		
		} catch (Exception ex) {
			throw new JspTagException(ex.getMessage(), ex);
		}
		return Tag.SKIP_BODY;
	}

	public int doEndTag() {
		return Tag.EVAL_PAGE;
	}
}
