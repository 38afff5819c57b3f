/*
 * Renders a graph once through GraphCache and stores what a page needs to show it: the returned
 * image key, the map key, the image map HTML and the pixel size. renderImage needs the context
 * that init sets, and until it runs the getters and getImageHTML give empty strings and zeros.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.images.Graph;
import com.dranotix.commoncore.images.GraphCache;

public abstract class BaseSingleImageWidget extends BaseWidget {
	private String imageKey = "";
	private String imageMapKey = "";
	private String imageMap = "";
	private int imageWidth = 0;
	private int imageHeight = 0;
	
	public void renderImage(Graph graph, String mapKey) throws Exception {
		imageKey = GraphCache.render(graph, context);
		imageMapKey = mapKey;
		imageMap = graph.getImageMap(imageMapKey, null);
		imageWidth = graph.getWidth();
		imageHeight = graph.getHeight();
	}
	
	public String getImageKey() {
		return imageKey;
	}
	
	public String getImageMapKey() {
		return imageMapKey;
	}
	
	public String getImageMap() {
		return imageMap;
	}
	
	public int getImageWidth() {
		return imageWidth;
	}
	
	public int getImageHeight() {
		return imageHeight;
	}
	
	/**
	 * For example, key k, a 140x140 graph and map key patternStatus give <img src="k.image?"
	 * style="width:140px;height:140px;" usemap="#patternStatus">, with usemap naming the key
	 * passed to getImageMap.
	 */
	public String getImageHTML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<img src=\"");
		sb.append(imageKey);
		sb.append(".image?\" ");
		sb.append("style=\"width:"); sb.append(imageWidth); sb.append("px;height:"); sb.append(imageHeight); sb.append("px;\" ");
		sb.append("usemap=\"#"); sb.append(imageMapKey); sb.append("\">");
		return sb.toString();
	}
}
