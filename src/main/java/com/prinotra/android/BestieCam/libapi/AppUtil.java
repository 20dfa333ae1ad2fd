/*
 * Collects static helpers used across the app: integer encoding, text and file-name trimming,
 * number parsing, hashing, day boundaries, screen metrics, connectivity checks and exception
 * dialogs. All state lives in static fields. init(Activity) fills screenWidth, screenHeight,
 * density, versionCode and versionName, so dp2Px, px2Dp and getScreenRatio give real results only
 * after it has run. One shared random generator backs randInt and randBool, and seedRand can
 * reseed it. Most methods catch every Exception and return a fallback such as 0, false, null, an
 * empty string or the input unchanged, so callers rarely see a throw.
 */
package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class AppUtil {
    public static AppUtil instance = null;
    /**
     * Pixels per density-independent pixel. It stays 1.0 until init reads the display metrics, so
     * dp2Px(16) returns 16 before then.
     */
    public static float density = 1.0f;
    /**
     * Screen width and height in pixels, set by init. Both stay 0 until it runs.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Shared generator for randInt and randBool, seeded from the clock when the class loads.
     * seedRand reseeds it the same way.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public static int versionCode = 0;
    public static String versionName = "";
    /**
     * rotation and xorKey are the shift count and XOR mask used by all four encode and decode
     * methods. Changing either one changes every encoded value.
     */
    public static int rotation = 9;
    public static int xorKey = -1128603680;

    /**
     * Creates one shared object on the first call and returns that same object afterwards. Every
     * method is static, so the object carries no state of its own.
     */
    public static AppUtil getInstance() {
        if (instance == null)
            instance = new AppUtil();
        return instance;
    }

    public static int decodeInt(int number)
    {
        // The XOR runs before the shifts here, the reverse of encodeInt, which shifts first and
        // XORs last.
        int temp = (number ^ xorKey);
        return (temp << (32 - rotation) | temp >> rotation);
    }
    public static long decodeLong(long number)
    {
        // xorKey is an int, so it is sign-extended to 64 bits before the XOR. With this negative
        // key, all of the upper 32 bits of the input are flipped.
        long temp = (number ^ xorKey);
        return (temp << (64 - rotation) | temp >> rotation);
    }
    public static int encodeInt(int number)
    {
        // Shifts left by rotation and ORs in the value shifted right, with the signed operator, by
        // 32 - rotation, which is 23 for the current rotation of 9.
        int tmp = (number << rotation | number >> (32 - rotation));
        return tmp ^ xorKey;
    }
    public static long encodeLong(long number)
    {
        long tmp = (number << rotation | number >> (64 - rotation));
        return tmp ^ xorKey;
    }

    public static String getCapitalizeText(String text, boolean applyFullText) {
        try {
            // Runs of spaces, tabs or newlines collapse to one space and the ends are trimmed. So
            // "  hello   big world " becomes "hello big world", which full mode turns into "Hello
            // Big World" and the other mode into "Hello big world".
            String value = text.replaceAll("\\s+", " ").trim();
            // If the input is empty after trimming, substring(0, 1) throws, and the catch returns
            // the original text unchanged.
            if (!applyFullText)
                return value.substring(0, 1).toUpperCase() + value.substring(1);
            else {
                String[] words = value.split(" ");
                if (words != null && words.length > 0) {
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0;i < words.length;i ++) {
                        // Whitespace was already collapsed, so no word is empty and substring(0,
                        // 1) cannot go out of range here.
                        sb.append(words[i].substring(0, 1).toUpperCase() + words[i].substring(1));
                        if (i < words.length - 1)
                            sb.append(" ");
                    }
                    value = sb.toString();
                }
                return value;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return text;
    }
    
    /**
     * Reads an int field by name, using getDeclaredField, so only fields declared on that class
     * itself are found and inherited ones are not. For a static field the object passed to getInt
     * is ignored. A missing field or a non-int type gives 0.
     */
    public static int getResourceId(String resName, Class<?> c) {
        int resId = 0;
        try {
            Field idField = c.getDeclaredField(resName);
            resId = idField.getInt(idField);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resId;
    }

    public static int getResourceId(Context context, String name, String ofType) {
        int resId = 0;
        try {
            String packageName = context.getPackageName();
            // getIdentifier returns 0 when no resource of that name and type exists in this
            // package, the same value as the fallback.
            resId = context.getResources().getIdentifier(name, ofType, packageName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resId;
    }

    public static int randInt(int min, int max) {
        // The result lies in [min, max), so randInt(5, 8) gives 5, 6 or 7. When max <= min,
        // nextInt throws IllegalArgumentException, and nothing here catches it.
        return min + random.nextInt(max - min);
    }
    public static int randInt(int max) {
        // The result lies in [0, max), so max must be positive.
        return random.nextInt(max);
    }
    public static boolean randBool() {
        return random.nextBoolean();
    }
    public static void seedRand() {
        random.setSeed(System.currentTimeMillis());
    }
    
    //check app installed
    public static boolean isAppInstalled(Context context, String appID) {
        boolean value = false;
        try {
            PackageManager pManager = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // the catch turns that into false.
            PackageInfo pInfo = pManager.getPackageInfo(appID, 0);
            if (pInfo != null) {
                int vCode = pInfo.versionCode;
                // A package also counts as installed only when it reports a positive versionCode.
                if (vCode > 0)
                    value = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }
    
    //get package id from store link
    public static String getAppPackage(String strData) {
        try {
            // Only strings starting with market: or https: are searched. Any other input,
            // including a bare package name, comes back unchanged.
            if (strData.startsWith("market:") || strData.startsWith("https:")) {
                int index = strData.indexOf("id=");
                // Everything after the first id= is returned, so text ending in "details?id=a.b.c"
                // yields "a.b.c". Any parameters after the id stay attached to it.
                if (index > 0)
                    return strData.substring(index + 3);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return strData;
    }

    //dp to px
    public static int dp2Px(float value) {
        // Rounds to the nearest pixel using the density set by init. At density 2.75, 16 dp gives
        // 44 px.
        return Math.round(value * density);
    }
    //px to dp
    public static float px2Dp(float value) {
        // No rounding is done here. At density 2.75, 16.1 dp becomes 44 px and converts back to
        // 16.0 dp.
        return (value / density);
    }

    //get name/extension of file
    public static String getFileName(String filePath) {
        try {
            // Forward slashes take priority, and backslashes are searched only when there is no
            // '/'. So "dir/photo.png" and "dir\photo.png" both give "photo.png", and a path with
            // no separator is returned whole.
            int index = filePath.lastIndexOf('/');
            if (index < 0)
                index = filePath.lastIndexOf('\\');
            if (index >= 0)
                filePath = filePath.substring(index + 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return filePath;
    }
    public static String getNameOfFile(String filePath, boolean updateFlagID) {
        try {
            String value = getFileName(filePath);
            // A dot at index 0 does not count as an extension, so ".hidden" keeps its name.
            int index = value.lastIndexOf('.');
            if (index > 0)
                value = value.substring(0, index);
            // With updateFlagID set, a name whose third character is '-' loses its first three
            // characters. "en-usa.png" first becomes "en-usa" and then "usa".
            if (updateFlagID && value.length() > 2) {
                if (value.charAt(2) == '-')
                    value = value.substring(3);
            }
            return value;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return filePath;
    }
    public static String getNameInFile(String filePath, char startCh, char endCh) {
        String value = getFileName(filePath);
        try {
            // The start character is kept and the end character is dropped, so "img[cat].jpg" with
            // '[' and ']' becomes "[cat].jpg" and then "[cat". If startCh is absent, the name is
            // kept from its beginning.
            int index = value.indexOf(startCh);
            if (index >= 0)
                value = value.substring(index);
            //check end
            index = value.lastIndexOf(endCh);
            // An end character at index 0 is ignored, because cutting there would leave an empty
            // string.
            if (index > 0)
                value = value.substring(0, index);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }
    //get language flag of default locale
    public static String getLangFlag() {
        String result = "en-eng-US";
        try {
            Locale locale = Locale.getDefault();
            // Joins the language, the three-letter language and the country, for example
            // "en-eng-US" for English in the US, which is lowercased on return to "en-eng-us".
            // getISO3Language throws when no three-letter code exists, and the fallback is then
            // kept.
            result = String.format("%s-%s-%s", locale.getLanguage(), locale.getISO3Language(), locale.getCountry());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result.toLowerCase();
    }

    // get uid for device
    public static String getDeviceUID() {
        Log.d("AppUtil", "# getDeviceUID...");
        String result = PrefSave.getStr("T3dU5iD");
        // When nothing is stored under the key, a random UUID is created and written back under
        // the same key so that later calls read it instead of making a new one.
        if (result == null || result == "") {
            result = UUID.randomUUID().toString();
            //save for next data
            PrefSave.setStr("T3dU5iD", result);
        }
        return result;
    }

    public static String SHA256(String strText) {
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            digest.update(strText.getBytes("UTF-8"));
            byte[] hashBytes = digest.digest();
            for (int i = 0; i < hashBytes.length; i++)
                sb.append(Integer.toString((hashBytes[i] & 0xff) + 0x0100, 16).substring(1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    public static boolean isNumeric(String strNumber) {
        try {
            // Accepts "-12.5" and "7" but rejects "+7", ".5", "1e3" and any string containing
            // spaces. Null input throws inside and gives false.
            return strNumber.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static int parseInt(String number) {
        try {
            number = number.trim();
            // isNumeric also accepts decimals, so "12.5" passes this check, Integer.parseInt then
            // throws, and 0 is returned. A value beyond the int range, such as "3000000000", ends
            // the same way.
            if (!number.isEmpty() && isNumeric(number))
                return Integer.parseInt(number);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
    public static double parseDouble(String number) {
        try {
            number = number.trim();
            // Exponent forms like "1e3" and words like "NaN" fail isNumeric even though
            // Double.parseDouble could read them, so they give 0.
            if (!number.isEmpty() && isNumeric(number))
                return Double.parseDouble(number);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
    public static long parseLong(String number) {
        try {
            number = number.trim();
            // "12.5" passes isNumeric but makes Long.parseLong throw, which gives 0.
            if (!number.isEmpty() && isNumeric(number))
                return Long.parseLong(number);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public static int getMonth() {
        int month = 0;
        try {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so 1 is added to give 1 for January through 12 for
            // December.
            month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return month;
    }

    public static boolean isVatinHoliday() {
        boolean result = false;
        try {
            Calendar calendar = Calendar.getInstance();
            int month = calendar.get(Calendar.MONTH) + 1;
            // True for January and February in the device's default time zone.
            if (month == 1 || month == 2)
                result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
    public static boolean isXmasHoliday() {
        boolean result = false;
        try {
            Calendar calendar = Calendar.getInstance();
            int month = calendar.get(Calendar.MONTH) + 1;
            // True on every day of December.
            if (month == 12)
                result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static float getScreenRatio() {
        float value = 1.0f;
        try {
            // Uses the sizes from init and ignores orientation, so 1080 by 2340 gives 1080 / 2340
            // = 0.4615 in portrait or landscape. Before init both sizes are 0, and float division
            // gives NaN rather than an exception.
            int minVal = Math.min(screenWidth, screenHeight), maxVal = Math.max(screenWidth, screenHeight);
            value = (float)minVal / maxVal;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    public static Size getScreenFullSize(Activity activity) {
        Size size = null;
        try {
            //real size
            Point result = new Point();
            // getRealSize reports the whole display, including the area taken by system bars.
            activity.getWindowManager().getDefaultDisplay().getRealSize(result);
            if (result.x > 0 && result.y > 0)
                size = new Size(result.x, result.y);
            else {
                // Fallback for when the size came back as zero. If the metrics are zero as well,
                // or anything throws, null is returned, so callers must check for null.
                Display dm = activity.getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                dm.getRealMetrics(metrics);
                //check if metric is wrong!
                if (metrics.widthPixels > 0 && metrics.heightPixels > 0)
                    size = new Size(metrics.widthPixels, metrics.heightPixels);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return size;
    }

    @SuppressWarnings("deprecation")
    public static void makeFullScreenSize(Window window) {
        try {
            View decorView = window.getDecorView();
            // The cutout mode field exists only from API 28. This value lets the window extend
            // into the cutout along the short screen edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            //+ full screen immersive mode
            int uiVal = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            // These flags hide the status and navigation bars and lay the content out as if the
            // bars were hidden, so it does not jump. IMMERSIVE_STICKY lets a swipe show the bars
            // briefly before they hide again.
            decorView.setSystemUiVisibility(uiVal);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getLimitText(String data, int limitMax) {
        // The ellipsis is added after the cut, so the result has limitMax + 3 characters:
        // "abcdefgh" with a limit of 5 gives "abcde...". Null and short strings pass through
        // unchanged.
        if (data != null && data.length() > limitMax)
            data = data.substring(0, limitMax) + "...";
        return data;
    }

    public static String getMd5hash(String pass) {
        String result = "";
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset here, while SHA256 encodes its input as
            // UTF-8.
            md.update(pass.getBytes());
            final byte[] mDigest = md.digest();

            StringBuilder sb = new StringBuilder();
            for (final byte b : mDigest) {
                // Each byte is written as two hex digits, high nibble first, so 0x0a gives "0"
                // then "a". The 0xf mask discards the sign bits that >> copies in.
                sb.append(Integer.toHexString((b >> 4) & 0xf));
                sb.append(Integer.toHexString(b & 0xf));
            }
            result = sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failure gives "HASH-" followed by the current time in milliseconds instead of a
            // digest.
            result = "HASH-" + System.currentTimeMillis();
        }
        return result;
    }

    public static String getMD5String(String pass) {
        String result = "";
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            //calculating md5 hash
            md.update(pass.getBytes());
            byte[] digest = md.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            // The width is digest.length * 2, which is 32 for MD5. The 0 flag restores leading
            // zeros that BigInteger would drop, and signum 1 keeps the number non-negative.
            result = String.format("%0" + (digest.length << 1) + "x", bigInt);
        } catch (Exception ex) {
            //alternative for MD5 algorithm
            result = "MD5-" + System.currentTimeMillis();
        }
        return result;
    }

    public static String getLastText(String data, int maxCh) {
        // Keeps only the last maxCh characters, with no marker added: "abcdefgh" with 3 gives
        // "fgh".
        if (data != null && data.length() > maxCh)
            data = data.substring(data.length() - maxCh);
        return data;
    }

    public static long getTimestamp() {
        try {
            java.util.Date date = java.util.Calendar.getInstance().getTime();
            Timestamp timeStamp = new Timestamp(date.getTime());
            // This is the current epoch time in milliseconds; wrapping it in a Timestamp does not
            // change the value.
            return timeStamp.getTime();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
    public static long getSystemUpTimeMillis() {
        // Milliseconds since boot, counting time spent in deep sleep and unaffected by wall-clock
        // changes.
        return android.os.SystemClock.elapsedRealtime();
    }

    public static long getTimeToday() {
        try {
            java.util.Calendar date = java.util.Calendar.getInstance();
            date.set(Calendar.HOUR_OF_DAY, 0);
            // The hour is set to 0 and the smaller fields are cleared, which gives local midnight
            // at the start of today, the same moment getStartOfDay returns.
            date.clear(Calendar.MINUTE); date.clear(Calendar.SECOND); date.clear(Calendar.MILLISECOND);
            return date.getTimeInMillis();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
    public static long getStartOfDay() {
        try {
            Calendar date = Calendar.getInstance();
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            java.util.Date mDate = date.getTime();
            Timestamp timeStamp = new Timestamp(mDate.getTime());
            return timeStamp.getTime();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
    public static long getEndOfDay() {
        try {
            Calendar date = Calendar.getInstance();
            // The last millisecond of today in local time, 23:59:59.999, so an inclusive check
            // between getStartOfDay and this value covers the whole day.
            date.set(Calendar.HOUR_OF_DAY, 23);
            date.set(Calendar.MINUTE, 59);
            date.set(Calendar.SECOND, 59);
            date.set(Calendar.MILLISECOND, 999);
            //time
            java.util.Date mDate = date.getTime();
            Timestamp timeStamp = new Timestamp(mDate.getTime());
            return timeStamp.getTime();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public static String getTimeShow(long endTimers, boolean isCutCount) {
        String result = "";
        try {
            // Both formats use the default locale and time zone. "h:mm a" is 12-hour time with an
            // AM/PM marker, and "dd/MM/yy" is day, month and two-digit year.
            SimpleDateFormat sdFormat = new SimpleDateFormat("h:mm a");
            SimpleDateFormat sdFormat1 = new SimpleDateFormat("dd/MM/yy");
            Timestamp timeStamp = new Timestamp(endTimers);
            result = sdFormat.format(timeStamp);
            String dateStr = sdFormat1.format(timeStamp);
            // When isCutCount is false, the date goes on a second line below the time. When it is
            // true, only the time is returned.
            if (isCutCount == false)
                result += "\n" + dateStr;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static String getUniqueCode(int ID, int defaultLen) {
        // nextInt can be negative, so the absolute value of the remainder lies in 0..9998, and
        // values under 1000 get 1000 added. For example, -423 gives 423 and then 1423, so the
        // result is always four digits between 1000 and 9998.
        int result = Math.abs((new Random().nextInt() % 9999));
        do {
            if (result < 1000)
                result += 1000;
        } while (result < 1000);
        return String.valueOf(result);
    }

    //error handler - trace!
    public static void handleExceptionSimple(Exception ex, Activity... objList) {
        try {
            ex.printStackTrace();
            StackTraceElement[] steArray = ex.getStackTrace();
            // Returns without showing a dialog when the exception carries no stack frames.
            if (steArray == null || steArray.length <= 0)
                return;
            String codeErr = "Unknown";
            // The dialog appears only when Log.enabled is set; otherwise the printed stack trace
            // is the only output.
            if (Log.enabled) {
                StackTraceElement ste = steArray[0];
                String fileName = ste.getFileName();
                String codeName = ste.getMethodName();
                int codeLine = ste.getLineNumber();
                // Only the top frame is reported. A negative line number, which marks an unknown
                // or native frame, suppresses the dialog.
                if (codeLine >= 0) {
                    codeErr = ex.toString();
                    String strDetail = "";
                    strDetail = String.format("<html><p style=color:red>Error in <b>%s()</b> [<b>%s</b>: <b>%d</b>]!</p><br>Message: <p style=color:navy>%s.</p></html>", codeName, fileName, codeLine, codeErr);
                    // The dialog uses the first activity passed in, or AdsMgr.activity when none
                    // is given.
                    Activity mActivity = (objList.length > 0 ? objList[0] : AdsMgr.activity);
                    Log.textDlg(mActivity, "Error exception!", strDetail);
                }
            }
        } catch(Exception ex1) {
            ex1.printStackTrace();
        }
    }
    public static void handleException(Exception ex, Activity... objList) {
        try {
            ex.printStackTrace();
            StackTraceElement[] steArray = ex.getStackTrace();
            if (steArray == null || steArray.length <= 0)
                return;
            String context = "Unknown";
            if (Log.enabled) {
                context = ex.toString();
                //trace info
                String fileName, codeName;
                StringBuilder sb = new StringBuilder();
                // Lists up to five frames as HTML for Log.textDlg, with the throwing frame first
                // in red and its callers after it in navy.
                int codeLine, rSize = Math.min(steArray.length, 5); //at most 5 lines
                for (int i = 0;i < rSize;i ++) {
                    fileName = steArray[i].getFileName();
                    codeName = steArray[i].getMethodName();
                    codeLine = steArray[i].getLineNumber();
                    if (i == 0)
                        sb.append(String.format("<font color=red><b>%s()</b> [%s: <b>%d</b>]!</font><br>", codeName, fileName, codeLine));
                    else
                        sb.append(String.format("<font color=navy><b>%s()</b> [%s: <b>%d</b>]!</font><br>", codeName, fileName, codeLine));
                }
                String gText = String.format("<font color=black><big><b>Error message:</b></big></font><p style=color:red>%s.</p><br><font color=navy><big><b>Trace info:</b></big></font><p>%s</p>", context, sb);
                Activity mActivity = (objList.length > 0 ? objList[0] : AdsMgr.activity);
                Log.textDlg(mActivity, "Exception", gText);
            }
        } catch(Exception ex1) {
            ex1.printStackTrace();
        }
    }

    public static String tokenGenerator() {
        // Picks five characters from the 36 digits and capital letters. The generator is seeded
        // with the current millisecond, so two calls within the same millisecond return the same
        // token.
        Random rand=new Random(System.currentTimeMillis());
        String char_set="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String result="";
        for(int i=0;i<5;i++) {
            int ch=rand.nextInt(36);
            result+=char_set.charAt(ch);
        }
        return result;
    }

    public static long getLocalTime() {
        // Current wall-clock time in epoch milliseconds, the same value getTimestamp returns.
        return new Date().getTime();
    }

    public static boolean hasInternet(Context context) {
        try {
            // Returns false when the service is missing, when there is no active network, or when
            // the active network is not yet connected.
            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null)
                return false;
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            if (activeInfo == null)
                return false;
            //connected
            return activeInfo.isConnected();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean canReachURL(String strURL) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(strURL).openConnection();
            // Asks the server not to keep the connection alive, and setConnectTimeout limits the
            // connect phase to 2 seconds.
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(2000);
            connection.connect();
            int status = connection.getResponseCode();
            // Only status 200 counts as reachable, so other success codes such as 204 give false.
            return (status == 200);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The finally block runs after the return above as well, so the connection is
            // disconnected on every path.
            if (connection != null)
                connection.disconnect();
        }
        return false;
    }

    public static String streamToString(InputStream is) {
        try {
            String line;
            StringBuilder sb = new StringBuilder();
            // InputStreamReader uses the default charset. Closing the BufferedReader also closes
            // the stream passed in, so callers cannot read from it afterwards.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            while (true) {
                line = rd.readLine();
                if (line != null)
                    sb.append(line);
                // Lines are joined without separators. Reading stops at the end of the stream.
                if (line == null)
                    break;
            }
            rd.close();
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static Activity getShower() {
        // Returns the activity held by AdsMgr, which is the same one the exception dialogs fall
        // back to.
        return AdsMgr.activity;
    }

    public static String getCachePath(Context context) {
        String result;
        try {
            // The canonical form resolves symbolic links, and if that throws the absolute path is
            // used instead. A trailing slash is then added so file names can be appended directly.
            result = context.getCacheDir().getCanonicalPath();
        } catch (Exception ex) {
            result = context.getCacheDir().getAbsolutePath();
        }
        if (!result.endsWith("/"))
            result += "/";
        return result;
    }

    public static String encodeString(String data) {
        String result = "";
        try {
            // Uses form encoding: spaces become "+" and reserved characters become percent
            // escapes, so "a b&c" gives "a+b%26c". Null input throws inside and gives an empty
            // string.
            result = URLEncoder.encode(data, "UTF-8");
        } catch(Exception ex) {
            //ignore
        }
        return result;
    }

    public static void disableWifi(Context context) {
        try {
            WifiManager myWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // The boolean result of setWifiEnabled is ignored, so callers cannot tell whether the
            // state changed.
            myWifiManager.setWifiEnabled(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void enableWifi(Context context) {
        try {
            WifiManager myWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            myWifiManager.setWifiEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isWifiEnable(Context context){
        try {
            WifiManager myWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            int wifiState = myWifiManager.getWifiState();
            // Only the fully enabled state counts; the enabling, disabling and unknown states all
            // give false.
            if (wifiState == WifiManager.WIFI_STATE_ENABLED)
                return true;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static void sleep(int msTime) {
        try {
            // An interrupt ends the sleep early, and the InterruptedException is swallowed here.
            Thread.sleep((long)msTime);
        } catch(Exception ex) {
            //ignore
        }
    }

    public static void init(Activity activity) {
        try {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            AppUtil.screenWidth = metrics.widthPixels;
            AppUtil.screenHeight = metrics.heightPixels;
            // applyDimension for 1 dip returns the number of pixels per dp, the factor dp2Px and
            // px2Dp use; a 440 dpi screen gives 440 / 160 = 2.75.
            AppUtil.density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
            //version info
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // If the package lookup throws, the earlier version values are kept and the log line
            // is skipped.
            if (pInfo != null) {
                AppUtil.versionCode = pInfo.versionCode;
                AppUtil.versionName = pInfo.versionName;
            }
            Log.addMsg(String.format("App version: %s - %d.", versionName, versionCode));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getResourceName(Context context, int resId) {
        String result = "Unknown";
        try {
            // Returns only the entry name, such as "ic_launcher", without the package or type. An
            // unknown id throws, which leaves "Unknown".
            result = context.getResources().getResourceEntryName(resId);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
