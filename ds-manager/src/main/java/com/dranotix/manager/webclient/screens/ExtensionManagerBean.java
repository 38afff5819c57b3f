/*
 * Serves the extension manager screen. After checking view rights and a T0 context, it applies any
 * start, stop, uninstall or auto-start command to the extensions whose ids arrive as arguments. It
 * then reloads every extension, sorts it through the shared sorting state and builds one flag
 * record per extension for page script. Commands run before the reload so the listing shows their
 * effect. The sort choice persists in administrator settings under keys prefixed with
 * SCREEN_SETTING_KEY, and the getters return the rows, sorting and flag records once
 * processRequest has returned true.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.extensions.AbstractExtension;
import com.dranotix.manager.core.extensions.ExtensionUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ExtensionManagerBean extends ScreenBean
{
	/**
	 * Extensions shown on the screen; null until processRequest has loaded them.
	 */
	private List<AbstractExtension>		list = null;
	private Sorting2<AbstractExtension>	sorting = new Sorting2<>();
	/**
	 * Built from list in the same order after sorting, so entry i describes list entry i.
	 */
	private	List<ExtensionBitmap>		extensionBitmaps = new ArrayList<>(0); 
	
	@Override
    public boolean processRequest() throws ModelException, AuthenticationException
    {
    	// Both the view right and a T0 context are required; otherwise everything is skipped and
    	// AuthenticationException is thrown at the end.
    	if (can(Rights.Right.SYSTEM_INFORMATION_VIEW) && context.isT0())
    	{
    		// Comparators keyed by column name; all compare case-insensitively except version,
    		// which compares Version objects built from the two version strings.
    		sorting.addSortColumnMap("icon", (Comparator<AbstractExtension>) (o1, o2) -> o1.getIcon().compareToIgnoreCase(o2.getIcon()));
    		sorting.addSortColumnMap("description", (Comparator<AbstractExtension>) (o1, o2) -> o1.getDescription().compareToIgnoreCase(o2.getDescription()));
    		sorting.addSortColumnMap("version", (Comparator<AbstractExtension>) (o1, o2) -> new Version(o1.getVersion()).compareTo(new Version(o2.getVersion())));
    		sorting.addSortColumnMap("autoStartHTML", (Comparator<AbstractExtension>) (o1, o2) -> o1.getAutoStartHTML().compareToIgnoreCase(o2.getAutoStartHTML()));
    		
    		// Defaults come from saved administrator settings: sort column falls back to
    		// managerHostName, direction to ascending, grouping to an empty name.
    		Helpers2.processRequest(request, sorting, null, null, null, "mainTable", getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY+"sortColumnName"), "managerHostName"), getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY+"sortAsc"), true), getAdministratorSettingAsInt(PlatformSettingsKeys.PAGE_SIZE), getAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY+"groupByColumnName"),""), "");
    		// Settings are written only when sorting reports a change, so an unchanged view does
    		// not rewrite them; the grouping column is read here but not saved.
    		if (sorting.isChanged())
    		{
    			setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY+"sortColumnName"), sorting.getColumnName());
    			setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY+"sortAsc"), sorting.isAsc());
    		}
    		
    		// Without MANAGE_EXTENSIONS any command is ignored and the screen just reloads the
    		// listing.
    		if ((can(Rights.Right.MANAGE_EXTENSIONS)) && ((isCommand("START")) || (isCommand("STOP")) || (isCommand("UNINSTALL"))))
    		{
    			try
    			{
	        		// Arguments are comma-separated ids: for example "a,b" acts on a, then b. An
	        		// id that matches no extension is skipped, and a repeated id runs the command
	        		// again.
	        		String[] ss = getArgumentsAsString().split(",");
	        		List<AbstractExtension> extensions = ExtensionUtilities.getAllExtensions(context);
	        		for (String s: ss)
	        		{
	        			for (AbstractExtension e: extensions)
	        			{
	        				if (s.equals(e.getId()))
	        				{
	    						if (isCommand("START"))
	    							e.start(context);
	    						else if (isCommand("STOP"))
	    							e.stop(context);
	    						else if (isCommand("UNINSTALL"))
	    							e.uninstall(context);
	        				}
	        			}
	        		}
					// Reached only when every id was handled without an exception; it schedules
					// doApplicationRefresh() on page load.
					onloadCustom("doApplicationRefresh()");
					onloadPostOpener();
					// A real path containing .metadata is treated as a developer workspace, where
					// uninstall only removes the published copy, so an extra notice is shown.
					if      ((isCommand("UNINSTALL")) && (servletContext.getRealPath(".").contains(".metadata")))
	        			setMessage(Severity.INFO, "The Uninstall was successful, however you appear to be running in a developer context. Only the JAR in the published directory was removed. It may be re-installed on the next publish and start. To fully remove the extension, remove it from your /WebClient/WebContent/WEB-INF/lib directory.");
    			}
    			catch (ValidationException ex)
    			{
    				// Validation failures show their localized message; extensions handled before
    				// the failure keep their new state.
    				setMessage(SEVERITY_ERROR, ex.getMessage(locale));
    			}
    			catch (Exception e)
    			{
    				// Any other failure is logged and mapped to a per-command message; ids after
    				// the failing one are not processed.
    				log.error("Error unable to perform operation on extension: ", e);
    				if      (isCommand("START"))
    					setMessage(Severity.ERROR,  rm.getString("extensionManager.unableToStart"));
    				else if (isCommand("STOP"))
    					setMessage(Severity.ERROR,  rm.getString("extensionManager.unableToStop"));
    				else if (isCommand("UNINSTALL"))
    					setMessage(Severity.ERROR,  rm.getString("extensionManager.unableToUninstall"));
    			}
    		}
    		else if ((can(Rights.Right.MANAGE_EXTENSIONS)) && ((isCommand("ENABLEAUTOSTART")) || (isCommand("DISABLEAUTOSTART"))))
    		{
    			try
    			{
	        		// Auto-start commands take a single id rather than a list; the whole argument
	        		// string must equal an extension id.
	        		String id = getArgumentsAsString();
	        		List<AbstractExtension> extensions = ExtensionUtilities.getAllExtensions(context);
	        		for (AbstractExtension e: extensions)
	        		{
	       				if (id.equals(e.getId()))
	       				{
    						if      (isCommand("ENABLEAUTOSTART"))
    							e.setAutoStart(true);
    						else if (isCommand("DISABLEAUTOSTART"))
    							e.setAutoStart(false);
	       				}
	        		}
    			}
    			catch (Exception e)
    			{
    				log.error("Error unable to perform operation on extension: ", e);
    				setMessage(Severity.ERROR,  rm.getString("extensionManager.unableToChangeAutoStart"));
    			}
    		}
    		try
    		{
    			Criteria crit = new Criteria();
    			Helpers2.preSelect(crit, sorting, null, null, null);
    			
    			// Reloaded after any command so the rows show current state.
    			list = ExtensionUtilities.getAllExtensions(context);
    			
    			Helpers2.postSelect(list, crit, sorting, null, null, null, context);
    			
    			extensionBitmaps = new ArrayList<>(list.size());
    			for (AbstractExtension e: list)
    			{
    				ExtensionBitmap x = new ExtensionBitmap();
    				x.id                   = e.getId();
    				x.isAutoStart          = e.isAutoStart();
    				x.canStart             = e.canStart();
    				x.canStop              = e.canStop();
    				x.canUninstall         = e.canUninstall();
    				x.canControllAutoStart = e.canControlAutoStart();
    				
    				extensionBitmaps.add(x);
    			}
    			
    			// The right is checked once and copied onto every listed extension.
    			boolean canManageExtensions = can(Rights.Right.MANAGE_EXTENSIONS);
    			for (AbstractExtension e: list)
    				e.setCanManageExtensions(canManageExtensions);
    				
    			return true;
    		}
    		catch (Exception ex)
    		{
    			// Any failure while loading, sorting or building flags becomes a ModelException.
    			throw new ModelException("Error loading data", ex);
    		}
    	}
		throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
    }

	public List<AbstractExtension> getList()
	{
		return list;
	}
	
	public Sorting2<AbstractExtension> getSorting() 
	{
		return sorting;
	}
	
    public static final String	SCREEN_SETTING_KEY 	 = "extensionManager.";
    public static final int     DIALOG_DEFAULT_WIDTH = 500;
    public static final int     DIALOG_DEFAULT_HEIGHT= 530;

    public String getSettingKey()
    {
		return SCREEN_SETTING_KEY;
    }

    /**
     * Snapshot of one extension's state flags, taken when the listing is built.
     */
    public final class ExtensionBitmap
    {
    	String  id                   = "";
    	boolean isAutoStart          = false;
    	boolean canStart             = false;
    	boolean canStop              = false;
    	boolean canUninstall         = false;
    	boolean canControllAutoStart = false;
    	
    	public String toJavascriptBitmap()
    	{
    		// Emits one JavaScript assignment keyed by id, holding six 0/1 entries in fixed order:
    		// auto-start, start, stop, uninstall, auto-start control, then a constant 0. For
    		// example, id x with auto-start on and only stop allowed gives _h["x"] = new
    		// Array(1,0,1,0,0,0);.
    		return "_h[\""+id+"\"] = new Array("+(isAutoStart?"1":"0")+","+(canStart?"1":"0")+","+(canStop?"1":"0")+","+(canUninstall?"1":"0")+","+(canControllAutoStart?"1":"0")+",0);";
    	}
    }

	public List<ExtensionBitmap> getExtensionBitmaps()
	{
		return extensionBitmaps;
	}
}
