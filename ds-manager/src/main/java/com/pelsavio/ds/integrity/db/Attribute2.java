/*
 * Persistent name/value attribute row in attribute2s, owned by an entity through EntityID, whose
 * foreign key to entitys cascades. Column definitions are public static SchemaColumn constants,
 * and the shared schema table is built from them once and rebuilt on demand. getLocalizedName
 * turns the stored name into a display label through a ResourceManager.
 */
package com.pelsavio.ds.integrity.db;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

public class Attribute2 extends TNPersistentObject
{
    public static final String ENTITYID = "EntityID";
    /**
     * Entity IDs here are BIGINT and read as Long, unlike the Integer IDs in the link tables.
     */
    public static final SchemaColumn<Long> ENTITYID_COLUMN = new SchemaColumn<Long>(
        ENTITYID, Types.BIGINT, null, false).foreignKey( "entitys", "EntityID", SchemaColumn.CASCADE );

    public static final String NAME = "Name";
    public static final SchemaColumn<String> NAME_COLUMN = new SchemaColumn<String>( 
		NAME, Types.VARCHAR, "", false, 254 );

    public static final String VALUE = "Value";
    /**
     * Value and FriendlyValue share the 2000-character length and the TrimOption(false) setting;
     * Name is limited to 254.
     */
    public static final SchemaColumn<String> VALUE_COLUMN = new SchemaColumn<String>( 
		VALUE, Types.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption( false ));

    public static final String FRIENDLYVALUE = "FriendlyValue";
    public static final SchemaColumn<String> FRIENDLYVALUE_COLUMN = new SchemaColumn<String>( 
		FRIENDLYVALUE, Types.VARCHAR, "", true, 2000, new SchemaColumn.TrimOption( false ));

    public static final String TABLE_NAME = "attribute2s";

	public static final String NAME_SHA1 = "sha1";

    public Attribute2()
    {
        super();
        // Sets the inherited display-name resource key for this type.
        friendlyNameResourceKey = "all.databaseObjectNames.attribute";
    }

    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    @Override
    public SchemaTable getSchemaTable()
    {
    	return getSchemaTableStatic();
    }

    /**
     * Static access gives callers the schema without an instance; the instance getSchemaTable
     * delegates here.
     */
    public static SchemaTable getSchemaTableStatic()
    {
        if ( schemaTable == null )
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        schemaTable = new SchemaTable( TABLE_NAME,
             new SchemaColumn[] 
             {
				ENTITYID_COLUMN,
				NAME_COLUMN,
				VALUE_COLUMN,
				FRIENDLYVALUE_COLUMN
             } );
    }

    public Long getEntityID()
    {
        return getPropertyAsLong( ENTITYID );
    }

    public void setEntityID( Long i )
    {
        setProperty( ENTITYID, i );
    } 

    public String getName()
    {
		return getPropertyAsString( NAME );
    }

    /**
     * Looks up all.integrity.attribute.name plus the lower-cased name, so a Name of "Size" uses
     * all.integrity.attribute.name.size; an empty lookup result falls back to the stored name
     * unchanged.
     */
    public String getLocalizedName(ResourceManager rm)
	{
		String name = getPropertyAsString( NAME );
        String localized = rm.getString("all.integrity.attribute.name." + name.toLowerCase(), false);
		if (localized.length() > 0)
		{
			return localized;
		}
		else
		{
			return name;
		}
	}

    public void setName( String name )
    {
		setProperty( NAME, name );
    }

    public String getValue()
    {
		return getPropertyAsString( VALUE );
    }

    /**
     * Value and FriendlyValue are set through their column objects, not by column name as the
     * other setters are.
     */
    public void setValue( String value )
    {
		setProperty( VALUE_COLUMN, value );
    }

    public String getFriendlyValue()
    {
		return getPropertyAsString( FRIENDLYVALUE );
    }

    public void setFriendlyValue( String friendlyValue )
    {
		setProperty( FRIENDLYVALUE_COLUMN, friendlyValue );
    }
}
