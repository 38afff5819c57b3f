package com.pelsavio.ds.dstelemetry;

import com.pelsavio.ds.dstelemetry.exception.DSTelemetryException;
import com.pelsavio.ds.dstelemetry.logger.DSTelemetryLogger;
import com.pelsavio.ds.dstelemetry.prism.DSPrismConfiguration;
import com.pelsavio.ds.dstelemetry.prism.DSTelemetryPrism;
import com.pelsavio.ds.prism.model.Product;
import com.pelsavio.ds.prism.model.Source;

import org.apache.commons.logging.LogFactory;

/*
 * DSTelemetry Java SDK public API. It provides a singleton instance of IDSTelemetry interface
 * with different modes of operations:
 * - Publish telemetry data to commons logging
 * - Publish telemetry data to Prism streaming service
 * 
 */

public class DSTelemetry {

	/**
	 * The holder creates the default DSTelemetryPrism on first use, so getInstance never returns
	 * an unset field. INSTANCE is not final because the build methods replace it.
	 */
	private static class DSTelemetryInstanceHolder {
		private static IDSTelemetry INSTANCE = new DSTelemetryPrism();
	}

	/**
	 * Get the DSTelemetry singleton instance.  If {@link #buildDSTelemetryLogger} or {@link #buildDSTelemetryPrism} 
	 * are not called, then this instance is an uninitialized DSTelemetryPrism.  Caution, care should be taken
	 * not to overwrite existing configured instance.<br><br>
	 * 
	 * 
	 * @return IDSTelemetry instance
	 */
	public static IDSTelemetry getInstance() {
		// The field starts non-null and every assignment in this class stores a new object, so
		// this guard is not expected to fire.
		if (DSTelemetryInstanceHolder.INSTANCE == null) {
			throw new IllegalStateException("Null instance. This path should be unreachable");
		}

		return DSTelemetryInstanceHolder.INSTANCE;
	}

	/**
	 * Use this method to configure the DSTelemetry singleton instance to log to commons logging with "DSTelemetry"
	 * top level category, please refer to log4j or commonsLoggin property file on setting up the outputs for this Logger.
	 */
	public static void buildDSTelemetryLogger() {
		// This unconditionally replaces the current instance, including a configured
		// DSTelemetryPrism. References obtained earlier from getInstance keep pointing at the old
		// object.
		DSTelemetryInstanceHolder.INSTANCE = new DSTelemetryLogger(LogFactory.getLog("DSTelemetry"));
	}

	/**
	 * Use this method to configure the DSTelemetry singleton instance to use Prism to send data,
	 * this version of the method is to build the Prism instance with default configuration for
	 * DSTelemetry.  Please refer to {@link #buildDSTelemetryPrism(Product, DSTelemetryConfiguration, DSPrismConfiguration)}
	 * for custom configuration.
	 * 
	 * <br><br>
	 * Please note that Prism has additional configuration requirement, please refer to Prism official doc to see
	 * how to add that configuration data.
	 * 
	 * @param product
	 *            Product instance describing this software and which version of it is running.
	 * 
	 * @param dsPrismConfiguration
	 *            DSPrismConfiguration instance to configure Prism
	 * 
	 * @throws DSTelemetryException
	 *             if arguments are invalid
	 */
	public static void buildDSTelemetryPrism(Product product, DSPrismConfiguration dsPrismConfiguration)
			throws DSTelemetryException {

		// Cannot create another instance of DSTELEMETRYPRISM, if it already exists
		if (DSTelemetryInstanceHolder.INSTANCE == null
				|| !(DSTelemetryInstanceHolder.INSTANCE instanceof DSTelemetryPrism)) {
			// An existing DSTelemetryPrism is re-initialized in place rather than replaced, so
			// references handed out earlier stay current. Any other implementation, such as a
			// logger, is discarded here.
			DSTelemetryInstanceHolder.INSTANCE = new DSTelemetryPrism();
		}
		((DSTelemetryPrism) (DSTelemetryInstanceHolder.INSTANCE)).initialize(product, dsPrismConfiguration);

	}

	/**
	 * Use this method to configure the DSTelemetry singleton instance to use Prism to send data,
	 * this version of the method is to build the Prism instance with custom configuration for
	 * DSTelemetry and a default source.
	 * 
	 * <br><br>
	 * Please note that Prism has additional configuration requirement, please refer to Prism official doc to see
	 * how to add that configuration data.
	 * 
	 * @param product
	 *            Product instance describing this software and which version of it is running.
	 * 
	 * @param dsTelemetryConfiguration
	 *            DSTelemetryConfiguration instance to configure DSTelemetry
	 *            
	 * @param dsPrismConfiguration
	 *            DSPrismConfiguration instance to configure Prism
	 * 
	 * @throws DSTelemetryException
	 *             if arguments are invalid
	 */
	public static void buildDSTelemetryPrism(Product product, DSTelemetryConfiguration dsTelemetryConfiguration,
			DSPrismConfiguration dsPrismConfiguration) throws DSTelemetryException {

		// Cannot create another instance of DSTelemetryPrism, if it already exists
		if (DSTelemetryInstanceHolder.INSTANCE == null
				|| !(DSTelemetryInstanceHolder.INSTANCE instanceof DSTelemetryPrism)) {
			// This follows the same rule as the two-argument overload: a new object is created
			// only when the current one is not a DSTelemetryPrism.
			DSTelemetryInstanceHolder.INSTANCE = new DSTelemetryPrism();
		}
		((DSTelemetryPrism) (DSTelemetryInstanceHolder.INSTANCE)).initialize(product, dsTelemetryConfiguration,
				dsPrismConfiguration);
	}

	/**
	 * Use this method to configure the DSTelemetry singleton instance to use Prism to send data,
	 * this version of the method is to build the Prism instance with custom configuration for
	 * DSTelemetry and a custom source.
	 * 
	 * <br><br>
	 * Please note that Prism has additional configuration requirement, please refer to Prism official doc to see
	 * how to add that configuration data.
	 * 
	 * @param product
	 *            Product instance describing this software and which version of it is running.
	 *            
	 * @param source
	 *            Source instance
	 * 
	 * @param dsTelemetryConfiguration
	 *            DSTelemetryConfiguration instance to configure DSTelemetry
	 *            
	 * @param dsPrismConfiguration
	 *            DSPrismConfiguration instance to configure Prism
	 * 
	 * @throws DSTelemetryException
	 *             if arguments are invalid
	 */

	public static void buildDSTelemetryPrism(Product product, Source source,
			DSTelemetryConfiguration dsTelemetryConfiguration, DSPrismConfiguration dsPrismConfiguration)
			throws DSTelemetryException {

		// Cannot create another instance of DSTELEMETRYPRISM, if it already exists
		if (DSTelemetryInstanceHolder.INSTANCE == null
				|| !(DSTelemetryInstanceHolder.INSTANCE instanceof DSTelemetryPrism)) {
			// This follows the same rule as the other overloads: an existing DSTelemetryPrism is
			// reused and re-initialized.
			DSTelemetryInstanceHolder.INSTANCE = new DSTelemetryPrism();
		}
		((DSTelemetryPrism) (DSTelemetryInstanceHolder.INSTANCE)).initialize(product, source, dsTelemetryConfiguration,
				dsPrismConfiguration);
	}

}
