/*
 * Holds one monitored log file as a location string plus a Format, with chained with* setters for
 * building it, and an enum that maps each format between its JSON name, its string form and an
 * integer code.
 */
package com.pelsavio.ds.api.base.loginspectionrule.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.pelsavio.ds.api.APIEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description="Describes the file path and format of the log file.")
@JsonRootName(value="logFile")
public class LogFile
{
  @ApiModelProperty("File path of the log file.")
  private String location;
  @ApiModelProperty("Structure of the data in the log file. The application that generates the log file defines the structure of the data.")
  private Format format;
  
  public static enum Format implements APIEnum
  {
    @JsonProperty("syslog") SYSLOG("syslog", 1),
    @JsonProperty("snort-full") SNORTFULL("snort-full", 2),
    @JsonProperty("snort-fast") SNORTFAST("snort-fast", 3),
    @JsonProperty("apache") APACHE("apache", 4),
    @JsonProperty("iis") IIS("iis", 5),
    @JsonProperty("squid") SQUID("squid", 6),
    @JsonProperty("nmapg") NMAPG("nmapg", 7),
    @JsonProperty("mysql-log") MYSQL_LOG("mysql-log", 8),
    @JsonProperty("postgresql-log") POSTGRESQL_LOG("postgresql-log", 9),
    @JsonProperty("dbj-multilog") DJB_MULTILOG("dbj-multilog", 10),
    @JsonProperty("eventlog") EVENTLOG("eventlog", 11),
    @JsonProperty("single-line-text-log") SINGLE_LINE_TEXT_LOG("single-line-text-log", 12);
    
    private final String string;
    private final int value;
    
    private Format(String string, int value)
    {
      this.string = string;
      this.value = value;
    }
    
    public String getString() { return string; }
    
    @Override
    public int getValue()
    {
      return value;
    }
    
    /**
     * Matches exactly and case-sensitively: forString("iis") returns IIS, while "IIS" or null
     * finds no match and throws IllegalArgumentException whose message is the input, or "null".
     */
    public static Format forString(String string) {
      Format[] formats; int count = (formats = values()).length; for (int index = 0; index < count; index++) { Format t = formats[index];
        
        if (t.string.equals(string)) return t; }
      throw new IllegalArgumentException(String.valueOf(string));
    }
    
    /**
     * Finds the constant by integer code, for example 5 gives IIS; 0 or 13 throws
     * IllegalArgumentException carrying the number.
     */
    public static Format forValue(int value) {
      Format[] formats; int count = (formats = values()).length; for (int index = 0; index < count; index++) { Format t = formats[index];
        
        if (t.value == value) return t; }
      throw new IllegalArgumentException(String.valueOf(value));
    }
  }
  
  public LogFile() {}
  
  public String getLocation() {
    return location;
  }
  
  public void setLocation(String location)
  {
    this.location = location;
  }
  
  /**
   * Sets the location and returns this same instance so calls can be chained, as in new
   * LogFile().withLocation(path).withFormat(Format.SYSLOG).
   */
  public LogFile withLocation(String location) {
    setLocation(location);
    return this;
  }
  
  public Format getFormat()
  {
    return format;
  }
  
  public void setFormat(Format format)
  {
    this.format = format;
  }
  
  public LogFile withFormat(Format format) {
    setFormat(format);
    return this;
  }
}
