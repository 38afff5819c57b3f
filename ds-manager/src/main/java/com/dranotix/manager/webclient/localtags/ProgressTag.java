/*
 * Writes the static markup of a wait screen: an outer div shifted by leftMargin, a title div
 * pushed down by topMargin, an animated bar div, and message and description divs that are
 * textWidth pixels wide. Each part gets an id attribute only when a non-empty id was set for it.
 * Title, message and description are HTML-encoded before they are written. All markup is produced
 * and closed in doStartTag.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.ui1.encoding.EncodingUtilities;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This class is used for creating a wait progress bar.
 * The progress bar component consists of:
 * - title text
 * - an animated progress bar (class="progress-bar-infinite")
 * - text depicting the current progress state on a particular job 
 * - description text
 */
public class ProgressTag extends TagSupport {

	private static final long serialVersionUID = 1L;
	private String id = null;
	/**
	 * Left margin of the outer div in pixels, 0 by default.
	 */
	private int leftMargin = 0;
	/**
	 * Top margin of the title div in pixels, 75 by default.
	 */
	private int topMargin = 75;
	private String titleID = null;
	private String titleText = null;
	private String imageID = null;
	/**
	 * Pixel width shared by the message and description divs, 520 by default.
	 */
	private int textWidth = 520;
	private String messageID = null;
	private String messageText = null;
	private String descriptionID = null;
	private String descriptionText = null;

	/**
	 * These setters ignore null, so a null attribute leaves the earlier value in place instead of
	 * clearing it.
	 */
	public void setID(String id) {
		if (id != null) { this.id = id; }
	}

	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}

	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	public void setTitleID(String titleID) {
		if (titleID != null) { this.titleID = titleID; }
	}

	public void setTitleText(String titleText) {
		// The title is trimmed, so a whitespace-only title ends up empty and no text is written.
		if (titleText != null) { this.titleText = titleText.trim(); }
	}

	public void setImageID(String imageID) {
		if (imageID != null) { this.imageID = imageID; }
	}

	public void setTextWidth(int textWidth) {
		this.textWidth = textWidth;
	}

	public void setMessageID(String messageID) {
		if (messageID != null) { this.messageID = messageID; }
	}

	public void setMessageText(String messageText) {
		if (messageText != null) { this.messageText = messageText; }
	}

	public void setDescriptionID(String descriptionID) {
		if (descriptionID != null) { this.descriptionID = descriptionID; }
	}

	public void setDescriptionText(String descriptionText) {
		if (descriptionText != null) { this.descriptionText = descriptionText; }
	}

	public int doStartTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			out.print("<div style=\"margin-left:" + leftMargin + "px;\" align=\"left\"");
			if ((id != null) && (!id.isEmpty())) {
				out.print(" id=\"");
				out.print(id);
				out.print("\"");
			}
			out.print(">");
			out.print("<div style=\"margin-top:" + topMargin + "px;\"");
			if ((titleID != null) && (!titleID.isEmpty())) {
				out.print(" id=\"");
				out.print(titleID);
				out.print("\"");
			}
			out.print(">");
			if ((titleText != null) && (!titleText.isEmpty())) {
				out.print(EncodingUtilities.encodeHTML(titleText));
			}
			out.print("</div>");
			/* Animated progress bar */
			out.print("<div" + (((imageID != null) && (!imageID.isEmpty())) ? " id=\"" + imageID + "\"" : "") + " class=\"progress-bar-infinite\"><div></div></div>");
			out.print("<div");
			if ((messageID != null) && (!messageID.isEmpty())) {
				out.print(" id=\"");
				out.print(messageID);
				out.print("\"");
			}
			// The message stays on one line: nowrap with an ellipsis cuts long text at textWidth.
			out.print(" style=\"margin-top:30px;width:" + textWidth + "px;overflow:hidden;white-space:nowrap;text-overflow:ellipsis;cursor:default;\">");
			if ((messageText != null) && (!messageText.isEmpty())) {
				out.print(EncodingUtilities.encodeHTML(messageText));
			}
			out.print("</div>");
			out.print("<div");
			if ((descriptionID != null) && (!descriptionID.isEmpty())) {
				out.print(" id=\"");
				out.print(descriptionID);
				out.print("\"");
			}
			// The description shares the message's width but wraps onto further lines (white-space
			// normal).
			out.print(" style=\"margin-top:20px;width:" + textWidth + "px;overflow:hidden;white-space:normal;text-overflow:ellipsis;cursor:default;\">");
			if ((descriptionText != null) && (!descriptionText.isEmpty())) {
				out.print(EncodingUtilities.encodeHTML(descriptionText));
			}
			out.print("</div>");
			// The outer div is closed here, so a body included through EVAL_BODY_INCLUDE appears
			// after the component rather than inside it.
			out.print("</div>");
		} catch (Exception ex) {
			throw new JspTagException(ex.getMessage(), ex);
		}
		return Tag.EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		return Tag.EVAL_PAGE;
	}
}
