package com.dorlera.browserlock.commons.process;

import com.dorlera.browserlock.commons.obfuscation.ObfuscationSafeDeserializable;
import com.dorlera.browserlock.commons.obfuscation.SerializationHelper;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to maintain the schema of a pal entry, including both process/services.
 * It is only used while parsing; its values are copied into a {@link PalProcess}.
 */


public class MonitorPalProcess extends PalProcess implements ObfuscationSafeDeserializable {

    private static final Logger LOG = LoggerFactory.getLogger(MonitorPalProcess.class);

    private static final String ACTION = "action";
    private static final String NAME = "name";
    private static final String EXECUTABLE_NAME = "executableName";
    private static final String ID = "id";
    private static final String KNOWN_HASHES = "knownHashes";

    private String processName;
    private String description;
    private PalProcess.ProcessAction action;
    private Long id;
    private List<String> knownHashes;

    public MonitorPalProcess() {
        // For JSON deserialization
    }

    /**
     * The action comes from the list category the entry sits under, so an entry without its own
     * "action" key still has one.
     */
    public MonitorPalProcess(PalProcess.ProcessAction action) {
        this.action = action;
    }

    @Override
    public String getProcessName() {
        return processName;
    }

    private void setProcessName(String processName) {
        this.processName = processName.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public PalProcess.ProcessAction getAction() {
        return action;
    }

    private void setAction(String actionString) {
        this.action = PalProcess.ProcessAction.valueOf(actionString);
    }

    public Long getId() {
        return id;
    }

    private void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    private void setDescription(String description) {
        this.description = description;
    }


    @Override
    public List<String> getKnownHashes() {
        return knownHashes;
    }

    @Override
    public void setKnownHashes(List<String> knownHashes) {
        this.knownHashes = knownHashes;
    }

    @Override
    public boolean deserialize(String unobfuscatedContent) {
        try {
            JSONObject jsonObject = new JSONObject(unobfuscatedContent);


            // The JSON "executableName" key fills processName, lowercased by the setter; "name"
            // below fills description instead.
            SerializationHelper.consumeValue(jsonObject, EXECUTABLE_NAME, this::setProcessName);
            // valueOf needs the exact enum constant name, such as "TERMINATE". An unknown value
            // throws IllegalArgumentException, which ends in a false return like a JSONException.
            // When the key is absent, the action from the constructor stays.
            SerializationHelper.consumeValue(jsonObject, ACTION, this::setAction);

            SerializationHelper.consumeValue(jsonObject, NAME, this::setDescription);
            SerializationHelper.consumeValueInLong(jsonObject, ID, this::setId);
            // knownHashes is set only here. PalProcess.deserialize never reads it, so hashes reach
            // a PalProcess only through its constructor.
            SerializationHelper.consumeValue(jsonObject, KNOWN_HASHES, this::setKnownHashes);

            return true;
        } catch (JSONException | IllegalArgumentException e) {
            LOG.error("Failed to deserialize forensic pal process", e);
        }
        return false;
    }
}
