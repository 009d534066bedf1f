/*
 * Plain bean for one workstation entry: session start time, name and pwid. Each field carries a
 * @JsonProperty, so Jackson binds the fields directly by the names given. Instances appear in
 * RegistrationProcessDetails' workstations list.
 */
package com.dorlera.browserlock.commons.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Workstation Info
 *
 *
 */
public class WorkstationInfo {
  /**
   * The annotation fixes the JSON key, so renaming the Java field or its accessors leaves the
   * serialized name unchanged.
   */
  @JsonProperty("sessionStart")
  private Date sessionStart;
  @JsonProperty("name")
  private String name;
  @JsonProperty("pwid")
  private String pwid;

  /**
   * @return Date
   */
  public Date getSessionStart() {
    return sessionStart;
  }

  /**
   * @param sessionStart
   */
  public void setSessionStart(Date sessionStart) {
    this.sessionStart = sessionStart;
  }

  /**
   * @return String
   */
  public String getName() {
    return name;
  }

  /**
   * @param name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return String
   */
  public String getPwid() {
    return pwid;
  }

  /**
   * @param pwid
   */
  public void setPwid(String pwid) {
    this.pwid = pwid;
  }

  @Override
  public String toString() {
    // Every value, including the date, is wrapped in single quotes and shows "null" when unset.
    return "WorkstationInfo{" +
            "sessionStart='" + sessionStart +
            "', name='" + name +
            "', pwid='" + pwid +
            "}";
  }
}
