/*
 * Renders a hidden popup box of checkboxes, but only when the request's "model" attribute is a
 * ComplexAssignableCollectionModelBean in assigning mode; otherwise nothing is written. For a
 * security profile it lists interface types. Otherwise it lists each host bridge with its
 * interfaces, then the unbridged interfaces, each followed by the static IPs of non-DHCP
 * interfaces. While printing, printHostInterfaces fills shared sets and maps of interface IDs,
 * names and IP-to-interface links, and printDiv writes each row. A closing script block then
 * publishes those collections as JavaScript arrays and wires document clicks to close the box.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ScriptingUtilities;
import com.dranotix.manager.core.db.HostBridge;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfaceIP;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.webclient.ComplexAssignableCollectionModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.Images;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;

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

import org.jfree.util.ObjectUtilities;

public class ComplexAssignableTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	static final int DEFAULT_WIDTH = 350;
	static final int MIN_HEIGHT = 50;
	static final int MAX_HEIGHT = 200;

	public ComplexAssignableTag() {
	}
	public int doStartTag() throws JspException {
		try
		{
			JspWriter out = pageContext.getOut();
			ScreenBean screenBean = (ScreenBean)pageContext.getRequest().getAttribute("model");
			if(screenBean instanceof ComplexAssignableCollectionModelBean) {
				ComplexAssignableCollectionModelBean model = (ComplexAssignableCollectionModelBean)screenBean;
				if(model.isAssigning()) {
					ResourceManager rm = (ResourceManager)pageContext.getRequest().getAttribute("coreRM");
					Locale locale = rm.getLocale();
					// The box cancels event bubbling on its own clicks, so the document-level
					// click handler attached at the end of the script only closes it for clicks
					// outside.
					out.println("<div id=\"complexAssignBox\" onclick=\"ui1CancelEventBubble(event); return true;\" class=\"contextmenu_box\" style=\"position:absolute;display:none;z-index:100;\" onselectstart=\"return false;\">");
					// The header cell is 350 - 26 = 324px wide and the close-button cell 26 - 10 =
					// 16px, fitting both inside the scroll div's width.
					out.println("<table><tbody><tr><td width=\"" + (DEFAULT_WIDTH - 26) + "\">");	
					printDiv(out, 0, PlatformAssetPaths.ICON_INTERFACE_MULTIPLE.getEffectivePath(), model.isForSecurityProfile() ? PlatformResources.ASSIGN_ALL_INTERFACE_TYPES.getString(locale) : PlatformResources.ASSIGN_ALL_INTERFACES.getString(locale), "a_global", null, null);
					out.println("</td><td width=\"" + (26 - 10) + "\" align=\"right\">");		
					out.println("<img id=\"complexAssignBoxClose\" src=\"" + Images.MESSAGE_CLOSE + "\" align=\"absmiddle\" onclick=\"complexAssignableCloseAssignBox();\" class=\"message_close\" onmouseover=\"this.src='" + Images.MESSAGE_CLOSE_OVER + "';\" onmouseout=\"this.src='" + Images.MESSAGE_CLOSE + "';\" /> ");		
					out.println("</td></tr></tbody></table>");
					out.println("<div id=\"complexAssignBoxDiv\" style=\"width:" + DEFAULT_WIDTH + "px;overflow:auto;\">");					
				    // These collections start empty and are filled as a side effect of printing
				    // the rows below. The script block then serializes them, so rows must be
				    // printed before the script.
				    Set<Integer> interfaceIDs = new HashSet<Integer>();
				    Map<Integer,String> interfaceNames = new HashMap<Integer,String>();
				    Set<Integer> ipIDs = new HashSet<Integer>();
				    Map<Integer,Integer> ipIDToInterfaceID = new HashMap<Integer,Integer>();
					if(model.isForSecurityProfile()) {
						List<InterfaceType> types = model.getInterfaceTypes();
						for(InterfaceType i : types) {
							interfaceIDs.add(i.getInterfaceTypeID());
							interfaceNames.put(i.getInterfaceTypeID(), i.getName());
							printDiv(out, 20, i.getIcon(), i.getName(), "a_i_" + i.getInterfaceTypeID().intValue(), i.getInterfaceTypeID(), null);
						}
					}
					else {
						List<HostInterface> interfaces = model.getHostInterfaces();
						List<HostInterfaceIP> ips = model.getHostInterfaceIPs();
						List<HostBridge> bridges = model.getHostBridges();
						boolean assignableIPs = model.isAssignableIPs();
						// Each bridge gets a heading row with a null control ID, so it shows a
						// hidden checkbox for alignment only. Its interfaces follow at indent 40
						// and their IPs at 60.
						for(HostBridge b : bridges) {
							printDiv(out, 20, b.getIcon(), b.getName(), null, null, null);
							printHostInterfaces(out, interfaces, ips, b.getHostBridgeID(), assignableIPs, interfaceIDs, interfaceNames, ipIDs, ipIDToInterfaceID);
						}
						// A null bridge ID selects interfaces that belong to no bridge. These
						// print at indent 20 with IPs at 40.
						printHostInterfaces(out, interfaces, ips, null, assignableIPs, interfaceIDs, interfaceNames, ipIDs, ipIDToInterfaceID);
					}
					out.println("</div>");
					out.println("</div>");
					out.println("<script type=\"text/javascript\">");
					out.println("var __complexAssignableMinHeight = " + MIN_HEIGHT + ";");
					out.println("var __complexAssignableMaxHeight = " + MAX_HEIGHT + ";");
					out.println("var __complexAssignableEditable = " + model.isEditable() + ";");
					out.println(ScriptingUtilities.convertCollectionToJavascriptArray("__assignableAssignableInterfaces", interfaceIDs));
					out.println(ScriptingUtilities.convertMapToJavascriptArray("__assignableAssignableInterfaceNames", interfaceNames)); 
					// IP IDs are gathered whenever static IPs are listed, but they are only
					// exported for a host with assignable IPs. In every other case the script gets
					// an empty IP array and no IP-to-interface map.
					if(model.isForHost() && model.isAssignableIPs()) {
						out.println(ScriptingUtilities.convertCollectionToJavascriptArray("__assignableAssignableIPs", ipIDs));
						out.println(ScriptingUtilities.convertMapToJavascriptArray("__assignableIPtoInterfaceMap", ipIDToInterfaceID));  
					}
					else {
						out.println("__assignableAssignableIPs = new Array();");
					}
					// The series map is only emitted when the model supplies one. Its 'c' entry
					// points the script at the converted child map.
					HashMap<Integer, List<Integer>> cSeriesChildMap = model.getCSeriesChildMap();
					if(cSeriesChildMap != null) {
						out.println("__assignableSeriesMap = new Array();");
						out.println("__assignableSeriesMap['c'] = 'a';");
						out.println("__assignableSeriesMapping = new Array();");
						out.println(ScriptingUtilities.convertMapToJavascriptArray("__assignableSeriesMappingC", cSeriesChildMap));  
						out.println("__assignableSeriesMapping['c'] = __assignableSeriesMappingC;");
					}
					out.println("ui1AttachEvent(document, 'click', new Function(\"complexAssignableCloseAssignBox();\"));");
					out.println("ui1AttachEvent(document, 'contextmenu', new Function(\"complexAssignableCloseAssignBox();\"));");
					out.println("</script>");
				}
			}
		}
		catch(Exception ex) {
			// Any failure while rendering, including a missing "coreRM" attribute, surfaces as a
			// JspTagException that keeps the original cause.
			throw new javax.servlet.jsp.JspTagException(ex.getMessage(), ex);
		}
        return SKIP_BODY;
	}
	/**
	 * Interfaces are matched to the bridge with a null-safe equality, so a null bridge ID picks
	 * exactly the unbridged ones. Static IPs are listed only for interfaces with DHCP off. When
	 * IPs aren't assignable, IP rows get no control ID, so their checkboxes are hidden, but their
	 * IDs are still recorded. The indent depends only on whether a bridge ID was passed.
	 */
	private void printHostInterfaces(JspWriter out, List<HostInterface> interfaces, List<HostInterfaceIP> ips, Integer bridgeID, boolean assignableIPs, Set<Integer> interfaceIDs, Map<Integer,String> interfaceNames, Set<Integer> ipIDs, Map<Integer,Integer> ipIDToInterfaceID) throws Exception {
		for(HostInterface i : interfaces) {
			if(ObjectUtilities.equal(i.getHostBridgeID(), bridgeID)) {
				interfaceIDs.add(i.getHostInterfaceID());
				interfaceNames.put(i.getHostInterfaceID(), i.getSummaryDisplayName());
				printDiv(out, (bridgeID == null) ? 20 : 40, i.getIcon(), i.getSummaryDisplayName(), "a_i_" + i.getHostInterfaceID().intValue(), i.getHostInterfaceID(), null);
				if(!i.getDHCP()) {
					for(HostInterfaceIP ip : ips) {
						if(ObjectUtilities.equal(ip.getHostInterfaceID(), i.getHostInterfaceID())) {
							ipIDs.add(ip.getHostInterfaceIPID());
							ipIDToInterfaceID.put(ip.getHostInterfaceIPID(), ip.getHostInterfaceID());	
							// The IP checkbox passes both the owning interface ID and the IP ID to
							// the click handler, so the script can relate the IP to its interface.
							printDiv(out, (bridgeID == null) ? 40 : 60, ip.getIcon(), ip.getSummaryName(), assignableIPs ? "a_ip_" + ip.getHostInterfaceIPID().intValue() : null, i.getHostInterfaceID(), ip.getHostInterfaceIPID());
						}
					}
				}
			}
		}
	}

	/**
	 * The name is HTML-encoded once and used for both the tooltip and the visible text. A non-null
	 * control ID produces a live checkbox whose click calls complexAssignableCheck(this,
	 * interfaceID, ipID). Null Integer arguments print as the literal null in that call. A null
	 * control ID produces a hidden checkbox, which keeps the icon column aligned.
	 */
	private void printDiv(JspWriter out, int indent, String icon, String name, String controlID, Integer interfaceID, Integer ipID) throws Exception {
		String encodedName = EncodingUtilities.encodeHTML(name);
		out.print("<div ");
		out.print(" title=\"");
		out.print(encodedName);
		out.print("\"");
		out.print(" style=\"white-space:nowrap;padding-left:");
		out.print(indent);
		out.print("px\">");
		if(controlID != null) {
			out.print("<input type=\"checkbox\" ");
			out.print("id=\"");
			out.print(controlID);
			out.print("\" ");
			out.print("onclick=\"complexAssignableCheck(this, ");
			out.print(interfaceID);
			out.print(", ");
			out.print(ipID);
			out.print(");");
			out.print("\" ");
			out.print("/>");
			out.print("<label for=\"");
			out.print(controlID);
			out.print("\" /> ");			
		}
		else {
			out.print("<input type=\"checkbox\" style=\"visibility:hidden\" />");
		}
		out.print("<img src=\"");
		out.print(icon);
		out.print("\" align=\"absmiddle\" class=\"img-medium\"> ");
		out.print(encodedName);
		if(controlID != null) {
			out.print("</label>");
		}
		out.print("</div>");
	}

	public int doEndTag() {	
        return EVAL_PAGE;
	}
}
