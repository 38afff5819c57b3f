package com.dranotix.manager.webclient.screens.widgets;

import java.util.Date;

/**
 * Helper object that takes in samples over an array of times.  Samples
 * will be assigned to the specific time range it fits in.  A management
 * granularity of hours is assumed.  Time ranges are allocated in hour
 * quantities.
 * 
 * If start date is not earlier than the end date,  no samples will
 * ever be generated.
 */
public class AveragingSampler {

	private final static long MILLIS_PER_HOUR = 60 * 60 * 1000;
	private long startMillis;
	private long endMillis;
	private long[] sampleBuckets;
	private int[] samplesPerBucket;
	private long total;
	private int totalSamples;
	private long millisPerBucket;

	public static enum InterpolationMode { NONE, ALL, AFTER_FIRST_SAMPLE }

	/**
	 * Creates a sampler that will sample between the specified dates.  This
	 * sampler will sample by the hour.
	 * 
	 * @param start Date start date
	 * @param end Date end date
	 */
	public AveragingSampler(Date start, Date end) {
		this(start, end, 1);
	}
	/**
	 * Creates a sampler that will sample between the specified dates.
	 * @param start Date start date
	 * @param end Date end date
	 * @param hoursPerBucket int number of hours per bucket
	 */
	public AveragingSampler(Date start, Date end,
						int hoursPerBucket) {
		this.startMillis = start.getTime();
		this.endMillis = end.getTime();
		// Values below 1 are raised to 1, so the bucket division in addSample never divides by
		// zero.
		if (hoursPerBucket < 1) { hoursPerBucket = 1; }
		// MILLIS_PER_HOUR is long, so the product is computed in long. For example, 6 hours gives
		// 21,600,000 ms.
		millisPerBucket = hoursPerBucket * MILLIS_PER_HOUR;

		// Create buckets.
		int numBuckets;
		if (endMillis <= startMillis) {
			numBuckets = 0;
		} else {
			// Example: 24 hours with hourly buckets gives (86,400,000 - 1) / 3,600,000 = 23, plus
			// 1, so 24 buckets. Adding one more millisecond gives 25.
			long diff = (endMillis - startMillis);
			// the extra "-1" ensures the right # of buckets when the
			// date range is an exact multiple of the millis per bucket
			numBuckets = (int) ((diff - 1) / millisPerBucket) + 1;
		}
		sampleBuckets = new long[numBuckets];
		samplesPerBucket = new int[numBuckets];
	}

	/**
	 * Adds a sample.
	 * 
	 * @param sampleDate Date of sample
	 * @param sampleValue long value
	 */
	public void addSample(Date sampleDate, long sampleValue) {
		addSample(sampleDate.getTime(), sampleValue);
	}

	/**
	 * Adds a sample.
	 * 
	 * @param sampleDateMillis long sample date in milliseconds
	 * @param sampleValue long value
	 */
	public void addSample(long sampleDateMillis, long sampleValue) {
		// Ignore times outside our sample range.
		if ((sampleDateMillis < startMillis) ||
			(sampleDateMillis >= endMillis)) { return;	 }

		// Figure out which bucket to put the sample in.
		long offsetMillis = sampleDateMillis - startMillis;
		// The range check keeps the offset in [0, end - start), so the index is always below the
		// bucket count. For example, 90 minutes in with hourly buckets lands in bucket 1.
		int sampleBucket = (int)(offsetMillis / millisPerBucket);
		
		// Increase sample total.
		sampleBuckets[sampleBucket] += sampleValue;
		total += sampleValue;
		samplesPerBucket[sampleBucket]++;
		totalSamples++;
	}

	/**
	 * Returns an array of per-bucket averaged values without interpolation.
	 * 
	 * @return an array of averaged values.
	 */
	public float[] getValues() {
		return getValues(InterpolationMode.NONE, true, 0);
	}

	/**
	 * Returns an array of per-bucket values, optionally averaged and
	 * interpolated.
	 * 
	 * @param interpolationMode InterpolationMode Mode for interpolating
	 * 		  values between unknown nodes.
	 * @param averageSamples boolean indicate whether values are averaged before returning
	 * @param excludeLastBucketsIfNoSample only exclude this many last values if they
	 *      contain no samples. 0 means no values are removed. 1 means a zero value
	 *      for the last bucket might get removed if it contains zero samples. if
	 *      the last two buckets contain no samples, 2 means those two buckets might
	 *      get removed. etc...
	 * @return an array of per-bucket values.
	 */
	public float[] getValues(InterpolationMode interpolationMode,
							boolean averageSamples,
							int excludeLastBucketsIfNoSample) {
		int valuesSize = sampleBuckets.length;
		
		// check last 'x' buckets for samples if applicable
		while (excludeLastBucketsIfNoSample > 0 &&
				valuesSize > 0 &&
				samplesPerBucket[valuesSize-1] == 0 && 
				(sampleBuckets.length - valuesSize < excludeLastBucketsIfNoSample)   ) {
			valuesSize--;
		}
		
		float[] values = new float[valuesSize];

		for (int i=0; i<values.length; i++) {
			// When averaging, an empty bucket stays 0. Otherwise the raw bucket sum is returned.
			if (averageSamples) {
				if (samplesPerBucket[i] > 0) {
					values[i] = (float)sampleBuckets[i] / samplesPerBucket[i];
				}
			} else {
				values[i] = sampleBuckets[i];
			}
		}

		// Compute averages between the actual averaged values.
		if (interpolationMode != InterpolationMode.NONE) {
			computeInterpolations(interpolationMode, values);
		}

		return values;
	}

	/**
	 * Compute averages between the actual averaged values.
	 * 
	 * @param interpolationMode InterpolationMode averaging mode.
	 * @param values float[] averaged values to average between.
	 */
	private void computeInterpolations(InterpolationMode interpolationMode,
											float[] values) {
		// Compute based on last sample point.
		int minIndex;
		int maxIndex;

		// AFTER_FIRST_SAMPLE leaves leading empty buckets untouched. ALL starts at 1, so
		// values[i-1] always exists.
		if (interpolationMode == InterpolationMode.AFTER_FIRST_SAMPLE) {
			// Don't do anything until first sample is found.
			for (minIndex=0; minIndex<samplesPerBucket.length; minIndex++) {
				if (samplesPerBucket[minIndex] != 0) {
					break;
				}
			}
		} else {
			minIndex = 1;
		}

		// The last bucket never starts a gap. A gap that runs to the end moves toward the last
		// bucket's value, or toward 0 if that bucket was trimmed off.
		for (int i=minIndex; i<sampleBuckets.length-1; i++) {
			if (i >= values.length) { break; }
			if (samplesPerBucket[i] == 0) {
				// Find the next bucket with a sample.
				for (maxIndex = i+1;
					(samplesPerBucket[maxIndex] == 0) &&
					(maxIndex < (sampleBuckets.length - 1)); maxIndex++){
						// Keep going.
					}

				// Any more samples?
				float maxValue;
				if (maxIndex >= values.length) {
					maxValue = 0;
				} else {
					maxValue = values[maxIndex];
				}

				// Interpolate all in-between values.
				for (int j=i; (j<maxIndex) && (j<values.length); j++) {
					// Fills the gap in a straight line from the value just before it to the value
					// at maxIndex. For example, 2, _, _, 8 becomes 2, 4, 6, 8.
					values[j] = interpolate(values[i-1],
											maxValue, (i-1), maxIndex, j);
				}

				// Skip up to next index.
				i = maxIndex;
			}
		}

	}

	/**
	 * This methods computes the value between valueAtMinT and valueAtMaxT
	 * based on the value of "t" at the time minT and maxT were taken.
	 * 
	 * @param valueAtMinT float value at minimum t
	 * @param valueAtMaxT float value at maximum t
	 * @param minT float minimum t
	 * @param maxT float maximum T
	 * @param t float t - linearly interpolate from (minT, maxT) -> (valueAtMinT, valueAtMaxT)
	 * @return float value at specified t
	 */
	private float interpolate(float valueAtMinT, float valueAtMaxT, float minT,
				float maxT, float t) {
		// maxT is always greater than minT here, because maxIndex > i > i-1.
		float tPercent = (t-minT) / (maxT-minT);
		return (valueAtMinT * (1.0f-tPercent)) +
				(valueAtMaxT * tPercent);
	}

	/**
	 * Provides the total value.
	 * 
	 * @return long total value
	 */
	public long getTotal() {
		return total;
	}

	/**
	 * Provides the average of sample values.
	 * 
	 * @return float average sum value
	 */
	public float getAverage() {
		// With no samples this returns 0 instead of NaN.
		if (totalSamples == 0) {
			return 0.0f;
		} else {
			return (float) total / (float) totalSamples;
		}
	}
}
