package com.pelsavio.ds.platform.objects.mt;

import com.dranotix.persistence1.Persistence1Interface;

import java.io.Serializable;

/**
 * What is needed to reach a database server: its address, instance and the credentials the
 * manager signs in with. The user and password are kept as given (encrypted with the manager's
 * private key); the code that connects decrypts them.
 */
public class DatabaseServerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String host;
    private final String instance;
    private final String userDomain;
    private final String encryptedUser;
    private final String encryptedPassword;
    private final Persistence1Interface.DatabaseType databaseType;
    private final String databaseName;

    public DatabaseServerInfo(String name, String host, String instance, String userDomain, String encryptedUser,
                    String encryptedPassword, Persistence1Interface.DatabaseType databaseType, String databaseName) {
        this.name = name;
        this.host = host;
        this.instance = instance;
        this.userDomain = userDomain;
        this.encryptedUser = encryptedUser;
        this.encryptedPassword = encryptedPassword;
        this.databaseType = databaseType;
        this.databaseName = databaseName;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public String getInstance() {
        return instance;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public String getEncryptedUser() {
        return encryptedUser;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public Persistence1Interface.DatabaseType getDatabaseType() {
        return databaseType;
    }

    /**
     * @return the database to open on the server; empty when only the server is tried
     */
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public String toString() {
        return "[" + name + "; " + databaseType + "://" + host + (instance == null || instance.isEmpty() ? "" : "\\" + instance) + "]";
    }
}
