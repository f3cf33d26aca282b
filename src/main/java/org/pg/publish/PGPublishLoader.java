/*
 * Loads the app's startup configuration from an asset into static fields, which the static getters
 * then return. loadConfiguration first tries the plain appconfig.xml asset. If that asset cannot
 * be opened, it reads conf.bin instead, turns its hex text into bytes with hexStringToString and
 * passes the result through dec. It then parses the XML, matches each String element's Name
 * attribute against the key constants and stores its Value in the matching field. If mUseGP ends
 * up set, it also reads the obbsize asset into mObbSize. Until loadConfiguration runs, every
 * getter returns its field's default, so callers must load first; all state is static and shared.
 */
package org.pg.publish;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.pg.foundation.PGFoundationDefine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only static state and methods, so one configuration is shared by the whole process and
 * each call to loadConfiguration overwrites it in place.
 */
public class PGPublishLoader {

    /**
     * The defaults here stay in effect for any key that the XML does not contain, or that comes
     * after an element whose value fails to parse.
     */
    static public String mAppTitle = "PGEngine";
    static public String mAdaptType = "";
    static public boolean mUseHor = true;
    static public boolean mUseMultiTouch = false;
    static public boolean mUseUpdate = false;
    static public boolean mUseCommand = false;
    static public boolean mUseCompress = false;
    static public boolean mUsePlist = false;
    static public boolean mUseOffline = false;
    static public boolean mUseCrashReport = false;
    static public String mLocale = "";
    static public String mAppVersion = "1.0.0";
    static public String mAppCode = "";
    static public String mAppID = "";
    static public boolean mUseProfile = false;
    static public boolean mUseAutoLock = false;
    static public boolean mUseBackKey = false;
    static public boolean mUseShowStatusBar = false;

    static public boolean mUseRunningInBackground = false;
    static public boolean mUseTest = false;
    /**
     * Set with Integer.parseInt, so a non-numeric PkgID value throws inside the parse loop and
     * stops the processing of later elements.
     */
    static public int mPkgID = 1;
    static public String mPlugins = "";
    static public String mChannel = "";
    static public String mOperator = "";
    static public boolean mUseSDK = false;

    static public boolean mUseInner = false;
    static public boolean mUseGP = false;
    /**
     * No XML key assigns this field; it is filled only from the obbsize asset, and only when
     * mUseGP is true, so otherwise it stays 0.
     */
    static public int mObbSize = 0;
    /**
     * The value is stored as given; its log line confirms only that the key was seen and does not
     * print the value.
     */
    static public String mPublicKey = "";
    static public int mObbVersion = 0;

    static public String mVersionCode = "";

    static public String GetAppTitle() {
        return mAppTitle;
    }

    static public String GetAdaptType() {
        return mAdaptType;
    }

    static public boolean GetUseHor() {
        return mUseHor;
    }

    static public int GetPkgID() {
        return mPkgID;
    }

    static public boolean GetUseTest() {
        return mUseTest;
    }

    static public boolean GetUseMultiTouch() {
        return mUseMultiTouch;
    }

    static public boolean GetUseUpdate() {
        return mUseUpdate;
    }

    static public boolean GetUseCommand() {
        return mUseCommand;
    }

    static public boolean GetUseShowStatusBar() {
        return mUseShowStatusBar;
    }

    static public boolean GetUseCompress() {
        return mUseCompress;
    }

    static public boolean GetUseProfile() {
        return mUseProfile;
    }

    static public boolean GetUsePlist() {
        return mUsePlist;
    }

    static public String GetLocale() {
        return mLocale;
    }

    static public String GetAppVersion() {
        return mAppVersion;
    }

    static public String GetPlugins() {
        return mPlugins;
    }

    static public String GetChannel() {
        return mChannel;
    }

    static public String GetAppCode() {
        return mAppCode;
    }

    static public String GetAppID() {
        return mAppID;
    }

    static public boolean GetUseSDK() {
        return mUseSDK;
    }

    static public String GetOperator() {
        return mOperator;
    }

    static public boolean GetUseOffline() {
        return mUseOffline;
    }

    static public boolean GetUseCrashReport() {
        return mUseCrashReport;
    }

    static public boolean GetUseInner() {
        return mUseInner;
    }

    static public boolean GetUseAutoLock() {
        return mUseAutoLock;
    }

    static public boolean GetUseBackKey() {
        return mUseBackKey;
    }

    static public boolean GetUseRunningInBackground() {
        return mUseRunningInBackground;
    }

    /**
     * Returns mUseGP, the flag set by the UseGP element that also decides whether
     * loadConfiguration reads the obbsize asset.
     */
    static public boolean GetUsePG() {
        return mUseGP;
    }

    static public int GetObbSize() {
        return mObbSize;
    }

    static public String GetPublicKey() {
        return mPublicKey;
    }

    static public int GetObbVersion() {
        return mObbVersion;
    }

    static public String GetBuildVersion() {
        return mVersionCode;
    }

    /**
     * These are the Name attribute values that loadConfiguration compares case-insensitively; they
     * are public and not final, so reassigning one before loading changes which element fills the
     * matching field.
     */
    public static String APP_TITLE = "AppTitle";
    public static String ADAPT_TYPE = "AdaptType";
    public static String USE_HOR = "";
    public static String USE_MULTI_TOUCH = "UseMultiTouch";
    public static String USE_UPDATE = "UseUpdate";
    public static String USE_COMMAND = "UseCommand";
    public static String USE_COMPRESS = "UseCompress";
    public static String USE_PLIST = "UsePlist";
    public static String LOCALE = "Locale";
    public static String APP_VERSION = "AppVersion";
    public static String APP_CODE = "AppCode";
    public static String APP_ID = "AppID";
    public static String USE_SDK = "UseSDK";
    public static String PLUGINS = "Plugins";
    public static String OPERATOR = "Operator";
    public static String USE_OFFLINE = "UseOffline";
    public static String USE_CRASH_REPORT = "UseCrashReport";
    public static String USE_INNER = "UseInner";
    public static String USE_PROFILE = "UseProfile";
    public static String USE_AUTO_LOCK = "UseAutoLock";
    public static String USE_BACK_KEY = "UseBackKey";
    public static String USE_SHOW_STATUSBAR = "UseShowStatusBar";
    public static String USE_RUNNING_IN_BACKGROUND = "UseRunningInBackground";
    public static String PKG_ID = "PkgID";
    public static String USE_TEST = "UseTest";

    public static String USE_GP = "UseGP";
    public static String OBB_SIZE = "";
    public static String PUBLIC_KEY = "PublicKey";
    public static String OBB_VERSION = "ObbVersion";

    // Converts a hex string (spaces ignored) into a UTF-8 string.
    static public String hexStringToString(String str) {
        // Null or empty input returns null instead of an empty string.
        if (str == null || str.equals(""))
            return null;
        // Spaces are removed before pairing, so "0f a0" and "0fa0" both give the two bytes 0x0f
        // and 0xa0.
        str = str.replace(" ", "");
        // Integer division drops a trailing odd character: five hex characters yield two bytes and
        // the fifth is ignored.
        byte baKeyword[] = new byte[str.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                // Each pair is parsed in base 16 and masked to eight bits, so "a0" gives 160,
                // stored as the signed byte -96; a pair that is not hex is logged and its byte
                // stays 0.
                baKeyword[i] = (byte) (0xff & Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // If decoding threw, str would still hold the space-stripped hex text, and that is
            // what would be returned.
            str = new String(baKeyword, "UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return str;

    }

    // XOR-decodes the data with a repeating key.
    static public String dec(String data) {

        // getBytes uses the platform default charset, so the bytes XORed here depend on how the
        // platform encodes the text from hexStringToString.
        byte[] bt = data.getBytes();
        String k = "";
        byte[] bkey = k.getBytes();
        int EncryptLen = bt.length;
        int keyLen = k.length();
        // The array is one byte longer than the input, and no write reaches that last byte, so the
        // returned string ends with a zero character.
        byte[] res = new byte[EncryptLen + 1];
        // Ceiling division counts key-length blocks: for example, 10 data bytes with a 4-byte key
        // give 10/4 = 2 plus 1 for the remainder, so nLen is 3.
        int nLen = EncryptLen / keyLen + (EncryptLen % keyLen == 0 ? 0 : 1);
        for (int j = 0; j < nLen; j++) {
            for (int i = j * nLen; i < (j + 1) * nLen * keyLen; i++) {
                if (i >= EncryptLen)
                    break;
                // Each write reads from bt rather than res, so an index visited by several outer
                // passes keeps the result of the last pass, whose key position is shifted by j.
                res[i] = (byte) (bt[i] ^ bkey[(i + j) % keyLen]);
            }
        }
        String res2 = new String(res);
        return res2;

    }

    /**
     * Returns false when act is null, when neither config asset opens, or when mUseGP is set and
     * obbsize cannot be opened; it returns true even when the XML fails to parse, in which case
     * the fields keep their earlier values.
     */
    static public boolean loadConfiguration(Activity act) {
        PGFoundationDefine.LogD("start to load config");

        if (act != null) {
            String xml = "";
            InputStream is = null;
            try {
                is = act.getAssets().open("appconfig.xml");
                // The buffer is sized from available() and filled by a single read, and the bytes
                // are decoded with the platform default charset.
                int length = is.available();
                byte[] buffer = new byte[length];
                is.read(buffer);
                xml = new String(buffer);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // is is still null only when open itself threw; if open succeeded and the read failed,
            // the fallback is skipped, xml stays as it was, and the parse step below fails and is
            // logged.
            if (is == null) {
                PGFoundationDefine.LogE("fail to load config 1");

                // Fallback: hex-encoded, XOR-obfuscated config
                try {
                    is = act.getAssets().open("conf.bin");
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    xml = new String(buffer);
                    // The asset holds hex text, which is first turned into a string of raw bytes
                    // and then passed through dec before parsing.
                    xml = hexStringToString(xml);
                    xml = dec(xml);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // This is reached only when conf.bin also failed to open, so neither asset was
                // available.
                if (is == null) {
                    PGFoundationDefine.LogE("fail to load config 2");
                    return false;
                }

            }

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                // The text is encoded back into bytes with the default charset, because the parser
                // reads from a stream, not from a String.
                InputStream in = new ByteArrayInputStream(xml.getBytes());
                Document dom = builder.parse(in);
                // Only elements named String are read, at any depth; any other element is ignored,
                // and a missing Name or Value attribute is read as empty.
                NodeList children = dom.getElementsByTagName("String");

                int count = children.getLength();

                for (int i = 0; i < count; i++) {
                    Element c = (Element) children.item(i);
                    String name = c.getAttribute("Name");
                    String value = c.getAttribute("Value");

                    // The chain stops at the first key that matches, names that match no key are
                    // skipped, and a repeated name overwrites the value set by its earlier
                    // element.
                    if (name.equalsIgnoreCase(APP_TITLE)) {
                        mAppTitle = value;
                        PGFoundationDefine.LogD("xml mAppTitle: " + value);
                    } else if (name.equalsIgnoreCase(ADAPT_TYPE)) {
                        mAdaptType = value;
                        PGFoundationDefine.LogD("xml mAdaptType: " + value);
                    } else if (name.equalsIgnoreCase(USE_HOR)) {
                        // Each boolean flag is true only for the value "1", in any case; values
                        // such as "true" or "yes" set it to false.
                        mUseHor = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseHor: " + value);
                    } else if (name.equalsIgnoreCase(USE_TEST)) {
                        mUseTest = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseTest: " + value);
                    } else if (name.equalsIgnoreCase(PKG_ID)) {
                        mPkgID = Integer.parseInt(value);
                        PGFoundationDefine.LogD("xml mPkgID: " + value);
                    } else if (name.equalsIgnoreCase(USE_MULTI_TOUCH)) {
                        mUseMultiTouch = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseMultiTouch: " + value);
                    } else if (name.equalsIgnoreCase(USE_UPDATE)) {
                        mUseUpdate = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseUpdate: " + value);
                    } else if (name.equalsIgnoreCase(USE_COMMAND)) {
                        mUseCommand = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseCommand: " + value);
                    } else if (name.equalsIgnoreCase(USE_COMPRESS)) {
                        mUseCompress = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseCompress: " + value);
                    } else if (name.equalsIgnoreCase(USE_PLIST)) {
                        mUsePlist = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUsePlist: " + value);
                    } else if (name.equalsIgnoreCase(LOCALE)) {
                        mLocale = value;
                        PGFoundationDefine.LogD("xml mLocale: " + value);
                    } else if (name.equalsIgnoreCase(APP_VERSION)) {
                        mAppVersion = value;
                        PGFoundationDefine.LogD("xml mAppVersion: " + value);
                    } else if (name.equalsIgnoreCase(APP_CODE)) {
                        mAppCode = value;
                        PGFoundationDefine.LogD("xml mAppCode: " + value);
                    } else if (name.equalsIgnoreCase(APP_ID)) {
                        mAppID = value;
                        PGFoundationDefine.LogD("xml mAppID: " + value);
                    } else if (name.equalsIgnoreCase(USE_SDK)) {
                        mUseSDK = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseSDK: " + value);
                    } else if (name.equalsIgnoreCase(PLUGINS)) {
                        mPlugins = value;
                        PGFoundationDefine.LogD("xml mPlugins: " + value);
                    } else if (name.equalsIgnoreCase(OPERATOR)) {
                        mOperator = value;
                        PGFoundationDefine.LogD("xml mOperator: " + value);
                    } else if (name.equalsIgnoreCase(USE_OFFLINE)) {
                        mUseOffline = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseOffline: " + value);
                    } else if (name.equalsIgnoreCase(USE_INNER)) {
                        mUseInner = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseInner: " + value);
                    } else if (name.equalsIgnoreCase(USE_CRASH_REPORT)) {
                        mUseCrashReport = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseCrashReport: " + value);
                    } else if (name.equalsIgnoreCase(USE_PROFILE)) {
                        mUseProfile = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseProfile: " + value);
                    } else if (name.equalsIgnoreCase(USE_AUTO_LOCK)) {
                        mUseAutoLock = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseAutoLock: " + value);
                    } else if (name.equalsIgnoreCase(USE_BACK_KEY)) {
                        mUseBackKey = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseBackKey: " + value);
                    } else if (name.equalsIgnoreCase(USE_SHOW_STATUSBAR)) {
                        mUseShowStatusBar = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseShowStatusBar: " + value);
                    } else if (name.equalsIgnoreCase(USE_GP)) {
                        mUseGP = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUsePG: " + value);
                    } else if (name.equalsIgnoreCase(OBB_VERSION)) {
                        // As with PkgID, a non-numeric value throws here, so the outer catch skips
                        // every element after this one.
                        mObbVersion = Integer.parseInt(value);
                        PGFoundationDefine.LogD("xml mObbVersion: " + value);
                    } else if (name.equalsIgnoreCase(PUBLIC_KEY)) {
                        mPublicKey = value;
                        PGFoundationDefine.LogD("xml public key is not null");
                    } else if (name.equalsIgnoreCase(USE_RUNNING_IN_BACKGROUND)) {
                        mUseRunningInBackground = value.equalsIgnoreCase("1");
                        PGFoundationDefine.LogD("xml mUseRunningInBackground: " + value);
                    }
                }
            } catch (Exception e) {
                // This catch also covers parser setup failures; the method still goes on to the
                // obbsize step and can return true.
                PGFoundationDefine.LogE("fail to parse appconfig.xml");
                e.printStackTrace();
            }

            // mUseGP is read after parsing, so a UseGP element anywhere in the XML enables loading
            // of the obbsize asset.
            if (mUseGP) {
                try {
                    is = act.getAssets().open("obbsize");
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    // trim drops surrounding whitespace such as a trailing newline, so "1048576\n"
                    // becomes 1048576; a non-numeric value is logged and mObbSize keeps its
                    // previous value.
                    mObbSize = Integer.parseInt(new String(buffer).trim());
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                }

                if (is == null) {
                    PGFoundationDefine.LogE("fail to load obbsize");
                    return false;
                }
            }

            PGFoundationDefine.LogD("succecss to load config");
            return true;
        }
        // With no Activity there is no asset access, so the fields keep their defaults and the
        // method reports failure.
        return false;
    }
}
