/*
 * Wraps Android SharedPreferences in static helpers. General int, long and string values live in
 * the "AppPrefSave" file, while Facebook and Instagram session fields live in their own
 * "FacebookSave" and "InstaSave" files. Every method reads the one static Context, so setContext,
 * reached through getInstance, must run before any other call. Writes go through an Editor and
 * commit synchronously. Most methods catch and print exceptions, so a failure shows up as a
 * fallback return value rather than a thrown error.
 */
package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefSave
{
	/**
	 * Shared by all static methods and null until setContext runs. Until then, methods with a try
	 * block catch the resulting NullPointerException and return their fallback, while the others
	 * let it propagate.
	 */
	private static Context context;

	/**
	 * An instance method that writes a static field, so the caller needs an instance from
	 * getInstance first; the last call wins for every user of the class.
	 */
	public void setContext(Context _context) { context = _context; }

    private static PrefSave instance = null;
    /**
     * Creates the instance on the first call and returns that same one afterwards; it is needed
     * only to reach setContext, since every other member is static.
     */
    public static PrefSave getInstance()
    {
        if(instance == null)
        {
            instance = new PrefSave();
        }
        return instance;
    }

    public static void setLong(String name, long val)
    {
        try
        {
            SharedPreferences prefSave = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefSave.edit();

            editor.putLong(name, val);
            // commit writes synchronously, blocking the calling thread until the value is stored.
            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static long getLong(String name, long defaultVal)
    {
        // A missing key yields defaultVal, but a thrown exception leaves the result at 0 rather
        // than defaultVal.
        long loResult=0;
        try
        {
            SharedPreferences prefSave = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            loResult = prefSave.getLong(name, defaultVal);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return loResult;
    }

    public static void setInt(String name, int nVal)
    {
		try
        {
			SharedPreferences prefSave = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
	        SharedPreferences.Editor  editor;

			editor = prefSave.edit();
			editor.putInt(name, nVal);
			editor.commit();
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
	}

    public static int getInt(String name, int nDefaultVal)
    {
		// As in getLong, a missing key gives nDefaultVal while a failure gives 0.
		int nResult=0;
        try
        {
			SharedPreferences prefSave = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
			nResult = prefSave.getInt(name, nDefaultVal);
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
		return nResult;
	}

	/**
	 * Increments a stored counter. An absent key counts as 0, so the first call stores and returns
	 * 1 and the next returns 2. Past Integer.MAX_VALUE the sum wraps to a negative value. Returns
	 * -1 if anything throws.
	 */
	public static int getUpdateInt(String name)
	{
		try
        {
			SharedPreferences prefSave = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
			int nVal = prefSave.getInt(name, 0);
			nVal = nVal + 1;
	        SharedPreferences.Editor  editor = prefSave.edit();
			editor.putInt(name, nVal);
			editor.commit();
			return nVal;
		}
		catch (Exception e)
        {
			e.printStackTrace();
		}
        return -1;
	}

    public static void setStr(String name, String val)
    {
        try
        {
            SharedPreferences prefSave = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefSave.edit();

            editor.putString(name, val);
            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static String getStr(String name)
    {
        String l_szResult = null;
        try
        {
            SharedPreferences prefSave = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            // Returns null both for an absent key and on failure.
            l_szResult = prefSave.getString(name, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return l_szResult;
    }

    public static void remove(String name)
    {
        try
        {
            SharedPreferences prefSave = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefSave.edit();
            editor.remove(name);
            editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static SharedPreferences getFacebookShared() {
        // Unlike the AppPrefSave helpers, these accessors have no try block, so a null context
        // throws straight to the caller.
        return PrefSave.context.getSharedPreferences("FacebookSave",	Context.MODE_PRIVATE);
    }

    public static SharedPreferences getInstaShared() {
        return PrefSave.context.getSharedPreferences("InstaSave", Context.MODE_PRIVATE);
    }

    /**
     * Writes all three fields in one commit; resetFacebookSession removes the same three keys.
     */
    public static void saveFacebookSession(String sUserId, String sUserName, String sFullName) {
        try {
            SharedPreferences prefSave = getFacebookShared();
            SharedPreferences.Editor editor = prefSave.edit();

            editor.putString("Facebook_UserID",	sUserId);
            editor.putString("Facebook_Username",  sUserName);
            editor.putString("Facebook_Fullname",  sFullName);
            editor.commit();

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public static void saveInstaSession(String sToken, String sUserId,
                                        String sUserName, String sFullName) {
        try {
            SharedPreferences prefSave = getInstaShared();
            SharedPreferences.Editor editor = prefSave.edit();

            editor.putString("Insta_Token", sToken);
            editor.putString("Insta_UserID", sUserId);
            editor.putString("Insta_Username", sUserName);
            editor.putString("Insta_Fullname", sFullName);
            editor.commit();

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Replaces only the token and leaves the stored user fields untouched.
     */
    public static void saveInstaAccessToken(String sToken) {
        try {
            SharedPreferences prefSave = getInstaShared();
            SharedPreferences.Editor editor = prefSave.edit();

            editor.putString("Insta_Token", sToken);
            editor.commit();

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public static void resetFacebook() {
        try {
            SharedPreferences prefSave = getFacebookShared();
            SharedPreferences.Editor editor = prefSave.edit();

            // clear removes every key in the Facebook file, whereas resetFacebookSession removes
            // only the three session keys.
            editor.clear();
            editor.commit();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public static void resetFacebookSession() {
        try {
            SharedPreferences prefSave = getFacebookShared();
            SharedPreferences.Editor editor = prefSave.edit();

            editor.remove("Facebook_UserID");
            editor.remove("Facebook_Username");
            editor.remove("Facebook_Fullname");
            editor.commit();

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public static void resetInsta() {
        // This reset has no try block, so any failure reaches the caller.
        SharedPreferences prefSave = getInstaShared();
        SharedPreferences.Editor editor = prefSave.edit();
        editor.clear();
        editor.commit();
    }

    public static void resetInstaSession() {
        try {
            SharedPreferences prefSave = getInstaShared();

            SharedPreferences.Editor editor = prefSave.edit();

            editor.remove("Insta_Token");
            editor.remove("Insta_UserID");
            editor.remove("Insta_Username");
            editor.remove("Insta_Fullname");
            editor.commit();

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public static String getFacebookUserID() {
        SharedPreferences prefSave = getFacebookShared();

        // An absent ID yields an empty string, while getInstaAccessToken yields null for an absent
        // token, so callers must test the two differently.
        return prefSave.getString("Facebook_UserID", "");
    }
    public static String getInstaAccessToken() {
        SharedPreferences prefSave = getInstaShared();

        return prefSave.getString("Insta_Token", null);
    }



    public static String getFacebookName() {
        SharedPreferences prefSave = getFacebookShared();
        // Prefers the full name; an absent or empty one falls back to the username, which may
        // itself be null.
        String sFullName = prefSave.getString("Facebook_Fullname", null);
        if (sFullName == null || sFullName.isEmpty())
            sFullName = prefSave.getString("Facebook_Username", null);

        return sFullName;
    }

    public static String getInstaName() {
        SharedPreferences prefSave = getInstaShared();
        String sFullName = prefSave.getString("Insta_Fullname", null);
        if (sFullName == null || sFullName.isEmpty())
            sFullName = prefSave.getString("Insta_Username", null);

        return sFullName;
    }
}
