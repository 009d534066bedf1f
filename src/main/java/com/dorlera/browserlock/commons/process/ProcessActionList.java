/*
 * Parses the top-level list JSON into process entries for one operating system. deserialize reads
 * snapshotHashCode, the optional client and deliveryMode, and then walks the processActionList
 * object once per ProcessAction, mapping each action to a category key and reading that category's
 * "processes" and "services" arrays. Each array element is parsed by MonitorPalProcess and copied
 * into a plain PalProcess that carries the category's action. Entries go to windows when os is
 * "win" and the object is non-empty, and to osx otherwise.
 */
package com.dorlera.browserlock.commons.process;

import com.dorlera.browserlock.commons.obfuscation.ObfuscationSafeDeserializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to represent the schema of top level JSON of Process Action List
 */

public class ProcessActionList implements ObfuscationSafeDeserializable {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessActionList.class);

    private static final String PROCESSES_LIST = "processActionList";
    private static final String SERVICES = "services";
    private static final String SNAPSHOT_HASHCODE = "snapshotHashCode";

    /**
     * Fixed at construction; it alone decides which list receives the entries.
     */
    private final String os;

    private List<PalProcess> windows;

    private List<PalProcess> osx;
    private String snapshotHashCode;

    private String palClientCode;
    public String getPalDeliveryMode() {
        return palDeliveryMode;
    }

    private String palDeliveryMode;

    public ProcessActionList(String os) {
        this.os = os;
    }

    public List<PalProcess> getWindows() {
        return windows;
    }

    public void setWindows(List<PalProcess> windows) {
        this.windows = windows;
    }

    public List<PalProcess> getOsx() {
        return osx;
    }

    public void setOsx(List<PalProcess> osx) {
        this.osx = osx;
    }

    public String getSnapshotHashCode() {
        return snapshotHashCode;
    }

    public String getPalClientCode() {
        return palClientCode;
    }
    /*
     * (non-Javadoc)
     *
     * @see
     * com.dorlera.browserlock.commons.obfuscation.ObfuscationSafeDeserializable#deserialize(java.lang.String)
     */
    @Override
    public boolean deserialize(String unobfuscatedContent) {
        // Both lists are replaced on every call, so a repeated deserialize drops earlier entries,
        // and a failed one leaves partly filled lists behind.
        windows = new ArrayList<>();
        osx = new ArrayList<>();
        try {
            JSONObject palObj = new JSONObject(unobfuscatedContent);
            // get throws JSONException when the key is missing, so snapshotHashCode is required; a
            // numeric value is kept in its string form.
            snapshotHashCode = palObj.get(SNAPSHOT_HASHCODE).toString();

            if(palObj.has("client") && Objects.nonNull(palObj.get("client"))) {
                palClientCode = palObj.get("client").toString();
            }
            if(palObj.has("deliveryMode") && Objects.nonNull(palObj.get("deliveryMode"))) {
                palDeliveryMode = palObj.get("deliveryMode").toString();
            }
            // getJSONObject throws unless processActionList is present and is an object.
            JSONObject palProcessAction = palObj.getJSONObject(PROCESSES_LIST);

            // An os of null or anything but "win" goes to osx. With os "win" and an empty object
            // the else branch runs, the first category key looked up is missing, get throws
            // JSONException, and false is returned.
            if ("win".equalsIgnoreCase(os) && !palProcessAction.isEmpty()) {

                addProcessesAndServices(palProcessAction, windows);

            } else {
                addProcessesAndServices(palProcessAction, osx);
            }

            return true;
        } catch (JSONException e) {
            LOG.error("Failed to deserialize process action list", e);
        }
        return false;

    }

    private void addPalProcessAndServices(JSONObject palObj, String processAndServiceName,List<PalProcess> list,
            PalProcess.ProcessAction action) {

        if (palObj.has(processAndServiceName)) {
            // A non-array value throws ClassCastException, which deserialize does not catch.
            JSONArray palArr = (JSONArray) palObj.get(processAndServiceName);

            // Each element is turned back into JSON text so that MonitorPalProcess can parse it on
            // its own.
            palArr.forEach(p -> addPalProcess(p.toString(), list, action));
        }
    }

    private void addPalProcess(String processStr, List<PalProcess> list, PalProcess.ProcessAction action) {
        MonitorPalProcess monitorPalProcess = new MonitorPalProcess(action);
        // An element that fails to parse is skipped and the remaining elements are still added.
        if (monitorPalProcess.deserialize(processStr)) {
            // The category's action is used, not any "action" key in the element; the id read by
            // MonitorPalProcess is not carried over.
            PalProcess palProcess = new PalProcess(monitorPalProcess.getProcessName(), action, monitorPalProcess.getDescription(), monitorPalProcess.getKnownHashes());
            list.add(palProcess);
        }
    }

    private JSONObject getPalProcessOrService(JSONObject palProcessActionList, String actionName) {
        // get throws JSONException for a missing key, so all four category objects must be
        // present.
        return (JSONObject) palProcessActionList.get(actionName);
    }

    private void addProcessesAndServices(JSONObject palProcessAction, List<PalProcess> list ){
        // values() runs ACTIVE, ALLOW, PAUSE, TERMINATE, so the list is grouped by action in that
        // order, with processes before services in each group.
        for (PalProcess.ProcessAction action : PalProcess.ProcessAction.values()) {
            // ACTIVE reaches the empty default branch and keeps "nocategory".
            String palAction = "nocategory";
            switch (action) {
                case PAUSE:
                    palAction = "paused";
                    break;
                case ALLOW:
                    palAction = "allowed";
                    break;
                case TERMINATE:
                    palAction = "prohibited";
                    break;
                default:
            }
            addPalProcessAndServices(getPalProcessOrService(palProcessAction, palAction),
                    "processes", list, action);
            addPalProcessAndServices(getPalProcessOrService(palProcessAction, palAction), SERVICES,
                    list, action);

        }

    }

}
