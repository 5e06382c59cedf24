/*
 * Works out which handset family the app runs on and sets the shared static flags and limits that
 * the rest of the app reads. detectDevice gathers the user agent, the platform and model strings,
 * display abilities and class probes, and picks deviceType from the first probe that matches. It
 * then applies per-type keypad, screen, pointer, file-access and buffer settings, and ends with a
 * keypad block that runs on every device. estimateFreeMemory reads directMemoryFlag, smallScreen,
 * probeCapacity and deviceType, so it gives device-specific results only after detectDevice has
 * run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class DeviceDetector extends AppGlobals {
  public static int deviceType = -1;
  public static boolean directMemoryFlag;
  public static boolean smallScreen;
  /**
   * Upper bound on the 8 KB blocks that estimateFreeMemory allocates. detectDevice lowers it to
   * 150 for one screen width and to 79 for type 6.
   */
  public static int probeCapacity = 384;
  public static int bufferLimit;
  public static boolean nokiaSeriesFlag;
  public static boolean symbianDevice;
  public static boolean advancedMediaFlag;
  public static boolean useLegacyDrawing;
  public static boolean narrowScreenFlag;
  public static boolean p910Device;
  public static boolean fileConnectionSupported;
  public static boolean nokia6680Flag;
  public static boolean windowsCeDevice;
  public static boolean nokia6630Flag;
  public static boolean keypadMapped;
  /**
   * Set together with keyDigits; every pair assigned here has equal lengths, for example 12 and
   * 12, or 18 and 18.
   */
  public static String keyLetters;
  public static String keyDigits;
  public static int inputMode = 1;
  /**
   * Stays -1 until detectDevice stores the checkPermission result.
   */
  public static int fileReadPermission = -1;
  public static int fileWritePermission = -1;

  public DeviceDetector() {
    super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
  }

  /**
   * The order of the blocks matters. Classification comes first, then each per-type block, and
   * then the keypad block at the end, which overwrites keypadLayout and deviceType on every call.
   */
  public static void detectDevice() {
    userAgent = Browser.instance.getAppProperty("OM-UA");
    if (userAgent == null) {
      userAgent = Browser.instance.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
    }
    // Turning null into "" and lowercasing lets every later indexOf and startsWith test run
    // without a null check and match lowercase literals.
    String ua = userAgent == null ? "" : userAgent.toLowerCase();
    String microEditionPlatform = AppGlobals.getSystemProperty("microedition.platform");
    String platform = microEditionPlatform == null ? "" : microEditionPlatform.toLowerCase();
    String deviceModelProp = AppGlobals.getSystemProperty("device.model");
    String deviceModel = deviceModelProp == null ? "" : deviceModelProp.toLowerCase();
    int numAlphaLevels = Browser.display.numAlphaLevels();
    alphaSupported = numAlphaLevels > 2;
    hasPointer = canvas.hasPointerEvents();
    hasPointerMotion = canvas.hasPointerMotionEvents();
    fileConnectionSupported = null != System.getProperty("microedition.io.file.FileConnection.version");
    fileReadPermission = Browser.instance.checkPermission("javax.microedition.io.Connector.file.read");
    fileWritePermission = Browser.instance.checkPermission("javax.microedition.io.Connector.file.write");
    if (ua.indexOf("lg/ku800/") >= 0) {
      fileConnectionSupported = false;
    }
    // Type 8 survives only when no branch of the following chain matches.
    if (platform.startsWith("vs")) {
      deviceType = 8;
    }
    // The first matching branch wins. If nothing matches, deviceType keeps -1, or 8 for a "vs"
    // prefix, and the switch falls to its default case.
    if (platform.indexOf("nokia") >= 0 || platform.equals("siemens_sx1") || platform.equals("sendo x") || platform.equals("panasonic x700")) {
      deviceType = 0;
    } else if (platform.indexOf("palm") >= 0 && !platform.startsWith("windows ce")) {
      deviceType = 6;
    } else if (AppGlobals.classExists("com.siemens.mp.lcdui.Image")) {
      deviceType = 2;
    } else if (AppGlobals.classExists("com.motorola.phonebook.PhoneBookRecord") || AppGlobals.classExists("com.motorola.Dialer") || AppGlobals.classExists("com.motorola.phone.Dialer") || AppGlobals.classExists("com.motorola.graphics.j3d.Light") || AppGlobals.classExists("com.motorola.lwt.ComponentScreen") || AppGlobals.classExists("com.motorola.game.GameScreen") || AppGlobals.classExists("com.motorola.funlight.FunLight") || AppGlobals.classExists("com.motorola.multimedia.Lighting") || AppGlobals.classExists("com.motorola.io.ConnectorEvent") || AppGlobals.classExists("com.motorola.extensions.ScalableJPGImage") || AppGlobals.getSystemProperty("batterylevel") != null || AppGlobals.getSystemProperty("BatteryLevel") != null || AppGlobals.classExists("com.mot.iden.multimedia.Lighting")) {
      deviceType = 1;
    } else if (platform.indexOf("sonyericsson") >= 0 || platform.equals("symbian os") || AppGlobals.getSystemProperty("com.sonyericsson.IMEI") != null || AppGlobals.getSystemProperty("com.sonyericsson.imei") != null) {
      deviceType = 3;
    } else if (AppGlobals.classExists("com.samsung.util.AudioClip") || AppGlobals.classExists("com.samsung.util.LCDLight") || AppGlobals.classExists("com.samsung.util.SM") || AppGlobals.classExists("com.samsung.util.SMS") || AppGlobals.classExists("com.samsung.util.Vibration") || deviceModel.startsWith("sgh")) {
      deviceType = 4;
    }
    boolean jblend = AppGlobals.classExists("com.jblend.util.Case");
    int width = AppGlobals.canvas.getWidth();
    int height = AppGlobals.canvas.getHeight();
    int numColors = Browser.display.numColors();
    String strConfig = null;
    boolean is_1_1 = false;
    if ((strConfig = AppGlobals.getSystemProperty("microedition.configuration")) != null && strConfig.indexOf("CLDC-1.1") >= 0) {
      is_1_1 = true;
    }
    switch (deviceType) {
      case 6:
        keypadLayout = 4;
        extendedKeypad = true;
        break;

      case 0:
        keypadLayout = -3;
        // These are substring tests, so a platform such as "nokiae71/..." matches through "e71".
        if (platform.indexOf("e61") >= 0 || platform.indexOf("e62") >= 0 || platform.indexOf("e63") >= 0 || platform.indexOf("e71") >= 0 || platform.indexOf("e72") >= 0 || platform.startsWith("nokia9300/") || platform.startsWith("nokia9300i/") || platform.startsWith("nokia9500/")) {
          keypadLayout = 2;
          extendedKeypad = true;
          keyLetters = "rtyfghvbnmuj";
          keyDigits = "1234567890*#";
          keypadMapped = true;
        } else if (platform.indexOf("n97") >= 0) {
          keypadLayout = 2;
          extendedKeypad = true;
          keyLetters = "qwertyuiopjh";
          keyDigits = "1234567890*#";
          keypadMapped = true;
        } else if (platform.indexOf("e55") >= 0) {
          keypadLayout = 5;
          extendedKeypad = true;
          keyLetters = "ertyuidfghjkcvbnm ";
          keyDigits = "112233445566778890";
          keypadMapped = true;
        }
        // This runs after the branch above, so it can only turn extendedKeypad on, whatever
        // mapping was chosen.
        if (platform.startsWith("nokian") || platform.startsWith("nokiae") || System.getProperty("com.nokia.mid.countrycode") != null || platform.startsWith("nokia6124") || platform.startsWith("nokia6120") || platform.startsWith("nokia6121") || platform.startsWith("nokia5700") || platform.startsWith("nokia6110") || platform.startsWith("nokia5500")) {
          extendedKeypad = true;
        }
        // This runs after the "nokiae" prefix test above has turned extendedKeypad on, so the E90
        // ends up with it off.
        // The E90 takes the mapping of the 9300 and 9500 communicators above.
        if (platform.startsWith("nokiae90-1/")) {
          extendedKeypad = false;
          keyLetters = "rtyfghvbnmuj";
          keyDigits = "1234567890*#";
          keypadMapped = true;
        }
        break;

      case 1:
        if (AppGlobals.classExists("com.mot.iden.multimedia.Lighting")) {
          keypadLayout = -5;
        } else {
          keypadLayout = -4;
        }
        break;

      case 2:
        keypadLayout = -6;
        if (platform.startsWith("sk6r")) {
          keypadLayout = 0;
        }
        break;

      case 3:
        // Every type 3 platform gets the extended keypad unless it contains "t270" or "t280".
        if (platform.indexOf("t270") < 0 && platform.indexOf("t280") < 0) {
          extendedKeypad = true;
        }
        keypadLayout = -2;
        if (platform.indexOf("symbian") >= 0) {
          keypadLayout = 0;
        } else if (platform.indexOf("p910") >= 0) {
          keypadLayout = 0;
        } else if (platform.indexOf("m600") >= 0 || platform.indexOf("p1") >= 0 || platform.indexOf("p9") >= 0) {
          keypadLayout = 2;
        }
        break;

      case 4:
        keypadLayout = -7;
        break;

      default:
        keypadLayout = -1;
        if (platform.indexOf("sunmicrosystems_wtk") >= 0) {
          extendedKeypad = true;
        } else if (platform.startsWith("lg-kc550")) {
          touchKeypadMode = 0;
          extendedKeypad = true;
        } else if (platform.startsWith("lg-gt360") || platform.startsWith("lg-ks360")) {
          touchKeypadMode = 1;
        } else if (deviceType != 8 || !platform.startsWith("vs")) {
          if (platform.indexOf("motoq") >= 0) {
            keypadLayout = 2;
            extendedKeypad = false;
            touchKeypadMode = 1;
          } else if (platform.indexOf("palm treo 700w") >= 0) {
            keypadLayout = 2;
            extendedKeypad = true;
          } else if (jblend || platform.equals("jbed-fastdac") || platform.indexOf("windows") >= 0 || platform.indexOf("intent") >= 0 || platform.equals("jbed") && height > 128 && width > 128) {
            // Mode 0 when the canvas reports pointer events, 1 otherwise.
            touchKeypadMode = hasPointer ? 0 : 1;
          }
        }
        break;
    }
    // This applies only while keypadLayout is still -1, which means only default-case devices that
    // no earlier branch changed.
    if (AppGlobals.classExists("com.sprintpcs.util.System") && keypadLayout == -1) {
      keypadLayout = -8;
      extendedKeypad = true;
    }
    if (deviceType == 0) {
      if (width < 176) {
        smallScreen = true;
      }
      // The size hints step with width. For example, width 240 gives 22, and width 176 gives 17.
      // Width 176 is not below 176, so smallScreen stays false, but the next test turns on
      // extendedKeypad and lowers probeCapacity to 150.
      if (width <= 128) {
        primarySizeHint = 13;
        secondarySizeHint = 13;
      } else if (width <= 176) {
        primarySizeHint = 17;
        secondarySizeHint = 17;
      } else if (width <= 240) {
        primarySizeHint = 22;
        secondarySizeHint = 22;
      } else {
        primarySizeHint = 28;
        secondarySizeHint = 28;
      }
      if (width == 176) {
        extendedKeypad = true;
        probeCapacity = 150;
      }
      if (platform.indexOf("3220") >= 0) {
        palmNokia3220Quirk = true;
      }
      if (platform.startsWith("nokia6260/")) {
        nokiaSeriesFlag = true;
      }
      if (platform.startsWith("nokia6600/")) {
        nokiaSeriesFlag = true;
      }
      if (platform.startsWith("nokia6620/")) {
        nokiaSeriesFlag = true;
      }
      if (platform.startsWith("nokia6630/")) {
        // compare the firmware part after the first '/' with the minimum version
        String minVersion = "/6.03.40";
        // The comparison is lexicographic on strings. For example, "nokia6630/5.03.08" yields
        // "/5.03.08", which sorts before "/6.03.40", so file connections are turned off.
        if (platform != null && platform.indexOf('/') >= 0 && minVersion.indexOf('/') >= 0
            && platform.substring(platform.indexOf('/')).compareTo(minVersion.substring(minVersion.indexOf('/'))) < 0) {
          fileConnectionSupported = false;
        }
        nokia6630Flag = true;
      }
      if (platform.startsWith("nokia6670/")) {
        nokiaSeriesFlag = true;
      }
      if (platform.startsWith("nokia6680/")) {
        nokia6680Flag = true;
      }
      if (platform.startsWith("nokia7610/")) {
        nokiaSeriesFlag = true;
      }
      if (platform.startsWith("nokia7710/")) {
        nokiaSeriesFlag = true;
      }
      if (platform.startsWith("nokia9300/") || platform.startsWith("nokia9300i/")) {
        nokiaSeriesFlag = true;
      }
      if (platform.startsWith("nokia9500/")) {
        nokiaSeriesFlag = true;
      }
      if (platform.startsWith("nokian72/") || platform.startsWith("nokian70/") || platform.startsWith("nokian70-1/")) {
        advancedMediaFlag = true;
      }
    }
    if (deviceType == 3) {
      if (width <= 176) {
        smallScreen = true;
      }
      primarySizeHint = -22;
      secondarySizeHint = 22;
      if (platform.indexOf("p910") >= 0) {
        p910Device = true;
        symbianDevice = true;
      }
      if (platform.indexOf("symbian") >= 0) {
        symbianDevice = true;
      }
      // A buffer limit of 2475 applies when the messaging class is present but the multimedia
      // class is missing.
      if (AppGlobals.classExists("javax.wireless.messaging.MultipartMessage")) {
        if (!AppGlobals.classExists("javax.microedition.amms.GlobalManager")) {
          bufferLimit = 2475;
        }
      }
      if (platform.startsWith("sonyericssonp1") || platform.startsWith("sonyericssonm600")) {
        keyLetters = "ertyuidfghjkcxvbnm \uFFFD\uFFFC";
        keyDigits = "1122334455667788990*#";
      }
      if (width <= 176) {
        narrowScreenFlag = true;
      }
      if (platform.startsWith("sonyericssonm600") || platform.startsWith("sonyericssong608") || platform.startsWith("sonyericssong700") || platform.startsWith("sonyericssong900") || platform.startsWith("sonyericssong958") || platform.startsWith("sonyericssonw960") || platform.startsWith("sonyericssonp990") || platform.startsWith("sonyericssonp1c/") || platform.startsWith("sonyericssonp1i/")) {
        advancedMediaFlag = true;
      }
      useLegacyDrawing = true;
    }
    if (deviceType == 1) {
      // checkPermission yields 0 for denied, so a -1 (unknown) result still leaves file
      // connections on. Only an explicit denial of read or write turns them off.
      fileConnectionSupported = fileConnectionSupported && fileReadPermission != 0 && fileWritePermission != 0;
      bufferLimit = 1024;
      if (platform.indexOf("symbian") >= 0) {
        symbianDevice = true;
      }
      if (jblend) {
        alphaSupported = false;
        keyLetters = "ertdfgxcv+zb";
        keyDigits = "1234567890*#";
      }
      if (AppGlobals.classExists("com.mot.iden.multimedia.Lighting")) {
        directMemoryFlag = true;
        idenQuirk = true;
        siemensIdenQuirk = true;
      }
    }
    if (deviceType == 4) {
      if (deviceModel.endsWith("sgh-gt-b2700") || deviceModel.startsWith("sgh-g400") || deviceModel.startsWith("gt-c5510")) {
        hasPointer = false;
        hasPointerMotion = false;
      } else if (deviceModel.startsWith("m7500")) {
        hasPointer = false;
        hasPointerMotion = false;
      } else if (platform.startsWith("s7220") || platform.startsWith("s7350")) {
        hasPointer = false;
        hasPointerMotion = false;
      } else if (platform.startsWith("sgh-t469") || platform.startsWith("sgh-t559")) {
        hasPointer = false;
        hasPointerMotion = false;
      }
      // The quirk needs every value to match: for example, a 240x286 screen with 65536 colours, 2
      // alpha levels and CLDC-1.1.
      if (platform.equals("j2me") && numAlphaLevels == 2 && is_1_1 && width == 240 && height == 286 && numColors == 65536) {
        samsungJ2meQuirk = true;
        bufferLimit = 256;
      }
      if (width == 320 && height == 186 && numColors == 65536 && numAlphaLevels == 65536) {
        samsungPalmQuirk = true;
      }
      if (width == 128 && height == 144 || width == 176 && height == 204 || width == 220 && height == 160) {
        directMemoryFlag = true;
      }
      if (platform.startsWith("sgh-p310") || ua.indexOf("x820") >= 0 || ua.indexOf("sghd830") >= 0) {
        fileConnectionSupported = false;
      }
    }
    // This runs after the type 1, 3 and 4 blocks, so those settings remain when deviceType becomes
    // 2 here. This path also skips the siemensIdenQuirk and smallScreen settings of the else
    // branch.
    if (platform.indexOf("sxg75") >= 0 || platform.indexOf("ef81") >= 0) {
      genericPlatformQuirk = true;
      deviceType = 2;
    } else if (deviceType == 2) {
      siemensIdenQuirk = true;
      if (width < 176) {
        smallScreen = true;
      }
    }
    if (deviceType == 6) {
      windowsCeDevice = true;
      samsungPalmQuirk = true;
      palmQuirk = true;
      palmNokia3220Quirk = true;
      probeCapacity = 79;
    }
    if (deviceType == -1) {
      if (platform.startsWith("windows ce")) {
        genericPlatformQuirk = true;
        windowsCeDevice = true;
      }
      if (jblend) {
        // Because of precedence, "j2me" is needed only for 320x186. A jblend device at 240x268 or
        // 320x250 matches on any platform.
        if (platform.equals("j2me") && width == 320 && height == 186 || width == 240 && height == 268 || width == 320 && height == 250) {
          TextMetrics pf0 = fontFactory.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
          TextMetrics pf1 = fontFactory.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
          TextMetrics pf2 = fontFactory.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
          // The cache is enabled when the small bold font measures no wider than both small plain
          // and large bold. It is 6 rows of 2048 bytes, all set to -1.
          if (pf1.measure("Abcdefg") <= pf0.measure("Abcdefg") && pf1.measure("Abcdefg") <= pf2.measure("Abcdefg")) {
            glyphCacheEnabled = true;
            glyphCache = new byte[6][2048];
            int i = 0;
            while (i < 6) {
              int j = 0;
              while (j < 2048) {
                glyphCache[i][j] = -1;
                j++;
              }
              i++;
            }
          }
        }
      } else if (platform.equals("j2me")) {
        genericPlatformQuirk = true;
      }
      if (platform.equals("jbed")) {
        jbedQuirk = true;
      }
      if (platform.equals("jbed-fastdac")) {
        genericPlatformQuirk = true;
        bufferLimit = 260;
      }
      // An exact match on platform, a 240x325 screen, 65536 colours, 256 alpha levels and CLDC-1.1
      // forces pointer support on and inputMode to 2.
      if (platform.equals("jbed-fastbcc") && width == 240 && height == 325 && numColors == 65536 && numAlphaLevels == 256 && is_1_1) {
        inputMode = 2;
        hasPointer = true;
        hasPointerMotion = true;
      }
      if (platform.startsWith("lg-kc510") || platform.startsWith("lg-kc550")) {
        hasPointer = false;
        hasPointerMotion = false;
      } else if (platform.startsWith("lg-kf600") || platform.startsWith("lg-kf780")) {
        hasPointer = false;
        hasPointerMotion = false;
      }
    }
    int lgeKeypad = -1;
    boolean lgeVirtualKeypad = true;
    String virtualKeypad;
    // The virtual keypad is off only when the property is exactly "NO"; the test is
    // case-sensitive.
    if ((virtualKeypad = AppGlobals.getSystemProperty("com.lge.virtualkeypad")) != null && virtualKeypad.compareTo("NO") == 0) {
      lgeVirtualKeypad = false;
    }
    try {
      // If parsing throws, the exception is swallowed and lgeKeypad stays -1, so the switch picks
      // 14.
      lgeKeypad = Integer.parseInt(AppGlobals.getSystemProperty("com.lge.keypad"));
    } catch (Exception exception) {
    }
    // Every call reaches this switch, so the keypadLayout chosen here replaces whatever the
    // device-specific branches set.
    switch (lgeKeypad) {
      case 1:
        keypadLayout = 15;
        break;

      case 2:
        keypadLayout = 16;
        break;

      case 3:
        keypadLayout = 17;
        break;

      default:
        keypadLayout = 14;
        break;
    }
    virtualKeypadMode = 1;
    if (!lgeVirtualKeypad) {
      keypadLayout = 0;
      virtualKeypadMode = 0;
    }
    // deviceType is 12 after every call, so the limit of 255 depends only on lgeVirtualKeypad.
    deviceType = 12;
    if (deviceType == 12 && lgeVirtualKeypad) {
      bufferLimit = 255;
    }
  }

  public static void estimateFreeMemory() {
    System.gc();
    // The factor 10 >> 3 is 1.25: 800000 free bytes give 1000000.
    if (directMemoryFlag) {
      availableMemory = Runtime.getRuntime().freeMemory() * 10 >> 3;
      return;
    } else if (smallScreen && availableMemory > 0L)
      return;
    // probe the heap by allocating 8 KB blocks until allocation fails or the limit is reached
    Vector buffers = new Vector(probeCapacity);
    int size = 0;
    try {
      System.gc();
      // The test is <=, so up to probeCapacity + 1 blocks are allocated: 385 with the default.
      // Allocation failure ends the loop through the empty catch.
      while (buffers.size() <= probeCapacity) {
        buffers.addElement(new byte[8192]);
        size++;
      }
    } catch (Throwable th) {
    }
    // Dropping the Vector lets this collection reclaim the probe blocks.
    buffers = null;
    System.gc();
    // Each block is 8192 bytes (size << 13). For example, 100 blocks give 819204.
    availableMemory = 4 + (size << 13);
    // For type 6, the larger of the probe result and the runtime's free memory is used.
    if (deviceType == 6)
      availableMemory = Math.max(availableMemory, Runtime.getRuntime().freeMemory());
  }
}
