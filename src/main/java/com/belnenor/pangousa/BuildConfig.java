package com.belnenor.pangousa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belnenor.pangov4";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "PangoV4";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "6.3.6";
  public static final String KOPLI = "Kopli";
  public static final String KOPLI_TEST = "KopliTest";
  public static final String PANGO = "PangoV4";
  public static final String PANGO_BM_PROD = "PangoBMprod";
  public static final String PANGO_PHILLY = "Philly";
  public static final String PANGO_PHILLY_TEST = "PhillyTest";
  public static final String PANGO_PROD = "PangoV4prod";
  public static final String PANGO_TEST = "PangoV4test";
  public static final String PANGO_UAT = "PangoUAT";
}
