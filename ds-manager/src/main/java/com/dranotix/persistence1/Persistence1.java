package com.dranotix.persistence1;

import com.dranotix.persistence1.db.DBInstance;
import com.dranotix.persistence1.db.StartupInstance;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.crypto.PrivateKey;
import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;
import com.pelsavio.ds.platform.objects.mt.DatabaseServerInfo;

import java.sql.SQLException;

/**
 * The manager's own persistence instance, for code that has a tenant but no session: the start
 * hands it in with setInstance (without one, the first call makes a Persistence1Instance), and
 * getInstance and getDBInstance give it out. testConnection tries a database server that is not
 * saved yet, through a separate instance that is closed again.
 */
public class Persistence1 {

    private static volatile Persistence1Interface instance;

    /**
     * The key that database server credentials are encrypted with; set once it is known.
     */
    private static volatile PrivateKey credentialKey;

    private Persistence1() {
    }

    public static void setInstance(Persistence1Interface persistence1) {
        instance = persistence1;
    }

    public static void setCredentialKey(PrivateKey privateKey) {
        credentialKey = privateKey;
    }

    /**
     * @param tenantInfo the tenant whose database is meant; one instance serves every tenant
     */
    public static Persistence1Interface getInstance(ITenantInfo tenantInfo) {
        Persistence1Interface p1 = instance;
        if (p1 == null) {
            synchronized (Persistence1.class) {
                if (instance == null) {
                    instance = new Persistence1Instance();
                }
                p1 = instance;
            }
        }
        return p1;
    }

    /**
     * The database instance of the tenant's database. Until the first connection has been opened
     * the persistence instance holds only a placeholder, so the tenant's configured type decides.
     */
    public static DBInstance getDBInstance(ITenantInfo tenantInfo) {
        DBInstance dbInstance = getInstance(tenantInfo).getDBInstance();
        if (dbInstance instanceof StartupInstance && tenantInfo != null && tenantInfo.getDatabaseType() != null) {
            return Persistence1Interface.getDBInstance(tenantInfo.getDatabaseType());
        }
        return dbInstance;
    }

    /**
     * @param dbType the name of a {@link Persistence1Interface.DatabaseType}, such as "PostgreSQL"
     */
    public static DBInstance getDBInstance(String dbType) {
        return Persistence1Interface.getDBInstance(dbType);
    }

    /**
     * Opens and closes one connection to the server with its credentials.
     *
     * @return false when the server refuses the connection
     * @throws SQLException when the settings cannot be used at all
     */
    public static boolean testConnection(DatabaseServerInfo databaseServerInfo) throws SQLException {
        final SelectiveEncryptionProperties properties = getProperties(databaseServerInfo);
        Persistence1Interface p1 = new Persistence1Instance();
        try {
            return p1.testDatabaseConnection(new ITenantInfo() {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean isT0() {
                    return false;
                }

                @Override
                public Integer getID() {
                    return -1;
                }

                @Override
                public String getTenantGUID() {
                    return null;
                }

                @Override
                public String getTenantName() {
                    return databaseServerInfo.getName();
                }

                @Override
                public SelectiveEncryptionProperties getProperties() {
                    return properties;
                }

                @Override
                public Persistence1Interface.DatabaseType getDatabaseType() {
                    return databaseServerInfo.getDatabaseType();
                }
            });
        } finally {
            p1.shutdown();
        }
    }

    static SelectiveEncryptionProperties getProperties(DatabaseServerInfo info) throws SQLException {
        String user = decrypt(info.getEncryptedUser());
        String password = decrypt(info.getEncryptedPassword());
        String databaseName = info.getDatabaseName();
        boolean noDatabase = databaseName == null || databaseName.isEmpty();
        boolean hasInstance = info.getInstance() != null && !info.getInstance().isEmpty();
        if (info.getDatabaseType() == null) {
            throw new SQLException("No database type for server " + info);
        }
        switch (info.getDatabaseType()) {
        case PostgreSQL:
            // the instance of a PostgreSQL server is its port
            return DatabaseUtilities.getPropertiesForPostgresql(noDatabase ? "postgres" : databaseName,
                    hasInstance ? info.getHost() + ":" + info.getInstance() : info.getHost(), user, password);
        case SqlServer:
            return DatabaseUtilities.getPropertiesForSqlServer(noDatabase ? "master" : databaseName, info.getHost(), user, password,
                    hasInstance ? info.getInstance() : null, info.getUserDomain(), false);
        case Oracle:
            return DatabaseUtilities.getPropertiesForOracle(databaseName, info.getHost(), user, password);
        case MySQL:
            return DatabaseUtilities.getPropertiesForMySQL(noDatabase ? "mysql" : databaseName, info.getHost(), user, password);
        default:
            throw new SQLException("Connections cannot be tested for database type " + info.getDatabaseType());
        }
    }

    private static String decrypt(String value) throws SQLException {
        if (value == null || !Crypt.isEncrypted(value)) {
            return value;
        }
        PrivateKey key = credentialKey;
        if (key == null) {
            throw new SQLException("The key for database server credentials is not loaded");
        }
        try {
            return Crypt.decrypt(value, key);
        } catch (Exception e) {
            throw new SQLException("Unable to decrypt the database server credentials", e);
        }
    }
}
