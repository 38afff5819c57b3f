/*
 * Turns one file record from an inventory scan into a row of acinventoryitems and reads and writes
 * that row's columns. The static SchemaColumn fields define each column's SQL type, length and
 * trim behaviour, and a cascading foreign key to InventoryMetadata. fromTransportObject copies a
 * DenormalizedBinaryInfo into a new item through the setters, and rejects records it cannot key.
 * Every instance shares one lazily built SchemaTable. The accessors store values as
 * TNPersistentObject properties keyed by these columns.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.appcontrol.inventory.DenormalizedBinaryInfo;

/**
 * One row of acinventoryitems: a file seen on a host in one inventory scan, identified by its
 * hashes.
 */
public class AppControlInventoryItem extends TNPersistentObject
{
	public static final String TABLE_NAME = "acinventoryitems";

	/**
	 * The class offers a getter for this column but no setter, so nothing in this class assigns
	 * the item ID.
	 */
	public static final SchemaColumn<Long> INVENTORYITEMID = new SchemaColumn<Long>("InventoryItemID", Types.BIGINT, PersistentObject.long0, false, 0, 0, 0, true, true, true);
	public static final SchemaColumn<Integer> HOSTID = new SchemaColumn<Integer>("HostID", Types.INTEGER, PersistentObject.integer0, false);
	/**
	 * The free-text columns pass TrimOption(false). The hash columns omit that option and instead
	 * get untrimmed storage from their setters through setStringPropertyNoTrim.
	 */
	public static final SchemaColumn<String> VENDORNAME = new SchemaColumn<String>("VendorName", Types.Type.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> PRODUCTNAME = new SchemaColumn<String>("ProductName", Types.Type.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> PRODUCTVERSION = new SchemaColumn<String>("ProductVersion", Types.Type.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> FILEVERSION = new SchemaColumn<String>("FileVersion", Types.Type.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> FILEDESCRIPTION = new SchemaColumn<String>("FileDescription", Types.Type.VARCHAR, "", true, 2000, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> CATEGORY = new SchemaColumn<String>("Category", Types.Type.VARCHAR, "", true, 254, new SchemaColumn.TrimOption(false));
	/**
	 * Lengths 64, 40 and 32 match the hex digest lengths of SHA-256, SHA-1 and MD5.
	 */
	public static final SchemaColumn<String> SHA256 = new SchemaColumn<String>("SHA256", Types.Type.VARCHAR, "", false, 64);
	public static final SchemaColumn<String> SHA1 = new SchemaColumn<String>("SHA1", Types.Type.VARCHAR, "", false, 40);
	public static final SchemaColumn<String> MD5 = new SchemaColumn<String>("MD5", Types.Type.VARCHAR, "", true, 32);
	public static final SchemaColumn<String> FILENAME = new SchemaColumn<String>("FileName", Types.Type.VARCHAR, "", false, 255, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<String> PATH = new SchemaColumn<String>("Path", Types.Type.VARCHAR, "", false, 2000, new SchemaColumn.TrimOption(false));
	public static final SchemaColumn<Long> SIZE = new SchemaColumn<Long>("FileSize", Types.Type.BIGINT, PersistentObject.long0, false);
	/**
	 * The item belongs to an InventoryMetadata row and goes with it through the cascading foreign
	 * key.
	 */
	public static final SchemaColumn<Long> INVENTORYMETADATAID = new SchemaColumn<Long>("InventoryMetadataID", Types.Type.BIGINT, PersistentObject.long0, false, 36).foreignKey(InventoryMetadata.INVENTORYMETADATAID, SchemaColumn.Action.CASCADE);

	/**
	 * Stays null until the first call to getSchemaTable, getSchemaTableStatic or reinitialize, and
	 * is then shared by every instance.
	 */
	private static SchemaTable schemaTable;

	/**
	 * Returns null when the object has no SHA1, or when its scan UUID is null or not a decimal
	 * long, because Long.valueOf throws NumberFormatException in both cases. Callers must skip
	 * null results.
	 */
	public static AppControlInventoryItem fromTransportObject(DenormalizedBinaryInfo obj)
	{
		if ( obj.getSha1() == null )
			return null;
		// All values are copied as given, so a null field in the record becomes a null property
		// here.
		AppControlInventoryItem item = new AppControlInventoryItem();
		item.setHostID(obj.getComputerId());
		item.setCategory(obj.getCategory());
		item.setFileDescription(obj.getFileDescription());
		item.setFileName(obj.getFileName());
		item.setFileVersion(obj.getFileVersion());
		// The scan UUID is parsed only after several setters have run, so a failed parse throws
		// away a partly filled item that was never persisted. For example, "4021" becomes 4021L,
		// while a hyphenated UUID text makes the method return null.
		try
		{
			// The scan UUID is stored as the InventoryMetadataID foreign key.
			item.setInventoryMetadataID(Long.valueOf(obj.getScanUuid()));
		}
		catch(NumberFormatException e)
		{
			return null;
		}
		item.setMd5(obj.getMd5());
		item.setPath(obj.getInstallPath());
		item.setProductName(obj.getProductName());
		item.setProductVersion(obj.getProductVersion());
		item.setSha1(obj.getSha1());
		item.setSha256(obj.getSha256());
		item.setSize(obj.getSize());
		item.setVendorName(obj.getVendorName());
		return item;
	}

	@Override
	public void reinitialize()
	{
		// Because schemaTable is static, a rebuild here replaces the table for all instances, not
		// only this one.
		initSchemaTable();
	}

	/**
	 * The schema table is built lazily on first use and rebuilt by reinitialize; all instances
	 * share it.
	 */
	private static void initSchemaTable()
	{
		// Only the columns listed in this array belong to the table, so a new SchemaColumn must be
		// added here as well as declared above.
		schemaTable = new SchemaTable(TABLE_NAME,
				new SchemaColumn[] { INVENTORYITEMID, HOSTID, VENDORNAME, PRODUCTNAME, PRODUCTVERSION, FILEVERSION, FILEDESCRIPTION, CATEGORY, SHA256, SHA1, MD5, FILENAME, PATH, SIZE, INVENTORYMETADATAID });
	}

	@Override
	public SchemaTable getSchemaTable()
	{
		// The table is built on first use, so callers never see a null table even if reinitialize
		// was never called.
		if (schemaTable == null)
		{
			initSchemaTable();
		}
		return schemaTable;
	}

	/**
	 * Gives the same lazily built table without needing an instance, following the same null check
	 * as getSchemaTable.
	 */
	public static SchemaTable getSchemaTableStatic()
	{
		if (AppControlInventoryItem.schemaTable == null)
		{
			initSchemaTable();
		}
		return AppControlInventoryItem.schemaTable;
	}

	public Long getInventoryItemID()
	{
		return super.getProperty(INVENTORYITEMID);
	}
	
	public Integer getHostID()
	{
		// Reads by column name, not through HOSTID, unlike the other accessors.
		return super.getPropertyAsInteger("HostID");
	}

	/**
	 * The literal "HostID" must stay equal to the name given to HOSTID, because getHostID and
	 * setHostID address the column by this string and not through the HOSTID constant.
	 */
	public void setHostID(Integer hostID)
	{
		super.setProperty("HostID", hostID);
	}

	public String getVendorName()
	{
		return super.getProperty(VENDORNAME);
	}

	public void setVendorName(String vendorName)
	{
		super.setProperty(VENDORNAME, vendorName);
	}

	public String getProductName()
	{
		return super.getProperty(PRODUCTNAME);
	}

	public void setProductName(String productName)
	{
		super.setProperty(PRODUCTNAME, productName);
	}

	public String getProductVersion()
	{
		return super.getProperty(PRODUCTVERSION);
	}

	public void setProductVersion(String productVersion)
	{
		super.setProperty(PRODUCTVERSION, productVersion);
	}

	public String getFileVersion()
	{
		return super.getProperty(FILEVERSION);
	}

	public void setFileVersion(String fileVersion)
	{
		super.setProperty(FILEVERSION, fileVersion);
	}

	public String getFileDescription()
	{
		return super.getProperty(FILEDESCRIPTION);
	}

	public void setFileDescription(String fileDescription)
	{
		super.setProperty(FILEDESCRIPTION, fileDescription);
	}

	public String getCategory()
	{
		return super.getProperty(CATEGORY);
	}

	public void setCategory(String category)
	{
		super.setProperty(CATEGORY, category);
	}

	public String getSha1()
	{
		return super.getProperty(SHA1);
	}

	public void setSha1(String sha1)
	{
		// Hash values are stored as given, without the trimming that the plain setters may apply.
		super.setStringPropertyNoTrim(SHA1, sha1);
	}

	public String getSha256()
	{
		return super.getProperty(SHA256);
	}

	public void setSha256(String sha256)
	{
		// Like setSha1, this setter stores the SHA-256 text untrimmed, so the value must already
		// fit the 64-character column as given.
		super.setStringPropertyNoTrim(SHA256, sha256);
	}

	public String getMd5()
	{
		return super.getProperty(MD5);
	}

	public void setMd5(String md5)
	{
		// The MD5 value is stored untrimmed and must fit the 32-character column.
		super.setStringPropertyNoTrim(MD5, md5);
	}

	public String getFileName()
	{
		return super.getProperty(FILENAME);
	}

	public void setFileName(String fileName)
	{
		super.setProperty(FILENAME, fileName);
	}

	public String getPath()
	{
		return super.getProperty(PATH);
	}

	public void setPath(String path)
	{
		super.setProperty(PATH, path);
	}

	public Long getSize()
	{
		return super.getProperty(SIZE);
	}

	public void setSize(Long size)
	{
		super.setProperty(SIZE, size);
	}

	public Long getInventoryMetadataID()
	{
		return super.getProperty(INVENTORYMETADATAID);
	}

	/**
	 * The parameter is named scanID because fromTransportObject passes the parsed scan UUID here,
	 * making it the key of the owning InventoryMetadata row.
	 */
	public void setInventoryMetadataID(Long scanID)
	{
		super.setProperty(INVENTORYMETADATAID, scanID);
	}
}
