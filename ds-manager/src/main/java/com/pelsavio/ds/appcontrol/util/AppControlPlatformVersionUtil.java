package com.pelsavio.ds.appcontrol.util;

import com.dranotix.commoncore.util.StringUtilities;

/**
 * Central location for the OS version restrictions for App Control.
 */
public class AppControlPlatformVersionUtil {

	/**
	 * For App Control, all supported windows versions are Windows 2008 R2 and above.
	 */
	public static boolean isNonWindowsOrSupportedWindowsACPlatform(String hostPlatformString) {
		// Windows hosts pass only from 2008 R2 upward. Any other platform string returns true.
		if (StringUtilities.isWindowsHostPlatform(hostPlatformString)) {
			return StringUtilities.isWindows2008R2OrAbove(hostPlatformString);
		}
		return true;
	}

}
