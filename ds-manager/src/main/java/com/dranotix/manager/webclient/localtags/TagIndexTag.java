/*
 * Renders an alphabetical index over all active tags: a row of clickable cells ("All" plus one per
 * first letter) above every tag shown as a span. A generated script function, tiGo, shows only the
 * tags under the clicked letter. Each tag span is id "t" plus its position in the list, and each
 * letter cell carries the comma-separated positions of its tags. Cell "ti" plus n is linked to a
 * hidden input holding the selected cell number, so the choice is posted back and restored on the
 * next render. The model, "coreRM" and "context" are read from request attributes.
 */
package com.dranotix.manager.webclient.localtags;

import com.lowagie.text.html.HtmlEncoder;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.CommaSeparatedStringBuilder;
import com.dranotix.manager.core.tagging.TaggingUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class TagIndexTag extends TagSupport
{
    private static final long serialVersionUID = 1L;

    /**
     * Prefix for the hidden input name and the script variable; it is set to "tagIndex" in
     * doStartTag when unset.
     */
    private String id = null;

    public String getId()
    {
        return id;
    }
    public void setId(String string)
    {
        id = string;
    }

    public TagIndexTag()
    {
        super();
    }

    public int doStartTag() throws JspException
    {
        try
        {
            JspWriter out = pageContext.getOut();
            Object o = pageContext.getRequest().getAttribute("model");

            if (o != null && o instanceof CommonBean)
            {
                CommonBean bean = (CommonBean)o;
                ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
                Locale locale = rm.getLocale();
    
                // The default is stored in the field itself, so later calls on the same instance
                // also see "tagIndex".
                if (id == null)
                {
                    id = "tagIndex";
                }
                Context context = (Context) pageContext.getRequest().getAttribute("context");
        
                List<String> allTags = TaggingUtilities.getAllActiveTagStrings(context);

                // A null list and an empty list both print the localized no-tags message and no
                // index.
                if (allTags == null || allTags.isEmpty())
                {
                    out.print(PlatformResources.TAGS_NO_TAGS.getString(locale));
                }
                else
                {
                    // Groups list positions by upper-cased first character; substring(0, 1)
                    // requires every tag to be non-empty. For example, ["apple", "Beta",
                    // "avocado"] gives A→{0,2} and B→{1}.
                    Set<String> firstLetters = new HashSet<String>();
                    Map<String, Set<Integer>> firstLetterToIndexes = new HashMap<String, Set<Integer>>();
                    int i = 0;
                    for (String s : allTags)
                    {
                        String letter = s.substring(0, 1).toUpperCase();
                        firstLetters.add(letter);
    
                        Set<Integer> indexes = firstLetterToIndexes.get(letter);
                        if (indexes == null)
                        {
                            indexes = new HashSet<Integer>();
                            firstLetterToIndexes.put(letter, indexes);
                        }
                        indexes.add(i++);
                    }
    
                    // Cell numbers are 0 for "All" and 1..n for the sorted letters, read from the
                    // posted id+"Selected" field. Values above the letter count reset to 0; with 3
                    // letters, 3 is kept as the last letter and 4 becomes 0.
                    int index = 0;
                    if (!bean.isParameterNull(id + "Selected"))
                    {
                        index = bean.getParameterAsInt(id + "Selected");
                        if (index > firstLetters.size())
                        {
                            index = 0;
                        }
                    }
                    
                    out.println("<script type=\"text/javascript\">");
                    // The generated script loops over this many tag spans.
                    out.println("__" + id + "Max = " + allTags.size() + ";");
                    // When ids is null, tiGo shows every span. Otherwise it hides all spans and
                    // shows only the listed positions. It then moves the selected style from the
                    // cell named in the hidden input to cell "ti"+index and stores index back in
                    // the hidden input.
                    out.println("function tiGo(ids, index) {");
                    out.println("\tfor (var i = 0; i < __" + id + "Max ; i++) {");
                    out.println("\t\tdocument.getElementById('t' + i).style.display = (ids == null ? '' : 'none');");
                    out.println("\t}");
                    out.println("\tif (ids != null) {");
                    out.println("\t\tvar idsSplit = ids.split(\",\");");
                    out.println("\t\tfor (var i = 0; i < idsSplit.length; i++) {");
                    out.println("\t\t\tdocument.getElementById('t' + idsSplit[i]).style.display = '';");
                    out.println("\t\t}");
                    out.println("\t}\t");

                    out.println("\tvar hidden = document.getElementById('" + id + "Selected');");
                    out.println("\tvar oldTI =  document.getElementById('ti' + hidden.value);");
                    out.println("\tvar newTI =  document.getElementById('ti' + index);");
                    out.println("\toldTI.className = 'tag_index';");
                    // The previously selected cell gets its hover handlers back; the new one gets
                    // no-op handlers so hovering keeps its selected style.
                    out.println("\toldTI.onmouseover = new Function(\"this.className='tag_index_over';\");");
                    out.println("\toldTI.onmouseout = new Function(\"this.className='tag_index';\");");                    
                    out.println("\tnewTI.className = 'tag_index_selected';");
                    out.println("\tnewTI.onmouseover = new Function(\"return true;\");");
                    out.println("\tnewTI.onmouseout = new Function(\"return true;\");");                    
                    out.println("\thidden.value = index;");
                    out.println("}");
                    out.println("</script>");
                    out.println("<input type=\"hidden\" id=\"" + id + "Selected\" name=\"" + id + "Selected\" value=\"" + index + "\">");
    
                    out.println("<table>");
                    out.println("<tr>");
                    out.println("<td>");
                    // Cell 0 passes the literal script value null, which makes tiGo show
                    // everything.
                    printTagIndex(out, PlatformResources.ALL.getString(locale), "null", 0, index == 0);
                    out.println("</td>");
                    out.println("<td width=\"5\">");
                    out.println("&nbsp;");
                    out.println("</td>");
                    
                    List<String> firstLetterList = new ArrayList<String>();
                    firstLetterList.addAll(firstLetters);
                    // Sorting fixes the cell order, so a posted cell number maps to the same
                    // letter while the tag set is unchanged.
                    Collections.sort(firstLetterList);
                    String indexIDs = "";
                    int currentIndex = 1;
                    for (String l : firstLetterList)
                    {
                        Set<Integer> indexes = firstLetterToIndexes.get(l);
                        // Positions come from a HashSet, so their order is unspecified; tiGo
                        // splits the list on commas and does not rely on the order.
                        CommaSeparatedStringBuilder cssb = new CommaSeparatedStringBuilder();
                        for (Integer i1 : indexes)
                        {
                            cssb.append(i1.intValue());
                        }
    
                        out.println("<td>");
                        printTagIndex(out, l, "'" + cssb.toString() + "'", currentIndex, currentIndex == index);
                        out.println("</td>");
                        // Keeps the selected letter's position list so the filter can be replayed
                        // when the page loads.
                        if (currentIndex == index)
                        {
                            indexIDs = cssb.toString();
                        }
    
                        currentIndex++;
                    }
    
                    out.println("</tr>");
                    out.println("</table>");
    
                    out.print("<br />");

                    // For a letter selection, a load handler reruns tiGo with the saved list so
                    // only that letter's tags remain visible after a post-back. For "All", nothing
                    // is needed because every span renders visible.
                    if (index > 0)
                    {
                        out.println("<script type=\"text/javascript\">");
                        out.println("ui1AttachEvent(window, 'load', new Function(\"tiGo('" + indexIDs + "', " + index + ");\"));");
                        out.println("</script>");
                    }
    
                    // This counter runs in the same order as the grouping loop, so the span ids
                    // match the positions listed in the cells.
                    int i1 = 0;
                    for (String tag : allTags)
                    {
                        out.print("<span id=\"t" + i1 + "\" class=\"tag\">");
                        out.print(HtmlEncoder.encode(tag));
                        out.print("</span> ");
    
                        i1++;
                    }
    
                }
            }

            return SKIP_BODY;
        }
        catch(Exception ex)
        {
            throw new JspTagException(ex.getMessage(), ex);
        }
    }

    /**
     * Writes one index cell with id "ti"+index; a selected cell gets the selected class and no
     * hover swapping. The click argument goes into onclick as raw script, so callers pass either
     * null or a single-quoted list. Only the label is HTML-encoded.
     */
    private void printTagIndex(JspWriter out, String t, String click, int index, boolean selected)
            throws IOException
    {
        out.print("<div id=\"ti" + index + "\" ");
        if (selected)
        {
            out.print(" class=\"tag_index_selected\"");
        }
        else
        {
            out.print(" class=\"tag_index\" onmouseover=\"this.className='tag_index_over'\" onmouseout=\"this.className='tag_index'\"");
        }
        out.print(" onclick=\"tiGo(" + click + ", " + index + ");\">");
        out.print(HtmlEncoder.encode(t));
        out.print("</div> ");
    }

    public int doEndTag() throws JspException
    {
            return EVAL_PAGE;
    }
}
