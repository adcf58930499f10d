/*
 * Collects device and app details into one pipe-separated string and hands it to
 * CommonManager.OnGetDeviceInfoFinished. GetDeviceInfo starts a background thread that asks Google
 * Play services for the advertising ID. SendToUnity then builds the fields on that same thread,
 * using an empty ID if the lookup throws one of the three caught exceptions. The device identifier
 * is cached in the uuid field after its first lookup through GetWifiMac, which prefers the p2p0
 * interface's hardware address and otherwise returns the Android ID. Network type, locale codes
 * and the package version come from the current Unity activity and the launcher activity.
 */
package com.android.zhuansan.common.features;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.zhuansan.common.CommonManager;
import com.android.zhuansan.common.utils.NativeUtility;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DeviceInfoLoader {
    public static String TAG = "DeviceInfoLoader";

    private static DeviceInfoLoader _instance;

    /**
     * Lazily creates the shared instance on the first call and returns that same instance on every
     * later call.
     */
    public static DeviceInfoLoader GetInstance() {
        if (null == _instance) {
            _instance = new DeviceInfoLoader();
        }
        return _instance;
    }

    /**
     * Cached device identifier, filled by GetWifiMac the first time SendToUnity finds it null;
     * later reports reuse it without looking again.
     */
    public String uuid = null;

    // Notch status key
    public static final String DISPLAY_NOTCH_STATUS = "display_notch_status";

    /**
     * Returns at once; the report arrives later through SendToUnity on a worker thread.
     */
    public void GetDeviceInfo() {
        getGAID();
    }

    /**
     * Appends the fields in a fixed order, each followed by '|': OS release, model, brand,
     * identifier, operator name, network status, ISO3 country, ISO3 language, advertising ID,
     * version name, version code. A trailing '|' remains after the last field. Example:
     * "13|<model>|<brand>|<id>|<operator>|WIFI|USA|eng|<gaid>|1.2.0|42|".
     */
    private void SendToUnity(String guid) {

        StringBuilder params = new StringBuilder();
        if (uuid == null) {
            uuid = GetWifiMac();
        }

        params.append(Build.VERSION.RELEASE);
        params.append("|");
        params.append(Build.MODEL);
        params.append("|");
        params.append(Build.BRAND);
        params.append("|");

        // An empty identifier still gets its own empty slot, so the positions of the later fields
        // stay fixed.
        if (uuid != null && !uuid.equals("")) {
            params.append(uuid);
        } else {
            params.append("");
        }
        params.append("|");

        TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);

        params.append(telephonyManager.getNetworkOperatorName());
        params.append("|");

        params.append(GetNetStatusName());
        params.append("|");
        params.append(getCountryCode(UnityPlayer.currentActivity));
        params.append("|");

        params.append(getLanguageCode());
        params.append("|");

        params.append(guid);
        params.append("|");
        // If the package lookup fails, the version name is left empty and the code becomes 0,
        // keeping the same field count.
        try {
            PackageInfo pInfo = NativeUtility.GetLauncherActivity().getPackageManager().getPackageInfo(NativeUtility.GetLauncherActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            params.append(version);
            params.append("|");
            params.append(versionCode);
            params.append("|");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            params.append("");
            params.append("|");
            params.append("0");
            params.append("|");
        }

        Log.v(TAG, "DeviceInfo =" + params.toString());
        CommonManager.GetInstance().OnGetDeviceInfoFinished(params.toString());
    }

    /**
     * Only an interface named p2p0 (case-insensitive) is considered. The first one with a hardware
     * address is returned as uppercase hex pairs joined by colons, e.g. bytes 0x02, 0x1A become
     * "02:1A".
     */
    public String GetWifiMac() {
        System.out.println("GetWifiMac");
        String wifimac = "";
        try {
            List<NetworkInterface> interfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaceList) {
                String interfaceName = networkInterface.getName();
                if (!interfaceName.equalsIgnoreCase("p2p0")) {
                    continue;
                }
                byte[] addr = networkInterface.getHardwareAddress();
                if (addr != null) {
                    StringBuilder buf = new StringBuilder();
                    for (int i = 0; i < addr.length; i++) {
                        // Each byte is written with a trailing colon, and the last colon is
                        // removed below. %02X prints a negative byte as its unsigned value, so
                        // each byte always yields two hex digits.
                        buf.append(String.format("%02X:", addr[i]));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    return buf.toString();
                }
            }
        } catch (Exception ex) {
            // Any failure while listing interfaces falls through to the Android ID path below.
            System.out.println("GetWifiMac  Exception: " + ex.getMessage());
        }
        System.out.println("GetWifiMac 2 = " + wifimac);

        // Fall back to the Android ID
        String m_szAndroidID = Settings.Secure.getString(NativeUtility.GetApplicationContex().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android ID is cut to at most 30 characters; shorter values are returned unchanged.
        if (m_szAndroidID.length() > 30) {
            m_szAndroidID = m_szAndroidID.substring(0, 30);
        }
        System.out.println("GetWifiMac 3 = " + m_szAndroidID);
        return m_szAndroidID;

    }

    /**
     * Returns "WIFI" for a Wi-Fi connection. For other connections it maps the subtype to "4G" for
     * LTE, or to "2G(n)" or "3G(n)" with the numeric subtype; for example, UMTS gives "3G(3)". If
     * no active, connected network exists, it returns "NO NETWORK".
     */
    public String GetNetStatusName() {

        ConnectivityManager connectivityManager = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            String subTypeName = networkInfo.getSubtypeName();
            int subType = networkInfo.getSubtype();

            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                // 2G network
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G(" + subType + ")";
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "3G(" + subType + ")";
            }

            // Reached only for subtypes not listed above. The name match ignores case, e.g.
            // "wcdma" yields "3G(wcdma)"; any other name is returned raw.
            if (subTypeName.equalsIgnoreCase("TD-SCDMA") || subTypeName.equalsIgnoreCase("WCDMA") || subTypeName.equalsIgnoreCase("CDMA2000")) {
                return "3G(" + subTypeName + ")";
            }
            return subTypeName;
        }
        return "NO NETWORK";
    }

    /**
     * Both locale codes come from the default locale as three-letter ISO codes, such as "USA" and
     * "eng".
     */
    public String getCountryCode(Context context) {
        return Locale.getDefault().getISO3Country();
    }

    public String getLanguageCode() {
        return Locale.getDefault().getISO3Language();

    }

    /**
     * Uses its own thread because the advertising ID lookup blocks and must not run on the main
     * thread. Each of the three caught failures still calls SendToUnity with an empty ID, so a
     * report is sent. Any other exception ends the thread without a report.
     */
    public void getGAID() {
        new Thread() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(NativeUtility.GetApplicationContex());

                    SendToUnity(adInfo.getId());
                } catch (IOException e) {
                    e.printStackTrace();
                    SendToUnity("");

                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available.
                    e.printStackTrace();
                    SendToUnity("");

                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                    SendToUnity("");
                }
            }
        }.start();
    }
}
