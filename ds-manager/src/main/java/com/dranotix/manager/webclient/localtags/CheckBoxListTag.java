package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.ui1.util.PropertyUtilities;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Renders one checkbox row per element of list inside a table, plus a per-list JavaScript click
 * handler and, when list is set, a function that disables or enables every row. An optional border
 * div wraps it, and an optional paging bar follows.
 */
public class CheckBoxListTag extends TagSupport {
    /** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The id. */
	private String id;

	/** The list. */
	private List<?> list;

	/** The id property. */
	private String idProperty;

	/** The checked array. */
	private String[] checkedArray;

	/** The label property. */
	private String labelProperty;

	/** The iconProperty. */
	private String iconProperty;

	/** The icon. */
	private String icon;

	/** The style. */
	private String style;

	/** The disabled. */
	private boolean disabled;

	/** The onchange. */
	private String onchange;

	/** The onclick. */
	private String onclick;

	/** The paging. */
	private Paging2 paging;

	/** The onpage. */
	private String onpage;

	/** The border style. */
	private String borderStyle;

	/** Instantiates a new check box list tag. */
	public CheckBoxListTag() {
		super();
		id = null;
		list = null;
		labelProperty = null;
		checkedArray = null;
		iconProperty = null;
		icon = null;
		style = "";
		disabled = false;
		onchange = null;
		onclick = null;
		paging = null;
		onpage = null;
		borderStyle = "";
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public void setId(final String id) {
		this.id = id;
	}

	/**
	 * Sets the list.
	 *
	 * @param list the new list
	 */
	public void setList(final List<?> list) {
		this.list = list;
	}

	/**
	 * Sets the id property.
	 *
	 * @param idProperty the new id property
	 */
	public void setIdProperty(final String idProperty) {
		this.idProperty = idProperty;
	}

	/**
	 * Sets the label property.
	 *
	 * @param labelProperty the new label property
	 */
	public void setLabelProperty(final String labelProperty) {
		this.labelProperty = labelProperty;
	}

	/**
	 * Sets the checked array.
	 *
	 * @param checkedArray new checked array
	 */
	public void setCheckedArray(final String[] checkedArray) {
		this.checkedArray = checkedArray;
	}

	/**
	 * Sets the iconProperty.
	 *
	 * @param iconProperty the new iconProperty
	 */
	public void setIconProperty(final String iconProperty) {
		this.iconProperty = iconProperty;
	}

	/**
	 * Sets the icon.
	 *
	 * @param icon the new icon
	 */
	public void setIcon(final String icon) {
		this.icon = icon;
	}

	/**
	 * Sets the style.
	 *
	 * @param style the new style
	 */
	public void setStyle(final String style) {
		this.style = style;
	}

	/**
	 * Sets the disabled.
	 *
	 * @param disabled the new disabled
	 */
	public void setDisabled(final boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * Sets the onchange.
	 *
	 * @param onchange the new onchange
	 */
	public void setOnchange(final String onchange) {
		this.onchange = onchange;
	}

	/**
	 * Sets the onclick.
	 *
	 * @param onclick the new onclick
	 */
	public void setOnclick(final String onclick) {
		this.onclick = onclick;
	}

	/**
	 * Sets the paging.
	 *
	 * @param p the new paging
	 */
	public void setPaging(final Paging2 p) {
		this.paging = p;
	}

	/**
	 * Sets the onpage.
	 *
	 * @param onpage the new onpage
	 */
	public void setOnpage(final String onpage) {
		this.onpage = onpage;
	}

	/**
	 * Sets the border style.
	 *
	 * @param style the new border style
	 */
	public void setBorderStyle(final String style) {
		this.borderStyle = style;
	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspException {
		try {
		    JspWriter out = pageContext.getOut();
			// The id also names the generated functions (idOnClick, idSetDisabled), so each list
			// on a page needs its own id to keep their scripts apart.
			if (id == null) {
				id = "checkboxlist";
			}
			// borderStyle
			if (!"".equals(borderStyle)) {
				out.print("<div class=\"control_border simple_border\" style=\"" + this.borderStyle + "\">");
			}
			// list container
			out.print("<div id=\"" + id + "\" name=\"" + id + "\" style=\""	+ style + "\"");
			out.println("><table><tbody>");
		} catch (Exception ex) {
			throw new JspTagException(ex.getMessage(), ex);
		}
		// Body content is written inside the table body, before the rows that doEndTag adds.
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	public int doEndTag() throws JspException {
		try {
		    final JspWriter out = pageContext.getOut();
		    // Requires the "coreRM" request attribute. Without it the dereference fails and
		    // surfaces as a JspTagException.
		    ResourceManager rm = (ResourceManager)pageContext.getRequest().getAttribute("coreRM");
		    Locale locale = rm.getLocale();

			// list generation
			if (list != null) {
				// The list starts empty so contains() works when no checked array is given.
				List<String> checkedList = new LinkedList<String>();
				if (checkedArray != null) {
					checkedList = Arrays.asList(checkedArray);
				}
				for (int x = 0; x < list.size(); x++) {
					final Object row = list.get(x);
					out.println("<tr><td width=\"29px;\">");
					// A null id property becomes the string "null". The element id is id + "_" +
					// rowId, e.g. "hosts" and 7 give "hosts_7".
					String rowId = String.valueOf(PropertyUtilities.getProperty(row, idProperty));
					String rowIdText = id + "_" + rowId;
					// Matching is by string equality, so checked values must be in String.valueOf
					// form of the row id.
					boolean isChecked = checkedList.contains(rowId);
					out.print("<input id=\"" + EncodingUtilities.encodeHTML(rowIdText) + "\" name=\"" + id + "\" type=\"checkbox\" value=\"" + EncodingUtilities.encodeHTML(rowId) + "\"");
					if (onchange != null) {
						out.print(" onchange=\"" + onchange + "\"");
					}
					if (onclick != null) {
						out.print(" onclick=\"" + onclick + "\"");
					}
					if (disabled) {
						out.print(" disabled=\"true\"");
					}
					if (isChecked) {
						out.print(" checked=\"true\"");
					}
					out.println(" />");
					out.println("</td>");
					// iconProperty overrides icon. Once iconProperty is set, iconText is never
					// null, so the icon cell is always written.
					String iconText = icon;
					if (iconProperty != null)	{
						iconText = String.valueOf(PropertyUtilities.getProperty(row, iconProperty));
					}
					if (iconText != null) {
				        out.println("<td width=\"17px;\"><img src=\""+EncodingUtilities.encodeHTML(iconText)+"\" height=\"16\" width=\"16\" align=\"absmiddle\" onclick=\"" + id + "OnClick('" + encodeJavaScriptString(rowIdText) + "')\" /></td>");
					}
					Object labelPropertyObject = PropertyUtilities.getProperty(row, labelProperty);
					String labelPropertyString;
					// Strings are used as they are, Resources are localized with the request
					// locale, and anything else goes through String.valueOf. The result is then
					// HTML-encoded.
					if (labelPropertyObject instanceof String) {
						labelPropertyString = (String)labelPropertyObject;
					} else if (labelPropertyObject instanceof Resource) {
						labelPropertyString = ((Resource)labelPropertyObject).getString(locale);
					}
					else {
						labelPropertyString = String.valueOf(labelPropertyObject);
					}
					String rowLabel = EncodingUtilities.encodeHTML(labelPropertyString);
					out.println("<td><label id=\"" + EncodingUtilities.encodeHTML(rowIdText) + "_label\" name=\"" + EncodingUtilities.encodeHTML(rowIdText) + "_label\" for=\"" + id + "\" onclick=\"" + id + "OnClick('" + encodeJavaScriptString(rowIdText) + "')\"");
					if (disabled) {
						out.print(" class=\"disabled\"");
					}
					out.println(">" + rowLabel + "</label>");
			        out.println("</tr>");
				}
			}

			out.println("</tbody></table></div>");

	        out.println("<script type=\"text/javascript\">");
	        // The handler toggles the checkbox only when it is enabled, then runs onclick and
	        // onchange inline. Changing checked from script does not fire the element's own
	        // events.
	        out.println("function " + id + "OnClick(theid) {try {");
	        out.println("	if (theid == null) return;");
	        out.println("	var theObject = document.getElementById(theid);");
	        out.println("	if(!theObject.disabled) { theObject.checked = !theObject.checked;");
	        if (onclick != null) {
	        	out.println("   " + onclick);
	        }
	        if (onchange != null) {
	        	out.println("   " + onchange);
	        }
	        // Errors are passed to dsmErrorLog, which the page must define.
	        out.println("}} catch(e) {dsmErrorLog(e);} }");

	        if (list != null) {
	        	out.println("function " + id + "SetDisabled(disabled) {try {");
		        for (int x = 0; x < list.size(); x++) {
		        	final Object row = list.get(x);
					String rowId = String.valueOf(PropertyUtilities.getProperty(row, idProperty));
					String rowIdText = id + "_" + rowId;
					// The id is escaped for a JavaScript string literal, which decodes back to the
					// same id written in the HTML attribute.
					String rowIdScript = encodeJavaScriptString(rowIdText);
		        	out.println("   var o = document.getElementById(\"" + rowIdScript + "\");");
			        out.println("   o.disabled=disabled;");
			        out.println("   var oLabel = document.getElementById(\"" + rowIdScript + "_label\");");
				    out.println("   oLabel.className=(!disabled?\"\":\"disabled\");");
		        }
		        out.println("} catch(e) {dsmErrorLog(e);} }");
	        }

	        out.println("</script>");

			// borderStyle
			if (!"".equals(borderStyle)) {
				out.print("</div>");
			}

			// PAGING BAR generation
			if (paging != null && onpage != null) {
				PagingBarTag pagingBarTag = new PagingBarTag();
					pagingBarTag.setPageContext(pageContext);
					pagingBarTag.setParent(this);

					pagingBarTag.setPaging(paging);
					pagingBarTag.setOnpage(onpage);
					pagingBarTag.doStartTag();
					pagingBarTag.doEndTag();
			}
		} catch (Exception ex) {
			throw new JspTagException(ex.getMessage(), ex);
		}
		return super.doEndTag();
	}

	/**
	 * Escapes a value for use inside a JavaScript string literal.
	 *
	 * @param s the value
	 * @return the escaped value
	 */
	private static String encodeJavaScriptString(final String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#release()
	 */
	public void release() {
		// Only id is reset here. The other attributes keep their values if this instance is
		// reused.
		id = null;
	}
}
