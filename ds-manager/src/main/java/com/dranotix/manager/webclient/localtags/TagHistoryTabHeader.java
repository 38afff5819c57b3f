/*
 * Writes the header for the tag-history tab as a nested TabTag, labelled with the localized tab
 * name; clicking it runs the page's resize() script. The tab is emitted only when the request's
 * "model" is an ITagHistory holding a non-null taggable object. This is the same model attribute
 * TagHistoryTabContent reads.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.webclient.screens.ITagHistory;
import com.dranotix.ui1.TabTag;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class TagHistoryTabHeader extends TagSupport
{
    private static final long serialVersionUID = 1L;

    public int doStartTag() throws JspException
    {
        try
        {
            Object o = pageContext.getRequest().getAttribute("model");

            if (o != null && o instanceof ITagHistory)
            {
                ITagHistory model = (ITagHistory)o;
                // With no taggable object, no header is written at all, so the tab does not
                // appear.
                if (model.getTaggableObject() != null)
                {
                    ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
                    Locale locale = rm.getLocale();
                    TabTag tab = new TabTag();
                    tab.setPageContext(pageContext);
                    tab.setParent(this);
                    tab.setText(PlatformResources.TAGHISTORYTAB.getString(locale));
                    tab.setOnclick("resize();");
                    tab.doStartTag();
                    tab.doEndTag();
                }
            }
    
            return SKIP_BODY;
        }
        catch (Exception ex)
        {
            throw new JspTagException(ex.getMessage(), ex);
        }
    }

    public int doEndTag() throws JspException
    {
            return EVAL_PAGE;
    }
}
