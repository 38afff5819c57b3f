/*
 * Renders a notice row as a div around a one-row table with a fixed-width label cell and a text
 * cell. doStartTag writes the opening tags and doEndTag writes the closing ones, so any tag body
 * lands in the text cell after the notice message. The locale comes from the ResourceManager
 * stored under the request attribute "coreRM"; if that attribute is missing, the resulting failure
 * is rethrown as a JspTagException. The label is the encoded title, or the localized NOTE resource
 * when the title is null or empty.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This class is used for creating a Notice label row.
 * The notice row consists of:  
 *    - icon & label text - its width is fixed.
 *    - notice text
 */
public class NoticeLabelTag extends TagSupport {
	
	private static final long serialVersionUID = 1L;
	/**
	 * When null or empty at render time this becomes "noticeLabel". It also prefixes the text cell
	 * id, giving "noticeLabel_text" by default.
	 */
	private String id = null;
	private String title = null;
	private String text = null;
	/**
	 * Appended to the class lists of both the label cell and the label span.
	 */
	private String className = "notice";
	/**
	 * When true the text is written without HTML encoding, so markup in it renders as markup.
	 */
	private boolean allowHTML = false;
	/**
	 * When true each newline in the text becomes a br element.
	 */
	private boolean allowNewLines = false;
	private String style = null;
		
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setAllowHTML(boolean allowHTML) {
		this.allowHTML = allowHTML;
	}

	public void setAllowNewLines(boolean allowNewLines) {
		this.allowNewLines = allowNewLines;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public int doStartTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
			Locale locale = rm.getLocale();
			
			// The default is written back into the field, so this instance keeps "noticeLabel" for
			// the rest of the render.
			if ((id == null) || (id.length() == 0)) {
				id = "noticeLabel";
			}
		
			String labelText = "";
			if ((title == null) || (title.length() == 0)) {
				labelText = PlatformResources.NOTE.getString(locale);
			} else {
				labelText = EncodingUtilities.encodeHTML(title);
			}
			
			String noticeMessage = "";
			if ((text == null) || (text.length() == 0)) {
				noticeMessage = "";
			} else {
				// Tabs always become five non-breaking spaces. When HTML is not allowed, encoding
				// runs before the br substitution, so the inserted br tags are not escaped. For
				// example, "a\tb" comes out as "a" followed by five &nbsp; and then "b".
				if (allowHTML) {
					if (allowNewLines) {
						noticeMessage = text.replaceAll("\n","<br />").replaceAll("\t","&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
					} else {
						noticeMessage = text.replaceAll("\t","&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
					}
				} else {
					if (allowNewLines) {
						noticeMessage = EncodingUtilities.encodeHTML(text).replaceAll("\n","<br />").replaceAll("\t","&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
					} else {
						noticeMessage = EncodingUtilities.encodeHTML(text).replaceAll("\t","&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
					}
				}
			}
			
			// The style attribute is written only for a non-empty value, and it is written as
			// given.
			if ((style != null) && (!style.isEmpty())) {
				out.write("<div id=\""+id+"\" style=\""+style+"\">");
			} else {
				out.write("<div id=\""+id+"\">");
			}
			out.write("\t<table>");
			out.write("\t <tr>");
			// The label column is fixed at 35px plus 5px of right padding, so long labels do not
			// widen it.
			out.write("\t  <td style=\"width: 35px; padding-right: 5px;\" class=\"label-cell "+className+"\"><span class=\"label "+className+"\">"+labelText+"</span></td>");
			out.write("\t  <td style=\"text-align: left;\" id=\""+id+"_text\" >");
			if (!noticeMessage.isEmpty()) {
				out.print(noticeMessage);
			}
		} catch (Exception ex) {
			throw new JspTagException(ex.getMessage(), ex);
		}
		// EVAL_BODY_INCLUDE writes the body into the still-open text cell before doEndTag closes
		// it.
		return Tag.EVAL_BODY_INCLUDE;
	}

	/**
	 * Closes the td, tr, table and div opened by doStartTag, so the two methods must always run as
	 * a pair.
	 */
	public int doEndTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			out.write("\t  </td>");
			out.write("\t</tr>");
			out.write("\t</table>");
			out.write("</div>");
		} catch (Exception ex) {
			throw new JspTagException(ex.getMessage(), ex);
		}
		return Tag.EVAL_PAGE;
	}
}
