package com.dorlera.browserlock.commons.constants;

/**
 * Localization Constants
 *
 */
public final class LocalizationConstants {
  /**
   * English US
   */
  public static final String ENG_US = "EN-US";
  /**
   * English GB
   */
  public static final String ENG_GB = "EN-GB";

  /**
   * Spanish ESN
   */
  public static final String SPANISH_ESN = "ES-US";
  /**
   * Spanish ESP
   */
  public static final String SPANISH_ESP = "ES-ES";

  /**
   * French Locale
   */
  public static final String FRENCH = "FR-FR";

  /**
   * French Canadian Locale
   */
  public static final String FRENCH_CANADIAN = "FR-CA";

  /**
   * German Locale
   */
  public static final String GERMAN = "DE-DE";
  /**
   * Brazilian Portuguese
   */
  public static final String BRAZILIAN_PORTUGUESE = "PT-BR";
  /**
   * Korean
   */
  public static final String KOREAN = "KO-KR";
  /**
   * Simplified Chinese
   */
  public static final String SIMPLIFIED_CHINESE = "ZH-CN";

  /**
   * Italian
   */
  public static final String ITALIAN = "IT-IT";

  /**
   * Bahasa Malaysia
   */
  public static final String BAHASA_MALAYSIA = "MS-MY";

  /**
   * Indonesia
   */
  public static final String INDONESIAN = "IN-ID";

  /**
   * Japanese
   */
  public static final String JAPANESE = "JA-JP";

  /**
   * Russian
   */
  public static final String RUSSIAN = "RU-RU";

  /**
   * Arabic
   */
  public static final String ARABIC = "AR-AE";

  /**
   * Constants holder, not meant to be instantiated. Codes are upper-case language-region pairs.
   * Indonesian uses "IN" rather than "ID", and Arabic uses the AE region.
   */
  private LocalizationConstants() {
  }
}
