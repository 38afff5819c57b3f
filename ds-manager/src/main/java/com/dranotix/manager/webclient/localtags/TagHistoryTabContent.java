/*
 * Renders the body of the tag-history tab for the object held in the request's "model" attribute.
 * It writes two sections. The first is a tags fieldset with the object's current tags and
 * Add/Remove buttons. The second is a history fieldset with the history summary and an Add Comment
 * button. The model, the "context" user context and the "coreRM" resource manager all come from
 * request attributes. Nested UI tags are driven by hand in start/end order so their markup nests.
 * Each button opens the same TagWizard dialog at a different starting page and is disabled when
 * the user lacks tagging rights.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.IHistorySummaryObject;
import com.dranotix.manager.core.tagging.TNHistoryUtilities;
import com.dranotix.manager.core.tagging.TagSecurityUtilities;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.screens.ITagHistory;
import com.dranotix.manager.webclient.screens.TagWizardBean;
import com.dranotix.ui1.InputTag;
import com.dranotix.ui1.TabContentSectionTag;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.List;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class TagHistoryTabContent extends TagSupport
{
    private static final long serialVersionUID = 1L;

    public int doStartTag() throws JspException
    {
        try
        {
            JspWriter out = pageContext.getOut();
            Object o = pageContext.getRequest().getAttribute("model");

            // The model must implement both interfaces: ITagHistory supplies the taggable object
            // and its history, and CommonBean supplies the button width helper. If either is
            // missing, nothing is written and the body is still skipped.
            if (o != null && o instanceof ITagHistory && o instanceof CommonBean)
            {
                ITagHistory model = (ITagHistory)o;
                CommonBean bean = (CommonBean)o;

                // The taggable object is dereferenced below with no null check, so the model must
                // hold one whenever this tag runs.
                ITagableObject taggable = model.getTaggableObject();
                List<IHistorySummaryObject> tnHistory = model.getHistoryObjects();

                UserContext context = (UserContext) pageContext.getRequest().getAttribute("context");
                // Computed once and reused for all three buttons; only the remove button adds a
                // second condition.
                boolean canTag = TagSecurityUtilities.userHasRightsToTagObject(taggable, context);

                // The resource manager supplies both the locale for every label and the wizard
                // dialog width.
                ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
                Locale locale = rm.getLocale();

                // Each nested tag gets its page context and parent set by hand, as a JSP container
                // would. The section's doEndTag is called only at the very end, so everything
                // written in between lands inside the section.
                TabContentSectionTag tabContentSection = new TabContentSectionTag();
                tabContentSection.setPageContext(pageContext);
                tabContentSection.setParent(this);
                tabContentSection.doStartTag();

                com.dranotix.ui1.FieldsetTag tagsFieldset = new com.dranotix.ui1.FieldsetTag();
                tagsFieldset.setPageContext(pageContext);
                tagsFieldset.setParent(this);
                tagsFieldset.setId("tagFieldset");
                tagsFieldset.setText(PlatformResources.TAGHISTORYTAB_FIELDSET_TAGS.getString(locale));
                tagsFieldset.doStartTag();
                // length() requires a non-null string; an empty string falls back to the localized
                // "no tags applied" text. The tag HTML is written as-is, not encoded.
                String tagsHTML = taggable.getTagsHTML();
                // The fixed 150px height with scrolling keeps a long tag list from stretching the
                // fieldset.
                out.write("<div id=\"tags\" style=\"height:150px;line-height:1.5;overflow:auto;\">");
                if (tagsHTML.length() > 0)
                {
                    out.write(tagsHTML);
                }
                else
                {
                    out.write(PlatformResources.TAGS_NO_TAGS_APPLIED.getString(locale));
                }
                out.write("</div>");
                {
                    InputTag addTagsButton = new InputTag();
                    addTagsButton.setPageContext(pageContext);
                    addTagsButton.setParent(this);
                    addTagsButton.setId("addTagsButton");
                    addTagsButton.setType("button");
                    addTagsButton.setValue(PlatformResources.TAGHISTORYTAB_ADD_TAGS.getString(locale));
                    // For example, type T and ID 42 give
                    // "TagWizard.screen?startingPage=AddTags&type=T&objectIDs=42". The remaining
                    // arguments are the dialog width, the default height and the window name
                    // 'tagwizard', which all three buttons share.
                    addTagsButton.setOnclick("windowOpen('TagWizard.screen?startingPage=AddTags&type=" + taggable.getTagableObjectType() +
                            "&objectIDs=" + taggable.getID() + "', false, " + TagWizardBean.getWidth(rm) + ", " + TagWizardBean.DIALOG_DEFAULT_HEIGHT + ", 'tagwizard')");
                    addTagsButton.setWidth(bean.width.buttonLarge());
                    if (!canTag)
                    {
                        addTagsButton.setDisabled(true);
                    }
                    addTagsButton.doStartTag();
                    addTagsButton.doEndTag();
                }
                {
                    InputTag removeTagsButton = new InputTag();
                    removeTagsButton.setPageContext(pageContext);
                    removeTagsButton.setParent(this);
                    removeTagsButton.setId("removeTagsButton");
                    removeTagsButton.setType("button");
                    removeTagsButton.setValue(PlatformResources.TAGHISTORYTAB_REMOVE_TAGS.getString(locale));
                    removeTagsButton.setOnclick("windowOpen('TagWizard.screen?startingPage=RemoveTags&type=" + taggable.getTagableObjectType() +
                            "&objectIDs=" + taggable.getID() + "', false, " + TagWizardBean.getWidth(rm) + ", " + TagWizardBean.DIALOG_DEFAULT_HEIGHT + ", 'tagwizard')");
                    removeTagsButton.setWidth(bean.width.buttonLarge());
                    // Either condition alone disables the button: no tag set ID on the object, or
                    // no tagging rights.
                    if (taggable.getTagSetID() == null)
                        removeTagsButton.setDisabled(true);
                    if (!canTag)
                        removeTagsButton.setDisabled(true);
                    removeTagsButton.doStartTag();
                    removeTagsButton.doEndTag();
                }
                // Ending the fieldset here, after both buttons, places the buttons inside the tags
                // fieldset.
                tagsFieldset.doEndTag();

                out.write("<br />");

                com.dranotix.ui1.FieldsetTag historyFieldset = new com.dranotix.ui1.FieldsetTag();
                historyFieldset.setPageContext(pageContext);
                historyFieldset.setParent(this);
                historyFieldset.setId("historyFieldset");
                historyFieldset.setText(PlatformResources.TAGHISTORYTAB_FIELDSET_HISTORY.getString(locale));
                historyFieldset.doStartTag();

                out.write("<div id=\"history\" style=\"overflow:auto;\" class=\"control_border\">");
                out.write("<div style=\"padding:2px;\">");
                // The history HTML is written unencoded inside a bordered, scrolling wrapper with
                // inner padding.
                out.write(TNHistoryUtilities.getHistoryHTML(tnHistory, rm));
                out.write("</div>");
                out.write("</div>");

                out.write("<br />");

                {
                InputTag addCommentButton = new InputTag();
                addCommentButton.setPageContext(pageContext);
                addCommentButton.setParent(this);
                addCommentButton.setId("addCommentButton");
                addCommentButton.setType("button");
                addCommentButton.setValue(PlatformResources.TAGHISTORYTAB_ADD_COMMENT.getString(locale));
                // This uses the same wizard URL as the other two buttons, but starts at the
                // Comments page.
                addCommentButton.setOnclick("windowOpen('TagWizard.screen?startingPage=Comments&type=" + taggable.getTagableObjectType() +
                        "&objectIDs=" + taggable.getID() + "', false, " + TagWizardBean.getWidth(rm) + ", " + TagWizardBean.DIALOG_DEFAULT_HEIGHT + ", 'tagwizard');");
                addCommentButton.setWidth(bean.width.buttonLarge());
                if (!canTag)
                {
                    addCommentButton.setDisabled(true);
                }
                addCommentButton.doStartTag();
                addCommentButton.doEndTag();
                }

                // Closing order mirrors opening order, history fieldset first and then the tab
                // section, so the markup nests correctly.
                historyFieldset.doEndTag();
                tabContentSection.doEndTag();

            }
    
            return SKIP_BODY;
        }
        catch(Exception ex)
        {
            // Any failure, such as a request attribute of the wrong type or a missing "coreRM", is
            // rethrown as a JspTagException that keeps the cause.
            throw new JspTagException(ex.getMessage(), ex);
        }
    }

    public int doEndTag() throws JspException
    {
            return EVAL_PAGE;
    }
}
