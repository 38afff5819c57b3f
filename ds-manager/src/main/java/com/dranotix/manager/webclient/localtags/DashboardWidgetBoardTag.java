/*
 * Renders a draggable dashboard board as a JSP tag whose body runs twice. In the MEASURE pass,
 * body code registers widgets with their size in cells and their open state. In the RENDER pass it
 * asks for pixel positions, and the first such call runs a one-time server-side grid layout. The
 * layout is a string of "id,x,y" entries joined by "|": it is parsed from the layout attribute,
 * repaired (overlaps dropped, new open widgets placed first-fit) and written back. doEndTag then
 * emits a hidden field holding that string, plus script that drags widgets, snaps them to the
 * grid, moves overlapped widgets to free cells and rewrites the field.
 */
package com.dranotix.manager.webclient.localtags;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.webclient.screens.DashboardBean;
import com.dranotix.ui1.encoding.EncodingUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class DashboardWidgetBoardTag extends TagSupport {

	private static final long serialVersionUID = 1L;

    //
    //  nested classes
    //

    public static enum Pass {
		/**
		 * MEASURE is the first body evaluation and RENDER the second; doAfterBody switches from
		 * one to the other exactly once per use.
		 */
		MEASURE, RENDER
	};

    //
    //  constants
    //

    private static final int WIDGET_BASE_HEIGHT = DashboardBean.Widgets.getTotalWidgetHeight(1);

    // number of layout grid cells in each direction
    private static final int GRID_MAX = 100;

    //
	//	settings
    //

	private String layout = "";
	/**
	 * Raw JavaScript inserted verbatim into the generated script: inside the mouseup handler when
	 * a drop changes the layout, and once at page load when server placement changed it.
	 */
	private String onlayoutchange = "";
	/**
	 * When true, moves are queued for animate() and z-indexes are restored in its callback; when
	 * false, the script sets final positions directly.
	 */
	private boolean animate = true;

	// Configurable settings
	public void setLayout(String layout) { this.layout = layout; }
	public void setOnlayoutchange(String onlayoutchange) { this.onlayoutchange = onlayoutchange; }
	public void setAnimate(boolean animate) { this.animate = animate; }

	//
	// tracking settings
    //

	private Pass pass;
	/**
	 * Makes the layout run only once per use, on the first position or size getter call. Widgets
	 * registered after that call are not laid out.
	 */
	private boolean positionsCalculated;
	/**
	 * Set when server placement gives a widget a new cell or drops a closed widget's entry, so
	 * doEndTag runs the onlayoutchange script once as the page loads.
	 */
	private boolean fireOnlayoutchange;
	/**
	 * Kept in registration order. That order decides which of two overlapping entries keeps its
	 * cell, and the order of first-fit placement.
	 */
	private List<Widget> widgets;

	//
	//	lifecycle
    //

	public DashboardWidgetBoardTag() {
		// Starts each instance in MEASURE with an empty widget list.
		initializeTrackingSettings();
	}

	/**
	 * Resets only per-use tracking state; the layout, onlayoutchange and animate settings are left
	 * as they are.
	 */
	private void initializeTrackingSettings() {
		this.pass = Pass.MEASURE;
		this.positionsCalculated = false;
		this.fireOnlayoutchange = false;
		this.widgets = new ArrayList<Widget>();
	}

	public int doStartTag() throws JspException  {
		try {
			JspWriter out = pageContext.getOut();

			// The snap ghost starts hidden; the mousedown handler sizes, positions and shows it as
			// the drop preview.
			out.print("<div id=\"widgetSnapGhost\" style=\"display: none;\">");
			out.print("</div>");

			// Body output goes straight to the page in both evaluations, so body content meant to
			// appear once has to check render().
			return Tag.EVAL_BODY_INCLUDE;
		} catch ( Exception ex) {
			throw new JspTagException(ex.getMessage(), ex);
		}
	}

	public int doAfterBody() throws JspException  {
		if (Pass.MEASURE.equals(this.pass)) {
			this.pass = Pass.RENDER;
			// Asking for the body again once, then returning SKIP_BODY, makes the body run exactly
			// twice.
			return javax.servlet.jsp.tagext.IterationTag.EVAL_BODY_AGAIN;
		} else {
			return Tag.SKIP_BODY;
		}
	}
	public int doEndTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			// The locale is needed because widget widths from DashboardBean depend on it; the
			// resource manager comes from the "coreRM" request attribute.
			ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("coreRM");
			Locale locale = rm.getLocale();

			// Holds this.layout HTML-encoded: the repaired layout if any position getter ran
			// during the body, otherwise the attribute as given.
			out.println("<input type=\"hidden\" id=\"dashboardWidgetBoard_layout\" name=\"dashboardWidgetBoard_layout\" value=\"" + EncodingUtilities.encodeHTML(this.layout) + "\" />");
			out.println("<script type=\"text/javascript\">");

			// widget close and fade functions
			out.println("function dashboardWidgetBoardClose(id) {");
			out.println("	try {");
			out.println("		__itemClose = document.getElementById(id);");
			out.println("		__closeOpacity = 1.0;");
			out.println("		dashboardWidgetBoardFadeAndHide();");
			out.println("	} catch (e) {dsmErrorLog(e);}");
			out.println("}");
			out.println("function dashboardWidgetBoardFadeAndHide() {");
			out.println("	try {");
			out.println("		if (__closeOpacity <= 0.0) {");
			out.println("			__itemClose.style.display=\"none\";");
			out.println("		}");
			out.println("		else {");
			// Each 100 ms tick lowers opacity by 0.4: 1.0, 0.6, 0.2, -0.2. The following tick sees
			// a value at or below zero and hides the element, about 300 ms after the start.
			out.println("			__closeOpacity -= 0.40;");
			out.println("			if (window.ActiveXObject) __itemClose.style.filter = \"alpha(opacity=\" + __closeOpacity*100 + \")\";");
			out.println("			__itemClose.style.opacity = __closeOpacity;");
			out.println("			window.setTimeout(\"dashboardWidgetBoardFadeAndHide();\", 100);");
			out.println("		}");
			out.println("	} catch (e) {dsmErrorLog(e);}");
			out.println("}");

			// mouse tracking

			out.println("function dashboardWidgetBoardMousedown(e, id) {");
			out.println("	try {");
			out.println("		if (e == null) { e = event; }");
			out.println("		__inMove = true;");
			out.println("		__itemMove = document.getElementById(id);");
			out.println("		__iX = e.clientX;");
			out.println("		__iY = e.clientY;");
			out.println("		var o = $(__itemMove);");
			out.println("		var widgetMove = o.find('.widget');");
			out.println("		__itemInitialX = parseInt(o.css('left'));");
			out.println("		__itemInitialY = parseInt(o.css('top'));");
			out.println("		o.css('z-index', 4);");

			out.println("		__ghost = $(\"#widgetSnapGhost\");");
			out.println("		__ghost.css('left', __itemInitialX + 1);");
			out.println("		__ghost.css('top', __itemInitialY + 1);");
			out.println("		__ghost.width(widgetMove.innerWidth());");
			// Subtracting outer minus inner width removes the ghost's own border and padding, so
			// its outer box matches the widget's inner box.
			out.println("		__ghost.width(__ghost.width() - (__ghost.outerWidth()-__ghost.innerWidth()));");
			out.println("		__ghost.height(widgetMove.innerHeight() - 0);");
			out.println("		__ghost.height(__ghost.height() - (__ghost.outerHeight()-__ghost.innerHeight()));");
			out.println("		__ghost.show();");

			out.println("	} catch (e) {dsmErrorLog(e);}");
			out.println("}");
			// Moves the widget by the pointer delta since mousedown and snaps only the ghost to
			// the nearest cell; the widget itself snaps on mouseup.
			out.println("function dashboardWidgetBoardMousemove(e) {");
			out.println("	if (__inMove) {");
			out.println("		try {");
			out.println("			if (e == null) { e = event; }");
			out.println("			var o  = __itemMove;");
			out.println("			var ix = __iX;");
			out.println("			var iy = __iY;");
			out.println("			var cx = e.clientX;");
			out.println("			var cy = e.clientY;");
			out.println("			var ox = __itemInitialX;");
			out.println("			var oy = __itemInitialY;");
			out.println("			if (parseInt(o.style.zIndex) < 4) {o.style.zIndex='4';} ");
			out.println("			o.style.left = ox + (cx - ix) + \"px\";");
			out.println("			o.style.top  = oy + (cy - iy) + \"px\";");

			out.println("			var gx = closestX(ox + (cx - ix));");
			out.println("			var gy = closestY(oy + (cy - iy));");

			out.println("			__ghost.css('left', widgetX(gx) + 1);");
			out.println("			__ghost.css('top', widgetY(gy) + 1);");

			out.println("		} catch (e) {dsmErrorLog(e);}");
			out.println("	}");
			out.println("}");


			out.println("function dashboardWidgetBoardMouseup(e) {");
			out.println("	if (__inMove) {");
			out.println("		try {");
			if (this.animate) {
				// Collects start and end points for every widget this drop moves, dragged and
				// displaced alike. The variable stays global so the animation callback can reset
				// their z-index.
				out.println("			__objectsToMove = new Array();");
			}
			out.println("			if (e == null) { e = event; }");
			out.println("			var o = __itemMove;");
			out.println("			__inMove = false;");
			if (!this.animate) {
				// Without animation there is no callback, so the dragged widget drops back to
				// z-index 2 at once.
				out.println("			o.style.zIndex = 2;");
			}
			out.println("			var ix = __iX;");
			out.println("			var iy = __iY;");
			out.println("			var cx = e.clientX;");
			out.println("			var cy = e.clientY;");
			out.println("			var ox = __itemInitialX;");
			out.println("			var oy = __itemInitialY;");


			out.println("			var gx = closestX(ox + (cx - ix));");
			out.println("			var gy = closestY(oy + (cy - iy));");
			if (this.animate) {
				out.println("			var objectToMove = new ObjectToMove();");
				out.println("			objectToMove.o = o;");
				out.println("			objectToMove.startX = parseInt(o.style.left);");
				out.println("			objectToMove.startY = parseInt(o.style.top);");
				out.println("			objectToMove.endX = widgetX(gx);");
				out.println("			objectToMove.endY = widgetY(gy);");
				out.println("			__objectsToMove.push(objectToMove);");
			} else {
				out.println("			o.style.left = widgetX(gx) + \"px\";");
				out.println("			o.style.top  = widgetY(gy) + \"px\";");
			}

			out.println("			__ghost.hide();");

			out.println("			var olayout = document.getElementById(\"dashboardWidgetBoard_layout\");");

			out.println("			var oldlayout = olayout.value;");
			// This first loop only rewrites the dragged widget's entry with its snapped cell; the
			// other entries are copied unchanged.
			out.println("			var oldLayoutItems = oldlayout.split(\"|\");");

			out.println("			var newLayoutItems = new Array();");
			out.println("			for (var i = 0; i < oldLayoutItems.length; i++) {");
			out.println("				var parts = oldLayoutItems[i].split(\",\");");
			out.println("				if (parts[0] == o.id) {");
			out.println("					parts[1] = gx;");
			out.println("					parts[2] = gy;");
			out.println("				}");
			out.println("				newLayoutItems.push(parts[0] + \",\" + parts[1] + \",\" + parts[2]);");

			out.println("			}");
			out.println("			var oldLayoutItems = newLayoutItems;");
			out.println("			var newLayoutItems = new Array();");

			// Marks the cells the dragged widget covers at its new cell, using the per-id sizes
			// emitted at the end of the script.
			out.println("			var gridThatMovedWidgetOccupies = new Array();");
			out.println("			for (x = 0; x < " + GRID_MAX + "; x++) {");
			out.println("				gridThatMovedWidgetOccupies[x] = new Array();");
			out.println("				for (y = 0; y < " + GRID_MAX + "; y++) {");
			out.println("					gridThatMovedWidgetOccupies[x][y] = false;");
			out.println("				}");
			out.println("			}");

			out.println("			for (var w = 0; w < __widgetWidths[o.id]; w++) {");
			out.println("				for (var h = 0; h < __widgetHeights[o.id]; h++) {");
			out.println("					gridThatMovedWidgetOccupies[w+gx][h+gy] = true;");
			out.println("				}");
			out.println("			}");

			// Sorts the other entries. Visible widgets that overlap the dragged one become
			// displaced, and visible ones that don't keep their cell. Ids with no element or with
			// display none are dropped from the layout in both cases.
			out.println("			var displaced = new Array();");
			out.println("			for (var i = 0; i < oldLayoutItems.length; i++) {");
			out.println("				var parts = oldLayoutItems[i].split(\",\");");
			out.println("				if (parts[0] == o.id) {");
			out.println("					newLayoutItems.push(parts[0] + \",\" + parts[1] + \",\" + parts[2]);");
			out.println("				");
			out.println("				} else {");
			out.println("					var overlapped = false;");
			out.println("					for (var w = 0; w < __widgetWidths[parts[0]]; w++) {");
			out.println("						for (var h = 0; h < __widgetHeights[parts[0]]; h++) {");
			out.println("							if (gridThatMovedWidgetOccupies[w+parseInt(parts[1])][h+parseInt(parts[2])])");
			out.println("								overlapped = true;");
			out.println("						}");
			out.println("					}");
			out.println("					var owidget = null;");
			out.println("					try {");
			out.println("						owidget = document.getElementById(parts[0]);");
			out.println("					} catch (e) {dsmErrorLog(e);}");
			out.println("					if (overlapped) {");
			out.println("						if (owidget == null) {");
			out.println("							// let's let this be removed from the layout");
			out.println("						}");
			out.println("						else if (owidget.style.display.toLowerCase() == \"none\") {");
			out.println("							// let's let this be removed from the layout");
			out.println("						}");
			out.println("						else {");
			out.println("							displaced.push(parts[0]);");
			out.println("						}");
			out.println("					}");
			out.println("					else {");
			out.println("						if (owidget == null) {");
			out.println("							// let's let this be removed from the layout");
			out.println("						}");
			out.println("						else if (owidget.style.display.toLowerCase() == \"none\") {");
			out.println("							// let's let this be removed from the layout");
			out.println("						}");
			out.println("						else {");
			out.println("							newLayoutItems.push(parts[0] + \",\" + parts[1] + \",\" + parts[2]);");
			out.println("						}");
			out.println("					}");
			out.println("				}");
			out.println("			}");

			// Occupancy of every kept entry, including the dragged widget, against which displaced
			// widgets are placed.
			out.println("			var grid = new Array();");
			out.println("			for (x = 0; x < " + GRID_MAX + "; x++) {");
			out.println("				grid[x] = new Array();");
			out.println("				for (y = 0; y < " + GRID_MAX + "; y++) {");
			out.println("					grid[x][y] = false;");
			out.println("				}");
			out.println("			}");

			out.println("			for (var i = 0; i < newLayoutItems.length; i++) {");
			out.println("				var parts = newLayoutItems[i].split(\",\");");
			out.println("				for (var w = 0; w < __widgetWidths[parts[0]]; w++) {");
			out.println("					for (var h = 0; h < __widgetHeights[parts[0]]; h++) {");
			out.println("						grid[w+parseInt(parts[1])][h+parseInt(parts[2])] = true;");
			out.println("					}");
			out.println("				}");
			out.println("			}");
			// Board width in cells: the rightmost edge among kept entries, at least 2, widened to
			// the widest displaced widget so each one can fit.
			out.println("			var maxWidth		= 2;"); // maxWidth is at least 2
			out.println("			for (var i = 0; i < newLayoutItems.length; i++) {");
			out.println("				var parts = newLayoutItems[i].split(\",\");");
			out.println("				if ((parseInt(parts[1]) + __widgetWidths[parts[0]]) > maxWidth)");
			out.println("					maxWidth = (parseInt(parts[1]) + __widgetWidths[parts[0]]);");
			out.println("			}");
			out.println("			for (var d = 0; d < displaced.length; d++) {");
			out.println("				if (__widgetWidths[displaced[d]] > maxWidth)");
			out.println("					maxWidth = __widgetWidths[displaced[d]];");
			out.println("			}");

			out.println("			if (displaced.length > 0) {");
			out.println("				var orderedDisplaced = new Array();");
			// Orders displaced widgets by area, largest first, counting down from GRID_MAX. For
			// example, areas 2 (a) and 4 (b) give [b, a]. A widget whose area exceeds GRID_MAX is
			// never matched, so the sorted list is used only when it holds every displaced widget.
			out.println("				for (var size = " + GRID_MAX + "; size > 0; size--) {");
			out.println("					for (var d = 0; d < displaced.length; d++) {");
			out.println("						if ((__widgetWidths[displaced[d]] * __widgetHeights[displaced[d]]) == size)");
			out.println("							orderedDisplaced.push(displaced[d]);");
			out.println("					}");
			out.println("				}");
			out.println("				if (displaced.length == orderedDisplaced.length)");
			out.println("					displaced = orderedDisplaced;");
			// Each displaced widget takes the first free cell, scanning rows top-down and columns
			// left to right within maxWidth. Its cells are then marked so later ones avoid it. If
			// nothing fits, newX and newY stay 0.
			out.println("				for (var d = 0; d < displaced.length; d++) {");
			out.println("					var newX = 0;");
			out.println("					var newY = 0;");
			out.println("					var foundLocation = false;");
			out.println("					for (var y = 0; y < " + GRID_MAX + "; y++) {");
			out.println("						if (!foundLocation) {");
			out.println("							for (var x = 0; x < maxWidth; x++) {");
			out.println("								var clear = true;");
			out.println("								for (var w = 0; w < __widgetWidths[displaced[d]]; w++) {");
			out.println("									for (var h = 0; h < __widgetHeights[displaced[d]]; h++) {");
			out.println("										if (grid[w+x][h+y])");
			out.println("											clear = false;");
			out.println("									}");
			out.println("								}");
			out.println("								if (clear) {");
			// Rejects spots whose right edge passes maxWidth: with maxWidth 3 and width 2, x of 0
			// and 1 pass and 2 is rejected.
			out.println("									if ((x + __widgetWidths[displaced[d]]) > maxWidth)");
			out.println("										clear = false;");
			out.println("								}");
			out.println("								if (clear) {");
			out.println("									newX = x;");
			out.println("									newY = y;");
			out.println("									foundLocation = true;");
			out.println("									break;");
			out.println("								}");
			out.println("							}");
			out.println("						}");
			out.println("					}");
			out.println("					var owidget = document.getElementById(displaced[d]);");
			if (this.animate) {
				out.println("					var objectToMove = new ObjectToMove();");
				out.println("					objectToMove.o = owidget;");
				out.println("					objectToMove.startX = parseInt(owidget.style.left);");
				out.println("					objectToMove.startY = parseInt(owidget.style.top);");
				out.println("					objectToMove.endX = widgetX(newX);");
				out.println("					objectToMove.endY = widgetY(newY);");
				out.println("					__objectsToMove.push(objectToMove);");
				// z-index 3 keeps displaced widgets under the dragged one (4) while they animate.
				out.println("					owidget.style.zIndex = 3;");
			} else {
				out.println("					owidget.style.left = widgetX(newX) + \"px\";");
				out.println("					owidget.style.top = widgetY(newY) + \"px\";");
			}
			out.println("					for (var w = 0; w < __widgetWidths[displaced[d]]; w++) {");
			out.println("						for (var h = 0; h < __widgetHeights[displaced[d]]; h++) {");
			out.println("							grid[w+newX][h+newY] = true;");
			out.println("						}");
			out.println("					}");
			out.println("					newLayoutItems.push(displaced[d] + \",\" + newX + \",\" + newY);");
			out.println("				}");
			out.println("			}");


			// set the onchange
			out.println("			var newlayout = newLayoutItems.join(\"|\");");
			out.println("			if (newlayout != oldlayout) {");
			out.println("				olayout.value = newlayout;");
			out.println(				this.onlayoutchange);
			out.println("			}");

			if (this.animate) {
				out.println("			animate(__objectsToMove, dashboardWidgetAnimateCallback);");
			}
			out.println("		} catch (e) {dsmErrorLog(e);}");
			out.println("	}");
			out.println("}");

			// Restores z-index 2 on every widget moved by the last drop once the animation reports
			// completion.
			out.println("function dashboardWidgetAnimateCallback(e) {");
			out.println("	try {");
			out.println("		for (var i = 0; i < __objectsToMove.length; i++) {");
			out.println("			__objectsToMove[i].o.style.zIndex = 2;");
			out.println("		}");
			out.println("	} catch (e) {dsmErrorLog(e);}");
			out.println("}");


			// Scans all GRID_MAX columns for the left edge nearest to the pixel. The start value,
			// GRID_MAX cell widths, exceeds any in-range distance, and strict < keeps the lower
			// column on ties. With 200 px cells, 330 is 118 from column 1 (212) and 82 from column
			// 2 (412), so it returns 2.
			out.println("function closestX(to) {");
			out.println("	var gridX = 0;");
			out.println("	var lowestDif = " + (GRID_MAX * DashboardBean.Widgets.getTotalWidgetWidth(locale,1)) + ";");
			out.println("	for (i = 0; i < " + GRID_MAX + "; i++) {");
			out.println("		var diff = to - widgetX(i);");
			out.println("		if (diff < 0) {diff = diff * -1;}");
			out.println("		if (diff < lowestDif) {");
			out.println("			lowestDif = diff;");
			out.println("			gridX = i;");
			out.println("		}");
			out.println("	}");
			out.println("	return gridX;");
			out.println("}");
			// __wBW + __wPW equals one cell's full width, so this matches getWidgetX on the
			// server: cell width times gridX plus 12.
			out.println("function widgetX(gridX) {");
			out.println("	return (__wBW + __wPW) * gridX + __wOW;");
			out.println("}");
			// Same nearest-cell scan as closestX, vertically, using the one-cell height.
			out.println("function closestY(to) {");
			out.println("	var gridY = 0;");
			out.println("	var lowestDif = " + (GRID_MAX * WIDGET_BASE_HEIGHT) + ";");
			out.println("	for (i = 0; i < " + GRID_MAX + "; i++) {");
			out.println("		var diff = to - widgetY(i);");
			out.println("		if (diff < 0) {diff = diff * -1;}");
			out.println("		if (diff < lowestDif) {");
			out.println("			lowestDif = diff;");
			out.println("			gridY = i;");
			out.println("		}");
			out.println("	}");
			out.println("	return gridY;");
			out.println("}");
			out.println("function widgetY(gridY) {");
			out.println("	return (__wBH + __wPH) * gridY + __wOH;");
			out.println("}");

			// Lists only widgets registered as open. Each is shown in its own try so that a
			// missing element does not stop the rest.
			out.println("function showDashboad() {");
			for (Widget w : widgets) {
				if (w.open) {
					out.println("try {");
					out.println("document.getElementById('" + w.id + "').style.display = \"\";");
					out.println("} catch (e) {dsmErrorLog(e);}");
				}
			}
			out.println("}");

			// mouse events
			out.println("ui1AttachEvent(document, 'mousemove', dashboardWidgetBoardMousemove);");
			out.println("ui1AttachEvent(document, 'mouseup', dashboardWidgetBoardMouseup);");

			// root item variables
			out.println("var __inMove = false;");
			out.println("var __itemMove = null;");
			out.println("var __ghost = null;");
			out.println("var __itemClose = null;");
			out.println("var __closeOpacity = 1.0;");
			out.println("var __itemInitialX = null;");
			out.println("var __itemInitialY = null;");
			out.println("var __iX = null;");
			out.println("var __iY = null;");
			// The cell width minus the 18 px gap __wPW; widgetX adds the two back together.
			out.println("var __wBW = " + (DashboardBean.Widgets.getTotalWidgetWidth(locale, 1) - 18) + ";");
			out.println("var __wBH = " + (WIDGET_BASE_HEIGHT - 18) + ";");
			out.println("var __wPW  = 18;");
			out.println("var __wPH  = 18;");
			// Offsets of 12 px match the constant added by getWidgetX and getWidgetY.
			out.println("var __wOW  = 12;");
			out.println("var __wOH  = 12;");
			out.println("var __widgetHeights = new Array();");
			out.println("var __widgetWidths = new Array();");
			// Sizes in cells, keyed by id. A repeated id writes twice, and the last registration
			// wins.
			for (Widget widget : this.widgets) {
				out.println("__widgetHeights[\"" + widget.id + "\"] = " + widget.height + ";");
				out.println("__widgetWidths[\"" + widget.id + "\"] = " + widget.width + ";");
			}

			// Server placement changed the layout during this render, so the callback runs once as
			// the page loads.
			if (this.fireOnlayoutchange) {
				out.println(this.onlayoutchange);
			}
			out.println("</script>");
		} catch ( Exception ex) {
			throw new JspTagException(ex.getMessage(), ex);
		}

		// Puts the handler back into MEASURE with no widgets, so a reused instance starts its next
		// use fresh.
		initializeTrackingSettings();

        return Tag.EVAL_PAGE;
	}

	/**
	 * True only during the second body evaluation, so body code can register widgets in the first
	 * pass and write markup in the second.
	 */
	public boolean render() {
		return Pass.RENDER.equals(this.pass);
	}

	/**
	 * Ids are not checked for duplicates; widgetForID returns the first match.
	 */
	public void register(String widgetId, int width, int height, boolean open) {
		this.widgets.add(new Widget(widgetId, width, height, open));
	}

	private void calculatePositionsIfNeeded() {
		if (!this.positionsCalculated) {

			// parse layout
			if (this.layout.length() > 0) {
				// Each item must be "id,x,y" with integer coordinates. A missing part or a
				// non-number throws out of whichever getter triggered the layout.
				String[] items = this.layout.split("\\|");
				String[] layoutIDs = new String[items.length];
				int[] layoutXs = new int[items.length];
				int[] layoutYs = new int[items.length];
				for (int i = 0; i < items.length; i++) {
					String[] parts = items[i].split(",");
					layoutIDs[i] = parts[0];
					layoutXs[i] = Integer.parseInt(parts[1]);
					layoutYs[i] = Integer.parseInt(parts[2]);
				}

				// apply layout
				for (Widget w : this.widgets) {
					for (int i = 0; i < items.length; i++) {
						if (layoutIDs[i].equals(w.id)) {
							w.x = layoutXs[i];
							w.y = layoutYs[i];
							w.inLayout = true;
						}
					}
				}
			}

			// iterate to find max width
			int maxWidth = 2;
			for (Widget w : this.widgets) {
				if (w.open && w.inLayout) {
					if ((w.x + w.width) > maxWidth) {
						maxWidth = w.x + w.width;
					}
				} else if (w.open) {
					if (w.width > maxWidth) {
						maxWidth = w.width;
					}
				}
			}

			// mark the cells of laid-out widgets, dropping overlapping ones
			boolean[][] grid = new boolean[GRID_MAX][GRID_MAX];
			// Walks open laid-out widgets in registration order. One that touches a cell an
			// earlier one took loses its entry and is re-placed below like a new widget. Closed
			// widgets do not mark the grid here.
			for (final Widget w : this.widgets) {
				if (w.open && w.inLayout) {
					for (int ix = 0; ix < w.width; ix++) {
						for (int iy = 0; iy < w.height; iy++) {
							if (grid[ix + w.x][iy + w.y]) {
								w.inLayout = false;
							}
						}
					}

					if (w.inLayout) {
						for (int ix = 0; ix < w.width; ix++) {
							for (int iy = 0; iy < w.height; iy++) {
								grid[ix + w.x][iy + w.y] = true;
							}
						}
					}
				}
			}

			// find a spot for the added widgets
			for (final Widget w : this.widgets) {
				// First-fit placement, top row first and left column first within maxWidth. A
				// widget that fits nowhere in GRID_MAX rows stays out of the layout.
				if (w.open && !w.inLayout) {
					for (int y = 0; y < GRID_MAX; y++) {
						if (!w.inLayout) {
							for (int x = 0; x < maxWidth; x++) {

								boolean clear = true;
								for (int ix = 0; ix < w.width; ix++) {
									for (int iy = 0; iy < w.height; iy++) {
										if (grid[ix + x][iy + y]) {
											clear = false;
										}
									}
								}

								if (clear) {
									if ((x + w.width) > maxWidth) {
										clear = false;
									}
								}

								if (clear) {
									w.x = x;
									w.y = y;
									for (int ix = 0; ix < w.width; ix++) {
										for (int iy = 0; iy < w.height; iy++) {
											grid[ix + x][iy + y] = true;
										}
									}
									w.inLayout = true;
									this.fireOnlayoutchange = true;
									break;
								}
							}
						}
					}
				}
			}

			// remove closed widgets that overlap occupied cells
			for (final Widget w : this.widgets) {
				// Closed widgets never mark the grid, so several closed entries can keep
				// overlapping cells among themselves.
				if (!w.open && w.inLayout) {
					for (int ix = 0; ix < w.width; ix++) {
						for (int iy = 0; iy < w.height; iy++) {
							if (grid[ix + w.x][iy + w.y]) {
								w.inLayout = false;
								this.fireOnlayoutchange = true;
							}
						}
					}
				}
			}

			// recalculate layout
			StringBuilder newLayout = new StringBuilder();
			// Rebuilt in registration order from inLayout widgets only, so layout ids that no
			// widget registered disappear. Example result: "a,0,0|b,2,0".
			int count = 0;
			for (Widget w : this.widgets) {
				if ((w.inLayout)) {
					if (count > 0) {
						newLayout.append("|");
					}
					newLayout.append(String.valueOf(w.id));
					newLayout.append(",");
					newLayout.append(String.valueOf(w.x));
					newLayout.append(",");
					newLayout.append(String.valueOf(w.y));
					count++;
				}
			}
			this.layout = newLayout.toString();

			// Set only at the end, so later getter calls reuse these positions.
			this.positionsCalculated = true;
		}
	}

	int getWidgetX(Widget widget, Locale locale) {
		calculatePositionsIfNeeded();
		// Pixel left: the one-cell width for the locale times the cell x, plus 12. A widget left
		// unplaced keeps x = -1.
		return (DashboardBean.Widgets.getTotalWidgetWidth(locale,1) * widget.x) + 12;
	}

	int getWidgetY(Widget widget) {
		calculatePositionsIfNeeded();
		// Pixel top: the one-cell height times the cell y, plus 12, the same as the script's
		// widgetY.
		return (WIDGET_BASE_HEIGHT * widget.y) + 12;
	}

	int getWidgetW(Widget widget, Locale locale) {
		calculatePositionsIfNeeded();
		// The size does not depend on the layout, but calling any getter first triggers the
		// one-time layout.
		return DashboardBean.Widgets.getOuterContentWidth(locale, widget.width);
	}

	int getWidgetH(Widget widget) {
		calculatePositionsIfNeeded();
		// Outer pixel height for the widget's height in cells.
		return DashboardBean.Widgets.getOuterContentHeight(widget.height);
	}
	int getWidgetInnerHeight(Widget widget) {
		calculatePositionsIfNeeded();
		// Inner content height for the widget's height in cells.
		return DashboardBean.Widgets.getInnerContentHeight(widget.height);
	}

	/**
	 * Linear search in registration order; returns null for an id that was never registered.
	 */
	Widget widgetForID(String widgeId) {
		for (Widget w : this.widgets) {
			if (w.id.equals(widgeId)) {
				return w;
			}
		}

		return null;
	}

	/**
	 * Per-use record. id, size in cells and the open flag come from register. x and y are cell
	 * coordinates, -1 until placed, and inLayout marks whether the entry goes into the output
	 * layout.
	 */
	static class Widget {
		String id = "";
		int width = 1;
		int height = 1;
		boolean open = false;
		int x = -1;
		int y = -1;
		boolean inLayout = false;

		public Widget(String id, int width, int height, boolean open) {
			this.id = id;
			this.width = width;
			this.height = height;
			this.open = open;
		}
	}
}
