/*
 * Static helpers that a Unity-hosted Android app calls to read its own version and manifest
 * meta-data, test for and launch other packages, match the SIM carrier, and finish the current
 * Unity activity after a delay. Most helpers query PackageManager or TelephonyManager through the
 * passed Activity or Context, and turn lookup failures into an empty string, null or false. The
 * delayed exit keeps one pending DelayExit in a static field: exitDelay creates and starts one
 * only when none is held, and cancelExitDelay cancels it and clears the field so a later exitDelay
 * can schedule again.
 */
package net.jp.sorairo.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class Utility {

    /**
     * Log tag shared by every log call in this class and in DelayExit.
     */
    public static final String TAG = "sorairoLib";

    /**
     * 自分自身のバージョンを取得する
     * @return バージョン名
     */
    public static String getVersionName(Activity activity) {
        //ﾊﾟｯｹｰｼﾞ情報を取得
        PackageInfo packageInfo = null;
        try {
            // A NameNotFoundException makes the method return an empty string rather than throw.
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        //バージョン名を取得
        String versionName = packageInfo.versionName;
        return versionName;
    }

    /**
     * パッケージがインストール済みか
     *
     * @param packegeName パッケージ名
     * @param activity
     * @return true => インストール済み
     */
    public static boolean checkInstalledApplication(String packegeName, Activity activity) {
        boolean installed = false;
        try {
            PackageManager pm = activity.getPackageManager();
            // The returned info is discarded; only whether this lookup throws decides the result,
            // so any package the manager can find yields true.
            pm.getPackageInfo(packegeName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * アプリ起動
     *
     * @param packegeName
     * @param activity
     */
    public static void launchApplication(String packegeName, Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            // Any exception from resolving or starting the launch intent is only printed, so
            // callers get no signal that nothing was launched.
            Intent intent = pm.getLaunchIntentForPackage(packegeName);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Meta-dataタグから文字列取得
     * 文字列型としてもint型としてもmeta-dataを取り出す。
     * int型としてとり出した値は文字列に変換する。
     */
    public static String getMetaString(Context context, String key) {
        //パッケージ情報を取得
        ApplicationInfo applicationinfo = null;
        try {
            applicationinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        //meta-dataの値を取得
        String result = applicationinfo.metaData.getString(key);
        // containsKey separates an absent key, which stays null, from a present non-string one.
        if ((result == null) && applicationinfo.metaData.containsKey(key)) {
            result = String.valueOf(applicationinfo.metaData.getInt(key));
        }
        return result;
    }

    /**
     * SIMの判定
     *
     * @param simOperator 1 => docomo
     *                    2 => au
     *                    3 => sb
     * @param activity
     * @return true => 接続先のSIMが指定のキャリアと一致している。
     */
    public static boolean checkSimOperator(int simOperator, Activity activity) {
        TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperatorNameString = tm.getSimOperatorName();
        Log.d(TAG, "simOperatorName=" + simOperatorNameString);
        // A matching carrier name returns true at once; otherwise break falls through to the
        // numeric code check. An unknown simOperator value such as 0 returns false here, before
        // any code is read.
        switch (simOperator) {
            case 1:
                if ("NTT DOCOMO".equals(simOperatorNameString)) {
                    return true;
                }
                break;
            case 2:
                if ("KDDI".equals(simOperatorNameString)) {
                    return true;
                }
                break;
            case 3:
                if ("SoftBank".equals(simOperatorNameString)) {
                    return true;
                }
                break;
            default:
                return false;
        }

        // The SIM's numeric operator code is compared with the fixed list for the chosen carrier,
        // so a SIM whose name differs still counts as a match when its code is listed.
        String simOperatorString = tm.getSimOperator();
        Log.d(TAG, "simOperator=" + simOperatorString);
        ArrayList<String> simOperatorList = new ArrayList<String>();
        switch (simOperator) {
            case 1:
                simOperatorList.add("44010");
                break;
            case 2:
                simOperatorList.add("44053");
                simOperatorList.add("44054");
                simOperatorList.add("44070");
                simOperatorList.add("44071");
                simOperatorList.add("44072");
                simOperatorList.add("44073");
                simOperatorList.add("44074");
                simOperatorList.add("44075");
                simOperatorList.add("44076");
                break;
            case 3:
                simOperatorList.add("44020");
                break;
            default:
                return false;
        }
        return simOperatorList.contains(simOperatorString);
    }

    /**
     * Holds the pending exit between calls; while it is non-null, even after the activity has been
     * finished, further exitDelay calls are ignored until cancelExitDelay clears it.
     */
    static DelayExit delayExit;
    /**
     * 指定秒数後にアプリを終了する
     *
     * @param seconds 終了する秒数
     */
    public static void exitDelay(float seconds) {
        Log.d(TAG, "exitDelay(" + seconds + ")");
        // A call made while one is held is dropped, so the first delay wins: exitDelay(3) then
        // exitDelay(1) still exits after 3 seconds.
        if (delayExit == null) {
            delayExit = new DelayExit();
            delayExit.start(seconds);
        }
    }

    /**
     * アプリ終了をキャンセルする
     */
    public static void cancelExitDelay() {
        Log.d(TAG, "cancelExitDelay()");
        if (delayExit != null) {
            delayExit.cancel();
            // Clearing the field lets the next exitDelay build a fresh DelayExit, since a
            // cancelled one keeps its flag set.
            delayExit = null;
        }
    }

    /**
     * アプリ終了クラス
     */
    static class DelayExit {

        /**
         * handler and runnable are assigned on the UI thread inside start, so they stay null until
         * that posted block runs.
         */
        Handler handler;
        Runnable runnable;
        /**
         * Volatile because cancel may run on another thread than the UI thread that reads the flag
         * in the runnable.
         */
        volatile boolean cancelled;

        /**
         * アプリ終了開始
         *
         * @param seconds 終了秒数
         */
        public void start(final float seconds) {
            // The activity Unity holds now is captured here, and it is the one finished later.
            final Activity activity = UnityPlayer.currentActivity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 指定秒数後にアプリを終了する
                    handler = new Handler();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Covers a cancel that set the flag after this runnable was already
                            // queued but before removeCallbacks removed it.
                            if (cancelled) return;
                            Log.d(TAG, "run exitDelay()");
                            activity.finish();
                        }
                    };
                    // Seconds become milliseconds with truncation: 1.5 gives 1500, while 0.0004
                    // gives 0 and posts with no delay.
                    handler.postDelayed(runnable, (long)(seconds * 1000));
                }
            });
        }

        /**
         * アプリ終了をキャンセルする
         */
        public void cancel() {
            // The flag also stops a finish that start posts after this call.
            cancelled = true;
            // Both fields are null if cancel runs before start's UI block has assigned them, which
            // is why each is checked before removeCallbacks.
            if (handler != null) {
                if (runnable != null) {
                    handler.removeCallbacks(runnable);
                }
            }
        }
    }
}
