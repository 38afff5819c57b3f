/*
 * Writes a localized Save button for a screen's form as raw HTML, sized from the request's
 * ScreenBean model, plus a hidden, disabled copy under a separate id. Attributes set on the tag
 * choose the onclick script, whether the button submits, and whether it starts disabled.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class ApplyButtonTag extends TagSupport {

    private static final long serialVersionUID = 1L;
    private String onapply = null;
    /**
     * Defaults to true, which renders type="submit"; false renders a plain button that only runs
     * onapply.
     */
    private boolean submitOnApply = true;
    private boolean applyDisabled = false;
    
    public void setOnapply(String value) {
        this.onapply = value;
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
            // The "coreRM" attribute must be present; a missing one fails here and surfaces as a
            // JspTagException.
            ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
            Locale locale = rm.getLocale();
            // Width stays at 100 pixels without a model; a model that is not a ScreenBean fails
            // the cast below.
            int width = 100;
            Object o = pageContext.getRequest().getAttribute("model");
            if (o != null) {
                ScreenBean model = (ScreenBean) o;
                width = model.width.button();
            }
            
            out.write("<input id=\"applyButton\" " + (applyDisabled ? "disabled=\"disabled\"" : "") +" class=\"btn small primary\" type=\"" + (submitOnApply ? "submit" : "button") + "\" onclick=\"" + onapply + "\" value=\"" + PlatformResources.BUTTON_SAVE.getString(locale) + "\" style=\"width:" + width + "px;\" />");
            // hidden, disabled stand-in for the apply button
            out.write("<input id=\"applyButtonFake\" class=\"btn small primary\" type=\"button\" disabled=\"disabled\" value=\"" + PlatformResources.BUTTON_SAVE.getString(locale) + "\" style=\"width:" + width + "px;display:none\" />");
            
            
        } catch(Exception ex) {
            throw new JspTagException(ex.getMessage(), ex);
        }
        
        // The tag body is never rendered.
        return SKIP_BODY;
    }
    
    public int doEndTag() {
        return EVAL_PAGE;
    }
}
