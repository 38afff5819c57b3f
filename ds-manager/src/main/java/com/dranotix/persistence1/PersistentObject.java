package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;
import com.pelsavio.ds.utils.exceptions.ImportFormatException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The base class from which all generated business objects inherit.
 * 
 * Class has all the methods that are common to all generated classes.
 * It also has a set of utility methods that operate based on information in the schema.
 *
 * @param <T> the type of IDBSession that can interact with this object. 
 */
public abstract class PersistentObject<T extends IDBSession> extends PersistentReadableObject<T> {

	/**
	 * Both the column name that holds an object's TBUID and the XML tag name that fromXML reads it
	 * from.
	 */
	private static final Log log = LogFactory.getLog(PersistentObject.class);

	public static final String TBUID = "TBUID";

	private boolean objectNew;
	/**
	 * Names of properties set through setProperty while the object is not new, whether or not the
	 * value changed.
	 */
	private HashSet<String> propertiesModified = new HashSet<>();
	/**
	 * Subset of the above whose value actually differed; filled only while
	 * trackReallyModifiedProps is true.
	 */
	private HashSet<String> propertiesReallyModified = new HashSet<>();
	private boolean trackReallyModifiedProps = false;

	public PersistentObject() {}

	/**
	 * Populate the object with default values from the schema and mark it as new. 
	 * 
	 * @param schemaTable
	 */
	public PersistentObject(SchemaTable schemaTable) {
		super(schemaTable);
	}

	/**
	 * Initialize the object from the schema, and mark it as new.
	 */
	@Override
	protected void initialize(SchemaTable schemaTable) {
		super.initialize(schemaTable);
		// New objects record no modifications in setProperty, so the schema defaults filled in
		// here are not counted as changes.
		objectNew = true;
	}

	/**
	 * Takes the value passed in and sets or clears a flag that controls whether
	 * or not actual property modifications will be tracked.
	 *
	 * @param track Whether or not to track modified properties.
	 */
	protected void trackReallyModifiedProperties(boolean track) {

		trackReallyModifiedProps = track;
	}

	/**
	 * Initialize the object from the schema, and mark it as new.
	 */
	public abstract void reinitialize();

	/**
	 * Return the isNew flag, for use in save.
	 * @return true if the object is not persisted in the database yet
	 */
	public boolean isNew() {
		return objectNew;
	}

	public boolean isModified() {
		// True after any setProperty on a non-new object, even if the value was set to what it
		// already was.
		return propertiesModified.size() > 0;
	}

	public boolean isReallyModified() {
		return propertiesReallyModified.size() > 0;
	}

	/**
	 * Set the object as new (not persisted in the database yet).
	 * @param objectNew
	 */
	public void setNew(boolean objectNew) {
		// This method is not to be used by customers or customization code.
		this.objectNew = objectNew;
	}

	public void resetModified() {
		// Clears both tracking sets but leaves the new flag as it is.
		propertiesModified.clear();
		propertiesReallyModified.clear();
	}

	public Set<String> getPropertiesModified() {
		return Collections.unmodifiableSet(propertiesModified);
	}

	protected Set<String> getPropertiesReallyModified() {

		// Calling this without first enabling tracking throws, because the set would be empty and
		// misleading.
		if (!trackReallyModifiedProps) {
			throw new UnsupportedOperationException("Not tracking actual modifications");
		} else {
			return Collections.unmodifiableSet(propertiesReallyModified);
		}
	}

	/**
	 * Calls the peer to save a PersistentObject.  This method must be implemented in each instance of a
	 * PersistentObject.  
	 */
	public abstract int save(T dbSession) throws SQLException;

	/**
	 * Calls the peer to delete a PersistentObject.  This method must be implemented in each instance of a
	 * PersistentObject.
	 * @throws Exception
	 */
	public abstract void delete(T dbSession) throws Exception;

	/**
	 * convert a byte array into a base64 string, and then save that in the property named "property".
	 * 
	 * This method is a convenience method for subclasses.
	 * @param property the name of the property to set the base64 string into.
	 * @param b the byte array to convert to a base64 string.
	 * 
	 */
	public void setPropertyByteArrayIntoBase64String(String property, byte [] b) {
		setProperty(property, byteArrayToBase64String(b));
	}

	public <S> void setProperty(SchemaColumn<S> column, S value) {
		setProperty(column.getName(), value);
	}

	public void setProperty(String property, Object value) {

		// The property values could be float or decimal and in that case you should
		// not compare with == instead use equals  
		Object oldValue = putProperty(property, value);
		// Changes to a new object are not tracked; all of its columns are written on insert
		// anyway.
		if (!isNew()) {
			propertiesModified.add(property);
			// If its a PeristentReadableObject, then we'll have it in
			// memory.. no need for another query.. call it always modified.
			if (trackReallyModifiedProps && ((value instanceof PersistentReadableObject) || 
					!ObjectUtils.equals(oldValue, value))) {
				// The comparison is null-safe and uses equals, so two BigDecimals that differ only
				// in scale, such as 1.0 and 1.00, still count as a real change.
				propertiesReallyModified.add(property);
			}
		}
	}

	/**
	 * Sets the string property without trimming it.
	 * 
	 * @param property
	 * @param value
	 * @deprecated use {@link #setProperty(SchemaColumn, Object)} instead.
	 */
	@Deprecated
	public void setStringPropertyNoTrim(SchemaColumn<String> property, String value) {

		setProperty(property, value);
	}

	/**
	 * Truncate the property in the middle if the maxLength is less than the length of the value string
	 * and if the ellipsis string is both non-null and less than maxLength/2 characters long.  If you
	 * are going to construct your own ellipsis string, I recommend leaving a space padding it from the
	 * rest of the string on each side, and on the beginning and end so it clearly displays where the
	 * truncated value was.
	 * 
	 * @param property the name of the property to set, should match the name of a column in the schema
	 * @param value the value to truncate before setting the property to it
	 * @param ellips the string to use as an ellipsis to display in the middle; if too long or null, the string
	 * 			will not be truncated
	 * @param maxLength the maximum length to store
	 * @param expected should we log info level messages about this value being too long for the column?
	 */
	public void setStringPropertyWithTrimMiddle(String property, String value, String ellips, int maxLength, boolean expected) {
		// A null value, a value already within maxLength, a null ellipsis or maxLength of no more
		// than twice the ellipsis length all store the value unchanged, even if it is too long.
		if ((value != null) && (value.length() > maxLength) && (ellips != null) && (maxLength > (ellips.length() * 2))) {

			if (!expected) {
				log.info("Truncating middle of property '" + getSchemaTable().getTableName() + "." + property + "', maxLength:" + maxLength + ", length:" + value.length());
			}

			// With maxLength 20 and a 4-character ellipsis, halfLength is 8 and the result is
			// 8+4+8 = 20. With maxLength 21, halfLength is still 8 and the result is 20, so an odd
			// remainder is dropped.
			int halfLength = (maxLength - ellips.length()) / 2;

			StringBuilder sb = new StringBuilder();
			sb.append(value.substring(0, halfLength));
			sb.append(ellips);
			sb.append(value.substring(value.length() - halfLength, value.length()));
			value = sb.toString();
		}

		setProperty(property, value);
	}

	/**
	 * Truncate the property in the middle if the maxLength is less than the length of the value string
	 * @param property the name of the property to set, should match the name of a column in the schema
	 * @param value the value to truncate before setting the property to it
	 * @param maxLength the maximum length to store
	 * @param expected should we log info level messages about this value being too long for the column?
	 */
	public void setStringPropertyWithTrimMiddle(String property, String value, int maxLength, boolean expected) {
		// This ellipsis is 4 characters, so truncation only happens when maxLength is greater than
		// 8.
		String ellips = "...*";
		setStringPropertyWithTrimMiddle(property, value, ellips, maxLength, expected);
	}

	/**
	 * For each column in the schema table that does not allow null, check that the value is non-null.
	 * @throws Exception
	 */
	public void validateProperties() throws Exception {

		SchemaColumn<?>[] columns = getSchemaTable().getSchemaColumns();

		for (SchemaColumn<?> column : columns) {
			// Stops at the first non-null column holding null. The message does not name the
			// column.
			if (!column.isAllowNull() &&
					getProperty(column.getName()) == null)
				throw new Exception("Not null column value is null");
		}
	}

	/**
	 * Method for performing an action before this object is returned through the
	 * remoting layer.  By default this method is a no-op and only runs on
	 * classes where this method is overridden.
	 */
	public void preJsonConversionAction() {
	}

	/**
	 * parse an XML object for import into the database
	 * 
	 * @param e the object in XML format to import
	 * @param overrides strings replacing imported values, keyed by class name, TBUID and column name
	 * @throws Exception
	 */
	public void fromXML(Element e, Properties overrides) throws Exception {

		// A null overrides argument means no Name/Description substitution. Limited-export columns
		// are skipped.
		fromXML(e, overrides == null ? null : new Overrides(overrides), false);
	}

	/**
	 * parse an XML object for import into the database
	 * 
	 * @param e the object in XML format to import
	 * @param overrides strings replacing imported values, keyed by class name, TBUID and column name
	 * @throws Exception
	 */
	public void fromXML(Element e, ResourceBundle overrides) throws Exception {

		fromXML(e, overrides == null ? null : new Overrides(overrides), false);
	}

	/**
	 * parse an XML object for import into the database
	 * 
	 * @param e the object in XML format to import
	 * @param overrides strings replacing imported values, keyed by class name, TBUID and column name
	 * @param includeLimitedExport whether columns with limited export are imported too
	 * @throws Exception
	 */
	public void fromXML(Element e, Overrides overrides, boolean includeLimitedExport) throws Exception {

		if (log.isDebugEnabled()) {
			log.debug("Importing object of type: " + this.getClass().getSimpleName() + " from XML");
		}

		SchemaColumn<?>[] columns = getSchemaTable().getSchemaColumns();

		String tbuid = null;

		// getElementsByTagName searches all descendants, so a TBUID inside a nested child object
		// also counts, and more than one match is rejected.
		NodeList nodelist = e.getElementsByTagName(TBUID);

		int nodelistLength = nodelist.getLength();
		if (nodelistLength > 1) {

			throw new ImportFormatException("error.import.wrongNumberOfColumns", new Object[] {getClass().getSimpleName(), null, TBUID});
		}

		if (nodelistLength > 0) {

			Element columnElement = (Element) nodelist.item(0);

			// An empty TBUID element leaves tbuid null, which turns off the override lookup below.
			if (columnElement != null && columnElement.hasChildNodes()) {
				// More than one child node, such as text split by a comment or nested markup, is
				// rejected rather than joined.
				if (columnElement.getChildNodes().getLength() > 1 )
					throw new Exception("Wrong number of children for column: " + TBUID);

				tbuid =  columnElement.getFirstChild().getNodeValue();
				// Set before the column loop, and the loop skips the TBUID column, so this value
				// is not overwritten.
				setProperty(TBUID, tbuid);
			}
		}

		for (SchemaColumn<?> column : columns) {

			// get the ID of the object
			if (column.isPrimaryKey()) {
				// The key comes from the "id" attribute, not a child element. A missing or empty
				// attribute leaves the current key in place.
				String value = e.getAttribute("id");

				if (StringUtils.isNotEmpty(value)) {
					setProperty(column.getName(), DBInstance.getPropertyFromString(column.getType(), value));
				}
			} else if (!column.getName().equals(TBUID)
					&& !SchemaColumn.NOT.equals(column.getExportable())
					&& (!SchemaColumn.LIMITED.equals(column.getExportable()) || includeLimitedExport)) {

				// get the attribute from the object
				nodelist = e.getElementsByTagName(column.getName());

				// create a list of the proper elements to process
				List<Element> result = new ArrayList<>();

				// if there is only 1 element, add it to the list
				if (nodelist.getLength() == 1) {

					// A single match is accepted even if it sits deeper than a direct child of e.
					result.add((Element) nodelist.item(0));
				}

				// if there is more than 1, see if it is a child element of the corresponding parent
				// this handles parent attributes and child attributes of the same name
				if (nodelist.getLength() > 1) {

					for (int i = 0; i < nodelist.getLength(); i++) {

						// With several matches, only direct children of e are kept, so same-named
						// columns of nested objects are ignored.
						if (nodelist.item(i).getParentNode().equals(e)) {

							result.add((Element) nodelist.item(i));
						}
					}
				}

				// No matching element leaves the property untouched, including whatever default it
				// already had.
				nodelistLength = result.size();
				if (nodelistLength > 1) {

					throw new ImportFormatException("error.import.wrongNumberOfColumns",
							new Object[] {getClass().getSimpleName(), null, column.getName()});

				} else if (nodelistLength > 0) {

					Element columnElement = result.get(0);

					if (columnElement != null && columnElement.hasChildNodes()) {

						if (columnElement.getChildNodes().getLength() > 1)
							throw new Exception("Wrong number of children for column: " + column.getName());
						String value =  columnElement.getFirstChild().getNodeValue();

						String override = null;

						// if the object has a TBUID and this field is 'Name' or 'Description',
						// look for an override
						if (overrides != null && tbuid != null &&
								(column.getName().equals("Name") ||
										column.getName().equals("Description"))) {

							// For class Foo with TBUID abc, the key looked up is "Foo.abc.Name" or
							// "Foo.abc.Description".
							override = overrides.getOverride(getClass().getSimpleName() + "." + tbuid + "." + column.getName());
						}

						// The override replaces the raw text before it is converted to the column
						// type.
						setProperty(column.getName(), DBInstance.getPropertyFromString(column.getType(), override == null ? value : override));
					} else {
						// An element with no content means null only when isNull="true". Otherwise
						// the schema default is stored.
						boolean isNull = (columnElement != null &&
								Boolean.parseBoolean(columnElement.getAttribute("isNull")));

						if (isNull) {
							setProperty(column.getName(), null);
						} else {
							setProperty(column.getName(), column.getDefaultValue());
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes the object with the given TBUID together with all references to it.
	 * Not supported by default.
	 * 
	 * @param tbuid The TBUID of the object
	 * @param dbSession the session to use
	 * @throws Exception
	 */
	public <S extends IDBSession> Object deleteObjectAndAllReferences(String tbuid, S dbSession) throws Exception {

		if (log.isDebugEnabled()) {
			log.debug("deleteObjectAndAllReferences called for object: " + this.getClass().getSimpleName() + " TBUID: " + tbuid);
		}

		// Always throws unless a subclass overrides it.
		throw new UnsupportedOperationException();
	}

	@Override
	public Object clone() {

		// The tracking sets are copied, so later changes to the clone do not show up in this
		// object and vice versa.
		PersistentObject<?> c = (PersistentObject<?>) super.clone();

		c.objectNew = this.objectNew;
		c.propertiesModified = new HashSet<>(this.propertiesModified);
		c.propertiesReallyModified = new HashSet<>(this.propertiesReallyModified); 
		return c;
	}

	/**
	 * Hook for clearing objects that were created and then thrown away.
	 * Does nothing by default.
	 * @param dbSession
	 */
	public void optimizeCache(IDBSession dbSession) {

	}

	@Override
	public String toString() {

		return new StringBuilder(super.toString()).append("=").append(properties).toString();
	}

	/**
	 * Convenience method to convert from a byte array to a Base64 encoded String.
	 * 
	 * Note: A null byte array results in a null string and an empty byte array results in an empty string.
	 * 
	 * @param b the byte array to convert to a Base64 encoded string.
	 * @return null if b is null, otherwise the byte array converted into a Base64 encoded String
	 */
	public static String byteArrayToBase64String(byte [] b) {

		// Null and empty input are kept apart so callers can tell "no value" from "empty value".
		if ( b == null) {
			return null;
		} else if (b.length == 0) {
			return "";
		} else {
			// safe to use the default character set because Base64 encoding represents binary
			// data as an ASCII string.
			return new String(Base64.encodeBase64(b));
		}
	}

	/**
	 * Runs a select for the given criteria in the given session.
	 */
	@FunctionalInterface
	protected interface Querier<LISTTYPE, SESSIONTYPE> {
		LISTTYPE apply(Criteria criteria, SESSIONTYPE dbSession) throws SQLException;
	}

	/**
	 * Allows overriding strings in the XML import process
	 */
	public static class Overrides {

		/**
		 * Each constructor sets only one of these two sources, and getOverride reads whichever is
		 * non-null.
		 */
		Properties properties = null;
		ResourceBundle resourceBundle = null;

		Overrides(Properties properties) {
			this.properties = properties;
		}

		Overrides(ResourceBundle resourceBundle) {
			this.resourceBundle = resourceBundle;
		}

		public String getOverride(String key) {

			if (properties != null) {
				// Properties.get returns null for a missing key. Values are expected to be
				// Strings.
				return (String) properties.get(key);
			} else if (resourceBundle != null) {
				try {
					// A missing key throws here, so it is turned into null and the caller falls
					// back to the XML text.
					return resourceBundle.getString(key);
				} catch (MissingResourceException mre) {
					// the missing resource exception is thrown when the string isn't found,
					// so we won't log it
					return null;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * Method for getting a list of objects in another table that are related to this object via a bridge table.
	 *
	 * @param fromID The id in the bridge table to match to this object's id
	 * @param bridgeTableName Table name of hash between this object and the other table
	 * @param bridgeTablefromIDColumn Column in the bridgeTableName that will be this table's id (e.g. "part_id")
	 * @param doSelect Method reference for doing the select from the hashed table.
	 * @param classToJoin Class name of the bridged class (e.g. Part.class)
	 * @param toTableName String for calling getProperty on this join class contining the bridged object (e.g. "p")
	 * @param <RECORDTYPE> Object type of the bridged class that will be returned (e.g. Part)
	 * @param <BRIDGERECORDTYPE> Object type of the bridged peer class that will be used to doing the selects from the bridged table (e.g. PartToMessage)
	 * @return List of objects related to this record
	 */
	protected <RECORDTYPE extends PersistentObject<?>, BRIDGERECORDTYPE extends PersistentObject<?>, SESSIONTYPE extends IDBSession>
	List<RECORDTYPE> getBridgedRecords(Integer fromID,
			String bridgeTableName,
			String bridgeTablefromIDColumn,
			Querier<List<BRIDGERECORDTYPE>, SESSIONTYPE> doSelect,
			Class<RECORDTYPE> classToJoin,
			String toTableName,
			SESSIONTYPE dbSession) throws SQLException {
		// Selects the bridge rows whose from-ID column equals fromID, joins the target class, and
		// returns each row's joined object in query order.
		return doSelect.apply(
				new Criteria().where(bridgeTableName, bridgeTablefromIDColumn, Where.Operator.EQUAL, Types.Type.INTEGER, fromID)
				.join(classToJoin), dbSession)
				.stream()
				.map(b -> (RECORDTYPE) b.getProperty(toTableName))
				.collect(Collectors.toList());
	}

	// convenience version of getBridgedRecords that does type checking on the columns at compile time.
	@SuppressWarnings({ "boxing", "unchecked" })
	protected <RECORDTYPE extends PersistentObject<?>, BRIDGERECORDTYPE extends PersistentObject<?>, SESSIONTYPE extends IDBSession, PRIMARYKEYTYPE>
	List<RECORDTYPE> getBridgedRecords(PRIMARYKEYTYPE fromID,
			SchemaColumn<PRIMARYKEYTYPE> bridgeTablefromIDColumn,
			Querier<List<BRIDGERECORDTYPE>, SESSIONTYPE> doSelect,
			Class<RECORDTYPE> classToJoin, String toTableName,
			SESSIONTYPE dbSession) throws SQLException {
		// Same as above, but the column type ties fromID to the column's Java type.
		return doSelect.apply(
				bridgeTablefromIDColumn.eq(fromID).criteria().join(classToJoin), dbSession)
				.stream()
				.map(b -> (RECORDTYPE) b.getProperty(toTableName))
				.collect(Collectors.toList());
	}
}
