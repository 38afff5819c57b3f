/*
 * A list of LogFile entries with a chaining add method; list() exposes the entries to Jackson as
 * the logFiles property.
 */
package com.pelsavio.ds.api.base.loginspectionrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsavio.ds.api.APIArrayList;

import java.util.List;

public class LogFiles
  extends APIArrayList<LogFile>
{
  public LogFiles() {}
  
  public LogFiles withLogFile(LogFile logFile)
  {
    add(logFile);
    return this;
  }
  
  @JsonProperty("logFiles")
  public List<LogFile> list() { return objectList; }
}
