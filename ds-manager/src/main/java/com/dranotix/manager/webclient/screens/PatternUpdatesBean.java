/*
 * Builds the data for a pattern-updates screen. processRequest checks the view right, opens a
 * tenant connection and fills the component list through generateComponentInfos, then sets noRelay
 * from that list and, if needed, a host count. generateComponentInfos selects components installed
 * on hosts of agent type 0 or 4, possibly reading them through a T0 system connection, drops some
 * entries, fills update rates and product names, and returns a sorted list. The page reads the
 * results through the getters, which return null or false until processRequest has run.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.au.ComponentInfo;
import com.dranotix.manager.core.db.Component;
import com.dranotix.manager.core.db.ComponentPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class PatternUpdatesBean extends ScreenBean
{
	/**
	 * Set by processRequest and null until then; after a successful call it is never null, because
	 * generateComponentInfos returns a collected list.
	 */
	List<ComponentInfo> relayComponentInfoList = null;
	/**
	 * True only when no components were found and the tenant has no activated, non-hidden relay
	 * host.
	 */
	boolean noRelay = false;
	public static final String RELAYSERVER_SETTING_KEY = "relayServers.";

	public PatternUpdatesBean()
	{
		super();
	}

	public boolean processRequest() throws ModelException, AuthenticationException
	{
		// The right is checked before any connection is opened, so a denied user causes no
		// database work.
		if (!can(Rights.Right.MANAGE_UPDATE_VIEW))
		{
			throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
		}
		TNConnection tnConnection = null;

		try
		{
			tnConnection = context.beginConnection();
			relayComponentInfoList = generateComponentInfos(tnConnection);
			// Only an empty list needs the extra count; any listed component already means noRelay
			// is false.
			if (relayComponentInfoList.isEmpty())
			{
				// Agent type 4 is a relay
				Criteria crit = new Criteria(new Where(Host.generateAnyAgentActivatedWhere(),
						Where.Connector.AND, new Where("AgentType", Integer.valueOf(4))));

				// Counts activated relay hosts but excludes hidden ones. For example, an empty
				// list with one such host gives a count of 1 and noRelay false, while a count of 0
				// gives true.
				noRelay = 0 == HostPeer.doCountNoHidden(crit, tnConnection);
			}
			else
			{
				noRelay = false;
			}
		}
		
		catch (Exception ex)
		{
			// Every failure, SQL or otherwise, is logged and rethrown as ModelException, and the
			// finally block still hands the connection back to the context.
			log.error("Unable to load information:", ex);
			throw new ModelException("Unable to load information", ex);
		}
		finally
		{
			context.close(tnConnection);
		}
		return true;
	}

	public List<ComponentInfo> getRelayPatternInfoList()
	{
		return relayComponentInfoList;
	}

	public boolean getNoRelay()
	{
		return noRelay;
	}

	public String getRelayServerSettingKey()
	{
		return RELAYSERVER_SETTING_KEY;
	}

	@SuppressWarnings({"ConstantConditions"})
	private List<ComponentInfo> generateComponentInfos(TNConnection tnConnection) throws SQLException, Exception
	{
		List<ComponentInfo> componentInfoList = null;
		String patternRegion;
		String patternRegionOverride = Settings.loadSystemSetting(SystemSettingHidden.patternRegionOverride, tnConnection).getValueAsString();
		if (null!=patternRegionOverride && patternRegionOverride.length()>0)
		{
			patternRegion = patternRegionOverride;
		}
		else
		{
			// Default to the tenant's locale
			patternRegion = tnConnection.getDefaultLocale().toString();
		}
		patternRegion = patternRegion.toLowerCase();
		// Matches components linked through hostcomponents to any host whose AgentType is 0 or 4,
		// ordered by component name; the same criteria is run on whichever connection is chosen
		// below.
		Criteria crit =
			new Criteria()
				.where(
					new Where("ComponentID", Where.Operator.IN, Select.SelectHelper.create("hostcomponents", "ComponentID", new Where("HostID", Where.Operator.IN,
						Select.SelectHelper.create("hosts", "HostID", new Where("AgentType", Integer.valueOf(0)))))), Where.OR,
					new Where("ComponentID", Where.Operator.IN, Select.SelectHelper.create("hostcomponents", "ComponentID", new Where("HostID", Where.Operator.IN,
						Select.SelectHelper.create("hosts", "HostID", new Where("AgentType", Integer.valueOf(4)))))))
				.orderBy(Component.getSchemaTableStatic().get("Name"), true);

		Where agentTypeCondition = new Where("AgentType",Integer.valueOf(4));
		Criteria agentTypeCriteria = new Criteria();
		agentTypeCriteria.setWhere(agentTypeCondition);
		// Unlike the count in processRequest, this one includes hidden hosts and has no activation
		// condition, so every host row of agent type 4 counts.
		int relayCount = HostPeer.doCountWithHidden(agentTypeCriteria, tnConnection);
		log.debug("[PatternUpdatesBean] relayCount size: " + relayCount);
		
		boolean exportT0List = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList);
		log.debug("[PatternUpdatesBean] exportT0List: " + exportT0List);
		TNConnection tnConnectionCurrent = null;
		boolean closeTnConnectionCurrent = false;

		try
		{
			// Switches to T0 data only when all three conditions hold. For example, a tenant
			// session with relayCount 0 and exportT0RelayList true uses a T0 connection, while
			// relayCount 1 or a T0 session keeps the caller's connection.
			if( !tnConnection.isT0Session() && relayCount == 0 && exportT0List)
			{
				log.debug("[PatternUpdatesBean] Use T0 Connection");
				tnConnectionCurrent = Tenants.getT0SystemContext().beginConnection();
				// Only a connection opened here is closed here; the caller's connection stays open
				// for processRequest to close.
				closeTnConnectionCurrent = true;
			} else
			{
				log.debug("[PatternUpdatesBean] Use TN Connection");
				tnConnectionCurrent = tnConnection;				
			}

			List<Component> iAuComponents = ComponentPeer.doSelect(crit, tnConnectionCurrent);
			log.debug("[PatternUpdatesBean] iAuComponents size: " + iAuComponents.size());
			// Both the query connection and the caller's tenant connection are passed; they differ
			// only in the T0 case.
			componentInfoList = ComponentInfo.getIAuList(iAuComponents, tnConnectionCurrent, tnConnection);
			log.debug("[PatternUpdatesBean] componentInfoList size: " + componentInfoList.size());

			// An explicit Iterator lets entries be removed while walking the list; removing
			// through the list inside a for-each loop would throw ConcurrentModificationException.
			Iterator<ComponentInfo> it = componentInfoList.iterator();
			while (it.hasNext())
			{
				ComponentInfo info = it.next();
				Resource manifest = new Resource(CoreNamespace.CNS, "iau.comp.grp.product");
				// Drops entries whose class name equals the text of the iau.comp.grp.product
				// resource in the bean's locale.
				if (info.getClassName().equals(manifest.getString(this.locale)))
				{
					it.remove();
				}
			}
			// Update rates and product names are filled after the removal, so dropped entries are
			// skipped, and before the finally block can close a T0 connection.
			ComponentInfo.populateiAuUpdateRate(componentInfoList, true, false, false, false,tnConnectionCurrent);
			log.debug("[PatternUpdatesBean] componentInfoList size: " + componentInfoList.size());

			ComponentInfo.populateProductName(componentInfoList, this.rm, tnConnectionCurrent,tnConnection);
			log.debug("[PatternUpdatesBean] componentInfoList size: " + componentInfoList.size());
		}
		finally
		{
			if (closeTnConnectionCurrent && tnConnectionCurrent != null)
			{
				tnConnectionCurrent.close();
			}
		}
		// Leave out components of type 2213
		componentInfoList = componentInfoList.stream().filter(x -> x.getType() != 2213).collect(Collectors.toList());
		// Sorting by ComponentInfo's natural ordering sets the final order; ties keep the query's
		// name order because Collections.sort is stable.
		Collections.sort(componentInfoList);
		
		return componentInfoList;
	}

}
