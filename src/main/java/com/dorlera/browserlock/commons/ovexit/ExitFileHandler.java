/*
 * Holds a set of process details, an exit code and detection flags, and converts them to and from
 * a JSON string. serialize writes only what is present: processes when the set is non-empty, the
 * exit code when it is non-empty, and each flag only when it is true. deserialize restores only
 * the processes array from such a string. JSON errors are logged and reported as a null or false
 * result instead of being thrown.
 */
package com.dorlera.browserlock.commons.ovexit;

import com.dorlera.browserlock.commons.obfuscation.ObfuscationSafeDeserializable;
import com.dorlera.browserlock.commons.obfuscation.ObfuscationSafeSerializable;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExitFileHandler implements ObfuscationSafeSerializable, ObfuscationSafeDeserializable {

  private Set<ProcessDetails> processes;
  private String exitCode;
  private boolean vmDetected;
  private boolean multipleMonitorDetected;
  private boolean invalidPublicKey;
  private boolean usbDeviceDetected;
  private boolean vpnDetected;
  private boolean screenSharingDetected;
  private boolean rdpDetected;
  private boolean lessProcessesDetected;
  private static final Logger LOG = LoggerFactory.getLogger(ExitFileHandler.class);

  public ExitFileHandler() {

  }
  public ExitFileHandler(Set<ProcessDetails> processes) {
    this.processes = processes;
  }

  public ExitFileHandler(String exitCode) {
    this.exitCode = exitCode;
  }

  /**
   * lessProcessesDetected is not a parameter here, so it stays false until
   * setLessProcessesDetected is called.
   */
  public ExitFileHandler(String exitCode, boolean vmDetected, boolean multipleMonitorDetected, boolean invalidPublicKey,
          boolean usbDeviceDetected, boolean vpnDetected, boolean screenSharingDetected, boolean rdpDetected) {
    this.exitCode = exitCode;
    this.vmDetected = vmDetected;
    this.multipleMonitorDetected = multipleMonitorDetected;
    this.invalidPublicKey = invalidPublicKey;
    this.usbDeviceDetected = usbDeviceDetected;
    this.vpnDetected = vpnDetected;
    this.screenSharingDetected = screenSharingDetected;
    this.rdpDetected = rdpDetected;
  }

  public Set<ProcessDetails> getProcesses() {
    return processes;
  }

  public void setProcesses(Set<ProcessDetails> processes) {
    this.processes = processes;
  }

  public String getExitCode() {
    return exitCode;
  }

  public void setExitCode(String exitCode) {
    this.exitCode = exitCode;
  }

  public void setVmDetected(boolean vmDetected) {
    this.vmDetected = vmDetected;
  }

  public void setMultipleMonitorDetected(boolean multipleMonitorDetected) {
    this.multipleMonitorDetected = multipleMonitorDetected;
  }

  public void setUsbDeviceDetected(boolean usbDeviceDetected) {
    this.usbDeviceDetected = usbDeviceDetected;
  }

  public void setVpnDetected(boolean vpnDetected) {
    this.vpnDetected = vpnDetected;
  }

  public void setScreenSharingDetected(boolean screenSharingDetected) {
    this.screenSharingDetected = screenSharingDetected;
  }

  public void setRdpDetected(boolean rdpDetected) {
    this.rdpDetected = rdpDetected;
  }
  public void setLessProcessesDetected(boolean lessProcessesDetected) {
    this.lessProcessesDetected = lessProcessesDetected;
  }

  public void setInvalidPublicKey(boolean invalidPublicKey) {
    this.invalidPublicKey = invalidPublicKey;
  }

  @Override
  public String serialize() {
    try {
      JSONObject outputObj = new JSONObject();
      JSONArray processesArr = new JSONArray();
      if (Objects.nonNull(processes)) {
        for (ProcessDetails processDetails : processes) {
          // Each entry's own serialized text is parsed back into an object, so the array holds
          // nested objects rather than JSON strings. Text that does not parse raises
          // JSONException, and the whole method then returns null.
          JSONObject palProcessObj = new JSONObject(processDetails.serialize());
          processesArr.put(palProcessObj);
        }
      }
      //Adding ProcessesObj to the main object if processesObj is not null and it is not empty
      if (Objects.nonNull(processesArr) && processesArr.length() > 0) {
        outputObj.put("processes", processesArr);
      }
      //Adding exit code to the main output obj if model class has exit code
      if (StringUtils.isNotEmpty(getExitCode())) {
        outputObj.put("exitCode", getExitCode());
      }
      //Detection flags are only added to the main obj when set to true
      if (multipleMonitorDetected) {
        outputObj.put("multipleMonitorDetected", multipleMonitorDetected);
      }
      if (usbDeviceDetected) {
        outputObj.put("usbDeviceDetected", usbDeviceDetected);
      }
      if (vpnDetected) {
        outputObj.put("vpnDetected", vpnDetected);
      }
      if (vmDetected) {
        outputObj.put("vmDetected", vmDetected);
      }
      if (screenSharingDetected) {
        // The screen sharing flag is written under the key screenShareDetected, which differs from
        // the field name.
        outputObj.put("screenShareDetected", screenSharingDetected);
      }
      if (rdpDetected) {
        outputObj.put("rdpDetected", rdpDetected);
      }
      if (lessProcessesDetected) {
        outputObj.put("lessProcessesDetected", lessProcessesDetected);
      }
      if (invalidPublicKey) {
        outputObj.put("invalidPublicKey", invalidPublicKey);
      }
      // With exit code "3", vpnDetected true and no processes, the result is an object holding
      // only exitCode "3" and vpnDetected true.
      return outputObj.toString();
    } catch (JSONException e) {
      LOG.error("Unable to serialize the process details object", e);
      return null;
    }
  }

  @Override
  public boolean deserialize(String unobfuscatedContent) {
    try {
      // Text that is not a JSON object throws JSONException, which is handled below by returning
      // false.
      JSONObject processObj = new JSONObject(unobfuscatedContent);
      // Parsing process details string
      if ((processObj.length() > 0) && Objects.nonNull(processObj.opt("processes"))) {
        JSONArray jsonArray = (JSONArray) processObj.get("processes");
        Set<ProcessDetails> processDetails = new HashSet<>();
        for (int i = 0; i < jsonArray.length(); i++) {
          // Each element must be an object with a processName key. A missing key throws
          // JSONException, and because setProcesses runs only after the loop, the earlier
          // processes stay in place on failure.
          JSONObject processJsonObj = (JSONObject) jsonArray.get(i);
          ProcessDetails process =
                new ProcessDetails(processJsonObj.get("processName").toString());
          processDetails.add(process);
        }
        setProcesses(processDetails);
      }
      // Any exit code or detection flags in the input are not read.
      return true;
    } catch (JSONException e) {
      LOG.error("Unable to parse json string to ExitFileHandler class", e);
      return false;
    }
  }
}
