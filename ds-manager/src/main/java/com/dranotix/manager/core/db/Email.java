package com.dranotix.manager.core.db;

import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.Date;

/**
 * An e-mail queued for sending (EmailJob): one that could not be sent at once, or one left for the
 * e-mail job. RetryCount is how many more attempts it gets; setDefaultRetryCount gives a new e-mail
 * DEFAULT_RETRY_COUNT of them.
 */
public class Email extends TNPersistentObject
{
    public static final String TABLE_NAME = "emails";
    public static final String EMAILID = "EmailID";
    public static final String EMAILFROM = "EmailFrom";
    public static final String EMAILTO = "EmailTo";
    public static final String SUBJECT = "Subject";
    public static final String MESSAGE = "Message";
    public static final String RETRYCOUNT = "RetryCount";
    public static final String CREATED = "Created";

    /** The attempts a queued e-mail gets: the e-mail job runs every few minutes, so about an hour. */
    public static final int DEFAULT_RETRY_COUNT = 12;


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
        if (schemaTable == null)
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
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(EMAILID),
            new SchemaColumn(EMAILFROM, Types.VARCHAR, "", false, 254),
            new SchemaColumn(EMAILTO, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(SUBJECT, Types.VARCHAR, "", false, 1000),
            new SchemaColumn(MESSAGE, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(RETRYCOUNT, Types.INTEGER, Integer.valueOf(DEFAULT_RETRY_COUNT), true),
            new SchemaColumn(CREATED, Types.TIMESTAMP, new Date(), false) });
    }

    public Email()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.email";
    }

    public Integer getEmailID()
    {
        return getPropertyAsInteger(EMAILID);
    }

    public void setEmailID(Integer emailID)
    {
        setProperty(EMAILID, emailID);
    }

    public String getEmailFrom()
    {
        return getPropertyAsString(EMAILFROM);
    }

    public void setEmailFrom(String emailFrom)
    {
        setProperty(EMAILFROM, emailFrom);
    }

    public String getEmailTo()
    {
        return getPropertyAsString(EMAILTO);
    }

    public void setEmailTo(String emailTo)
    {
        setProperty(EMAILTO, emailTo);
    }

    public String getSubject()
    {
        return getPropertyAsString(SUBJECT);
    }

    public void setSubject(String subject)
    {
        setProperty(SUBJECT, subject);
    }

    public String getMessage()
    {
        return getPropertyAsString(MESSAGE);
    }

    public void setMessage(String message)
    {
        setProperty(MESSAGE, message);
    }

    public Integer getRetryCount()
    {
        return getPropertyAsInteger(RETRYCOUNT);
    }

    public void setRetryCount(Integer retryCount)
    {
        setProperty(RETRYCOUNT, retryCount);
    }

    public Date getCreated()
    {
        return getPropertyAsDate(CREATED);
    }

    public void setCreated(Date created)
    {
        setProperty(CREATED, created);
    }


    /**
     * Gives the e-mail the default number of attempts. The session is where the e-mail is to be
     * queued; the count is the same for every tenant.
     */
    public void setDefaultRetryCount(TNSession session)
    {
        setRetryCount(Integer.valueOf(DEFAULT_RETRY_COUNT));
    }

    public String toString()
    {
        return "Email[to " + getEmailTo() + ": " + getSubject() + "]";
    }
}
