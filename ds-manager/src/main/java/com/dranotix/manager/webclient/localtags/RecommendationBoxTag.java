/*
 * Renders the recommendations panel of a host or security-profile settings page and the inline
 * script that keeps it current. doStartTag reads the resource manager and feature model from the
 * request attributes "rm" and "model" and writes a script defining updateRecommendationBox and
 * isRecommendationBoxNode. It then drives a fieldset tag and nested label, select, option, notice
 * and input tags by calling their lifecycle methods itself. The script finds elements by the ids
 * the server-side markup assigns, such as recommendationStatusString, recommendationWarning and
 * recommendationScanButton, so ids in the script and the markup must stay identical.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.webclient.MajorFeatureModelBean;
import com.dranotix.ui1.InputTag;
import com.dranotix.ui1.LabelTag;
import com.dranotix.ui1.OptionTag;
import com.dranotix.ui1.SelectTag;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Custom JSP tag whose work all happens in doStartTag; it keeps no state of its own between calls,
 * and each nested tag is configured afresh before use.
 */
public final class RecommendationBoxTag extends TagSupport
{
    
    final private static long serialVersionUID = 1;
    
    /**
     * Server-side choice of which of the three status rows starts visible; the script later makes
     * the same choice in the browser from the action string.
     */
    static private final int ACTION_WARNING = 0;
    static private final int ACTION_SUCCESS = 1;
    static private final int ACTION_BLANK   = 2;
    
    /**
     * Writes the script, then the fieldset with its rows and controls, and returns
     * EVAL_BODY_INCLUDE. It returns SKIP_PAGE as soon as any nested tag's doEndTag asks for it,
     * leaving the markup written so far in place. Any exception is wrapped in a JspTagException.
     */
    public int doStartTag() throws JspException
    {
        JspWriter out = null;
        HttpServletRequest request = null;
        try
        {
            out = this.pageContext.getOut();
            request = (HttpServletRequest)this.pageContext.getRequest();
            // getAttribute returns null when "rm" was never set, so getLocale then throws a
            // NullPointerException, which the catch below rethrows as a JspTagException; the same
            // holds for "model".
            ResourceManager rm = (ResourceManager)request.getAttribute("rm");
            Locale locale = rm.getLocale();
            
            MajorFeatureModelBean model = (MajorFeatureModelBean)request.getAttribute("model");
            
            out.println();
            out.println("<script type=\"text/javascript\">");
            // Seeds a page-global flag with the host's make-recommendations permission at render
            // time, or false on non-host pages; updateRecommendationBox compares against it to
            // detect a change.
            if (model.isForHost())
                out.println("var __recommendationsEnabledFlag = " + model.getCurrentHost().canMakeRecommendations(model.context) + ";");
            else
                out.println("var __recommendationsEnabledFlag = " + "false" + ";");
            // Takes an object whose xml.firstChild.firstChild element carries the new panel state
            // as attributes. On non-editable pages the Java code emits no body for this function
            // except "return false", so the panel is never updated in the browser.
            out.println("function updateRecommendationBox(xmlRPC) {");
            if (model.isEditable())
            {
                if (model.isForHost())
                {
                    // Capability values are baked in from the host at render time and act as
                    // defaults; any matching attribute in the response overrides them in the first
                    // loop.
                    out.println("  var canMakeRecommendations = " + model.getCurrentHost().canMakeRecommendations(model.context) + ";");
                    out.println("  var canClearRecommendations = " + model.getCurrentHost().canClearRecommendations(model.context) + ";");
                    out.println("  var canCancelRecommendations = " + model.getCurrentHost().canCancelRecommendations(model.context) + ";");
                }
                else
                {
                    out.println("  var canMakeRecommendations = " + "false" + ";");
                    out.println("  var canClearRecommendations = " + "false" + ";");
                    out.println("  var canCancelRecommendations = " + "false" + ";");
                }
                // First pass reads the three capability flags and rewrites the date label. It must
                // run before the check that follows, which reads the date label's freshly written
                // text.
                out.println("  for (var i = 0; i < xmlRPC.xml.firstChild.firstChild.attributes.length; i++) {");    
                out.println("    var nodeName = xmlRPC.xml.firstChild.firstChild.attributes[i].name;");
                out.println("    var nodeValue = xmlRPC.xml.firstChild.firstChild.attributes[i].value;");
                out.println("    if (nodeName == \"canMakeRecommendations\") {");
                out.println("      canMakeRecommendations = (nodeValue == \"true\");");
                out.println("    } else if (nodeName == \"canCancelRecommendations\") {");
                out.println("      canCancelRecommendations = (nodeValue == \"true\");");
                out.println("    } else if (nodeName == \"canClearRecommendations\") {");
                out.println("      canClearRecommendations = (nodeValue == \"true\");");
                out.println("    } else if (nodeName == \"recommendationDateString\") {");
                out.println("      var o = document.getElementById(nodeName);");
                out.println("      if (o != null) {");
                // innerHTML is assigned only when it differs, so unchanged labels are not
                // rewritten on every update.
                out.println("        if (o.innerHTML != nodeValue) {");
                out.println("          o.innerHTML = nodeValue;");
                out.println("        }");
                out.println("      }");
                out.println("    }");
                out.println("  }");
                // If the date label shows the localized "not available" text, clearing is forced
                // off, so the second pass is skipped and only the blank row is shown. Example:
                // date text equals the NA string, response says canClearRecommendations="true";
                // the flag still ends false. On pages with no date row the lookup returns null and
                // the check is skipped.
                out.println("  var orecommendationDateString = document.getElementById(\"recommendationDateString\");");
                out.println("  if (orecommendationDateString != null)");
                out.println("    if (orecommendationDateString.innerHTML == \"" + PlatformResources.NA.getString(locale) + "\")");
                out.println("      canClearRecommendations = false;");
                // Second pass handles status, action string and note, but only when clearing is
                // allowed; otherwise the else branch below shows just the blank row.
                out.println("  if (canClearRecommendations) {");
                out.println("    for (var i = 0; i < xmlRPC.xml.firstChild.firstChild.attributes.length; i++) {");    
                out.println("      var nodeName = xmlRPC.xml.firstChild.firstChild.attributes[i].name;");
                out.println("      var nodeValue = xmlRPC.xml.firstChild.firstChild.attributes[i].value;");
                out.println("      if (nodeName == \"recommendationStatusString\") {");
                out.println("        var o = document.getElementById(nodeName);");
                out.println("        if (o != null) {");
                out.println("          if (o.innerHTML != nodeValue) {");
                out.println("            o.innerHTML = nodeValue;");
                out.println("          }");
                out.println("        }");
                out.println("      } else if (nodeName == \"recommendationActionString\") {");
                out.println("        var o = document.getElementById(nodeName);");
                out.println("        if (o != null) {");
                out.println("          if (o.innerHTML != nodeValue) {");
                out.println("            o.innerHTML = nodeValue;");
                out.println("          }");
                out.println("        }");
                // A non-empty action string shows the warning row, an empty one the success row,
                // matching the server-side rule that sets ACTION_WARNING or ACTION_SUCCESS.
                out.println("        if (nodeValue != \"\") {");
                out.println("          if (document.getElementById(\"recommendationWarning\") != null) document.getElementById(\"recommendationWarning\").style.display = '';");
                out.println("          if (document.getElementById(\"recommendationSuccess\") != null) document.getElementById(\"recommendationSuccess\").style.display = 'none';");
                out.println("          if (document.getElementById(\"recommendationBlank\") != null) document.getElementById(\"recommendationBlank\").style.display = 'none';");
                out.println("        } else {");
                out.println("          if (document.getElementById(\"recommendationWarning\") != null) document.getElementById(\"recommendationWarning\").style.display = 'none';");
                out.println("          if (document.getElementById(\"recommendationSuccess\") != null) document.getElementById(\"recommendationSuccess\").style.display = '';");
                out.println("          if (document.getElementById(\"recommendationBlank\") != null) document.getElementById(\"recommendationBlank\").style.display = 'none';");
                out.println("        }");
                out.println("      } else if (nodeName == \"recommendationActionNote\") {");
                // Unlike the other attributes, the note looks up the element id with "_text"
                // appended, so that suffixed element must exist on the page or the note text is
                // not updated.
                out.println("        var o = document.getElementById(nodeName + \"_text\");");
                out.println("        if (o != null) {");
                out.println("          if (o.innerHTML != nodeValue) {");
                out.println("            o.innerHTML = nodeValue;");
                out.println("          }");
                out.println("        }");
                out.println("      }");
                out.println("    }");
                out.println("  } else {");
                // Reached when clearing is not allowed: warning and success rows are hidden and
                // the blank row is shown, whatever the status attributes say.
                out.println("    if (document.getElementById(\"recommendationWarning\") != null) document.getElementById(\"recommendationWarning\").style.display = 'none';");
                out.println("    if (document.getElementById(\"recommendationSuccess\") != null) document.getElementById(\"recommendationSuccess\").style.display = 'none';");
                out.println("    if (document.getElementById(\"recommendationBlank\") != null) document.getElementById(\"recommendationBlank\").style.display = '';");
                out.println("  }");
                if (model.isForHost())
                {
                    // These three lookups have no null check, so they rely on the buttons rendered
                    // later in the host branch being on the page; that is why they are emitted
                    // only for host pages.
                    out.println("  document.getElementById(\"recommendationScanButton\").disabled = !canMakeRecommendations;");
                    out.println("  document.getElementById(\"clearRecommendationsButton\").disabled = !canClearRecommendations;");
                    out.println("  document.getElementById(\"cancelRecommendationScanButton\").disabled = !canCancelRecommendations;");
                    // Returns true only when making recommendations turns from disabled to
                    // enabled. Example: flag false at render, response says true, so the flag
                    // becomes true and the function returns true; a later response that is still
                    // true falls through to false. A change from true to false updates the flag
                    // but returns false.
                    out.println("  if (canMakeRecommendations != __recommendationsEnabledFlag) {");
                    out.println("    __recommendationsEnabledFlag = canMakeRecommendations;");
                    out.println("    if (__recommendationsEnabledFlag) {");
                    out.println("      return true;");
                    out.println("    }");
                    out.println("  }");
                }
            }
            // Shared tail of the function: reached on non-editable pages, on non-host pages, and
            // whenever the enabled state did not newly switch on.
            out.println("return false;");
            out.println("}"); // updateRecommendationBox
            // Lists the seven attribute names updateRecommendationBox consumes, so other page
            // script can tell which response attributes belong to this panel.
            out.println("function isRecommendationBoxNode(nodeName) {");
            out.println("  if (nodeName == \"canMakeRecommendations\") return true;");
            out.println("  if (nodeName == \"canCancelRecommendations\") return true;");
            out.println("  if (nodeName == \"canClearRecommendations\") return true;");
            out.println("  if (nodeName == \"recommendationDateString\") return true;");
            out.println("  if (nodeName == \"recommendationStatusString\") return true;");
            out.println("  if (nodeName == \"recommendationActionString\") return true;");
            out.println("  if (nodeName == \"recommendationActionNote\") return true;");
            out.println("  return false;");
            out.println("}"); // isRecommendationBoxNode
            out.println("</script>");
        
            // The fieldset has its parent set to null and then serves as the parent of every
            // nested tag created below.
            com.dranotix.ui1.FieldsetTag fieldsetTag = (com.dranotix.ui1.FieldsetTag)HostBarTag.getTag(pageContext, com.dranotix.ui1.FieldsetTag.class);
            fieldsetTag.setParent(null);
            fieldsetTag.setId("recommendationsFieldset");
            fieldsetTag.setText(PlatformResources.RECOMMENDATION_RECOMMENDATIONS.getString(locale));
            // The do-while follows the JSP iteration protocol: the body runs once unless the start
            // result is SKIP_BODY and repeats while doAfterBody returns EVAL_BODY_AGAIN,
            // re-reading the model values on each pass.
            int fieldsetTagStartResult = fieldsetTag.doStartTag();
            if (fieldsetTagStartResult != Tag.SKIP_BODY)
                do {
                    String statusString = model.getRecommendationStatusString();
                    String dateString = model.getRecommendationDateString();
                    String actionString = model.getRecommendationActionString();
                    String actionNote = model.getRecommendationActionNote();
                    // Example: status text equals the localized NA string, so the mode stays
                    // ACTION_BLANK; status and date set with action "" gives ACTION_SUCCESS; a
                    // non-empty action gives ACTION_WARNING. A null status, date or action string
                    // throws here and ends in the JspTagException from the catch.
                    int actionMode = ACTION_BLANK;
                    if (!statusString.equals(PlatformResources.NA.getString(locale)) &&
                        !dateString.equals(PlatformResources.NA.getString(locale)))
                    {
                        if (!actionString.isEmpty()) actionMode = ACTION_WARNING;
                        else actionMode = ACTION_SUCCESS;
                    }
                    
                    out.println();
                    out.println("    <table>");
                    out.println("      <tbody>");
                    out.println("        <tr>");
                    out.println("          <td width=\"250\">");
                    LabelTag labelTag = (LabelTag)HostBarTag.getTag(pageContext, LabelTag.class);
                    labelTag.setParent(fieldsetTag);
                    labelTag.setText(PlatformResources.RECOMMENDATION_CURRENT_STATUS.getString(locale));
                    labelTag.doStartTag();
                    // Every nested tag is driven start then end; a SKIP_PAGE from its end becomes
                    // this method's return value and abandons the rest of the panel.
                    if (labelTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                    out.println("</td>");
                    out.println("          <td>");
                    labelTag = (LabelTag)HostBarTag.getTag(pageContext, LabelTag.class);
                    labelTag.setParent(fieldsetTag);
                    // Id lets updateRecommendationBox rewrite the status text in place.
                    labelTag.setId("recommendationStatusString");
                    labelTag.setText(statusString);
                    labelTag.doStartTag();
                    if (labelTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                    out.println("</td>");
                    out.println("        </tr>");
                    // Last-recommendation date row exists only on host pages; elsewhere the
                    // script's date lookups find no element.
                    if (model.isForHost())
                    {
                        out.println("        <tr>");
                        out.println("          <td>");
                        labelTag = (LabelTag)HostBarTag.getTag(pageContext, LabelTag.class);
                        labelTag.setParent(fieldsetTag);
                        labelTag.setText(PlatformResources.RECOMMENDATION_LAST_RECOMMENDATION_DATE.getString(locale));
                        labelTag.doStartTag();
                        if (labelTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                        out.println("</td>");
                        out.println("          <td>");
                        labelTag = (LabelTag)HostBarTag.getTag(pageContext, LabelTag.class);
                        labelTag.setParent(fieldsetTag);
                        labelTag.setId("recommendationDateString");
                        labelTag.setText(dateString);
                        labelTag.doStartTag();
                        if (labelTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                        out.println("</td>");
                        out.println("        </tr>");
                    }
                    // The status rows are written only when the status is known. All of them are
                    // written whatever the mode, with the inactive ones hidden by display:none, so
                    // the script can toggle them without re-rendering.
                    if (!statusString.equals(PlatformResources.NA.getString(locale)))
                    {
                        {
                            // An empty style leaves the row visible when actionMode matches; other
                            // modes hide it. The success and blank rows below use the same
                            // pattern.
                            out.println("        <tr id=\"recommendationWarning\" " + ((actionMode == ACTION_WARNING)?"":"style=\"display:none\"") + " >");
                            out.println("          <td>");
                            out.println("            <img style=\"vertical-align:top;offset-top:5px;\" class=\"img-small\" src=\"images/icons/warning.svg\">&nbsp;");
                            labelTag = (LabelTag)HostBarTag.getTag(pageContext, LabelTag.class);
                            labelTag.setParent(fieldsetTag);
                            labelTag.setStyle("vertical-align:top;");
                            labelTag.setText(PlatformResources.RECOMMENDATION_UNRESOLVED_RECOMMENDATIONS.getString(locale));
                            labelTag.doStartTag();
                            if (labelTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                            out.println("</td>");
                            out.println("          <td>");    
                            labelTag = (LabelTag)HostBarTag.getTag(pageContext, LabelTag.class);
                            labelTag.setParent(fieldsetTag);
                            // Id is the target the script rewrites and whose emptiness decides
                            // warning against success.
                            labelTag.setId("recommendationActionString");
                            labelTag.setText(actionString);
                            labelTag.doStartTag();
                            if (labelTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                            out.println("</td>");
                            out.println("        </tr>");
                        }
                        {
                            out.println("        <tr id=\"recommendationSuccess\" " + ((actionMode == ACTION_SUCCESS) ? "" : "style=\"display:none\"") + " >");
                            out.println("          <td colspan=\"2\">");
                            out.println("            <img style=\"vertical-align:top;offset-top:5px;\" class=\"img-small\" src=\"images/icons/check.svg\">&nbsp;");
                            labelTag = (LabelTag)HostBarTag.getTag(pageContext, LabelTag.class);
                            labelTag.setParent(fieldsetTag);
                            labelTag.setStyle("vertical-align:top;");
                            labelTag.setText(PlatformResources.RECOMMENDATION_NO_UNRESOLVED_RECOMMENDATIONS.getString(locale));
                            labelTag.doStartTag();
                            if (labelTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                            out.println("</td>");
                            out.println("        </tr>");
                        }
                        // Blank row is host-only, so on security-profile pages the script's
                        // blank-row lookups find nothing and are skipped by their null checks.
                        if (model.isForHost())
                        {
                            out.println("        <tr id=\"recommendationBlank\" " + ((actionMode == ACTION_BLANK) ? "" : "style=\"display:none\"") + " >");
                            out.println("          <td colspan=\"2\">");
                            out.println("            <img style=\"vertical-align:top;offset-top:5px;\" class=\"img-small\" src=\"images/icons/info.svg\">&nbsp;");
                            labelTag = (LabelTag)HostBarTag.getTag(pageContext, LabelTag.class);
                            labelTag.setParent(fieldsetTag);
                            labelTag.setStyle("vertical-align:top;");
                            labelTag.setText(PlatformResources.RECOMMENDATION_NO_RECOMMENDATIONS.getString(locale));
                            labelTag.doStartTag();
                            if (labelTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                            out.println("</td>");
                            out.println("        </tr>");
                        }
                    }
                    out.println("      </tbody>");
                    out.println("    </table>");
                    
                    if (model.isForHost())
                    {
                        // The note is shown only with a warning or success state and non-empty
                        // text; unlike the other model strings, a null note is accepted here.
                        if ((actionMode != ACTION_BLANK) && (actionNote != null) && !actionNote.isEmpty())
                        {
                            NoticeLabelTag actionTag = (NoticeLabelTag)HostBarTag.getTag(pageContext, NoticeLabelTag.class);
                            actionTag.setParent(fieldsetTag);
                            actionTag.setId("recommendationActionNote");
                            actionTag.setText(actionNote);
                            actionTag.doStartTag();
                            if (actionTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                        }
                        out.println("    <div style=\"padding: 10px 2px 2px 16px;\">");
                        out.println();
                        labelTag = (LabelTag)HostBarTag.getTag(pageContext, LabelTag.class);
                        labelTag.setParent(fieldsetTag);
                        labelTag.setId("autoApplyRecommendedLabel");
                        labelTag.setLabelFor("autoApplyRecommended");
                        labelTag.setText(model.getRecommendationAutoAssignLabel());
                        // Label gets the "disabled" class on read-only pages, matching the select,
                        // which is disabled below.
                        labelTag.setClassName(model.isEditable()?"":"disabled");
                        labelTag.doStartTag();
                        if (labelTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                        out.println();
                        out.println("&nbsp;");
                        out.println();
                        SelectTag selectTag = (SelectTag)HostBarTag.getTag(pageContext, SelectTag.class);
                        selectTag.setParent(fieldsetTag);
                        selectTag.setId("autoApplyRecommended");
                        // The current setting is converted with String.valueOf so it can match one
                        // of the option values "", "1" and "0".
                        selectTag.setValue(String.valueOf(model.getAutoApplyRecommended()));
                        selectTag.setDisabled(!model.isEditable());
                        int selectTagStartResult = selectTag.doStartTag();
                        if (selectTagStartResult != Tag.SKIP_BODY)
                            do {
                            out.println();
                            OptionTag optionTag = (OptionTag)HostBarTag.getTag(pageContext, OptionTag.class);
                            optionTag.setParent(selectTag);
                            // The empty-value option stands for the inherited setting and shows
                            // the effective inherited yes/no. The text uses DEFAULT_FORMAT when
                            // the host has no security profile ID, otherwise INHERITED_FORMAT.
                            optionTag.setValue("");
                            if (model.getCurrentHost().getSecurityProfileID() == null)
                                optionTag.setText(PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{model.getAutoApplyRecommendedSettingInheritedValue() ? PlatformResources.YES.getString(locale) : PlatformResources.NO.getString(locale)}));
                            else
                                optionTag.setText(PlatformResources.INHERITED_FORMAT.format(locale, new Object[]{model.getAutoApplyRecommendedSettingInheritedValue() ? PlatformResources.YES.getString(locale) : PlatformResources.NO.getString(locale)}));
                            optionTag.doStartTag();
                            if (optionTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                            out.println();
                            optionTag = (OptionTag)HostBarTag.getTag(pageContext, OptionTag.class);
                            optionTag.setParent(selectTag);
                            // Explicit choices: "1" for yes and "0" for no, set on the host
                            // itself.
                            optionTag.setValue(String.valueOf(1));
                            optionTag.setText(PlatformResources.YES.getString(locale));
                            optionTag.doStartTag();
                            if (optionTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                            out.println();
                            optionTag = (OptionTag)HostBarTag.getTag(pageContext, OptionTag.class);
                            optionTag.setParent(selectTag);
                            optionTag.setValue(String.valueOf(0));
                            optionTag.setText(PlatformResources.NO.getString(locale));
                            optionTag.doStartTag();
                            if (optionTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                        out.println();
                        } while (selectTag.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
                        // The select must be ended before the surrounding div is closed so its
                        // markup nests inside it.
                        if (selectTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                        out.println();
                        out.println("    </div>");
                        out.println("    <br />");
                        out.println("    <div style=\"padding:2px;\">");                    
                        InputTag inputTag = (InputTag)HostBarTag.getTag(pageContext, InputTag.class);
                        inputTag.setParent(fieldsetTag);
                        inputTag.setId("recommendationScanButton");
                        inputTag.setType("button");
                        inputTag.setValue(PlatformResources.RECOMMENDATION_SCAN_FOR_RECOMMENDATIONS.getString(locale));
                        // A button starts disabled if the page is read-only or the host lacks the
                        // permission. On editable pages the script later re-sets disabled from the
                        // response flags.
                        inputTag.setDisabled(!model.isEditable() || !model.getCurrentHost().canMakeRecommendations(model.context));
                        // Each of the three buttons calls post with its own action name and an
                        // empty second argument.
                        inputTag.setOnclick("post('SCANFORRECOMMENDATIONS','');");
                        // All three buttons share the extra-large button width from the model.
                        inputTag.setWidth(model.width.buttonExtraLarge());
                        inputTag.doStartTag();
                        if (inputTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                        out.println();
                        out.println("&nbsp;");                    
                        inputTag = (InputTag)HostBarTag.getTag(pageContext, InputTag.class);
                        inputTag.setParent(fieldsetTag);
                        inputTag.setId("cancelRecommendationScanButton");
                        inputTag.setType("button");
                        inputTag.setValue(PlatformResources.RECOMMENDATION_CANCEL_RECOMMENDATION_SCAN.getString(locale));
                        inputTag.setDisabled(!model.isEditable() || !model.getCurrentHost().canCancelRecommendations(model.context));
                        inputTag.setOnclick("post('CANCELRECOMMENDATIONSCAN','');");
                        inputTag.setWidth(model.width.buttonExtraLarge());
                        inputTag.doStartTag();
                        if (inputTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                        out.println();
                        out.println("&nbsp;");                    
                        inputTag = (InputTag)HostBarTag.getTag(pageContext, InputTag.class);
                        inputTag.setParent(fieldsetTag);
                        inputTag.setId("clearRecommendationsButton");
                        inputTag.setType("button");
                        inputTag.setValue(PlatformResources.RECOMMENDATION_CLEAR_RECOMMENDATIONS.getString(locale));
                        inputTag.setDisabled(!model.isEditable() || !model.getCurrentHost().canClearRecommendations(model.context));
                        inputTag.setOnclick("post('CLEARRECOMMENDATIONS','');");
                        inputTag.setWidth(model.width.buttonExtraLarge());
                        inputTag.doStartTag();
                        if (inputTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                        out.println();
                        out.println("    </div>");
                        out.println();
                    }
                    else
                    {
                        // Security-profile branch: only the auto-apply label and select are
                        // written, with no note and no scan, cancel or clear buttons.
                        out.println("    <br/>");
                        out.println("    <div style=\"padding: 10px 2px 2px 16px;\">");
                        out.println();
                        labelTag = (LabelTag)HostBarTag.getTag(pageContext, LabelTag.class);
                        labelTag.setParent(fieldsetTag);
                        labelTag.setId("autoApplyRecommendedLabel");
                        labelTag.setLabelFor("autoApplyRecommended");
                        labelTag.setText(model.getRecommendationAutoAssignLabel());
                        labelTag.setClassName(model.isEditable()?"":"disabled");
                        labelTag.doStartTag();
                        if (labelTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                        out.println();
                        out.println("&nbsp;");
                        out.println();
                        SelectTag selectTag = (SelectTag)HostBarTag.getTag(pageContext, SelectTag.class);
                        selectTag.setParent(fieldsetTag);
                        selectTag.setId("autoApplyRecommended");
                        selectTag.setValue(String.valueOf(model.getAutoApplyRecommended()));
                        // Only this branch sets an explicit select width; the host branch leaves
                        // it unset.
                        selectTag.setWidth(model.width.settingsSelect());
                        selectTag.setDisabled(!model.isEditable());
                        int selectTagStartResult = selectTag.doStartTag();
                        if (selectTagStartResult != Tag.SKIP_BODY)
                            do {
                            out.println();
                            OptionTag optionTag = (OptionTag)HostBarTag.getTag(pageContext, OptionTag.class);
                            optionTag.setParent(selectTag);
                            optionTag.setValue("");
                            // Here the inherited option text depends on whether the current
                            // security profile has a parent: none gives DEFAULT_FORMAT, a parent
                            // gives INHERITED_FORMAT.
                            if (model.getCurrentSecurityProfile().getParentSecurityProfileID() == null)
                                optionTag.setText(PlatformResources.DEFAULT_FORMAT.format(locale, new Object[]{model.getAutoApplyRecommendedSettingInheritedValue() ? PlatformResources.YES.getString(locale) : PlatformResources.NO.getString(locale)}));
                            else
                                optionTag.setText(PlatformResources.INHERITED_FORMAT.format(locale, new Object[]{model.getAutoApplyRecommendedSettingInheritedValue() ? PlatformResources.YES.getString(locale) : PlatformResources.NO.getString(locale)}));
                            optionTag.doStartTag();
                            if (optionTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                            out.println();
                            optionTag = (OptionTag)HostBarTag.getTag(pageContext, OptionTag.class);
                            optionTag.setParent(selectTag);
                            optionTag.setValue(String.valueOf(1));
                            optionTag.setText(PlatformResources.YES.getString(locale));
                            optionTag.doStartTag();
                            if (optionTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                            out.println();
                            optionTag = (OptionTag)HostBarTag.getTag(pageContext, OptionTag.class);
                            optionTag.setParent(selectTag);
                            optionTag.setValue(String.valueOf(0));
                            optionTag.setText(PlatformResources.NO.getString(locale));
                            optionTag.doStartTag();
                            if (optionTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                        out.println();
                        } while (selectTag.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
                        if (selectTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
                        out.println();
                        out.println("    </div>");
                        out.println();
                    }
                    out.println();
                } while (fieldsetTag.doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
            // Ending the fieldset closes the panel; a SKIP_PAGE here is passed on like those from
            // the nested tags.
            if (fieldsetTag.doEndTag() == Tag.SKIP_PAGE) return Tag.SKIP_PAGE;
        }
        catch (Throwable t)
        {
            // Any failure, including a missing request attribute, a null model string or a write
            // error, is rethrown with its message and original cause.
            throw new JspTagException(t.getMessage(), t);
        }
        // EVAL_BODY_INCLUDE writes this tag's own body after the panel, outside the fieldset,
        // which has already ended.
        return Tag.EVAL_BODY_INCLUDE;
    }
    
    /**
     * Always lets the rest of the page be processed; the page is stopped only by a SKIP_PAGE
     * returned from doStartTag.
     */
    public int doEndTag() throws JspException
    {
        return Tag.EVAL_PAGE;
    }
    
}
