/*
 * Renders a paging bar from a Paging2 model: range text with an editable "from" box, first, back,
 * next and last links, hidden offset and total inputs, and helper script functions whose names are
 * prefixed with the tag id. Entering a number and pressing Enter checks it against the hidden
 * total, stores from-1 as the offset, and calls post with the paging command. Nothing at all is
 * written when none of the four navigation scripts is set. Each bar's element ids and function
 * names derive from the id, so bars sharing one id also share those names.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class PagingBarTag extends TagSupport {
	/**
	 * The prefix for element ids and script function names. Null becomes "paging" at render time,
	 * and release sets it back to null.
	 */
	private String id;
	/**
	 * Required. doStartTag reads from, to, total, offset, command and the four navigation scripts
	 * from it.
	 */
	private Paging2 paging;
	/**
	 * Optional. When it is on, both the leading text and the end format switch to the group
	 * resources.
	 */
	private Grouping2 grouping;
	/**
	 * Runs before each navigation link's own script and is rewritten at render time.
	 */
	private String onpage = null;

	private static final long serialVersionUID = 1L;

	public String getId() {
		return this.id;
	}

	public void setId(String string) {
		this.id = string;
	}

	public void setPaging(Paging2 p) {
		this.paging = p;
	}
	
	public void setGrouping(Grouping2 p) {
		this.grouping = p;
	}

	public void setOnpage(String string) {
		this.onpage = string;
	}

	public int doStartTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
			Locale locale = rm.getLocale();
			int from = this.paging.getFrom();
			int to = this.paging.getTo();
			int total = this.paging.getTotal();
			String stringStart = PlatformResources.PAGING_ITEM_STRING_START.getString(locale);
			Resource format = PlatformResources.PAGING_ITEM_STRING_END;
			if (this.grouping != null && this.grouping.isOn()) {
				stringStart = PlatformResources.PAGING_GROUP_STRING_START.getString(locale);
				format = PlatformResources.PAGING_GROUP_STRING_END;
			}
			String stringFirst = PlatformResources.PAGING_FIRST.getString(locale);
			String stringBack = PlatformResources.PAGING_BACK.getString(locale);
			String stringNext = PlatformResources.PAGING_NEXT.getString(locale);
			String stringLast = PlatformResources.PAGING_LAST.getString(locale);
			String onfirst = this.paging.getOnfirst();
			String onback = this.paging.getOnback();
			String onnext = this.paging.getOnnext();
			String onlast = this.paging.getOnlast();

			String command = this.paging.getCommand();

			int offset = this.paging.getOffset();

			// If all four scripts are null or empty, this returns before writing anything, so no
			// box, hidden fields or script appear.
			if (((onfirst == null) || (onfirst.length() == 0)) && ((onback == null) || (onback.length() == 0))
					&& ((onnext == null) || (onnext.length() == 0)) && ((onlast == null) || (onlast.length() == 0))) {
				return Tag.SKIP_BODY;
			}

			if (this.id == null) {
				this.id = "paging";
			}

			// width of the "from" input box depends on the number of digits of the total
			int maxDigits = 1;
			// The digit count also sets the box's maxlength. Totals above 999999 all get 7, and
			// totals of 9 or less get 1; for example, a total of 1500 gives 4.
			if (total > 999999) {
				maxDigits = 7;
			} else if (total > 99999) {
				maxDigits = 6;
			} else if (total > 9999) {
				maxDigits = 5;
			} else if (total > 999) {
				maxDigits = 4;
			} else if (total > 99) {
				maxDigits = 3;
			} else if (total > 9) {
				maxDigits = 2;
			}
			out.write("<div class=\"paging_bar\">");
			out.println("<table>");
			out.println("<tbody>");
			out.println("<tr>");
			out.print("<td class=\"paging_text\">");
			out.print(stringStart);
			// Four digits give max(24, 10+44) = 54px, while one digit gives max(24, 21) = 24px.
			int fromBoxWidth = Math.max(24, 10 + maxDigits * 11);

			// onBlur puts back the rendered from value, so an edit not confirmed with Enter is
			// dropped when the field loses focus.
			out.println(" <input class=\"paging_from_box\" type=\"text\" id=\"" + this.id + "_from\" "
					+ "maxlength=\"" + maxDigits + "\" style=\"width: " + fromBoxWidth + "px; border: 1px solid #ddd;\" value=\"" + from + "\" " + "onBlur=\""
					+ this.id + "SetFromBack('" + from + "');\" onkeydown=\"return " + this.id
					+ "KeyDown(event);\" /> ");
			// The end resource is formatted with to and total as its arguments, in that order.
			out.println(format.format(locale, new Object[] { to, total }));
			out.println("</td>");
			out.println("<td class=\"paging_icon_box\" >");

			// The field itself is rewritten: a trailing semicolon is added if missing and the
			// script is wrapped so that errors go to dsmErrorLog; null becomes empty. For example,
			// "save()" becomes "try{save();} catch (e) {dsmErrorLog(e);}".
			if (this.onpage != null) {
				if (!this.onpage.endsWith(";")) {
					this.onpage += ";";
				}
				this.onpage = "try{" + this.onpage + "} catch (e) {dsmErrorLog(e);}";
			} else {
				this.onpage = "";
			}
			out.println("<table>");
			out.println("<tbody>");
			out.println("<tr>");
			// Each link gets its _on class when its script is set and its _off class otherwise.
			// The onpage prefix is written in both cases.
			out.println("<td class=\"paging_icon\"><a href=\"javascript:void(0)\" onclick=\""
					+ this.onpage
					+ "" + ((onfirst != null) && (onfirst.length() != 0) ? onfirst : "") + "\" class=\""
					+ ((onfirst != null) && (onfirst.length() != 0) ? "paging_s_on" : "paging_s_off") + "\" title=\""
					+ stringFirst + "\"></a></td>");

			out.println("<td class=\"paging_icon\"><a href=\"javascript:void(0)\" onclick=\""
					+ this.onpage
					+ ""
					+ ((onback != null) && (onback.length() != 0) ? onback : "")
					+ "\" class=\""
					+ ((onback != null) && (onback.length() != 0) ? "paging_b_on" : "paging_b_off") + "\" title=\""
					+ stringBack + "\"></a></td>");

			out.println("<td class=\"paging_icon\"><a href=\"javascript:void(0)\" onclick=\""
					+ this.onpage
					+ "" + ((onnext != null) && (onnext.length() != 0) ? onnext : "") + "\" class=\""
					+ ((onnext != null) && (onnext.length() != 0) ? "paging_n_on" : "paging_n_off") + "\" title=\""
					+ stringNext + "\"></a></td>");

			out.println("<td class=\"paging_icon\"><a href=\"javascript:void(0)\" onclick=\""
					+ this.onpage
					+ ""
					+ ((onlast != null) && (onlast.length() != 0) ? onlast : "")
					+ "\" class=\""
					+ ((onlast != null) && (onlast.length() != 0) ? "paging_l_on" : "paging_l_off") + "\" title=\""
					+ stringLast + "\"></a></td>");
			out.println("</tr>");
			out.println("</tbody>");
			out.println("</table>");

			out.println("</td>");
			out.println("</tr>");
			out.println("</tbody>");
			out.println("</table>");

			out.println("</div>");

			// Hidden offset and total controls
			out.println("<input type=\"hidden\" id=\"" + this.id + "_offset\" name=\"" + this.id
					+ "_offset\" value=\"" + String.valueOf(offset) + "\" />");
			// The client-side check reads this total, and the offset field above holds the
			// zero-based start position.
			out.println("<input type=\"hidden\" id=\"" + this.id + "_total\" name=\"" + this.id
					+ "_total\" value=\"" + String.valueOf(total) + "\" />");
			// <script> Block
			out.println("<script type=\"text/javascript\">");
			// Stores the chosen zero-based offset in the hidden field just before the page posts.
			out.println("function " + this.id + "SetOffset(to) {");
			out.println("\ttry {");
			out.println("\t\tvar ooffset = document.getElementById(\"" + this.id + "_offset\");");
			out.println("\t\tooffset.value = to;");
			out.println("\t}");
			out.println("\tcatch (e) {dsmErrorLog(e);}");
			out.println("}");

			// Restores the box to the value it was rendered with.
			out.println("function " + this.id + "SetFromBack(to) {");
			out.println("\ttry {");
			out.println("\t\tvar ofrom = document.getElementById(\"" + this.id + "_from\");");
			out.println("\t\tofrom.value = to;");
			out.println("\t}");
			out.println("\tcatch (e) {dsmErrorLog(e);}");
			out.println("}");

			out.println("function " + this.id + "KeyDown(e) {");
			out.println("\ttry {");
			out.println("\t\tif (!e)");
			out.println("\t\t\te = window.event;");
			out.println("\t\tvar code = (e.keyCode) ? e.keyCode : e.which;");
			// Key codes 13 and 3 count as Enter. A valid value sets the offset to from-1 and posts
			// the command; both branches return false, which cancels the key's default action. For
			// example, typing 21 and pressing Enter posts with offset 20.
			out.println("\t\tif (code == 13 || code == 3) {");
			out.println("\t\t\tvar from = document.getElementById(\"" + this.id + "_from\").value;");
			out.println("\t\t\tif (" + this.id + "ValidateFrom(from)) {");
			out.println("\t\t\t\t" + this.id + "SetOffset(from-1);");
			out.println("\t\t\t\tpost('" + command + "','');");
			out.println("\t\t\t\treturn false;");
			out.println("\t\t\t} else {");
			out.println("\t\t\t\treturn false;");
			out.println("\t\t\t}");
			out.println("\t\t} else {");
			// Other keys are allowed only for unshifted digits, backspace (8), left and right (37,
			// 39), delete (46) and keypad digits (96 to 105). Returning false blocks every other
			// key.
			out.println("\t\t\tvar keychar = String.fromCharCode(code);");
			out.println("\t\t\treg = /\\d/;");
			out
					.println("\t\t\treturn ((reg.test(keychar) && !e.shiftKey) || code == 8 || code == 37 || code == 39 || code == 46 || ((code >= 96) && (code <= 105)));");
			out.println("\t\t}");
			out.println("\t}");
			out.println("\tcatch (e) {dsmErrorLog(e);}");
			out.println("}");

			// Rejects empty input and any value below 1 or above the total; with a total of 250,
			// "300" returns false.
			out.println("function " + this.id + "ValidateFrom(from) {");
			out.println("\ttry {");
			out.println("\t\tif (from.length < 1)");
			out.println("\t\t\treturn false;");
			out.println("\t\tvar total = document.getElementById(\"" + this.id + "_total\").value;");
			out.println("\t\tif (parseInt(from) < 1 || parseInt(from) > parseInt(total))");
			out.println("\t\t\treturn false;");
			out.println("\t\treturn true;");
			out.println("\t}");
			out.println("\tcatch (e) {dsmErrorLog(e);}");
			out.println("}");
			out.println("</script>");

			return Tag.SKIP_BODY;
		}

		catch (Exception ex) {
			throw new JspTagException(ex.getMessage(), ex);
		}
	}

	public int doEndTag() {
		return Tag.EVAL_PAGE;
	}

	/**
	 * Only the id is reset here; the other fields keep their values.
	 */
	public void release() {
		this.id = null;
	}
}
