/*
 * Supplies the database operations that keep bridge rows in step; these rows link payload filter
 * IDs to security profiles, interface types, hosts and host interfaces. Two resolvers implement
 * the delete, list and create hooks of the DependencyUtilities base classes. One works at
 * security-profile and interface-type level, and the other at host and host-interface level.
 * DPIDependencyProvider wires both resolvers into its base class and loads the payload filter rows
 * that serve as dependent objects. Child rows are reached through subselects on their parent
 * tables instead of through a direct profile or host column.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.db.IDependency;
import com.dranotix.manager.core.util.DependencyUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2Peer;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.HostPayloadFilter2Peer;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class NetworkDependencyUtilities {

	static class DPIDependencyResolverInterfaceType extends DependencyUtilities.DependencyResolverInterfaceType {
		/**
		 * Removes the profile-level bridge rows of the given profile whose payload filter ID is in
		 * ids. Rows in the interface-type table are not touched here.
		 */
		public void doDelete(Integer securityProfileID, Object[] ids, TNSession con) throws SQLException {
			Where secProfID = new Where("SecurityProfileID", securityProfileID);
			Where objectID = new Where("PayloadFilter2ID", Where.IN, Types.INTEGER, ids);
			SecurityProfilePayloadFilter2Peer.doDelete(new Where(secProfID, Where.AND, objectID), con);
		}

		/**
		 * Deletes rows for one interface type, but only those under bridges of this profile that
		 * have AllInterfaceTypes false and a filter ID in ids. For example, ids {7} with
		 * interfaceTypeID 3 removes the type-3 rows of the profile's bridges for filter 7. A
		 * bridge for filter 7 that applies to all interface types keeps its rows.
		 */
		public void doDelete(Integer securityProfileID, Object[] ids, Integer interfaceTypeID, TNSession con)
				throws SQLException {
			Where whereInterfaceTypeID = new Where("InterfaceTypeID", interfaceTypeID);
			Where secProfID = new Where("SecurityProfileID", securityProfileID);
			Where notAllIntefaces = new Where("AllInterfaceTypes", false);
			Where objectID = new Where("PayloadFilter2ID", Where.IN, Types.INTEGER, ids);
			Where bridges = new Where(secProfID, Where.AND,
					new Where(notAllIntefaces, Where.AND, objectID));

			// The subselect over securityprofilepayloadfilter2s returns the matching bridge IDs,
			// so interface-type rows are matched by their parent bridge ID rather than by profile.
			Where whereBridgeIDs = new Where(
					SecurityProfilePayloadFilter2InterfaceType.SECURITYPROFILEPAYLOADFILTER2ID,
					Where.IN,
					Select.SelectHelper.create("securityprofilepayloadfilter2s",
							SecurityProfilePayloadFilter2.SECURITYPROFILEPAYLOADFILTER2ID, bridges));

			SecurityProfilePayloadFilter2InterfaceTypePeer.doDelete(
					new Where(whereInterfaceTypeID, Where.AND, whereBridgeIDs), con);
		}

		/**
		 * Lists every profile-level bridge row of the profile, with no restriction on payload
		 * filter ID.
		 */
		public List<SecurityProfilePayloadFilter2> getCurrentBridges(Integer securityProfileID,
				TNSession con) throws SQLException {
			return SecurityProfilePayloadFilter2Peer.doSelect(new Criteria().where(
					"SecurityProfileID", securityProfileID), con);
		}

		/**
		 * Returns a new, empty bridge object for the base class to fill in.
		 */
		@Override
		public SecurityProfilePayloadFilter2 getNewBridge() {
			return new SecurityProfilePayloadFilter2();
		}

		/**
		 * Selects the interface-type rows whose parent bridge belongs to the profile. It uses the
		 * same kind of subselect as the delete, but without the AllInterfaceTypes or ID
		 * conditions.
		 */
		public List<SecurityProfilePayloadFilter2InterfaceType> getCurrentInterfaceTypeBridges(
				Integer securityProfileID, TNSession con) throws SQLException {
			return SecurityProfilePayloadFilter2InterfaceTypePeer
					.doSelect(
							new Criteria().where(
									SecurityProfilePayloadFilter2InterfaceType.SECURITYPROFILEPAYLOADFILTER2ID,
									Where.IN,
									Select.SelectHelper.create(
											"securityprofilepayloadfilter2s",
											SecurityProfilePayloadFilter2.SECURITYPROFILEPAYLOADFILTER2ID,
											new Where("SecurityProfileID", securityProfileID))),
							con);
		}

		@Override
		public SecurityProfilePayloadFilter2InterfaceType getNewInterfaceTypeBridge() {
			return new SecurityProfilePayloadFilter2InterfaceType();
		}

	}

	static class DPIDependencyResolverHostInterface extends DependencyUtilities.DependencyResolverHostInterface {

		/**
		 * Deletes the host-level rows first. It then deletes the host-interface rows for the same
		 * filter IDs on any interface of the host, which are found by a subselect on
		 * hostinterfaces by HostID.
		 */
		public void doDelete(Integer hostID, Object[] ids, TNSession con) throws SQLException {
			Where secProfID = new Where("HostID", hostID);
			Where objectID = new Where("PayloadFilter2ID", Where.IN, Types.INTEGER, ids);
			HostPayloadFilter2Peer.doDelete(new Where(secProfID, Where.AND, objectID), con);
			Where hostInterfaceID = new Where("HostInterfaceID", Where.IN, Select.SelectHelper.create(
					"hostinterfaces", "HostInterfaceID", new Where("HostID", hostID)));
			Where hostInterfaceObjectID = new Where("PayloadFilter2ID", Where.IN, Types.INTEGER, ids);
			HostInterfacePayloadFilter2Peer.doDelete(new Where(hostInterfaceID, Where.AND, hostInterfaceObjectID), con);
		}

		public List<HostPayloadFilter2> getCurrentBridges(Integer hostID, TNSession con) throws SQLException {
			return HostPayloadFilter2Peer.doSelect(new Criteria().where("HostID",
					hostID), con);
		}

		@Override
		public HostPayloadFilter2 getNewBridge() {
			return new HostPayloadFilter2();
		}

		/**
		 * Lists every host-interface bridge row for interfaces that belong to the host, across all
		 * payload filters.
		 */
		public List<HostInterfacePayloadFilter2> getCurrentHostInterfaceBridges(Integer hostID, TNSession con)
				throws SQLException {
			Criteria crit = new Criteria().where("HostInterfaceID", Where.IN, Select.SelectHelper.create(
					"hostinterfaces", "HostInterfaceID", new Where("HostID", hostID)));
			return HostInterfacePayloadFilter2Peer.doSelect(crit, con);
		}

		@Override
		public HostInterfacePayloadFilter2 getNewHostInterfaceBridge() {
			return new HostInterfacePayloadFilter2();
		}

	}

	public static class DPIDependencyProvider extends DependencyUtilities.DependencyProvider {

		/**
		 * Passes the host-interface resolver first and the interface-type resolver second.
		 */
		public DPIDependencyProvider() {
			super(new DPIDependencyResolverHostInterface(), new DPIDependencyResolverInterfaceType());
		}

		/**
		 * Loads every PayloadFilter2 row and requests only the six listed properties. A caller
		 * that needs other fields must add them here.
		 */
		public List<? extends IDependency> getDependentObjects(TNSession con) throws SQLException {
			Criteria criteria = new Criteria();
			criteria.addPropertyToPopulate("TBUID");
			criteria.addPropertyToPopulate("PayloadFilter2ID");
			criteria.addPropertyToPopulate("RequiresTBUIDs");
			criteria.addPropertyToPopulate("Identifier");
			criteria.addPropertyToPopulate("Name");
			criteria.addPropertyToPopulate("Flags");

			return PayloadFilter2Peer.doSelect(criteria, con);
		}

	}

}
