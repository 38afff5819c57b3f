/*
 * Draws a titled section. doStartTag writes a one-row table with the HTML-encoded title between
 * two decorative cells, then opens a padded div to hold the tag body. doEndTag closes that div.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.ui1.encoding.EncodingUtilities;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class FieldsetTag extends TagSupport {


	private String id = null; 
	private String divID = null;
	private String text	= null; 	// text of the title
	private static final long serialVersionUID = 1L;

	
	public String getId() {
		return id;		
	}	
	
	public void setId(String value) {
		this.id = value;
	}
	public void setDivID(String value) {
		this.divID = value;
	}
	
	public void setText(String value) {
		this.text = value;
	}
	

   
    public int doStartTag() throws JspException {
    	try{
    		JspWriter  out = super.pageContext.getOut();

    		
    		
			out.print("<table>");
			out.print("<tbody>");
			out.print("<tr>");
				
			out.print("<td width=\"10\" class=\"fieldset_image\">&nbsp;&nbsp;</td>");
			out.print("<td width=\"1%\" class=\"fieldset_text\">"+EncodingUtilities.encodeHTML(this.text)+"</td>");
			// The 1% width lets the title cell shrink to its text while the 99% cell fills the
			// rest of the line.
			out.print("<td width=\"99%\" class=\"fieldset_image\">&nbsp;</td>");
				
			out.print("</tr>");
			out.print("</tbody>");
			out.print("</table>");
			
			// Without divID the body div has no id; with one, it gets that id and scrolls its
			// overflow.
			if (divID == null) {
				out.print("<div style=\"padding:2px;padding-top:5px;\">");
			}
			else {
				out.print("<div id=\"" + divID + "\" style=\"padding:2px;padding-top:5px;overflow:auto;\">");
			}
			return Tag.EVAL_BODY_INCLUDE;
			
    		
		}catch(Exception ex){
			throw new JspTagException(ex.getMessage(), ex);
		}
    	
	}
  

    @Override
    public int doEndTag() throws JspException {
    	try{
    		JspWriter out = super.pageContext.getOut();
    		// Closes only the body div, since the title table was already closed in doStartTag.
    		out.print("</div>");
    		return Tag.EVAL_PAGE;
		}catch(Exception ex){
			throw new JspTagException(ex.getMessage(), ex);  
		}
    }
   

    @Override
    public void release() {
    	this.id = null;
    }
}
