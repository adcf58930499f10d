/*
 * Measures how far a screen cutout reaches into the display and returns it to Unity as a
 * two-element int array. On API 29 (Q) and later it reads the display cutout from the decor view's
 * root insets: slot 0 is the top safe inset and slot 1 the bottom. On older versions, or when
 * anything in that path throws, it falls back to a check chosen from Build.MANUFACTURER, and each
 * vendor path fills only slot 0. Vendor checks use reflection, system properties or package
 * features, and on failure they log and yield false or zeros instead of throwing.
 */
package com.android.zhuansan.common.cutout;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

public class CutoutManager {
    public static String TAG = "CutoutManager";
    /**
     * Secure-settings key that the HuaWei path reads with a default of 0.
     */
    public static final String DISPLAY_NOTCH_STATUS = "display_notch_status";
    private static final int ROUNDED_IN_SCREEN_VIVO = 8;
    /**
     * Flag value passed to FtFeature.isFeatureSupport by hasNotchInScreen_Vivo.
     */
    private static final int NOTCH_IN_SCREEN_VIVO = 32;
    private static CutoutManager _instance;

    public static CutoutManager GetInstance() {
        if (_instance == null) {
            _instance = new CutoutManager();
        }
        return _instance;
    }

    public int[] GetScreenCutout() {
        // Stays {0, 0} if the decor view or its root insets are null; getRootWindowInsets returns
        // null while the view is not attached.
        int[] rect = new int[]{0, 0};
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final View decorView = UnityPlayer.currentActivity.getWindow().getDecorView();
                if (decorView != null) {
                    final WindowInsets windowInsets = decorView.getRootWindowInsets();
                    if (windowInsets != null) {
                        // getDisplayCutout returns null when the display has no cutout. The
                        // exception that the next line then raises is caught below and sends the
                        // call to the vendor fallback.
                        final DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                        rect[0] = displayCutout.getSafeInsetTop();
                        rect[1] = displayCutout.getSafeInsetBottom();
                    }
                }
            } else {
                rect = GetCutOutBelowVersionP();
            }
        } catch (Exception e) {
            rect = GetCutOutBelowVersionP();
        }
        Log.d(TAG, "GetScreenCutoutRect: " + rect);
        return rect;
    }

    private int[] GetCutOutBelowVersionP() {
        int[] cutOutHeight;
        // A manufacturer matching none of the four keys maps to NONE and takes the default branch,
        // which gives {0, 0}.
        AndroidPhoneType type = GetAndroidPhoneType(GetManufature());
        switch (type) {
            case HuaWei:
                cutOutHeight = huaWeiScreenAdaptation(UnityPlayer.currentActivity);
                break;
            case XiaoMi:
                cutOutHeight = xiaomiScreenAdaptation(UnityPlayer.currentActivity);
                break;
            case OPPO:
                cutOutHeight = oppoScreenAdaptation(UnityPlayer.currentActivity);
                break;
            case VIVO:
                cutOutHeight = vivoScreenAdaptation(UnityPlayer.currentActivity);
                break;
            default:
                cutOutHeight = hasNotchInScreen_GoogleP();
                break;
        }
        Log.i(TAG, "Adapation height:" + cutOutHeight);
        return cutOutHeight;
    }

    public static String GetManufature() {
        // The raw Build.MANUFACTURER string is logged and returned unchanged.
        String phoneType = Build.MANUFACTURER;
        Log.i(TAG, phoneType);
        return phoneType;
    }

    public enum AndroidPhoneType {
        NONE,
        HuaWei,
        XiaoMi,
        OPPO,
        VIVO;
    }

    private AndroidPhoneType GetAndroidPhoneType(String phoneType) {
        // Upper-cases the name and tests substrings in a fixed order, and the first match wins.
        // Input in any letter case matches, while a string such as "XYZ" stays NONE.
        AndroidPhoneType type = AndroidPhoneType.NONE;
        String phoneUpperModel = phoneType.toUpperCase();
        Log.i(TAG, "phoneUpperModel:" + phoneUpperModel);
        if (phoneUpperModel.contains("HUAWEI")) {
            type = AndroidPhoneType.HuaWei;
        } else if (phoneUpperModel.contains("XIAOMI")) {
            type = AndroidPhoneType.XiaoMi;

        } else if (phoneUpperModel.contains("OPPO")) {
            type = AndroidPhoneType.OPPO;
        } else if (phoneUpperModel.contains("VIVO")) {
            type = AndroidPhoneType.VIVO;
        }

        Log.i(TAG, "type:" + type);
        return type;
    }

    private static int[] huaWeiScreenAdaptation(Context curContext) {
        // Slot 0 takes element 1 of getNotchSize_huawei's array, the notch height per that
        // method's comment, and slot 1 stays 0.
        int[] res = {0, 0};
        Log.i(TAG, "huaWeiScreenAdaptation");
        if (hasNotchInScreen_huawei(curContext)) {
            Log.i(TAG, "hasNotchInScreen_huawei True");
            res[0] = getNotchSize_huawei(curContext)[1];
            Settings.Secure.getInt(curContext.getContentResolver(), DISPLAY_NOTCH_STATUS, 0);
        } else {
            Log.i(TAG, "hasNotchInScreen_huawei False");
        }
        return res;
    }

    /*
     * 通过反射方式获取HwNotchSizeUtil判断是否刘海屏
     */
    private static boolean hasNotchInScreen_huawei(Context context) {
        // Invokes the static hasNotchInScreen by reflection; the class object passed as receiver
        // is ignored for a static method. Only a result whose text upper-cases to "TRUE" counts.
        // Because the finally block returns, any throwable from the try is discarded, and ret
        // comes back as false unless it was already set.
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            Object obj = get.invoke(HwNotchSizeUtil);
            Log.e(TAG, "HwNotchSizeUtil000:" + obj.toString());
            if (obj != null) {
                ret = obj.toString().toUpperCase().equals("TRUE");
            }
            Log.e(TAG, "hasNotchInScreen_huawei000:" + ret);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "error hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "error hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "error hasNotchInScreen Exception" + ":" + e.getMessage());
        } finally {
            return ret;
        }
    }

    /*
     * 获取刘海尺寸：width、height； int[0]值为刘海宽度 int[1]值为刘海高度。
     */
    private static int[] getNotchSize_huawei(Context context) {
        // Returns whatever int[] the reflective getNotchSize call yields, and any failure leaves
        // {0, 0}. As above, the return in finally swallows every throwable.
        Log.e(TAG, "getNotchSize_huawei!!!");
        int[] ret = {0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Log.e(TAG, "HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            Log.e(TAG, "getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
            Log.e(TAG, "HwNotchSizeUtil: " + ret[0] + "," + ret[1]);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "error getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "error getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "error getNotchSize Exception" + ":" + e.getMessage());
        } finally {
            return ret;
        }
    }

    private static int[] xiaomiScreenAdaptation(Context curContext) {
        // Slot 0 gets the status bar height only when the notch property reports one.
        // getIdentifier returns 0 for a missing resource, which leaves the slot at 0.
        int[] result = new int[]{0, 0};
        if (hasNotchInScreen_Xiaomi(curContext)) {
            Resources res = curContext.getResources();
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result[0] = curContext.getResources().getDimensionPixelSize(resourceId);
                Log.e(TAG, "xiaomiScreenAdaptation:" + result);
            }
            Log.e(TAG, "00000:" + resourceId);
        } else {
            Log.e(TAG, "222222222");
        }
        return result;
    }

    private static boolean hasNotchInScreen_Xiaomi(Context context) {
        // Reads the system property ro.miui.notch through SystemProperties.getInt by reflection,
        // passing null as receiver because the method is static. Only the value 1 counts, and a
        // missing property returns the default 0, which means false.
        boolean ret = false;
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("getInt", String.class, int.class);
            int curResult = (int) get.invoke(null, "ro.miui.notch", 0);
            if (curResult == 1) {
                ret = true;
            }
            Log.e(TAG, "curResult:" + ret);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "error hasNotchInScreen_Xiaomi ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "error hasNotchInScreen_Xiaomi NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "error hasNotchInScreen_Xiaomi Exception" + ":" + e.getMessage());
        } finally {
            return ret;
        }
    }

    private static int[] oppoScreenAdaptation(Context curContext) {
        // If the package manager reports the named system feature, slot 0 is set to the fixed
        // value 80 with no density conversion; otherwise the method returns {0, 0}.
        int[] result = new int[]{0, 0};
        boolean ret = curContext.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        if (ret) {
            Log.i(TAG, "oppoScreenAdaptation true");
            result[0] = 80;
        } else {
            Log.i(TAG, "oppoScreenAdaptation false");
        }
        return result;
    }

    private static int[] vivoScreenAdaptation(Context curContext) {
        // Slot 0 takes the value from getStatusBarHeight when the FtFeature check passes.
        int[] result = new int[]{0, 0};
        if (hasNotchInScreen_Vivo(curContext)) {
            result[0] = getStatusBarHeight(curContext);
            Log.e(TAG, "vivoScreenAdaptation true");
        } else {
            Log.e(TAG, "vivoScreenAdaptation false");
        }
        return result;
    }

    /**
     * Passes NOTCH_IN_SCREEN_VIVO to isFeatureSupport. Only a result whose text is "true" in any
     * case counts, and any failure gives false.
     */
    private static boolean hasNotchInScreen_Vivo(Context context) {
        boolean ret = false;

        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            Object obj = get.invoke(FtFeature, NOTCH_IN_SCREEN_VIVO);
            Log.e(TAG, "000:" + obj.toString());
            if (obj != null) {
                String str = obj.toString();
                ret = str.toUpperCase().equals("TRUE");
            } else {
                Log.e(TAG, "obj is null!");
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "hasNotchInScreen Exception");
        } finally {
            return ret;
        }
    }

    //获取statusbar的高度
    public static int getStatusBarHeight(Context activity) {
        // Looks up the platform dimen "status_bar_height" by name. getIdentifier gives 0 when it
        // is absent, and the result then stays 0; otherwise the method returns the dimension in
        // pixels.
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int[] hasNotchInScreen_GoogleP() {
        // Default path for unmatched manufacturers: no check is made, and {0, 0} is returned.
        int[] result = new int[]{0, 0};
        return result;
    }
}
