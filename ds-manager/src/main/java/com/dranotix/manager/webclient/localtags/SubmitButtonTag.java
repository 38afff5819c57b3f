/*
 * Renders a submit button labelled in the locale of the request's "coreRM" ResourceManager,
 * followed by a disabled copy of it that starts hidden. Unless skipEnclosingDiv is set, both
 * buttons are wrapped in a div of class okCancelButtons. The onsubmit script becomes the real
 * button's onclick handler.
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

public class SubmitButtonTag extends TagSupport {

    private static final long serialVersionUID = 1L;

    private String onsubmit = null;

    private boolean skipEnclosingDiv = false;

    public void setOnsubmit(String onsubmit) {
        this.onsubmit = onsubmit;
    }

    public void setSkipEnclosingDiv(boolean v) {
        this.skipEnclosingDiv = v;
    }

    @Override
    public int doStartTag() throws JspException {
        try {
            JspWriter out = pageContext.getOut();

            ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
            Locale locale = rm.getLocale();

            // Button width in pixels. It is 100 when the request has no "model" attribute,
            // otherwise the ScreenBean's button width; a model of any other type fails the cast
            // and surfaces as a JspTagException.
            int width = 100;
            Object modelObject = pageContext.getRequest().getAttribute("model");
            if (modelObject != null) {
                ScreenBean model = (ScreenBean) modelObject;
                width = model.width.button();
            }

            if (!skipEnclosingDiv) {
                out.write("<div class=\"okCancelButtons\">");
            }
            out.write("<input id=\"submitButton\"  class=\"btn small primary\" type=\"submit\" onclick=\"" + onsubmit + "\" value=\"" + PlatformResources.BUTTON_SUBMIT.getString(locale) + "\" style=\"width:" + width + "px;\" />");
            // This input has its own id, is disabled and starts with display:none, so only the
            // real submit button shows when the page loads.
            out.write("<input id=\"submitButtonFake\"  class=\"btn small primary\" type=\"button\" disabled=\"disabled\" value=\"" + PlatformResources.BUTTON_SUBMIT.getString(locale) + "\" style=\"width:" + width + "px; display:none\" />");
            if (!skipEnclosingDiv) {
                out.write("</div>");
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
