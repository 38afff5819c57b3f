package com.pelsavio.ds.loginspection.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ValidationUtilities;
import com.dranotix.manager.core.db.IMetadata;
import com.dranotix.manager.core.db.VCPersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.PlatformResources;

/**
 * Log inspection decoder metadata object class file 
 */
public class LogInspectionDecoderMetadata extends VCPersistentObject implements IMetadata
{
	public static final String TABLE_NAME = "loginspectiondecodermetadatas";	// database table name
	public static final String LOGINSPECTIONDECODERMETADATAID = "LogInspectionDecoderMetadataID";		// log inspection decoder metadata ID
	public static final String NAME = "Name";		// name
	/**
	 * Unlike the other column names, VALUE is private, so the column is reached only through
	 * getValue and setValue.
	 */
	private static final String VALUE = "Value";		// value
	public static final String TBUID = "TBUID";		// TBUID
	public static final String VERSION = "Version";		// version
	public static final String LOGINSPECTIONDECODERID = "LogInspectionDecoderID";		// log inspection decoder ID
	public static final String USEREDITABLE = "UserEditable";		// user editable
	
	private static SchemaTable schemaTable;
	
	static
	{
		initSchemaTable();
	}
	
	public SchemaTable getSchemaTable()
	{
		if( schemaTable == null )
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
		// TBUID and Name hold up to 254 characters, Version 32, and Value is unbounded text. The
		// decoder link is nullable, and deleting the decoder cascades to its metadata.
		// UserEditable defaults to true.
		schemaTable = new SchemaTable( TABLE_NAME, new SchemaColumn[]{
				new SchemaColumn( LOGINSPECTIONDECODERMETADATAID ),
				new SchemaColumn( TBUID, Types.VARCHAR, "", false, 254 ),
				new SchemaColumn( VERSION, Types.VARCHAR, "", false, 32 ),
				new SchemaColumn( LOGINSPECTIONDECODERID, Types.INTEGER, null, true )
					.foreignKey( "loginspectiondecoders", "LogInspectionDecoderID", SchemaColumn.CASCADE ),
				new SchemaColumn( NAME, Types.VARCHAR, "", false, 254 ),
				new SchemaColumn( VALUE, Types.LONGVARCHAR, "", false ),
				new SchemaColumn( USEREDITABLE, Types.BOOLEAN, Boolean.TRUE, false ),
		} );
	}
	
	/**
	 * Get log inspection decoder metadata ID
	 * 
	 * @return log inspection decoder metadata ID
	 */
	public Integer getLogInspectionDecoderMetadataID()
	{
		return getPropertyAsInteger( LOGINSPECTIONDECODERMETADATAID );
	}
	
	/**
	 * This is the metadata row's own ID; the owning decoder's ID comes from getForObjectID.
	 */
	public Integer getObjectID()
	{
		return getLogInspectionDecoderMetadataID();
	}
	
	/**
	 * Set log inspection decoder metadata ID
	 * 
	 * @param i log inspection decoder metadata ID
	 */
	public void setLogInspectionDecoderMetadataID( Integer i )
	{
		setProperty( LOGINSPECTIONDECODERMETADATAID, i );
	}
	
	/**
	 * Get log inspection decoder ID
	 * 
	 * @return decoder ID
	 */
	public Integer getLogInspectionDecoderID()
	{
		return getPropertyAsInteger( LOGINSPECTIONDECODERID );
	}
	
	/**
	 * Set log inspection decoder ID
	 * 
	 * @param i log inspection decoder ID
	 */
	public void setLogInspectionDecoderID( Integer i )
	{
		setProperty( LOGINSPECTIONDECODERID, i );
	}
	
	/**
	 * Get log inspection decoder metadata value
	 * 
	 * @return log inspection decoder metadata value
	 */
	public String getValue()
	{
		return getPropertyAsString( VALUE );
	}
	
	/**
	 * Set log inspection decoder metadata value
	 * 
	 * @param s log inspection decoder metadata value
	 */
	public void setValue( String s )
	{
		setProperty( VALUE, s );
	}
	
	/**
	 * Get whether user can edit this metadata
	 * 
	 * @return whether user can edit this metadata
	 */
	public boolean getUserEditable()
	{
		return getPropertyAsBoolean( USEREDITABLE );
	}
	
	/**
	 * Set whether user can edit this metadata
	 * 
	 * @param b user editable?
	 */
	public void setUserEditable( boolean b )
	{
		setProperty( USEREDITABLE, b );
	}
	
	public Integer getForObjectID()
	{
		// The decoder column is nullable, so the owner ID can be unset.
		return getLogInspectionDecoderID();	}

	@Override
	public void validate() throws ValidationException
	{
		// the metadata name must be a valid variable name
		if( !ValidationUtilities.isValidVariableName( getName() ) ) {
			throw new ValidationException( PlatformResources.ERROR_METADATA_NAME_MUST_BE_VARIABLE );
		}
	}
	
    /**
     * Same check as validate, but a failure becomes false instead of an exception.
     */
    public boolean isValid()
    {
        try
        {
            validate();
        }
        catch( ValidationException e )
        {
            return false;
        }
        return true;
    }
    
    public boolean isAuthoritative()
    {
        // Always true for decoder metadata.
        return true;
    }
    
	@Override
	public String getWebServiceValue() {
		return "LogInspectionDecoderMetadata";
	}
}
