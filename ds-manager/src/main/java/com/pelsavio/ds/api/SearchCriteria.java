/*
 * Describes one test inside a search filter as a request body that Jackson reads and writes under
 * the root name searchCriteria. Each kind of test pairs an enum naming the comparison with a value
 * field, beside single fields for boolean and null tests and four fields bounding a date range; a
 * null field means that part was not supplied. Instances are filled either through the setters or
 * through the with methods, which change and return the same instance so calls can be chained.
 * stringCriteriaToNumericCriteria rewrites a string test on a numeric field, in place, into the
 * matching numeric test.
 */
package com.pelsavio.ds.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonRootName("searchCriteria")
@ApiModel(description = "Defines search criteria for use within a SearchFilter. Identifies the field of an object to test, the value to test against, and the type of test to perform, such as \\\"equal\"\\ or \\\"greater-than\"\\.")
public class SearchCriteria
{
    @ApiModelProperty("Test to perform on the object id, used in conjuction with the IDValue. Default \"equal\".")
    private IDTest idTest;

    /**
     * Boxed so that an absent ID stays null; the Integer overload of withIDValue widens into this
     * same Long.
     */
    @ApiModelProperty("ID used by the IDTest. Required when using an idTest.")
    private Long idValue;

    @ApiModelProperty("Name of the field to be tested. Required for all tests except idTest.")
    private String fieldName;

    @ApiModelProperty("Boolean test, suitable for boolean fields. Default \"true\".")
    private Boolean booleanTest;
    
    @ApiModelProperty("Numeric test, suitable for numeric fields, used in conjuction with the numericValue. Default \"equal\".")
    private NumericTest numericTest;
    
    @ApiModelProperty("Value used by the numericTest. Required when performing a numericTest.")
    private Double numericValue;

    @ApiModelProperty("String test, suitable for string fields, used in conjuction with the stringValue and stringWildcards. Default \"equal\".")
    private StringTest stringTest;
    
    @ApiModelProperty("Value used by the stringTest. Required when performing a stringTest.")
    private String stringValue;
    
    @ApiModelProperty("Controls whether or not wildcard characters (`%` and `_`) are treated as wildcards (true) or regular characters (false). Default \"true\".")
    private Boolean stringWildcards;
    
    @ApiModelProperty("Choice test, suitable for enum fields, used in conjuction with the choiceValue. Default \"equal\".")
    private ChoiceTest choiceTest;

    @ApiModelProperty("Value used by the choiceTest. Required when performing a choiceTest.")
    private String choiceValue;

    @ApiModelProperty("First (low) date used to find objects within a date range.  Null (the default) implies no lower limit on the date range.")
    private Long firstDateValue;
    
    @ApiModelProperty("Indicates whether the results should include (true) or exclude (false) an exact match for the firstDateValue. Default \"true\".")
    private Boolean firstDateInclusive;
    
    @ApiModelProperty("Last (high) date used to find objects within a date range.  Null (the default) implies no upper limit on the date range.")
    private Long lastDateValue;
    
    @ApiModelProperty("Indicates whether the results should include (true) or exclude (false) an exact match for the lastDateValue. Default \"true\".")
    private Boolean lastDateInclusive;

    @ApiModelProperty("Null test, suitable for finding fields containing a null value.")
    private Boolean nullTest;
    
    @ApiModelProperty("Version test, suitable for version fields, used in conjuction with the versionValue. Default \"equal\".")
    private VersionTest versionTest;
    
    @ApiModelProperty("Value used by the versionTest. Required when performing a versionTest.")
    private String versionValue;

    public static enum StringTest
    {
        @JsonProperty("equal") EQUAL(1),
        @JsonProperty("not-equal") NOT_EQUAL(2);
        
        private int id;
        StringTest(int id) { this.id = id; }
        public int getID() { return id; }
        
        /**
         * Linear scan over the constants; an ID with no constant, such as 3, yields null rather
         * than an exception, so callers must check the result.
         */
        static StringTest getByID(int id)
        {
            for (StringTest t: values()) {
                if (t.id == id) {
                    return t;
                }
            }
            return null;
        }
    }
    
    /**
     * Mirrors StringTest constant for constant with the same IDs, 1 and 2, but as a distinct type
     * used by the choice fields.
     */
    public static enum ChoiceTest
    {
        @JsonProperty("equal") EQUAL(1),
        @JsonProperty("not-equal") NOT_EQUAL(2);
        
        private int id;
        ChoiceTest(int id) { this.id = id; }
        public int getID() { return id; }
        
        /**
         * Returns null for any ID other than 1 or 2, like StringTest.getByID.
         */
        static ChoiceTest getByID(int id)
        {
            for (ChoiceTest t: values()) {
                if (t.id == id) {
                    return t;
                }
            }
            return null;
        }
    }
    
    /**
     * Each constant carries a two-letter short name, for example lt for LESS_THAN, which is
     * separate from its JSON name less-than.
     */
    public static enum NumericTest
    {
        @JsonProperty("less-than") LESS_THAN("lt"),
        @JsonProperty("less-than-or-equal") LESS_THAN_OR_EQUAL("le"),
        @JsonProperty("equal") EQUAL("eq"),
        @JsonProperty("greater-than-or-equal") GREATER_THAN_OR_EQUAL("ge"),
        @JsonProperty("greater-than") GREATER_THAN("gt"),
        @JsonProperty("not-equal") NOT_EQUAL("ne");

        private String name;

        NumericTest(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Matches the short name, not the JSON name: getByName("ge") returns GREATER_THAN_OR_EQUAL
         * while getByName("greater-than-or-equal") returns null; a null argument also gives null
         * because equals is called on each constant's non-null name.
         */
        static NumericTest getByName(String name) {
            for (NumericTest numericComparison : values()) {
                if (numericComparison.name.equals(name)) {
                    return numericComparison;
                }
            }

            return null;
        }
        
        /**
         * EQUAL maps to EQUAL and any other string test maps to NOT_EQUAL, which with the two
         * shown StringTest constants is an exact match; a null input stays null.
         */
        public static NumericTest fromStringTest(final StringTest stringTest) {
            if (stringTest != null) {
                return stringTest == StringTest.EQUAL ? EQUAL : NOT_EQUAL;
            } else {
                return null;
            }
        }
    }
    
    /**
     * The same six comparisons and short names as NumericTest, applied to idValue instead of a
     * named field.
     */
    public static enum IDTest
    {
        @JsonProperty("less-than") LESS_THAN("lt"),
        @JsonProperty("less-than-or-equal") LESS_THAN_OR_EQUAL("le"),
        @JsonProperty("equal") EQUAL("eq"),
        @JsonProperty("greater-than-or-equal") GREATER_THAN_OR_EQUAL("ge"),
        @JsonProperty("greater-than") GREATER_THAN("gt"),
        @JsonProperty("not-equal") NOT_EQUAL("ne");

        private String name;

        IDTest(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Same short-name lookup as NumericTest.getByName, returning null for an unknown or null
         * name.
         */
        static IDTest getByName(String name) {
            for (IDTest numericComparison : values()) {
                if (numericComparison.name.equals(name)) {
                    return numericComparison;
                }
            }

            return null;
        }
    }
    
    
    /**
     * The same six comparisons again, applied to versionValue, which stays a String rather than a
     * number.
     */
    public static enum VersionTest
    {
        @JsonProperty("less-than") LESS_THAN("lt"),
        @JsonProperty("less-than-or-equal") LESS_THAN_OR_EQUAL("le"),
        @JsonProperty("equal") EQUAL("eq"),
        @JsonProperty("greater-than-or-equal") GREATER_THAN_OR_EQUAL("ge"),
        @JsonProperty("greater-than") GREATER_THAN("gt"),
        @JsonProperty("not-equal") NOT_EQUAL("ne");

        private String name;

        VersionTest(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns null when no constant has the given short name.
         */
        static VersionTest getByName(String name) {
            for (VersionTest versionComparison : values()) {
                if (versionComparison.name.equals(name)) {
                    return versionComparison;
                }
            }

            return null;
        }
    }
    
    /**
     * Runs in two steps: validation whenever stringValue is set, then conversion only when
     * numericValue is still null. A non-numeric string therefore always raises
     * BadRequestException, whose resource carries fieldName, even when a numeric value was already
     * supplied.
     */
    public void stringCriteriaToNumericCriteria()
    {        
        if (stringValue != null)
        {
            // Accepts an optional sign, digits and an optional fraction: "-12.5", "+7" and "40"
            // pass, while "1e3", ".5", "12." and " 7" are rejected.
            if (!stringValue.matches("[+-]?\\d+(\\.\\d+)?"))
                throw new BadRequestException(new Resource(CoreNamespace.CNS, "search.stringToNumericExceptionSearch", new Object[] { this.fieldName }));
        }
                
        // An explicit numericValue wins; in that case the string fields are kept as they were and
        // nothing is converted.
        if ((stringValue != null) && (numericValue == null))
        {
            // The check above guarantees Double.valueOf can parse the string, so "-12.5" becomes
            // -12.5 here.
            setNumericValue(Double.valueOf(getStringValue()));
            // A string EQUAL becomes NumericTest.EQUAL and NOT_EQUAL becomes
            // NumericTest.NOT_EQUAL; with no string test the numeric test stays null.
            setNumericTest((stringTest != null) ? NumericTest.fromStringTest(stringTest) : null);
            // Clearing both string fields leaves only the numeric test set, so a second call finds
            // stringValue null and changes nothing.
            setStringTest(null);
            setStringValue(null);
            return;
        }    
    }
    
    /**
     * Jackson would derive the name idtest from a getter called getIDTest, so the annotation pins
     * the JSON name to idTest to match the field.
     */
    @JsonProperty("idTest")
    public IDTest getIDTest()
    {
        return this.idTest;
    }
    
    public void setIDTest(IDTest idTest)
    {
        this.idTest = idTest;
    }
    
    public SearchCriteria withIDTest(IDTest idTest)
    {
        this.idTest = idTest;
        return this;
    }
    
    /**
     * Pins the JSON name to idValue for the same reason as getIDTest.
     */
    @JsonProperty("idValue")
    public Long getIDValue()
    {
        return this.idValue;
    }
    
    public void setIDValue(Long idValue)
    {
        this.idValue = idValue;
    }
    
    public SearchCriteria withIDValue(Long idValue)
    {
        this.idValue = idValue;
        return this;
    }
    
    /**
     * Widening int to long is exact; a null argument fails with NullPointerException when unboxed.
     */
    public SearchCriteria withIDValue(Integer idValue)
    {
        this.idValue = idValue.longValue();
        return this;
    }
    
    public String getFieldName()
    {
        return this.fieldName;
    }
    
    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }
    
    public SearchCriteria withFieldName(String fieldName)
    {
        this.fieldName = fieldName;
        return this;
    }
    
    public Boolean getBooleanTest()
    {
        return this.booleanTest;
    }
    
    public void setBooleanTest(Boolean booleanTest)
    {
        this.booleanTest = booleanTest;
    }
    
    public SearchCriteria withBooleanTest(Boolean booleanTest)
    {
        this.booleanTest = booleanTest;
        return this;
    }
    
    public NumericTest getNumericTest()
    {
        return this.numericTest;
    }
    
    public void setNumericTest(NumericTest numericTest)
    {
        this.numericTest = numericTest;
    }
    
    public SearchCriteria withNumericTest(NumericTest numericTest)
    {
        this.numericTest = numericTest;
        return this;
    }
    
    public Double getNumericValue()
    {
        return this.numericValue;
    }
    
    public void setNumericValue(Double numericValue)
    {
        this.numericValue = numericValue;
    }
    
    /**
     * Converts to double, so longs above 2^53 can lose precision: 9007199254740993 is stored as
     * 9007199254740992; a null argument throws on unboxing.
     */
    public SearchCriteria withNumericValue(Long numericValue)
    {
        this.numericValue = numericValue.doubleValue();
        return this;
    }
    
    public SearchCriteria withNumericValue(Double numericValue)
    {
        this.numericValue = numericValue;
        return this;
    }
    
    /**
     * Every int converts exactly to double, so 42 is stored as 42.0; a null argument throws
     * NullPointerException on unboxing.
     */
    public SearchCriteria withNumericValue(Integer numericValue)
    {
        this.numericValue = (double) numericValue.longValue();
        return this;
    }
    
    public StringTest getStringTest()
    {
        return this.stringTest;
    }
    
    public void setStringTest(StringTest stringTest)
    {
        this.stringTest = stringTest;
    }
    
    public SearchCriteria withStringTest(StringTest stringTest)
    {
        this.stringTest = stringTest;
        return this;
    }
    
    public String getStringValue()
    {
        return this.stringValue;
    }
    
    public void setStringValue(String stringValue)
    {
        this.stringValue = stringValue;
    }
    
    public SearchCriteria withStringValue(String stringValue)
    {
        this.stringValue = stringValue;
        return this;
    }
    
    /**
     * Returns the boxed field as is, so null means the flag was not supplied.
     */
    public Boolean isStringWildcards()
    {
        return this.stringWildcards;
    }
    
    public void setStringWildcards(Boolean stringWildcards)
    {
        this.stringWildcards = stringWildcards;
    }
    
    public SearchCriteria withStringWildcards(Boolean stringWildcards)
    {
        this.stringWildcards = stringWildcards;
        return this;
    }
    
    public ChoiceTest getChoiceTest()
    {
        return this.choiceTest;
    }
    
    public void setChoiceTest(ChoiceTest choiceTest)
    {
        this.choiceTest = choiceTest;
    }
    
    public SearchCriteria withChoiceTest(ChoiceTest choiceTest)
    {
        this.choiceTest = choiceTest;
        return this;
    }
    
    public String getChoiceValue()
    {
        return this.choiceValue;
    }
    
    public void setChoiceValue(String choiceValue)
    {
        this.choiceValue = choiceValue;
    }
    
    public SearchCriteria withChoiceValue(String choiceValue)
    {
        this.choiceValue = choiceValue;
        return this;
    }
    
    public Long getFirstDateValue()
    {
        return this.firstDateValue;
    }

    public void setFirstDateValue(Long firstDateValue)
    {
        this.firstDateValue = firstDateValue;
    }
    
    /**
     * Sets firstDateValue; the with name omits the Value suffix used by the getter and setter.
     */
    public SearchCriteria withFirstDate(Long firstDateValue)
    {
        this.firstDateValue = firstDateValue;
        return this;
    }
    
    public Boolean getFirstDateInclusive()
    {        
        return this.firstDateInclusive;
    }
    
    public void setFirstDateInclusive(Boolean firstDateInclusive)
    {
        this.firstDateInclusive = firstDateInclusive;
    }
    
    public SearchCriteria withFirstDateInclusive(Boolean firstDateInclusive)
    {
        this.firstDateInclusive = firstDateInclusive;
        return this;
    }
    
    public Long getLastDateValue()
    {
        return this.lastDateValue;
    }
    
    /**
     * Writes lastDateValue and pairs with getLastDateValue despite the shorter name.
     */
    public void setLastDate(Long lastDateValue)
    {
        this.lastDateValue = lastDateValue;
    }
    
    public SearchCriteria withLastDate(Long lastDateValue)
    {
        this.lastDateValue = lastDateValue;
        return this;
    }
    
    public Boolean getLastDateInclusive()
    {
        return this.lastDateInclusive;
    }
    
    public void setLastDateInclusive(Boolean lastDateInclusive)
    {
        this.lastDateInclusive = lastDateInclusive;
    }
    
    public SearchCriteria withLastDateInclusive(Boolean lastDateInclusive)
    {
        this.lastDateInclusive = lastDateInclusive;
        return this;
    }
    
    public Boolean getNullTest()
    {
        return this.nullTest;
    }
    
    public void setNullTest(Boolean nullTest)
    {
        this.nullTest = nullTest;
    }
    
    public SearchCriteria withNullTest(Boolean nullTest)
    {
        this.nullTest = nullTest;
        return this;
    }
    
    public VersionTest getVersionTest()
    {
        return this.versionTest;
    }
    
    public void setVersionTest(VersionTest versionTest)
    {
        this.versionTest = versionTest;
    }
    
    public SearchCriteria withVersionTest(VersionTest versionTest)
    {
        this.versionTest = versionTest;
        return this;
    }
    
    public String getVersionValue()
    {
        return this.versionValue;
    }
    
    public void setVersionValue(String versionValue)
    {
        this.versionValue = versionValue;
    }
    
    public SearchCriteria withVersionValue(String versionValue)
    {
        this.versionValue = versionValue;
        return this;
    }
}
