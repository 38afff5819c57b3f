/*
 * Maps one row of the comments table to a persistent object: an id, the comment text, the
 * administrator who wrote it and when it was created. A static schema, built once in
 * initSchemaTable and shared by every instance, describes the columns. The getters and setters
 * read and write those same columns by name, and CommentPeer queries the table.
 */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;

import java.util.Date;

/**
 * A comment an administrator wrote when tagging events (or with an auto-tag rule), kept so that
 * recent comments can be offered again.
 */
public class Comment extends TNPersistentObject
{
    public static final String TABLE_NAME = "comments";
    /**
     * The column names double as the property keys for the accessors, so renaming one changes both
     * the column and the property it backs.
     */
    public static final String COMMENTID = "CommentID";
    public static final String COMMENT = "Comment";
    public static final String ADMINISTRATORID = "AdministratorID";
    public static final String CREATED = "Created";

    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        // Builds the schema on demand if the static field is still null. Otherwise it returns the
        // table from the static block or from the last reinitialize.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    /**
     * Replaces the static schema, so the change affects every Comment, not just this instance.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // The text defaults to empty and has no fixed limit (MAX_SIZE). AdministratorID may be
        // null and references administrators with CASCADE. Created defaults to the time this
        // method ran, because new Date() is evaluated when the schema is built, not when a row is
        // made.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(COMMENTID),
            new SchemaColumn(COMMENT, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(ADMINISTRATORID, Types.INTEGER, null, true).foreignKey("administrators", "AdministratorID", SchemaColumn.CASCADE),
            new SchemaColumn(CREATED, Types.TIMESTAMP, new Date(), false) });
    }

    public Comment()
    {
        // Resource key for this object's display name.
        this.friendlyNameResourceKey = "all.databaseObjectNames.comment";
    }

    public Integer getCommentID()
    {
        return getPropertyAsInteger(COMMENTID);
    }

    public void setCommentID(Integer commentID)
    {
        setProperty(COMMENTID, commentID);
    }

    public String getComment()
    {
        return getPropertyAsString(COMMENT);
    }

    public void setComment(String comment)
    {
        setProperty(COMMENT, comment);
    }

    public Integer getAdministratorID()
    {
        return getPropertyAsInteger(ADMINISTRATORID);
    }

    public void setAdministratorID(Integer administratorID)
    {
        setProperty(ADMINISTRATORID, administratorID);
    }

    public Date getCreated()
    {
        return getPropertyAsDate(CREATED);
    }

    public void setCreated(Date created)
    {
        setProperty(CREATED, created);
    }
}
