/*
 * Registers objects as MBeans on the platform MBean server and unregisters them. jmxRegister
 * builds a name "domain:[hostname=host (ip),]base+suffix" and, when that name is taken, retries
 * with 2, 3 and so on appended. It returns null on any other registration failure. The unregister
 * methods swallow the usual failures.
 */
package com.dranotix.persistence1;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JmxUtilities {

	protected static final Log log = LogFactory.getLog(JmxUtilities.class);
	
	/**
	 * Returns the name actually registered, or null if the name is malformed or the server rejects
	 * the bean.
	 */
	public static ObjectName jmxRegister(Object obj, String jmxDomain, String jmxNameBase, String jmxNameSuffix, boolean includeHost) {
		ObjectName objectName = null;
		
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		
		// Unique the instance and domain names, if necessary
		int i = 1;
		boolean retry = true;
		while (retry) {
			StringBuilder objNameString = new StringBuilder(jmxDomain).append(':');
			
			try {
				if (includeHost) {
					String name;
					try { 
						InetAddress addr = InetAddress.getLocalHost();
						name = addr.getHostName() + " (" + addr.getHostAddress() + ")";
					}
					catch (Exception e) {
						log.warn("Unable to load INET info.", e);
						name = "unknown";
					} 
					objNameString.append("hostname=").append(name).append(',');
				}
				objNameString.append(jmxNameBase).append(jmxNameSuffix);
				// The first attempt has no number; the second turns "type=Pool" into "type=Pool2".
				if (i != 1) {
					objNameString.append(i);
				}
	
				ObjectName objName = new ObjectName(objNameString.toString());
				mbs.registerMBean(obj, objName);
				objectName = objName;
				retry = false;
			}
			catch (MalformedObjectNameException e) {
				retry = false;
				log.error("Malformed JMX object name: '" + objNameString.toString() + "'");
			}
			catch (InstanceAlreadyExistsException e) {
				// Loops again with the next number until a free name is found or another error
				// stops it.
				i++;
			} 
			catch (MBeanRegistrationException e) {
				// Couldn't register the bean
				retry = false;
			} 
			catch (NotCompliantMBeanException e) {
				// This bean is somehow not compliant
				retry = false;
			} 
		}
		return objectName;
	}

	/**
	 * Builds the name from base and suffix alone, with no domain or host part, and ignores a
	 * malformed result.
	 */
	public static void jmxUnregister(String jmxNameBase, String jmxNameSuffix) {
		try {
			ObjectName oname = new ObjectName(jmxNameBase + jmxNameSuffix);
			jmxUnregister(oname);
		} catch (MalformedObjectNameException e) {
			// ignore
		}
	}

	/**
	 * A name that is not registered is ignored silently.
	 */
	public static void jmxUnregister(ObjectName jmxObjectName) {
		try {
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(jmxObjectName);
		} catch (MBeanRegistrationException | InstanceNotFoundException e) {
			//ignore
		}
	}
}
