/*
 * String and int constants for public key pinning: a certificate format, a domain and suffix,
 * match-outcome labels, SLF4J-style log message templates, and two stored key values. Everything
 * is static final, so the values are fixed at class load.
 */
package com.dorlera.browserlock.commons.constants;

public final class PublicKeyPinningConstants {

  /**
   * Regex alternation that matches a single carriage return or line feed.
   */
  public static final String CHARS_TO_BE_REPLACED = "(\\r|\\n)";
  public static final String CERTIFICATE_FORMAT = "X.509";
  public static final String PEARSON_DOMAIN = "testvendor.example";
  public static final String COMMON_NAME = "CN";
  public static final String TLD = ".com";
  /**
   * The only int here; every other constant is a String.
   */
  public static final int INVALID_SDS_PUBLIC_KEY = 508;
  public static final String URL_PREFIX = "https";
  /**
   * SDS, Driver, Previous and Current each end in a space so they can be prefixed to other text.
   */
  public static final String SDS = "SDS ";
  public static final String DRIVER = "Driver ";
  public static final String PREVIOUS_KEYS_MATCH = "PreviousKeysMatch";
  public static final String CURRENT_KEYS_MATCH = "CurrentKeysMatch";
  public static final String NO_KEYS_MATCH = "NoKeysMatch";
  public static final String PREVIOUS = "Previous ";
  public static final String CURRENT = "Current ";
  /**
   * The {} placeholder is the SLF4J argument marker, filled with the URL when the message is
   * logged.
   */
  public static final String MESSAGE_FOR_KEYS_MATCH = "Public Keys Match for URL: {} ";
  public static final String MESSAGE_FOR_KEYS_MISMATCH = "Public Keys Do Not Match for URL: {} ";
  /**
   * Previous and current values are kept side by side, mirroring the SDS_PREVIOUS_PUBLIC_KEY and
   * SDS_CURRENT_PUBLIC_KEY config keys in ConfigurationConstants. Each is a single line with no
   * breaks.
   */
  public static final String PREVIOUS_SDS_PEARSON_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxJgLokluq/M0Hb+SB7g48szQ31zjaBSaDLjtbVYMCSor4lkfwPSDeyk00fl7rrUW/meffPAqa7nP2pZgmOLPFW0/MCVGb5EZ1h/DBXD1yOi18XskNrrkppNMq44LNpB+7/PsVPeI9PmGnciPlDBQL+UsIxNyv0gOghK5BadOMtVL8Qz34ShTYxxbwz2IXY9716BlSw6YEWWZQRGkO/VsJsrAxzSSmFxypMwt7u1XESHNbOGdf50GA76Sx2WDPsm300WYeyUjfNLVvU8RFqbEfV7Pb2aAAKJuLYu+vhKu0ggXzx1bX3Bc1qSBiyW52P8sUmPahLMtGrD8pbbXRS7FswIDAQAB";
  public static final String CURRENT_SDS_PEARSON_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArbS4cl7D9fb5UWbY7uYmhHoAv3y+rgbTPaH/7MYCogjDIIf68rvG/sWX9ZJ92UK8GICqIn1p2KnuG2FSVC1Ha49kPQGYlBFMsPmN5cShv8OdWJha3UB6E6mM6JU8/siGwg475EbrTTOyVG/t7YD40y6kdHtWXoAJiB3crg3FpjXAscTt5C+JgKM5oR/W0js5frCfyXoW3lc6MyWFrdf9OnTewPw5WcxIUsvsD0avSv+bEY83CrlDYNlzaiCCK9L1LqmfLjPL7nqZQrdxj4KmxEI576GWEurFofm5LLc57drBjTBgBHicio6+wB/42PU2ohZIyMY/LZr5PEGERycrPQIDAQAB";
}
