/*
 * Renders a tree picker for a single object ID. A hidden input named by id holds the chosen value,
 * a MenuTreeviewTag draws the tree, and an inline script maps the tree's selection back to an
 * object ID. doStartTag first walks every item of root to build a map from tree item id to object
 * ID and to find the item to preselect. It then writes markup and script whose element ids,
 * functions and globals all share the id prefix. In compact mode the tree sits in a hidden
 * dropdown under a box that shows the chosen item's parent path; otherwise the tree is always
 * shown.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.ui1.InputTag;
import com.dranotix.ui1.MenuTreeviewTag;
import com.dranotix.ui1.TreeviewItem;
import com.dranotix.ui1.encoding.EncodingUtilities;

import java.util.HashMap;
import java.util.Objects;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class TreeSelectTag extends TagSupport {
	// ---------------------------------------------------------------------------------------------------------------------------------------------
	// member variables
	// ---------------------------------------------------------------------------------------------------------------------------------------------
    private String id = null;
	/**
	 * Tree whose items are listed and mapped; with compact off and disabled on, doStartTag calls
	 * setDisabled(true) on these same item objects, so the change stays on the caller's tree.
	 */
	private TreeviewItem root = null;
    private int width = 300;
    private int height = 150;
    /**
     * Object ID of the item to preselect; null means no selection, writes an empty hidden value
     * and is looked up as key 0 in the compact display map.
     */
    private Integer value = null;
    /**
     * Raw JavaScript pasted into the generated OnSelect function; it runs only when the selected
     * object ID actually changes.
     */
    private String onselect = null;
    private boolean defaultOpen = false;
    /**
     * True puts the tree in a hidden dropdown opened from a summary box; false keeps the tree
     * visible inside a fixed-height scrolling div.
     */
    private boolean compact = false;
    private boolean compactIncludeIcons = false;
    private boolean disabled = false;
    private String style = "";
    /**
     * Passed unchanged as the third argument of the generated ui1PositionUnder call that places
     * the compact dropdown under its box.
     */
    private String anchor = "";
	private static final long serialVersionUID = 1L;
	// ---------------------------------------------------------------------------------------------------------------------------------------------
	// getters and setters
	// ---------------------------------------------------------------------------------------------------------------------------------------------
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public TreeviewItem getRoot() {
        return root;
    }
    public void setRoot(TreeviewItem root) {
        this.root = root;
    }
    public int getWidth() {
        return width;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public int getHeight() {
        return height;
    }
    public void setHeight(int height) {
        this.height = height;
    }
    public Integer getValue() {
        return value;
    }
    public void setValue(Integer value) {
        this.value = value;
    }
    public String getOnselect() {
        return onselect;
    }
    public void setOnselect(String onselect) {
        this.onselect = onselect;
    }
    public boolean isDefaultOpen() {
        return defaultOpen;
    }
    public void setDefaultOpen(boolean defaultOpen) {
        this.defaultOpen = defaultOpen;
    }
    public boolean isCompact() {
        return compact;
    }
    public void setCompact(boolean compact) {
        this.compact = compact;
    }
    public boolean isCompactIncludeIcons() {
        return compactIncludeIcons;
    }
    public void setCompactIncludeIcons(boolean compactIncludeIcons) {
        this.compactIncludeIcons = compactIncludeIcons;
    }
    public boolean isDisabled() {
        return disabled;
    }
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
    public String isStyle() {
        return style;
    }
    public void setStyle(String style) {
        this.style = style;
    }
    public String getAnchor() {
        return anchor;
    }
    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }
    public String getStyle() {
        return style;
    }
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    // public methods
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * TagSupport implementation
     */
    @Override
    public int doStartTag() throws JspException {
        try {
            JspWriter out = pageContext.getOut();
            // Every element id, JS function and global below is built from id, so two tags on one
            // page without an id attribute would produce the same names.
            if (id == null) {
                id = "treeSelect";
            }
            HashMap<Integer, String> compactIdToDisplay = null;
            HashMap<String, Integer> idToObjectID = new HashMap<String, Integer>();
            // The hidden input carries the form value under the tag's own id; the generated
            // OnSelect function writes the chosen object ID into it, or an empty string for 0.
            InputTag input = new InputTag();
            input.setPageContext(pageContext);
            input.setParent(this);
            input.setId(id);
            input.setType("hidden");
            input.setValue((value == null) ? "" : value.toString());
            input.doStartTag();
            input.doEndTag();
            String selectedTreeviewID = null;
            if (root != null) {
                for(TreeviewItem tvi: root.getAll()) {
                    // Read before the tag-level disabled flag is applied, so disabling the whole
                    // tag still lets the current value be preselected and shown.
                    boolean itemDisabled = tvi.isDisabled();
                    // Only the non-compact tree pushes the tag-level disabled flag onto each item;
                    // the compact box is blocked instead through the __<id>Disabled global checked
                    // in the Open function.
                    if (compact == false) {
                        if (disabled == true) {
                            tvi.setDisabled(true);
                        }
                    }
                    if (tvi.isHiddenRoot() == false) {
                        // A null object ID is stored as 0; OnSelect later turns 0 back into an
                        // empty hidden value, so such items clear the field when picked.
                        idToObjectID.put(tvi.getId(), (tvi.getObjectID() == null) ? 0 : tvi.getObjectID());
                        // The first enabled item whose object ID equals value wins. Later
                        // duplicates and items that were disabled beforehand are never
                        // preselected, and a null value matches items with a null object ID.
                        if ((selectedTreeviewID == null) && (itemDisabled == false) && Objects.equals(tvi.getObjectID(), value)) {
                            selectedTreeviewID = tvi.getId();
                        }
                    }
                }
            }
            out.println("<div id=\"" + id + "_outer\" style=\"text-align: left !important;width:" + width + "px;" + style + "\">");
            if (compact == true) {
                // build the display text of each item: its parent path, with icons if requested
                compactIdToDisplay = new HashMap<Integer, String>();
                if (root != null) {
                    for(TreeviewItem tvi: root.getAll()) {
                        if (tvi.isHiddenRoot() == false) {
                            String prepend = "";
                            TreeviewItem parent = tvi.getParent();
                            // Walks up to, but not including, the hidden root, adding each
                            // ancestor in front. For C under B under A under a hidden root,
                            // prepend ends as A, arrow, B, arrow.
                            while ((parent != null) && (parent.isHiddenRoot() == false)) {
                                prepend = ((compactIncludeIcons == true) ? "<img src=\"" + parent.getIcon() + "\" class=\"img_middle\"/> " : "") + "<span class=\"tree_select_text_span\">" + EncodingUtilities.encodeHTML(parent.getText()) + " </span><img src=\"i_control/right_arrow.svg\" class=\"img_middle img-mini\"/>  " + prepend;
                                parent = parent.getParent();
                            }
                            // Disabled items whose object ID is 0 get no display entry, so picking
                            // them leaves the box empty; their children still show them in their
                            // own paths, since each path is rebuilt from parents.
                            if ((tvi.isDisabled() == true) && Integer.valueOf(0).equals(tvi.getObjectID())) {
                                continue;
                            }
                            // Keyed by object ID rather than tree item id, so with duplicate
                            // object IDs the last item walked supplies the shown text.
                            compactIdToDisplay.put((tvi.getObjectID() == null) ? 0 : tvi.getObjectID(), prepend + ((compactIncludeIcons == true) ? "<img src=\"" + tvi.getIcon() + "\" class=\"img_middle\"/> " : "") + "<span class=\"tree_select_text_span\">" + EncodingUtilities.encodeHTML(tvi.getText()) + "</span>");
                        }
                    }
                }
                // Enter (13) or Down arrow (40) opens the dropdown with ignoreClick false, since
                // no click is on its way to the document handler; tabIndex -1 keeps a disabled box
                // out of the tab order.
                out.println("<div id=\"" + id + "_select_box\" class=\"tree_select_box" + (disabled ? "_disabled" : "") + "\" tabIndex=\"" + (disabled ? "-1" : "0") + "\" onkeydown=\"if (event.keyCode==13 || event.keyCode==40) {" + id + "Open(false);return false;}\">");
                out.println("<table id=\"" + id + "_table\" class=\"tree_select_table\" style=\"width:100%;\">");
                out.println("<tr>");
                out.println("<td onclick=\""+id+"Open(true);\" class=\"tree_select_box_display\" style=\"width:100%;\">");
                out.println("<div class=\"tree_select_display\" style=\"height:16px;overflow: hidden; position: relative;\">");
                out.println("<span id=\"" + id + "_display\" style=\"\" class=\""+((disabled == true)? "tree_select_text_disabled": "")+"\">");
                // Initial text of the box; a null value is looked up as 0, and an ID without an
                // entry leaves the span empty.
                String display = compactIdToDisplay.get(((value == null) ? 0 : value));
                if (display != null) {
                    out.println(display);
                }
                out.println("</span>");;
                out.println("</div>");
                out.println("</td>");
                out.println("<td style=\"padding:1px 2px 1px 0;\"><div id=\"" + id + "_open_button\" onclick=\""+id+"Open(true);\" class=\"tree_select_box_dropdown" + (disabled ? "_disabled" : "") + "\" style=\"width:16px;\">");
                out.println("<img id=\""+id+"_open_img\" class=\"img_middle\" width=\"16\" height=\"16\" alt=\"\" src=\"i_control/" + (disabled ? "dropdown_disabled.svg" : "dropdown.svg") + "\">");
                out.println("</div></td>");
                out.println("</tr>");
                out.println("</table>");
                out.println("</div>");
            }
            // The dropdown is narrowed to leave room for its border, e.g. width 300 gives 297px
            // compact or 298px plain. In compact mode, clicks inside it set the ignore flag so the
            // document click handler does not close it.
            out.println("<div id=\""+id+"_div\" style=\"overflow:auto;width:" + (width - (compact? 3 : 2)) + "px;height:" + height + "px;" + ((compact)? "z-index:3;display:none;position:absolute;background-color:#FFFFFF;": "") + "\" " + ((compact)? " onclick=\"__" + id + "Ignore=true;\"": "") + " class=\"tree_select control_border\">");
            out.println("<div style=\"padding:5px;\">");
            MenuTreeviewTag menuTreeView = new MenuTreeviewTag();
            menuTreeView.setPageContext(pageContext);
            menuTreeView.setParent(this);
            menuTreeView.setId(id+"_tree");
            menuTreeView.setRoot(root);
            // Preselects the item found above; the generated script reads the tree's current
            // choice from #<id>_tree_selected and scrolls to #<id>_tree_<value>, relying on those
            // names under the <id>_tree prefix.
            menuTreeView.setSelected(selectedTreeviewID);
            menuTreeView.setShowSelected(true);
            menuTreeView.setDefaultOpen(defaultOpen);
            // Every tree selection calls the generated <id>OnSelect, which maps the tree item id
            // to an object ID and updates the hidden input.
            menuTreeView.setOnselect(""+id+"OnSelect();");
            menuTreeView.setShowDropdown(false);
            menuTreeView.doStartTag();
            menuTreeView.doEndTag();
            out.println("</div>");
            out.println("</div>");
            out.println("</div>");
            out.println("<script>");
            if (compact == true) {
                // Toggles the dropdown: it does nothing while disabled, and a second call hides it
                // and clears the open flag.
                out.println("function "+id+"Open(ignoreClick) {");
                out.println("	if (__"+id+"Disabled) {return true;};");
                out.println("	if (__"+id+"Open) {$('#"+id+"_div').hide();__"+id+"Open=false;return true;};");
                out.println("		__"+id+"Open=true;");
                out.println("		$('#"+id+"_div').show();");
                out.println("		ui1PositionUnder('#"+id+"_select_box','#"+id+"_div','"+anchor+"');");
                // Set when opened by a click, because that same click then reaches the document
                // handler, which would otherwise hide the dropdown at once.
                out.println("		if (ignoreClick) {__"+id+"Ignore=true;}");
                out.println("		var val = $('#"+id+"_tree_selected').val();");
                out.println("		if (val != \"\") {");
                // Scrolls the dropdown so the selected node sits at the top, using its offset from
                // the tree's top, then focuses it.
                out.println("			var t0 = $(\"#"+id+"_tree\").offset().top;");
                out.println("			var t1 = $(\"#"+id+"_tree_\" + val).offset().top;");
                out.println("			$(\"#"+id+"_div\").animate({scrollTop: (t1 - t0)}, 0);");
                out.println("			$(\"#"+id+"_tree_\" + val).focus();");
                out.println("		}");
                out.println("}");
                // Document-wide click handler: it hides the dropdown unless the click was flagged
                // as coming from the box or the dropdown, and always resets the flag for the next
                // click.
                out.println("function "+id+"OnClickEvent() {");
                out.println("	if (!__"+id+"Ignore) {");
                out.println("		$('#"+id+"_div').hide();");
                out.println("		__"+id+"Open=false;");
                out.println("	}");
                out.println("	__"+id+"Ignore=false;");
                out.println("}");
                out.println("__"+id+"Open=false;");
                out.println("__"+id+"Ignore=false;");
                out.println("__"+id+"Disabled="+disabled+";");
                // Emits the object-ID-to-HTML map as __<id>Display so OnSelect can refresh the box
                // text without a server call.
                out.println(ScriptingUtilities.convertMapToJavascriptArray("__"+id+"Display", compactIdToDisplay));
                out.println("ui1AttachEvent(document, 'click', "+id+"OnClickEvent);");
                out.println("function "+id+"SelectBoxAdjust() {");
                // When the path text is wider than the box minus 30px (270px for width 300), it is
                // pinned right so its end, the chosen item, stays visible.
                out.println("	if ($('#"+id+"_display').width() > " + (width - 30) + ") {$('#"+id+"_display').css({'position':'absolute','right':'0px'});} else {$('#"+id+"_display').css({'position':'relative','right':''});}");
                out.println("}");
                // Wraps the page's existing global resize function: the wrapper calls it first,
                // then re-adjusts this box, so resize must already be defined when the wrapper
                // runs.
                out.println("resize = (function() {");
                out.println("	var _resize = resize;");
                out.println("	return function() {");
                out.println("		_resize.apply(this, arguments);");
                out.println("		"+id+"SelectBoxAdjust();");
                out.println("	}");
                out.println("})();");
                out.println("$(document).ready(function () {");
                out.println("	"+id+"SelectBoxAdjust();");
                out.println("});");
            } else {
                // Without a dropdown, the visible tree is scrolled to the preselected node once
                // the document is ready.
                out.println(";(function($) {");
                out.println("	$(document).ready(function () {");
                out.println("		var val = $('#"+id+"_tree_selected').val();");
                out.println("		if (val != \"\") {");
                out.println("			var t0 = $(\"#"+id+"_tree\").offset().top;");
                out.println("			var t1 = $(\"#"+id+"_tree_\" + val).offset().top;");
                out.println("			$(\"#"+id+"_div\").animate({scrollTop: (t1 - t0)}, 0);");
                out.println("		}");
                out.println("	});");
                out.println("})(jQuery);");
            }
            // Maps the tree's selected item id to its object ID via __<id>IDToObjectID and
            // compares it with the hidden input's previous value.
            out.println("function "+id+"OnSelect() {");
            out.println("  var was = $('#"+id+"').val();");
            out.println("  var is = __"+id+"IDToObjectID[$('#"+id+"_tree_selected').val()];");
            out.println("  if (is == '0') {is='';};");
            out.println("  $('#"+id+"').val(is); ");
            out.println("  if (was != is) {");
            if (compact == true) {
                // In compact mode a change refreshes the box text, closes the dropdown and re-fits
                // the text width.
                out.println("$('#"+id+"_display').html(__"+id+"Display[__"+id+"IDToObjectID[$('#"+id+"_tree_selected').val()]]);");
                out.println("$('#"+id+"_div').hide();");
                out.println("__"+id+"Open=false;");
                out.println(id + "SelectBoxAdjust();");
            }
            // The onselect script runs only on a real change; reselecting the same value just
            // closes the dropdown.
            if (onselect != null) {
                out.println(" " + onselect);
            }
            out.println("  } else {");
            if (compact == true) {
                out.println("$('#"+id+"_div').hide();");
                out.println("__"+id+"Open=false;");
            }
            out.println("  }");
            out.println("}");
            // The map is assigned after the functions are defined but before any selection can
            // call OnSelect.
            out.println(ScriptingUtilities.convertMapToJavascriptArray("__"+id+"IDToObjectID", idToObjectID));
            out.println("</script>");
            // The tag body is rendered after the generated script.
            return TagSupport.EVAL_BODY_INCLUDE;
        } catch (Exception ex) {
            // Any failure while writing, including I/O errors, is rethrown as a JspTagException
            // keeping the cause.
            throw new JspTagException(ex.getMessage(), ex);
        }
    }

    @Override
    public int doEndTag() throws JspException {
        return TagSupport.EVAL_PAGE;
    }

    @Override
    public void release() {
        // Clears id so the next use without an id attribute falls back to the default.
        id = null;
    }
}
