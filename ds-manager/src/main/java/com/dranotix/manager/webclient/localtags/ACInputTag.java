/*
 * Renders an activation-code entry row as seven text inputs separated by " - " text, by driving
 * nested InputTag and TextTag instances directly from doStartTag. Each field is prefilled from the
 * request's "model" attribute when that is an IActivationCodeInput. Each field also carries
 * browser handlers for key presses and pasting.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.manager.webclient.screens.IActivationCodeInput;
import com.dranotix.ui1.InputTag;
import com.dranotix.ui1.TextTag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ACInputTag extends TagSupport {

    private static final long serialVersionUID = 1L;

	/**
	 * Base for every field id: the fields become id + "_ac1" through id + "_ac7", and those same
	 * strings are the keys passed to getACPart.
	 */
	private String id = null;
	private boolean disabled = false;

	public String getId() {
	    return id;
    }


	public void setId(String value) {
	    this.id = value;
    }
	
    public boolean getDisabled() {
        return this.disabled;
    }
    
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }


    /**
     * Field lengths are 2, 4, then five fields of 5, so a full code is 2 + 4 + 25 = 31 characters;
     * widths of 41, 64 and 76 pixels go with those lengths.
     */
    public int doStartTag() throws JspException {
		try {
	        Object o = pageContext.getRequest().getAttribute("model");
	        // Without a matching model nothing is written, but the tag body is still evaluated.
	        if (o != null && o instanceof IActivationCodeInput) {
	            IActivationCodeInput model = (IActivationCodeInput) o;
	            
	            InputTag ac = new InputTag();
	            ac.setPageContext(pageContext);
	            ac.setParent(this);
	            ac.setId(id + "_ac1");
				ac.setType("text");
				ac.setValue(model.getACPart(id + "_ac1"));
	            ac.setWidth(41);
	            ac.setAlign("center");
	            ac.setMaxlength(2);
	            // The handler receives this field's max length and the id of the next field, here
	            // 2 and id + "_ac2".
	            ac.setOnkeypress("return acJumpCheck(event, this, 2, '" + id + "_ac2');");
				ac.setOnpaste("return acPasteCode(this, event, '" + id + "')");
				ac.setDisabled(disabled);
				ac.doStartTag();
				ac.doEndTag();
	            
	            TextTag dash = new TextTag();
	            dash.setPageContext(pageContext);
	            dash.setParent(this);
	            dash.setText(" - ");
	            dash.doStartTag();
	            dash.doEndTag();
	            
	            ac = new InputTag();
	            ac.setPageContext(pageContext);
	            ac.setParent(this);
	            ac.setId(id + "_ac2");
				ac.setType("text");
				ac.setValue(model.getACPart(id + "_ac2"));
	            ac.setWidth(64);
	            ac.setAlign("center");
	            ac.setMaxlength(4);
	            ac.setOnkeypress("return acJumpCheck(event, this, 4, '" + id + "_ac3');");
				ac.setOnpaste("return acPasteCode(this, event, '" + id + "')");
	            ac.setDisabled(disabled);
				ac.doStartTag();
				ac.doEndTag();
	            
				for (int x = 3; x <= 7; x++) {
					

		            dash = new TextTag();
		            dash.setPageContext(pageContext);
		            dash.setParent(this);
		            dash.setText(" - ");
		            dash.doStartTag();
		            dash.doEndTag();
		            
		            ac = new InputTag();
		            ac.setPageContext(pageContext);
		            ac.setParent(this);
		            ac.setId(id + "_ac" + x);
					ac.setType("text");
					ac.setValue(model.getACPart(id + "_ac" + x));
		            ac.setWidth(76);
		            ac.setAlign("center");
		            ac.setMaxlength(5);
		            // For x = 3 this passes 5 and id + "_ac4"; every paste handler gets the bare
		            // id rather than a field id.
		            ac.setOnkeypress("return acJumpCheck(event, this, 5, '" + id + "_ac" + (x + 1) + "');");
					ac.setOnpaste("return acPasteCode(this, event, '" + id + "')");
	                ac.setDisabled(disabled);
					ac.doStartTag();
					ac.doEndTag();
					
				}
	        }
		    return EVAL_BODY_INCLUDE;
		} catch (Exception ex) {
			// Any failure, including one from a nested tag, is rethrown as a JspTagException that
			// keeps the cause.
			throw new JspTagException(ex.getMessage(), ex);
		}
    }

	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	/**
	 * Clears only id; disabled keeps its last value if the instance is reused.
	 */
	public void release() {
	    id = null;
    }
}
