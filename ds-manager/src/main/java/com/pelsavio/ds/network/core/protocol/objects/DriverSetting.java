/*
 * Fills a subclass's fields from stored host settings by reflection. For each setting the subclass
 * lists, unless veto skips it, the value is loaded for the given host and security profile. It is
 * then converted according to its data type and unit and passed to a public setter named after the
 * setting suffix.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.Setting;
import com.dranotix.manager.core.db.settings.SettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

import java.lang.reflect.Method;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DriverSetting extends ProtocolObject {
	static final Log log = LogFactory.getLog(PacketFilterSetting.class);
	
	protected abstract IHostSettingInfo getDriverEnabledSetting();
	protected abstract IHostSettingInfo[] getDriverSettings();
	
	public void populateFromSettings(Integer hostID, Integer securityProfileId, TNSession session) throws SQLException {
		Class<? extends DriverSetting> thisClass = getClass();
		for (IHostSettingInfo systemSetting : getDriverSettings()) {
			if (veto(systemSetting)) {
				continue;
			}

			Setting s = Settings.loadHostSettingWithSecurityProfile(systemSetting, hostID, securityProfileId, session);
			String settingName = systemSetting.getSettingSuffix();
			// The suffix "maxCount" gives "setMaxCount". An empty suffix would throw from
			// charAt(0).
			String setMethodName = "set" + Character.toUpperCase(settingName.charAt(0)) + settingName.substring(1);
			try {
				Class<?> argType;
				Object arg;
				if (systemSetting instanceof TNSettingInfo.TNSettingInfoInteger || (systemSetting instanceof TNSettingInfo.TNSettingInfoIntegerSet)) {
					SettingInfo.SettingInfoInteger info = (SettingInfo.SettingInfoInteger)systemSetting;
					int rawValue = s.getValueAsInt();
					// timed units are converted to 100-nanosecond ticks
					switch (info.getUnits()) {
					case 0:
					case 9:
						argType = int.class;
						arg = rawValue;
						break;
					case 1:
						argType = long.class;
						// The long literal widens rawValue before the multiplication, so large
						// values do not overflow int. 10,000,000 ticks of 100 ns make one second,
						// so rawValue 5 becomes 50,000,000.
						arg = rawValue * 10000000L;
						break;
					case 2:
						argType = long.class;
						arg = rawValue * 600000000L;
						break;
					case 3:
						argType = long.class;
						arg = rawValue * 36000000000L;
						break;
					case 8:
						argType = long.class;
						arg = rawValue * 10000L;
						break;
					default:
						// This exception and the data-type one below are not caught in this
						// method. An unsupported setting therefore stops the whole loop and
						// reaches the caller.
						throw new IllegalArgumentException("The unit type of setting " + systemSetting.getKey() + " is not supported.");
						
					} // switch
				} else if (systemSetting instanceof TNSettingInfo.TNSettingInfoBoolean) {
					argType = boolean.class;
					arg = s.getValueAsBoolean();
				} else if (systemSetting instanceof TNSettingInfo.TNSettingInfoCustomSet || systemSetting instanceof TNSettingInfo.TNSettingInfoRestrictedCustomSet) {
					argType = String.class;
					arg = s.getValueAsString();
				} else if (systemSetting instanceof TNSettingInfo.TNSettingInfoString) {
					argType = String.class;
					arg = s.getValueAsString();
				} else {
					throw new IllegalArgumentException("The data type of setting " + systemSetting.getKey() + " is not supported.");
				}

				// getMethod finds only public methods whose parameter type matches exactly. A
				// timed setting therefore needs a setter taking long, not int or Long.
				Method setMethod = thisClass.getMethod(setMethodName, argType);
				try {
					setMethod.invoke(this, arg);
				} catch (Throwable t) {
					// A setter that throws is logged, and the loop moves on to the next setting.
					log.warn("Error invoking method to set value of setting " + settingName, t);
				}
			} catch (NoSuchMethodException e) {
				log.warn("Unable to find an object method for setting " + settingName, e);
			}
		} // for
	}

	/**
	 * Subclasses override this to skip particular settings; the default skips none.
	 */
	protected boolean veto(IHostSettingInfo systemSetting) {
		return false;
	}

}
