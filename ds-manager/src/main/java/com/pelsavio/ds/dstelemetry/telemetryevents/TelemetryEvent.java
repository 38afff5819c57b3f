/*
 * Defines the base telemetry event: a date, name, tenant id and category, with a self-typed
 * Builder that subclasses extend for their own values. build() stamps the current time into the
 * builder, constructs an event and validates it. Subclass builders call it first, so these checks
 * and the date apply to them too. toString renders an event or a builder as pretty-printed JSON
 * with Gson.
 */
package com.pelsavio.ds.dstelemetry.telemetryevents;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;

import java.util.Date;
import java.util.regex.Pattern;

public class TelemetryEvent {
	private final Date    date;
	private final String  name;
	private final String  tenantGuid;
	private final String  category;


	protected TelemetryEvent(Builder<?> builder) {
		this.date = builder.date;
		this.name = builder.name;
		this.tenantGuid = builder.tenantGuid;
		// Any category object is stored as its toString() text, so validation works on that
		// string; a null category stays null and then fails validate().
		this.category = builder.category == null ? null : builder.category.toString();
	}

	/**
	 * T is the concrete builder type, so inherited with-methods return it and chained calls keep
	 * subclass setters available.
	 */
	public static abstract class Builder<T extends Builder<T>> {
		protected Date      date;
		protected String    name;
		protected String    tenantGuid;
		protected Object    category;

		public abstract T getThis();

		public T withName( String name ){
			this.name = name;
			return getThis();
		}

		/**
		 * Null or empty ids are ignored and leave any tenant set earlier, so tenantGuid may stay
		 * null; validate() never checks it.
		 */
		public T withTenantGuid( String dsTenantGuid ){
			if( dsTenantGuid != null && !dsTenantGuid.isEmpty() ) {
				this.tenantGuid = dsTenantGuid;
			}
			return getThis();
		}

		public T withCategory( Object category ){
			this.category = category;
			return getThis();
		}

		public TelemetryEvent build() throws ValidationException {
			// The date is taken here, not in a setter, so it marks the moment of building;
			// subclass builds read it after calling this method.
			date = new Date();
			TelemetryEvent event = new TelemetryEvent(this);
			event.validate();
			return event;
		}

		@Override
		public String toString(){
			Gson gson = new GsonBuilder()
					.setPrettyPrinting()
					.create();
			return gson.toJson(this);
		}
	}

	public Date getDate(){
		return date;
	}

	public String getName(){
		return name;
	}

	public String getTenantGuid(){
		return tenantGuid;
	}

	public String getCategory(){
		return category;
	}

	/**
	 * Checks run in order: the date, then a non-empty name and category, then a category made only
	 * of word characters (letters, digits, underscore), then a category of at most 100 characters.
	 * For example "batch_stats" passes, "batch-stats" fails on the pattern, and a 101-character
	 * word fails on length.
	 */
	public void validate() throws ValidationException {
		if( date == null ){
			throw new ValidationException( "TelemetryEvent must have a vaild date");
		}
		if( name == null || name.isEmpty()){
			throw new ValidationException( "TelemetryEvent must have a valid name");
		}
		if( category == null || category.isEmpty()){
			throw new ValidationException( "TelemetryEvent must have a valid category");
		}
		if (!Pattern.matches("\\w+", category)) {
			throw new ValidationException( "TelemetryEvent category must contain only alphanumeric or underscore characters");
		}
		if (category.length() > 100) {
			throw new ValidationException( "TelemetryEvent category must be 100 characters or less");
		}

		return;
	}

	@Override
	public String toString(){
		Gson gson = new GsonBuilder()
				.setPrettyPrinting()
				.serializeSpecialFloatingPointValues()
				.create();
		return gson.toJson(this);
	}
}
