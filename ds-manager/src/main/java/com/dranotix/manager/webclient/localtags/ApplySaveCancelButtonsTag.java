package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * SAVE = apply() then 'save-action' if possible, and if not then this 'save' will act like 'cancel'
 * APPLY = apply()
 * CANCEL = 'cancel-action' if possible
 * 
 */
public class ApplySaveCancelButtonsTag extends TagSupport {

    private static final long serialVersionUID = 1L;
    private String onapply = null;
    private String onsave = null;
    private String targetWindowToClose = null; // name of target window that is linked to CANCEL button
    private boolean submitOnApply = true;
    private boolean applyDisabled = false;

    public void setOnapply(String value) {
        this.onapply = value;
    }

    public void setOnsave(String value) {
        this.onsave = value;
    }

    public void setTargetWindowToClose(String value) {
        this.targetWindowToClose = value;
    }

    public void setSubmitOnApply(boolean value) {
        this.submitOnApply = value;
    }

    public void setApplyDisabled(boolean value) {
        this.applyDisabled = value;
    }

    public int doStartTag() throws JspException {
        try {
            JspWriter out = pageContext.getOut();
            ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
            Locale locale = rm.getLocale();
            // Falls back to 100 px when the request has no model.
            int width = 100;
            Object o = pageContext.getRequest().getAttribute("model");
            if (o != null) {
                ScreenBean model = (ScreenBean) o;
                width = model.width.button();
            }

            // The generated script is kept in a local variable. For example, "popup" becomes
            // "popup.close();" and null becomes "window.close();". A second doStartTag on the same
            // instance produces the same script again.
            String closeScript;
            if (targetWindowToClose == null) {
                closeScript = "window.close();";
            } else {
                closeScript = targetWindowToClose + ".close();";
            }

            // The save button's onclick looks up this id when clicked. Renaming it breaks the
            // save/cancel switch. applyDisabled disables both apply and save, but never cancel.
            out.write("<input class=\"btn small primary\" id=\"applyButton\" " +
                    (applyDisabled ? "disabled=\"disabled\"" : "") + " type=\"" + (submitOnApply ? "submit" : "button") +
                    "\" onclick=\"" + onapply + "\" value=\"" + PlatformResources.BUTTON_APPLY.getString(locale) +
                    "\" style=\"width:" + width + "px;\" />");
            out.write("&nbsp;");
            // this save button acts differently if the apply button has been disabled (save = cancel if nothing
            // has changed in the configuration data)
            out.write("<input class=\"btn small\" id=\"saveButton\" " + (applyDisabled ? "disabled=\"disabled\"" : "") +
                    " type=\"" + (submitOnApply ? "submit" : "button") +
                    "\" onclick=\"if (document.getElementById('applyButton').disabled) {" +
                    closeScript + "return false;}else {" + onsave + "}\" value=\"" +
                    PlatformResources.BUTTON_SAVE.getString(locale) + "\" style=\"width:" + width + "px;\" />");
            out.write("&nbsp;");
            // Cancel is always type "button", so it never submits the form; it only runs the close
            // script.
            out.write("<input class=\"btn small\" id=\"cancelButton\"  type=\"button\" onclick=\"" +
                    closeScript + "\" value=\"" + PlatformResources.BUTTON_CANCEL.getString(locale) +
                    "\" style=\"width:" + width + "px;\" />");

        } catch (Exception ex) {
            throw new JspTagException(ex.getMessage(), ex);
        }

        return SKIP_BODY;
    }

    public int doEndTag() {
        return EVAL_PAGE;
    }
}
