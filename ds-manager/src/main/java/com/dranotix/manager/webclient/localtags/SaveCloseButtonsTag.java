/*
 * Renders a Save button and a Close button as HTML inputs for a JSP page, and either one can be
 * left out through its own hide attribute. doStartTag takes the locale from the ResourceManager
 * stored in the request attribute "coreRM" and looks up both button labels in PlatformResources
 * for that locale. It then writes the markup and skips any tag body. Any failure, including a
 * missing coreRM attribute, is rethrown as a JspTagException.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class SaveCloseButtonsTag extends TagSupport {

    private static final long serialVersionUID = 1L;

    private String onsave = null;
    /**
     * Name of a script-visible window object whose close() the Close button calls; when it is null
     * the button closes the current window instead.
     */
    private String targetWindowToClose = null;
    /**
     * True renders Save as a submit input, so a click also submits the enclosing form; false
     * renders a plain button that only runs the onsave script.
     */
    private boolean submitOnApply = true;
    private boolean saveDisabled = false;
    private boolean hideSaveButton = false;
    private boolean hideCloseButton = false;

    public void setOnsave(String onsave) {
        this.onsave = onsave;
    }

    public void setTargetWindowToClose(String targetName) {
        this.targetWindowToClose = targetName;
    }

    public void setSubmitOnApply(boolean submitOnApply) {
        this.submitOnApply = submitOnApply;
    }

    public void setSaveDisabled(boolean saveDisabled) {
        this.saveDisabled = saveDisabled;
    }

	public void setHideSaveButton(boolean hideSaveButton) {
		this.hideSaveButton = hideSaveButton;
	}

	public void setHideCloseButton(boolean hideCloseButton) {
		this.hideCloseButton = hideCloseButton;
	}

	@Override
    public int doStartTag() throws JspException {
        try {
            JspWriter out = pageContext.getOut();

            ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
            Locale locale = rm.getLocale();
           
            // kept local so a reused tag instance does not append ".close();" again
            String closeScript;
            // Example: with targetWindowToClose set to "popup", the Close button's onclick becomes
            // "popup.close();".
            if (targetWindowToClose == null) {
            	closeScript = "window.close();";
            } else {
            	closeScript = targetWindowToClose + ".close();";
            }

            if (!hideSaveButton) {
            	// The disabled attribute is written only when saveDisabled is set; the two buttons
            	// share the same fixed width and padding.
            	out.write(
            		"<input class=\"btn small primary\" id=\"saveButton\" " + (saveDisabled ? "disabled=\"disabled\"" : "")
            		+ " type=\"" + (submitOnApply ? "submit" : "button") + "\" onclick=\"" + onsave + "\" value=\""
            		+ PlatformResources.BUTTON_SAVE.getString(locale) + "\" style=\"width: 48px; padding: 6px;\" />");
            }
            if (!hideCloseButton) {
            	out.write(
            		"<input class=\"btn small\" id=\"closeButton\"  type=\"button\" onclick=\"" + closeScript
            		+ "\" value=\"" + PlatformResources.BUTTON_CLOSE.getString(locale)
            		+ "\" style=\"width: 48px; padding: 6px;\" />");
            }
        }
        catch (Exception ex) {
            throw new JspTagException(ex.getMessage(), ex);
        }
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() {
        return EVAL_PAGE;
    }
}
