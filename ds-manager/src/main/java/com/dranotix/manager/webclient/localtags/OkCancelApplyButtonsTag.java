/*
 * Writes OK, Cancel and Apply buttons, plus hidden, disabled "Fake" copies of OK and Apply, all at
 * one pixel width. The width is 100 unless the request attribute "model" holds a ScreenBean, in
 * which case its button width is used. Labels are localized platform resources, read with the
 * locale of the "coreRM" ResourceManager. All output happens in doStartTag; the body is skipped
 * and doEndTag just continues the page.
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

public class OkCancelApplyButtonsTag extends TagSupport {

	private static final long serialVersionUID = 1L;
	/**
	 * A hidden Apply button is still rendered, with display:none, so the applyButton element
	 * always exists; only its fake copy is omitted.
	 */
	private boolean hideApply = false;
	private boolean hideOk = false;
	private String onok = null;
	private String onapply = null;
	private boolean applyDisabled = false;
	/**
	 * Controls the type of both OK and Apply: submit when true, a plain button when false.
	 */
	private boolean submitOnOkApply = true;

	public void setHideApply(boolean b) {
		this.hideApply = b;
	}

	public void setHideOk(boolean b) {
		this.hideOk = b;
	}

	public void setOnok(String s) {
		this.onok = s;
	}

	public void setOnapply(String s) {
		this.onapply = s;
	}

	public void setSubmitOnOkApply(boolean b) {
		this.submitOnOkApply = b;
	}

	public void setApplyDisabled(boolean b) {
		this.applyDisabled = b;
	}

	public int doStartTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
			Locale locale = rm.getLocale();
			int width = 100;
			Object o = pageContext.getRequest().getAttribute("model");
			if (o != null) {
				ScreenBean model = (ScreenBean) o;
				width = model.width.button();
			}
			// The OK onclick handler is added only when onok is set. If applyButton is disabled, a
			// click closes the window and returns false; otherwise the onok script runs. This
			// depends on the applyButton element, which this method always writes.
			out.write("<input id=\"okButton\" " +
					"class=\"btn small primary\" " +
					"type=\"" + (submitOnOkApply ? "submit" : "button") + "\" " +
					(onok == null ? "" : "onclick=\"if (document.getElementById('applyButton').disabled) {window.close();return false;}else {"+onok+"}\"") + " " +
					"value=\"" + PlatformResources.BUTTON_OK.getString(locale) + "\" " +
					"style=\"width:" + width + "px;" + (hideOk ? "display:none;" : "") + "\" />");
			// The fake copy gets the same label and width as the real OK button but is written
			// hidden and disabled, and only when OK itself is visible.
			if (!hideOk) {
				out.write("<input id=\"okButtonFake\" " +
						"class=\"btn small primary\" " +
						"type=\"button\" disabled=\"disabled\" " +
						"value=\"" + PlatformResources.BUTTON_OK.getString(locale) + "\" " +
						"style=\"width:" + width + "px;display:none\" />");
			}
			// Cancel always closes the window, and no attribute of this tag hides it.
			out.write(" <input id=\"cancelButton\" " +
					"class=\"btn small\" " +
					"type=\"button\" " +
					"value=\"" + PlatformResources.BUTTON_CANCEL.getString(locale) + "\" " +
					"onclick=\"window.close();\" " +
					"style=\"width:" + width + "px;\" />");
			// Setting applyDisabled writes the disabled attribute. When onok is set, this makes a
			// click on OK close the window instead of running onok.
			out.write("<input id=\"applyButton\" " +
					(applyDisabled ? "disabled=\"disabled\"" : "") + " " +
					"class=\"btn small\" " +
					"type=\"" + (submitOnOkApply ? "submit" : "button") + "\" " +
					(onapply == null ? "" : "onclick=\"" + onapply + "\"") + " " +
					"value=\"" + PlatformResources.BUTTON_APPLY.getString(locale) + "\" " +
					"style=\"width:" + width + "px;" + (hideApply ? "display:none;" : "") + "\" />");
			if (!hideApply) {
				out.write("<input id=\"applyButtonFake\" " +
						"class=\"btn small\" " +
						"type=\"button\" disabled=\"disabled\" " +
						"value=\"" + PlatformResources.BUTTON_APPLY.getString(locale) + "\" " +
						"style=\"width:" + width + "px;display:none\" />");
			}
		} catch (Exception ex) {
			throw new JspTagException(ex.getMessage(), ex);
		}
		// The tag takes no body, because every button has already been written.
		return Tag.SKIP_BODY;
	}

	public int doEndTag() {
		return Tag.EVAL_PAGE;
	}
}
