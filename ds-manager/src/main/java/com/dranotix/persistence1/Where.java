package com.dranotix.persistence1;

import com.dranotix.persistence1.Types.Type;
import com.dranotix.persistence1.db.DBInstance;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to build WHERE clauses.
 */
public final class Where implements Cloneable, ITableAnalyser {
    static final Log log = LogFactory.getLog( Where.class );
    
    /**
     * When true, creating a Where with a NULL value and an operator other than IS_NULL / IS_NOT_NULL throws a
     * RuntimeException; otherwise only a warning is logged.
     */
    public static boolean throwRuntimeExceptionOnNullWhere = false;

    /**
     * Identifies the operator to use in a WHERE clause.
     */
    public enum Operator {
        EQUAL, NOT_EQUAL, LIKE, NOT_LIKE,
        EQUAL_CASE_INSENSITIVE, NOT_EQUAL_CASE_INSENSITIVE,
        LIKE_CASE_INSENSITIVE, NOT_LIKE_CASE_INSENSITIVE, GREATER_THAN,
        LESS_THAN, GREATER_THAN_OR_EQUAL_TO, LESS_THAN_OR_EQUAL_TO, IS_NULL,
        IS_NOT_NULL, IN, NOT_IN, IN_CASE_INSENSITIVE, NOT_IN_CASE_INSENSITIVE;

        /**
         * convertWhereForDBInstance widens negative operators to match NULL, and turns them into
         * IS NOT NULL rather than IS NULL when it replaces an empty string.
         */
        public boolean isNegative() {
            switch (this) {
                case NOT_EQUAL:
                case NOT_LIKE:
                case NOT_EQUAL_CASE_INSENSITIVE:
                case NOT_LIKE_CASE_INSENSITIVE:
                case IS_NOT_NULL:
                case NOT_IN:
                case NOT_IN_CASE_INSENSITIVE:
                    return true;
            }
            return false;
        }

        /**
         * Case-insensitive operators append the same token as their plain forms, and nothing here
         * changes case. No spaces are added around the token.
         */
        public void toString( StringBuilder query ) {
            switch ( this ) {
            case EQUAL:
            case EQUAL_CASE_INSENSITIVE:
                query.append( '=' );
                break;
            case NOT_EQUAL:
            case NOT_EQUAL_CASE_INSENSITIVE:
                query.append( "!=" );
                break;
            case LIKE:
            case LIKE_CASE_INSENSITIVE:
                query.append( "LIKE" );
                break;
            case NOT_LIKE:
            case NOT_LIKE_CASE_INSENSITIVE:
                query.append( "NOT LIKE" );
                break;
            case GREATER_THAN:
                query.append( '>' );
                break;
            case LESS_THAN:
                query.append( '<' );
                break;
            case GREATER_THAN_OR_EQUAL_TO:
                query.append( ">=" );
                break;
            case LESS_THAN_OR_EQUAL_TO:
                query.append( "<=" );
                break;
            case IS_NULL:
                query.append( "IS NULL" );
                break;
            case IS_NOT_NULL:
                query.append( "IS NOT NULL" );
                break;
            case IN:
            case IN_CASE_INSENSITIVE:
                query.append( "IN" );
                break;
            case NOT_IN:
            case NOT_IN_CASE_INSENSITIVE:
                query.append( "NOT IN" );
                break;
            default:
                throw new IllegalArgumentException( "Unknown where operator " + this );
            }
        }
    }

    /**
     * Identifies which type of WHERE clause will be created.
     */
    public enum Connector {
        AND, OR
    }

    /**
     * Identifies the type of {@link Where} object.
     */
    public enum Mode {
        /** identifies a {@link Where} object which contains subexpressions */
        CONNECTOR,
        /** identifies a {@link Where} object which contains one value */
        SINGLEVALUE,
        /** identifies a {@link Where} object which contains several values */
        MULTIPLEVALUES,
        /** identifies a {@link Where} object which contains a subselect */
        SUBSELECT
    }

    /** identifies the operator to use in a WHERE clause */
    public static final Operator EQUAL = Operator.EQUAL;
    public static final Operator NOT_EQUAL = Operator.NOT_EQUAL;
    public static final Operator LIKE = Operator.LIKE;
    public static final Operator NOT_LIKE = Operator.NOT_LIKE;
    public static final Operator EQUAL_CASE_INSENSITIVE = Operator.EQUAL_CASE_INSENSITIVE;
    public static final Operator NOT_EQUAL_CASE_INSENSITIVE = Operator.NOT_EQUAL_CASE_INSENSITIVE;
    public static final Operator LIKE_CASE_INSENSITIVE = Operator.LIKE_CASE_INSENSITIVE;
    public static final Operator NOT_LIKE_CASE_INSENSITIVE = Operator.NOT_LIKE_CASE_INSENSITIVE;
    public static final Operator IN = Operator.IN;
    public static final Operator NOT_IN = Operator.NOT_IN;
    public static final Operator IN_CASE_INSENSITIVE = Operator.IN_CASE_INSENSITIVE;
    public static final Operator NOT_IN_CASE_INSENSITIVE = Operator.NOT_IN_CASE_INSENSITIVE;
    public static final Operator GREATER_THAN = Operator.GREATER_THAN;
    public static final Operator LESS_THAN = Operator.LESS_THAN;
    public static final Operator GREATER_THAN_OR_EQUAL_TO = Operator.GREATER_THAN_OR_EQUAL_TO;
    public static final Operator LESS_THAN_OR_EQUAL_TO = Operator.LESS_THAN_OR_EQUAL_TO;
    public static final Operator IS_NULL = Operator.IS_NULL;
    public static final Operator IS_NOT_NULL = Operator.IS_NOT_NULL;
    /** identifies the connector to use in a WHERE clause */
    public static final Connector OR = Connector.OR;
    public static final Connector AND = Connector.AND;

    private Where where1;

    private Connector connector;

    private Where where2;

    private String table;

    private String column;
    
    private ISqlExpressionBuilder sqlExpression;

    private Operator operator;

    private Type type;

    private Object value;

    private Object[] values;

    private Select select;

    private Mode mode;

    private boolean modeConvertedToSubSelect;
    
    private boolean parentWhereModeConvertedToConnector;

    private boolean useEscape = false;
    
    private boolean explicitContainsNullValue = false;

    /**
     * Object.clone copies fields shallowly, so a clone shares the values array, the Select and any
     * child Wheres. Callers reassign fields on the clone rather than changing what it shares.
     */
    @Override
    public Object clone() {
        try {
            // Where implements Cloneable, so this call does not throw.
            return super.clone();
        } catch ( CloneNotSupportedException e ) {
            log.error( "Where must implement cloning" );
            return this;
        }
    }

    @Override
    public String toString() {
        if ( Mode.CONNECTOR.equals( mode ) ) {
            return "Where [where1=" + where1 + ", connector=" + connector + ", where2=" + where2 + "]";
        } else {
            return "Where [connector=" + connector + ", table=" + table + ", column=" + column + ", operator="
                    + operator + ", type=" + type + ", value=" + value + ", values=" + Arrays.toString( values )
                    + ", select=" + select + ", mode=" + mode + ", modeConvertedToSubSelect="
                    + modeConvertedToSubSelect + "]";
        }
    }

    /*
     * ***********************************************************************
     * Constructors
     * ***********************************************************************
     */

    public Where( Where where1, Connector connector, Where where2 ) {
        // The operands are stored, not copied. operator stays null, which getOperator reports as
        // EQUAL.
        this.where1 = where1;
        this.connector = connector;
        this.where2 = where2;
        this.mode = Mode.CONNECTOR;
    }

    public Where( String column, Integer value ) {
        this( null, column, EQUAL, Type.INTEGER, value );
    }

    public Where( String column, Long value ) {
        this( null, column, EQUAL, Type.BIGINT, value );
    }
    
    public Where( String column, String value ) {
        this( null, column, EQUAL, Type.VARCHAR, value );
    }
    
    public Where( String column, boolean value ) {
        this( null, column, EQUAL, Type.BOOLEAN, Boolean.valueOf( value ) );
    }

    public <T> Where( SchemaColumn<T> column, T value ) {
        this( column.getTableName(), column.getName(), EQUAL, column.getType(), value );
    }

    public Where( String column, Operator operator ) {
        // No value is passed, so any operator other than IS_NULL or IS_NOT_NULL triggers the main
        // constructor's null-value check. The type is INTEGER whatever the column holds.
        this( null, column, operator, Type.INTEGER, null );
    }

    public <T> Where( SchemaColumn<T> column, Operator operator ) {
        this( column.getTableName(), column.getName(), operator, column.getType(), null );
    }

    public <T> Where( String alias, SchemaColumn<T> column, Operator operator ) {
        this( alias, column.getName(), operator, column.getType(), null );
    }

    public Where( String table, String column, Operator operator ) {
        this( table, column, operator, Type.INTEGER, null );
    }

    /**
     * If more than one value is passed to <tt>value</tt>, an array must be created and passed to this constructor.
     */
    public Where( String column, Operator operator, Type type, Object value ) {
        this( null, column, operator, type, value );
    }
    
    public <T> Where( String column, Operator operator, Type type, Collection<T> value) {
        // The array from toArray selects the Object[] constructor, so the result is
        // MULTIPLEVALUES. A null collection fails here.
        this( null, column, operator, type, value.toArray( ) );
    }

    public <T> Where( SchemaColumn<T> column, Operator operator, T value ) {
        this( column.getTableName(), column.getName(), operator, column.getType(), value );
    }
    
    public <T> Where( String table, SchemaColumn<T> column, Operator operator, T value ) {
        this( table, column.getName(), operator, column.getType(), value );
    }
    
    public <T> Where( String table, String column, Operator operator, Type type, T value ) {
        this.table = table;
        this.column = column;
        this.operator = operator;
        this.type = type;
        this.values = null;
        this.mode = Mode.SINGLEVALUE;
        
        // operator must not be null here. The exception is thrown and caught inside this block so
        // the logged warning carries the caller's stack trace. With
        // throwRuntimeExceptionOnNullWhere set, a RuntimeException carrying only the message is
        // thrown instead; otherwise the Where is built with a null value.
        if ( value == null && ! this.operator.equals(IS_NULL) && !this.operator.equals(IS_NOT_NULL)) {
            try {
            	throw new Exception("Invalid use of " + this.operator.toString()+ " with a NULL value for column: " + column);
            } catch (Exception ex) {
            	if ( throwRuntimeExceptionOnNullWhere ) {
            		throw new RuntimeException(ex.getMessage());
            	}
                log.warn(ex.getMessage(), ex);
            }
        }
        
        this.setValue( value );
        return;
    }

    /**
     * Creates a Where comparing the column against several values. A <tt>null</tt> array creates a single-value
     * Where without a value.
     */
    public Where( String column, Operator operator, Type type, Object[] values ) {
        this( null, column, operator, type, values );
    }

    public <T> Where( SchemaColumn<T> column, Operator operator, T[] values ) {
        this( column.getTableName(), column.getName(), operator, column.getType(), values );
    }

    public <T> Where( SchemaColumn<T> column, Operator operator, Collection<T> values ) {
        this( column.getTableName(), column.getName(), operator, column.getType(), values.toArray() );
    }

    public <T> Where( SchemaColumn<T> column, Operator operator, Select select ) {
        this( column.getTableName(), column.getName(), operator, select );
        // The column-count and type check is skipped when the Select reports no schema columns.
        if ( ( select.getSchemaColumns() != null ) ) {
            if ( select.getSchemaColumns().size() != 1 ) {
                throw new IllegalArgumentException( "Select statement must have only 1 column" );
            } else if ( ! column.getType().equals( select.getSchemaColumns().get( 0 ).getType() ) ) {
                throw new IllegalArgumentException( "Schema column type and select type do not match" );
            }
        }
    }
    
    public Where( String table, String column, Operator operator, Type type, Object[] values ) {
        this.table = table;
        this.column = column;
        this.operator = operator;
        this.type = type;
        this.value = null;
        // A null array gives SINGLEVALUE with both value and values null. Unlike the single-value
        // constructor, this one makes no null check and logs no warning.
        this.mode = values == null ? Mode.SINGLEVALUE : Mode.MULTIPLEVALUES;
        this.setValues( values );
        return;
    }

    public Where( String column, Operator operator, Select select ) {
        this( null, column, operator, select );
    }

    public Where( String column, Operator operator, String jdbcEscape ) {
        this( /* table = */ null, column, operator,  /* type = */ Types.LITERAL_SQL, jdbcEscape );
        return;
    }

    /**
     * Used to compare two columns.
     */
    public <T> Where( SchemaColumn<T> leftColumn, Operator operator, SchemaColumn<T> rightColumn ) {
        // The right column travels as a ConcatExpression value. convertWhereForDBInstance renders
        // it to SQL for the instance, and toPredicate rejects it.
        this( leftColumn.getTableName(), leftColumn.getName(), operator, Types.LITERAL_SQL,
                new ConcatExpression().withColumn( rightColumn ) );
        return;
    }
    
    public <T> Where( String alias, SchemaColumn<T> leftColumn, Operator operator, SchemaColumn<T> rightColumn ) {
        this( alias, leftColumn.getName(), operator, Types.LITERAL_SQL,
                new ConcatExpression().withColumn( rightColumn ) );
        return;
    }

    public Where( String table, String column, Operator operator, Select select ) {
        this.table = table;
        this.column = column;
        this.operator = operator;
        this.select = select;
        this.mode = Mode.SUBSELECT;
    }

    /**
     * If more than one value is passed to <tt>values</tt>, an array must be created and passed to this constructor.
     * @param sqlExpression A ISqlExpressionBuilder which will be evaluated and used as a left-hand side expression. 
     * E.g. {@link ConcatExpression} to compare against a Concat expression.
     */
    public <T> Where( ISqlExpressionBuilder sqlExpression, Operator operator, Type type, T value ) {
        this( null, null, operator, type, value);
        // sqlExpression is set after delegation, so table and column stay null and any null-value
        // warning names column null. Such Wheres are not widened to match NULL for negative
        // operators.
        this.sqlExpression = sqlExpression;
    }

    /**
     * If more than one value is passed to <tt>values</tt>, an array must be created and passed to this constructor.
     * @param sqlExpression A ISqlExpressionBuilder which will be evaluated and used as a left-hand side expression. 
     * E.g. {@link ConcatExpression} to compare against a Concat expression.
     */
    public <T> Where( ISqlExpressionBuilder sqlExpression, Operator operator, Type type, Object[] values ) {
        this( null, null, operator, type, values);
        this.sqlExpression = sqlExpression;
    }

    /*
     * ***********************************************************************
     * Public methods
     * ***********************************************************************
     */

    public Where and( Where otherWhere ) {
        return new Where( this, AND, otherWhere );
    }

    public Where or( Where otherWhere ) {
        return new Where( this, OR, otherWhere );
    }

    public Criteria criteria() {
        return new Criteria( this );
    }

    /*
     * ***********************************************************************
     * Getters & Setters
     * ***********************************************************************
     */

    public String getColumn() {
        return this.column;
    }

    /**
     * See sqlExpression construct.
     * @return
     */
    public ISqlExpressionBuilder getSqlExpression() {
        return this.sqlExpression;
    }

    public Connector getConnector() {
        return this.connector;
    }

    public Operator getOperator() {
        // Connector Wheres never set an operator, so they report EQUAL.
        if ( this.operator == null ) {
            return EQUAL;
        }
        return this.operator;
    }

    public String getTable() {
        return this.table;
    }

    public Object getValue() {
        return this.value;
    }

    public Where getWhere1() {
        return this.where1;
    }

    public Where getWhere2() {
        return this.where2;
    }

    void setWhere1(Where where1) {
        this.where1 = where1;
    }

    void setWhere2(Where where2) {
        this.where2 = where2;
    }

    public Type getType() {
        return this.type;
    }

    public Object[] getValues() {
        return this.values;
    }

    public Select getSelect() {
        return this.select;
    }

    public void setSelect( Select select ) {
        this.select = select;
    }

    void setMode( Mode mode ) {
        this.mode = mode;
    }

    public Mode getMode() {
        return this.mode;
    }

    /**
     * Sets single value for where clause.
     * 
     * @param Object value
     */
    public void setValue( Object value ) {
        this.value = value;
    }

    /**
     * Sets multiple values for where clause.
     * 
     * @param Object[] values
     */
    public void setValues( Object[] values ) {
        this.values = values;
    }
    
    /**
     * Converts this Where into a form suited to the given database instance. Comparisons with an empty string are
     * turned into IS NULL / IS NOT NULL checks (or combined with one), negative comparisons are extended to also
     * match NULL, and SQL expression values are rendered to SQL for the database instance.
     * @throws SQLException 
     */
    public Where convertWhereForDBInstance(DBInstance dbInstance) throws SQLException {
    	
    	// Children built by addIsNullCondition carry this flag. Returning them unchanged stops a
    	// second conversion from wrapping them in yet another IS NULL connector.
    	if ( wasParentWhereModeConvertedToConnector() ) {
    		// This Where is already part of a connector created by an earlier conversion; leave it unchanged.
    		return this;
    	}
    	
    	// result starts as this and is replaced by a clone before any change, so this Where is
    	// never modified by the conversion.
    	Where result = this;
    	if (value != null) {
    		if (value instanceof String) {
	    		String strValue = (String)value;
    			StringBuilder emptyStringWithLiteralPrefix = new StringBuilder();
    			// A value equal to the instance's literal prefix followed by two single quotes
    			// counts as empty, just like the zero-length string.
    			dbInstance.appendLiteralPrefix(emptyStringWithLiteralPrefix).append('\'').append('\'');
	    		List<Operator> likeOperators = Arrays.asList(new Operator[]{Where.LIKE, Where.LIKE_CASE_INSENSITIVE, Where.NOT_LIKE, Where.NOT_LIKE_CASE_INSENSITIVE});
	    		if (strValue.length() != 0 && !strValue.equals(emptyStringWithLiteralPrefix.toString())) {
	    			// In SQL, NULL never satisfies LIKE '%%'. This branch adds IS NULL OR the
	    			// original, or for the NOT LIKE forms IS NOT NULL AND the original.
	    			if(strValue.equals("%%") && likeOperators.contains(operator)) {
	    				result = (Where)this.clone();
	    				result.addIsNullCondition(true);
	    			} else if(operator.isNegative() && this.sqlExpression == null && !this.explicitContainsNullValue){
	    				// Negative operators also match rows where the column is NULL.
	    					result = (Where)this.clone();
	    					// Passing false always gives IS NULL OR, so NOT_EQUAL 'x' becomes (col
	    					// IS NULL OR col != 'x').
	    					result.addIsNullCondition(false);
	    			}			
				} else {
					result = (Where)this.clone();
					// This is the empty-string branch. Without special handling, EQUAL '' becomes
					// (IS NULL OR = '') and NOT_EQUAL '' becomes (IS NOT NULL AND != ''). With
					// special handling, the operator is replaced by IS NULL or IS NOT NULL and the
					// value is left set.
					if ( ! dbInstance.typeNeedsSpecialEmptyStringHandling(type) ) {
						// Match NULL as well as the empty string by adding an IS NULL condition.
						result.addIsNullCondition(true);
					} else
					{
						result.operator = operator.isNegative() ? Operator.IS_NOT_NULL : Operator.IS_NULL;
					}
				}
	    	} else if (value instanceof ISqlExpressionBuilder ) {
	    		// Special handling for SQL expressions:
	    		// convert it to SQL from the DBInstance since it is based on the data source type.
	    		result = (Where)this.clone();
    			// Only the clone receives the rendered SQL string; this Where keeps the builder.
    			result.value = ((ISqlExpressionBuilder)value).toSQL(dbInstance);
	    	}
    	} else if (values != null) {
	    	// Replicates the above EMPTY_STRING handling for multi-value Wheres (e.g. IN/NOT IN expressions).
			boolean hasEmptyString = false;
			// Only zero-length String elements count as empty in this loop.
			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof String) {
					String strValue = (String)values[i];
					if (strValue.isEmpty() ) {
						hasEmptyString = true;
						break;
					}
				}
			}
			if (hasEmptyString) {
				// Note the presence of the EmptyString is interesting for any DBInstance.
				result = (Where)this.clone();
				// On a special-handling instance, a single empty element becomes a SINGLEVALUE IS
				// NULL or IS NOT NULL check, and the values array stays on the clone. On other
				// instances IN ('') becomes (col IS NULL OR col IN ('')).
				if (values.length == 1) {
					if (dbInstance.typeNeedsSpecialEmptyStringHandling(type)) {
						result.mode = Mode.SINGLEVALUE;
						result.operator = operator.isNegative() ? Operator.IS_NOT_NULL: Operator.IS_NULL;
						return result;
					} else 
					{ // Match NULL as well as the empty string.
						result.addIsNullCondition(true);
						return result;
					}
				} else {
					// We have a multi-valued expression *with* EMPTY_STRING values.
					if ( dbInstance.typeNeedsSpecialEmptyStringHandling(type) ) {
						// Remove the EMPTY_STRING elements; the IS NULL condition added below covers them.
						result.values = Stream.of(values).filter(v -> ! StringUtils.isEmpty((String)v) ).toArray();
					}
					// For every database an IS NULL condition is added.
					result.addIsNullCondition(true);			
				}
			} else if (values.length >= 1) {
				// values.length is at least 1 here. A negative multi-value Where is not widened to
				// match NULL when it has a null element or when the explicit flag is set.
				if (operator.isNegative() && sqlExpression == null && !containsNullValue()) {
					result = (Where)this.clone();
					result.addIsNullCondition(false);
				}
			}
	    }
    	return result;
    }
    
    // Turns this Where into a connector joining an IS [NOT] NULL check with a copy of the original condition.
    private void addIsNullCondition(boolean negateIfNegativeOperator) {
    	// Only a negative operator with the flag set gets IS NOT NULL joined by AND; every other
    	// case gets IS NULL joined by OR. Example: NOT_EQUAL 'x' with the flag gives (col IS NOT
    	// NULL AND col != 'x'), and without it gives (col IS NULL OR col != 'x').
    	boolean invertNullWhere = negateIfNegativeOperator && this.operator.isNegative();
    	// Both children are cloned before any field of this object changes, so they keep the
    	// original mode, operator, value and values.
    	Where whereCopy = (Where)this.clone();
    	whereCopy.setParentWhereModeConvertedToConnector();
    	Where isNullWhere = (Where)this.clone();
    	// Forcing SINGLEVALUE makes a MULTIPLEVALUES original still yield a single-value null
    	// check.
    	isNullWhere.mode = Mode.SINGLEVALUE;
    	isNullWhere.operator = invertNullWhere ? Operator.IS_NOT_NULL: Operator.IS_NULL;
    	isNullWhere.setParentWhereModeConvertedToConnector();
    	Connector isNullconnector = invertNullWhere ? AND : OR;
    	// Assigning these fields turns this object itself into the connector. Its own value,
    	// values and operator stay in place, but mode CONNECTOR makes toPredicate and toString use
    	// only the children.
    	where1 = isNullWhere;
    	connector = isNullconnector;
    	where2 = whereCopy;
    	mode = Mode.CONNECTOR;
	}

	private boolean containsNullValue() {
		// An absent or empty array reports false even when the explicit flag is set. An actual
		// null element reports true regardless of the flag.
		if(this.values == null) return false;
		if(this.values.length == 0) return false;
		for(Object v : this.values) {
			if(v == null) return true;
		}
		return explicitContainsNullValue;
	}
	
	public void setExplicitContainsNullValue(boolean containsNull) {
		// The flag propagates down the connector tree. Clones share their children, so those
		// clones see the change too.
		this.explicitContainsNullValue = containsNull;
		if(this.where1 != null) {
			this.where1.setExplicitContainsNullValue(containsNull);
		}
		if(this.where2 != null) {
			this.where2.setExplicitContainsNullValue(containsNull);
		}
	}
	

	/**
     * Sets the table name.
     * @param table
     */
    public void setTable(String table) {
        this.table = table;
    }

    public boolean isModeConvertedToSubSelect() {
        return modeConvertedToSubSelect;
    }
    
    public void setModeConvertedToSubSelect( boolean modeConverted ) {
        this.modeConvertedToSubSelect = modeConverted;
    }
    
    public boolean wasParentWhereModeConvertedToConnector() {
    	return this.parentWhereModeConvertedToConnector;
    }
    
    public void setParentWhereModeConvertedToConnector() {
    	this.parentWhereModeConvertedToConnector = true;
    }
    
    /*
     * ***********************************************************************
     * Predicate support
     * ***********************************************************************
     */

    /**
     * Constructs a {@link Predicate} representing this Where.
     * The following modes are supported:
     * - singlevalue
     * - multivalue
     * - connector
     * 
     * The following connectors are supported:
     * - OR
     * - AND
     * 
     * TODO The following modes are not yet supported:
     * - subselect
     * 
     * @param dbInstance
     * @param x
     * @return
     * @throws Exception
     */
    public <T extends PersistentReadableObject<?>> Predicate<T> toPredicate( DBInstance dbInstance, final Class<T> x ) throws Exception {
        if ( Mode.SINGLEVALUE.equals( getMode() ) ) {
            return singleValueToPredicate( x, getOperator(), getValue() );
        } else if ( Mode.MULTIPLEVALUES.equals( getMode() ) ) { 
            return multiValueToPredicate( x, getOperator() );
        } else if ( Mode.CONNECTOR.equals( getMode() ) ) {
            if ( getConnector().equals( Connector.AND ) ) {
                return this.where1.toPredicate( dbInstance, x ).and( this.where2.toPredicate( dbInstance, x ) );
            } else if ( getConnector().equals( Connector.OR ) ) {
                return this.where1.toPredicate( dbInstance, x ).or( this.where2.toPredicate( dbInstance, x ) );
            } else {
                throw new Exception( "Unpredicateable connector " + getConnector() );
            }
        } else {
            throw new Exception( "Unpredicateable mode " + getMode() );
        }
    }
    
    /**
     * Turns a LIKE pattern into a Java regex: an unescaped _ or ? becomes ., an unescaped % becomes
     * .*, and every other run of text, with a \ escape taken as the literal character after it, is
     * quoted so that it matches only itself. Example: a.b%\_c becomes \Qa.b\E.*\Q_c\E.
     */
    private static String likeToRegex( String like ) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for ( int i = 0; i < like.length(); i++ ) {
            char c = like.charAt( i );
            if ( c == '_' || c == '?' || c == '%' ) {
                regex.append( Pattern.quote( literal.toString() ) ).append( c == '%' ? ".*" : "." );
                literal.setLength( 0 );
            } else {
                literal.append( c == '\\' && i + 1 < like.length() ? like.charAt( ++i ) : c );
            }
        }
        return regex.append( Pattern.quote( literal.toString() ) ).toString();
    }

    /**
     * Class used to retrieve the table and column from the column name provided in the where statement.
     * The readableObject refers to the object corresponding to the table the column is in and the column refers to the column name only.
     * 
     * The object is found in one of three ways:
     * 1.) If the where's column contains a {@code .}, the first part names the property of the masterObject holding the sub object and the second part is the column.
     * 2.) If the where's table is set and differs from the masterObject's table, the sub object is the masterObject's property named by the table.
     * 3.) Otherwise the masterObject itself is used.
     */
    public class ColumnGetter{
    	private PersistentReadableObject readableObject;
    	private String column;
    	public ColumnGetter(PersistentReadableObject masterObject) {
    		if (Where.this.getColumn().contains(".")){
    			if (log.isDebugEnabled()) {
    				log.debug("ColumnGetter's where's column ("+Where.this.getColumn()+") contains the table name. The where object should be constructed with the table name argument.");
    			}
    			// Only the first two dot-separated parts are used, so "a.b.c" reads property a and
    			// column b. A column ending in a dot splits to one element, and parts[1] then
    			// throws.
    			String[] parts = Where.this.getColumn().split("\\.");
    			Object obj = masterObject.getProperty(parts[0]);
    			// instanceof is false for null, so a missing sub object and one of another type
    			// both end in the NullPointerException below.
    			if (obj != null && obj instanceof PersistentReadableObject){
    				this.readableObject = (PersistentReadableObject) obj;
    				this.column = parts[1];
    			} else {
    				throw new NullPointerException("Sub table not present for "+ Where.this.getColumn());
    			}
    		} else if (Where.this.getTable() != null && !Where.this.getTable().equals(masterObject.getSchemaTable().getTableName())){
    			Object obj = masterObject.getProperty(Where.this.getTable());
    			if (obj != null && obj instanceof PersistentReadableObject){
    				this.readableObject = (PersistentReadableObject) obj;
    				this.column = Where.this.getColumn();
    			} else {
    				throw new NullPointerException("Sub table not present for "+ Where.this.getColumn());
    			}
    		} else {
    			this.readableObject = masterObject;
    			this.column = Where.this.getColumn();
    		}
    	}
    	
    	public PersistentReadableObject getReadableObject(){
    		return this.readableObject;
    	}
    	
    	public String getColumnName(){
    		return this.column;
    	}
    }

    <T extends PersistentReadableObject<?>> Predicate<T> singleValueGreaterThanPredicate( Object val ) {
        return masterObject -> {
            ColumnGetter columnGetter = new ColumnGetter(masterObject);
            PersistentReadableObject target = columnGetter.getReadableObject();
            String columnName = columnGetter.getColumnName();
            // A missing property throws here instead of giving false.
            if ( ! target.containsProperty( columnName ) ) {
                throw new NullPointerException( "Value not present for " + columnName + " in table " + target.getSchemaTable().getTableName());
            }
            if ( target.getProperty( columnName ) == null ) {
                return false;
            }
            // val must already be of the class that matches the type (Date, Long, BigDecimal,
            // Integer, Float or Short); any other class fails with ClassCastException when the
            // predicate is tested. DATE and TIMESTAMP compare epoch milliseconds.
            switch ( getType() ) {
            // DATE and TIMESTAMP are compared the same way.
            case DATE: 
            case TIMESTAMP: 
                return target.getPropertyAsDate( columnName ).getTime() > ( ( java.util.Date ) val ).getTime();
            case BIGINT: 
                return target.getPropertyAsLong( columnName ) > ( Long ) val;
            case DECIMAL:
                return target.getPropertyAsBigDecimal( columnName ).compareTo( ( BigDecimal ) val ) > 0;
            case INTEGER:
                return target.getPropertyAsInteger( columnName ).intValue() > ( ( Integer ) val ).intValue();
            case REAL:
                return target.getPropertyAsFloat( columnName ) > ( Float ) val;
            case SMALLINT:
                return target.getPropertyAsShort( columnName ).shortValue() > ( ( Short ) val ).shortValue();
            default:
                throw new UnsupportedOperationException( "Unsupported type for greater-than comparison " + getType() );
            }
        };
    }
    
    /**
     * Processes the multiple values using the operator.
     * 
     * @param klass
     * @param op
     * @return
     * @throws Exception
     */
    <T extends PersistentReadableObject<?>> Predicate<T> multiValueToPredicate( final Class<T> klass, Operator op ) throws Exception {
        // IN is an OR of per-value predicates, each using EQUAL or EQUAL_CASE_INSENSITIVE
        // semantics, and the NOT_IN forms negate the IN form. An empty values array gives a
        // predicate that matches nothing.
        switch ( op ) {
        case IN:
        case IN_CASE_INSENSITIVE:
            Predicate<T> result = null;
            for ( Object val : getValues() ) {
                if ( result == null ) {
                    result = singleValueToPredicate( klass, op, val );
                } else {
                    result = result.or( singleValueToPredicate( klass, op, val ) );
                }
            }
            return result != null ? result : t -> false;
        case NOT_IN:
            return multiValueToPredicate( klass, Operator.IN ).negate();
        case NOT_IN_CASE_INSENSITIVE:
            return multiValueToPredicate( klass, Operator.IN_CASE_INSENSITIVE ).negate();
        default:
            throw new Exception( "Unsupported operator " + this.operator );
        }
    }

    /**
     * Process a single value using the operator.
     * Handles raw values, but not SqlExpressions.
     * 
     * @param klass
     * @param op
     * @param val
     * @return
     * @throws Exception
     * @throws UnsupportedOperationException
     */
    <T extends PersistentReadableObject<?>> Predicate<T> singleValueToPredicate( final Class<T> klass, Operator op, final Object val ) throws Exception, UnsupportedOperationException {
        // Builder values, such as the ConcatExpression from the column-to-column constructors, are
        // rejected here.
        if ( val instanceof ISqlExpressionBuilder ) {
            throw new UnsupportedOperationException( "Unsupported val ISqlExpressionBuilder" );
        }
        
        switch ( op ) {
        // Each negative operator is the negation of its positive form. So a missing property with
        // a non-null val fails EQUAL and therefore passes NOT_EQUAL.
        case NOT_EQUAL:
            return singleValueToPredicate( klass, Operator.EQUAL, val ).negate();
        case NOT_LIKE:
            return singleValueToPredicate( klass, Operator.LIKE, val ).negate();
        case NOT_EQUAL_CASE_INSENSITIVE:
            return singleValueToPredicate( klass, Operator.EQUAL_CASE_INSENSITIVE, val ).negate();
        case NOT_LIKE_CASE_INSENSITIVE:
            return singleValueToPredicate( klass, Operator.LIKE_CASE_INSENSITIVE, val ).negate();
        case IS_NOT_NULL:
            return singleValueToPredicate( klass, Operator.IS_NULL, val ).negate();
        case NOT_IN:
            return singleValueToPredicate( klass, Operator.IN, val ).negate();
        case NOT_IN_CASE_INSENSITIVE:
            return singleValueToPredicate( klass, Operator.IN_CASE_INSENSITIVE, val ).negate();
        
        case LIKE:
            Predicate<T> like = ( T masterObject ) -> {
                ColumnGetter columnGetter = new ColumnGetter(masterObject);
                PersistentReadableObject target = columnGetter.getReadableObject();
                String columnName = columnGetter.getColumnName();
                if ( target.containsProperty( columnName ) && target.getPropertyAsString( columnName ) != null  &&  val != null ) {
                    String likeString = ((String) val);

                    // This turns the LIKE pattern into a Java regex (see likeToRegex). String.matches
                    // needs the whole value to match, as LIKE does.
                    likeString = likeToRegex(likeString);

                    return target.getPropertyAsString( columnName ).matches( likeString );
                } else if ( ( ! target.containsProperty( columnName ) || target.getPropertyAsString( columnName ) == null ) && val == null ) {
                    return true;
                } else {
                    return false;
                }
            };
            return like;
        case LIKE_CASE_INSENSITIVE:
            Predicate<T> likeIgnoreCase = ( T masterObject ) -> {
                ColumnGetter columnGetter = new ColumnGetter(masterObject);
                PersistentReadableObject target = columnGetter.getReadableObject();
                String columnName = columnGetter.getColumnName();
                if ( target.containsProperty( columnName ) && target.getPropertyAsString( columnName ) != null  &&  val != null ) {
                    // The pattern and the column value are both lower-cased before matching.
                    String likeString = ((String) val).toLowerCase();

                    likeString = likeToRegex(likeString);

                    return target.getPropertyAsString( columnName ).toLowerCase().matches( likeString );
                } else if ( ( ! target.containsProperty( columnName ) || target.getPropertyAsString( columnName ) == null ) && val == null ) {
                    return true;
                } else {
                    return false;
                }
            };
            return likeIgnoreCase;
        case IN:
        // IN falls through to EQUAL, because multiValueToPredicate passes one element at a time.
        case EQUAL:
            // TODO Handle case insensitivity
            Predicate<T> equal = ( T masterObject ) -> {
                ColumnGetter columnGetter = new ColumnGetter(masterObject);
                PersistentReadableObject target = columnGetter.getReadableObject();
                String columnName = columnGetter.getColumnName();
                if ( target.containsProperty( columnName ) ) {
                    if ( target.getProperty( columnName ) == null ) {
                        return ( val == null );
                    }
                    switch ( getType() ) {
                    case DATE: // DATE and TIMESTAMP are compared the same way.
                    case TIMESTAMP:
                        return target.getPropertyAsDate( columnName ).getTime() == ( ( java.util.Date ) val ).getTime();
                    default:
                        // This uses the stored property's equals, so val must be of the same class
                        // as the property; Integer 5 does not equal Long 5.
                        return target.getProperty( columnName ).equals( val );
                    }
                } else {
                    // A missing property matches only a null value.
                    return ( val == null );
                }
            };
            return equal;
        // TODO Verify unspecified behavior regarding type if null
        case IN_CASE_INSENSITIVE:
        case EQUAL_CASE_INSENSITIVE:
            // TODO Consider what happens for numerical types
            Predicate<T> equalCaseInsensitive = ( T masterObject ) -> {
                ColumnGetter columnGetter = new ColumnGetter(masterObject);
                PersistentReadableObject target = columnGetter.getReadableObject();
                String columnName = columnGetter.getColumnName();
                if ( target.containsProperty( columnName ) ) {
                    // Both the property and val are treated as Strings. A null val matches only
                    // a null property.
                    return StringUtils.equalsIgnoreCase( target.getPropertyAsString( columnName ), ( String ) val );
                } else {
                    return ( val == null );
                }
            };
            return equalCaseInsensitive;
        // GREATER_THAN is the only direct comparison; the others are built from it. >= is > OR =,
        // < is NOT >=, and <= is NOT >, each only for a non-null property, as in SQL.
        case GREATER_THAN:
            return singleValueGreaterThanPredicate( val );
        case LESS_THAN:
            return singleValueToPredicate( klass, Operator.GREATER_THAN_OR_EQUAL_TO, val ).negate().and( singleValueToPredicate( klass, Operator.IS_NOT_NULL, val ) );
        case GREATER_THAN_OR_EQUAL_TO:
            return singleValueToPredicate( klass, GREATER_THAN, val ).or( singleValueToPredicate( klass, EQUAL, val ) ).and( singleValueToPredicate( klass, Operator.IS_NOT_NULL, val ) );
        case LESS_THAN_OR_EQUAL_TO:
            return singleValueToPredicate( klass, Operator.GREATER_THAN, val ).negate().and( singleValueToPredicate( klass, Operator.IS_NOT_NULL, val ) );
        case IS_NULL:
            Predicate<T> nullCheckPredicate = ( T masterObject ) -> {
                ColumnGetter columnGetter = new ColumnGetter(masterObject);
                PersistentReadableObject target = columnGetter.getReadableObject();
                String columnName = columnGetter.getColumnName();
                return target.getProperty( columnName ) == null;
            };
            return nullCheckPredicate;
        default:
            throw new Exception( "Unsupported operator " + this.operator );
        }
    }

    public boolean hasEscape() {
        return this.useEscape;
    }

    public Where withEscape() {
        // This changes the object itself and returns it; no copy is made.
        this.useEscape = true;
        return this;
    }

    @Override
    public void addTables(HashSet<String> tables) {
        // Connector nodes and Wheres without a table add null to the set, which HashSet accepts.
        tables.add( table );
        if ( where1 != null ) {
            where1.addTables( tables );
        }
        if ( where2 != null ) {
            where2.addTables( tables );
        }
        if ( sqlExpression != null ) {
            sqlExpression.addTables( tables );
        }
        if ( select != null ) {
            select.addTables( tables );
        }
    }

    @Override
    public boolean equals( Object object ) {
        // The comparison recurses into child Wheres and compares the values arrays element by
        // element. parentWhereModeConvertedToConnector and explicitContainsNullValue are ignored.
        if ( !( object instanceof Where ) ) {
            return false;
        }
        if ( this == object ) {
            return true;
        }
        Where other = ( Where ) object;
        return new EqualsBuilder()
            .append( this.where1, other.where1 )
            .append( this.connector, other.connector )
            .append( this.where2, other.where2 )
            .append( this.table, other.table )
            .append( this.column, other.column )
            .append( this.sqlExpression, other.sqlExpression )
            .append( this.operator, other.operator )
            .append( this.type, other.type )
            .append( this.value, other.value )
            .append( this.values, other.values )
            .append( this.select, other.select )
            .append( this.mode, other.mode )
            .append( this.modeConvertedToSubSelect, other.modeConvertedToSubSelect )
            .append( this.useEscape, other.useEscape)
            .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires both seeds to be odd. The hashed fields are a subset of those
        // compared in equals, so equal objects still get equal hashes.
        HashCodeBuilder h = new HashCodeBuilder( 127, 53 );
        h.append( where1 );
        h.append( connector );
        h.append( where2 );
        h.append( table );
        h.append( column );
        h.append( sqlExpression );
        h.append( operator );
        h.append( type );
        h.append( value );
        h.append( values );
        h.append( select );
        h.append( mode );
        return h.hashCode();
    }
}
