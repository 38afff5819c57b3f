/*
 * Renders HTML link lists for a JSP page from collections that the page passes in as tag
 * attributes. doStartTag first checks whether any collection has entries, to choose between the
 * items heading and the no-items text. It then writes hosts, security profiles, settings strings,
 * the four object lists and each list inside nestedListOfObjects, in that order. Hosts and
 * profiles become dialog links when the user in the request attribute "context" may view them, and
 * plain icon-and-name entries otherwise. Object lists are written by the per-class generators that
 * the static block registers for Administrator, Contact and Tenant.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.Contact;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.webclient.screens.AdministratorPropertiesBean;
import com.dranotix.manager.webclient.screens.ComputerEditorBean;
import com.dranotix.manager.webclient.screens.ContactPropertiesBean;
import com.dranotix.manager.webclient.screens.PolicyEditorBean;
import com.dranotix.manager.webclient.screens.TenantPropertiesBean;
import com.dranotix.ui1.Images;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.AbstractHtmlGenerator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Renders a list of links (to be used with dialog popups) 
 */
public class LinkListTag extends TagSupport
{
    /**
     * These start as empty strings so the length and isEmpty tests in doStartTag have a value to
     * check when the page leaves an attribute unset. textForItems is printed only when non-empty,
     * while textForNoItems is printed whenever no list has entries.
     */
    private String textForItems = "";
    private String textForNoItems = "";
    private String textForSettings = "";
    private String textForNoSettings = "";

    /**
     * These are written in this order by outputObjectList, each with one generator chosen from the
     * class of its first element, so each list needs to hold a single type.
     */
    private List listOfObjects1;
    private List listOfObjects2;
    private List listOfObjects3;
    private List listOfObjects4;
    /**
     * Each element that is itself a List is written as one more object list after listOfObjects4.
     * Elements of any other type are ignored both when deciding hasItems and when rendering.
     */
    private List nestedListOfObjects;
    /**
     * May mix Host and LightHost elements; doStartTag reads the ID, icon and name from either one.
     */
    private List hosts; 
    private List securityProfiles;
    /**
     * Every element is cast to String when rendered.
     */
    private List settingsList;
    /**
     * When set, a host or profile the user may not view is still listed as plain text only if the
     * user holds every right in this list. When null, such items are listed unconditionally.
     */
    private List rightsOnObjectToAssign;
    /**
     * Taken from the request attribute "coreRM" on each doStartTag; only its locale is used, and
     * it is passed on to the generators.
     */
    private ResourceManager rm;
    
    /**
     * Leaves every list unset; doStartTag treats a null list the same as an empty one.
     */
    public LinkListTag()
    {
        super();
        this.listOfObjects1 = null;
        this.listOfObjects2 = null;
        this.listOfObjects3 = null;
        this.listOfObjects4 = null;
        this.nestedListOfObjects = null;
        this.hosts = null;
        this.securityProfiles = null;
        this.settingsList = null;
        this.rightsOnObjectToAssign = null;
        this.rm = null;
    }
    
    private static final long serialVersionUID = 1L;

    /**
     * Sets the text associated with the items list 
     */
    public void setTextForItems(String textForItems)
    {
        this.textForItems = textForItems;
    }
    
    /**
     * Sets the text associated with the nothing in list message 
     */
    public void setTextForNoItems(String textForNoItems)
    {
        this.textForNoItems = textForNoItems;
    }
    
    /**
     * Sets the text associated with the settings list 
     */
    public void setTextForSettings(String textForSettings)
    {
        this.textForSettings = textForSettings;
    }
    
    /**
     * Sets the text associated with the nothing in list message 
     */
    public void setTextForNoSettings(String textForNoSettings)
    {
        this.textForNoSettings = textForNoSettings;
    }
    
    /**
     * Sets up the list to render 
     */
    public void setHosts(java.util.List hosts)
    {
        this.hosts = hosts;
    }
    
    /**
     * Sets up the list to render 
     */
    public void setSecurityProfiles(java.util.List securityProfiles)
    {
        this.securityProfiles = securityProfiles;
    }
    
	/**
	 * Sets up the list to render 
	 */
	public void setSettingsList(java.util.List list) 
	{
		settingsList = list;
	}

	/**
	 * Sets objects (Administrators, Contacts, Tenants)
	 */
	public void setListOfObjects1(java.util.List listOfObjects)
    {
        this.listOfObjects1 = listOfObjects;
    }
    
	/**
	 * Sets objects (Administrators, Contacts, Tenants)
	 */
	public void setListOfObjects2(java.util.List listOfObjects)
    {
        this.listOfObjects2 = listOfObjects;
    }
	
	/**
     * Sets objects (Administrators, Contacts, Tenants)
     */
    public void setListOfObjects3(java.util.List listOfObjects)
    {
        this.listOfObjects3 = listOfObjects;
    }
    
    /**
     * Sets objects (Administrators, Contacts, Tenants)
     */
    public void setListOfObjects4(java.util.List listOfObjects)
    {
        this.listOfObjects4 = listOfObjects;
    }
    
    
    /**
     * Sets objects in an additional list (Administrators, Contacts, Tenants)
     */
    public void setNestedListOfObjects(java.util.List listOfObjects)
    {
        this.nestedListOfObjects = listOfObjects;
    }


    /**
     * Sets the array list of permissions to test for
     * @param rightsOnObjectToAssign list of permissions
     */
    public void setRightsOnObjectToAssign(List rightsOnObjectToAssign)
    {
        this.rightsOnObjectToAssign = rightsOnObjectToAssign;
    }
    
    /**
     * Registers one AbstractHtmlGenerator per entity class under CoreNamespace.CNS, and
     * outputObjectList later fetches a generator by the class of a list's first element. The
     * registrations run once, when this class is initialised, so they are in place before any
     * instance renders.
     */
    static
    {
    	AbstractHtmlGenerator.registerGenerator(CoreNamespace.CNS, Administrator.class, 
    	        new AbstractHtmlGenerator()
	    	    {
                    @Override                   
                    public String getLinkListOutput(Object forObject, Locale locale)
                    {
                        String output;
                        Administrator administrator = (Administrator) forObject;
                    	// Chooses among three renderings in this order. A microservice API key
                    	// gets its icon and name with no link, and any other API key opens
                    	// APIKeyWizard.screen in mode 1 at 750 by 485. Every remaining
                    	// administrator opens AdministratorProperties.screen at that bean's
                    	// default dialog size. Because the microservice test comes first, an
                    	// administrator for which both flags are true is not linked.
                    	if (administrator.isMicroserviceAPIKey())
                        {
                    		output = "<img src=\"" + administrator.getIcon() + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " + EncodingUtilities.encodeHTML(administrator.getUsername());
                        }
                    	else if (administrator.isAPIKey())
                        {
                            output = "<a href=\"javascript:void(0)\" onclick=\"windowOpen('APIKeyWizard.screen?administratorID=" + String.valueOf(administrator.getAdministratorID())
                                    + "&mode=1" 
                                    + "', true, " + String.valueOf(750) + ", " + String.valueOf(485) + ");\">"
                                    + "<img src=\"" + administrator.getIcon() + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " 
                                    + EncodingUtilities.encodeHTML(administrator.getUsername())
                                    + "</a>";
                        }
                        else
                        {
                            // For administratorID 7 the handler reads
                            // windowOpen('AdministratorProperties.screen?administratorID=7', true,
                            // W, H), where W and H are AdministratorPropertiesBean's
                            // DIALOG_DEFAULT_WIDTH and DIALOG_DEFAULT_HEIGHT.
                            output = "<a href=\"javascript:void(0)\" onclick=\"windowOpen('AdministratorProperties.screen?administratorID=" + String.valueOf(administrator.getAdministratorID())
                                    + "', true, " + String.valueOf(AdministratorPropertiesBean.DIALOG_DEFAULT_WIDTH) + ", " + String.valueOf(AdministratorPropertiesBean.DIALOG_DEFAULT_HEIGHT) + ");\">"
                                    + "<img src=\"" + administrator.getIcon() + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " 
                                    + EncodingUtilities.encodeHTML(administrator.getUsername())
                                    + "</a>";
                        }
                        
                        return output;
                    }
	    	    }
	    	);
	
    	AbstractHtmlGenerator.registerGenerator(CoreNamespace.CNS, Contact.class, 
    	        new AbstractHtmlGenerator()
	    	    {
                    @Override
                    public String getLinkListOutput(Object forObject, Locale locale)
                    {
                        Contact contact = (Contact) forObject;
                        // Links the contact's icon and encoded name to its ContactProperties
                        // dialog, keyed by contactID and sized by ContactPropertiesBean's
                        // defaults.
                        String output = "<a href=\"javascript:void(0)\" onclick=\"windowOpen('ContactProperties.screen?contactID=" + String.valueOf(contact.getContactID())
                             + "', true, " + String.valueOf(ContactPropertiesBean.DIALOG_DEFAULT_WIDTH) + ", " + String.valueOf(ContactPropertiesBean.DIALOG_DEFAULT_HEIGHT) + ");\">"
                            + "<img src=\"" + contact.getIcon() + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " 
                            + EncodingUtilities.encodeHTML(contact.getName())
                            + "</a>";
                        return output;
                    }
	    	    }
	    	);
    	
    	AbstractHtmlGenerator.registerGenerator(CoreNamespace.CNS, Tenant.class, 
    	        new AbstractHtmlGenerator()
	    	    {
                    @Override
                    public String getLinkListOutput(Object forObject, Locale locale)
                    {
                        Tenant tenant = (Tenant) forObject;
                        // Follows the same pattern for tenants: a TenantProperties.screen link
                        // keyed by tenantID at TenantPropertiesBean's default size, showing the
                        // encoded tenant name.
                        String output = "<a href=\"javascript:void(0)\" onclick=\"windowOpen('TenantProperties.screen?tenantID=" + String.valueOf(tenant.getTenantID())
                            + "', true, " + String.valueOf(TenantPropertiesBean.DIALOG_DEFAULT_WIDTH) + ", " + String.valueOf(TenantPropertiesBean.DIALOG_DEFAULT_HEIGHT) + ");\">"
                            + "<img src=\"" + tenant.getIcon() + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " 
                            + EncodingUtilities.encodeHTML(tenant.getName())
                            + "</a>";
                        return output;
                    }
	    	    }
	    	);
    }
    
    /**
     * Renders the tag
     */
    @Override
    public int doStartTag()
        throws JspException
    {
        // Any exception from the writes, casts or security checks below is rethrown as a
        // JspTagException carrying the same message and cause.
        try
        {
            JspWriter out = this.pageContext.getOut();
            this.rm = (ResourceManager) this.pageContext.getRequest().getAttribute("coreRM");
            // hasItems becomes true when any single collection, settingsList included, has at
            // least one entry. It only selects between the heading and the no-items text and does
            // not gate the sections below.
            boolean hasItems = false;
            if ((this.hosts != null) && (this.hosts.size() > 0))
            {
                hasItems = true;
            }
            if ((this.securityProfiles != null) && (this.securityProfiles.size() > 0))
            {
                hasItems = true;
            }
            if ((this.settingsList != null) && (this.settingsList.size() > 0))
            {
                hasItems = true;
            }
            if ((this.listOfObjects1 != null) && (this.listOfObjects1.size() > 0))
            {
                hasItems = true;
            }
            if ((this.listOfObjects2 != null) && (this.listOfObjects2.size() > 0))
            {
                hasItems = true;
            }
            if ((this.listOfObjects3 != null) && (this.listOfObjects3.size() > 0))
            {
                hasItems = true;
            }
            if ((this.listOfObjects4 != null) && (this.listOfObjects4.size() > 0))
            {
                hasItems = true;
            }
            if (this.nestedListOfObjects != null && this.nestedListOfObjects.size() > 0)
            {
                for (Object o : this.nestedListOfObjects)
                {
                    // A nested element counts only if it is a non-empty List, and the loop stops
                    // at the first one found.
                    if (o instanceof List && ((List) o).size() > 0)
                    {
                        hasItems = true;
                        break;
                    }
                }
            }
            
            if (hasItems)
            {
                // The heading is framed by line breaks and left out when textForItems is empty. By
                // contrast, textForNoItems is printed even when empty, which yields just an empty
                // output line.
                if ((this.textForItems != null) && (this.textForItems.length() > 0))
                {
                    out.println("<br />");
                    out.print(this.textForItems);
                    out.println("<br /><br />");
                }
            }
            else
            {
                out.println(this.textForNoItems);
            }
            
            if (this.hosts != null)
            {
                // The user context comes from the request attribute "context" and serves both the
                // database connections and the view checks for every host.
                UserContext context = (UserContext)this.pageContext.getRequest().getAttribute("context");
                for (int i = 0; i < this.hosts.size(); i++)
                { 
                    Object obj = this.hosts.get(i);
                    Integer objID = null;
                    String icon = "";
                    String name = "";
                    // For a Host or LightHost, the plugin agent type is loaded over a connection
                    // opened for this one item, and a SQLException is swallowed so the host is
                    // still listed. An element of any other type keeps a null ID and an empty icon
                    // and name, and it still goes through the view check.
                    if (obj instanceof Host)
                    {
                        Host o = (Host)obj;
                        TNConnection connection = null;
                        try
                        {
                            connection = context.beginConnection();
                            o.populatePluginAgentType(connection);
                        }
                        catch (SQLException ex)
                        {
                        }
                        finally
                        {
                            // Runs on every path, including when beginConnection failed and
                            // connection is still null.
                            context.close(connection);
                        }
                        objID = o.getHostID();
                        icon = o.getIcon();
                        name = o.getName();
                    }
                    else if (obj instanceof LightHost)
                    {
                        LightHost o = (LightHost)obj;
                        TNConnection connection = null;
                        try
                        {
                            connection = context.beginConnection();
                            o.populatePluginAgentType(connection);
                        }
                        catch (SQLException ex)
                        {
                        }
                        finally
                        {
                            context.close(connection);
                        }
                        objID = o.getHostID();
                        icon = o.getIcon();
                        name = o.getName();
                    }
                    // A viewable host links to ComputerEditor.screen by hostID at
                    // ComputerEditorBean's default dialog size; for hostID 12 the URL is
                    // ComputerEditor.screen?hostID=12.
                    if (Security.canViewHost(context, objID))
                    {
                         out.println("<a href=\"javascript:void(0)\" onclick=\"windowOpen('ComputerEditor.screen?hostID=" + String.valueOf(objID) + "', true, " + String.valueOf(ComputerEditorBean.DIALOG_DEFAULT_WIDTH) + ", " + String.valueOf(ComputerEditorBean.DIALOG_DEFAULT_HEIGHT) + ");\">"
                                 + "<img src=\"" + icon + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " 
                                 + EncodingUtilities.encodeHTML(name)
                                 + "</a><br />");  
                    }
                    else
                    {
                        // The rights test depends only on the context, not on the host, so it
                        // gives the same answer for every host that is not viewable. With no
                        // rights list, the plain entry is always written.
                        if (this.rightsOnObjectToAssign != null)
                        {
                            if (this.hasRightsOnObjectToAssign(this.rightsOnObjectToAssign, context))
                            {
                                out.println("<img src=\"" + icon + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " 
                                     + EncodingUtilities.encodeHTML(name)
                                     + "<br />");
                            }
                        }
                        else
                        {
                            out.println("<img src=\"" + icon + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " 
                                    + EncodingUtilities.encodeHTML(name)
                                    + "<br />");
                        }
                    }
                }
            }
            
            // Follows the host section but without database access. The ID, icon and name come
            // straight from SecurityProfile or LightSecurityProfile, and other element types keep
            // null and empty values.
            if (this.securityProfiles != null)
            {
                UserContext context = (UserContext)this.pageContext.getRequest().getAttribute("context");
                for (int i = 0; i < this.securityProfiles.size(); i++)
                { 
                    Object obj = this.securityProfiles.get(i);
                    Integer objID = null;
                    String icon = "";
                    String name = "";
                    if (obj instanceof SecurityProfile)
                    {
                        SecurityProfile o = (SecurityProfile)obj;
                        objID = o.getSecurityProfileID();
                        icon = o.getIcon();
                        name = o.getName();
                    }
                    else if (obj instanceof LightSecurityProfile)
                    {
                        LightSecurityProfile o = (LightSecurityProfile)obj;
                        objID = o.getSecurityProfileID();
                        icon = o.getIcon();
                        name = o.getName();
                    }
                    // A viewable profile links to PolicyEditor.screen by securityProfileID. The
                    // others fall back to a plain icon and name under the same rights rule as
                    // hosts.
                    if (Security.canViewSecurityProfile(context, objID))
                    {
                        out.println("<a href=\"javascript:void(0)\" onclick=\"windowOpen('PolicyEditor.screen?securityProfileID=" + String.valueOf(objID) + "', true, " + String.valueOf(PolicyEditorBean.DIALOG_DEFAULT_WIDTH) + ", " + String.valueOf(PolicyEditorBean.DIALOG_DEFAULT_HEIGHT) + ");\">"
                                 + "<img src=\"" + icon + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " 
                                 + EncodingUtilities.encodeHTML(name)
                                 + "</a><br />");
                    }
                    else
                    {
                        if (this.rightsOnObjectToAssign != null)
                        {
                            if (this.hasRightsOnObjectToAssign(this.rightsOnObjectToAssign, context))
                            {
                                out.println("<img src=\"" + icon + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " 
                                     + EncodingUtilities.encodeHTML(name)
                                     + "<br />");
                            }
                        }
                        else
                        {
                            out.println("<img src=\"" + icon + "\" height=\"" + Images.ICON_SIZE + "\" width=\"" + Images.ICON_SIZE + "\" class=\"img_middle\" /> " 
                                    + EncodingUtilities.encodeHTML(name)
                                    + "<br />");
                        }
                    }
                }
            }

            // The settings block is written only for a non-empty list, headed by textForSettings
            // between line breaks. Otherwise textForNoSettings is written after a line break,
            // unless it is empty.
            if ((this.settingsList != null) && (!this.settingsList.isEmpty())) 
            {
                out.println("<br />" + this.textForSettings + "<br /><br />");
                for (int i = 0; i < this.settingsList.size(); i++)
                {
                    // An element that is not a String fails the cast with ClassCastException,
                    // which ends rendering through the JspTagException below.
                    out.println(EncodingUtilities.encodeHTML((String) this.settingsList.get(i)) + "<br />");
                }
            }
            else if (! textForNoSettings.isEmpty())
            {
                out.println("<br />" + textForNoSettings);    
            }
            
            // Object lists follow all other sections: the four numbered lists come first, then the
            // nested lists in their list order, with each entry on its own line.
            outputObjectList(out, this.listOfObjects1, this.rm);
            outputObjectList(out, this.listOfObjects2, this.rm);
            outputObjectList(out, this.listOfObjects3, this.rm);
            outputObjectList(out, this.listOfObjects4, this.rm);
            if (this.nestedListOfObjects != null)
            {
                for (Object o : this.nestedListOfObjects)
                {
                    if (o instanceof List)
                    {
                        outputObjectList(out, (List) o, this.rm);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            throw new JspTagException(ex.getMessage(), ex);
        }
        // With SKIP_BODY any body content inside the tag is not evaluated, so all output comes
        // from the attributes.
        return TagSupport.SKIP_BODY;
    }
	
	/**
	 * Looks up the generator once from the first element's class and applies it to every element.
	 * A mixed list such as [Contact, Tenant] therefore hands the Tenant to the Contact generator,
	 * whose cast throws. A null or empty list writes nothing, and a list whose first class has no
	 * generator is skipped silently.
	 */
	private static void outputObjectList(JspWriter out, java.util.List objectList, ResourceManager rm) throws IOException
	{
		if (objectList != null && (!objectList.isEmpty())) {
			AbstractHtmlGenerator generator = AbstractHtmlGenerator.getGenerator(objectList.get(0).getClass());
			// The locale is passed to each generator call, though the three generators registered
			// in this class do not use it.
			Locale locale = rm.getLocale();
			
			if (generator != null) {
				for (Object o : objectList) {
					String    outputString;
					outputString = generator.getLinkListOutput(o, locale);
					out.print(outputString);
					out.println("<br />");
				}
			}
		}
	}

	/**
	 * Ends the tag
	 */
    @Override
    public int doEndTag()
    {
    	// EVAL_PAGE lets the rest of the JSP page continue after the tag.
    	return TagSupport.EVAL_PAGE;
    }
    
    /**
     * Determines whether the current user has all of the specified rights.
     * @param rightsOnObjectToAssign list of rights
     * @param context the applicable user context
     * @return true if the user has every right in the list; false otherwise
     */
    private boolean hasRightsOnObjectToAssign(List rightsOnObjectToAssign, ILimitedContext context)
    {
        // Starts at true, so an empty list grants access. The loop ends at the first element that
        // is not a Rights or the first right Security.can denies. For [A, B] where the user lacks
        // B, A is checked, B fails and the result is false.
        boolean hasRight = true;
        Object rightObj;
        Rights right;
        
        for (int j = 0; j < rightsOnObjectToAssign.size(); j++)
        {
            rightObj = rightsOnObjectToAssign.get(j);
            if (!(rightObj instanceof Rights))
            {
                hasRight = false;
                break;
            }
            
            right = (Rights) rightObj;
                            
            if (false == Security.can(context, right))
            {
                hasRight = false;
                break;
            }
        }
        return hasRight;
    }
}
