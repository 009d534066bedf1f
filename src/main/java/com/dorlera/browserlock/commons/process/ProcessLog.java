/*
 * Mutable record of one observed process and the action taken on it, with a getter and setter for
 * each field. setHashCode normalises null and empty input to the empty string. equals and hashCode
 * compare name, executable name, category, action status code, process type and folder name, and
 * leave out the process id, the visible-interface flag and the hash code. Two logs of the same
 * executable under different process ids are therefore equal.
 */
package com.dorlera.browserlock.commons.process;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ProcessLog {

    private String processName;
    private String executableName;
    private String processCategory;
    private String actionStatusCode;
    private boolean visibleInterface;
    private char processType;
    /**
     * Null until set, and excluded from equals and hashCode.
     */
    private Long processId;
    private String folderName;

    public String getHashCode() {
        return hashCode;
    }

    public void setHashCode(String hashCode) {
        // isNotEmpty is false for both null and "", so after any call getHashCode returns a
        // non-null value; before the first call the field is still null.
        if(StringUtils.isNotEmpty(hashCode)){
            this.hashCode = hashCode;
        } else {
            this.hashCode = StringUtils.EMPTY;
        }
    }

    private String hashCode;

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getExecutableName() {
        return executableName;
    }

    public void setExecutableName(String executableName) {
        this.executableName = executableName;
    }

    public String getProcessCategory() {
        return processCategory;
    }

    public void setProcessCategory(String processCategory) {
        this.processCategory = processCategory;
    }

    public String getActionStatusCode() {
        return actionStatusCode;
    }

    public void setActionStatusCode(String actionStatusCode) {
        this.actionStatusCode = actionStatusCode;
    }

    public boolean isVisibleInterface() {
        return visibleInterface;
    }

    public void setVisibleInterface(boolean visibleInterface) {
        this.visibleInterface = visibleInterface;
    }

    public char getProcessType() {
        return processType;
    }

    public void setProcessType(char processType) {
        this.processType = processType;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other) {

        if (!(other instanceof ProcessLog)) {
            return false;
        }

        ProcessLog process = (ProcessLog) other;
        // The String fields of this object are dereferenced directly, so a null one throws
        // NullPointerException; the other object's fields may be null, in which case the result is
        // false.
        return this.processName.equals(process.processName) && this.executableName.equals(process.executableName)
                && this.processCategory.equals(process.processCategory)
                && this.actionStatusCode.equals(process.actionStatusCode) && this.processType == process.processType
                && this.folderName.equals(process.folderName);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, and the char is boxed, so hashing works even on
        // objects where equals would throw.
        return Objects.hash(this.processName, this.executableName, this.processCategory, this.actionStatusCode,
                this.processType, this.folderName);
    }

    @Override
    public String toString() {
        // Includes the process id, hash code and visible-interface flag, which equality ignores,
        // so two equal logs can print differently.
        return "ProcessLog{" +
                "processId='" + processId + '\'' +
                ", processName='" + processName + '\'' +
                ", executableName='" + executableName + '\'' +
                ", folderName='" + folderName + '\'' +
                ", hashCode='" + hashCode + '\'' +
                ", processCategory='" + processCategory + '\'' +
                ", actionStatusCode='" + actionStatusCode + '\'' +
                ", visibleInterface='" + visibleInterface + '\'' +
                ", processType=" + processType +
                '}';
    }
}
