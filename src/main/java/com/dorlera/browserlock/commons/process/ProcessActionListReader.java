/*
 * Singleton that loads the list and keeps the parsed ProcessActionList. loadPal first asks
 * ProcessActionListService for the content and times that call. If nothing comes back, it falls
 * back to a bundled encrypted resource, decrypted with AES and narrowed to one client's entry, or,
 * when that resource is absent, to a plain classpath resource named palName. The chosen JSON is
 * parsed by jsonToProcessList. Every exception along this path is logged and swallowed, so
 * getProcessActionList may return null before any load, the previous list when loading failed
 * before parsing, or a partly filled list when parsing failed.
 */
package com.dorlera.browserlock.commons.process;

import com.dorlera.browserlock.commons.crypto.AES;
import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.service.ProcessActionListService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProcessActionListReader {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessActionListReader.class);

    /**
     * Created lazily in getInstance; loadPal itself is not synchronized.
     */
    private static ProcessActionListReader pal;

    private static final String MAIN = "main";

    private ProcessActionList processActionList;

    private ProcessActionListReader() {
    }

    public void loadPal(String palName, String os, String applicationName, String secretKey, String url, String clientCode, String deliveryMode,Boolean isEnableSaveSdsConfigDataInLocal,Boolean skipLocalPal) {

        try {
            String palContent = fetchForensicPal(os, applicationName, secretKey, url, clientCode, deliveryMode,isEnableSaveSdsConfigDataInLocal,skipLocalPal);
            // isEmpty is true for both null and "", so either one triggers the bundled fallback.
            if (StringUtils.isEmpty(palContent)) {
                LOG.info("Decrypt the PAL bundled with BrowserLock");
                // Whenever the resource for the os exists, it is preferred over palName.
                palContent = encryptedPalExists(os) ? decryptEncryptedPalContent(os, clientCode, deliveryMode) : loadUnencryptedPalContent(palName);
            }
            jsonToProcessList(palContent, os);
        } catch (Exception e) {
            LOG.error("Error reading pal, make sure file is present in classpath", e);
        }

    }

    private boolean encryptedPalExists(String os) {
        // Any os other than "win", compared without case, uses the osx resource.
        if ("win".equalsIgnoreCase(os)) {
            return Thread.currentThread().getContextClassLoader().getResource("encpal-win") != null;
        } else {
            return Thread.currentThread().getContextClassLoader().getResource("encpal-osx") != null;
        }
    }

    private String decryptEncryptedPalContent(String os, String clientCode, String deliveryMode) throws Exception {
        String allPalContent;
        String masterPalContent = null;
        String masterPalContentAp = null;
        String masterPalContentCtc = null;
        if ("win".equalsIgnoreCase(os)) {
            allPalContent = AES.getInstance().decryptResource("encpal-win");
        } else {
            allPalContent = AES.getInstance().decryptResource("encpal-osx");
        }
        try {
            LOG.info("Parsing the single json pal and retrieving client specific pal");
            JSONArray jsonArray = new JSONArray(allPalContent);
                // An entry without deliveryMode matches on client alone, and one with deliveryMode
                // must match both client and deliveryMode; the first match in array order is
                // returned at once, while "main" entries seen on the way are kept as fallbacks.
                for(int i =0; i<jsonArray.length();i++) {
                    JSONObject palObj = (JSONObject) jsonArray.get(i);
                    // opt gives null only for an absent key; a JSON null value comes back as
                    // JSONObject.NULL and takes the else branch.
                    if (Objects.isNull(palObj.opt("deliveryMode"))) {
                        // A "main" entry without deliveryMode and a "main" entry with "op" both
                        // fill masterPalContent, so the later one in the array wins.
                        if (MAIN.equalsIgnoreCase(palObj.get("client").toString())) {
                            masterPalContent = palObj.toString();
                        }
                        if (palObj.get("client").toString().equalsIgnoreCase(clientCode)) {
                            return palObj.toString();
                        }
                    } else {
                        if (MAIN.equalsIgnoreCase(palObj.get("client").toString()) && "op".equalsIgnoreCase(palObj.get("deliveryMode").toString())) {
                            masterPalContent = palObj.toString();
                        }
                        if (MAIN.equalsIgnoreCase(palObj.get("client").toString()) && "ap".equalsIgnoreCase(palObj.get("deliveryMode").toString())) {
                            masterPalContentAp = palObj.toString();
                        }
                        if (MAIN.equalsIgnoreCase(palObj.get("client").toString()) && "ctc".equalsIgnoreCase(palObj.get("deliveryMode").toString())) {
                            masterPalContentCtc = palObj.toString();
                        }
                        // Example: with clientCode "abc" and deliveryMode "ap",
                        // {"client":"ABC","deliveryMode":"AP"} is returned, but an earlier
                        // {"client":"abc"} entry without deliveryMode would be returned first.
                        if (palObj.get("client").toString().equalsIgnoreCase(clientCode) && palObj.get("deliveryMode").toString().equalsIgnoreCase(deliveryMode)) {
                            return palObj.toString();
                        }
                    }
                }
        } catch (JSONException e) {
            // The fallbacks gathered before the parse error are still used below.
            LOG.error("Failed to parse process action list array present inside the build", e);

        }
        // For "ap" or "ctc" the matching main entry is used when one was found; otherwise
        // masterPalContent is returned, which is null when no suitable main entry appeared.
        if ("ap".equalsIgnoreCase(deliveryMode) && StringUtils.isNotEmpty(masterPalContentAp)) {
            return masterPalContentAp;
        }
        if ("ctc".equalsIgnoreCase(deliveryMode) && StringUtils.isNotEmpty(masterPalContentCtc)) {
            return masterPalContentCtc;
        }
        return masterPalContent;
    }

    private String loadUnencryptedPalContent(String palName) throws Exception {
        StringBuilder palContent = new StringBuilder();
        // getResourceAsStream returns null for a missing resource, so read then throws
        // NullPointerException, which loadPal catches.
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(palName)) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            // The bytes are decoded as UTF-8 only after the whole stream has been read, so a
            // multi-byte character split across two 1024-byte reads is still decoded correctly.
            palContent.append(result.toString("UTF-8"));
            return palContent.toString();
        }
    }

    /**
     * synchronized makes concurrent first calls share a single instance.
     */
    public static synchronized ProcessActionListReader getInstance() {
        if (pal == null) {
            pal = new ProcessActionListReader();
        }
        return pal;
    }

    private void jsonToProcessList(String processJson, String os) {

        // The field is replaced before parsing, so a failed parse leaves this new, partly filled
        // list in place.
        processActionList = new ProcessActionList(os);
        if (!processActionList.deserialize(processJson)) {
            // Thrown to loadPal, which logs it and swallows it.
            throw new IllegalArgumentException("Failed to convert the process json to an internal structure");
        }

    }

    public ProcessActionList getProcessActionList() {
        return processActionList;
    }

    private String fetchForensicPal(String os, String applicationName, String secretKey, String url, String clientCode, String deliveryMode,Boolean isEnableSaveSdsConfigDataInLocal,Boolean skipLocalPal) {

        // A new service and HTTP client are built on every fetch.
        ProcessActionListService processActionListService = new ProcessActionListService(applicationName, secretKey,
                new HttpClientUtility());

        StopWatch fetchPalWatch = new StopWatch();
        fetchPalWatch.start();
        // The stopwatch times only this remote fetch, not decryption or parsing.
        String palContent = processActionListService.fetchPal(url, clientCode, os, deliveryMode,isEnableSaveSdsConfigDataInLocal,skipLocalPal);
        fetchPalWatch.stop();

        LOG.info("Time taken to retrieve the PAL from SDS: palFetchingTime={} ms", fetchPalWatch.getTime());

        return palContent;
    }

}
