/*
 * Decides whether share-gated features are locked, using a dash-separated config string, the
 * install time and per-feature share counts kept in PrefSave. init runs first: it applies the
 * stored or default config to the static fields and records the install and reset times.
 * setShareCfg can later replace the config, and it clears the counts once the reset period has
 * passed. isFeatureLock reads these fields and preferences.
 */
package com.prinotra.android.BestieCam.libapi;

import java.util.Arrays;

/**
 * 기능 Locking 관련된 파라미터 수집하기
 */
public class AppShare {
    public static String   TAG                 = "AppShare";
    public static AppShare instance            = null;

    public static int      lockDays            = 10;                                   // Setup의 다운로드 후 Lock days
    public static int      shareThreshold      = 50;
    public static String[] sharedKeys          = new String[] { "Shared_Collage", "Shared_Beauty" };   // Shared count Key
    public static int[]    sharedCounts        = new int[] { 0, 0 };                         // per-feature lock setting from the config

    /**
     * Whole days since the last reset, truncated; with no reset time stored it returns 0. For
     * example, 2.9 days elapsed gives 2.
     */
    public static int getResetDays(){
        int _d	= 0;
        try{
            long pT     	= PrefSave.getLong("AppShare_ResetTime", 0);
            if( pT <= 0 ) return 0;
            _d  = (int)((System.currentTimeMillis() - pT)/ 86400000L);
        }catch(Exception ex){
            AppUtil.handleException(ex);
        }
        return _d;
    }

    private static int getSharedVal( int feature ){
        if( feature>=0 && feature<sharedCounts.length )
            return PrefSave.getInt( sharedKeys[feature], 0 );
        return 0;
    }


    public static AppShare getInstance() {
        if ( instance == null ){
            instance = new AppShare();
        }
        return instance;
    }

    public static void init() {
        Log.d(TAG, "# AppShare::init ...");
        try {
            String config = PrefSave.getStr("AppShare_Config");
            // Default: 100 lock days, a 60-day reset period, threshold 50 and both feature counts
            // 0, which makes isFeatureLock return false for both features.
            if (config == null) config = "100-60-0-50-0-0-0";
            setShareCfg(config, false);

            long pValue = PrefSave.getLong("AppShare_InstallTime", 0);
            if (pValue == 0) {
                pValue = System.currentTimeMillis();
                PrefSave.setLong("AppShare_InstallTime", pValue );
            }

            // On the first run the reset time is still unset when setShareCfg runs above, so
            // getResetDays returned 0 and nothing was reset.
            long pT     	= PrefSave.getLong("AppShare_ResetTime", 0);
            if( pT == 0 ){    // 일단은 기본값 (TIME)은 설치된 날짜로...
                if( pValue>0 ) pT 	= pValue;
                else    pT  = System.currentTimeMillis();
                PrefSave.setLong("AppShare_ResetTime", pT );
            }
        } catch (Exception ex) {
            AppUtil.handleException(ex);
        }
    }

    /**
     * 1. 반드시 lock in 되어야 하는 specifc feature만을 묻는다. (collage, beatuy 등...)
     */
    public static boolean isFeatureLock( int feature ){
        // A feature is locked only when its index is valid, its stored share count is 0, its
        // config count is non-zero and at least lockDays whole days have passed since install. An
        // exception is logged and the method then returns true.
        try{
            if( feature<0 || feature>=sharedCounts.length )
                return false;

            if( getSharedVal(feature)>0 ) return false;
            if( sharedCounts[feature]==0 ) return false;

            long pT     	= PrefSave.getLong("AppShare_InstallTime", 0);
            long _days  	= (System.currentTimeMillis() - pT)/ 86400000L;
            if( _days<lockDays ) return false;
        }catch(Exception ex){
            AppUtil.handleException(ex);
        }
        return true;
    }

    public static void resetShared(){
        for( int i=0; i<sharedCounts.length; i++ ){
            PrefSave.setInt(sharedKeys[i], 0);
        }
    }

    public static void setShareCfg( String cfg, boolean update ){
    	Log.d(TAG,"# setShareCfg cfg = "+cfg);
        try{
            String[] _t = cfg.split("-");
            // At least six fields are needed, and any seventh is ignored. In order they are
            // lockDays, the reset period in days, a flag that is only logged, shareThreshold, and
            // the two feature counts.
            if( _t==null || _t.length<6 ) return;

            lockDays     		= AppUtil.parseInt(_t[0]);
            int _preSet         = AppUtil.parseInt(_t[1]); // 1. 리셋타임
            // Example: with a 60-day period, 61 days since the last reset clears the counts and
            // restarts the period from now.
            if( getResetDays()>_preSet ){
                resetShared();
                PrefSave.setLong("AppShare_ResetTime", System.currentTimeMillis() );
            }

            boolean allowForFB   = AppUtil.parseInt(_t[2])>0;
            shareThreshold 		= AppUtil.parseInt(_t[3]);
            sharedCounts[0]		= AppUtil.parseInt(_t[4]);
            sharedCounts[1]		= AppUtil.parseInt(_t[5]);

            // With update false, as in init, the config is applied but not saved.
            if( update )
                PrefSave.setStr("AppShare_Config", cfg);

            if( Log.enabled ){
                String msg  = String.format( "Set Shared: %s. [5*:%b, %d]. %s",
                    cfg, allowForFB, shareThreshold, Arrays.toString(sharedCounts));
                Log.addMsg(msg);
            }
        }catch(Exception ex){
            AppUtil.handleException(ex);
        }
    }

    //Please unlock current feature 
    public static void unlockFeature( int feature ){
        // Out-of-range indexes are ignored.
        if( feature>=0 && feature<sharedCounts.length )
            PrefSave.getUpdateInt( sharedKeys[feature] );
    }
}
