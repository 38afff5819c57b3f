/*
 * Copies three optional integer request parameters (smart folder, parent and copy source) into
 * getters for the builder screen. Each field starts at zero and is replaced only when the request
 * yields a non-null value for it.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.ScreenBean;

public class SmartFolderBuilderBean extends ScreenBean {
	/**
	 * Zero is what the page sees when the request gives no value for a parameter.
	 */
	private Integer smartFolderId = new Integer(0);
	private Integer parentId = new Integer(0);
	private Integer copyId = new Integer(0);

	@Override
	public boolean processRequest() throws ModelException
	{
		// Each parameter is read twice: once for the null check and once for the value.
		if(request.getParameterAsInteger("smartFolderId") != null)
		{
			this.setSmartFolderId(request.getParameterAsInteger("smartFolderId"));
		}
		if(request.getParameterAsInteger("parentId") != null)
		{
			this.setParentId(request.getParameterAsInteger("parentId"));
		}
		if(request.getParameterAsInteger("copyId") != null)
		{
			this.setCopyId(request.getParameterAsInteger("copyId"));
		}
		return true;
	}
	
	public Integer getSmartFolderId() {
		return smartFolderId;
	}
	
	public void setSmartFolderId(Integer smartFolderId) {
		this.smartFolderId = smartFolderId;
	}
	
	public Integer getParentId() {
		return parentId;
	}
	
	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}
	
	public Integer getCopyId() {
		return copyId;
	}
	
	public void setCopyId(Integer copyId) {
		this.copyId = copyId;
	}
}
