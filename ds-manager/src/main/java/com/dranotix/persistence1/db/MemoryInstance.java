/*
 * Builds Derby in-memory JDBC URLs that can restore the database from a backup folder. It also
 * copies the two restore settings from parent properties into connection properties, and drops any
 * create entry when a restore folder is given.
 */
package com.dranotix.persistence1.db;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemoryInstance extends EmbeddedInstance {
      protected static final Log log = LogFactory.getLog(MemoryInstance.class);
      /** Override the location of the backup files to restore from*/
      public static final String RESTORE_FROM_FOLDER = "Memory.restoreFromFolder";
      /** The name of the backup to restore from (default is the database name)*/
      public static final String RESTORE_FROM_DATABASE = "Memory.restoreFromDatabase";

    @Override
    public String getConnectionString(String dbName, Properties instanceProperties)
    {
      String restoreFrom = instanceProperties.getProperty(RESTORE_FROM_FOLDER);
      String restoreFromDatabase = instanceProperties.getProperty(RESTORE_FROM_DATABASE);
      // Without a restore folder the URL is only the memory name, e.g. dbName orders gives
      // jdbc:derby:memory:orders, and the backup-name setting is ignored.
      if (StringUtils.isEmpty(restoreFrom)) {
        return "jdbc:derby:memory:"+dbName;
      }
      // The backup path is the folder, the platform separator, then the backup name or dbName:
      // folder /bk with no name and dbName orders gives
      // jdbc:derby:memory:orders;restoreFrom=/bk/orders on Unix.
      return "jdbc:derby:memory:"+dbName+";restoreFrom="+restoreFrom+File.separator+(StringUtils.isEmpty(restoreFromDatabase) ? dbName : restoreFromDatabase);
    }


    @Override
    public void setDefaultConnectionProperties(Properties parentProperties, Properties properties) {
      super.setDefaultConnectionProperties(parentProperties, properties);
      String restoreFrom = parentProperties.getProperty(RESTORE_FROM_FOLDER);
      String restoreFromDatabase = parentProperties.getProperty(RESTORE_FROM_DATABASE);

      if (!StringUtils.isEmpty(restoreFrom)) {
          properties.remove("create");
          properties.put(RESTORE_FROM_FOLDER, restoreFrom);
      }
      if (!StringUtils.isEmpty(restoreFromDatabase)) {
          properties.put(RESTORE_FROM_DATABASE, restoreFromDatabase);
      }
    }

}
