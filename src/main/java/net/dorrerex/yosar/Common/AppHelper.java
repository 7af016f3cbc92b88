/*
 * Static helpers shared by the activities. They tint and flash list rows, pick a language path
 * segment from the device locale, and build order page addresses that carry the access token. They
 * also describe the device as a user-agent string and as JSON, and check login state, network and
 * extra displays. Preferences are only read here: the token comes from "accessToken" and login
 * state from "isLoggedIn". Each dialog helper builds an AlertDialog and shows it only while the
 * owning activity is not finishing; some of them cast their Context to Activity, so callers must
 * pass an Activity.
 */
package net.dorrerex.yosar.Common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.Locale;

import net.dorrerex.yosar.R;
import net.dorrerex.yosar.UI.Activities.LessonActivity;
import net.dorrerex.yosar.UI.Activities.LogInActivity;

import org.json.JSONObject;

public class AppHelper {

    /**
     * Applies a MULTIPLY colour filter to the view's existing background drawable, using the first
     * constant when highlight is true and the second otherwise. Each call replaces the earlier
     * filter, so passing false undoes a previous highlight.
     */
    public static void tintView(View view, boolean highlight) {

        Drawable mDrawable = view.getBackground();

        mDrawable.setColorFilter(highlight ? 0xffffed00 : 0xffffffff, PorterDuff.Mode.MULTIPLY);

        view.setBackground(mDrawable);
        // Requests a redraw so the new filter shows on the next frame.
        view.invalidate();
    }

    /**
     * Briefly recolours the row at an adapter position: transparent white now, then white 1500 ms
     * later. If that position has no bound view holder, for example because it is off screen,
     * nothing happens. Any exception is printed and swallowed.
     */
    public static void flashRecyclerItem(Context context, RecyclerView recyclerView, int position) {

        try {
            if ((recyclerView) != null && (recyclerView.findViewHolderForAdapterPosition(position) != null)) {

                (recyclerView.findViewHolderForAdapterPosition(position)).itemView.setBackgroundColor(context.getResources().getColor(R.color.transparent_white_color));

                final RecyclerView lastRecyclerView = recyclerView;
                (recyclerView.findViewHolderForAdapterPosition(position)).itemView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // the item may have been recycled or scrolled away in the meantime
                        if (lastRecyclerView.findViewHolderForAdapterPosition(position) != null) {
                            // Looks the holder up again instead of reusing the earlier one, so the
                            // reset lands on whichever view shows that position now.
                            lastRecyclerView.findViewHolderForAdapterPosition(position).itemView.setBackgroundColor(context.getResources().getColor(R.color.white_color));
                        }
                    }
                }, 1500);


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Return the device language supported on our server
     *
     * @return a string which is the device language : ar (Arabic)
     * tr (Turkish)
     * en (English)
     */
    public static String getLanguageCode() {

        // Matches by substring on the default locale's language. "en" and "tr" map to themselves
        // and every other language falls back to "ar"; for example, a device set to German gets
        // "ar".
        String currentLanguage = Locale.getDefault().getLanguage();
        if (currentLanguage.contains("en"))
            return "en";
        else if (currentLanguage.contains("tr"))
            return "tr";
        else
            return "ar";
    }

    /**
     * Uses a different fallback from getLanguageCode: ar and tr are matched and everything else
     * gets en. It then appends the order id and the stored token, or nothing after "token=" when
     * no token is stored. For example, Turkish, id 42 and token abc give
     * .../tr/Checkout/Order/Details/42?token=abc.
     */
    public static String buildOrderDetailsUrl(SharedPreferences preferences, String orderID) {
        String currentLanguage;
        String url = null;

        currentLanguage = Locale.getDefault().getLanguage();
        if (currentLanguage.contains("ar"))
            url = "https://portal.school.example/ar/Checkout/Order/Details/";
        else if (currentLanguage.contains("tr"))
            url = "https://portal.school.example/tr/Checkout/Order/Details/";
        else
            url = "https://portal.school.example/en/Checkout/Order/Details/";

        url += orderID + "?token=" + (preferences.getString("accessToken", ""));
        return url;
    }

    /**
     * Same language choice as buildOrderDetailsUrl, with the token appended directly and no order
     * id.
     */
    public static String buildOrderUrl(SharedPreferences preferences) {
        String currentLanguage;
        String url = null;

        currentLanguage = Locale.getDefault().getLanguage();
        if (currentLanguage.contains("ar"))
            url = "https://portal.school.example/ar/Checkout/Order?token=";
        else if (currentLanguage.contains("tr"))
            url = "https://portal.school.example/tr/Checkout/Order?token=";
        else
            url = "https://portal.school.example/en/Checkout/Order?token=";

        url += (preferences.getString("accessToken", ""));
        return url;
    }

    // "Android/<release> (<model>); EDUAPP/<versionName>;"
    public static String getUserAgent(Context context) {
        // Stays the bare "Android" if the package lookup throws, so the result is never null.
        String userAgent = "Android";
        try {
            userAgent = "Android/" + Build.VERSION.RELEASE + " (" + Build.MODEL + "); EDUAPP/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + ";";
        } catch (Exception e) {
        }
        return userAgent;
    }

    // "{"DeviceID":"device.DeviceID","OS":"Android","DeviceModel":"device.DeviceModel"}";
    public static String getDeviceInfoJson(Context context) {
        // Sent as "NON" when the ANDROID_ID lookup throws.
        String deviceID = "NON";
        try {
            deviceID = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        String deviceJson = "{}";
        try {
            deviceJson = "{\"DeviceID\":\"" + deviceID + "\",\"OS\":\"Android\",\"DeviceModel\":\"" + Build.MODEL + "\"}";
        } catch (Exception e) {
        }
        return deviceJson;
    }


    /**
     * I/O failures show the caller-supplied text, while any other throwable shows its own
     * localized message.
     */
    public static void showError(Context context, Throwable t, String titleText) {
        if (t instanceof IOException) {
            showErrorDialog(context, titleText);
        } else {
            showErrorDialog(context, t.getLocalizedMessage());
        }
    }

    /**
     * Returns true, after a long toast, when the display manager reports more than one display,
     * such as when the screen is mirrored.
     */
    public static boolean blockIfMirroring(Context context) {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        if (dm.getDisplays().length > 1) {
            Toast.makeText(context, context.getString(R.string.screenMirroringNotAllowed_text), Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * True only when an active network exists and reports a connection; a network that is still
     * connecting counts as unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isSecureScreenEnabled() {
        return true;
    }

    /**
     * Returns the first entry of the "errors" array, so {"errors":["Bad code","x"]} gives "Bad
     * code". Invalid JSON, a missing key or an empty array throws JSONException.
     */
    public static String parseFirstError(String respnseBody) throws Exception {
        return new JSONObject(respnseBody).getJSONArray("errors").getString(0);
    }

    /**
     * Shows a message with one OK button that only dismisses. The cast below requires the context
     * to be an Activity.
     */
    public static void showErrorDialog(Context context, String titleText) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(titleText);
        alertDialogBuilder.setPositiveButton(context.getString(R.string.ok_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

        Dialog dialog = alertDialogBuilder.create();
        // Skipped while the activity is finishing, because its window is going away.
        if (((Activity) context).isFinishing() == false)
            dialog.show();
    }

    /**
     * Like showErrorDialog, but OK also finishes the activity, so dismissing the message closes
     * the screen.
     */
    public static void showErrorDialogAndFinish(final Activity activity, String titleText) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(titleText);
        alertDialogBuilder.setPositiveButton(activity.getString(R.string.ok_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        if (dialog != null) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    }
                });

        Dialog dialog = alertDialogBuilder.create();
        if (activity.isFinishing() == false)
            dialog.show();
    }

    /**
     * Offers a dismiss-only "not now" button and an upgrade button that opens upgradeURL with
     * ACTION_VIEW in whatever app handles it.
     */
    public static void showUpgradeDialog(final Context context, final String message, String actionText, final String upgradeURL) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(actionText);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setNegativeButton(context.getString(R.string.notNow_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
        alertDialogBuilder.setPositiveButton(context.getString(R.string.upgrade_now_dialog_button_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        if (dialog != null) {
                            dialog.dismiss();
                            // Sets LessonActivity's static refreshUserInfo flag only when the
                            // dialog was opened from that activity.
                            if (context instanceof LessonActivity)
                                LessonActivity.refreshUserInfo = true;
                            Intent alertDialogIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeURL));
                            context.startActivity(alertDialogIntent);
                        }
                    }
                });

        Dialog dialog = alertDialogBuilder.create();
        if (((Activity) context).isFinishing() == false)
            dialog.show();
    }

    /**
     * The log-in button opens LogInActivity and finishes this activity; "not now" only closes the
     * dialog.
     */
    public static void showLoginDialog(final Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setMessage(R.string.notLoggedIn_text);
        alertDialogBuilder.setPositiveButton(R.string.log_in_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        if (dialog != null) {
                            activity.startActivity(new Intent(activity, LogInActivity.class));
                            activity.finish();
                        }
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.notNow_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

        Dialog dialog = alertDialogBuilder.create();
        if (activity.isFinishing() == false)
            dialog.show();
    }

    /**
     * False when the flag was never stored.
     */
    public static boolean isLoggedIn(SharedPreferences preferences) {
        return preferences.getBoolean("isLoggedIn", false);
    }
}
