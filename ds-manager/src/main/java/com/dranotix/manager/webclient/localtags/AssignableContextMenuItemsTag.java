/*
 * Adds Assign and Unassign entries and a spacer to a context menu when the request's model is an
 * AssignableCollectionModelBean that is both assigning and editable. A plain model gets direct
 * onclick scripts. A ComplexAssignableCollectionModelBean that reports interfaces instead gets
 * entries that open the sub-menus complexAssignCM and complexUnassignCM.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.webclient.AssignableCollectionModelBean;
import com.dranotix.manager.webclient.ComplexAssignableCollectionModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.ContextMenuItemTag;
import com.dranotix.ui1.ContextMenuSpacerTag;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class AssignableContextMenuItemsTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	static final int DEFAULT_WIDTH = 350;
	
	static final int MAX_HEIGHT = 200;
	
	public int doStartTag() throws JspException {
		try {
			// A null model fails the instanceof check below, so nothing is written; a
			// non-ScreenBean attribute fails this cast and becomes a JspTagException.
			ScreenBean m = (ScreenBean) pageContext.getRequest().getAttribute("model");
			if (m instanceof AssignableCollectionModelBean) {
				AssignableCollectionModelBean model = (AssignableCollectionModelBean) m;
				if (model.isAssigning() && model.isEditable()) {
					ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
					Locale locale = rm.getLocale(); 
					
					// Stays false here, so the last script argument is always false.
					boolean complex = false;
					
					boolean hasInterfaces = false;
					if (model instanceof ComplexAssignableCollectionModelBean) {
					    hasInterfaces = ((ComplexAssignableCollectionModelBean)model).hasInterfaces();
					}

					
					// add the assign parent item
					ContextMenuItemTag assign = new ContextMenuItemTag();
					assign.setId("assignableContextItem_Assign");
					assign.setParent(this);
					assign.setPageContext(pageContext);
					assign.setIcon("images/icons/assign.svg");
					assign.setText(PlatformResources.ASSIGN_ASSIGN_RULES.getString(locale));
					if (!hasInterfaces) {
					    // With no interfaces this writes assignableAssignSelected('a', true, null,
					    // null, false); the Unassign entry differs only in passing false as the
					    // second argument.
					    assign.setOnclick("assignableAssignSelected('a', true, null, null, " + complex + ");");
					} else {
					    assign.setSubContextMenuID("complexAssignCM");
					}
					assign.doStartTag();
					assign.doEndTag();
					
					// add the unassign parent item 
					ContextMenuItemTag unassign = new ContextMenuItemTag();
					unassign.setId("assignableContextItem_Unassign");
					unassign.setParent(this);
					unassign.setPageContext(pageContext);
					unassign.setIcon("images/icons/unassign.svg");
					unassign.setText(PlatformResources.ASSIGN_UNASSIGN_RULES.getString(locale));
					if (!hasInterfaces) {
					    unassign.setOnclick("assignableAssignSelected('a', false, null, null, " + complex + ");");
					} else {
					    unassign.setSubContextMenuID("complexUnassignCM");
					}
					unassign.doStartTag();
					unassign.doEndTag();


					// The spacer is added only in the same case as the two entries, and after
					// them.
					ContextMenuSpacerTag spacer = new ContextMenuSpacerTag();
					spacer.setId("assignableContextItem_Spacer");
					spacer.setParent(this);
					spacer.setPageContext(pageContext);
					spacer.doStartTag();
					spacer.doEndTag();
				}
			}
		} catch (Exception ex) {
			throw new JspTagException(ex.getMessage(), ex);
        }

		// The body is skipped whether or not anything was written.
		return SKIP_BODY;
	}

	public int doEndTag() {
		return EVAL_PAGE;
	}
}
