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
 * Prints HTML for a close button.
 */
public class CloseButtonTag extends TagSupport {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** Whether the enclosing DIV is left out. */
	private boolean skipEnclosingDiv = false;

	/**
	 * Set whether the enclosing DIV should be skipped.
	 * @param skipEnclosingDiv true to not print the opening and closing DIV tags. Default is false.
	 */
	public void setSkipEnclosingDiv(boolean skipEnclosingDiv) {
		this.skipEnclosingDiv = skipEnclosingDiv;
	}	
	
	/**
	 * Do start tag.
	 * 
	 * @return the int
	 * 
	 * @throws JspException
	 *             the jsp exception
	 * 
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspException {
		try {
			final JspWriter out = pageContext.getOut();
			final ResourceManager rm = (ResourceManager)pageContext.getRequest().getAttribute("coreRM");
			Locale locale = rm.getLocale();
			
			// Defaults to 100 px when the request has no "model" attribute.
			int width = 100;

			Object modelObject = pageContext.getRequest().getAttribute("model");
			if (modelObject != null) {
				// A "model" attribute that is not a ScreenBean throws ClassCastException, rethrown
				// as JspTagException.
				ScreenBean model = (ScreenBean)modelObject;

				width = model.width.button();
			} 						
			if (!skipEnclosingDiv)
				out.write("<div class=\"okCancelButtons\">");
			// The fixed id "closeButton" means one such button per page for getElementById to find
			// it.
			out.write(" <input id=\"closeButton\" class=\"btn small\" type=\"button\" value=\"" + PlatformResources.BUTTON_CLOSE.getString(locale) + "\" onclick=\"smartClose();\" style=\"width:"+width+"px;\" />");
			if (!skipEnclosingDiv)
				out.write("</div>");
			// The tag body is never rendered.
			return SKIP_BODY;
		} catch (Exception ex) {
			throw new JspTagException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	public int doEndTag() {
		return EVAL_PAGE;
	}
}
