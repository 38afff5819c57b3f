/*
 * Writes a bodiless horizontal splitter: a div of class horozontal_splitter, with an id attribute
 * only when one was set, containing a 1x1 blank platform image. The body is always skipped and the
 * page continues.
 */
package com.dranotix.manager.webclient.localtags;

import com.pelsavio.ds.platform.objects.PlatformAssetPaths;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class HorozontalSplitterTag extends TagSupport {


	private String id	= null; 	// optional id of the div
	private static final long serialVersionUID = 1L;
	
	public String getId() {
		return id;
	}
	
	public void setId(String value) {
		this.id = value;
	}



   
    public int doStartTag() throws JspException {
    	try{
    		JspWriter out = pageContext.getOut();
    		

    		out.print("<div");
    		// A null id leaves the attribute out rather than printing id="null".
    		if (id != null) {
				out.print(" id=\"" + id + "\"");
			}
			out.print(" class=\"horozontal_splitter\">");   
			out.print("<img src=\""+ PlatformAssetPaths.ICONTROL_BLANK.getEffectivePath()   +"\" height=\"1\" width=\"1\" alt=\"\"/>");
			out.print("</div>");
    		
			return Tag.SKIP_BODY;
			
    		
		}catch(Exception ex){
			throw new JspTagException(ex.getMessage(), ex);
		}
    	
	}
  

    @Override
    public int doEndTag()   {
    	// Nothing to close, because doStartTag writes the whole element.
    	return Tag.EVAL_PAGE;
    }
   

    @Override
    public void release() {
    	this.id = null;
    	
    	
    }
}
