/*
 * Builds two sub context menus (assign and unassign) on the page, but only when the request's
 * "model" attribute is a ComplexAssignableCollectionModelBean that is in assigning mode. It drives
 * the SubContextMenuTag and ContextMenuItemTag lifecycles by hand: each sub menu is started, its
 * items are started and ended in turn, and then the sub menu is ended. Each menu gets one "all"
 * item followed by the per-target items that renderInterfaces adds. Host models list host
 * interfaces, and security profile models list interface types.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.webclient.ComplexAssignableCollectionModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.ContextMenuItemTag;
import com.dranotix.ui1.SubContextMenuTag;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.WidthKey;

import java.util.List;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The Class ComplexAssignableContextSubMenuTag.
 */
public class ComplexAssignableContextSubMenuTag extends TagSupport {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	static final int DEFAULT_WIDTH = 350;
	static final int MAX_HEIGHT = 200;

	/**
	 * Width key shared by both sub menus; its width is resolved for the request's locale.
	 */
	private static final WidthKey COMPLEX_ASSIGN_CONTEXT_MENU_DEFAULT = new WidthKey(
			CoreNamespace.CNS,
			"dimensions.complexAssignContextMenu.width", 200);


	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspException {
		try {
			ScreenBean m = (ScreenBean) pageContext.getRequest().getAttribute(
					"model");
			// The instanceof test also covers a missing model (null) and any other bean type; in
			// those cases nothing is written.
			if (m instanceof ComplexAssignableCollectionModelBean) {
				ComplexAssignableCollectionModelBean model = (ComplexAssignableCollectionModelBean) m;

				if (model.isAssigning()) {
					ResourceManager rm = (ResourceManager)pageContext.getRequest().getAttribute("coreRM");
					Locale locale = rm.getLocale();

					// Parent and page context are set before doStartTag, so the child items'
					// output lands between this sub menu's start and end output.
					SubContextMenuTag assignSCM = new SubContextMenuTag();
					assignSCM.setParent(this);
					assignSCM.setPageContext(pageContext);
					assignSCM.setId("complexAssignCM");
					assignSCM.setWidth(COMPLEX_ASSIGN_CONTEXT_MENU_DEFAULT.getWidth(rm.getLocale()));
					assignSCM.doStartTag();
					{
						ContextMenuItemTag assign = new ContextMenuItemTag();
						assign.setParent(assignSCM);
						assign.setPageContext(pageContext);
						assign.setIcon("images/icons/assign.svg");
						assign.setText(PlatformResources.ASSIGN_TO_ALL_INTERFACES
								.getString(locale));
						if (model.isForSecurityProfile()) {
							assign.setText(PlatformResources.ASSIGN_TO_ALL_INTERFACE_TYPES
									.getString(locale));
						} else {
							assign.setText(PlatformResources.ASSIGN_TO_ALL_INTERFACES
									.getString(locale));
						}
						// The second argument is true to assign and false to unassign; the null
						// third argument is the slot where per-target items pass an ID.
						assign
						.setOnclick("assignableAssignSelected('a', true, null, null, true);");
						assign.doStartTag();
						assign.doEndTag();
						// Adds the per-target items after the "all" item and before the sub menu
						// is closed.
						renderInterfaces(assign, model, locale, true);
					}
					assignSCM.doEndTag();

					SubContextMenuTag unassignSCM = new SubContextMenuTag();
					unassignSCM.setParent(this);
					unassignSCM.setPageContext(pageContext);
					unassignSCM.setId("complexUnassignCM");
					unassignSCM.setWidth(COMPLEX_ASSIGN_CONTEXT_MENU_DEFAULT.getWidth(rm.getLocale()));
					unassignSCM.doStartTag();
					{
						{
							ContextMenuItemTag unassign = new ContextMenuItemTag();
							unassign.setParent(unassignSCM);
							unassign.setPageContext(pageContext);
							unassign.setIcon("images/icons/assign.svg");
							if (model.isForSecurityProfile()) {
								unassign.setText(PlatformResources.ASSIGN_FROM_ALL_INTERFACE_TYPES
										.getString(locale));
							} else {
								unassign.setText(PlatformResources.ASSIGN_FROM_ALL_INTERFACES
										.getString(locale));
							}
							unassign
							.setOnclick("assignableAssignSelected('a', false, null, null, true);");
							unassign.doStartTag();
							unassign.doEndTag();
						}
						renderInterfaces(unassignSCM, model, locale, false);
					}
					unassignSCM.doEndTag();
				}
			}
		} catch (Exception ex) {
			// Any failure is wrapped in a JspTagException, including a NullPointerException when
			// the "coreRM" request attribute is missing.
			throw new JspTagException(ex.getMessage(), ex);
		}
		return super.doStartTag();
	}

	/**
	 * Host models are checked first, so a model that is both host and security profile lists host
	 * interfaces; a model that is neither adds no items. Example: with assign true and a host
	 * interface whose ID is 7, the onclick becomes "assignableAssignSelected('a', true, 7, null,
	 * true);" and the text is the BUTTON_TO string plus the interface's summary display name.
	 */
	public void renderInterfaces(Tag parent, ComplexAssignableCollectionModelBean model,
			Locale locale, boolean assign) throws JspException {
		if (model.isForHost()) {
			List<HostInterface> hostInterfaces = model
			.getHostInterfaces();
			for (HostInterface i : hostInterfaces) {
				ContextMenuItemTag assignI = new ContextMenuItemTag();
				assignI.setParent(parent);
				assignI.setPageContext(pageContext);
				assignI.setIcon("images/icons/assign.svg");
				String s = (assign ? PlatformResources.BUTTON_TO
						.getString(locale) : PlatformResources.BUTTON_FROM
								.getString(locale))
								+ " " + i.getSummaryDisplayName();
				assignI.setText(s);
				assignI.setTooltip(s);
				assignI.setOnclick("assignableAssignSelected('a', " + assign
						+ ", " + i.getHostInterfaceID() + ", null, true);");
				assignI.doStartTag();
				assignI.doEndTag();
			}
		} else if (model.isForSecurityProfile()) {
			// Same item layout as the host branch, keyed by interface type ID and labelled with
			// the type's name.
			List<InterfaceType> interfaceTypes = model
			.getInterfaceTypes();
			for (InterfaceType i : interfaceTypes) {
				ContextMenuItemTag assignI = new ContextMenuItemTag();
				assignI.setParent(parent);
				assignI.setPageContext(pageContext);
				assignI.setIcon("images/icons/assign.svg");
				String s = (assign ? PlatformResources.BUTTON_TO.getString(locale) : PlatformResources.BUTTON_FROM.getString(locale)) + " " + i.getName();
				assignI.setText(s);
				assignI.setTooltip(s);
				assignI.setOnclick("assignableAssignSelected('a', " + assign + ", " + i.getInterfaceTypeID() + " , null, true);");
				assignI.doStartTag();
				assignI.doEndTag();
			}
		}
	}

	/**
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	public int doEndTag() {
		// Always continues evaluating the rest of the page.
		return EVAL_PAGE;
	}
}
