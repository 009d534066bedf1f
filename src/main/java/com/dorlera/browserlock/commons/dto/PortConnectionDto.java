package com.dorlera.browserlock.commons.dto;

/**
 * DTO Class for Port Connection response
 */
public class PortConnectionDto {
    private final String proto;
    private final String processName;
    private final long pid;
    private final String localPort;
    private final String localAddress;
    private final String remoteAddress;
    private final String remotePort;
    private final String remoteDomain;
    private final String state;

    /**
     * Constructor for PortConnectionDto
     *
     * @param proto Protocol (e.g., TCP/UDP)
     * @param processName Name of the process(obtained as service name in windows machine/ destribes the command name appear in process table in macOS)
     * @param pid Process ID
     * @param localPort Local port number
     * @param localAddress Local address (0.0.0.0/127.0.0.1)
     * @param remoteAddress Remote address
     * @param remotePort Remote port number
     * @param remoteDomain Remote domain
     * @param state Connection state (e.g., LISTEN)
     */
    public PortConnectionDto(String proto, String processName, long pid,
                             String localPort, String localAddress, String remoteAddress,
                             String remotePort, String remoteDomain, String state) {
        this.proto = proto;
        this.processName = processName;
        this.pid = pid;
        this.localPort = localPort;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        // A missing remote domain is stored as "-"
        this.remoteDomain = (remoteDomain != null) ? remoteDomain : "-";
        this.state = state;
    }

    public String getProto() { return proto; }
    public String getProcessName() { return processName; }
    public long getPid() { return pid; }
    public String getLocalPort() { return localPort; }
    public String getLocalAddress() { return localAddress; }
    public String getRemoteAddress() { return remoteAddress; }
    public String getRemotePort() { return remotePort; }
    public String getRemoteDomain() { return remoteDomain; }
    public String getState() { return state; }

    /**
     * Returns a compact human-readable representation for logs and monitors.
     */
    public String toCompactString() {
        // A connection counts as listener-like when the remote side is absent, empty, "*", or has
        // port "0". Such connections are shown by their local side only.
        boolean listenerLike = remoteAddress == null || remoteAddress.isEmpty() || "*".equals(remoteAddress)
                || remotePort == null || remotePort.isEmpty() || "*".equals(remotePort)
                || "0".equals(remotePort);
        if (listenerLike) {
            String localAddrPart = (localAddress != null && !localAddress.isEmpty()) ? " lAddr=" + localAddress : "";
            return proto + localAddrPart + " lPort=" + localPort + " " + state;
        }
        String remote = remoteAddress + ":" + remotePort;
        // "-" is the constructor's placeholder for a missing domain, so it is left out of the
        // output.
        String domainPart = (remoteDomain != null && !remoteDomain.equals("-")) ? " domain=" + remoteDomain : "";
        return proto + " lPort=" + localPort + " rAddr=" + remote + domainPart + " state=" + state;
    }

    @Override
    public String toString() {
        return toCompactString();
    }
}
