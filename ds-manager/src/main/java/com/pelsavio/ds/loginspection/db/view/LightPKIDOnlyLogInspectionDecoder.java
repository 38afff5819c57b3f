/*
 * Exposes only the LogInspectionDecoderID column of the LogInspectionDecoder schema table, so a
 * select through its peer yields decoder IDs and nothing more.
 */
package com.pelsavio.ds.loginspection.db.view;

import com.dranotix.persistence1.PersistentViewObject;
import com.dranotix.persistence1.SchemaTable;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;

public class LightPKIDOnlyLogInspectionDecoder extends PersistentViewObject
{
  public String[] getPropertiesSupported()
  {
    return new String[] { "LogInspectionDecoderID" };
  }

  public SchemaTable getSchemaTable()
  {
    return LogInspectionDecoder.getSchemaTableStatic();
  }

  public Integer getLogInspectionDecoderID()
  {
    return getPropertyAsInteger("LogInspectionDecoderID");
  }
}
