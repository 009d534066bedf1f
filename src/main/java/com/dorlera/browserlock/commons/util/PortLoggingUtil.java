package com.dorlera.browserlock.commons.util;

import com.dorlera.browserlock.commons.dto.PortConnectionDto;
import com.dorlera.browserlock.commons.executor.CommandExecutor;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic-ports logging: reads the machine's connection table (netstat -ano) on a schedule and logs
 * each new connection, naming the remote domain from the hosts registered as known.
 */
public final class PortLoggingUtil {

    private static final Logger LOG = LoggerFactory.getLogger(PortLoggingUtil.class);

    private static final long MONITORING_INTERVAL_SECONDS = 60;

    /**
     * Maps the text of a resolved IP address to the host that produced it. If another host
     * resolves to the same address, its name replaces the earlier one.
     */
    private static final Map<String, String> DOMAINS_BY_ADDRESS = new ConcurrentHashMap<>();
    /**
     * Holds the compact string of every connection logged so far. Entries are only added, so each
     * connection is logged once per run.
     */
    private static final Set<String> LOGGED_CONNECTIONS = ConcurrentHashMap.newKeySet();
    private static volatile boolean dynamicPortsLoggingEnabled;
    private static ScheduledExecutorService monitor;

    private PortLoggingUtil() {
    }

    public static void setDynamicPortsLoggingEnabled(boolean enabled) {
        dynamicPortsLoggingEnabled = enabled;
    }

    /**
     * Resolves each host (or the host of each URL) and remembers its addresses.
     */
    public static void registerKnownDomains(List<String> hosts) {
        for (String entry : hosts) {
            String host = hostOf(entry);
            // A URL without a host, or one URI cannot parse, yields null or empty and is skipped.
            if (StringUtils.isEmpty(host)) {
                continue;
            }
            try {
                for (InetAddress address : InetAddress.getAllByName(host)) {
                    DOMAINS_BY_ADDRESS.put(address.getHostAddress(), host);
                }
            } catch (Exception e) {
                // A host that does not resolve is only logged at debug level, and the remaining
                // hosts are still registered.
                LOG.debug("Unable to resolve known domain: host={}", host, e);
            }
        }
    }

    public static void registerKnownDomainsAsync(String host) {
        // Runs on the common pool so the caller does not wait on DNS.
        CompletableFuture.runAsync(() -> registerKnownDomains(List.of(host)));
    }

    public static void registerKnownDomainsAsyncIfEnabled(String host) {
        if (dynamicPortsLoggingEnabled) {
            registerKnownDomainsAsync(host);
        }
    }

    public static synchronized void startContinuousMonitoring() {
        // Only one monitor runs at a time. A call while disabled or already running does nothing.
        // Being synchronized with stop keeps the check and the assignment together.
        if (!dynamicPortsLoggingEnabled || monitor != null) {
            return;
        }
        monitor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "dynamic-ports-logger");
            // A daemon thread, so the monitor never keeps the JVM alive.
            thread.setDaemon(true);
            return thread;
        });
        // The first read happens at once, then every 60 s. logConnections catches its own
        // exceptions, because one escaping would cancel every later run.
        monitor.scheduleAtFixedRate(PortLoggingUtil::logConnections, 0, MONITORING_INTERVAL_SECONDS, TimeUnit.SECONDS);
        LOG.info("Dynamic ports logging started");
    }

    public static synchronized void stopContinuousMonitoring() {
        if (monitor != null) {
            // Interrupts a read in progress. Clearing the field lets a later start create a new
            // executor.
            monitor.shutdownNow();
            monitor = null;
            LOG.info("Dynamic ports logging stopped");
        }
    }

    private static void logConnections() {
        try {
            List<PortConnectionDto> connections = new ArrayList<>();
            for (String row : CommandExecutor.executeCommandListWindows("netstat -ano")) {
                PortConnectionDto connection = parseRow(row);
                // add returns false for a connection already seen, so only new ones are collected.
                if (connection != null && LOGGED_CONNECTIONS.add(connection.toCompactString())) {
                    connections.add(connection);
                }
            }
            LOG.info("Dynamic ports: newConnections={}", connections);
        } catch (Exception e) {
            LOG.error("Unable to read the connection table for dynamic ports logging", e);
        }
    }

    /**
     * Parses a netstat -ano row: "TCP local remote state pid" or "UDP local remote pid".
     */
    static PortConnectionDto parseRow(String row) {
        String[] parts = row.trim().split("\\s+");
        boolean tcp = parts.length == 5 && parts[0].startsWith("TCP");
        boolean udp = parts.length == 4 && parts[0].startsWith("UDP");
        if (!tcp && !udp) {
            return null;
        }
        // Uses the last colon because IPv6 addresses contain colons, as in [::1]:443. The port
        // follows the last colon.
        int localSplit = parts[1].lastIndexOf(':');
        int remoteSplit = parts[2].lastIndexOf(':');
        // The pid is checked to be digits before parsing. UDP remotes such as "*:*" still have a
        // colon.
        if (localSplit < 0 || remoteSplit < 0 || !StringUtils.isNumeric(parts[parts.length - 1])) {
            return null;
        }
        long pid = Long.parseLong(parts[parts.length - 1]);
        String remoteAddress = parts[2].substring(0, remoteSplit);
        // Keeps only the file name of the command, for example C:\dir\app.exe becomes app.exe.
        // Gives "-" when the process has ended or its command is not visible.
        String processName = ProcessHandle.of(pid).flatMap(handle -> handle.info().command())
                .map(command -> command.substring(command.lastIndexOf(java.io.File.separatorChar) + 1)).orElse("-");
        // Brackets are removed before the lookup because IPv6 rows show [addr] while
        // getHostAddress gives the bare address. UDP rows have no state column, so the state is
        // empty.
        return new PortConnectionDto(parts[0], processName, pid, parts[1].substring(localSplit + 1),
                parts[1].substring(0, localSplit), remoteAddress, parts[2].substring(remoteSplit + 1),
                DOMAINS_BY_ADDRESS.get(remoteAddress.replaceAll("[\\[\\]]", "")), tcp ? parts[3] : "");
    }

    private static String hostOf(String entry) {
        // A plain host name, null or an empty entry is returned as given. Only entries with a
        // scheme go through URI.
        if (StringUtils.isEmpty(entry) || !entry.contains("://")) {
            return entry;
        }
        try {
            return URI.create(entry).getHost();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
