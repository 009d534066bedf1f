/*
 * Mutable bean that carries one registration's delivery data: identifiers, delivery date and mode,
 * operating system, process logs and workstations. Each setter stores the reference it is given,
 * and each getter returns that same reference, so the collections are shared with callers rather
 * than copied. The delivery method is fixed at construction and has no setter. toString joins
 * every field into one line, and unset fields print as "null".
 */
package com.dorlera.browserlock.commons.config;

import com.dorlera.browserlock.commons.process.ProcessLog;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Registration Process Details
 *
 *
 */
public class RegistrationProcessDetails {
  private String registrationId;
  /**
   * Final and initialised here, so every instance reports "bl". This is a separate literal from
   * ProcessActionConstants.DELIVERY_METHOD, so changing one does not change the other.
   */
  private final String deliveryMethod = "bl";
  private Date deliveryDate;
  /**
   * Set semantics mean log entries that are equal under ProcessLog's equals and hashCode are held
   * once. The concrete set type is whatever the caller passes in.
   */
  private Set<ProcessLog> processLogs;
  private String operatingSystem;
  private String processProfileSnapShotHashCode;
  private String clientCode;
  private String sessionId;
  private String deliveryMode;
  /**
   * Holds WorkstationInfo entries in caller order. Null until setWorkstations is called.
   */
  private List<WorkstationInfo> workstations;

  /**
   * @return String
   */
  public String getDeliveryMethod() {
    return deliveryMethod;
  }

  /**
   * @return String
   */
  public String getRegistrationId() {
    return registrationId;
  }

  /**
   * @param registrationId
   */
  public void setRegistrationId(String registrationId) {
    this.registrationId = registrationId;
  }

  /**
   * @return Date
   */
  public Date getDeliveryDate() {
    return deliveryDate;
  }

  /**
   * @param deliveryDate
   */
  public void setDeliveryDate(Date deliveryDate) {
    this.deliveryDate = deliveryDate;
  }

  /**
   * @return Set<ProcessLog>
   */
  public Set<ProcessLog> getProcessLogs() {
    // Returns the stored set itself, so a caller that adds or removes entries changes this
    // object's state.
    return processLogs;
  }

  /**
   * @param processLogs
   */
  public void setProcessLogs(Set<ProcessLog> processLogs) {
    // Keeps the caller's set by reference; later changes made through that reference show up here.
    this.processLogs = processLogs;
  }

  /**
   * @return String
   */
  public String getOperatingSystem() {
    return operatingSystem;
  }

  /**
   * @param operatingSystem
   */
  public void setOperatingSystem(String operatingSystem) {
    this.operatingSystem = operatingSystem;
  }

  /**
   * @return String
   */
  public String getProcessProfileSnapShotHashCode() {
    return processProfileSnapShotHashCode;
  }

  /**
   * @param processProfileSnapShotHashCode
   */
  public void setProcessProfileSnapShotHashCode(String processProfileSnapShotHashCode) {
    this.processProfileSnapShotHashCode = processProfileSnapShotHashCode;
  }

  /**
   * @return String
   */
  public String getClientCode() {
    return clientCode;
  }

  /**
   * @param clientCode
   */
  public void setClientCode(String clientCode) {
    this.clientCode = clientCode;
  }

  /**
   * @return String
   */
  public String getSessionId() {
    return sessionId;
  }

  /**
   * @param sessionId
   */
  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * @return String
   */
  public String getDeliveryMode() {
    return deliveryMode;
  }

  /**
   * @param deliveryMode
   */
  public void setDeliveryMode(String deliveryMode) {
    this.deliveryMode = deliveryMode;
  }

  /**
   * @return List of WorkstationInfo
   */
  public List<WorkstationInfo> getWorkstations() {
    // Returns the live list, not a copy, and may return null if it was never set.
    return workstations;
  }

  /**
   * @param workstations
   */
  public void setWorkstations(List<WorkstationInfo> workstations) {
    this.workstations = workstations;
  }

  @Override
  public String toString() {
    // String concatenation turns null fields into "null" instead of throwing. deliveryDate is
    // printed with Date.toString, and the collections use their own toString, which calls each
    // element's toString.
    return "RegistrationProcessDetails{"
            + "registrationId='" + registrationId +
            "', deliveryMethod=" + deliveryMethod +
            ", deliveryMode=" + deliveryMode +
            ", deliveryDate=" + deliveryDate +
            ", processLogs=" + processLogs +
            "', workstations=" + workstations +
            "', operatingSystem='" + operatingSystem +
            "', processProfileSnapShotHashCode='" + processProfileSnapShotHashCode +
            "', clientCode='" + clientCode +
            "', sessionId='" + sessionId +
            "'}";
  }
}
