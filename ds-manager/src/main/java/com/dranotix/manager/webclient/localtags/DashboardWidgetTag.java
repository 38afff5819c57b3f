/*
 * Renders one dashboard widget in two passes, chosen by the enclosing DashboardWidgetBoardTag's
 * render(). In the layout pass, doStartTag only registers the widget's id, column size and open
 * flag with the board. In the render pass, an open widget gets its position and pixel size from
 * the board by id. It then writes an absolutely placed container with a draggable title bar, a
 * close link and a fixed-height body holding the contentid div and a spinner, and the JSP body
 * fills that div. doEndTag closes the five divs left open; a closed widget writes nothing.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.ui1.Images;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class DashboardWidgetTag extends TagSupport {


	private String id = ""; 
	private String text = ""; 	//optional title of the widget
	private String icon ="";  	//optional icon for the widget title
	private int width = 1; 		// width in column units
	private int height = 1; 	// height in column units
	/**
	 * When false, the render pass writes no markup and skips the body; the flag is still passed to
	 * the board in the layout pass.
	 */
	private boolean open = true;
	/**
	 * Script appended after the board's own close call in the close link's onclick.
	 */
	private String onclose = ""; // optional
	private String contentid = ""; // to pass on to the content area
	private static final long serialVersionUID = 1L;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setOnclose(String onclose) {
		this.onclose = onclose;
	}
	public void setOpen(boolean open) {
		this.open = open;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setContentid(String contentid) {
		this.contentid = contentid;
	}

	@Override
    public int doStartTag() throws JspException {
    	try{
    		// The tag must be nested inside a DashboardWidgetBoardTag; both tag methods look the
    		// board up afresh rather than storing it.
    		DashboardWidgetBoardTag board = (DashboardWidgetBoardTag)findAncestorWithClass(this, DashboardWidgetBoardTag.class);
    		UserContext c= (UserContext) pageContext.getRequest().getAttribute("context");
    		// Uses the request's UserContext locale, or the system default when there is no
    		// "context" attribute; the board takes it for the horizontal position and width.
    		Locale locale = c== null?ManagerGlobals.getSystemDefaultLocale():c.getLocale();
    		if (board.render()){
    			if (this.open){
    				// Geometry comes from the board's record for this id; x and width also depend
    				// on the locale.
    				DashboardWidgetBoardTag.Widget w = board.widgetForID(id);
    				int x = board.getWidgetX(w, locale);
    				int y = board.getWidgetY(w);
    			
    				int pw = board.getWidgetW(w, locale);
    				int ph = board.getWidgetInnerHeight(w);
    				JspWriter out = pageContext.getOut();
    				// Title-bar handlers suppress native dragging, and mouse-down passes the
    				// widget id to the board's drag script before returning ui1StopEvent's result.
    				String movable = " "+
    						"ondragstart=\"return false;\" "+
    						"onmousedown=\"dashboardWidgetBoardMousedown(event, \'"+id+"\');return ui1StopEvent(event);\" ";
    				
    				
    				out.print("<div id=\""+id + "\" class=\"widgetContainer\" style=\"position:absolute; left:");
    				out.print(x);
    				out.print("px; top:");
    				out.print(y);
    				out.print("px; z-index: 2; "+ "\" >");
    				out.print("<div class=\"widget\" style=\"width:");
    				out.print(pw);
    				out.print("px\" >" );
    				out.print("<div class=\"w_wc\"><div class=\"w_tp\" ");
    				out.print(movable);
    				out.println(">");
    				out.print("	<div class=\"title\" style=\"max-width:"); 
    				
    				// The title is kept 48px narrower than the widget; for example, pw 300 gives a
    				// max-width of 252px.
    				out.print(pw - 48);
    				out.print("px;\" ");
    				
    				out.print("title=\"" +EncodingUtilities.encodeHTML(text) +"\"");	
    				out.print(">");    

    				// Icon and text are HTML-encoded, and the icon is drawn Images.ICON_SIZE
    				// square.
    				out.print("<img src=\"" + EncodingUtilities.encodeHTML(this.icon)+"\" height=\"" + String.valueOf(Images.ICON_SIZE) + "\" width=\"" + String.valueOf(Images.ICON_SIZE) + "\" style=\"vertical-align: bottom; padding-right: 5px;\" "+ "/>");
    				out.print(EncodingUtilities.encodeHTML(this.text));
    				
    				out.println("</div>");
    				out.println("	<div class=\"icon\">");
    				// Closing calls dashboardWidgetBoardClose with the id first, then runs any
    				// onclose script.
    				out.println("	    <a href=\"javascript:void(0)\" class=\"close\" onclick=\"dashboardWidgetBoardClose('"+id +"');"+(this.onclose == null ? "": this.onclose) +"\">&times;</a>");
    				
    				out.println("	</div>");
    				out.println("</div></div>");
    				
    				
    				
    				// Height, max-height and min-height are all set to ph, so the body stays
    				// exactly the inner height the board computed.
    				out.print("<div class=\"w_wc\"><div class=\"w_md\" ");
    				
    				out.print("style=\"height:" );
    				out.print(ph);
    				out.print("px;max-height:" );
    				out.print(ph);
    				out.print("px;min-height:" );
    				out.print(ph);
    				
    				out.print("px;" );
    				
    				
    				out.print("\"");
    				
    			
    				
    				
    			
    				out.println(">");
    				// This div is left open for the JSP body and closed by doEndTag, as are w_md,
    				// its w_wc, the widget and the container.
    				out.println("<div id=\""+this.contentid+"\">");
    				// The spinner is 20px smaller than the body in both directions; for example,
    				// ph 200 gives 180px.
    				out.print("<div class=\"spinner_small\" style=\"min-height:" + (ph-20) + "px; min-width: " + (ph -20) + "px;\""+
							"></div>");   
    				
    			
    			}
    			// The body is evaluated only for an open widget.
    			return this.open? Tag.EVAL_BODY_INCLUDE:Tag.SKIP_BODY;
    		}
    		else{
    			// Layout pass: the board only records the widget's column width, height and open
    			// state, with no output and no body.
    			board.register(id, width, height, open);
    			return Tag.SKIP_BODY;
    		}
			
    		
		}catch(Exception ex){
			// Any failure, including writer I/O, is rethrown as a JspTagException that keeps the
			// original as its cause.
			throw new JspTagException(ex.getMessage(), ex);
		}
    	
	}
  

    @Override
    public int doEndTag() throws JspException {
    	try{
    		DashboardWidgetBoardTag board = (DashboardWidgetBoardTag)findAncestorWithClass(this, DashboardWidgetBoardTag.class);
    		if (board.render()){
    			if (this.open){
    				JspWriter out = pageContext.getOut();
    				
    				// Closes the contentid div, then w_md with its w_wc, then the widget and its
    				// container, matching what doStartTag left open.
    				out.print("</div>");
    				out.println("</div></div>");
    				
    				
      				out.println("</div></div>");
         
    			}
    		}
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
