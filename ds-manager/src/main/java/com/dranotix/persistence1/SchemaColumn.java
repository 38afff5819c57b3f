/*
 * Describes one database column for schema work: its table and name, SQL type, size, precision,
 * scale, default, nullability, key, uniqueness, export and trim settings. Constructors fill the
 * core attributes and set every other attribute to a fixed default. Chained fluent methods such as
 * foreignKey, uniqueKey and exportable then adjust those attributes and return the same object.
 * The size field may hold the MAX_SIZE or MAX_INDEXED_SIZE markers, which getSize resolves against
 * a DBInstance, while validate checks CHAR, VARCHAR and VARBINARY sizes against that instance's
 * limits. The column also serves as the left side of query conditions, building Where objects
 * through eq, in, isNull and the where overloads.
 */
package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;

import java.sql.DatabaseMetaData;
import java.util.Collection;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * T is the Java value type of the column; it types the default value and the values passed to the
 * Where builders, though defaultValue itself is held as Object.
 */
public class SchemaColumn<T>
{
  /**
   * Static logger, also reached from the nested Action enum when an unsupported JDBC action code
   * is mapped.
   */
  @SuppressWarnings("hiding")
  protected static final Log log = LogFactory.getLog(SchemaColumn.class);

  /**
   * Action.NO_ACTION
   */
  public static final Action NO_ACTION = Action.NO_ACTION;
  /**
   * Action.CASCADE
   */
  public static final Action CASCADE = Action.CASCADE;

  /**
   * Referential action applied when a referenced row is deleted; only two values are modeled, so
   * other JDBC codes collapse to NO_ACTION.
   */
  public enum Action
  {
    NO_ACTION,
    CASCADE;

    /**
     * @param importedKey
     * @return
     * @see DatabaseMetaData#importedKeyNoAction
     * @see DatabaseMetaData#importedKeyRestrict
     */
    public static Action fromDatabaseMetaData(int importedKey)
    {
      // importedKeyCascade gives CASCADE; importedKeyRestrict and importedKeyNoAction give
      // NO_ACTION without logging; any other code, such as importedKeySetNull, is logged as an
      // error and also yields NO_ACTION, so the method never returns null and never throws.
      switch (importedKey)
      {
        case DatabaseMetaData.importedKeyCascade:
          return CASCADE;
        case DatabaseMetaData.importedKeyRestrict:
        case DatabaseMetaData.importedKeyNoAction:
          break;
        default:
          log.error("Unsupported DatabaseMetaData importedKey value: " + importedKey);
      }
      return NO_ACTION;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString()
    {
      // Renders NO_ACTION as "NO ACTION"; toStringSummary prints onDelete through this method.
      return super.toString().replace('_', ' ');
    }
  }

  /**
   * isUnique treats each of the first three kinds as unique and only NOT_UNIQUE as not unique.
   */
  public enum UniqueType
  {
    UNIQUE_ON_NON_NULLABLE_COLUMN,
    UNIQUE_INCLUDING_NULL_ON_NULLABLE_COLUMN,
    UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN,
    NOT_UNIQUE
  }

  /**
   * Holds whether trimming is expected, plus a max length that getTrimOption copies from the
   * owning column's size each time the option is read.
   */
  public static class TrimOption
  {
    private boolean expected;

    /**
     * Zero until getTrimOption sets it; the private setMaxLength is its only writer and is called
     * from the outer class.
     */
    private int maxLength;

    /**
     * Only the flag is set here; maxLength waits for the first getTrimOption call.
     */
    public TrimOption(boolean expected)
    {
      this.expected = expected;
    }

    public boolean isExpected() {
      return expected;
    }

    public int getMaxLength() {
      return maxLength;
    }

    private void setMaxLength(int maxLength)
    {
      this.maxLength = maxLength;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (!(obj instanceof TrimOption))
      {
        return false;
      }
      if (this == obj)
      {
        return true;
      }
      TrimOption rhs = (TrimOption) obj;
      // Equality covers both the flag and maxLength, so two options with the same flag differ once
      // different column sizes have been written into them.
      return new EqualsBuilder().append(expected, rhs.expected)
              .append(maxLength, rhs.maxLength).isEquals();
    }

    @Override
    public int hashCode() 
    {
      // The hash uses only the flag; equal options share the flag, so hashCode stays consistent
      // with equals even though maxLength is left out.
      final HashCodeBuilder h = new HashCodeBuilder(97, 61);
      h.append(expected);
      return h.hashCode();
    }
  }

  /**
   * The constructor default is FULLY, and exportable(boolean) switches only between FULLY and NOT.
   */
  public enum Exportable
  {
    NOT,
    NONAUTHORITATIVE,
    LIMITED,
    FULLY
  }

  /**
   * Exportable.NOT
   */
  @SuppressWarnings("hiding")
  public static final Exportable NOT = Exportable.NOT;
  /**
   * Exportable.NONAUTHORITATIVE
   */
  @SuppressWarnings("hiding")
  public static final Exportable NONAUTHORITATIVE = Exportable.NONAUTHORITATIVE;
  /**
   * Exportable.LIMITED
   */
  @SuppressWarnings("hiding")
  public static final Exportable LIMITED = Exportable.LIMITED;
  /**
   * Exportable.FULLY
   */
  @SuppressWarnings("hiding")
  public static final Exportable FULLY = Exportable.FULLY;

  /**
   * Special value to use for size to set size to the database's max for the given type.
   */
  public static final int MAX_SIZE = -1;

  /**
   * Special value to use for size to set size to half the database's max indexed size.
   * Only supported with VARCHAR.
   */
  public static final int MAX_INDEXED_SIZE = -2;

  /**
   * Null when the column is built by a constructor without a table name, until reinitialize
   * assigns one; toStringSummary omits the TABLE part while it is null.
   */
  private String tableName;
  private String name;
  private boolean autoIncrement;
  private boolean primaryKey;
  private boolean allowNull;
  private Exportable exportable;
  private boolean auditEncryptedAsDigest;
  /**
   * May be null; validate then skips all checks, while getSize with MAX_INDEXED_SIZE throws.
   */
  private Types.Type type;
  /**
   * Holds a positive length, 0, or one of the MAX_SIZE and MAX_INDEXED_SIZE markers; the
   * constructor rejects any other negative, and getSize resolves 0 and the markers.
   */
  private int size;
  private int precision;
  private int scale;
  private Object defaultValue;
  private boolean foreignKey;
  /**
   * Empty strings, not null, until foreignKey sets them; foreignKey(SchemaColumn, Action) stores
   * null here if the target column has no table name.
   */
  private String foreignTableName;
  private String foreignColumnName;
  private Action onDelete;
  /**
   * Starts as NOT_UNIQUE; uniqueKey refuses null, so the shown methods keep it non-null.
   */
  private UniqueType uniqueType;
  /**
   * Starts true and is set independently of uniqueType; calling uniqueKey leaves it unchanged.
   */
  private boolean uniqueValueCanBeDuplicated;
  private boolean naming;
  private boolean caseInsensitive;
  private String foreignKeyConstraintName;
  private String uniqueConstraintName;
  private boolean createNonClusteredIndex;
  private boolean optimizeForNullSearches;
  /**
   * May be null; the copy constructor gives the copy the same TrimOption object, so getTrimOption
   * on either column writes that column's size into it.
   */
  private TrimOption trimOption;

  public SchemaColumn(final String name)
  {
    // The name-only form describes a non-null INTEGER primary key that auto-increments, with
    // PersistentObject.integer0 as its default; the cast to T is unchecked, so T is not verified
    // here.
    this(null, name, Types.Type.INTEGER, (T) PersistentObject.integer0, false, 0, 0, 0, true, true, false, null);
  }

  public SchemaColumn(final String name, final Types.Type type, final T defaultValue, final boolean allowNull)
  {
    // Non-key column with size, precision and scale all 0; getSize later resolves a size of 0 the
    // same way as MAX_SIZE.
    this(null, name, type, defaultValue, allowNull, 0, 0, 0, false, false, false, null);
  }

  public SchemaColumn(final String name, final Types.Type type, final T defaultValue, final boolean allowNull, final int size)
  {
    this(null, name, type, defaultValue, allowNull, size, 0, 0, false, false, false, null);
  }

  public SchemaColumn(final String name, final Types.Type type, final T defaultValue, final boolean allowNull, final int size, final TrimOption trimOption)
  {
    this(null, name, type, defaultValue, allowNull, size, 0, 0, false, false, false, trimOption);
  }

  /**
   * Precision and scale form; the size stays 0.
   */
  public SchemaColumn(final String name, final Types.Type type, final T defaultValue, final boolean allowNull, final int precision, final int scale)
  {
    this(null, name, type, defaultValue, allowNull, 0, precision, scale, false, false, false, null);
  }

  public SchemaColumn(String name, Types.Type type, T defaultValue, boolean allowNull, int size, int precision, int scale, boolean primaryKey, boolean autoIncrement, boolean createNonClusteredIndex)
  {
    this(null, name, type, defaultValue, allowNull, size, precision, scale, primaryKey, autoIncrement, createNonClusteredIndex, null);
  }

  public SchemaColumn(String tableName, String name, Types.Type type, T defaultValue, boolean allowNull, int size, int precision, int scale, boolean primaryKey, boolean autoIncrement, boolean createNonClusteredIndex)
  {
    this(tableName, name, type, defaultValue, allowNull, size, precision, scale, primaryKey, autoIncrement, createNonClusteredIndex, null);
  }

  /**
   * @throws IllegalArgumentException if size is negative and neither {@link #MAX_SIZE} nor {@link #MAX_INDEXED_SIZE}
   */
  public SchemaColumn(final String tableName, final String name, final Types.Type type, final T defaultValue, final boolean allowNull, final int size, final int precision, final int scale, final boolean primaryKey, final boolean autoIncrement, final boolean createNonClusteredIndex, final TrimOption trimOption)
  {
    // Negative sizes are allowed only as the two markers: -1 (MAX_SIZE) and -2 (MAX_INDEXED_SIZE)
    // pass, while -3, for example, throws an IllegalArgumentException with no message. Zero is
    // accepted.
    if (size < 0)
    {
      if (size != MAX_INDEXED_SIZE && size != MAX_SIZE)
      {
        throw new IllegalArgumentException();
      }
    }
    this.tableName = tableName;
    this.name = name;
    this.type = type;
    this.defaultValue = defaultValue;
    this.allowNull = allowNull;
    this.size = size;
    this.precision = precision;
    this.scale = scale;
    this.primaryKey = primaryKey;
    this.autoIncrement = autoIncrement;
    // Every attribute not passed in starts at a fixed default: no foreign key, NO_ACTION, not
    // unique, fully exportable, flags false; both constraint names stay null.
    this.foreignKey = false;
    this.foreignTableName = "";
    this.foreignColumnName = "";
    this.onDelete = Action.NO_ACTION;
    this.uniqueType = UniqueType.NOT_UNIQUE;
    this.uniqueValueCanBeDuplicated = true;
    this.exportable = Exportable.FULLY;
    this.auditEncryptedAsDigest = false;
    this.naming = false;
    this.caseInsensitive = false;
    this.createNonClusteredIndex = createNonClusteredIndex;
    this.optimizeForNullSearches = false;
    this.trimOption = trimOption;
  }

  /**
   * @param toCopy
   */
  public SchemaColumn(final SchemaColumn<T> toCopy)
  {
    // The full constructor runs first and re-checks the size, but it resets the foreign key,
    // unique, export and flag settings to defaults, so the assignments below overwrite those
    // defaults with the source's values.
    this(toCopy.tableName, toCopy.name, toCopy.type, (T) toCopy.defaultValue, toCopy.allowNull, toCopy.size, toCopy.precision, toCopy.scale, toCopy.primaryKey, toCopy.autoIncrement, toCopy.createNonClusteredIndex, toCopy.trimOption);
    this.foreignKey = toCopy.foreignKey;
    this.foreignTableName = toCopy.foreignTableName;
    this.foreignColumnName = toCopy.foreignColumnName;
    this.foreignKeyConstraintName = toCopy.foreignKeyConstraintName;
    this.onDelete = toCopy.onDelete;
    this.uniqueType = toCopy.uniqueType;
    this.uniqueValueCanBeDuplicated = toCopy.uniqueValueCanBeDuplicated;
    this.uniqueConstraintName = toCopy.uniqueConstraintName;
    this.exportable = toCopy.exportable;
    this.auditEncryptedAsDigest = toCopy.auditEncryptedAsDigest;
    this.naming = toCopy.naming;
    this.caseInsensitive = toCopy.caseInsensitive;
    this.optimizeForNullSearches = toCopy.optimizeForNullSearches;
  }

  /**
   * Package-private; only the table name is replaced, and every other setting stays as it was.
   */
  void reinitialize(final String tableName)
  {
    this.tableName = tableName;
  }

  /**
   * Checks the column size against the database's CHAR, VARCHAR and VARBINARY limits.
   * @param dbInstance
   * @throws IllegalArgumentException if a CHAR, LITERAL_SQL, VARCHAR or VARBINARY column size is out of range
   */
  public void validate(final DBInstance dbInstance) 
  {
    // A null type skips every check. The raw size field is compared, not the value getSize
    // resolves, and types other than these four pass untouched.
    if (type != null) {
      switch (type)
      {
        // LITERAL_SQL shares CHAR's limit; a size above getMaxSqlChar throws, and the message
        // names the column.
        case LITERAL_SQL:
        case CHAR:
          if (size > dbInstance.getMaxSqlChar())
          {
            throw new IllegalArgumentException("Column " + name + " is too big for a CHAR/LITERAL_SQL - use LONGVARCHAR");
          }
          break;
        case VARCHAR:
          if (size > dbInstance.getMaxSqlVarchar())
          {
            throw new IllegalArgumentException("Column " + name + " is too big for a VARCHAR - use LONGVARCHAR");
          }
          break;
        case VARBINARY:
          if (size > dbInstance.getMaxSqlVarbinary())
          {
            throw new IllegalArgumentException("Column " + name + " is too big for a VARBINARY - use LONGVARBINARY");
          }
          break;
        
        default:
          break;
      }
    }
  }

  /**
   * @param foreignTableName
   * @param foreignColumnName
   * @param onUpdate this parameter is deprecated. NO_ACTION is the only accepted value.
   * @param onDelete
   * @return
   * @throws IllegalArgumentException if onUpdate is not NO_ACTION
   */
  @Deprecated
  public SchemaColumn<T> foreignKey(final String foreignTableName, final String foreignColumnName, final Action onUpdate, final Action onDelete)
  {
    // The constant is compared first, so a null onUpdate counts as not NO_ACTION and throws
    // IllegalArgumentException instead of NullPointerException.
    if (!NO_ACTION.equals(onUpdate)){
      throw new IllegalArgumentException("foreignKey() onUpdate values other than NO_ACTION are not supported.");
    }

    return foreignKey(foreignTableName, foreignColumnName, onDelete);
  }

  /**
   * Copies the target's current table and column names; a later reinitialize of the target does
   * not change what this column stores.
   */
  public SchemaColumn<T> foreignKey(final SchemaColumn<T> foreignColumn, final Action onDelete)
  {
    return foreignKey(foreignColumn.getTableName(), foreignColumn.getName(), onDelete);
  }

  public SchemaColumn<T> foreignKey(final String foreignTableName, final String foreignColumnName, final Action onDelete)
  {
    // Marks the column as a foreign key and overwrites any earlier target; onDelete is stored as
    // given, null included, and returning this lets calls chain.
    this.foreignKey = true;
    this.foreignTableName = foreignTableName;
    this.foreignColumnName = foreignColumnName;
    this.onDelete = onDelete;
    return this;
  }

  public SchemaColumn<T> optimizeForNullSearches()
  {
    this.optimizeForNullSearches = true;
    return this;
  }

  public SchemaColumn<T> exportable(final boolean isExportable)
  {
    // true maps to FULLY and false to NOT; LIMITED and NONAUTHORITATIVE need
    // exportable(Exportable) or exportableNonAuthoritative.
    this.exportable = (isExportable ? Exportable.FULLY : Exportable.NOT);
    return this;
  }

  public SchemaColumn<T> exportable(final Exportable _exportable)
  {
    // Stores the value without checks, null included; toStringSummary then prints "null".
    this.exportable = _exportable;
    return this;
  }

  public SchemaColumn<T> exportableNonAuthoritative()
  {
    this.exportable = Exportable.NONAUTHORITATIVE;
    return this;
  }

  public SchemaColumn<T> auditEncryptedAsDigest()
  {
    this.auditEncryptedAsDigest = true;
    return this;
  }

  public SchemaColumn<T> auditEncryptedAsDigest(final boolean _auditEncryptedAsDigest)
  {
    this.auditEncryptedAsDigest = _auditEncryptedAsDigest;
    return this;
  }

  public SchemaColumn<T> naming()
  {
    this.naming = true;
    return this;
  }

  public SchemaColumn<T> caseInsensitive()
  {
    this.caseInsensitive = true;
    return this;
  }

  public SchemaColumn<T> uniqueKey()
  {
    // The no-argument form chooses UNIQUE_ON_NON_NULLABLE_COLUMN.
    return uniqueKey(UniqueType.UNIQUE_ON_NON_NULLABLE_COLUMN);
  }

  public SchemaColumn<T> uniqueKey(final UniqueType _uniqueType)
  {
    // Refusing null keeps uniqueType one of the enum values that isUnique and equals compare.
    if (_uniqueType == null)
    {
      // FIXME support null? If so, make sure to support it everywhere.
      throw new IllegalArgumentException("'null' is an invalid value for uniqueType. Use the UniqueType enum.");
    }
    this.uniqueType = _uniqueType;
    return this;
  }

  public SchemaColumn<T> uniqueValueCanBeDuplicated(final boolean canBeDuplicated)
  {
    this.uniqueValueCanBeDuplicated = canBeDuplicated;
    return this;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // Returns just the name; toStringSummary gives every attribute.
    return name;
  }

  /**
   * @return
   * @see #allowNull
   */
  public boolean isAllowNull()
  {
    return allowNull;
  }

  public Exportable getExportable()
  {
    return exportable;
  }

  public boolean isAuditEncryptedAsDigest()
  {
    return auditEncryptedAsDigest;
  }

  /**
   * @return
   * @see #naming
   */
  public boolean isNamingColumn()
  {
    return naming;
  }

  /**
   * @return
   * @see #caseInsensitive
   */
  public boolean isCaseInsensitive()
  {
    return caseInsensitive;
  }

  /**
   * @return
   * @see #uniqueValueCanBeDuplicated
   */
  public boolean isUniqueValueCanBeDuplicated()
  {
    return uniqueValueCanBeDuplicated;
  }

  public boolean isAutoIncrement()
  {
    return autoIncrement;
  }

  public Object getDefaultValue()
  {
    return defaultValue;
  }

  public String getTableName()
  {
    return tableName;
  }

  public String getName()
  {
    return name;
  }

  public boolean isPrimaryKey()
  {
    return primaryKey;
  }

  /**
   * @param dbInstance database instance
   * @return
   * @see #getSize(DBInstance, int, Types.Type)
   */
  public int getSize(final DBInstance dbInstance)
  {
    // Resolves this column's stored size for its own type through the static overload.
    return getSize(dbInstance, size, getType());
  }

  /**
   * Support the special values for {@link #MAX_INDEXED_SIZE} and {@link #MAX_SIZE}.
   * Positive values are returned as-is.
   * @param dbInstance database instance
   * @param size the possibly special value for size
   * @param type
   * @return value which should be used in place of size
   */
  public static int getSize(final DBInstance dbInstance, final int size, final Types.Type type)
  {
    // Positive sizes pass through unchanged: a size of 40 returns 40 without consulting the
    // database.
    if (size > 0)
    {
      return size;
    }
    // If getMaxSqlIndex returned 900, a VARCHAR with MAX_INDEXED_SIZE would resolve to 450; any
    // other type, including a null type, makes this marker throw.
    if (size == MAX_INDEXED_SIZE)
    {
      if (Types.Type.VARCHAR.equals(type))
      {
        return dbInstance.getMaxSqlIndex() / 2;
      }
      throw new IllegalArgumentException("MAX_INDEXED_SIZE is currently only supported with VARCHAR");
    }
    // MAX_SIZE or 0
    return dbInstance.getMaxColumnSize(type);
  }

  public int getPrecision()
  {
    return precision;
  }

  public int getScale()
  {
    return scale;
  }

  public Types.Type getType()
  {
    return type;
  }

  /**
   * @return
   * @see #foreignColumnName
   */
  public String getForeignColumnName()
  {
    return foreignColumnName;
  }

  public boolean isForeignKey()
  {
    return foreignKey;
  }

  /**
   * @return
   * @see #foreignTableName
   */
  public String getForeignTableName()
  {
    return foreignTableName;
  }

  public boolean isOptimizeForNullSearches()
  {
    return optimizeForNullSearches;
  }

  public Action getOnDelete()
  {
    return onDelete;
  }

  public boolean isUnique()
  {
    // True for all three UNIQUE kinds; only NOT_UNIQUE or a null uniqueType gives false.
    return UniqueType.UNIQUE_ON_NON_NULLABLE_COLUMN.equals(getUniqueType())
            || UniqueType.UNIQUE_EXCLUDING_NULL_ON_NULLABLE_COLUMN.equals(getUniqueType())
            || UniqueType.UNIQUE_INCLUDING_NULL_ON_NULLABLE_COLUMN.equals(getUniqueType());
  }

  public UniqueType getUniqueType()
  {
    return uniqueType;
  }

  /**
   * @return summary of this SchemeColumn
   */
  public String toStringSummary()
  {
    // Builds a one-line description of every attribute in a fixed order; nullable strings and
    // enums print "null".
    final StringBuilder summary = new StringBuilder();
    // The TABLE prefix appears only when a table name is set.
    if (tableName != null) {
      summary.append("TABLE: ");
      summary.append(tableName);
      summary.append(" ");
    }
    summary.append("COLUMN: ");
    summary.append(name);
    summary.append(" Type: ");
    summary.append(type.toString());
    summary.append(" defaultValue: ");
    // A non-null default on a TIMESTAMP or DATE column is shown as CURRENT_TIMESTAMP rather than
    // its value; other types are formatted through Types.getStringFromProperty.
    if (defaultValue == null)
    {
      summary.append("null");
    }
    else if (type.equals(Types.TIMESTAMP) || type.equals(Types.DATE))
    {
      summary.append("CURRENT_TIMESTAMP");
    }
    else
    {
      summary.append(Types.getStringFromProperty(type, defaultValue));
    }

    summary.append(" allowNull: ");
    summary.append(allowNull);
    summary.append(" size: ");
    summary.append(size);
    summary.append(" precision: ");
    summary.append(precision);
    summary.append(" scale: ");
    summary.append(scale);
    summary.append(" primaryKey: ");
    summary.append(primaryKey);
    summary.append(" autoIncrement: ");
    summary.append(autoIncrement);
    summary.append(" exportable: ");
    if (exportable == null)
    {
      summary.append("null");
    }
    else
    {
      summary.append(exportable.toString());
    }
    summary.append(" auditEncryptedAsDigest: ");
    summary.append(auditEncryptedAsDigest);
    summary.append(" foreignKey: ");
    summary.append(foreignKey);
    summary.append(" foreignTableName: ");
    if (foreignTableName == null)
    {
      summary.append("null");
    }
    else
    {
      summary.append(foreignTableName.toString());
    }
    summary.append(" foreignColumnName: ");
    if (foreignColumnName == null)
    {
      summary.append("null");
    }
    else
    {
      summary.append(foreignColumnName.toString());
    }
    summary.append(" onDelete: ");
    if (onDelete == null)
    {
      summary.append("null");
    }
    else
    {
      summary.append(onDelete.toString());
    }
    summary.append(" unique: "); // unique is computed based on uniqueType
    summary.append(isUnique());
    summary.append(" uniqueValueCanBeDuplicated: ");
    summary.append(uniqueValueCanBeDuplicated);
    summary.append(" naming: ");
    summary.append(naming);
    summary.append(" caseInsensitive: ");
    summary.append(caseInsensitive);
    summary.append(" foreignKeyConstraintName: ");
    if (foreignKeyConstraintName == null)
    {
      summary.append("null");
    }
    else
    {
      summary.append(foreignKeyConstraintName.toString());
    }
    summary.append(" uniqueConstraintName: ");
    if (uniqueConstraintName == null)
    {
      summary.append("null");
    }
    else
    {
      summary.append(uniqueConstraintName.toString());
    }
    summary.append(" createNonClusteredIndex: ");
    summary.append(createNonClusteredIndex);
    summary.append(" optimizeForNullSearches: ");
    summary.append(optimizeForNullSearches);
    return summary.toString();
  }

  public String getForeignKeyConstraintName()
  {
    return foreignKeyConstraintName;
  }

  /**
   * Constraint names change only through these setters; constructors leave them null, and the copy
   * constructor carries them over.
   */
  public void setForeignKeyConstraintName(final String _foreignKeyConstraintName)
  {
    this.foreignKeyConstraintName = _foreignKeyConstraintName;
  }

  public String getUniqueConstraintName()
  {
    return uniqueConstraintName;
  }

  public void setUniqueConstraintName(final String _uniqueConstraintName)
  {
    this.uniqueConstraintName = _uniqueConstraintName;
  }

  /**
   * Plain setters that replace the key flags given at construction.
   */
  public void setAutoIncrement(final boolean _autoIncrement)
  {
    this.autoIncrement = _autoIncrement;
  }

  public void setPrimaryKey(final boolean _primaryKey)
  {
    this.primaryKey = _primaryKey;
  }

  public boolean isCreateNonClusteredIndex()
  {
    return this.createNonClusteredIndex;
  }

  public void setCreateNonClusteredIndex(final boolean createNonClusteredIndex)
  {
    this.createNonClusteredIndex = createNonClusteredIndex;
  }

  /**
   * Convenience method for where( Where.EQUAL, value );
   */
  public Where eq(final T value)
  {
    return where(Where.EQUAL, value);
  }
  
  /**
   * Convenience method for where( Where.EQUAL_CASE_INSENSITIVE, value );
   */
  public Where eqCaseInsensitive(final T value)
  {
    return where(Where.EQUAL_CASE_INSENSITIVE, value);
  }

  /**
   * Convenience method for where( Where.IS_NULL, null );
   */
  public Where isNull()
  {
    // The cast to T selects the where(Operator, T) overload; an uncast null would also match the
    // array, Collection and Select overloads and would not compile.
    return where(Where.IS_NULL, (T) null);
  }

  /**
   * Convenience method for where( Where.IS_NOT_NULL, null );
   */
  public Where isNotNull()
  {
    return where(Where.IS_NOT_NULL, (T) null);
  }

  /**
   * Convenience method for a Where on this column with Where.IN and the given values.
   */
  public Where in(final T[] values)
  {
    // The array and Collection forms build the Where directly with the IN operator instead of
    // going through where().
    return new Where(this, Where.IN, values);
  }

  /**
   * Convenience method for a Where on this column with Where.IN and the given values.
   */
  public Where in(final Collection<T> values)
  {
    return new Where(this, Where.IN, values);
  }

  /**
   * Builds a Where on this column with the given operator and value.
   */
  public Where where(final Where.Operator operator, final T value)
  {
    return new Where(this, operator, value);
  }

  /**
   * Builds a Where on this column with the given operator and values.
   */
  public Where where(final Where.Operator operator, final T[] value)
  {
    return new Where(this, operator, value);
  }

  /**
   * Builds a Where on this column with the given operator and values.
   */
  public Where where(final Where.Operator operator, final Collection<T> value)
  {
    return new Where(this, operator, value);
  }

  /**
   * Builds a Where on this column with the given operator and sub-select.
   */
  public Where where(final Where.Operator operator, final Select select)
  {
    return new Where(this, operator, select);
  }

  /**
   * @return trim option
   */
  public TrimOption getTrimOption()
  {
    // Each read writes the stored size into the TrimOption before returning it, so maxLength can
    // be a marker such as -1 rather than a resolved length; the result is null when no trim option
    // was given.
    if (this.trimOption != null)
    {
      this.trimOption.setMaxLength(size);
    }
    return this.trimOption;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object obj)
  {
    // The instanceof test comes first, so null and unrelated types give false; T is not stored, so
    // columns that differ only in T and have identical fields are equal.
    if (!(obj instanceof SchemaColumn<?>))
    {
      return false;
    }
    if (this == obj)
    {
      return true;
    }
    SchemaColumn<?> rhs = (SchemaColumn<?>) obj;
    // Compares every field, including the trim option, whose equality also covers the maxLength
    // written into it.
    return new EqualsBuilder().append(tableName, rhs.tableName).append(name, rhs.name).append(autoIncrement, rhs.autoIncrement).append(
            primaryKey, rhs.primaryKey).append(allowNull, rhs.allowNull).append(exportable, rhs.exportable).append(
            auditEncryptedAsDigest,
            rhs.auditEncryptedAsDigest).append(type, rhs.type).append(
            size, rhs.size).append(precision, rhs.precision).append(scale,
            rhs.scale).append(defaultValue, rhs.defaultValue).append(foreignKey,
            rhs.foreignKey).append(foreignTableName, rhs.foreignTableName).append(foreignColumnName,
            rhs.foreignColumnName).append(onDelete, rhs.onDelete).append(uniqueType,
            rhs.uniqueType).append(uniqueValueCanBeDuplicated,
            rhs.uniqueValueCanBeDuplicated).append(naming, rhs.naming).append(caseInsensitive,
            rhs.caseInsensitive).append(foreignKeyConstraintName,
            rhs.foreignKeyConstraintName).append(uniqueConstraintName,
            rhs.uniqueConstraintName).append(createNonClusteredIndex,
            rhs.createNonClusteredIndex).append(optimizeForNullSearches,
            rhs.optimizeForNullSearches).append(trimOption, rhs.trimOption).isEquals();
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Hashes a subset of the fields that equals compares, which keeps equal columns hashing alike;
    // any field added here must also be compared in equals.
    final HashCodeBuilder h = new HashCodeBuilder(113, 41);
    h.append(tableName);
    h.append(name);
    h.append(autoIncrement);
    h.append(primaryKey);
    h.append(allowNull);
    h.append(exportable);
    h.append(type);
    h.append(size);
    h.append(defaultValue);
    h.append(foreignKey);
    h.append(foreignTableName);
    h.append(foreignColumnName);
    h.append(onDelete);
    h.append(uniqueType);
    h.append(optimizeForNullSearches);
    h.append(trimOption);
    return h.hashCode();
  }

}
