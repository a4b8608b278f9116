/*
 * Gathers device identity, build details and SIM operator details once per process into a lazily
 * created singleton. getInstance assigns the instance before collectDeviceInfo runs, and every
 * reader writes into that shared instance. On API 22 and above, values for slots 0 and 1 are read
 * through reflection on TelephonyManager and SubscriptionManager; below that, the single-SIM
 * TelephonyManager getters are used. Operator values that are still empty afterwards are filled
 * from gsm system properties. Device IDs and IMSIs are read only when READ_PHONE_STATE is granted.
 */
package com.mivivia.ssp.ads.core.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * This class is responsible for collecting the required device details which are
 * needed to make the ad requests.
 */
public final class DeviceInfo {

    /**
     * The single shared instance. It stays null until the first getInstance call, and no shown
     * code replaces it afterwards.
     */
    private static DeviceInfo instance;
    public String imsi1;
    public String imsi2;
    public String brand;
    public String model;
    public String buildDisplay;
    public String userAgent;

    // from Android ID
    public String androidId;

    // from android.os.Build.VERSION
    public String osVersion;

    // from telephony manager
    public String operatorName1;
    public String deviceId;
    public String deviceId2;
    public String networkOperator1;
    public String networkOperator2;
    public String simOperator1;
    public String simOperator2;
    /**
     * These flags are set only on API 22 and above, by readSubscriptionInfo. At most one of the
     * pair is true, and parseOperatorNumeric uses them to choose selectedOperator.
     */
    private boolean dataOnSim1;
    private boolean dataOnSim2;
    public String operatorName2;

    private DeviceInfo() {
    }

    /**
     * This method collects the device details.
     */
    public static DeviceInfo getInstance(Context context) {
        // The instance is assigned before collection because collectDeviceInfo and its helpers
        // write through the static field and return early when it is null. Later calls ignore
        // their context and return the cached values.
        if (instance == null) {
            instance = new DeviceInfo();
            collectDeviceInfo(context);
        }
        return instance;
    }

    /**
     * Returns the first declared getSubscriberId that takes one parameter, or null.
     * getDeclaredMethods returns methods in no fixed order, so the same holds for the other
     * finders when several one-parameter overloads exist.
     */
    private static Method findGetSubscriberId(Class<?> clazz) {
        Method method = null;
        Method[] declaredMethods = clazz.getDeclaredMethods();
        for (Method m : declaredMethods) {
            if (m.getName().equals("getSubscriberId") && m.getParameterTypes().length == 1) {
                method = m;
                break;
            }
        }
        return method;
    }

    private static Method findGetSimOperatorName(Class<?> clazz) {
        Method method = null;
        Method[] declaredMethods = clazz.getDeclaredMethods();
        for (Method m : declaredMethods) {
            // The version test is repeated for each method but gives the same result every time:
            // on API 22 the one-argument getSimOperatorName is looked up, and on any other level
            // getSimOperatorNameForPhone.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (m.getName().equals("getSimOperatorName") && m.getParameterTypes().length == 1) {
                    method = m;
                    break;
                }
            } else {
                if (m.getName().equals("getSimOperatorNameForPhone") && m.getParameterTypes().length == 1) {
                    method = m;
                    break;
                }
            }
        }
        return method;
    }

    private static Method findGetSimOperator(Class<?> clazz) {
        Method method = null;
        Method[] declaredMethods = clazz.getDeclaredMethods();
        for (Method m : declaredMethods) {
            if (m.getName().equals("getSimOperator") && m.getParameterTypes().length == 1) {
                method = m;
                break;
            }
        }
        return method;
    }

    /**
     * The caller searches the SubscriptionManager class with this finder, to map a subscription id
     * to the phone id that getSimOperatorNameForPhone expects.
     */
    private static Method findGetPhoneId(Class<?> clazz) {
        Method method = null;
        Method[] declaredMethods = clazz.getDeclaredMethods();
        for (Method m : declaredMethods) {
            if (m.getName().equals("getPhoneId") && m.getParameterTypes().length == 1) {
                method = m;
                break;
            }
        }
        return method;
    }

    /**
     * This method uses the enhanced APIs for reading the operator details from the
     * SIM cards in Dual SIM devices.
     * Any failure is ignored.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static void readSubscriptionInfo(Context context, int targetSlotId) {
        // Any failure, such as a missing method or a refused permission, ends the reading for this
        // slot. Fields already written keep their values, so a slot can be left partly filled.
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Class.forName on the runtime class name gives the concrete class, whose declared
            // methods include non-public ones that setAccessible then opens.
            Class<?> classTelephony = Class.forName(manager.getClass().getName());

            SubscriptionManager subsManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            Class<?> classSubscription = Class.forName(subsManager.getClass().getName());

            for (Method methodGetSubId : classSubscription.getDeclaredMethods()) {
                if (methodGetSubId.getName().equals("getSubId") && methodGetSubId.getParameterTypes().length == 1) {
                    methodGetSubId.setAccessible(true);
                    // getSubId maps the slot index to an array of subscription ids, and each id is
                    // processed in turn, so the values of the last id remain. A null array throws
                    // into the catch and the slot is skipped.
                    int[] subIds = (int[]) methodGetSubId.invoke(subsManager, targetSlotId);
                    for (int subId : subIds) {
                        {
                            Method methodGetSimOpr = findGetSimOperator(classTelephony);
                            if (methodGetSimOpr != null) {
                                methodGetSimOpr.setAccessible(true);
                                if (targetSlotId == 0) {
                                    instance.simOperator1 = (String) methodGetSimOpr.invoke(manager, subId);
                                } else {
                                    instance.simOperator2 = (String) methodGetSimOpr.invoke(manager, subId);
                                }

                                // find out on which sim (slot) data is on
                                if (isDataEnabled(subId, classTelephony, manager)) {
                                    if (targetSlotId == 0) {
                                        instance.dataOnSim1 = true;
                                        instance.dataOnSim2 = false;
                                    } else if (targetSlotId == 1) {
                                        instance.dataOnSim2 = true;
                                        instance.dataOnSim1 = false;
                                    }
                                }

                            }

                            Method methodGetSimOprName = findGetSimOperatorName(classTelephony);
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                                // for API 22 (Android 5.1) subscription ID is used
                                // in reading the values of operator name
                                if (methodGetSimOprName != null) {
                                    methodGetSimOprName.setAccessible(true);
                                    if (targetSlotId == 0) {
                                        instance.operatorName1 = (String) methodGetSimOprName.invoke(manager, subId);
                                    } else {
                                        instance.operatorName2 = (String) methodGetSimOprName.invoke(manager, subId);
                                    }
                                }
                            } else {
                                // for API > 22, phone id is used to read operator name
                                Method methodGetPhoneId = findGetPhoneId(classSubscription);
                                if (methodGetPhoneId != null) {
                                    int phoneId;
                                    methodGetPhoneId.setAccessible(true);
                                    // The reflective call returns a boxed Integer that the cast
                                    // unboxes; a null result would throw and end this slot's
                                    // reading in the catch.
                                    phoneId = (int) methodGetPhoneId.invoke(subsManager, subId);

                                    if (methodGetSimOprName != null) {
                                        methodGetSimOprName.setAccessible(true);
                                        if (targetSlotId == 0) {
                                            instance.operatorName1 = (String) methodGetSimOprName.invoke(manager, phoneId);
                                        } else {
                                            instance.operatorName2 = (String) methodGetSimOprName.invoke(manager, phoneId);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     *
     * @param targetSlotId : 0 for SIM1, 1 for SIM2
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static void readImsi(Context context, int targetSlotId) {
        // Uses the same slot-to-subscription lookup as readSubscriptionInfo. Each subscription id
        // overwrites the IMSI, so the last id in the array wins, and any failure leaves the IMSI
        // unchanged.
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> classTelephony = Class.forName(manager.getClass().getName());

            SubscriptionManager subsManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            Class<?> classSubscription = Class.forName(subsManager.getClass().getName());

            for (Method methodGetSubId : classSubscription.getDeclaredMethods()) {
                if (methodGetSubId.getName().equals("getSubId") && methodGetSubId.getParameterTypes().length == 1) {
                    methodGetSubId.setAccessible(true);
                    int[] subIds = (int[]) methodGetSubId.invoke(subsManager, targetSlotId);
                    for (int index = 0; index < subIds.length; index++) {
                        // The lookup is repeated for each subscription id, but it searches the
                        // same class and returns the same method each time.
                        Method methodGetSubscriberId = findGetSubscriberId(classTelephony);
                        if (methodGetSubscriberId != null) {
                            methodGetSubscriberId.setAccessible(true);
                            if (targetSlotId == 0) {
                                instance.imsi1 = (String) methodGetSubscriberId.invoke(manager, subIds[index]);
                            } else {
                                instance.imsi2 = (String) methodGetSubscriberId.invoke(manager, subIds[index]);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Invokes the first declared getDataEnabled or isDataEnabled that takes one parameter, passing
     * the subscription id. A same-named method with another parameter count is passed over, and no
     * match or any failure returns false.
     */
    private static boolean isDataEnabled(int subId, Class<?> classTelephony, TelephonyManager manager) {
        boolean enabled = false;
        try {
            Method methodGetDataEnabled = null;
            Method[] declaredMethods = classTelephony.getDeclaredMethods();
            for (Method m : declaredMethods) {
                if (m.getName().equals("getDataEnabled")) {
                    methodGetDataEnabled = m;
                    if (methodGetDataEnabled.getParameterTypes().length == 1) {
                        methodGetDataEnabled.setAccessible(true);
                        enabled = (boolean) methodGetDataEnabled.invoke(manager, subId);
                        break;
                    }
                }

                if (m.getName().equals("isDataEnabled")) {
                    methodGetDataEnabled = m;
                    if (methodGetDataEnabled.getParameterTypes().length == 1) {
                        methodGetDataEnabled.setAccessible(true);
                        enabled = (boolean) methodGetDataEnabled.invoke(manager, subId);
                        break;
                    }
                }
            }

        } catch (Exception ex) {
        }
        return enabled;
    }

    /**
     * This method reads the operator names from the system properties
     * as a fallback when they could not be read otherwise.
     */
    private static void parseOperatorAlpha(Context context) {
        // gsm.sim.operator.alpha holds one comma-separated name per SIM

        String oprNames = DeviceUtils.getSystemProperty(context, "gsm.sim.operator.alpha");
        if (TextUtils.isEmpty(oprNames)) {
            return;
        }
        String oprFiller = ",";
        // Splitting "A,B" gives operatorName1 "A" and operatorName2 "B". Trailing empty entries
        // are dropped by split, so "A," sets only operatorName1.
        String[] oprArray = oprNames.split(oprFiller);
        if (oprArray.length > 0) {
            instance.operatorName1 = oprArray[0];
        }
        if (oprArray.length > 1) {
            instance.operatorName2 = oprArray[1];
        }
    }

    /**
     * This method reads the network operators from the system properties
     * as a fallback and selects the operator of the SIM that carries data.
     */
    private static void parseOperatorNumeric(Context context) {
        // gsm.operator.numeric holds one comma-separated value per SIM
        String oprNumerics = DeviceUtils.getSystemProperty(context, "gsm.operator.numeric");
        if (TextUtils.isEmpty(oprNumerics)) {
            return;
        }
        String oprNumericFiller = ",";
        // The same split rule as for the alpha property applies: "X,Y" fills networkOperator1 with
        // "X" and networkOperator2 with "Y".
        String[] oprNumericArray = oprNumerics.split(oprNumericFiller);
        if (oprNumericArray.length > 0) {
            instance.networkOperator1 = oprNumericArray[0];
        }
        if (oprNumericArray.length > 1) {
            instance.networkOperator2 = oprNumericArray[1];
        }

        // In both branches the chosen value equals the data SIM's network operator, because a
        // matching SIM operator is the same string. If SIM 1 carries data but simOperator1 is
        // null, nothing is selected, since dataOnSim2 is then false.
        if (instance.dataOnSim1 && instance.simOperator1 != null) {
            // prefer the SIM operator when it matches the network operator
            if (instance.simOperator1.equals(instance.networkOperator1)) {
                instance.selectedOperator = instance.simOperator1;
            } else {
                instance.selectedOperator = instance.networkOperator1;
            }
        } else if (instance.dataOnSim2) {
            if (!TextUtils.equals(instance.simOperator2, instance.networkOperator2)){
                instance.selectedOperator = instance.networkOperator2;
            } else {
                instance.selectedOperator = instance.simOperator2;
            }
        }
    }

    /**
     * Assigned only in parseOperatorNumeric. It stays null when that fallback does not run or no
     * data flag is set, which is always the case below API 22.
     */
    public String selectedOperator;

    /**
     * This method collects the device details like ANDROID ID, Device ID and IMSI.
     * It also collects the device vendor name, model and build details.
     */
    private static void collectDeviceInfo(Context context) {
        // Guards against a call made before getInstance has assigned the instance.
        if (instance == null) {
            return;
        }
        instance.brand = Build.BRAND;
        instance.model = Build.MODEL;
        instance.buildDisplay = Build.DISPLAY;

        instance.userAgent = DeviceUtils.getUserAgent(context);
        instance.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        instance.osVersion = Build.VERSION.RELEASE;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // for dual sim devices on API 22 and above try to read the operator ID and name from the SIMs
            readSubscriptionInfo(context, 0);
            readSubscriptionInfo(context, 1);
        } else {
            instance.simOperator1 = telephonyManager.getSimOperator();
            instance.networkOperator1 = telephonyManager.getNetworkOperator();
            instance.operatorName1 = telephonyManager.getNetworkOperatorName();
        }

        // if the operator values could not be read by the earlier statements
        // read them from the system properties
        if (TextUtils.isEmpty(instance.networkOperator1) && TextUtils.isEmpty(instance.networkOperator2)) {
            parseOperatorNumeric(context);
        }
        // The alpha fallback runs only when neither slot produced an operator name.
        if (TextUtils.isEmpty(instance.operatorName1) && TextUtils.isEmpty(instance.operatorName2)) {
            parseOperatorAlpha(context);
        }

        // device IDs and IMSI need the READ_PHONE_STATE permission
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            instance.deviceId = telephonyManager.getDeviceId();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // getPhoneCount needs API 23, and a second ID is requested only when exactly two
                // phones are reported, so single-SIM devices leave deviceId2 null.
                if (telephonyManager.getPhoneCount() == 2) {
                    instance.deviceId2 = telephonyManager.getDeviceId(1);//now trying to get the second device id
                }
            }

            // On API 22 and above the IMSIs are read per slot through reflection; below that, only
            // imsi1 is filled from the default subscription.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                readImsi(context, 0);
                readImsi(context, 1);
            } else {
                instance.imsi1 = telephonyManager.getSubscriberId();
            }
        }
    }
}
