package com.dorlera.browserlock.commons.ovexit;

import com.dorlera.browserlock.commons.obfuscation.ObfuscationSafeSerializable;

import java.util.Objects;

import org.json.JSONObject;

/**
 * One process of the exit file, written as {"processName": ...}.
 */
public class ProcessDetails implements ObfuscationSafeSerializable {

  private final String processName;

  public ProcessDetails(String processName) {
    this.processName = processName;
  }

  public String getProcessName() {
    return processName;
  }

  @Override
  public String serialize() {
    return new JSONObject().put("processName", processName).toString();
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash use processName alone, so two entries with one name are duplicates. A null
    // name equals only another null name.
    return o instanceof ProcessDetails other && Objects.equals(processName, other.processName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(processName);
  }
}
