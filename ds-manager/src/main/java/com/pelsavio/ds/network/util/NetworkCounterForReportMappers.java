/*
 * Maps five network counter classes to the fixed SVG icon shown for them in reports. Each nested
 * mapper extends ReportUtilities.CounterForReportMapper and reports the counter class it handles
 * through getForClass. Its getIcon returns one AssetPath under the network plugin namespace, built
 * once per mapper class.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.util.Counter;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.AssetPath;

public class NetworkCounterForReportMappers {
	/**
	 * getIcon ignores its counter argument, so every counter of the mapped class gets the same
	 * icon.
	 */
	public static class CounterPacketFilterMapper extends ReportUtilities.CounterForReportMapper {

		private final static AssetPath ASSET_PATH = new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/firewall.svg");

		/**
		 * The narrowed return type names the one counter class this mapper applies to.
		 */
		public Class<CounterPacketFilter> getForClass() {
			return CounterPacketFilter.class;
		}

		public AssetPath getIcon(Counter counterPersistent) {
			return ASSET_PATH;
		}
	}
	
	/**
	 * Uses the same stateful_configuration icon file as CounterPayloadStaticCodeMapper, though
	 * each mapper builds its own AssetPath instance.
	 */
	public static class CounterPacketErrorMapper extends ReportUtilities.CounterForReportMapper {

		private final static AssetPath ASSET_PATH = new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/stateful_configuration.svg");

		public Class<CounterPacketError> getForClass() {
			return CounterPacketError.class;
		}

		public AssetPath getIcon(Counter counterPersistent) {
			return ASSET_PATH;
		}
	}
	
	public static class CounterPayloadFilter2Mapper extends ReportUtilities.CounterForReportMapper {
		private final static AssetPath ASSET_PATH = new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/dpi.svg");

		public Class<CounterPayloadFilter2> getForClass() {
			return CounterPayloadFilter2.class;
		}

		public AssetPath getIcon(Counter counterPersistent) {
			return ASSET_PATH;
		}
	}
	
	public static class CounterPayloadStaticCodeMapper extends ReportUtilities.CounterForReportMapper {

		private final static AssetPath ASSET_PATH = new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/stateful_configuration.svg");

		public Class<CounterPayloadStaticCode> getForClass() {
			return CounterPayloadStaticCode.class;
		}

		public AssetPath getIcon(Counter counterPersistent) {
			return ASSET_PATH;
		}
	}
	
	public static class CounterApplicationTypeMapper extends ReportUtilities.CounterForReportMapper {

		private final static AssetPath ASSET_PATH = new AssetPath(NetworkPluginConstants.NAMESPACE, "images/icons/application_type.svg");

		public Class<CounterApplicationType> getForClass() {
			return CounterApplicationType.class;
		}

		public AssetPath getIcon(Counter counterPersistent) {
			return ASSET_PATH;
		}
	}
}
