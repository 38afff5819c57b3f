/*
 * Renders the host filter bar as a JSP tag. doStartTag writes a small script, then builds a nested
 * toolbar, item-group and custom-item tag tree by hand: it creates each child through getTag, sets
 * its parent and runs its start, body and end steps in order. The current filter, host list and
 * tree roots come from the request attribute "model", read as ScreenBean for widths and visibility
 * flags and as IHostBar for filter data, while the "rm" attribute supplies the locale for every
 * label. A request parameter hostBarLocked=true disables the controls and adds hidden fields that
 * carry the filter values, and any failure is rethrown as a JspTagException.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.webclient.IHostBar;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.DataselectTag;
import com.dranotix.ui1.InputTag;
import com.dranotix.ui1.OptionTag;
import com.dranotix.ui1.SelectTag;
import com.dranotix.ui1.ToolbarCustomItemTag;
import com.dranotix.ui1.ToolbarItemGroupTag;
import com.dranotix.ui1.ToolbarTag;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds a single attribute, includeLabel; all output is written in doStartTag, and since that
 * method returns EVAL_BODY_INCLUDE, the tag's own body then follows the bar unchanged.
 */
public class HostBarTag extends TagSupport {

    private static final long serialVersionUID = 1L;
    protected static final Log log = LogFactory.getLog(HostBarTag.class);
    
    /**
     * When true, the default, a first toolbar cell with the localized host bar label is written
     * before the filter selector; when false that cell is left out and the selector becomes the
     * first cell of the group.
     */
    private boolean includeLabel = true;
    
    public boolean isIncludeLabel() {
        return includeLabel;
    }
    public void setIncludeLabel(boolean includeLabel) {
        this.includeLabel = includeLabel;
    }
    /**
     * Creates a new child tag by reflection and gives it this page context, so it writes to the
     * same JspWriter; the caller still has to set the parent before doStartTag. Instantiation
     * errors propagate and are wrapped by the catch in doStartTag.
     */
    static TagSupport getTag(PageContext pageContext, Class<? extends TagSupport> tagClass) throws InstantiationException, IllegalAccessException {
        TagSupport newTag = tagClass.newInstance();
        newTag.setPageContext(pageContext);
        return newTag;
    }
	/**
	 * Every child follows one pattern: doStartTag, then its body is written and repeated while
	 * doAfterBody returns EVAL_BODY_AGAIN, then doEndTag. When any child's doEndTag returns
	 * SKIP_PAGE, that value is returned at once and the rest of the bar is not written.
	 */
	public int doStartTag()
		throws JspException
	{
		JspWriter out = null;
		HttpServletRequest request = null;
		try {
			out = pageContext.getOut();
			request = (HttpServletRequest) pageContext.getRequest();
			out.write("\r\n");
			// rm and model must already be set on the request; if either is absent, the
			// dereferences below throw and the catch turns that into a JspTagException.
			ResourceManager rm = (ResourceManager)request.getAttribute("rm");
			Locale locale = rm.getLocale();
			// Both casts read the same attribute, so the model object has to implement both
			// ScreenBean and IHostBar, or the second cast throws ClassCastException.
			ScreenBean model = (ScreenBean)request.getAttribute("model");
			IHostBar data = (IHostBar)request.getAttribute("model");
			// Only the exact string "true" locks the bar; a missing parameter or any other value,
			// including "TRUE", leaves it unlocked.
			String hostBarLocked = request.getParameter("hostBarLocked");
			boolean locked = false;
			if(hostBarLocked != null && hostBarLocked.equals("true")) {
				locked = true;
			}				
			out.write("\r\n");
			// The script defines hostFilterChangedForLoad, which the filter select calls on
			// change. Its body is written only when the current filter type is not 3. In that
			// case, choosing option 3 in the browser loads the HostList screen into
			// hostFilterHostIDSection once, guarded by __hostsDynamicallyLoaded, with resize set
			// as the callback. When the type already is 3, the host list is rendered below on the
			// server, so the function is written empty.
			out.write("<script type=\"text/javascript\">\r\n");
			out.write("__hostsDynamicallyLoaded = false;\r\n");
			out.write("function hostFilterChangedForLoad() {\r\n");
			out.write("\t// If we are not already on the host selection\r\n");
			out.write("\t// load it dynamically\r\n");
			out.write("\t");
			// filter type 3 is the single host selection
 			if (data.getHostFilter().getType() != 3) { 
			out.write(" \r\n");
			out.write("\tif (__hostsDynamicallyLoaded == false) {\r\n");
			out.write("\t\tvar hostFilterValue = document.getElementById(\"hostFilter\").value;\r\n");
			out.write("\t\tif(hostFilterValue == '");
			out.print(3);
			out.write("'){\r\n");
			out.write("\t\t\t// Since we are putting in an unsized drop down we have to resize when it is available. \r\n");
			out.write("\t\t\t__rpcOnHtmlCB = resize;\r\n");
			out.write("\t\t\tloadScreen(\"HostList\", \"\", \"hostFilterHostIDSection\");\r\n");
			out.write("\t\t\t// This might be slow so we only want the user hitting this once!\r\n");
			out.write("\t\t\t__hostsDynamicallyLoaded = true;\r\n");
			out.write("\t\t}\r\n");
			out.write("\t}\r\n");
			out.write("\t");
 } 
			out.write("\r\n");
			out.write("}\r\n");
			out.write("</script>\r\n");
			out.write("\r\n");
			// Outer container for the bar; the toolbar tag is the root of the tree built here, so
			// its parent is null.
			out.write("<div id=\"hostFilterBar\" style=\"\">\r\n");
			ToolbarTag toolbarTag = (ToolbarTag) getTag(pageContext, ToolbarTag.class);
			toolbarTag.setParent(null);

 toolbarTag.setClassName("search_toolbar"); 
			int toolbarTagStartResult = toolbarTag.doStartTag();
			if (toolbarTagStartResult != SKIP_BODY) {
				do {
					out.write("\r\n");
					// hostBarSize wraps the item group with overflow hidden; its closing div is
					// written after the group's doEndTag.
					out.write("\t<div id=\"hostBarSize\" style=\"overflow:hidden;\">\r\n");
					out.write("\t\t");
					ToolbarItemGroupTag toolbarItemGroupTag = (ToolbarItemGroupTag) getTag(pageContext, ToolbarItemGroupTag.class);
					toolbarItemGroupTag.setParent(toolbarTag);

					int toolbarItemGroupTagStartResult = toolbarItemGroupTag.doStartTag();
					if (toolbarItemGroupTagStartResult != SKIP_BODY) {
						do {
							// Label cell: the width from model.width.toolbarLabel() goes both to
							// the cell tag and to the right-aligned div inside it.
							if (includeLabel) {
							out.write("\r\n");
							out.write("\t\t\t");
							ToolbarCustomItemTag toolbarCustomItemTag = (ToolbarCustomItemTag) getTag(pageContext, ToolbarCustomItemTag.class);
							toolbarCustomItemTag.setParent(toolbarItemGroupTag);

 toolbarCustomItemTag.setWidth(model.width.toolbarLabel()); 
							int toolbarCustomItemTagStartResult = toolbarCustomItemTag.doStartTag();
							if (toolbarCustomItemTagStartResult != SKIP_BODY) {
								do {
									out.write("\r\n");
									out.write("\t\t\t\t<div style=\"width:");
									out.print(model.width.toolbarLabel());
									out.write("px;\" class=\"align-right\">\r\n");
									out.write("\t\t\t\t");
									// The label text is looked up in PlatformResources for the
									// locale from rm, as are all option texts below.
									out.print(PlatformResources.HOSTBAR_LABEL.getString(locale));
									out.write("\r\n");
									out.write("\t\t\t\t</div>\r\n");
									out.write("\t\t\t");
									int evalDoAfterBody = toolbarCustomItemTag.doAfterBody();
									if (evalDoAfterBody != EVAL_BODY_AGAIN) {
										break;
									}
								} while (true);
							}
							if (toolbarCustomItemTag.doEndTag() == SKIP_PAGE)
								return SKIP_PAGE;
							}
							out.write("\r\n");
							out.write("\t\t\t");
							// Second cell, written whatever includeLabel is: the filter type
							// selector. Its value is the current filter type as a string, so it
							// has to equal one of the option values written below.
							ToolbarCustomItemTag toolbarCustomItemTag = (ToolbarCustomItemTag) getTag(pageContext, ToolbarCustomItemTag.class);
							toolbarCustomItemTag.setParent(toolbarItemGroupTag);

							int toolbarCustomItemTagStartResult = toolbarCustomItemTag.doStartTag();
							if (toolbarCustomItemTagStartResult != SKIP_BODY) {
								do {
									out.write("\r\n");
									out.write("\t\t\t\t");
									SelectTag selectTag = (SelectTag) getTag(pageContext, SelectTag.class);
									selectTag.setParent(toolbarCustomItemTag);
									selectTag.setId("hostFilter");

 selectTag.setValue(String.valueOf(data.getHostFilter().getType())); 
 // The handler string runs hostFilterChangedForLoad before hostFilterChanged, so the lazy host
 // load above starts first.
 selectTag.setOnchange("hostFilterChangedForLoad();hostFilterChanged();"); 

 selectTag.setStyle("width:" + model.width.filterBarFirstSelect() + "px;"); 
 						selectTag.setDisabled(locked); 			
									int selectTagStartResult = selectTag.doStartTag();
									if (selectTagStartResult != SKIP_BODY) {
										do {
											out.write("\r\n");
											out.write("\t\t\t\t\t");
 if (model.showAllHosts()) { 
											// All-hosts is written only when model.showAllHosts(),
											// my-hosts only when model.showMyHosts(), and
											// smart-folder only when the model has at least one
											// smart folder. The two group, two security profile
											// and single host options are always written. Example:
											// with both show flags false and no smart folders, the
											// list holds five options.
											out.write("\r\n");
											out.write("\t\t\t\t\t");
											OptionTag optionTag = (OptionTag) getTag(pageContext, OptionTag.class);
											optionTag.setParent(selectTag);

 optionTag.setValue(String.valueOf(HostFilter.ALL_HOSTS)); 

 optionTag.setText(PlatformResources.HOSTBAR_ALL_HOSTS.getString(locale)); 
											// Option tags have no body here, so only their start
											// and end steps run.
											optionTag.doStartTag();
											if (optionTag.doEndTag() == SKIP_PAGE)
												return SKIP_PAGE;
 } 
 if (model.showMyHosts()) { 
											out.write("\r\n");
											out.write("\t\t\t\t\t");
											OptionTag optionTag = (OptionTag) getTag(pageContext, OptionTag.class);
											optionTag.setParent(selectTag);

 optionTag.setValue(String.valueOf(HostFilter.MY_HOSTS)); 

 optionTag.setText(PlatformResources.HOSTBAR_MY_HOSTS.getString(locale)); 
											optionTag.doStartTag();
											if (optionTag.doEndTag() == SKIP_PAGE)
												return SKIP_PAGE;
 } 
 if (!data.getSmartFolders().isEmpty()) { 
											out.write("\r\n");
											out.write("\t\t\t\t\t");
											OptionTag optionTag = (OptionTag) getTag(pageContext, OptionTag.class);
											optionTag.setParent(selectTag);

 optionTag.setValue(String.valueOf(HostFilter.SMART_FOLDER)); 

 optionTag.setText(PlatformResources.HOSTBAR_HOSTS_IN_SMART_FOLDER.getString(locale)); 
											optionTag.doStartTag();
											if (optionTag.doEndTag() == SKIP_PAGE)
												return SKIP_PAGE;
 } 
											out.write("\r\n");
											out.write("\t\t\t\t\t");
											OptionTag optionTag = (OptionTag) getTag(pageContext, OptionTag.class);
											optionTag.setParent(selectTag);

 optionTag.setValue(String.valueOf(HostFilter.HOST_GROUP)); 

 optionTag.setText(PlatformResources.HOSTBAR_HOSTS_IN_GROUP.getString(locale)); 
											optionTag.doStartTag();
											if (optionTag.doEndTag() == SKIP_PAGE)
												return SKIP_PAGE;
											out.write("\r\n");
											out.write("\t\t\t\t\t");
											// The optionTag variable is reused for the remaining
											// options, but each one is a new instance from getTag.
											optionTag = (OptionTag) getTag(pageContext, OptionTag.class);
											optionTag.setParent(selectTag);

 optionTag.setValue(String.valueOf(HostFilter.HOST_GROUP_AND_SUBGROUPS)); 

 optionTag.setText(PlatformResources.HOSTBAR_HOSTS_IN_GROUP_AND_ALL_SUBGROUPS.getString(locale)); 
											optionTag.doStartTag();
											if (optionTag.doEndTag() == SKIP_PAGE)
												return SKIP_PAGE;
											out.write("\r\n");
											out.write("\t\t\t\t\t");
											optionTag = (OptionTag) getTag(pageContext, OptionTag.class);
											optionTag.setParent(selectTag);

 optionTag.setValue(String.valueOf(HostFilter.SECURITY_PROFILE)); 

 optionTag.setText(PlatformResources.HOSTBAR_HOSTS_IN_SECURITY_PROFILE.getString(locale)); 
											optionTag.doStartTag();
											if (optionTag.doEndTag() == SKIP_PAGE)
												return SKIP_PAGE;
											out.write("\r\n");
											out.write("\t\t\t\t\t");
											optionTag = (OptionTag) getTag(pageContext, OptionTag.class);
											optionTag.setParent(selectTag);

 optionTag.setValue(String.valueOf(HostFilter.SECURITY_PROFILE_AND_DESCENDANTS)); 

 optionTag.setText(PlatformResources.HOSTBAR_HOSTS_USING_SECURITY_PROFILE_AND_ALL_SUBPROFILES.getString(locale)); 
											optionTag.doStartTag();
											if (optionTag.doEndTag() == SKIP_PAGE)
												return SKIP_PAGE;
											out.write("\r\n");
											out.write("\t\t\t\t\t");
											optionTag = (OptionTag) getTag(pageContext, OptionTag.class);
											optionTag.setParent(selectTag);

 optionTag.setValue(String.valueOf(HostFilter.HOST)); 

 optionTag.setText(PlatformResources.HOSTBAR_HOST.getString(locale)); 
											optionTag.doStartTag();
											if (optionTag.doEndTag() == SKIP_PAGE)
												return SKIP_PAGE;
											out.write("\r\n");
											out.write("\t\t\t\t");
											int evalDoAfterBody = selectTag.doAfterBody();
											if (evalDoAfterBody != EVAL_BODY_AGAIN) {
												break;
											}
										} while (true);
									}
									if (selectTag.doEndTag() == SKIP_PAGE)
										return SKIP_PAGE;
									out.write("\r\n");
									out.write("\t\t\t\t");
									// hostFilter2 has the same width as the select but is written
									// with display:none, and it follows the lock state like the
									// visible controls.
									InputTag inputTag = (InputTag) getTag(pageContext, InputTag.class);
									inputTag.setParent(toolbarCustomItemTag);
									inputTag.setId("hostFilter2");

 inputTag.setStyle("width:" + model.width.filterBarFirstSelect() + "px;display:none;padding-left:3px;padding-top:1px"); 
 						inputTag.setDisabled(locked); 			
									inputTag.doStartTag();
									if (inputTag.doEndTag() == SKIP_PAGE)
										return SKIP_PAGE;
									out.write("\t\t\t\t\t\t\r\n");
									out.write("\t\t\t");
									int evalDoAfterBody = toolbarCustomItemTag.doAfterBody();
									if (evalDoAfterBody != EVAL_BODY_AGAIN) {
										break;
									}
								} while (true);
							}
							if (toolbarCustomItemTag.doEndTag() == SKIP_PAGE)
								return SKIP_PAGE;
							out.write("\r\n");
							out.write("\t\t\t");
							// Third cell holds one value picker per filter type. Each is written
							// with display:none unless the current filter type equals a number
							// tested in its style.
							toolbarCustomItemTag = (ToolbarCustomItemTag) getTag(pageContext, ToolbarCustomItemTag.class);
							toolbarCustomItemTag.setParent(toolbarItemGroupTag);

							toolbarCustomItemTagStartResult = toolbarCustomItemTag.doStartTag();
							if (toolbarCustomItemTagStartResult != SKIP_BODY) {
								do {
									out.write("\r\n");
									out.write("\t\t\t\t<div id=\"hostFilterHostIDSection\" style=\"overflow: hidden;vertical-align: middle; position:relative;\">\r\n");
									out.write("\t\t\t\t\t");
 // Type 3: the host list is filled on the server from data.getHosts(), with each item's hostID as
 // value and name as text; a null host ID becomes an empty value. Inside this branch the style
 // test is always true, so the list is visible.
 if (data.getHostFilter().getType() == 3) { 
									out.write(" \r\n");
									out.write("\t\t\t\t\t\t");
									DataselectTag dataselectTag = (DataselectTag) getTag(pageContext, DataselectTag.class);
									dataselectTag.setParent(toolbarCustomItemTag);
									dataselectTag.setId("hostFilterHostID");

									dataselectTag.setList(data.getHosts());
									dataselectTag.setValueProperty("hostID");
									dataselectTag.setNameProperty("name");
 dataselectTag.setValue(data.getHostFilter().getHostID() == null ? "" : String.valueOf(data.getHostFilter().getHostID())); 

 dataselectTag.setStyle(data.getHostFilter().getType() == 3 ? "" : "display:none"); 
 						dataselectTag.setDisabled(locked); 
									dataselectTag.doStartTag();
									if (dataselectTag.doEndTag() == SKIP_PAGE)
										return SKIP_PAGE;
									out.write("\r\n");
									out.write("\t\t\t\t\t");
 } else { 
									// Any other type: a disabled placeholder select with a single
									// Loading option of value "0". Here the type is never 3, so
									// its style always resolves to display:none. The enclosing
									// div's id is the one passed to loadScreen in the script
									// above.
									out.write("\r\n");
									out.write("\t\t\t\t\t\t");
									SelectTag selectTag = (SelectTag) getTag(pageContext, SelectTag.class);
									selectTag.setParent(toolbarCustomItemTag);
									selectTag.setId("hostFilterHostID");

 selectTag.setStyle(data.getHostFilter().getType() == 3 ? "" : "display:none"); 
 						selectTag.setDisabled(true); 
									int selectTagStartResult = selectTag.doStartTag();
									if (selectTagStartResult != SKIP_BODY) {
										do {
											out.write("\r\n");
											out.write("\t\t\t\t\t\t\t");
											OptionTag optionTag = (OptionTag) getTag(pageContext, OptionTag.class);
											optionTag.setParent(selectTag);

 optionTag.setValue("0"); 

 optionTag.setText(PlatformResources.LOADING.getString(locale)); 
											optionTag.doStartTag();
											if (optionTag.doEndTag() == SKIP_PAGE)
												return SKIP_PAGE;
											out.write("\r\n");
											out.write("\t\t\t\t\t\t");
											int evalDoAfterBody = selectTag.doAfterBody();
											if (evalDoAfterBody != EVAL_BODY_AGAIN) {
												break;
											}
										} while (true);
									}
									if (selectTag.doEndTag() == SKIP_PAGE)
										return SKIP_PAGE;
									out.write("\r\n");
									out.write("\t\t\t\t\t");
 } 
									out.write("\r\n");
									out.write("\t\t\t\t</div>\r\n");
 // The smart folder tree and its hidden companion input are written only when smart folders exist,
 // the same condition as the smart-folder option. The tree is visible only for type 8, and its
 // value is the smart folder ID converted by IntegerUtilities.longToInteger.
 if (!data.getSmartFolders().isEmpty()) { 
									out.write("\t\t\t\t");
									TreeSelectTag treeSelectTag = (TreeSelectTag) getTag(pageContext, TreeSelectTag.class);
									treeSelectTag.setParent(toolbarCustomItemTag);
									treeSelectTag.setId("hostFilterSmartFolderID");

									treeSelectTag.setRoot(data.getSmartFolderTreeRoot());
 treeSelectTag.setValue(IntegerUtilities.longToInteger(data.getHostFilter().getSmartFolderID())); 

 treeSelectTag.setStyle(data.getHostFilter().getType() == 8 ? "" : "display:none"); 
 						treeSelectTag.setDisabled(locked); 
 						
 						// All three trees share these settings: selecting a node calls
 						// highlightFilterSubmit(), and each is compact with width 300 and height
 						// 200.
 						treeSelectTag.setOnselect("highlightFilterSubmit();");
 						treeSelectTag.setWidth(300);
 						treeSelectTag.setHeight(200);
 						treeSelectTag.setCompact(true);
 						
									treeSelectTag.doStartTag();
									if (treeSelectTag.doEndTag() == SKIP_PAGE)
										return SKIP_PAGE;
									out.write("\r\n");
									out.write("\t\t\t\t");
									InputTag inputTag = (InputTag) getTag(pageContext, InputTag.class);
									inputTag.setParent(toolbarCustomItemTag);
									inputTag.setId("hostFilterSmartFolderID2");

 inputTag.setStyle("display:none;padding-left:3px;padding-top:1px"); 
 						inputTag.setDisabled(locked); 
									inputTag.doStartTag();
									if (inputTag.doEndTag() == SKIP_PAGE)
										return SKIP_PAGE;
 } 
									out.write("\t\t\t\t");
									// Host group tree: always written, visible only when the type
									// is 1 or 5, with the group ID passed to setValue unconverted.
									TreeSelectTag treeSelectTag = (TreeSelectTag) getTag(pageContext, TreeSelectTag.class);
									treeSelectTag.setParent(toolbarCustomItemTag);
									treeSelectTag.setId("hostFilterHostGroupID");

									treeSelectTag.setRoot(data.getHostGroupTreeRoot());
 treeSelectTag.setValue(data.getHostFilter().getHostGroupID()); 

 treeSelectTag.setStyle(data.getHostFilter().getType() == 1 || data.getHostFilter().getType() == 5 ? "" : "display:none"); 
 						treeSelectTag.setDisabled(locked); 
 						
 						treeSelectTag.setOnselect("highlightFilterSubmit();");
 						treeSelectTag.setWidth(300);
 						treeSelectTag.setHeight(200);
 						treeSelectTag.setCompact(true);
 						
									treeSelectTag.doStartTag();
									if (treeSelectTag.doEndTag() == SKIP_PAGE)
										return SKIP_PAGE;
									out.write("\r\n");
									out.write("\t\t\t\t");
									InputTag inputTag = (InputTag) getTag(pageContext, InputTag.class);
									inputTag.setParent(toolbarCustomItemTag);
									inputTag.setId("hostFilterHostGroupID2");

 inputTag.setStyle("display:none;padding-left:3px;padding-top:1px"); 
 						inputTag.setDisabled(locked); 
									inputTag.doStartTag();
									if (inputTag.doEndTag() == SKIP_PAGE)
										return SKIP_PAGE;
									out.write("\r\n");
									out.write("\t\t\t\t");
									// Security profile tree: always written, visible only when the
									// type is 2 or 7.
									treeSelectTag = (TreeSelectTag) getTag(pageContext, TreeSelectTag.class);
									treeSelectTag.setParent(toolbarCustomItemTag);
									treeSelectTag.setId("hostFilterSecurityProfileID");

									treeSelectTag.setRoot(data.getSecurityProfileTreeRoot());
 treeSelectTag.setValue(data.getHostFilter().getSecurityProfileID()); 

 treeSelectTag.setStyle(data.getHostFilter().getType() == 2 || data.getHostFilter().getType() == 7 ? "" : "display:none"); 
 						treeSelectTag.setDisabled(locked); 
 						
 						treeSelectTag.setOnselect("highlightFilterSubmit();");
 						treeSelectTag.setWidth(300);
 						treeSelectTag.setHeight(200);
 						treeSelectTag.setCompact(true);
 						
									treeSelectTag.doStartTag();
									if (treeSelectTag.doEndTag() == SKIP_PAGE)
										return SKIP_PAGE;
									out.write("\r\n");
									out.write("\t\t\t\t");
									inputTag = (InputTag) getTag(pageContext, InputTag.class);
									inputTag.setParent(toolbarCustomItemTag);
									inputTag.setId("hostFilterSecurityProfileID2");

 inputTag.setStyle("display:none;padding-left:3px;padding-top:1px"); 
 						inputTag.setDisabled(locked); 
									inputTag.doStartTag();
									if (inputTag.doEndTag() == SKIP_PAGE)
										return SKIP_PAGE;
									out.write("\r\n");
									out.write("\t\t\t\t");
									// hostFilterHostID2 is written after the
									// hostFilterHostIDSection div has closed, so it sits outside
									// that div.
									inputTag = (InputTag) getTag(pageContext, InputTag.class);
									inputTag.setParent(toolbarCustomItemTag);
									inputTag.setId("hostFilterHostID2");

 inputTag.setStyle("display:none;padding-left:3px;padding-top:1px"); 
 						inputTag.setDisabled(locked); 
									inputTag.doStartTag();
									if (inputTag.doEndTag() == SKIP_PAGE)
										return SKIP_PAGE;
									out.write("\r\n");
									out.write("\t\t\t");
									int evalDoAfterBody = toolbarCustomItemTag.doAfterBody();
									if (evalDoAfterBody != EVAL_BODY_AGAIN) {
										break;
									}
								} while (true);
							}
							if (toolbarCustomItemTag.doEndTag() == SKIP_PAGE)
								return SKIP_PAGE;
							out.write("\r\n");
							out.write("\t\t");
							int evalDoAfterBody = toolbarItemGroupTag.doAfterBody();
							if (evalDoAfterBody != EVAL_BODY_AGAIN) {
								break;
							}
						} while (true);
					}
					if (toolbarItemGroupTag.doEndTag() == SKIP_PAGE)
						return SKIP_PAGE;
					out.write("\t\r\n");
					out.write("\t</div>\r\n");
					out.write("\t");
					// Carriage return, line feed and tab written as single characters; they only
					// shape whitespace in the HTML.
					out.write((char)13);
					out.write((char)10);
					out.write((char)9);
 // When locked, hidden inputs that are children of the toolbar tag reuse the ids of the visible
 // controls and carry the current values as strings, with a null ID written as an empty string.
 // hostBarLocked is also written as "true", the same name as the request parameter read at the
 // top.
 if (locked) { 
					out.write("\r\n");
					out.write("\t\t");
					InputTag inputTag = (InputTag) getTag(pageContext, InputTag.class);
					inputTag.setParent(toolbarTag);
					inputTag.setType("hidden");
					inputTag.setId("hostBarLocked");

 inputTag.setValue("true");
					inputTag.doStartTag();
					if (inputTag.doEndTag() == SKIP_PAGE)
						return SKIP_PAGE;
					out.write("\r\n");
					out.write("\t\t");
					inputTag = (InputTag) getTag(pageContext, InputTag.class);
					inputTag.setParent(toolbarTag);
					inputTag.setType("hidden");
					inputTag.setId("hostFilter");

 inputTag.setValue(String.valueOf(data.getHostFilter().getType()));
					inputTag.doStartTag();
					if (inputTag.doEndTag() == SKIP_PAGE)
						return SKIP_PAGE;
					out.write("\r\n");
					out.write("\t\t");
					inputTag = (InputTag) getTag(pageContext, InputTag.class);
					inputTag.setParent(toolbarTag);
					inputTag.setType("hidden");
					inputTag.setId("hostFilterSmartFolderID");

 inputTag.setValue(data.getHostFilter().getSmartFolderID() == null ? "" : String.valueOf(data.getHostFilter().getSmartFolderID()));
					inputTag.doStartTag();
					if (inputTag.doEndTag() == SKIP_PAGE)
						return SKIP_PAGE;
					out.write("\r\n");
					out.write("\t\t");
					inputTag = (InputTag) getTag(pageContext, InputTag.class);
					inputTag.setParent(toolbarTag);
					inputTag.setType("hidden");
					inputTag.setId("hostFilterHostGroupID");

 inputTag.setValue(data.getHostFilter().getHostGroupID() == null ? "" : String.valueOf(data.getHostFilter().getHostGroupID()));
					inputTag.doStartTag();
					if (inputTag.doEndTag() == SKIP_PAGE)
						return SKIP_PAGE;
					out.write("\r\n");
					out.write("\t\t");
					inputTag = (InputTag) getTag(pageContext, InputTag.class);
					inputTag.setParent(toolbarTag);
					inputTag.setType("hidden");
					inputTag.setId("hostFilterSecurityProfileID");

 inputTag.setValue(data.getHostFilter().getSecurityProfileID() == null ? "" : String.valueOf(data.getHostFilter().getSecurityProfileID()));
					inputTag.doStartTag();
					if (inputTag.doEndTag() == SKIP_PAGE)
						return SKIP_PAGE;
					out.write("\r\n");
					out.write("\t\t");
					inputTag = (InputTag) getTag(pageContext, InputTag.class);
					inputTag.setParent(toolbarTag);
					inputTag.setType("hidden");
					inputTag.setId("hostFilterHostID");

 inputTag.setValue(data.getHostFilter().getHostID() == null ? "" : String.valueOf(data.getHostFilter().getHostID()));
					inputTag.doStartTag();
					if (inputTag.doEndTag() == SKIP_PAGE)
						return SKIP_PAGE;
					out.write((char)13);
					out.write((char)10);
					out.write((char)9);
 } 
					out.write((char)13);
					out.write((char)10);
					int evalDoAfterBody = toolbarTag.doAfterBody();
					if (evalDoAfterBody != EVAL_BODY_AGAIN) {
						break;
					}
				} while (true);
			}
			// After the toolbar ends, the outer hostFilterBar div is closed.
			if (toolbarTag.doEndTag() == SKIP_PAGE)
				return SKIP_PAGE;
			out.write((char)13);
			out.write((char)10);
			out.write("\r\n");
			out.write("</div>");
	    } catch (Throwable t) {
	    	throw new JspTagException(t.getMessage(), t);
	    }
	    // Returned only after the whole bar is written, so the tag's own body appears after the
	    // bar in the output.
	    return EVAL_BODY_INCLUDE;
	}
	
	/**
	 * Always lets the rest of the page be evaluated; nothing is written at the end of the tag.
	 */
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}
}
