package app.clearad.android;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.clearad.android";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String LICENSE_PUBKEY="MFkwEwMYXgODno3XWCNAGhHWed3VWWwAIqYMmQBz1iQQEG6l2uKC17r0qvt2dNF/mXiVnmdl8sBpmH4MUctQ5G9NPU/md5cDNYmBNDFUNVvgRjGp3D+RPwu4Hr==";
  public static final String REWARDED_UNIT_ID="ca-app-pub-0000000000000000/0000000000";
  public static final String SITE_URL="https://site.example";
  public static final boolean USE_TEST_ADS=false;
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  public static final String WHATSAPP_NUMBER="15550100000";
}
