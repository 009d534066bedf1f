/*
 * Holds one process entry (name, parent, path, type, action, state, pid, description and known
 * hashes) and converts it to and from JSON through SerializationHelper. deserialize fills fields
 * from a JSON string through private setters that lower-case the name, map the type and action
 * strings onto enum constants and URL-decode the path. serialize writes back only a subset of the
 * fields and skips nulls. equals and hashCode rest on pid and process name alone, so entries with
 * different actions or descriptions can compare equal. After construction, elevateToTerminate is
 * the only public method that changes the action.
 */
package com.dorlera.browserlock.commons.process;

import com.dorlera.browserlock.commons.obfuscation.ObfuscationSafeDeserializable;
import com.dorlera.browserlock.commons.obfuscation.ObfuscationSafeSerializable;
import com.dorlera.browserlock.commons.obfuscation.SerializationHelper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PalProcess implements ObfuscationSafeDeserializable, ObfuscationSafeSerializable {

    private static final Logger LOG = LoggerFactory.getLogger(PalProcess.class);

    private static final String PARENT_PROCESS_NAME = "parentProcessName";

    private static final String PROCESS_PATH = "processPath";

    private static final String PROCESS_TYPE = "processType";
    private static final String ACTION = "action";
    private static final String STATE = "state";
    private static final String PID = "pid";
    private static final String DESCRIPTION = "description";

    /**
     * Lower-cased when set by deserialize but stored as given by the constructors, so case can
     * differ between entries built the two ways, which matters for equals.
     */
    private String processName;
    private String parentProcessName;
    private String processPath;
    private ProcessType processType;
    private ProcessAction action;
    private String state;
    private String pid;
    private String description;
    /**
     * Set only by a constructor or setKnownHashes; deserialize never reads it and serialize never
     * writes it.
     */
    private List<String> knownHashes;

    public enum ProcessAction {
        ACTIVE, ALLOW, PAUSE, TERMINATE
    }

    public enum ProcessType {
        WINDOW, NONWINDOW, ALL
    }

    public PalProcess() {
        // For JSON deserialization purposes
    }

    public PalProcess(String processName, ProcessAction action) {
        this.processName = processName;
        this.action = action;
    }

    public PalProcess(String processName, ProcessAction action, String description, List<String> knownHashes) {
        this.processName = processName;
        this.action = action;
        this.description = description;
        this.knownHashes = knownHashes;
    }

    public String getProcessName() {
        return processName;
    }

    private void setProcessName(String processName) {
        // Locale.ENGLISH keeps lower-casing independent of the default locale, so "NOTEPAD.EXE"
        // always becomes "notepad.exe".
        this.processName = processName.toLowerCase(Locale.ENGLISH);
    }

    public ProcessType getProcessType() {
        return processType;
    }

    private void setProcessType(String processTypeString) {
        // valueOf is case-sensitive, so "window" throws IllegalArgumentException, which
        // deserialize catches and turns into a false return.
        this.processType = ProcessType.valueOf(processTypeString);
    }

    public ProcessAction getAction() {
        return action;
    }

    private void setAction(String actionString) {
        this.action = ProcessAction.valueOf(actionString);
    }

    /**
     * Elevate the process action to {@link ProcessAction#TERMINATE}
     */
    public void elevateToTerminate() {
        // The old action is logged before it is overwritten; calling this when the action is
        // already TERMINATE still logs a change from TERMINATE to TERMINATE.
        LOG.info("Process '{}' action changed from '{}' to '{}'", this.processName, this.action, ProcessAction.TERMINATE);
        this.action = ProcessAction.TERMINATE;
    }

    public String getState() {
        return state;
    }

    private void setState(String state) {
        this.state = state;
    }

    public String getPid() {
        return pid;
    }

    private void setPid(String pid) {
        this.pid = pid;
    }

    public String getDescription() {
        return description;
    }

    private void setDescription(String description) {
        this.description = description;
    }

    public String getParentProcessName() {
        return parentProcessName;
    }

    public void setParentProcessName(String parentProcessName) {
        this.parentProcessName = parentProcessName;
    }

    public String getProcessPath() {
        return processPath;
    }

    public void setProcessPath(String processPath) {
        // Decodes percent escapes and '+' as a space, so "C%3A%5CProgram+Files" becomes
        // "C:\Program Files"; a malformed escape such as "%G1" throws IllegalArgumentException.
        this.processPath = URLDecoder.decode(processPath, StandardCharsets.UTF_8);
    }

    public List<String> getKnownHashes() {
        return knownHashes;
    }

    public void setKnownHashes(List<String> knownHashes) {
        this.knownHashes = knownHashes;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dorlera.browserlock.commons.obfuscation.ObfuscationSafeDeserializable#deserialize(java.lang.String)
     */
    @Override
    public boolean deserialize(String unobfuscatedContent) {
        // Keys are consumed one after another, so a failure partway leaves the earlier fields
        // already set on this object even though false is returned.
        try {
            JSONObject jsonObject = new JSONObject(unobfuscatedContent);
            SerializationHelper.consumeValue(jsonObject, "processName", this::setProcessName);
            // processType and action must be exact enum constant names, such as "NONWINDOW" or
            // "PAUSE"; any other value ends in a false return.
            SerializationHelper.consumeValue(jsonObject, PROCESS_TYPE, this::setProcessType);
            SerializationHelper.consumeValue(jsonObject, ACTION, this::setAction);

            SerializationHelper.consumeValue(jsonObject, STATE, this::setState);
            SerializationHelper.consumeValue(jsonObject, PID, this::setPid);
            SerializationHelper.consumeValue(jsonObject, DESCRIPTION, this::setDescription);
            SerializationHelper.consumeValue(jsonObject, PARENT_PROCESS_NAME, this::setParentProcessName);
            SerializationHelper.consumeValue(jsonObject, PROCESS_PATH, this::setProcessPath);
            return true;
        } catch (JSONException | IllegalArgumentException e) {
            LOG.error("Failed to deserialize pal process", e);
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dorlera.browserlock.commons.obfuscation.ObfuscationSafeSerializable#serialize
     * ()
     */
    @Override
    public String serialize() {
        JSONObject output = new JSONObject();

        // parentProcessName, processPath and knownHashes are never written, so a serialize then
        // deserialize round trip loses them.
        SerializationHelper.setValueIf(output, "processName", this.processName, Objects::nonNull);
        SerializationHelper.setValueIf(output, PROCESS_TYPE, this.processType, Objects::nonNull);
        SerializationHelper.setValueIf(output, ACTION, this.action, Objects::nonNull);

        SerializationHelper.setValueIf(output, STATE, this.state, Objects::nonNull);
        SerializationHelper.setValueIf(output, PID, this.pid, Objects::nonNull);
        SerializationHelper.setValueIf(output, DESCRIPTION, this.description, Objects::nonNull);

        return output.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other) {

        // instanceof accepts subclasses such as MonitorPalProcess and is false for null.
        if (!(other instanceof PalProcess)) {
            return false;
        }

        PalProcess process = (PalProcess) other;
        // Objects.equals treats two null pids as equal, so entries built by the name and action
        // constructors, which never set a pid, are equal whenever their names match.
        return Objects.equals(this.pid, process.pid) && Objects.equals(this.processName, process.processName);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal entries share a hash.
        return Objects.hash(this.pid, this.processName);
    }

}
