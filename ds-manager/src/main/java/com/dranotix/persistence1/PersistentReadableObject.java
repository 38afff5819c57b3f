/*
 * Holds one table row as a map from column name to value, seeded from the schema table's column
 * defaults at construction, and offers typed getters, key-based identity, column-by-column
 * matching, cloning, and export to XML, CSV and SQL INSERT text. Every export walks
 * getSchemaTable().getSchemaColumns() in order and filters columns by their primary-key flag and
 * export level: FULLY is always written and LIMITED only on request. equals and hashCode use the
 * first primary-key column when it is INTEGER or BIGINT, and fall back to object identity
 * otherwise. Subclasses supply the schema table and can add XML content through writeExtraXML.
 */
package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;
import com.pelsavio.ds.utils.io.CsvWriter;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the base object for all persistent objects. An encapsulation
 * of a database row for the table(class).
 */
public abstract class PersistentReadableObject<T extends IDBSession> extends ReadablePropertiesMap implements Cloneable {
    /**
     * Shared logger: getProperty reports unknown names through it, and clone, equals and hashCode
     * use it for cases they cannot handle.
     */
    private static final Log log = LogFactory.getLog(PersistentReadableObject.class);
    
    /**
     * Message text for identifiers that are too long; it points to getDatabaseIdentifier, which
     * createInsertStatements also uses for the table name.
     */
    public static final String idTooLong = "Identifier too long - use PersistentReadableObject.db.getDatabaseIdentifier()";
    public static final String indexColumnsMustBeAscending = "Schema Manager only supports ascending index columns";
    public static final String emptyString = "";
    /**
     * Created once when the class loads, so it holds that moment and not the time of any later
     * use.
     */
    public static final Date defaultDate = new Date();
    public static final Integer integer0 = 0;
    public static final Long long0 = 0L; 
    
    /**
     * Bridge marker and its two end names: initialize resets them to false and empty, clone copies
     * them, and toXML adds isBridge="true" when the flag is set.
     */
    protected boolean bridge;
    protected String bridgeFrom;
    protected String bridgeTo;
    public abstract SchemaTable getSchemaTable();
    /**
     * getSchemaTable runs here during superclass construction, before any subclass field
     * initializer, so an override must not depend on the subclass's instance fields.
     */
    public PersistentReadableObject() {
        initialize(getSchemaTable());
    }
    
    /**
     * Lets a caller supply the table directly, but only initialize uses st; every other method
     * still asks getSchemaTable.
     */
    public PersistentReadableObject(SchemaTable st) {
        initialize(st);
    }
    
    /**
     * Called when an object is created.
     * This method resets the bridge fields and fills the properties with
     * the default values of the table's columns.
     */
    protected void initialize(SchemaTable st) {
        // The properties map already exists at this point, because the ReadablePropertiesMap
        // constructor runs first, so the defaults go into that map.
        bridge = false;
        bridgeFrom = emptyString;
        bridgeTo = emptyString;
        friendlyNameResourceKey = emptyString;
        SchemaColumn<?> [] scs = st.getSchemaColumns();
        for (SchemaColumn<?> sc : scs) {
            // Force some properties default values
            Object dv = sc.getDefaultValue();
            Types.Type tp = sc.getType();
            // A column with a null default keeps a null entry, so every schema column ends up as a
            // key and getProperty never logs for it. A DATE or TIMESTAMP column with any non-null
            // default is instead set to the moment of construction, whatever the declared default
            // was.
            if(( tp.equals(Types.TIMESTAMP) || tp.equals(Types.DATE) ) && dv != null) {
                // Date columns with a default get the current time
                dv = new Date();
            }
            properties.put(sc.getName(), dv);
        }
    }
    

    /**
     * Resource key for a display name; initialize sets it to empty and clone copies it.
     */
    protected String friendlyNameResourceKey;
    public boolean isBridge() { return bridge; }
    public String getFriendlyNameResourceKey() { return friendlyNameResourceKey; }
    public String getBridgeFrom() { return bridgeFrom; }
    public String getBridgeTo() { return bridgeTo; }
    
    public String getPropertiesString() {
        StringBuilder sb = new StringBuilder();
        List<String> keyList = new ArrayList<String>();
        keyList.addAll(properties.keySet());
        // Keys are sorted ignoring case, so keys b, A and C print as A, b, C however the map
        // iterates. Each entry starts on a new tab-indented line, with null printed bare and other
        // values quoted through toString.
        Collections.sort(keyList, (s1, s2) ->  {
            return s1.compareToIgnoreCase(s2);
        });
        
        for (String key : keyList) {
            Object value = properties.get(key);
            if (value == null) {
                sb.append("\n\t" + key + " = null");
            } else {
                sb.append("\n\t" + key + " = \"" + value.toString() + "\"");
            }
        }
        
        return sb.toString();
    }
    
    // Low-level property getters
    public Object getProperty(String property) {
        // The check is on the key, not the value, so a column that is present but null returns
        // null silently. An unknown name also returns null, but first logs an error with the
        // current stack trace, one frame per line because each comma is replaced by a newline.
        if (containsProperty(property)) {
            return properties.get(property);
        } else {
            log.error("No property found for column: " + property + ". Will return null instead. \n" 
                    + Arrays.toString(Thread.currentThread().getStackTrace()).replace(",", "\n"));
            return null;
        }
    }
    
    public <S> S getProperty(SchemaColumn<S> property) {
        // The cast to S is unchecked, so a stored value of another type fails with
        // ClassCastException where the result is used, not here.
        return (S)getProperty(property.getName());
    }
    
    public long getWithSum() {
        // SUM, SUMCOUNT and COUNT are read straight from the map, so an absent key gives 0 without
        // getProperty's error log. A present value must already be a Long, because the cast does
        // not convert other numbers.
        if (!properties.containsKey("SUM")) return 0;
        if (properties.get("SUM") == null) return 0;
        return (Long)properties.get("SUM");
    }

    public long getWithSumCount() {
        if (!properties.containsKey("SUMCOUNT")) return 0;
        if (properties.get("SUMCOUNT") == null) return 0;
        return (Long)properties.get("SUMCOUNT");
    }

    public long getWithCount() {
        if (!properties.containsKey("COUNT")) return 0;
        if (properties.get("COUNT") == null) return 0;
        return (Long)properties.get("COUNT");
    }
    
    // Deprecated property getters
    
    @Deprecated
    protected Integer getPropertyAsInteger(SchemaColumn<Integer> column) {
        return (Integer)getProperty(column.getName());
    }

    @Deprecated
    protected String getPropertyAsString(SchemaColumn<String> column) {
        return (String)getProperty(column.getName());
    }

    @Deprecated
    protected Long getPropertyAsLong(SchemaColumn<Long> column ) { 
        // Routes to the base getter, which converts any Number through longValue, so a stored
        // Integer 7 comes back as Long 7.
        return getPropertyAsLong(column.getName()); 
    }

    @Deprecated
    protected Short getPropertyAsShort(SchemaColumn<Short> property) { 
        // Unlike the Long getter this is a plain cast, so the stored value must already be a
        // Short.
        return getPropertyAsShort(property.getName()); 
    }

    // Other property getters
    
    public Float getPropertyAsFloat(String property) {
        // A plain cast, so a Double or any other numeric type fails here; getPropertyAsNumber
        // accepts any Number subclass, BigDecimal included.
        return (Float)getProperty(property);
    }
    
    public Number getPropertyAsNumber(String property) {
        return (Number)getProperty(property);
    }
    
    @Deprecated
    public Date getPropertyAsDate(SchemaColumn<Date> column) {
        return (Date)getProperty(column.getName());
    }
    
    @Deprecated
    public Boolean getPropertyAsBoolean(SchemaColumn<Boolean> column) {
        return (Boolean)getProperty(column.getName());
    }
    
    /**
     * Attribute name that writeNullMarkedElement sets to "true", so readers of the XML can tell a
     * null column from a value.
     */
    public static final String IS_NULL_ATTRIBUTE = "isNull";

    public SchemaColumn<?> getPrimaryKeySchemaColumn() {
        // Returns the first column flagged as primary key, in schema order, so with several
        // flagged columns only the first is used by hashCode, equals and toXML. Null means the
        // table has no flagged column.
        SchemaColumn<?> [] scs = getSchemaTable().getSchemaColumns();
        for (SchemaColumn<?> sc : scs) {
            if (sc.isPrimaryKey()) {
                return sc;
            }
        }
        return null;
    }
    
    public SchemaColumn<?> getNamingColumn() {
        // Same first-match rule as the primary-key lookup; returns null when no column is flagged
        // as the naming column.
        SchemaColumn<?> [] scs = getSchemaTable().getSchemaColumns();
        for (SchemaColumn<?> sc : scs) {
            if (sc.isNamingColumn()) {
                return sc;
            }
        }
        return null;
    }
    
    public List<SchemaColumn<?>> getUniqueColumns() {
        SchemaColumn<?> [] scs = getSchemaTable().getSchemaColumns();
        // A new list is built on each call, and it is empty, not null, when no column is unique.
        List<SchemaColumn<?>> uniqueCols = new ArrayList<SchemaColumn<?>>();
        for (SchemaColumn<?> sc : scs) {
            if (sc.isUnique()) {
                uniqueCols.add(sc);
            }
        }
        return uniqueCols;
    }
    
    public int hashCode() {
        // Hashes the key value for INTEGER and BIGINT keys, so an Integer key 42 and a Long key 42
        // both hash to 42. A missing key column, a null key or any other key type falls back to
        // identity hashing, the last two with a warning.
        SchemaColumn<?> thisCol = getPrimaryKeySchemaColumn();
        if (thisCol == null) { return super.hashCode(); } // base case - no improvement
        
        if (Types.INTEGER.equals(thisCol.getType())) {
            Integer thisPk = getPropertyAsInteger(thisCol.getName());
            if (thisPk != null) {
                return thisPk.hashCode();
            } else {
                log.warn("PK null for hashCode operation on: " + getClass().getName());
                return super.hashCode();
            }
        } else  if (Types.BIGINT.equals(thisCol.getType())) {
            Long thisPk = getPropertyAsLong(thisCol.getName());
            if (thisPk != null) {
                return thisPk.hashCode();
            } else {
                log.warn("PK null for hashCode operation on: " + getClass().getName());
                return super.hashCode();
            }
        }
        log.warn("Unsupported PK type for hashCode operation on: " + getClass().getName());
        return super.hashCode();
    }
    
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // The runtime classes must match exactly, so an instance of a subclass never equals an
        // instance of its parent, even with the same key.
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }
        SchemaColumn<?> primary = getPrimaryKeySchemaColumn();
        // super.equals is Object identity here, since ReadablePropertiesMap does not override
        // equals.
        if (primary == null) { return super.equals(obj); } // base case - no improvement
        
        if (Types.INTEGER.equals(primary.getType())) {
            Integer thisPk = getPropertyAsInteger(primary.getName());
            Integer objPk = ((PersistentReadableObject<?>)obj).getPropertyAsInteger(primary.getName());
            // A null key on either side skips this return and reaches the final false, so two
            // distinct objects that both lack a key value are never equal.
            if ((thisPk != null) && (objPk != null)) {
                return thisPk.equals(objPk);
            }
        } else  if (Types.BIGINT.equals(primary.getType())) {
            Long thisPk = getPropertyAsLong(primary.getName());
            Long objPk = ((PersistentReadableObject<?>)obj).getPropertyAsLong(primary.getName());
            if ((thisPk != null) && (objPk != null)) {
                return thisPk.equals(objPk);
            }
        } else {
            // Not implemented for this PK type.
            log.warn("Unsupported PK type for equals operation on: " + getClass().getName());
            return super.equals(obj); //the simple object address comparison
        }

        return false;
    }

    public boolean isObjectMatch(Object o, boolean excludeData) {
        // Starts from equals, so both objects must share class and key (or be the same object in
        // the fallback cases) before any column is compared.
        if (!equals(o)) return false; // same type and primary key?
        
        PersistentReadableObject<?> pObject = (PersistentReadableObject<?>)o;
        
        SchemaColumn<?>[] columns = getSchemaTable().getSchemaColumns();
        for (SchemaColumn<?> column : columns) {
            // Key columns are already settled by equals. With excludeData true only FULLY
            // exportable columns are compared; with it false every non-key column is.
            if (   column.isPrimaryKey()
                || (!SchemaColumn.FULLY.equals(column.getExportable())
                    && excludeData)) continue; // skip primary keys, and limited fields and non-exportables when excluded
            
            Object lhvalue = getProperty(column.getName());
            Object rhvalue = pObject.getProperty(column.getName());
            
            if ((lhvalue == null) && (rhvalue == null)) continue; // null matches null
            if ((lhvalue == null) && (rhvalue != null)) return false; // null does not match not null
            if ((lhvalue != null) && (rhvalue == null)) return false; // not null does not match null

            // Dates compare by getTime, so different Date subclasses at the same millisecond
            // match. Byte arrays compare by content, because equals on arrays is identity.
            if ((lhvalue instanceof Date) && (rhvalue instanceof Date)) {
                if (((Date)lhvalue).getTime() != ((Date)rhvalue).getTime()) return false; // dates do not match
            } else if ((lhvalue instanceof byte[]) && (rhvalue instanceof byte[])) { // byte arrays want to be tested as byte arrays
                byte [] l = (byte [])lhvalue;
                byte [] r = (byte [])rhvalue;
                if (l.length != r.length) { return false; }
                    if (!ArrayUtils.isEquals(l, r)) { return false; }
            } else if ((lhvalue != null) && (rhvalue != null)){
                if (!lhvalue.equals(rhvalue)) return false;
            }
        }
        return true;
    }

    public void writeProperty(XMLWriter writer,SchemaColumn<?> c) {
        // The value is looked up twice: once to test for null, then again to format it through
        // Types.getStringFromProperty using the column's type.
        if (getProperty(c.getName()) == null) {
            writeNullMarkedElement(writer, c.getName());
        } else {
            writer.writeElementString(c.getName(), Types.getStringFromProperty(c.getType(), getProperty(c.getName())));
        }
    }
    
    /**
     * Write a String element, marking null
     */
    public static void writeString(XMLWriter writer, String elementName, String value) {
        // Applies the same null marking as column properties, but to a value not tied to a schema
        // column.
        if (value == null) {
            writeNullMarkedElement(writer, elementName);
        } else {
            writer.writeElementString(elementName, value);
        }
    }

    protected static void writeNullMarkedElement(XMLWriter writer, String elementName) {
        // Writes an element whose only content is the isNull="true" attribute.
        writer.writeStartElement(elementName);
        writer.writeAttributeString(IS_NULL_ATTRIBUTE, "true");
        writer.writeEndElement();
    }

    public void toAuditXML(XMLWriter writer, T con) {
        // Audit form: both the id attribute and LIMITED columns are included.
        this.toXML(writer, true, true, con);
    }

    public void toXML(XMLWriter writer, boolean includePrimaryKey, T con) {
       // Only FULLY exportable columns are written in this form.
       this.toXML(writer, includePrimaryKey, false, con);
    }
    
    public void toXML(XMLWriter writer, boolean includePrimaryKey, boolean includeLimitedExport, T con) {

        // The element name is the runtime class's simple name, so each subclass produces its own
        // tag.
        writer.writeStartElement(this.getClass().getSimpleName());
        SchemaColumn<?> [] columns = getSchemaTable().getSchemaColumns();

        // Attributes are written right after the start element and before the column loop writes
        // any child element.
        if (this.isBridge()) {
            writer.writeAttributeString("isBridge", "true");
        }

        if (includePrimaryKey) {
            SchemaColumn<?> pCol = getPrimaryKeySchemaColumn();
            if (pCol != null) {
                // The id attribute is formatted by the key column's type; the key column itself is
                // never repeated as a child element.
                writer.writeAttributeString("id", Types.getStringFromProperty(pCol.getType(),getProperty(pCol.getName())));
            }
        }

        for (SchemaColumn<?> c : columns) {
            // && binds tighter than ||, so a non-key column is written when it is FULLY, or when
            // it is LIMITED and includeLimitedExport is true. Key columns and any other export
            // level are skipped.
            if (c.isPrimaryKey() || !(
                       SchemaColumn.FULLY.equals(c.getExportable())
                    || SchemaColumn.LIMITED.equals(c.getExportable()) && includeLimitedExport)) {
                continue;
            }
        	if (getProperty(c.getName()) == null) {
        		writeNullMarkedElement(writer, c.getName());
        	} else {
        		writer.writeElementString(c.getName(), Types.getStringFromProperty(c.getType(), getProperty(c.getName())));
        	}
        }
        // Called while this object's element is still open, so whatever a subclass writes becomes
        // a child of it.
        writeExtraXML(writer, includeLimitedExport, con);
        writer.writeEndElement();
    }
   
	/**
	 * Empty by default; an override receives the same flag and session that were passed to toXML.
	 */
	protected void writeExtraXML(XMLWriter xmlWriter, boolean includeLimitedExport, T con) {
	}

	/**
     * Writes the property in an xml element whose name is the property name. For use when greater control needed 
     */
    public void writeProperty(String property, XMLWriter writer) {
        // Formats through the type of the schema column with that name, and writes the null marker
        // when the value is null.
        String s = getStringValueForProperty(property);
        if (s == null) {
            writeNullMarkedElement(writer, property);
        } else {
            writer.writeElementString(property, s);
        }
    }

    
    public void toRawCSV(CsvWriter writer, boolean includePrimaryKey, boolean includeLimitedExport, T con) throws IOException{
    	// Fields follow getExportableColumns in schema order and endBlock closes the row, so rows
    	// written with the same flags always share one field order.
    	List <SchemaColumn<?>> columns = getExportableColumns(includePrimaryKey, includeLimitedExport);
    	for (SchemaColumn<?> c : columns) {
    		writer.writeField(Types.getStringFromProperty(c.getType(), getProperty(c.getName())));
    	}
    	writer.endBlock();
    }


    /**
     * Gets the exportable columns using FULLY and LIMITED (unless !includeLimitedExport)
     * and PK columns that were included
     */
	public List<SchemaColumn<?>> getExportableColumns(boolean includePrimaryKey, boolean includeLimitedExport) {
		SchemaColumn<?> [] allColumns = getSchemaTable().getSchemaColumns();
    	List <SchemaColumn<?>> columns = new ArrayList <SchemaColumn<?>> ();
		for (SchemaColumn<?> c : allColumns) {
			// A key column is added when includePrimaryKey is true, and a key column marked FULLY
			// is added even when it is false. This differs from toXML, which never writes the key
			// as a column.
			if ((includePrimaryKey && c.isPrimaryKey())
				|| (SchemaColumn.FULLY.equals(c.getExportable()))
				|| (SchemaColumn.LIMITED.equals(c.getExportable()) && includeLimitedExport)) {
				columns.add(c);
			}
		}
		return columns;
	}
	

    /**
     * Returns the string representation of the property or null if the property is null
     */
    public String getStringValueForProperty(String propertyName) {
        // The type comes from the schema column named propertyName, while the value comes from
        // getProperty, which logs an error if the map lacks that name.
        Types.Type type = getSchemaTable().get(propertyName).getType();
        Object object = getProperty(propertyName);
        if (object == null) {
            return null;
        } else {
            return Types.getStringFromProperty(type, object);
        }
    }

    /**
     * Writes an SQL INSERT statement for this object.
     */
    public void createInsertStatements(PrintWriter otw, DBInstance db) {
        otw.write("INSERT INTO " + db.getDatabaseIdentifier(getSchemaTable().getTableName()) + " ("); 
        // The name list and the value list walk the same array in the same order, so the nth name
        // pairs with the nth value. For columns ID and NAME the output is INSERT INTO <table> (ID,
        // NAME) VALUES (<id>, <name>);, with each value formatted by db for its column type.
        SchemaColumn <?> [] columns = getSchemaTable().getSchemaColumns();
        // first suppresses the separator before the first entry, and it is reset before the value
        // loop starts.
        boolean first = true;
        for (SchemaColumn <?> sc : columns) {
            if (!first) {
                otw.write(", ");
            } else {
                first = false;
            }
            otw.write(db.sqlIdentifier(sc.getName()));
        }
        otw.write(") VALUES (");
        first = true;
        for (SchemaColumn <?> sc : columns) {
            if (!first) {
                otw.write(", ");
            } else {
                first = false;
            }
            otw.write(db.getDefaultStringFromProperty(sc.getType(), getProperty(sc.getName())));
        }
        otw.println(");");
    }

    public void setProperties(Map<String, Object> properties) {
        // Stores the caller's map itself, not a copy, so later changes made through either
        // reference are seen by both.
        this.properties = properties;
    }

    /** Performs a copy of this object into a new secondary object */
    public Object clone() {
        try {
            @SuppressWarnings("unchecked")
            PersistentReadableObject<T> c = (PersistentReadableObject<T>)super.clone();
            c.bridge = bridge;
            c.bridgeFrom = bridgeFrom;
            c.bridgeTo = bridgeTo;
            c.friendlyNameResourceKey = friendlyNameResourceKey;
            // Gives the clone a fresh map before copying, so the puts below never touch the
            // original's map.
            c.resetProperties();
            for (String k : properties.keySet()) {
                Object v  = properties.get(k);
                // Immutable values and Dates are shared. BigDecimal is rebuilt from its string
                // form, which keeps value and scale, and each byte array gets a new array holding
                // the same bytes.
                if (v == null) c.properties.put(k, null); // just copy nulls
                
                else if (v instanceof String) c.properties.put(k, v); // strings are immutable
                
                else if (v instanceof Boolean) c.properties.put(k, v); // Booleans are immutable
                else if (v instanceof Integer) c.properties.put(k, v); // Integers are immutable
                else if (v instanceof Long) c.properties.put(k, v);     // Longs are immutable
                else if (v instanceof Short) c.properties.put(k, v);     // Shorts are immutable
                else if (v instanceof Float) c.properties.put(k, v);     // Floats are immutable
                else if (v instanceof Date) c.properties.put(k, v);   // Dates are shared, not copied
                else if (v instanceof BigDecimal) c.properties.put(k, new BigDecimal(((BigDecimal)v).toString())); // pick a simple string copy
                else if (v instanceof byte[]) { // Copy byte arrays over
                    byte [] oldArray = (byte []) v;
                    byte [] newArray = new byte[oldArray.length];
                    System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
                    c.properties.put(k, newArray);
               }
                else {
                    // Any other value type makes the whole clone return null after logging the
                    // property name and class, so callers must handle a null result.
                    log.error("Attempted to clone a PersistentReadableObject that had a property of a type not supported. Property: " + k + " Type: " + v.getClass().getName());
                    return null;
                }
            }
            return c;
        } catch (CloneNotSupportedException cnse) {
            log.error("Attempted to clone a PersistentReadableObject failed on the base clone");
            return null;
        }
    }

    //low level property setter for subclasses
    protected Object putProperty(String property, Object value) {
        // Writes straight into the map with no schema check, and returns the previous value, which
        // is null both when there was none and when it was null.
        return properties.put (property, value);
    }
}
