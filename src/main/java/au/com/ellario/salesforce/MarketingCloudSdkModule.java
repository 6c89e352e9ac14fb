/*
 * Connects the Marketing Cloud push SDK to React Native. Native code calls the static
 * initMarketingCloudSdk with a Context and an optional promise; it configures the SDK so that
 * device registration waits for a contact key. It also sets how tapped notifications open and
 * which notification channel they use. JavaScript later calls setContactKey, which lets
 * registration go ahead, and openNotificationSettings, which opens the system notification screen
 * that fits the running Android version.
 */
package au.com.ellario.salesforce;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import au.com.ellario.MainActivity;
import au.com.ellario.R;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.salesforce.marketingcloud.MCLogListener;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;
import com.salesforce.marketingcloud.notifications.NotificationManager;

import java.util.Random;

public class MarketingCloudSdkModule extends ReactContextBaseJavaModule {

    private static final String TAG = "MarketingCloudSdkModule";
    /**
     * A compile-time constant; while false, verbose SDK logging and the sdk-state dumps below are
     * skipped.
     */
    private static final boolean DEBUG = false;

    /**
     * Supplies the package name, package manager and startActivity for openNotificationSettings.
     */
    private ReactApplicationContext reactContext;

    MarketingCloudSdkModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    void init(Promise promise) {
        // Only logs a warning; on Android the SDK is set up through the static
        // initMarketingCloudSdk instead.
        Log.w(TAG, "native module init does nothing on Android");
    }

    /**
     * Static so native startup code can call it with any Context; promise may be null.
     */
    public static void initMarketingCloudSdk(Context context, Promise promise) {
        // The log level and listener are set before init so that init's own messages are captured
        // too.
        if (DEBUG) {
            MarketingCloudSdk.setLogLevel(Log.VERBOSE);
            MarketingCloudSdk.setLogListener(new MCLogListener.AndroidLogListener());
        }

        MarketingCloudSdk.init(context,
                MarketingCloudConfig.builder()
                        .setApplicationId("YOUR_APPLICATION_ID")
                        .setAccessToken("YOUR_ACCESS_TOKEN")
                        .setMarketingCloudServerUrl("https://marketing-cloud.example/")
                        .setMid("YOUR_MID")
                        .setNotificationCustomizationOptions(NotificationCustomizationOptions.create(R.mipmap.ic_notification))
                        .setDelayRegistrationUntilContactKeyIsSet(true)
                        .setNotificationCustomizationOptions(NotificationCustomizationOptions.create(R.mipmap.ic_status_bar,
                                (notificationContext, notificationMessage) -> {
                                    // A random request code keeps each notification's
                                    // PendingIntent separate. Without it, two notifications with
                                    // the same URL would match one PendingIntent, and
                                    // FLAG_UPDATE_CURRENT would make them share it.
                                    int requestCode = new Random().nextInt();
                                    Intent intent;
                                    PendingIntent pendingIntent;
                                    String url = notificationMessage.url();
                                    Log.d(TAG, notificationMessage.toString());
                                    Log.d(TAG, "URL: " + url);

                                    // A null or empty url opens MainActivity. Any other url
                                    // becomes an ACTION_VIEW intent, handled by whichever app
                                    // resolves that URI.
                                    if (TextUtils.isEmpty(url)) {
                                        intent = new Intent(notificationContext, MainActivity.class);
                                        pendingIntent = PendingIntent.getActivity(notificationContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    } else {
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        pendingIntent = PendingIntent.getActivity(notificationContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    }

                                    return pendingIntent;
                                }, (notificationContext, notificationMessage) -> {
                                    // Every notification is posted on the SDK's default channel.
                                    return NotificationManager.createDefaultNotificationChannel(notificationContext);
                                }))
                        .build(context),
                status -> {
                    // The promise may be null when this is called from native code. It resolves
                    // with success false when initialization failed.
                    if (promise != null) {
                        WritableMap event = Arguments.createMap();
                        // success mirrors status.isUsable(), so a failed init still resolves
                        // rather than rejects.
                        event.putBoolean("success", status.isUsable());
                        promise.resolve(event);
                    }

                    Log.d(TAG, "init() complete status: " + status);

                    if (DEBUG) {
                        MarketingCloudSdk.requestSdk(sdk ->
                                Log.i(TAG, "init() sdk state: " + sdk.getSdkState().toString()));
                    }
                });
    }

    @ReactMethod
    void setContactKey(String contactKey) {
        // The edit runs inside the requestSdk callback, once the SDK instance is handed over.
        // Setting the key is what releases the registration held back by
        // setDelayRegistrationUntilContactKeyIsSet.
        MarketingCloudSdk.requestSdk(sdk -> {
            boolean result = sdk.getRegistrationManager().edit()
                    .setContactKey(contactKey)
                    .commit();
            // commit's boolean result is only logged; it is not returned to JavaScript.
            Log.d(TAG, "setContactKey() complete result: " + result);

            if (DEBUG) {
                Log.i(TAG, "setContactKey() sdk state: " + sdk.getSdkState().toString());
            }
        });
    }

    @ReactMethod
    public void openNotificationSettings() {
        String packageName = reactContext.getPackageName();
        try {
            Intent intent = new Intent();
            // API 26 and up use the documented action and extra. API 21–25 use the string action
            // with app_package and app_uid extras. API 19 falls back to the app details screen,
            // and older versions return without opening anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);

            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 5.0
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", reactContext.getApplicationInfo().uid);

            } else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ) { // 4.4
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + packageName));
            } else {
                return;
            }
            // Needed because the activity is started from an application context, not from an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Skips the launch when no activity handles the intent, instead of letting
            // startActivity throw.
            if (intent.resolveActivity(reactContext.getPackageManager()) != null) {
                reactContext.startActivity(intent);
            }

        } catch (Exception e) {
            // Failures are only logged; JavaScript gets no error back.
            Log.d(TAG, "openNotificationSettings error", e);
        }
    }

    @Override
    public String getName() {
        // The name JavaScript uses to look this module up.
        return "MarketingCloudSdkModule";
    }

}
