/*
 * Backs the software update screen, which it serves only to users with the MANAGE_UPDATE_VIEW
 * right. A posted CHECKSOFTWAREUPDATENOW command first runs the software update inventory check; a
 * failure there becomes a page error, not an exception. load then reads the agent installer
 * deployment summary and caches the comma-separated IDs of hosts needing deployment under
 * hostIDsGuid. On a T0 context when the product is not VP, it also reads the last and next check
 * times and, over a second read-uncommitted T0 connection, counts the applicable updates. The
 * getters turn this state into text and navigation links, so they depend on processRequest having
 * run.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ProductInfo;
import com.dranotix.manager.core.au.AgentInstallerPackageInfo;
import com.dranotix.manager.core.command.ProcessSoftwareUpdateInventoryCommand;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.SoftwareUpdateEntry;
import com.dranotix.manager.core.db.SoftwareUpdateEntryPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreScheduledTaskType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.MenuFactory;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.OrderBy;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Software page bean
 */
public class SoftwareBean extends ScreenBean
{
	private final Log log = LogFactory.getLog(SoftwareBean.class);

	/**
	 * Default widths of 250 and 550 pixels; getWidth resolves them for the current locale.
	 */
	public static final WidthKey SOFTWARE_UPDATE_DESC_COLUMN = new WidthKey(CoreNamespace.CNS, "dimensions.softwareUpdateDescriptionColumn.width", 250);
	public static final WidthKey SOFTWARE_UPDATE_VALUE_COLUMN = new WidthKey(CoreNamespace.CNS, "dimensions.softwareUpdateValueColumn.width", 550);

	public static final String SOFTWAREUPDATES_SETTING_KEY = "softwareUpdates.";

	/**
	 * Opens the TrendSoftwareUpdates screen with one advanced search row already active on the
	 * downloaded column.
	 */
	private static final String SOFTWARE_UPDATES_OUT_OF_DATE_LINK = "searchOpen=true&searchActive_0=true&searchColumn_0=downloaded&searchType_0=EQUAL&searchQuery_0=2";

	/**
	 * Set by softwareHostOutOfDateCount and stored in the server cache under hostIDsGuid.
	 */
	private String hostIDs = ""; // get host ids in CSV format
	/**
	 * Taken from the request when present, so postbacks keep using the same cache key; otherwise a
	 * new GUID is made.
	 */
	private String hostIDsGuid = ""; // hostIDsGuid to hostIDs mapping cached in server cache
	private int softwareHostOutOfDateCount = 0;

	/**
	 * Stays 0 when the applicable-update count is skipped (VP product or non-T0), so
	 * isSoftwareUpToDate then reports true.
	 */
	private int applicableUpdateCount = 0;
	/**
	 * Set only on a non-VP T0 context, so getLastCheckTimeForSoftwareUpdate may be called only in
	 * that case.
	 */
	private Date lastCheckTimeForSoftwareUpdate = null;
	private String nextScheduledCheckTimeForSoftwareUpdate = "";

	private boolean hasPre95DSVAForUpgrade = false;

	private AgentInstallerPackageInfo agentInstallerPackageInfo = null;

	@Override
	public boolean processRequest() throws ModelException, AuthenticationException  // NO_UCD
	{
		// Checked before the check command runs, so users without the right can trigger nothing.
		if (!can(Rights.Right.MANAGE_UPDATE_VIEW))
		{
			throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
		}

		// The inventory check runs before load, so the counts shown afterwards include its
		// results.
		if (isPostback() && isCommand("CHECKSOFTWAREUPDATENOW"))
		{
			//trigger process software update inventory
			ProcessSoftwareUpdateInventoryCommand checkForSoftwareUpdateNowCommand = new ProcessSoftwareUpdateInventoryCommand(context, false);
			try
			{
				checkForSoftwareUpdateNowCommand.execute();
			}
			catch (Exception ex)
			{
				String message = "";
				// ValidationException messages are localized with the context locale; other
				// exceptions give their plain message.
				if (ex instanceof ValidationException)
				{
					message = ((ValidationException)ex).getMessage(context.getLocale());
				}
				else
				{
					message = ex.getMessage();
				}
				log.error("Exception caught while processing software update inventory: " + message, ex);

				Resource reason = new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.softwareInventoryCheckFailed");
				// Records a failed-check system event and shows the same localized reason to the
				// user; processing goes on to load.
				SystemEventPeer.saveEventLogOnException(SystemEvent.Type.INVENTORY_SOFTWARE_CHECK_FAILED, reason, context);
				setMessage(ScreenBean.Severity.ERROR, reason.getString(context.getLocale()));
			}
		}

		load();
		return true;
	}

	private void load() throws ModelException
	{
		// Encoded before use because the value serves as a cache key and is also echoed back
		// through getHostIDsGuid.
		hostIDsGuid = EncodingUtilities.encodeHTML(getParameterAsString("hostIDsGuid"));
		if (hostIDsGuid.isEmpty())
		{
			hostIDsGuid = new GUIDGenerator().toString();
		}

		TNConnection connection = null;
		try
		{
			connection = context.beginConnection();

			//Get the software host out-of-date count
			agentInstallerPackageInfo = AgentInstallerPackageInfo.getSummaryStatus(connection);
			// True when at least one pre-95 DSVA still needs deployment.
			hasPre95DSVAForUpgrade = (agentInstallerPackageInfo.getNeedDeployedPre95DSVA() > 0);
			// Must follow getSummaryStatus, because it reads agentInstallerPackageInfo.
			softwareHostOutOfDateCount = softwareHostOutOfDateCount(connection);

			//Only retrieve below information when the product is not VP and this is T0
			if (!ProductInfo.isProductID("VP") && isT0())
			{
				//last check time for software update
				lastCheckTimeForSoftwareUpdate = Settings.loadSystemSettingAsDate(SystemSettingHidden.lastCheckDateOfProcessedSoftwareUpdateInventory, context);

				//next software update check time
				Where whereNotNull = new Where("NextRunTime", Where.IS_NOT_NULL);
				// Selects software-inventory tasks that have a NextRunTime, ordered on NextRunTime
				// so that the first row is shown as the next check.
				Where whereSchtask = new Where("Type", CoreScheduledTaskType.Type.SOFTWARE_INVENTORY.getValue());
				Criteria taskCriteria = new Criteria(new Where(whereSchtask, Where.AND, whereNotNull));
				taskCriteria.setOrderBy(new OrderBy("NextRunTime", Types.TIMESTAMP, true));
				List<ScheduledTask> checkTasks = ScheduledTaskPeer.doSelect(taskCriteria, connection);
				// With no such task, the localized N/A text is stored, which
				// hasNextScheduledCheckTimeForSoftwareUpdate treats as no value.
				if (checkTasks.isEmpty())
				{
					nextScheduledCheckTimeForSoftwareUpdate = PlatformResources.NA.getString(locale);
				}
				else
				{
					nextScheduledCheckTimeForSoftwareUpdate = DateUtilities.getDatetime(context, checkTasks.get(0).getNextRunTime());
				}
			}
		}
		catch (Exception ex)
		{
			log.error("Unable to load information:", ex);
			throw new ModelException("Unable to load information", ex);
		}
		finally
		{
			context.close(connection);
		}

		//retrieve information about the count of the applicable updates
		if (!ProductInfo.isProductID("VP") && isT0())
		{
			T0Connection t0connection = null;
			try
			{
				t0connection = context.beginT0Connection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED);
				List<AgentInstaller> agentInstallers = AgentInstallerPeer.doSelectNoAgentFile(new Criteria(), t0connection);
				Map<String, SoftwareUpdateEntry> latestEntries = SoftwareUpdateEntryPeer.getLatestVersionMap(t0connection);
				// Matches the installed agent installers against the latest entry per key; each
				// matching entry counts once toward applicableUpdateCount.
				Set<SoftwareUpdateEntry> applicableUpdates = SoftwareUpdateEntryPeer.getApplicableUpdates(agentInstallers, latestEntries);
				applicableUpdateCount = applicableUpdates.size();
			}
			catch (Exception ex)
			{
				log.error("Unable to load information:", ex);
				throw new ModelException("Unable to load information", ex);
			}
			finally
			{
				context.close(t0connection);
			}
		}
	}

	public int softwareHostOutOfDateCount()
	{
		return softwareHostOutOfDateCount;
	}

	public String softwareHostOutOfDateString()
	{
		return agentInstallerPackageInfo.getSoftwareHostOutOfDateString();
	}

	/**
	 * Caches the IDs of the hosts that need deployment under hostIDsGuid and returns their count.
	 */
	private int softwareHostOutOfDateCount(TNSession session) throws Exception
	{
		// Joins the host IDs with commas; for example, IDs 12 and 40 give "12,40". The string is
		// cached so another screen can resolve it by GUID.
		hostIDs = StringUtils.join(agentInstallerPackageInfo.getNeedDeployedHostList(), ',');
		Security.setCachedObject(context, hostIDsGuid, hostIDs);
		return agentInstallerPackageInfo.getNeedDeployed();
	}

	public String softwareHostOutOfDateQueryLink()
	{
		return agentInstallerPackageInfo.getSoftwareHostOutOfDateQueryLink(context);
	}

	public String getHostIDs()
	{
		return hostIDs;
	}

	public boolean isSoftwareUpToDate()
	{
		return applicableUpdateCount == 0;
	}

	/**
	 * Exactly one update uses the singular resource; any other count, including 0, is formatted
	 * into the plural text.
	 */
	public String getApplicableUpdatesText()
	{
		if (applicableUpdateCount == 1)
		{
			return rm.getString("software.softwareUpdatesAvailable.1");
		}
		return rm.format("software.softwareUpdatesAvailable.n", applicableUpdateCount);
	}

	public String applicableUpdatesQueryLink()
	{
		String extendedQuery = SOFTWARE_UPDATES_OUT_OF_DATE_LINK;
		ScreenPath screenPath = new ScreenPath(CoreNamespace.CNS, "TrendSoftwareUpdates", extendedQuery);
		return "javascript:" + MenuFactory.getNavigateTo(screenPath, context);
	}

	public String getLastCheckTimeForSoftwareUpdate()
	{
		// A stored date equal to the setting's default means no check has run yet, and the
		// localized N/A text is shown.
		return lastCheckTimeForSoftwareUpdate.compareTo(((SettingInfo.SettingInfoDate)SystemSettingHidden.lastCheckDateOfProcessedSoftwareUpdateInventory).getDefaultValue()) == 0 ? PlatformResources.NA.getString(locale) : DateUtilities.getDatetime(context, lastCheckTimeForSoftwareUpdate);
	}

	public boolean hasLastCheckTimeForSoftwareUpdate()
	{
		// Relies on the getter returning exactly the localized N/A string when no check time
		// exists.
		if (getLastCheckTimeForSoftwareUpdate().equals(PlatformResources.NA.getString(locale)))
		{
			return false;
		}
		return true;
	}

	public String getNextScheduledCheckTimeForSoftwareUpdate()
	{
		return nextScheduledCheckTimeForSoftwareUpdate;
	}

	public boolean hasNextScheduledCheckTimeForSoftwareUpdate()
	{
		// Same N/A comparison as above, against the value stored by load.
		if (getNextScheduledCheckTimeForSoftwareUpdate().equals(PlatformResources.NA.getString(locale)))
		{
			return false;
		}
		return true;
	}

	public boolean isT0()
	{
		return context.isT0();
	}

	/**
	 * Gets the display width for software update description column in pixels
	 * @return the width of software update description column in pixels
	 */
	public int getSoftwareUpdateDescriptionColumnWidth()
	{
		return SOFTWARE_UPDATE_DESC_COLUMN.getWidth(locale);
	}

	/**
	 * Gets the display width for software update value column in pixels
	 * @return the width of software update value column in pixels
	 */
	public int getSoftwareUpdateValueColumnWidth()
	{
		return SOFTWARE_UPDATE_VALUE_COLUMN.getWidth(locale);
	}

	public String getHostIDsGuid()
	{
		return hostIDsGuid;
	}

	public boolean hasPre95DSVAForUpgrade()
	{
		return hasPre95DSVAForUpgrade;
	}
	
}
