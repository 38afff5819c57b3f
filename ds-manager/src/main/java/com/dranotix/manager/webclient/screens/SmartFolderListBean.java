/*
 * Loads the smart folder tree and picks one smart folder ID for the list screen, both within a
 * single tenant connection per request. The tree root is marked hidden. The ID comes from
 * SmartFolderUtilities.getValidSmartFolderID, given null, the tree and the folder rows read from
 * the database.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SmartFolderPeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.manager.core.smartfolders.SmartFolderUtilities;

import java.util.List;

/**
 * Presentation logic for the Smart Folder List screen.
 */
public class SmartFolderListBean extends ScreenBean
{
	private TreeviewItem smartFolderTreeRoot;
	private Integer smartFolderId;
	
	@Override
	public boolean processRequest() throws ModelException
	{
		try
		{
			try (TNConnection connection = context.beginConnection())
			{
				this.smartFolderTreeRoot = SmartFolderUtilities.buildTree(connection);
				this.smartFolderTreeRoot.setHiddenRoot(true);

				Criteria crit = new Criteria();
				// Only SmartFolderID is populated on each fetched row.
				crit.addPropertiesToPopulate(new String[]{"SmartFolderID"});
				List<SmartFolder> smartFolders = SmartFolderPeer.doSelect(crit, connection);

				// The helper's long result is narrowed to an Integer here.
				smartFolderId = IntegerUtilities.longToInteger(SmartFolderUtilities.getValidSmartFolderID(null,
						this.smartFolderTreeRoot, smartFolders));
			}
			return true;
		}
		catch (Exception ex) 
		{
			// Any failure is rethrown as a ModelException, including one thrown while closing the
			// connection.
			throw new ModelException("Error loading data", ex);
		}
	}
	
	public TreeviewItem getSmartFolderTreeRoot()
	{
		return smartFolderTreeRoot;
	}
	
	public Integer getSmartFolderID()
	{
		return smartFolderId;
	}
}
