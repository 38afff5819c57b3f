/*
 * Defines one column of the host table as an immutable value object, created through
 * ColumnBuilder. The builder rejects a missing name or visibility tester and fills in defaults:
 * alignment by column type, the core namespace, and the shared default search configurer for
 * searchable columns. Two static helpers prepare columns for display: one reorders a collection by
 * display priority from high to low, and the other filters icon columns out of that ordered list.
 * Each column hands searching and sorting to pluggable configurers. Visibility needs both its
 * tester and an administrator setting keyed by namespace and unprefixed name. Optional display
 * options are kept in a sparse map and read back with a runtime type check.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.HostQueryConverter;
import com.dranotix.persistence1.SchemaColumn;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.ColumnKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Class represent the Host Table column definition
 *
 */
public class HostsBeanColumn<T>
{
    /** Valid values (intended to be used in HostsBean). */
    public enum DisplayPriority
    {
        /**
         * Declaration order matters: HIGH_TO_LOW is this order reversed, so adding a constant here
         * changes where columns with that priority are placed by rebuildOrderedColumns.
         */
        LOW,
        MEDIUM,
        HIGH
    }

    /**
     * values() returns a new array on every call, so reversing this copy in the static block below
     * does not affect the enum. LOW, MEDIUM, HIGH becomes HIGH, MEDIUM, LOW.
     */
    private static final DisplayPriority[] HIGH_TO_LOW = DisplayPriority.values();
    /**
     * This block runs after the field initializer above, so the array exists before it is
     * reversed; swapping their textual order would reverse a null array.
     */
    static
    {
        // values() is declared low to high, so reverse it
        ArrayUtils.reverse(HIGH_TO_LOW);
    }

    /**
     * Convert a list of columns to an ordered list of ordered columns based on the DisplayPriority of the columns.
     * Order is high to low and order within the same priority is preserved (not changed).  The returned list is a new
     * list, and is thus mutable.
     *
     * @param <S>
     * @param columns
     * @return A new list with the columns in order by priority, high to low
     */
    static <S> List<HostsBeanColumn<S>> rebuildOrderedColumns(Collection<HostsBeanColumn<S>> columns)
    {
        // Makes one full pass over the input for each priority, which is a stable bucket sort. For
        // example, A(LOW), B(HIGH), C(MEDIUM), D(HIGH) gives B, D, C, A. A column whose priority
        // is null makes equals throw a NullPointerException.
        List<HostsBeanColumn<S>> newColumnsInOrder = new ArrayList<HostsBeanColumn<S>>();
        for (DisplayPriority priority : HIGH_TO_LOW)
        {
            for (HostsBeanColumn<S> column : columns)
            {
                if (column.getDisplayPriority().equals(priority))
                {
                    newColumnsInOrder.add(column);
                }
            }
        }

        return newColumnsInOrder;
    }

    /**
     * Create a new list containing all of the columns that are of the
     * column type ICON in the orderedColumns list.  Order will be maintained.
     *
     * @param <S>
     * @param orderedColumns
     * @return a list of the icon columns in the source list order
     */
    static <S> List <HostsBeanColumn<S>> rebuildIconColumns(List<HostsBeanColumn<S>> orderedColumns)
    {
        // Keeps the input order, so when given the output of rebuildOrderedColumns the icon
        // columns come out grouped by priority, high first.
        List<HostsBeanColumn<S>> newIconColumns = new ArrayList<HostsBeanColumn<S>>();
        for (HostsBeanColumn<S> column : orderedColumns)
        {
            if (column.getColumnType() == ColumnType.ICON)
            {
                newIconColumns.add(column);
            }
        }

        return newIconColumns;
    }

    /** Valid values (intended to be used in HostsBean). */
    public enum ColumnType
    {
        TEXT(""),
        HTML("html"),
        /**
         * The string passed to each constant is returned unchanged by getTypeForDataTable.
         */
        ICON("icon");

        private String typeForDataTable;

        private ColumnType(String info)
        {
            typeForDataTable = info;
        }

        public String getTypeForDataTable()
        {
            return typeForDataTable;
        }
    }

    public enum DisplayOption
    {
        /**
         * Used as a key in a column's displayOptions map. getText reads this option as a Boolean
         * to decide whether an icon column also shows its display name.
         */
        ICON_COLUMN_DISPLAY_TEXT
    }

    /**
     * Pairs a stored value with its localizable label. Both fields are final and set only by the
     * constructor.
     */
    public static class HostColumnEnumValue
    {
        private final String value;
        private final Resource displayName;

        public HostColumnEnumValue(String value_, Resource displayName_)
        {
            value = value_;
            displayName = displayName_;
        }

        public String getValue()
        {
            return value;
        }

        public Resource getDisplayName()
        {
            return displayName;
        }
    }

    /**
     * Called through addToSearch, and only when the column is searchable.
     */
    public static abstract class AbstractSearchConfigurer<T>
    {
        public abstract void addColumnToSearch(HostsBeanColumn<T> hostsBeanColumn, AdvancedSearch2<T> search);
    }

    public static final class DefaultSearchConfigurer extends AbstractSearchConfigurer<Object>
    {
        @Override
        public void addColumnToSearch(HostsBeanColumn<Object> hostsBeanColumn, AdvancedSearch2<Object> search)
        {
            // The lookup and the mapping both use getColumnName, the encoded namespace-and-name
            // form of the key, not the unprefixed name. Nothing is registered unless
            // HostQueryConverter has a mapping for that exact string.
            if (hostsBeanColumn.isSearchable())
            {
                if (HostQueryConverter.mappingExistsForProperty(hostsBeanColumn.getColumnName()))
                {
                    SchemaColumn propertyColumn = HostQueryConverter.getColumnForProperty(hostsBeanColumn.getColumnName());
                    if (propertyColumn != null)
                    {
                        search.addSearchColumnMap(hostsBeanColumn.getColumnName(), propertyColumn);
                    }
                    else
                    {
                        // A mapping exists but resolves to no schema column, so the name is
                        // registered against the "hosts" table with the two remaining arguments
                        // null.
                        search.addSearchColumnMap(hostsBeanColumn.getColumnName(),
                                                  "hosts",
                                                  null,
                                                  null);
                    }
                }
            }
        }
    }

    /**
     * Returns the default search configurer.
     *
     * @return The default search configurer
     */
    public static AbstractSearchConfigurer getDefaultSearchConfigurer()
    {
        // Returned as a raw type, so build can assign this Object-typed instance to an
        // AbstractSearchConfigurer<T> for any T through an unchecked conversion.
        return DEFAULT_SEARCH_CONFIGURER;
    }

    /**
     * One shared instance serves every searchable column that has no configurer of its own; it
     * holds no fields.
     */
    private static final DefaultSearchConfigurer DEFAULT_SEARCH_CONFIGURER = new DefaultSearchConfigurer();

    /**
     * Optional: there is no default, and addSortingDefinition does nothing when a column has none.
     */
    public static abstract class AbstractSortConfigurer<T>
    {
        public abstract void addSortingDefinition(HostsBeanColumn<T> hostsBeanColumn, Sorting2<T> sorting);
    }

    /**
     * Defaults before build: HIGH priority, not searchable, sortable, TEXT type, width 100, no
     * extra auto-resize width. Align and namespace stay null until build fills them.
     */
    public static class ColumnBuilder<T>
    {
        private String columnName;
        private Resource displayName;
        private AssetPath displayIcon;
        private DisplayPriority displayPriority = DisplayPriority.HIGH;
        private boolean searchable = false;
        private boolean sortable = true;
        private boolean isDisplayMandatory = false;
        private ColumnType columnType = ColumnType.TEXT;
        private String tooltipProperty;
        private String boldProperty;
        private String className;
        private int width = 100;
        private int extraWidthForAutoResize = 0;
        private String align;

        private List<HostColumnEnumValue> possibleEnumValues;

        private AbstractVisibilityTester visibilityTester;
        private AbstractSearchConfigurer<T> searchConfigurer;
        private AbstractSortConfigurer<T> sortConfigurer;

        private Namespace namespace;
        private Map<DisplayOption,Object> displayOptions;

        /**
         * Sets the required name up front. With the no-arg constructor, columnName must be called
         * before build, or build throws.
         */
        public ColumnBuilder(String columnName_)
        {
            this.columnName = columnName_;
        }

        public ColumnBuilder()
        {
        }

        public ColumnBuilder<T> columnName(String columnName_)
        {
            this.columnName = columnName_;
            return this;
        }

        public ColumnBuilder<T> displayName(Resource displayName_)
        {
            this.displayName = displayName_;
            return this;
        }

        public ColumnBuilder<T> displayIcon(AssetPath displayIcon_)
        {
            this.displayIcon = displayIcon_;
            return this;
        }

        public ColumnBuilder<T> displayPriority(DisplayPriority displayPriority_)
        {
            this.displayPriority = displayPriority_;
            return this;
        }

        public ColumnBuilder<T> searchable(boolean searchable_)
        {
            this.searchable = searchable_;
            return this;
        }

        public ColumnBuilder<T> sortable(boolean sortable_)
        {
            this.sortable = sortable_;
            return this;
        }

        public ColumnBuilder<T> isDisplayMandatory(boolean isDisplayMandatory_)
        {
            this.isDisplayMandatory = isDisplayMandatory_;
            return this;
        }

        public ColumnBuilder<T> columnType(ColumnType columnType_)
        {
            this.columnType = columnType_;
            return this;
        }

        public ColumnBuilder<T> tooltipProperty(String tooltipProperty_)
        {
            this.tooltipProperty = tooltipProperty_;
            return this;
        }

        public ColumnBuilder<T> boldProperty(String boldProperty_)
        {
            this.boldProperty = boldProperty_;
            return this;
        }

        public ColumnBuilder<T> className(String className_)
        {
            this.className = className_;
            return this;
        }

        /**
         * Set the width of the column in pixels.
         */
        public ColumnBuilder<T> width(int width_)
        {
            this.width = width_;
            return this;
        }

        /**
         * Set the extra width used for the column during auto-resize.
         * @param extraWidth_
         */
        public ColumnBuilder<T> extraWidthForAutoResize(int extraWidth_)
        {
            this.extraWidthForAutoResize = extraWidth_;
            return this;
        }

        /**
         * Set how the contents of the column are aligned. Valid values:
         * <ul>
         *   <li>left</li>
         *   <li>right</li>
         *   <li>center</li>
         * </ul>
         * @throws IllegalArgumentException Thrown if the provided align value is not null and not one of the three valid options
         */
        public ColumnBuilder<T> align(String align_) throws IllegalArgumentException
        {
            // The comparison is exact and case-sensitive, so "Left" throws an
            // IllegalArgumentException with no message. Null is accepted and means build will
            // choose the alignment.
            if (align_ != null &&
                ! (align_.equals("left") || align_.equals("right") || align_.equals("center")))
            {
                throw new IllegalArgumentException();
            }
            this.align = align_;
            return this;
        }

        public ColumnBuilder<T> visibilityTester(AbstractVisibilityTester visibilityTester_)
        {
            this.visibilityTester = visibilityTester_;
            return this;
        }

        public ColumnBuilder<T> searchConfigurer(AbstractSearchConfigurer<T> searchConfigurer_)
        {
            this.searchConfigurer = searchConfigurer_;
            return this;
        }

        public ColumnBuilder<T> sortConfigurer(AbstractSortConfigurer<T> sortConfigurer_)
        {
            this.sortConfigurer = sortConfigurer_;
            return this;
        }

        /**
         * Use this to display possible values for an enum based column instead of the value list
         * @param possibleEnum_ A HostColumnEnumValue that represents a possible value
         * @return This object, so that methods can be chained.
         */
        public ColumnBuilder<T> addPossibleValue(HostColumnEnumValue possibleEnum_)
        {
            // The list is created lazily, so a column with no values added reports null from
            // getPossibleValues, not an empty list. Duplicate values are kept in call order.
            if (this.possibleEnumValues == null)
            {
                this.possibleEnumValues = new ArrayList<HostColumnEnumValue>();
            }
            this.possibleEnumValues.add(possibleEnum_);
            return this;
        }

        public ColumnBuilder<T> addDisplayOption(DisplayOption option, Object value)
        {
            // Also created lazily. A second call with the same option replaces the earlier value.
            // The built column receives this same map instance.
            if (displayOptions == null)
            {
                displayOptions = new HashMap<HostsBeanColumn.DisplayOption,Object>();
            }
            displayOptions.put(option, value);
            return this;
        }

        public ColumnBuilder<T> namespace(Namespace namespace_)
        {
            this.namespace = namespace_;
            return this;
        }

        public HostsBeanColumn<T> build() throws IllegalStateException
        {
            // Only these two fields are required. Every other field has a default or is allowed to
            // be null.
            if (this.columnName == null)
            {
                throw new IllegalStateException("A column name is required");
            }
            if (this.visibilityTester == null)
            {
                throw new IllegalStateException("A visibility tester is required");
            }

            // The builder's field is replaced by the unmodifiable view, so calling
            // addPossibleValue on this builder after build throws an
            // UnsupportedOperationException.
            if (this.possibleEnumValues != null)
            {
                possibleEnumValues = Collections.unmodifiableList(possibleEnumValues);
            }

            // A searchable column always ends up with a configurer. A non-searchable one may keep
            // null, because addToSearch checks isSearchable before using it.
            if (this.searchable && searchConfigurer == null)
            {
                this.searchConfigurer = getDefaultSearchConfigurer();
            }

            // ICON columns default to center and every other type to left. The chosen value is
            // stored in the builder, so building again after changing the type keeps the first
            // default.
            if (this.align == null)
            {
                if (this.columnType == ColumnType.ICON)
                {
                    this.align = "center";
                }
                else
                {
                    this.align = "left";
                }
            }

            // The same namespace goes into both the ColumnKey and the stored namespace that
            // isVisible uses for the administrator setting key.
            if (this.namespace == null)
            {
                this.namespace = CoreNamespace.CNS;
            }

            // The name and namespace together form the ColumnKey. getColumnName returns its
            // encoded form and getUnprefixedColumnName returns the bare name.
            return new HostsBeanColumn<T>(new ColumnKey(this.namespace, this.columnName),
                                          this.displayName,
                                          this.displayIcon,
                                          this.displayPriority,
                                          this.columnType,
                                          this.visibilityTester,
                                          this.isDisplayMandatory,
                                          this.searchable,
                                          this.sortable,
                                          this.searchConfigurer,
                                          this.sortConfigurer,
                                          this.width,
                                          this.extraWidthForAutoResize,
                                          this.align,
                                          this.tooltipProperty,
                                          this.boldProperty,
                                          this.className,
                                          this.possibleEnumValues,
                                          this.namespace,
                                          this.displayOptions);

        }

    }

    /**
     * This field holds the namespaced key, not a plain string, despite its name.
     */
    private final ColumnKey columnName;
    private final DisplayPriority displayPriority;
    private final Resource displayName;
    private final AssetPath displayIcon;
    private final boolean searchable;
    private final boolean sortable;
    private final boolean isDisplayMandatory;
    private final ColumnType columnType;
    private final String tooltipProperty;
    private final String boldProperty;
    private final String className;
    private final int width;
    private final int extraWidthForAutoResize;
    private final String align;

    private final List<HostColumnEnumValue> possibleEnumValues;
    private final AbstractVisibilityTester visibilityTester;
    private final AbstractSearchConfigurer<T> searchConfigurer;
    private final AbstractSortConfigurer<T> sortConfigurer;
    private final Namespace namespace;
    /**
     * Not final, and null when the builder never received a display option; containsDisplayOption
     * checks for that.
     */
    private Map<DisplayOption, Object> displayOptions;

    /**
     * @param align_ this value must be one of the three valid css align keywords: left, right, center
     */
    HostsBeanColumn(
        ColumnKey columnName_,
        Resource displayName_,
        AssetPath displayIcon_,
        DisplayPriority displayPriority_,
        ColumnType columnType_,
        AbstractVisibilityTester visibilityTester_,
        boolean isDisplayMandatory_,
        boolean searchable_,
        boolean sortable_,
        AbstractSearchConfigurer<T> searchConfigurer_,
        AbstractSortConfigurer<T> sortConfigurer_,
        int width_,
        int extraWidthForAutoResize_,
        String align_,
        String tooltipProperty_,
        String boldProperty_,
        String className_,
        List<HostColumnEnumValue> possibleEnumValues_,
        Namespace namespace_,
        Map<DisplayOption,Object> displayOptions_)
    {
        // The constructor is package-private and performs no checks, so the defaults and
        // validation exist only when a column is created through ColumnBuilder.
        this.columnName = columnName_;
        this.displayIcon = displayIcon_;
        this.displayPriority = displayPriority_;
        this.displayName = displayName_;
        this.isDisplayMandatory = isDisplayMandatory_;
        this.searchable = searchable_;
        this.sortable = sortable_;
        this.searchConfigurer = searchConfigurer_;
        this.sortConfigurer = sortConfigurer_;
        this.columnType = columnType_;
        this.width = width_;
        this.extraWidthForAutoResize = extraWidthForAutoResize_;
        this.align = align_;
        this.visibilityTester = visibilityTester_;
        this.tooltipProperty = tooltipProperty_;
        this.className = className_;
        this.possibleEnumValues = possibleEnumValues_;
        this.boldProperty = boldProperty_;
        this.namespace = namespace_;
        this.displayOptions = displayOptions_;
    }

    /**
     * Returns the encoded namespaced form, which the default search configurer uses as both lookup
     * key and search column name.
     */
    public String getColumnName()
    {
        return columnName.encode();
    }

    /**
     * Return the column name without its namespace prefix
     */
    public String getUnprefixedColumnName()
    {
        return columnName.getKey();
    }

    public DisplayPriority getDisplayPriority()
    {
        return displayPriority;
    }

    public Resource getDisplayName()
    {
        return displayName;
    }

    public AssetPath getDisplayIcon()
    {
        return displayIcon;
    }

    /**
     * Each column may have a displayName defined. In case that the column is icon we need to show the text too.
     * This is controlled by adding the display option ICON_COLUMN_DISPLAY_TEXT
     *
     * @param locale
     * @return Returns the text for the current column, or null if it has no display name. For icon columns
     *         the ICON_COLUMN_DISPLAY_TEXT option needs to be added with the value Boolean.TRUE to get text
     */
    public String getText(Locale locale)
    {
        // Non-icon columns return their localized display name. Icon columns return it only when
        // ICON_COLUMN_DISPLAY_TEXT is set to Boolean.TRUE. An icon column with a display name but
        // without that option returns null, as does any column without a display name.
        String returned = null;
        if ((this.columnType != ColumnType.ICON) && (this.displayName != null))
        {
            returned = this.displayName.getString(locale);
        }
        if (this.columnType == ColumnType.ICON && (this.displayName != null))
        {
            // Asking for Boolean.class means a non-Boolean value stored under this option makes
            // getDisplayOption throw an IllegalArgumentException instead of returning null.
            Boolean displayText = this.getDisplayOption(DisplayOption.ICON_COLUMN_DISPLAY_TEXT, Boolean.class);
            if (displayText!=null && Boolean.TRUE.equals(displayText))
            {
                returned = this.displayName.getString(locale);
            }
        }
        return returned;
    }

    /**
     * Ignores the column type, so icon columns still get header text in exports whenever a display
     * name exists.
     */
    public String getExportText(Locale locale)
    {
        String returned = null;
        if (this.displayName != null)
        {
            returned = this.displayName.getString(locale);
        }
        return returned;
    }

    public boolean isDisplayMandatory()
    {
        return isDisplayMandatory;
    }

    public boolean isSearchable()
    {
        return searchable;
    }

    public boolean isSortable()
    {
        return sortable;
    }

    /**
     * Relies on build having supplied a configurer for every searchable column.
     */
    public void addToSearch(AdvancedSearch2<T> search)
    {
        if (this.isSearchable())
        {
            this.searchConfigurer.addColumnToSearch(this, search);
        }
    }

    /**
     * Depends only on whether a sort configurer is present, not on the sortable flag.
     */
    public void addSortingDefinition(Sorting2<T> sorting)
    {
        if (this.sortConfigurer != null)
        {
            this.sortConfigurer.addSortingDefinition(this, sorting);
        }
    }

    public ColumnType getColumnType()
    {
        return this.columnType;
    }

    public int getWidth()
    {
        return width;
    }

    public int getExtraWidthForAutoResize()
    {
        return extraWidthForAutoResize;
    }

    public String getAlign()
    {
        return align;
    }

    public String getTooltipProperty()
    {
        return tooltipProperty;
    }

    public String getBoldProperty()
    {
        return boldProperty;
    }

    public String getClassName()
    {
        return this.className;
    }

    public List<HostColumnEnumValue> getPossibleValues()
    {
        return this.possibleEnumValues;
    }

    public boolean isVisible(UserContext context, String settingsKeyPrefix, boolean hideUnlicensedModules)
    {
        // Both conditions must hold. The tester runs first, so the administrator setting is never
        // read for a column the tester hides. For example, with prefix "x." and name "status", the
        // setting key is "x.status.visible" in this column's namespace.
        return this.isVisible(hideUnlicensedModules, context) && Security.getAdministratorSettingAsBoolean(context, new AdminSettingKey(this.namespace, settingsKeyPrefix + this.getUnprefixedColumnName() + ".visible"));
    }

    public boolean isVisible(boolean hideUnlicensedModules, ILimitedContext context)
    {
        // build guarantees the tester is non-null for columns created through ColumnBuilder.
        return this.visibilityTester.isVisible(hideUnlicensedModules, context);
    }

    public Namespace getNamespace()
    {
        return this.namespace;
    }

    public boolean containsDisplayOption(DisplayOption option)
    {
        // A column built without display options has a null map, which counts as containing no
        // option.
        if (this.displayOptions != null)
        {
            return this.displayOptions.containsKey(option);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public <Y> Y getDisplayOption(DisplayOption option, Class<Y> valueType)
    {
        // Null arguments are treated as a programming error and throw, unlike a missing option,
        // which returns null.
        if (option == null || valueType == null)
        {
            throw new IllegalArgumentException("Option or class parameter should not be null");
        }

        if (!this.containsDisplayOption(option))
        {
            return null;
        }

        Object optionValue = this.displayOptions.get(option);

        // An option stored with a null value is treated the same as an absent option.
        if (optionValue == null)
        {
            return null;
        }

        Class<?> objClass = optionValue.getClass();
        // The check uses the value's runtime class, so asking for Object.class always succeeds,
        // while asking for Boolean.class when a String was stored throws. Because of this check,
        // the unchecked cast below cannot fail.
        if (valueType.isAssignableFrom(objClass))
        {
            return (Y) optionValue;
        }
        else
        {
            throw new IllegalArgumentException("Value is neither type or super type of class : " + valueType.getName());
        }
    }

}
