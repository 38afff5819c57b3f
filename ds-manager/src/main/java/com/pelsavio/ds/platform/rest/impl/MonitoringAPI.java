/*
 * Serves monitoring data (database size, tenant activity, manager activity, host protection and
 * JVM statistics) through the REST monitoring interface. Each public entry point that takes a
 * session ID authenticates it, delegates to an overload taking a context, and logs then rethrows
 * any failure. Each overload requires a primary-tenant (T0) context and defaults a missing start
 * date to one hour ago. It resolves a tenant name to an ID and builds a Criteria filter, then
 * selects rows through a peer class on a T0 connection that is always closed in a finally block.
 * The rows are mapped to external elements wrapped in a listing. Aggregate host protection instead
 * pages through host usage records by ID, sums clipped per-tenant protection seconds in a map,
 * then merges in cumulative totals.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.JVMStats;
import com.dranotix.manager.core.db.JVMStatsPeer;
import com.dranotix.manager.core.db.ManagerHistory;
import com.dranotix.manager.core.db.ManagerHistoryPeer;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantDatabaseUsage;
import com.dranotix.manager.core.db.TenantDatabaseUsagePeer;
import com.dranotix.manager.core.db.TenantHostUsage;
import com.dranotix.manager.core.db.TenantHostUsageAggregate;
import com.dranotix.manager.core.db.TenantHostUsageAggregatePeer;
import com.dranotix.manager.core.db.TenantHostUsageExtension;
import com.dranotix.manager.core.db.TenantHostUsageExtensionUtil;
import com.dranotix.manager.core.db.TenantHostUsagePeer;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.db.TenantStats;
import com.dranotix.manager.core.db.TenantStatsPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.OrderBy;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.NotFoundException;
import com.pelsavio.ds.platform.rest.T0OnlyException;
import com.pelsavio.ds.platform.rest.TenantNotFoundException;
import com.pelsavio.ds.platform.rest.api.IMonitoringAPI;
import com.pelsavio.ds.platform.rest.object.monitoring.JVMUsageElement;
import com.pelsavio.ds.platform.rest.object.monitoring.JVMUsageListing;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantAggregateHostProtectionElement;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantAggregateHostProtectionListing;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantDatabaseUsageElement;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantDatabaseUsageListing;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantHostProtectionElement;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantHostProtectionListing;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantManagerUsageElement;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantManagerUsageListing;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantModuleUsageElement;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantUsageElement;
import com.pelsavio.ds.platform.rest.object.monitoring.TenantUsageListing;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of the monitoring API
 */
public class MonitoringAPI implements IMonitoringAPI {
	/**
	 * Shared by every method here for error logging in the entry points and debug tracing in the
	 * aggregate calculation.
	 */
	private static final Log log = LogFactory.getLog(MonitoringAPI.class);
	/**
	 * 60*60*1000 = 3,600,000 ms; each query subtracts it from the current time when no start date
	 * is given, giving a one-hour default window.
	 */
	private static final long MILLIS_PER_HOUR = 60*60*1000;

	/**
	 * Unit that roundTime rounds a millisecond duration up to; the aggregate calculation in this
	 * class passes only SECOND.
	 */
	public enum RoundingMethod{
		SECOND,HOUR
	}
	
	/**
	 * A null name returns null, which callers treat as no tenant filter; a name with no matching
	 * tenant throws instead of returning null, so a misspelled tenant can never widen the query to
	 * all tenants.
	 */
	public static Integer lookupTenantID(String tenantName, T0Session t0Session) throws NotFoundException, SQLException {
		if (tenantName == null) {
			return null;
		}

		Tenant tenant = TenantPeer.getTenantByName(tenantName, t0Session);
		if (tenant != null) {
			return tenant.getTenantID();
		}
		throw TenantNotFoundException.createTenantNotFoundException(t0Session, tenantName);
	}
	
	/**
	 * Both a null ID and the T0 tenant resolve to the localized primary-tenant name; an ID unknown
	 * to Tenants yields null, so an element can carry an ID with no name.
	 */
	public static String lookupTenantName(Integer tenantID, Locale locale) throws SQLException {
		if (tenantID == null) {
			ResourceManager rm = ResourceManager.getInstance(locale, CoreNamespace.CNS );
			return rm.getString("all.tenant.primaryTenantName");
		}
		TenantInfo tenantInfo = Tenants.getTenantInfo(tenantID);
		if (tenantInfo == null) {
			return null;
		}
		if( tenantInfo.isT0() ) {
			ResourceManager rm = ResourceManager.getInstance(locale, CoreNamespace.CNS );
			return rm.getString("all.tenant.primaryTenantName");
		}
		return tenantInfo.getTenantName();
	}
	
	public static int setCriteriaMax(Criteria criteria,UserContext context){
	   //
	   // If monitoring max rows set to <= 0, no limit is allowed.  We limit the criteria max returned to
	   // any value > 0. 
		//
		int maxRows = Security.getAdministratorSettingAsInt(context, PlatformSettingsKeys.MAX_DATABASE_ROWS);
		// With a setting of 1000 the query asks for 1001 rows, one more than the limit, so a
		// result longer than the returned value shows the real data was truncated.
		if (maxRows > 0) {
			criteria.setMaxRows(maxRows + 1);
		}		
		return maxRows;
	}

	/**
	 * @see com.pelsavio.ds.platform.rest.api.IMonitoringAPI#listDatabaseUsage(String, Integer, Date, Date, String)
	 */
	@Override
	public TenantDatabaseUsageListing listDatabaseUsage(String tenantName, Integer tID, Date fromDate, Date toDate, String sID) throws Exception {
		// The session is resolved before the try block, so an authentication failure is not logged
		// by the catch below.
		UserContext context = AuthenticateHelper.getUserContext(sID,AllowType.ANY,true);

		try {
			return listDatabaseUsage(tenantName,tID, fromDate, toDate, context);
		} catch (Exception e) {
			log.error("Error in listDatabaseUsage API", e);
			throw e;
		}		
	}

	/**
	 * @see com.pelsavio.ds.platform.rest.api.IMonitoringAPI#listDatabaseUsage(String, Integer, Date, Date, String)
	 */	
	public TenantDatabaseUsageListing listDatabaseUsage(String tenantName, Integer tID, Date fromDate, Date toDate, UserContext context) throws T0OnlyException, SQLException, NotFoundException {
		// Rejected before any connection is opened, so non-T0 callers never reach the database.
		if( !context.isT0() ) {
			throw new T0OnlyException(context);
		}
		
		long now = System.currentTimeMillis();
		if( fromDate==null ) {
			fromDate = new Date(now-MILLIS_PER_HOUR);			
		}
		
		T0Connection t0Connection = null;
		Integer tenantID = tID;
		try {			
			// Opened inside the try so the finally block releases it even when the tenant lookup
			// or the select throws.
			t0Connection = context.beginT0Connection();
			// An explicit tenant ID wins over the name; with both null, lookupTenantID returns
			// null and every tenant's rows are selected.
			if( tenantID==null ) {
				tenantID = lookupTenantID(tenantName, t0Connection);		
			}
			Criteria criteria = new Criteria();
			setCriteriaMax(criteria,context);
			if( tenantID!=null ) {
				criteria.where("TenantID", tenantID);
			}
			// Together with the optional bound below this selects the half-open range fromDate <=
			// Time < toDate; without toDate the range is open-ended.
			criteria.where(Where.Connector.AND, new Where("Time", Where.Operator.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, fromDate));
			if( toDate!=null ) {
				criteria.where(Where.Connector.AND, new Where("Time", Where.Operator.LESS_THAN, Types.TIMESTAMP, toDate));
			}
			List<TenantDatabaseUsage> usages = TenantDatabaseUsagePeer.doSelect(criteria, t0Connection);
			// The tenant name is resolved once per row rather than once per tenant.
			return convertUsagesToExternal(usages,context.getLocale());
		} finally {
			context.close(t0Connection);
		}
	}
	
	/**
	 * Keeps the query's row order; an empty result gives an empty listing.
	 */
	private static TenantDatabaseUsageListing convertUsagesToExternal(List<TenantDatabaseUsage> usages,Locale locale) throws SQLException {
		List<TenantDatabaseUsageElement> returnUsages = new ArrayList<TenantDatabaseUsageElement>(usages.size());
		for( TenantDatabaseUsage usage : usages ) {
			returnUsages.add(convertUsageToExternal(usage,locale));
		}
		return new TenantDatabaseUsageListing(returnUsages);
	}

	private static TenantDatabaseUsageElement convertUsageToExternal(TenantDatabaseUsage usage,Locale locale) throws SQLException {
		TenantDatabaseUsageElement returnValue = new TenantDatabaseUsageElement();
		returnValue.setDatabaseSize(usage.getDatabaseSize());
		returnValue.setSampleTime(usage.getTime());
		returnValue.setTenantID(usage.getTenantID());
		// A null tenant ID on a row becomes the localized primary-tenant name, not an empty name.
		returnValue.setTenantName(lookupTenantName(usage.getTenantID(),locale));
		return returnValue;
	}
	

	/**
	 * @see com.pelsavio.ds.platform.rest.api.IMonitoringAPI#listTenantUsage(String, Integer, Date, Date, String)
	 */	
	@Override
	public TenantUsageListing listTenantUsage(String tenantName, Integer tID, Date fromDate, Date toDate, String sID) throws Exception {
		UserContext context = AuthenticateHelper.getUserContext(sID,AllowType.ANY,true);

		try {
			return listTenantUsage(tenantName, tID, fromDate, toDate, context);
		} catch (Exception e) {
			log.error("Error in listTenantUsage API", e);
			throw e;
		}		
	}
	
	/**
	 * @see com.pelsavio.ds.platform.rest.api.IMonitoringAPI#listTenantUsage(String, Integer, Date, Date, String)
	 */	
	public TenantUsageListing listTenantUsage(String tenantName,  Integer tID, Date fromDate, Date toDate, UserContext context) throws T0OnlyException, SQLException, NotFoundException {
		// Same T0-only rule as the other queries, checked before any connection is used.
		if( !context.isT0() ) {
			throw new T0OnlyException(context);
		}

		long now = System.currentTimeMillis();
		if( fromDate==null ) {
			fromDate = new Date(now-MILLIS_PER_HOUR);			
		}
		
		T0Connection t0Connection = null;
		Integer tenantID = tID;
		try {			
			t0Connection = context.beginT0Connection();
			if( tenantID==null ) {
				tenantID = lookupTenantID(tenantName, t0Connection);		
			}
			Criteria criteria = new Criteria();	
			setCriteriaMax(criteria,context);
			if( tenantID!=null ) {
				criteria.where(Where.Connector.AND, new Where("TenantID", tenantID));
			}
			// Unlike the database query, start and end are on different columns: only periods that
			// start at or after fromDate and, when toDate is given, end at or before it are
			// returned, so a period straddling either bound is left out.
			criteria.where(Where.Connector.AND, new Where("StartDate", Where.Operator.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, fromDate));
			if( toDate!=null ) {
				// Inclusive upper bound here, whereas the point-in-time queries use an exclusive
				// one.
				criteria.where(Where.Connector.AND, new Where("EndDate", Where.Operator.LESS_THAN_OR_EQUAL_TO, Types.TIMESTAMP, toDate));
			}
			List<TenantStats> usages = TenantStatsPeer.doSelect(criteria, t0Connection);
			return convertTenantStatsToExternal(usages,context.getLocale());
		} finally {
			context.close(t0Connection);
		}
	}	
	
	/**
	 * One output element per stats row, in query order.
	 */
	private static TenantUsageListing convertTenantStatsToExternal(List<TenantStats> usages,Locale locale) throws SQLException {
		List<TenantUsageElement> returnUsages = new ArrayList<TenantUsageElement>(usages.size());
		for( TenantStats usage : usages ) {
			returnUsages.add(convertTenantStatToExternal(usage,locale));
		}
		return new TenantUsageListing(returnUsages);
	}

	private static TenantUsageElement convertTenantStatToExternal(TenantStats usage,Locale locale) throws SQLException {
		TenantUsageElement returnValue = new TenantUsageElement();
		returnValue.setTenantID(usage.getTenantID());
		returnValue.setTenantName(lookupTenantName(usage.getTenantID(),locale));
		returnValue.setEndDate(usage.getEndDate());
		returnValue.setStartDate(usage.getStartDate());
		returnValue.setTotalJobCount(usage.getTotalJobCount());
		returnValue.setTotalLoginCount(usage.getTotalLoginCount());
		returnValue.setTotalSecurityEventCount(usage.getTotalSecurityEventCount());
		returnValue.setTotalSystemEventCount(usage.getTotalSystemEventCount());
		return returnValue;
	}	

	/**
	 * @see com.pelsavio.ds.platform.rest.api.IMonitoringAPI#listManagerUsage(String, Integer, Integer, Date, Date, String)
	 */
	@Override
	public TenantManagerUsageListing listManagerUsage(String tenantName,  Integer tID, Integer managerNodeID, Date fromDate, Date toDate, String sID) throws Exception {
		UserContext context = AuthenticateHelper.getUserContext(sID,AllowType.ANY,true);

		try {
			return listManagerUsage(tenantName, tID, managerNodeID, fromDate, toDate, context);
		} catch (Exception e) {
			log.error("Error in listManagerUsage API", e);
			throw e;
		}		
	}
	
	/**
	 * @see com.pelsavio.ds.platform.rest.api.IMonitoringAPI#listManagerUsage(String, Integer, Integer, Date, Date, String)
	 */	
	public TenantManagerUsageListing listManagerUsage(String tenantName,  Integer tID, Integer managerNodeID, Date fromDate, Date toDate, UserContext context) throws T0OnlyException, SQLException, NotFoundException {
		if( !context.isT0() ) {
			throw new T0OnlyException(context);
		}

		long now = System.currentTimeMillis();
		if( fromDate==null ) {
			fromDate = new Date(now-MILLIS_PER_HOUR);			
		}
		
		T0Connection t0Connection = null;
		Integer tenantID = tID;
		try {			
			t0Connection = context.beginT0Connection();
			if( tenantID==null ) {
				tenantID = lookupTenantID(tenantName, t0Connection);		
			}
			Criteria criteria = new Criteria();	
			setCriteriaMax(criteria,context);
			// A given node ID filters to that node; otherwise only rows that have some manager
			// node are kept, so rows without one never appear.
			if( managerNodeID!=null ) {
				criteria.where("ManagerNodeID",managerNodeID);
			} else {
				criteria.where("ManagerNodeID", Where.Operator.IS_NOT_NULL);				
			}
			// Added with AND after the node clause, so tenant and node filters both apply.
			if( tenantID!=null ) {
				criteria.where(Where.Connector.AND, new Where("TenantID", tenantID));
			}
			criteria.where(Where.Connector.AND, new Where("StartDate", Where.Operator.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, fromDate));
			if( toDate!=null ) {
				criteria.where(Where.Connector.AND, new Where("EndDate", Where.Operator.LESS_THAN_OR_EQUAL_TO, Types.TIMESTAMP, toDate));
			}
			List<ManagerHistory> usages = ManagerHistoryPeer.doSelect(criteria, t0Connection);
			// Names are resolved with the caller's locale, which only affects the primary-tenant
			// name.
			return convertManagerUsagesToExternal(usages,context.getLocale());
		} finally {
			context.close(t0Connection);
		}
	}	
	
	private static TenantManagerUsageListing convertManagerUsagesToExternal(List<ManagerHistory> usages,Locale locale) throws SQLException {
		List<TenantManagerUsageElement> returnUsages = new ArrayList<TenantManagerUsageElement>(usages.size());
		for( ManagerHistory usage : usages ) {
			returnUsages.add(convertManagerUsageToExternal(usage,locale));
		}
		return new TenantManagerUsageListing(returnUsages);
	}

	/**
	 * Copies the row's activity window and counters; the only derived value is the tenant name.
	 */
	private static TenantManagerUsageElement convertManagerUsageToExternal(ManagerHistory usage,Locale locale) throws SQLException {
		TenantManagerUsageElement returnValue = new TenantManagerUsageElement();
		returnValue.setTenantID(usage.getTenantID());
		returnValue.setTenantName(lookupTenantName(usage.getTenantID(),locale));
		returnValue.setEndDate(usage.getEndDate());
		returnValue.setManagerNodeID(usage.getManagerNodeID());
		returnValue.setNewestActivityDate(usage.getNewestActivityDate());
		returnValue.setOldestActivityDate(usage.getOldestActivityDate());
		returnValue.setStartDate(usage.getStartDate());
		returnValue.setTotalJobCount(usage.getTotalJobCount());
		returnValue.setTotalSystemEventCount(usage.getTotalSystemEventCount());
		return returnValue;
	}

	/**
	 * @see com.pelsavio.ds.platform.rest.api.IMonitoringAPI#listHostProtection(java.lang.String, java.lang.Integer, java.util.Date, java.util.Date, java.lang.String)
	 */
	@Override
	public TenantHostProtectionListing listHostProtection(String tenantName, Integer tID, Date from, Date to, String sID) throws Exception {
		UserContext context = AuthenticateHelper.getUserContext(sID,AllowType.ANY,true);

		try {
			// The public protection endpoint is served by listHostUsage, which is why the log
			// message names that method.
			return listHostUsage(tenantName,tID, from, to, context);
		} catch (Exception e) {
			log.error("Error in listHostUsage API", e);
			throw e;
		}
	}
	/**
	 * Unlike the other queries, the lookup runs only when a name is given, and the tenantID
	 * parameter itself is overwritten with the result.
	 */
	public TenantHostProtectionListing listHostUsage(String tenantName, Integer tenantID,Date fromDate, Date toDate, UserContext context) throws T0OnlyException, SQLException, NotFoundException{
		if( !context.isT0() ) {
			throw new T0OnlyException(context);
		}
		T0Connection t0Connection = null;
		long now = System.currentTimeMillis();
		if( fromDate==null ) {
			fromDate = new Date(now-MILLIS_PER_HOUR);			
		}
		try {			
			t0Connection = context.beginT0Connection();
			if (tenantID == null && tenantName != null) {
				tenantID = lookupTenantID(tenantName, t0Connection);		
			}
			Criteria criteria = new Criteria();
			setCriteriaMax(criteria,context);
			if( tenantID!=null ) {
				criteria.where(TenantHostUsage.TENANTID, tenantID);
			}
			// The peer builds the date condition for records whose protection period overlaps the
			// window; toDate is passed through even when null.
			Where dateWhere = TenantHostUsagePeer.getOverlappingRecords(fromDate,toDate);
			criteria.where(Where.Connector.AND,dateWhere);
			List<TenantHostUsage> usages = TenantHostUsagePeer.doSelect(criteria, t0Connection);
			// The connection is passed on because the converter needs it for both the locale and
			// the system settings below.
			return convertHostUsagesToExternal(usages,t0Connection);
		} finally {
			context.close(t0Connection);
		}
	}

	/**
	 * Row conversion happens first; the settings are then read on the same still-open session.
	 */
	private static TenantHostProtectionListing convertHostUsagesToExternal(List<TenantHostUsage> usages,T0Session t0Session) throws SQLException {
		List<TenantHostProtectionElement> returnUsages = new ArrayList<TenantHostProtectionElement>(usages.size());
		for( TenantHostUsage usage : usages ) {
			returnUsages.add(convertHostUsageToExternal(usage,t0Session.getLocale()));
		}
		//
		// Set host identifier type for all elements
		//
		TenantHostProtectionListing listing = new TenantHostProtectionListing();
		listing.setProtectionElements(returnUsages);
		// The three identifier-type settings are loaded once per listing and describe what hostID1
		// to hostID3 mean on every element in it.
		listing.setHostID1Type(Settings.loadSystemSettingAsString(SystemSettingEditable.tenantHostUsageID1, t0Session));
		listing.setHostID2Type(Settings.loadSystemSettingAsString(SystemSettingEditable.tenantHostUsageID2, t0Session));
		listing.setHostID3Type(Settings.loadSystemSettingAsString(SystemSettingEditable.tenantHostUsageID3, t0Session));
		return listing;
	}
	/**
	 * Copies the raw protection start and stop dates unclipped; clipping to the window happens
	 * only in the aggregate path.
	 */
	private static TenantHostProtectionElement convertHostUsageToExternal(TenantHostUsage usage,Locale locale) throws SQLException {
		TenantHostProtectionElement returnValue = new TenantHostProtectionElement();
		returnValue.setHostID(usage.getHostID());
		returnValue.setInstanceType(usage.getInstanceType());
		returnValue.setOperatingSystem(usage.getOperatingSystem());
		returnValue.setHostID1(usage.getHostID1());
		returnValue.setHostID2(usage.getHostID2());
		returnValue.setHostID3(usage.getHostID3());
		returnValue.setProtectionStartDate(usage.getProtectionStartDate());
		returnValue.setProtectionStopDate(usage.getProtectionStopDate());
		returnValue.setTenantID(usage.getTenantID());
		returnValue.setTenantName(lookupTenantName(usage.getTenantID(),locale));
		returnValue.setModuleUsageList(convertModuleUsageToExternal(usage));
		return returnValue;
	}
	/**
	 * Walks every registered usage extension and adds an element only when this host record has
	 * that extension, so the list can be empty and has at most one entry per registered extension.
	 */
	private static List<TenantModuleUsageElement> convertModuleUsageToExternal(TenantHostUsage usage) throws SQLException
	{
		List<TenantModuleUsageElement> list = new ArrayList<TenantModuleUsageElement>();
		for (TenantHostUsageExtensionUtil util:TenantHostUsagePeer.usageExtensionList.getAll())
		{
			TenantHostUsageExtension extension = util.getExtension(usage);
			if (extension != null)
			{
				TenantModuleUsageElement element = new TenantModuleUsageElement();
				// The module name is the string form of the extension's module code.
				element.setModuleName(util.getModuleCode().toString());
				element.setModuleEnabled(extension.isModuleEnabled());
				list.add(element);
			}
		}
		return list;
	}

	@Override
	public TenantAggregateHostProtectionListing listAggregateHostProtection(String tenantName, Integer tenantID,Date fromDate, Date toDate, String sID) throws Exception {
		UserContext context = AuthenticateHelper.getUserContext(sID,AllowType.ANY,true);

		try {
			return listAggregateHostUsage(tenantName, tenantID, fromDate, toDate, context);
		} catch (Exception e) {
			log.error("Error in listAggregateHostUsage API", e);
			throw e;
		}		
	}

	/**
	 *  Note: No specified from date, means the last hour. 
	 *        No specified to date, means until now.
	 *        Any machines with no protection stop date, will be assumed to be protected until todate
	 */
	public TenantAggregateHostProtectionListing listAggregateHostUsage(String tenantName, Integer tenantID,Date fromDate, Date toDate, Context context) throws T0OnlyException, SQLException, NotFoundException{
		if( !context.isT0() ) {
			throw new T0OnlyException(context);
		}
		// Decided before the lookup below fills tenantID, so a request by name is never treated as
		// an all-tenants request.
		boolean forAllTenants = (tenantID==null && tenantName == null);
		T0Connection t0Connection = null;
		// A separate short connection serves only the name lookup and is closed before the main
		// queries open their own.
		if( tenantID==null && tenantName!=null ) {
			try {
				t0Connection = context.beginT0Connection();
				tenantID = lookupTenantID(tenantName, t0Connection);
			}finally{
				context.close(t0Connection);				
			}
		}
		long now = System.currentTimeMillis();
		if( fromDate==null ) {
			fromDate = new Date(now-MILLIS_PER_HOUR);
		}
		// When toDate is in the past, "now" is clamped to it so hosts still running are counted
		// only up to toDate; a future toDate leaves "now" at the current time. For example, toDate
		// 10:00 with a current time of 12:00 ends open records at 10:00.
		if( toDate!=null && now>toDate.getTime() ) {
			now = toDate.getTime();
		}
		
		// This Where is built once, gets the tenant filter added, and is reused as the base of
		// every page query below.
		Where hostUsageWhere = TenantHostUsagePeer.getOverlappingRecords(fromDate, toDate);
		Criteria cumulativeUsageCriteria = new Criteria();
		if( tenantID!=null ) {
			hostUsageWhere.and(TenantHostUsage.TENANTID.eq(tenantID));
			// The cumulative query has no date filter, so it returns the tenant's all-time totals
			// regardless of the window.
			cumulativeUsageCriteria.where("TenantID", tenantID);
		} 
		

		List<TenantHostUsage> tenantHostUsages = null;
		List<TenantHostUsageAggregate> tenantCumulativeUsages = null;
		Map<Integer, TenantAggregateHostProtectionElement> aggregateMap = new HashMap<Integer, TenantAggregateHostProtectionElement>();
		
		try {	        
			t0Connection = context.beginT0Connection();
			//
			// Retrieve the cumulative usage for all tenants, or only those specified
			//
			tenantCumulativeUsages = TenantHostUsageAggregatePeer.doSelect(cumulativeUsageCriteria, t0Connection);
			// Keyset paging: each page reads at most 5000 records with IDs above the last one
			// seen, so memory stays bounded for large tables.
			final int maxRows = 5000;
			Long maxTenantHostUsageId = null;
			do {
				Criteria hostUsageCriteria = new Criteria(hostUsageWhere);
				if( maxTenantHostUsageId!=null  ) {
					hostUsageCriteria.and(TenantHostUsage.TENANTHOSTUSAGEID.where(Where.Operator.GREATER_THAN, maxTenantHostUsageId));
				}
				// Ordering by record ID is what lets the last row of a page serve as the cursor
				// for the next page.
				hostUsageCriteria.setOrderBy(new OrderBy(TenantHostUsage.TENANTHOSTUSAGEID, true));
				// One extra row is requested; if it arrives it is dropped here and fetched again
				// as the first row of the next page.
				hostUsageCriteria.setMaxRows(maxRows+1);				
				tenantHostUsages = TenantHostUsagePeer.doSelect(hostUsageCriteria, t0Connection);
				if( tenantHostUsages.size()>maxRows ) {
					tenantHostUsages = tenantHostUsages.subList(0, maxRows);
					if( tenantHostUsages==null ) {
						tenantHostUsages = new ArrayList<TenantHostUsage>();
					}
				} 
				// Each page is folded into the map right away, so records from earlier pages need
				// not be kept.
				updateAggregateUsageMap(aggregateMap,tenantHostUsages, fromDate.getTime(), now,context.getLocale());
				if( tenantHostUsages.size()>0 ) {
					// An empty page leaves the cursor unchanged, but an empty page also ends the
					// loop.
					maxTenantHostUsageId = tenantHostUsages.get(tenantHostUsages.size()-1).getTenantHostUsageID();
				}
			} while( tenantHostUsages.size()>=maxRows );
		}finally{
			context.close(t0Connection);				
		}
		// Merging runs after the connection is closed; it reads tenant information through Tenants
		// rather than this connection.
		return createAggregateUsage(aggregateMap, tenantCumulativeUsages, forAllTenants, context.getLocale());
	}

	/**
	 * Update the in-memory aggregate tenant usage map
	 * @param aggregateMap
	 * @param tenantHostUsages
	 */
	public static void updateAggregateUsageMap(Map<Integer, TenantAggregateHostProtectionElement> aggregateMap,List<TenantHostUsage> tenantHostUsages, long fromDate, long to,Locale locale) throws SQLException{
		long protectionStartTime = 0;
		long protectionEndTime = 0;
		long protectionTime =0;

		TenantAggregateHostProtectionElement aggregate = null;
		// Each record's clipped duration is added to its tenant's running total; tenants appear in
		// the map the first time they are seen.
		for( TenantHostUsage hostUsage : tenantHostUsages) {
			aggregate = aggregateMap.get(hostUsage.getTenantID());
			if( aggregate==null ) {
				aggregate = createHostUsageElement(hostUsage.getTenantID(),locale);
				aggregateMap.put(aggregate.getTenantID(), aggregate);
			}
			// The interval is clipped on both sides to the window [fromDate, to]; a missing stop
			// date means the host is still protected at the window end.
			protectionStartTime = Math.max(fromDate, hostUsage.getProtectionStartDate().getTime());
			if( hostUsage.getProtectionStopDate() ==null ) {
				//
				// Host not shutdown, use to date
				//
				protectionEndTime = to;
			} else {
				protectionEndTime = Math.min(to, hostUsage.getProtectionStopDate().getTime());
			}
			// Example: window 10:00 to 11:00, record 9:30 to 10:20:00.5, gives 1,200,500 ms, which
			// roundTime turns into 1201 seconds.
			protectionTime = (protectionEndTime-protectionStartTime);
			if( log.isDebugEnabled() ) {
				log.debug("Reporting "+protectionTime+" ms for record start="+hostUsage.getProtectionStartDate()+", stop="+hostUsage.getProtectionStopDate());
			}
			// Every record adds at least one second, since roundTime returns 1 for zero or
			// negative durations.
			aggregate.setAggregateProtection(aggregate.getAggregateProtection()+roundTime(protectionTime,RoundingMethod.SECOND));
		}
	}
	
	public static TenantAggregateHostProtectionListing createAggregateUsage(Map<Integer, TenantAggregateHostProtectionElement> aggregateMap,List<TenantHostUsageAggregate> tenantCumulativeUsages,boolean forAllTenants,Locale locale) throws SQLException{
		TenantAggregateHostProtectionElement aggregate = null;
		// Cumulative rows are merged into the same map, creating elements for tenants with no host
		// records in the window.
		for( TenantHostUsageAggregate cumulativeUsage : tenantCumulativeUsages) {
			aggregate = aggregateMap.get(cumulativeUsage.getTenantID());
			if( aggregate==null ) {
				aggregate = createHostUsageElement(cumulativeUsage.getTenantID(),locale);
				aggregateMap.put(aggregate.getTenantID(), aggregate);
			}
			// Open and closed totals are summed and set, not added, so a second cumulative row for
			// the same tenant would replace the first.
			aggregate.setCumulativeSeconds((cumulativeUsage.getProtectionSecondsClosed()+cumulativeUsage.getProtectionSecondsOpen()));
			aggregate.setCumulativeHours((cumulativeUsage.getProtectionHoursClosed()+cumulativeUsage.getProtectionHoursOpen()));
		}
		//
		// For requests for all tenants, fill in tenants with no usage
		//
		if (forAllTenants)
		{
			// Only for all-tenant requests, every database-ready tenant gets an element even with
			// no usage at all, so the listing covers every such tenant.
			for (TenantInfo tenantInfo : Tenants.getAllTenantInfoDatabaseReady() )
			{
				aggregate = aggregateMap.get(tenantInfo.getID());
				if (aggregate == null) {
					aggregate = createHostUsageElement(tenantInfo.getID(),locale);					
					aggregateMap.put(aggregate.getTenantID(), aggregate);
				}
			}
		}
		// The listing's order follows HashMap iteration and is not sorted by tenant.
		return new TenantAggregateHostProtectionListing(new ArrayList<TenantAggregateHostProtectionElement>(aggregateMap.values()));
	}
	
	/**
	 * Only the ID and resolved name are set; protection and cumulative values start at whatever
	 * the element defaults to.
	 */
	private static TenantAggregateHostProtectionElement createHostUsageElement(Integer tenantId,Locale locale) throws SQLException{
		TenantAggregateHostProtectionElement aggregate;
		aggregate = new TenantAggregateHostProtectionElement();
		aggregate.setTenantID(tenantId);
		aggregate.setTenantName(lookupTenantName(tenantId,locale));
		return aggregate;
	}

	/**
	 * Rounds a positive duration up to whole units by ceiling division: 1 ms and 1000 ms give 1
	 * second, 1001 ms gives 2; with HOUR, 3,600,001 ms gives 2 hours.
	 */
	private static long roundTime(long protectionTime,RoundingMethod roundBy) {
		// Zero or negative durations, such as a stop before the window start, still count as one
		// unit.
		if( protectionTime<=0 ) {
			return 1;
		}
		switch( roundBy ) {
		case SECOND:
			return ((protectionTime-1)/1000)+1;
		case HOUR:
			return ((protectionTime-1)/3600000)+1;
		}
		return protectionTime;
	}
	
	/**
	 * @see com.pelsavio.ds.platform.rest.api.IMonitoringAPI#listJvmUsage(Integer, java.util.Date,java.util.Date, java.lang.String)	
	 */
	@Override
	public JVMUsageListing listJvmUsage(Integer managerNodeID,Date fromDate, Date toDate, String sID) throws Exception {
		UserContext context = AuthenticateHelper.getUserContext(sID,AllowType.ANY,true);

		try {
			return listJvmUsage(managerNodeID, fromDate, toDate, context);
		} catch (Exception e) {
			log.error("Error in listJvmUsage API", e);
			throw e;
		}		
	}
	
	/**
	 * JVM statistics are not tenant-scoped, so the only filters are the optional manager node and
	 * the time range.
	 */
	public JVMUsageListing listJvmUsage(Integer managerNodeID,Date fromDate, Date toDate, UserContext context) throws Exception  {
		if( !context.isT0() ) {
			throw new T0OnlyException(context);
		}
		
		long now = System.currentTimeMillis();
		if( fromDate==null ) {
			fromDate = new Date(now-MILLIS_PER_HOUR);			
		}
		
		T0Connection t0Connection = null;
		try {			
			t0Connection = context.beginT0Connection();
			Criteria criteria = new Criteria();
			setCriteriaMax(criteria,context);
			if( managerNodeID!=null ) {
				criteria.where("ManagerNodeID", managerNodeID);
			}
			// Half-open range fromDate <= Time < toDate, matching the database usage query.
			criteria.where(Where.Connector.AND, new Where("Time", Where.Operator.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, fromDate));
			if( toDate!=null ) {
				criteria.where(Where.Connector.AND, new Where("Time", Where.Operator.LESS_THAN, Types.TIMESTAMP, toDate));
			}
			List<JVMStats> usages = JVMStatsPeer.doSelect(criteria, t0Connection);
			// No locale is needed because JVM rows carry no tenant name to resolve.
			return convertJvmUsagesToExternal(usages);
		} finally {
			context.close(t0Connection);
		}
	}
	
	/**
	 * @param usages List of JVM Usage
	 * @return A list of External JVM Usage 
	 */
	private static JVMUsageListing convertJvmUsagesToExternal(List<JVMStats> usages) {
		List<JVMUsageElement> returnUsages = new ArrayList<JVMUsageElement>(usages.size());
		for( JVMStats usage : usages ) {
			returnUsages.add(convertJvmUsageToExternal(usage));
		}
		return new JVMUsageListing(returnUsages);
	}
	
	private static JVMUsageElement convertJvmUsageToExternal(JVMStats usage) {
		JVMUsageElement returnValue = new JVMUsageElement();
		returnValue.setCpuUsage(usage.getCPUUsage());
		returnValue.setDaemonThreads(usage.getDaemonThreads());
		returnValue.setGcCount(usage.getGCCount());
		returnValue.setGcTime(usage.getGCTime());
		returnValue.setHeapSize(usage.getHeapSize());
		returnValue.setHeapUsed(usage.getHeapUsed());
		returnValue.setLiveThreads(usage.getLiveThreads());
		// The element's manager node ID is taken from the row's unique node ID field, while the
		// query filter above uses the ManagerNodeID column.
		returnValue.setManagerNodeID(usage.getManagerUniqueNodeID());
		returnValue.setNativeCPUPercent(usage.getSummaryNativeCPUAverageUsage());
		returnValue.setNativeMemoryUsed(usage.getNativeMemoryUsed());
		returnValue.setNativeMemoryUsedPercent(usage.getNativeMemoryPercentUsed());
		returnValue.setNonHeapSize(usage.getNonHeapSize());
		returnValue.setNonHeapUsed(usage.getNonHeapUsed());
		returnValue.setPeakThreads(usage.getPeakThreads());
		returnValue.setThreadsStarted(usage.getThreadsStarted());
		returnValue.setTime(usage.getTime());
		returnValue.setUptime(usage.getUptime());
		return returnValue;
	}

	
}
