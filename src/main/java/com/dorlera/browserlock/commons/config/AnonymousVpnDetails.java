/*
 * Holds one JSON record about an IP address: whether it is flagged anonymous or anonymous VPN, its
 * user type and count, connection type, ISP, organization, hosting flag, autonomous system, and
 * network. Jackson fills the private fields from snake_case keys named in their annotations, and
 * plain getters and setters expose them to other code.
 */
package com.dorlera.browserlock.commons.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Keys in the JSON that have no matching field are skipped rather than failing the whole parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnonymousVpnDetails {

    /**
     * The getter and setter use the is-prefix form for a boolean and read or write the field
     * directly.
     */
    public boolean isAnonymousVpn() {
        return isAnonymousVpn;
    }

    public void setAnonymousVpn(boolean anonymousVpn) {
        isAnonymousVpn = anonymousVpn;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    /**
     * Returns 0 when the key was absent, so a missing count looks the same as a real zero.
     */
    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public void setAnonymous(boolean anonymous) {
        isAnonymous = anonymous;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public boolean isHostingProvider() {
        return isHostingProvider;
    }

    public void setHostingProvider(boolean hostingProvider) {
        isHostingProvider = hostingProvider;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getAutonomousSystemOrganization() {
        return autonomousSystemOrganization;
    }

    public void setAutonomousSystemOrganization(String autonomousSystemOrganization) {
        this.autonomousSystemOrganization = autonomousSystemOrganization;
    }

    public int getAutonomousSystemNumber() {
        return autonomousSystemNumber;
    }

    public void setAutonomousSystemNumber(int autonomousSystemNumber) {
        this.autonomousSystemNumber = autonomousSystemNumber;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    /**
     * Each annotation maps a snake_case key to a camelCase field, so Jackson can set these private
     * fields by name.
     */
    @JsonProperty("is_anonymous_vpn")
    private boolean isAnonymousVpn;

    @JsonProperty("user_type")
    private String userType;

    /**
     * Primitive fields default to 0 or false when their keys are missing.
     */
    @JsonProperty("user_count")
    private int userCount;

    @JsonProperty("connection_type")
    private String connectionType;

    @JsonProperty("is_anonymous")
    private boolean isAnonymous;

    @JsonProperty("isp")
    private String isp;

    @JsonProperty("organization")
    private String organization;

    @JsonProperty("is_hosting_provider")
    private boolean isHostingProvider;

    /**
     * String fields stay null when their keys are missing, so callers should check for null before
     * use.
     */
    @JsonProperty("ip_address")
    private String ipAddress;

    @JsonProperty("autonomous_system_organization")
    private String autonomousSystemOrganization;

    @JsonProperty("autonomous_system_number")
    private int autonomousSystemNumber;

    @JsonProperty("network")
    private String network;
}
