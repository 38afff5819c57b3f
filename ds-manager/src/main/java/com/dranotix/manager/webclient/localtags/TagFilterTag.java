/*
 * Renders a tag-based view filter when the request's "model" implements ITagFilter; with any other
 * model, or with none, it writes nothing. The output has five parts: a clickable summary of the
 * current TagFilter, a script block that wires a popup box to page helpers, the hidden box with
 * one radio row per filter type, a floating div, and a hidden input for jumping to a tag. Every
 * generated element id and script name is built from id, so two filters on one page need different
 * ids. Nested InputTag objects are driven by hand through setPageContext, setParent, doStartTag
 * and doEndTag.
 */
package com.dranotix.manager.webclient.localtags;

import com.lowagie.text.html.HtmlEncoder;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.tagging.TaggingUtilities;
import com.dranotix.manager.webclient.screens.ITagFilter;
import com.dranotix.ui1.InputTag;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class TagFilterTag extends TagSupport {

    private static final long serialVersionUID = 1L;
    
    private String id = null;
    /**
     * Script appended to the delayed call that shows the box, so it runs right after the box is
     * displayed.
     */
    private String onopen = "";
    /**
     * First argument passed to post when the box closes after the tag list has changed.
     */
    private String onpost = "";

    public String getId() { 
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public void setOnopen(String onopen) {
        this.onopen = onopen;
    }
    
    public void setOnpost(String onpost) {
        this.onpost = onpost;
    }
    
    public int doStartTag() throws JspException {
        try {
            JspWriter out = pageContext.getOut();

            Object modelObject = pageContext.getRequest().getAttribute("model");
            if (modelObject != null && modelObject instanceof ITagFilter) {
                ITagFilter model = (ITagFilter) modelObject;
                TagFilter tf = model.getTagFilter();

                ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
                Context context = (Context) pageContext.getRequest().getAttribute("context");
                Locale locale = rm.getLocale();
                // The default is written back to the field, so a reused instance keeps "tagFilter"
                // until setId is called again.
                if (id == null) {
                    id = "tagFilter";
                }
                out.print("<span class=\"view_filter_text\" onclick=\"");
                // Places the box just below the clicked summary, using the summary's coordinates
                // plus its height, and shows it after a 100 ms timeout.
                out.print("document.getElementById('" + id + "').style.left = ui1Coords(this).x + 'px'; ");
                out.print("document.getElementById('" + id + "').style.top = (ui1Coords(this).y + this.offsetHeight) + 'px'; window.setTimeout('setDisplay(\\'" + id + "\\', true);" + onopen + "',100);\" onmouseover=\"this.className='view_filter_text_over';\" onmouseout=\"this.className='view_filter_text';\">");
                out.print(tf.getSummaryStringHTML(locale));
                out.print(" <img class=\"img_middle\" width=\"16\" height=\"16\" src=\"i_control/dropdown.svg\" /></span>");
                out.println("<script type=\"text/javascript\">");
                // __<id>UC records an unsaved change to the tag list. The document click handler
                // posts only when it is true, so a plain click outside the box just hides it.
                out.println("__" + id + "UC = false;");
                out.println("function " + id + "Click() {tagsHideAll('" + id + "');setDisplay('" + id + "', false);if (__" + id + "UC) {post('" + onpost + "','');}}");
                out.println("ui1AttachEvent(window, 'load', new Function(\"" + id + "Init();\"));");
                out.println("ui1AttachEvent(document, 'click', new Function(\"" + id + "Click();\"));");
                out.println("ui1AttachEvent(document, 'contextmenu', new Function(\"" + id + "Click();\"));");
                // goToTag stores the given tag id in the hidden <id>_goToID input and posts the
                // page. Its own name is not built from id.
                out.println("function goToTag(id) {document.getElementById(\"" + id + "_goToID\").value = id;post('','');}");
                // Emits a JavaScript array named <id>Tags that holds the active tag strings for
                // the request's "context".
                out.println(ScriptingUtilities.convertCollectionToJavascriptArray(id + "Tags", TaggingUtilities.getAllActiveTagStrings(context)));
                // tagsInit receives two script strings: one checks the type 2 radio and sets the
                // change flag, the other clears the flag and posts at once.
                out.println("function " + id + "Init() {tagsInit('" + id + "'," + id + "Tags,document.getElementById('" + id + "_tags'),document.getElementById('" + id + "_floatingDiv'), true, \"document.getElementById('" + id + "_type_" + 2 + "').checked=true;__" + id + "UC = true;\", \"__" + id + "UC = false;post('" + onpost + "','');\", \"\");}");
                out.println("__tagsTaggedString = " + EncodingUtilities.encodeJavascriptLiteral(PlatformResources.TAGGING_TAGGED.getString(locale)) + ";");
                out.println("__tagsNotTaggedString = " + EncodingUtilities.encodeJavascriptLiteral(PlatformResources.TAGGING_NOT_TAGGED.getString(locale)) + ";");
                out.println("</script>");

                int totalWidth = TAG_FILTER.getWidth(rm.getLocale());
                int radioWidth = 16;
                int textWidth = TAG_FILTER_TEXT.getWidth(rm.getLocale());
                int plusWidth = 20;
                // Width left for the tag textarea after the radio, label and plus columns and 80
                // px of slack. With widths of 365 and 30 it is 365-16-30-20-80 = 219.
                int dynamicInputSize = totalWidth - radioWidth - textWidth - plusWidth - 80;
				
                out.println("<div id=\"" + id + "\" align=\"left\" style=\"display:none;position:absolute;top:76px;left:109px;width:" + totalWidth + "px;z-index:998;\" class=\"view_filter_box\">");
                out.println("<table>");
                out.println("<tbody>");
                // TYPES_RESOURCE is indexed by the type value itself, so every entry of TYPES must
                // be a valid index into it.
                for (int type : TagFilter.TYPES) {
                    // type 2 is the filter type with the editable tag list
                    if (type == 2) {
                    	out.println("<tr onclick=\"ui1CancelEventBubble(event);\">");
                    }
                    else {
                    	out.println("<tr>");
                    }
                    out.println("<td class=\"view_filter_td\" width=\"" + radioWidth + "\">");
                    out.print("<input type=\"radio\" name=\"" + id + "_type\" id=\"" + id + "_type_" + type + "\" value=\"" + type  + "\" " + (tf.getType() == type ? "checked=\"true\"" : "") + " ");
					// Picking any other type posts at once. Picking type 2 only sets the change
					// flag and leaves the post to the close handler.
					if (type != 2) {
					    out.print("onclick=\"post('','');\" />");
					}
					else {
					    out.print("onclick=\"__" + id + "UC = true;\" />");	
					}
                    out.println("</td>");
                    out.println("<td class=\"view_filter_td\" width=\"" + textWidth + "\">");
                    out.println("<label class=\"view_filter_text\" for=\"" + id + "_type_" + type + "\">");
                    out.println(TagFilter.TYPES_RESOURCE[type].getString(locale));
                    out.println("</label>");
                    out.println("</td>");
                    
                    out.println("<td class=\"view_filter_td\">");
                    if (type == 2) {
                        InputTag input = new InputTag();
                        input.setPageContext(pageContext);
                        input.setParent(this);
                        input.setId(id + "_tags");
                        input.setType("textarea");
                        input.setValue(tf.getUnparsedString());
                        input.setWidth(dynamicInputSize);
                        input.setDisableAutocomplete(true);
                        input.doStartTag();
                        input.doEndTag();
                    }
                    out.println("</td>");
                    out.println("<td class=\"view_filter_td\" width=\"" + plusWidth + "\">");
                    if (type == 2) {
                        // The width passed to the prompt is the textarea width plus the plus
                        // column plus 3, for example 219+20+3 = 242.
                        out.println("<a href=\"javascript:void(0)\" onclick=\"tagsPromptAdd('" + id + "', " + (dynamicInputSize + plusWidth + 3) + ");\" style=\"margin-left:4px;\"><img src=\"" + PlatformAssetPaths.ICONTROL_SEARCH_PLUS.getEffectivePath() + "\" height=\"16\" width=\"16\" class=\"img_middle\"></a>");
                    }
                    out.println("</td>");
                    out.println("</tr>");
                }
                out.println("<tr>");
                out.println("<td colspan=\"1\">");
                out.println("</td>");
                out.println("<td colspan=\"3\" style=\"padding:2px;word-wrap:break-word;white-space:normal;\">");
				// The localized help text is HTML-encoded, so characters such as < or & in it show
				// as text and are not read as markup.
				out.println(HtmlEncoder.encode(PlatformResources.TAGGING_TAGFILTER_HELP.getString(locale)));
                out.println("</td>");
                out.println("</tr>");
                out.println("</tbody>");
                out.println("</table>");
                out.println("</div>");
				
				// Clicks inside the floating div stop bubbling, so they never reach the document
				// handler that hides the filter.
				out.println("<div id=\"" + id + "_floatingDiv\" onclick=\"ui1CancelEventBubble(event);\" align=\"left\" style=\"display:none;position:absolute;z-index:999;overflow:hidden;\" >"); 
                out.println("</div>");

                // Hidden input that goToTag fills before posting the page.
                InputTag hidden = new InputTag();
                hidden.setPageContext(pageContext);
                hidden.setParent(this);
                hidden.setId(id + "_goToID");
                hidden.setType("hidden");
                hidden.setValue("");
                hidden.doStartTag();
                hidden.doEndTag();
            }
        } catch (Exception ex) {
            throw new JspTagException(ex.getMessage(), ex);
        }
        return SKIP_BODY;
    }
    
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    /**
     * Width keys looked up per locale, one for the whole box and one for the label column.
     */
    private static final WidthKey TAG_FILTER = new WidthKey(CoreNamespace.CNS, "dimensions.tagFilter.width", 365);
    private static final WidthKey TAG_FILTER_TEXT = new WidthKey(CoreNamespace.CNS, "dimensions.tagFilterText.width", 30);

}
