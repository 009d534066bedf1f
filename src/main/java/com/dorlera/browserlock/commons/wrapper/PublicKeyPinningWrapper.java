package com.dorlera.browserlock.commons.wrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Public Key Pinning
 */
public class PublicKeyPinningWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(PublicKeyPinningWrapper.class);
    /**
     * Only "mac" in any case switches the verify methods to the HOME-based folder. Any other value
     * keeps the USERPROFILE path.
     */
    private static String os = "win";
    /**
     * Every field here is static, so all instances share one certificate folder and one set of
     * settings.
     */
    private static String certificatePath = System.getenv("USERPROFILE") + "/AppData/Local/BrowserLock/Cert/";
    private static final String HOME = "HOME";
    private static final String CERT_PATH = "/.BrowserLock/Cert/";
    private static String pkpFullHostUrls;
    private static String previousDriverPublicKeysAndDomains;
    private static String currentDriverPublicKeysAndDomains;
    private static String sdsPreviousPublicKey;
    private static String sdsCurrentPublicKey;
    private static boolean enableSDSPublicKeyPinning;
    private static String validateCertExpiryDays;

    public PublicKeyPinningWrapper() {
    }

    /**
     * Writes static fields, so the latest instance's settings apply to every caller, including
     * instances made with the no-argument constructor.
     */
    public PublicKeyPinningWrapper(String previousDriverPublicKeysAndDomains, String currentDriverPublicKeysAndDomains,
                                   boolean enableSDSPublicKeyPinning, String sdsPreviousPublicKey, String sdsCurrentPublicKey, String validateCertExpiryDays, String pkpFullHostUrls) {
        this.previousDriverPublicKeysAndDomains = previousDriverPublicKeysAndDomains;
        this.currentDriverPublicKeysAndDomains = currentDriverPublicKeysAndDomains;
        this.enableSDSPublicKeyPinning = enableSDSPublicKeyPinning;
        this.sdsPreviousPublicKey = sdsPreviousPublicKey;
        this.sdsCurrentPublicKey = sdsCurrentPublicKey;
        this.validateCertExpiryDays = validateCertExpiryDays;
        this.pkpFullHostUrls = pkpFullHostUrls;
    }

    public static String getOs() {
        return os;
    }

    public static void setOs(String os) {
        PublicKeyPinningWrapper.os = os;
    }

    public String getPreviousDriverPublicKeysAndDomains() {
        return previousDriverPublicKeysAndDomains;
    }

    public String getCurrentDriverPublicKeysAndDomains() {
        return currentDriverPublicKeysAndDomains;
    }

    public static boolean isEnableSDSPublicKeyPinning() {
        return enableSDSPublicKeyPinning;
    }

    public static String getSdsPreviousPublicKey() {
        return sdsPreviousPublicKey;
    }

    public static String getSdsCurrentPublicKey() {
        return sdsCurrentPublicKey;
    }

    /**
     * Determines if the serviceUrl passed by the driver, contains public keys that match the public keys & domain mentioned in the properties file.<br>
     * 1. Creates the certificates of the url and extracts the information from the certificate like public key and domain.<br>
     * 2. Compares this information with the public key & domain mentioned in the properties file. Also checks if it's expired.<br>
     * 3. Besides, the extracted domain has to match the expected SDS domain.<br>
     *
     * @param serviceUrl String Url that has to be checked for its public keys and Domains.
     * @return True if matched else false.
     */
    public boolean verifySDSPublicKeys(String serviceUrl) {
        // Starts true. When either SDS key is empty or the url is not https, no check runs and the
        // url passes.
        boolean keysMatch = true;
        // The certificate folder is shared, so one check at a time saves and reads it.
        synchronized (PublicKeyPinningWrapper.class) {
            try {
                // A null serviceUrl throws here, and the catch below turns that into false.
                if (StringUtils.isNotEmpty(getSdsCurrentPublicKey()) && StringUtils.isNotEmpty(getSdsPreviousPublicKey()) && serviceUrl.startsWith("https")) {
                    if ("mac".equalsIgnoreCase(getOs())) {
                        certificatePath = System.getenv(HOME) + CERT_PATH;
                    }
                    // Certificates must be saved first, because the key lookup, the expiry check
                    // and the issuer log all read them back from the folder.
                    if (extractCertificateFromUrl(serviceUrl)) {
                        Map<String, String> extractedSDSPublicKeys = getPublicKeyAndDomainFromCertificate(serviceUrl);
                        // The key result only steers the expiry check. The url fails when an
                        // extracted domain differs from the fixed expected domain, or when
                        // checkCertValidity returns false.
                        boolean isKeyValid = compareIfSDSPublicKeysMatch(extractedSDSPublicKeys, serviceUrl);
                        if (!(compareIfSDSDomainsMatch(extractedSDSPublicKeys, "examvendor.example")) || !(checkCertValidity(serviceUrl, isKeyValid))) {
                            keysMatch = false;
                        }
                        if (!keysMatch) {
                            LOG.warn("PKP validation failed for url={}, issuer={}", serviceUrl, getCertificateIssuer());
                        }
                    } else {
                        // Extraction returns false only on an I/O error while connecting.
                        keysMatch = false;
                    }
                }
            } catch (Exception ex) {
                LOG.error("Exception occurred while checking if SDS public keys match", ex);
                keysMatch = false;
            }
        }
        return keysMatch;
    }

    /**
     * Determines If the serviceUrl passed <br>
     * contains public keys that match the public keys & domain mentioned in the properties file.<br>
     * 1. Creates the certificates of the url and extracts the information from the certificate like public key and domain.<br>
     * 2. Compares this information with the public key & domain mentioned in the properties file.<br>
     *
     * @param serviceUrl String Url that has to be checked for its public keys and Domains.
     * @return True if matched else false.
     */
    public boolean verifyDriverPublicKeys(String serviceUrl) {

        boolean keysMatch = true;

        // The certificate folder is shared, so one check at a time saves and reads it.
        synchronized (PublicKeyPinningWrapper.class) {
            try {
                // Non-https urls are not checked and pass.
                if (serviceUrl.startsWith("https")) {

                    if ("mac".equalsIgnoreCase(getOs())) {
                        certificatePath = System.getenv(HOME) + CERT_PATH;
                    }
                    if (extractCertificateFromUrl(serviceUrl)) {
                        Map<String, String> driverKeysAndDomainsFromCertificate = getPublicKeyAndDomainFromCertificate(serviceUrl);
                        // Each certificate key is compared only against the keys configured for
                        // its own domain.
                        boolean doesDriverKeyAndDomainMatch = checkIfKeyAndDomainMatch(driverKeysAndDomainsFromCertificate, serviceUrl, "Driver ");
                        if (!(checkCertValidity(serviceUrl, doesDriverKeyAndDomainMatch))) {
                            keysMatch = false;
                        }
                        if (!keysMatch) {
                            LOG.warn("PKP validation failed for url={}, issuer={}", serviceUrl, getCertificateIssuer());
                        }
                    } else {
                        keysMatch = false;
                    }
                }
            } catch (Exception ex) {
                LOG.error("Exception occurred while checking if Driver public keys match", ex);
                keysMatch = false;
            }
        }
        return keysMatch;
    }

    /**
     * Checks certificate expiry date and logs certificate expiry information.
     *
     * @param serviceUrl  String Url that has to be checked for its public keys and Domains.
     * @param isKeyValid  boolean whether the key matched or not.
     * @return boolean    false if the keys are invalid and a certificate expires within validateCertExpiryDays days, else true.
     */
    private boolean checkCertValidity(String serviceUrl, boolean isKeyValid) {
        // Every file in the folder is read, not only .cer files.
        File dir = new File(certificatePath);
        // Stays true unless the key is invalid and an unexpired certificate has fewer than
        // validateCertExpiryDays whole days left. That case ends the loop with false.
        boolean isValid = true;
        try {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // Empty files are skipped and leave the result unchanged.
                    if (file.length() > 0) {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        try (InputStream certInputStream = Files.newInputStream(file.toPath())) {
                            X509Certificate cert = (X509Certificate) cf.generateCertificate(certInputStream);
                            Date certExpiryDate = cert.getNotAfter();
                            long timeDifference = certExpiryDate.getTime() - new Date().getTime();
                            // toDays truncates. 36 hours left gives 1 day and 12 hours left gives
                            // 0.
                            long days = TimeUnit.MILLISECONDS.toDays(timeDifference);

                            // With a matching key the result is always true. The 30-day window
                            // only picks the log message.
                            if (isKeyValid) {
                                if (certExpiryDate.after(new Date()) && (days < 30L && days >= 0L)) {
                                    LOG.warn("Certificate is going to expire in coming days={},url={}", days, serviceUrl);
                                    isValid = true;
                                } else if (certExpiryDate.before(new Date())) {
                                    LOG.info("Certificate is already expired but keys are still valid for url={}", serviceUrl);
                                    isValid = true;
                                } else {
                                    LOG.info("Certificate is valid for url={}", serviceUrl);
                                    isValid = true;
                                }
                            } else {
                                // Long.valueOf throws on a null or non-numeric setting. The
                                // catch-all below logs it and the result so far is returned.
                                if (certExpiryDate.after(new Date()) && days < Long.valueOf(validateCertExpiryDays)) {
                                    // certExpiryDate = 02/01/2023 currentDate=01/01/2023 days=1
                                    // validateCertExpiryDays = 2 then block
                                    LOG.error("Keys are invalid and expiry date is less than days={}, url={}, remainingDays={}", validateCertExpiryDays, serviceUrl, days);
                                    isValid = false;
                                    break;
                                } else if (certExpiryDate.after(new Date()) && days > Long.valueOf(validateCertExpiryDays)) {
                                    LOG.warn("Keys are invalid and expiry date is greater than days={}, url={} , greaterThanDays={}", validateCertExpiryDays, serviceUrl, days);
                                    isValid = true;
                                }
                            }
                        }
                    } else {
                        LOG.warn("Skipping empty certificate file: {}", file.getName());
                    }
                }
            }
        } catch (FileNotFoundException fileNotFoundException) {
            // Any error ends the scan and returns the result reached so far.
            LOG.error("Invalid file path while extracting Expiry date from certificate", fileNotFoundException);
        } catch (CertificateException certificateException) {
            LOG.error("Invalid certificate while extracting Expiry date from certificate", certificateException);
        } catch (IOException ioException) {
            LOG.error("IOException while extracting Expiry date from certificate", ioException);
        } catch (Exception exception) {
            LOG.error("Exception occurred while extracting Expiry date from certificate", exception);
        }
        return isValid;
    }

    /**
     * Extracts Certificate from Url.
     *
     * @param serviceUrl String Url that has to be checked for its public keys and Domains.
     * @return boolean false on an I/O error while connecting, else true.
     */
    public boolean extractCertificateFromUrl(String serviceUrl) {
        URL destinationURL = null;
        // Numbers the saved files in chain order, Cert0.cer, Cert1.cer and so on, and counts them
        // for the log.
        int i = 0;
        try {
            // Only the certificates of this connection are checked: those saved before are removed.
            deleteStoredCertificates();
            destinationURL = new URL(serviceUrl);
            // The cast needs an https url. An http url throws ClassCastException, which the
            // catch-all logs before returning true.
            HttpsURLConnection conn = (HttpsURLConnection) destinationURL.openConnection();
            String domainValue = "";
            // The TLS handshake runs here. Server certificates are only available after connect.
            conn.connect();
            // The chain starts with the peer's own certificate, followed by any authorities.
            Certificate[] certs = conn.getServerCertificates();
            for (Certificate cert : certs) {
                if (cert instanceof X509Certificate) {
                    LdapName certificateComponents = new LdapName(((X509Certificate) cert).getSubjectDN().getName());
                    for (Rdn certificateComponentName : certificateComponents.getRdns()) {
                        if ("CN".equalsIgnoreCase(certificateComponentName.getType())) {
                            // Only a CN containing ".com" yields a domain, taken after its first
                            // dot: "*.shop.com" gives "shop.com".
                            if (certificateComponentName.getValue().toString().contains(".com")) {
                                int substringIndex = certificateComponentName.getValue().toString().indexOf(".") + 1;
                                domainValue = certificateComponentName.getValue().toString().substring(substringIndex);
                                break;
                            }
                        }
                    }
                    // Only certificates whose domain is a configured driver domain are saved. This
                    // applies to the SDS check as well.
                    if (StringUtils.isNotEmpty(domainValue) && isDomainValid(domainValue)) {
                        byte[] certEncoded = cert.getEncoded();

                        // Write certificate to disk if not empty
                        if (certEncoded != null && certEncoded.length > 0) {
                            // Define the target file location and name for the certificate
                            Path path = Paths.get(certificatePath + "Cert" + i + ".cer");

                            // Check if the directory exists, create if it doesn't, and save the certificate
                            Path parentDir = path.getParent();
                            try {
                                // Ensure directory is created
                                Files.createDirectories(parentDir);

                                // Create or overwrite the certificate file
                                domainValue = "";
                                try (OutputStream os = Files.newOutputStream(path)) {
                                    // i grows only once the file is open, so a failed open lets
                                    // the next certificate reuse the same name.
                                    i++;
                                    os.write(certEncoded);
                                } catch (IOException e) {
                                    LOG.error("Error opening or creating the file for pkp: {}", e.getMessage());
                                }
                            } catch (IOException e) {
                                LOG.error("Error opening or creating the directory for pkp: {}", e.getMessage());
                            }
                        } else {
                            LOG.warn("Skipping certificate with empty or null content for domain: {}", domainValue);
                        }
                    }
                }
            }
            LOG.info("Number of certificates extracted : {} ", i);
        } catch (MalformedURLException malformedURLException) {
            LOG.error("MalformedURLException occurred while public key extraction", malformedURLException);
        } catch (SSLPeerUnverifiedException sslPeerUnverifiedException) {
            LOG.error("SSLPeerUnverifiedException occurred while public key extraction", sslPeerUnverifiedException);
        } catch (CertificateEncodingException certificateEncodingException) {
            LOG.error("CertificateEncodingException occurred while public key extraction", certificateEncodingException);
        } catch (IOException ioException) {
            LOG.error("IOException occurred while public key extraction", ioException);
            return false;
        } catch (Exception exception) {
            LOG.error("Exception occurred while public key extraction", exception);
        }
        return true;
    }

    /**
     * Extracts the publickeys from the stored certificates and maps them to the domain of the serviceURL passed.<br>
     *
     * @param serviceUrl String Url that has to be checked for its public keys and Domains.
     * @return Map of domains & Public keys extracted from Certificate.
     */
    public Map<String, String> getPublicKeyAndDomainFromCertificate(String serviceUrl) {

        File dir = new File(certificatePath);
        // The key is derived from serviceUrl alone, so the map holds at most one entry. Its value
        // is the key from the last readable file in listing order, and that order is not
        // specified.
        Map<String, String> publicKeysWithDomain = new ConcurrentHashMap<>();
        // This call sits outside the try. If no certificate was saved, the folder is absent,
        // listFiles is null, and the NullPointerException reaches the verify methods, which return
        // false.
        File[] files = Objects.requireNonNull(dir.listFiles(), "Directory certificatePath is null or cannot be read.");
        try {
            if (files.length > 0) {
                for (File file : Objects.requireNonNull(files)) {
                    if (file.length() > 0) {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        PublicKey publicKey = null;
                        try (InputStream certInputStream = Files.newInputStream(file.toPath())) {
                            try {
                                X509Certificate cert = (X509Certificate) cf.generateCertificate(certInputStream);
                                publicKey = cert.getPublicKey();
                            } catch (CertificateException e) {
                                LOG.warn("Skipping invalid or empty certificate file: {}", file.getName());
                            }
                        }
                        if (publicKey != null) {
                            // Configured keys must equal this string exactly: standard Base64 of
                            // the key's encoded form.
                            String publicKeyString = Base64.getEncoder().encodeToString(publicKey.getEncoded()).replaceAll("(\\r|\\n)", "");
                            URL url = new URL(serviceUrl);
                            String hostname = url.getHost();
                            String[] fullHostnameUrls = new String[0];
                            // Entries are split on commas without trimming, so in "a, b" the
                            // second entry " b" never matches.
                            if (StringUtils.isNotEmpty(pkpFullHostUrls) && pkpFullHostUrls != null) {
                                fullHostnameUrls = pkpFullHostUrls.split(",");
                            }
                            // Hosts listed in pkpFullHostUrls keep the full name, compared
                            // ignoring case. Other hosts drop their first label: "api.x.com" gives
                            // "x.com", and a host with no dot stays whole.
                            if (fullHostnameUrls.length > 0 && Arrays.stream(fullHostnameUrls).anyMatch(hostname::equalsIgnoreCase)) {
                                publicKeysWithDomain.put(hostname, publicKeyString);
                            } else {
                                publicKeysWithDomain.put(hostname.substring(hostname.indexOf('.') + 1), publicKeyString);
                            }
                        }
                    }
                }
            }
        } catch (FileNotFoundException fileNotFoundException) {
            LOG.error("Invalid file path while extracting public key from certificate", fileNotFoundException);
        } catch (CertificateException certificateException) {
            LOG.error("Invalid certificate while extracting public key from certificate", certificateException);
        } catch (IOException ioException) {
            LOG.error("IOException while extracting public key from certificate", ioException);
        } catch (Exception exception) {
            LOG.error("Exception occurred while extracting public key from certificate", exception);
        }
        return publicKeysWithDomain;
    }

    /**
     * Compares the SDS domain extracted from the url
     * matches with the expected domain.<br>
     *
     * @param extractedPublicKeys Public key and domain extracted from the certificates that were generated from the serviceURL
     *                            passed at the beginning.
     * @param domain              expected domain.
     * @return boolean Returns true if it matches else false.
     */
    public boolean compareIfSDSDomainsMatch(Map<String, String> extractedPublicKeys, String domain) {
        // Starts true, so an empty map passes. Any key that differs exactly, case included, from
        // domain makes it false.
        boolean domainsMatch = true;
        try {
            for (Map.Entry<String, String> sdsPublicKeyAndDomain : extractedPublicKeys.entrySet()) {
                if (!domain.equals(sdsPublicKeyAndDomain.getKey())) {
                    LOG.info("SDS Domains do not Match");
                    domainsMatch = false;
                }
            }
        } catch (Exception exception) {
            LOG.error("Error occurred while comparing the SDS domains", exception);
        }
        return domainsMatch;
    }

    /**
     * Compares the SDS publickey extracted from the url
     * matches with the extracted either previous or current publickeys from the property file.<br>
     *
     * @param extractedPublicKeys Public key and domain extracted from the certificates that were generated from the serviceURL
     *                            passed at the beginning.
     * @param serviceUrl          serviceUrl from the property file.
     * @return boolean Returns true if it matches else false.
     */
    public boolean compareIfSDSPublicKeysMatch(Map<String, String> extractedPublicKeys, String serviceUrl) {
        // True as soon as any extracted key equals the current or the previous SDS key exactly. An
        // empty map gives false.
        boolean keysMatch = false;
        String urlType = "SDS ";
        try {
            for (Map.Entry<String, String> certPublicKeyAndDomain : extractedPublicKeys.entrySet()) {
                String sdsPublicKey = certPublicKeyAndDomain.getValue();
                String keyType;
                if (StringUtils.isNotEmpty(getSdsCurrentPublicKey()) && getSdsCurrentPublicKey().equals(sdsPublicKey)) {
                    keysMatch = true;
                    keyType = "CurrentKeysMatch";
                    logMessage(serviceUrl, urlType, keysMatch, keyType);
                    break;
                } else if (StringUtils.isNotEmpty(getSdsPreviousPublicKey()) && getSdsPreviousPublicKey().equals(sdsPublicKey)) {
                    keysMatch = true;
                    keyType = "PreviousKeysMatch";
                    logMessage(serviceUrl, urlType, keysMatch, keyType);
                    break;
                } else {
                    keysMatch = false;
                    keyType = "NoKeysMatch";
                    logMessage(serviceUrl, urlType, keysMatch, keyType);
                }
            }
        } catch (Exception exception) {
            LOG.error("Error occurred while comparing the SDS public keys", exception);
        }
        return keysMatch;
    }

    /**
     * Checks if the driver Public key extracted from the certificates matches with either the previous or current
     * driver public key from the property file.<br>
     *
     * @param driverPublicKeysAndDomainsFromCertificate Public key and domain extracted from the certificates that were generated from the serviceURL
     *                                                  passed at the beginning.
     * @param serviceUrl                                serviceUrl from the property file.
     * @param urlType                                   indicates if its driver.
     * @return boolean Returns true if both the key and domain matches else false.
     */
    public boolean checkIfKeyAndDomainMatch(Map<String, String> driverPublicKeysAndDomainsFromCertificate, String serviceUrl, String urlType) {
        boolean keysMatch = false;
        try {
            // Null or empty extracted keys give false.
            if (driverPublicKeysAndDomainsFromCertificate != null && !driverPublicKeysAndDomainsFromCertificate.isEmpty()) {
                // Settings are parsed again on every call. A null or malformed setting yields an
                // empty map and so never matches.
                Map<String, Set<String>> currentKeyAndDomains = storeKeyAndDomainValuesInMap(getCurrentDriverPublicKeysAndDomains());
                Map<String, Set<String>> previousKeyAndDomains = storeKeyAndDomainValuesInMap(getPreviousDriverPublicKeysAndDomains());
                for (Map.Entry<String, String> singlePublicKeyAndDomain : driverPublicKeysAndDomainsFromCertificate.entrySet()) {
                    String certDomain = singlePublicKeyAndDomain.getKey();
                    String certKey = singlePublicKeyAndDomain.getValue();
                    String keyType;
                    if (currentKeyAndDomains.containsKey(certDomain) && currentKeyAndDomains.get(certDomain).contains(certKey)) {
                        keysMatch = true;
                        keyType = "CurrentKeysMatch";
                        logMessage(serviceUrl, urlType, keysMatch, keyType);
                        break;
                    } else if (previousKeyAndDomains.containsKey(certDomain) && previousKeyAndDomains.get(certDomain).contains(certKey)) {
                        keysMatch = true;
                        keyType = "PreviousKeysMatch";
                        logMessage(serviceUrl, urlType, keysMatch, keyType);
                        break;
                    } else {
                        keysMatch = false;
                        keyType = "NoKeysMatch";
                        logMessage(serviceUrl, urlType, keysMatch, keyType);
                    }
                }
            }
        } catch (Exception exception) {
            LOG.error("Error occurred while comparing the driver public keys", exception);
        }
        return keysMatch;
    }

    /**
     * Takes in the keyAndDomainsValues and stores it in a map with the domain as key and publickeys as value<br>
     *
     * @param keyAndDomainValues Multiple keys and domains.
     * @return Returns keyAndDomains in a map format.
     */
    public Map<String, Set<String>> storeKeyAndDomainValuesInMap(String keyAndDomainValues) {
        // Format is comma-separated domain:key pairs. "a.com:K1,a.com:K2,b.com:K3" gives a.com to
        // {K1, K2} and b.com to {K3}.
        Map<String, Set<String>> publicKeysAndDomainsMap = new HashMap<>();
        try {
            for (String singleKeyAndDomain : keyAndDomainValues.split(",")) {
                // Splits at the first colon only. Entries without a colon or with an empty side
                // are dropped, and null input gives an empty map.
                String[] domainAndKey = singleKeyAndDomain.split(":", 2);
                if (domainAndKey.length == 2) {
                    String domain = domainAndKey[0].trim();
                    String key = domainAndKey[1].trim();
                    if (!domain.isEmpty() && !key.isEmpty()) {
                        publicKeysAndDomainsMap.computeIfAbsent(domain, d -> new HashSet<>()).add(key);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Exception occurred in storeKeyAndDomainValuesInMap", ex);
        }
        //return only unique values
        return publicKeysAndDomainsMap;
    }

    /**
     * It logs the information if the extracted Public Key matches or doesn't matches either from the current Key and & Domain or Previous Key and Domain.
     *
     * @param serviceURL url that was checked.
     * @param urlType    prefix of the log message.
     * @param keysMatch  whether the keys matched.
     * @param keyType    which keys matched.
     */
    public void logMessage(String serviceURL, String urlType, boolean keysMatch, String keyType) {
        // urlType is prefixed as it is, so callers pass it with a trailing space, as in "SDS ".
        if (keysMatch && "PreviousKeysMatch".equals(keyType)) {
            LOG.info(urlType + "Previous Public Keys Match for URL: {} ", serviceURL);
        } else if (keysMatch && "CurrentKeysMatch".equals(keyType)) {
            LOG.info(urlType + "Current Public Keys Match for URL: {} ", serviceURL);
        } else {
            LOG.info(urlType + "Public Keys Do Not Match for URL: {} ", serviceURL);
        }
    }

    /**
     * Deletes the stored certificates and the certificate folder.
     */
    public void deleteStoredCertificates() {
        try {
            Path path = Paths.get(certificatePath);
            // If the folder is absent, listFiles is null and nothing is deleted.
            if (Objects.nonNull(path) && Objects.nonNull(path.toFile().listFiles())) {
                for (File file : path.toFile().listFiles()) {
                    Files.deleteIfExists(file.toPath());
                }
                // Only files directly inside are removed first. A remaining subfolder makes this
                // throw, and that error is only logged.
                Files.deleteIfExists(path);
            }
        } catch (Exception exception) {
            LOG.error("Exception occurred while deleting the certificate", exception);
        }
    }

    /**
     * Creates a new folder to store the extracted certificates.
     */
    public void createCertificateFolder() {
        try {
            // The OS is read from SystemUtils here, while the verify methods use the os field, so
            // the two can pick different folders.
            if (SystemUtils.IS_OS_MAC) {
                certificatePath = System.getenv("HOME") + CERT_PATH;
            }
            File directory = new File(certificatePath);
            if (!directory.exists()) {
                directory.mkdirs();
            }
        } catch (Exception exception) {
            LOG.error("Exception occurred while creating new folder", exception);
        }
    }

    /**
     * Checks if the Extracted Domain is present in either the Previous or Current Property
     *
     * @param domain domain extracted from the certificate.
     * @return true if the domain is configured, else false.
     */
    public boolean isDomainValid(String domain) {
        // Exact, case-sensitive match against the domains of both driver settings, parsed anew on
        // each call.
        boolean isDomainValid = true;
        Set<String> validDomains = new HashSet<>();
        validDomains.addAll(storeKeyAndDomainValuesInMap(getCurrentDriverPublicKeysAndDomains()).keySet());
        validDomains.addAll(storeKeyAndDomainValuesInMap(getPreviousDriverPublicKeysAndDomains()).keySet());

        if (!validDomains.contains(domain)) {
            isDomainValid = false;
        }
        return isDomainValid;
    }

    /**
     * Gets the certificate issuer information
     *
     * @return String containing issuer information
     */
    private String getCertificateIssuer() {
        try {
            File dir = new File(certificatePath);
            // Returns the issuer of the first non-empty .cer file in listing order. A file that
            // fails to parse ends the search with "Unknown Issuer".
            File[] files = dir.listFiles((d, name) -> name.endsWith(".cer"));

            if (files != null) {
                for (File file : files) {
                    if (file.length() > 0) {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        try (InputStream certInputStream = Files.newInputStream(file.toPath())) {
                            X509Certificate cert = (X509Certificate) cf.generateCertificate(certInputStream);
                            return cert.getIssuerX500Principal().getName();
                        }
                    }
                }
            }
            return "Unknown Issuer";

        } catch (Exception ex) {
            LOG.error("Error extracting issuer from certificate", ex);
            return "Unknown Issuer";
        }
    }
}
