/*
 * Renders a tag entry field: a textarea input, a plus icon that opens a floating tag picker, and
 * an initially hidden floating div. Inline script wires these to the client functions tagsInit,
 * tagsPromptAdd and tagsHideAll. Every generated function name and element id is built from id, so
 * two selectors on one page need different ids. The active tags for the request's context are
 * emitted as a script array for the picker to offer.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.manager.core.tagging.TaggingUtilities;
import com.dranotix.ui1.InputTag;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class TagSelectorTag extends TagSupport
{
    private static final long serialVersionUID = 1L;
    private String id = null;
    /**
     * Total width in pixels: the input gets width minus 20 for the icon column, and the picker is
     * opened with width minus 16.
     */
    private int width = 300;
    private String value = "";
    /**
     * Inserted raw into a double-quoted script string passed to tagsInit, so it must not contain
     * unescaped double quotes.
     */
    private String onchange = "";
    private boolean disabled = false;

    public String getId()
    {
        return id;
    }
    public void setId(String string)
    {
        id = string;
    }
    public TagSelectorTag()
    {
        super();
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setOnchange(String value)
    {
        this.onchange = value;
    }

    public void setDisabled(boolean b)
    {
        this.disabled = b;
    }

    public int doStartTag() throws JspException
    {
        try
        {
            JspWriter out = pageContext.getOut();
            ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
            Context context = (Context) pageContext.getRequest().getAttribute("context");
            Locale locale = rm.getLocale();
            if (id == null)
            {
                id = "tagSelector";
            }

            out.println("<script type=\"text/javascript\">");
            // The Open function defers tagsPromptAdd by 100 ms and passes width minus 16; a width
            // of 300 gives 284.
            out.println("function " + id + "Open() {window.setTimeout(\"tagsPromptAdd(\\'" + id + "\\', " + (width - 16) + ");\",100);}");
            // Any document click or context menu hides the picker; the floating div cancels event
            // bubbling, so clicks inside it do not close it.
            out.println("function " + id + "Click() {tagsHideAll('" + id + "');}");
            out.println("ui1AttachEvent(document, 'click', new Function(\"" + id + "Click();\"));");
            out.println("ui1AttachEvent(document, 'contextmenu', new Function(\"" + id + "Click();\"));");

            // Init runs on window load, after the input and floating div written below exist,
            // because it looks both up by id.
            out.println("ui1AttachEvent(window, 'load', new Function(\"" + id + "Init();\"));");

            out.println(ScriptingUtilities.convertCollectionToJavascriptArray(id + "Tags", TaggingUtilities.getAllActiveTagStrings(context)));
            out.println("function " + id + "Init() {tagsInit('" + id + "'," + id + "Tags," +
                        "document.getElementById('" + id + "')," + 
                        "document.getElementById('" + id + "_floatingDiv')" +
                        ", false, \"\", \"\", \"" + onchange + "\");}");
            // The localized tagged and not-tagged labels are encoded as script literals into
            // page-global variables, so every selector on the page shares them.
            out.println("__tagsTaggedString = " + EncodingUtilities.encodeJavascriptLiteral(PlatformResources.TAGGING_TAGGED.getString(locale)) + ";");
            out.println("__tagsNotTaggedString = " + EncodingUtilities.encodeJavascriptLiteral(PlatformResources.TAGGING_NOT_TAGGED.getString(locale)) + ";");

            out.println("</script>");

            int plusWidth = 20;
            
            // With the default width of 300, the input is 280 pixels wide.
            int dynamicInputSize = width - plusWidth;
            
            out.println("<table>");
            out.println("<tbody>");
            out.println("<tr>");
            out.println("<td class=\"view_filter_td\">");

            InputTag input = new InputTag();
            input.setPageContext(pageContext);
            input.setParent(this);
            input.setId(id);
            input.setType("textarea");
            input.setValue(value);
            input.setWidth(dynamicInputSize);
            input.setDisableAutocomplete(true);
            if (disabled)
            {
                input.setDisabled(true);
            }
            input.doStartTag();
            input.doEndTag();

            out.println("</td>");
            out.println("<td class=\"view_filter_td\" width=\"20\">");
            // Disabled is checked when clicked rather than when rendered, so disabling the input
            // on the client also blocks the picker.
            out.println( "<a href=\"javascript:void(0)\" onclick=\"if(!document.getElementById('" + id + "').disabled) {" + id + "Open();}\"><img style=\"margin-top:2px;margin-left:2px;\" src=\"" +
                    PlatformAssetPaths.ICONTROL_SEARCH_PLUS.getEffectivePath() + "\" height=\"16\" width=\"16\"></a>");
            out.println("</td>");
            out.println("</tr>");
            out.println("</tbody>");
            out.println("</table>");

            // Starts hidden and fixed-position above other content; the client script fills it
            // when the picker opens.
            out.println("<div id=\"" + id + 
                "_floatingDiv\" onclick=\"ui1CancelEventBubble(event);\" align=\"left\" style=\"display:none;position:fixed;z-index:999;overflow:hidden;\" >");
            out.println("</div>");

            return SKIP_BODY;
        }
        catch(Exception ex)
        {
            throw new JspTagException(ex.getMessage(), ex);
        }
    }

    public int doEndTag() throws JspException
    {
            return EVAL_PAGE;
    }
}
