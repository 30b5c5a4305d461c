/*
 * Gathers static UI and formatting helpers: building and escaping SQL LIKE filters, deriving mime
 * types and MediaStore media categories from file names, API-level checks, mapping the display
 * state to a screen orientation, localized fallbacks for artist and album names, a
 * locale-dependent help URL, transfer titles from string resources, main-thread dispatch, D-pad
 * key checks, action-bar margin tweaks, app icons and dialog styling. The helpers do not depend on
 * one another, except that likeClause and escapeLikePattern work as a pair. The title helpers read
 * string resources through the ASPApplication found in ServiceRegistry.
 */
package com.bridatix.asp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.samsung.android.sdk.samsunglink.R;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("WeakerAccess")
public final class UiUtils
{
    /**
     * 1024 squared is 1048576 bytes and bytesPerGb is 1024 cubed, 1073741824; both are exact
     * because these powers of two fit a double exactly.
     */
    public static final long bytesPerMb = (long) Math.pow(1024L, 2L);
    public static final long bytesPerGb = (long) Math.pow(1024L, 3L);

    /**
     * Returns a parameterized statement for "LIKE" clauses.  Returns null if the column or key is empty.
     */
    public static String likeClause(String columnName, String dummy)
    {
        // The second argument is only checked for emptiness. The returned clause has one
        // placeholder, into which the caller binds search text escaped by escapeLikePattern, since
        // the clause declares backslash as its escape character. For column title the result is
        // title LIKE '%' || ? || '%' ESCAPE '\'.
        if (StringUtils.isEmpty(columnName) || StringUtils.isEmpty(dummy))
        {
            return null;
        }

        return columnName + " LIKE '%' || ? || '%' ESCAPE '\\'";
    }

    /**
     * Escape everything else that has a special meaning
     * @param str a string that is going to go into a LIKE expression
     * @return a properly-escaped string, or null if there is nothing to escape into
     */
    public static String escapeLikePattern(final String str)
    {
        // Each %, _ and backslash is prefixed with a backslash so that it matches literally; for
        // example 50%_off becomes 50\%\_off. Null or empty input gives null rather than an empty
        // string.
        final StringBuilder result = new StringBuilder();

        if (StringUtils.isNotEmpty(str))
        {
            for (int i = 0; i < str.length(); i++)
            {
                final char ch = str.charAt(i);

                if ((ch == '%') || (ch == '_') || (ch == '\\'))
                {
                    result.append('\\');
                }

                result.append(ch);
            }
        }

        return result.length() > 0 ? result.toString() : null;
    }
    
    /**
     * Returns the mime type of a file based on the filename extension.
     * 
     * @param file File to get mime type of.
     * @return mime type of file.
     */
    public static String mimeTypeForFile(File file) {
    	// A null file gives null; otherwise only the name is examined, never the contents.
    	return file == null ? null : mimeTypeForFileName(file.getName());
    }
    
    public static String mimeTypeForFileName(String filename) {
        // Any name containing ".rm" anywhere, which also covers ".rmvb", returns null without
        // consulting FileTypeHelper; for example clip.rm and a.rmvb both give null, as does a null
        // name.
        if ((filename != null) && !filename.contains(".rmvb") && !filename.contains(".rm")) {
            String type = FileTypeHelper.getMimeTypeForFile(filename, null);
            return type;
        } else {
            return null;
        }
    }

    /**
     * Returns a {@link MediaStore.Files.FileColumns}.MEDIA_TYPE_* integer constant based on a mime type.
     */
    public static int mediaCategory(final String mimeType)
    {
        // Only the prefix decides: image/png gives IMAGE, audio/mpeg gives AUDIO, video/mp4 gives
        // VIDEO, and any other type, null included, gives NONE.
        if (mimeType == null)
        {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }

        if (mimeType.startsWith("image/"))
        {
            // Icon images such as image/x-icon are counted as NONE even though they carry the
            // image prefix.
            if (mimeType.contains("x-icon"))
            {
                return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
            }

            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }

        return (mimeType.startsWith("audio/"))
               ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
               : (mimeType.startsWith("video/")) ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }



    /**
     * Delegates to the platform's short file-size format, which follows the context's locale.
     */
    public static String formatFileSize(Context context, long sizeInBytes) {
        return Formatter.formatShortFileSize(context, sizeInBytes);
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
    
    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Combines the configuration orientation with the display rotation to name the orientation the
     * activity is shown in. Portrait with rotation 0 or 270 gives PORTRAIT, otherwise
     * REVERSE_PORTRAIT; landscape with 0 or 90 gives LANDSCAPE, otherwise REVERSE_LANDSCAPE. Any
     * other configuration orientation leaves UNSPECIFIED.
     */
    public static int getActivityOrientation(Activity activity) {
        int activityOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        int screenRotation = defaultDisplay.getRotation();
        final Resources resources = activity.getResources();
        int configurationOrientation = resources.getConfiguration().orientation;
        switch (configurationOrientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                switch (screenRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_270:
                        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_180:
                    default:
                        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                }
            }
            break;

            case Configuration.ORIENTATION_LANDSCAPE: {
                switch (screenRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_90:
                        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_180:
                    case Surface.ROTATION_270:
                    default:
                        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                }
            }
            break;

            default:
                break;
        }

        return activityOrientation;
    }


    /**
     * An empty name or MediaStore's unknown marker is replaced by the localized unknown-artist
     * string; getDisplayAlbum does the same with the unknown-album string.
     */
    public static String getDisplayArtist(final Context context, final String artistName)
    {
        return (StringUtils.isEmpty(artistName) || MediaStore.UNKNOWN_STRING.equals(artistName)) ? context.getResources()
                                                                                                                     .getString(R.string.unknown_artist)
                                                                                                : artistName;
    }

    public static String getDisplayAlbum(final Context context, final String albumName) {
        return (StringUtils.isEmpty(albumName) || MediaStore.UNKNOWN_STRING.equals(albumName)) ? context.getResources()
                                                                                                                     .getString(R.string.unknown_album) : albumName;
    }

    private static final ComponentName sbrowserComponent = new ComponentName("com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.SBrowserMainActivity");

    /**
     * Builds the help query from the default locale and then puts the base address in front of it.
     * Chinese, English, French, Portuguese and Spanish get a code chosen by country; for example
     * zh with HK gives zh_hk, zh with CN gives zh_cn and zh with any other country gives zh_tw.
     * Arabic always gives ar_ae, and every other language passes through lowercased, such as de.
     */
    public static String getFaqUrl() {
        final Locale defaultLocale = Locale.getDefault();
        final String countryCode = defaultLocale.getCountry().toUpperCase(Locale.US);
        String langCode = defaultLocale.getLanguage().toLowerCase(Locale.US);

        if (langCode.equals("zh")) {
            if (countryCode.equals("HK")) {
                langCode = "zh_hk";
            } else if (countryCode.equals("CN")) {
                langCode = "zh_cn";
            } else {
                langCode = "zh_tw";
            }
        } else if (langCode.equals("en")) {
            if (countryCode.equals("GB")) {
                langCode = "en_gb";
            } else {
                langCode = "en_us";
            }
        } else if (langCode.equals("fr")) {
            if (countryCode.equals("CA")) {
                langCode = "fr_ca";
            } else {
                langCode = "fr_fr";
            }
        } else if (langCode.equals("pt")) {
            if (countryCode.equals("PT")) {
                langCode = "pt_pt";
            } else {
                langCode = "pt_latn";
            }
        } else if (langCode.equals("es")) {
            if (countryCode.equals("ES")) {
                langCode = "es_es";
            } else {
                langCode = "es_latn";
            }
        } else if (langCode.equals("ar")) {
            langCode = "ar_ae";
        }

        StringBuilder faqUrl = new StringBuilder("?serviceCd=allshareplay");
        faqUrl.append("&_common_country=").append(countryCode);
        faqUrl.append("&_common_lang=").append(langCode);
        faqUrl.append("&targetUrl=");
        faqUrl.append("/faq/searchFaq.do");
        faqUrl.append("&category1_id=samsunglink-b07");

        faqUrl.append("&r_faq_id=120301");
        // Inserting at index 0 after the query is built places the base address first while
        // keeping the query parts in order.
        faqUrl.insert(0, "http://help.content.example/csmobile/link/link.do");

        return faqUrl.toString();
    }

    /**
     * Returns a title for a transfer.
     * @param title - The track title.
     * @param numPartsLeft - Number of parts that are left to complete this transfer.
     * @return The name of the transfer.
     */
    public static String getTransferTitle(String title, int numPartsLeft) {
        // The format strings come from the application context held by ServiceRegistry, so
        // ASPApplication must be registered.
        Context ctx = ServiceRegistry.getService(ASPApplication.class);

        // Only when two or more parts are left is the title formatted with the count of the
        // remaining others, numPartsLeft minus one; for example 3 parts left gives 2. For 1, 0 or
        // negative values the title comes back unchanged.
        if (numPartsLeft >= 2) {
            title = String.format(ctx.getString(R.string.transfer_title), title, Integer.toString(numPartsLeft - 1));
        }

        return title;
    }
    
    /**
     * Returns the title of notification during a transfer.
     * 
     * @param numCompleted Number of items completed in transfer.
     * @param numTotal Total items to transfer.
     * @param isTransferring true if transfer is still in progress, false a transfer has completed.
     */
    public static String getTransferNotificationTitle(int numCompleted, int numTotal, boolean isTransferring) {
        final Context ctx = ServiceRegistry.getService(ASPApplication.class);
        // The completed and total counts fill the two format arguments of whichever string matches
        // the transfer state.
        return String.format(isTransferring ? ctx.getString(R.string.notification_title_transferring) : ctx.getString(R.string.notification_title_transferred), Integer.valueOf(numCompleted), Integer.valueOf(numTotal));                        
    }

    /**
     * Runs a given Runnable on the main thread and returns true if executed
     * immediately or false if posted on the main thread's message queue.
     *
     * @param r runnable to run
     */
    public static boolean runOnMainThread(final Runnable r) {
        final Looper mainLooper = Looper.getMainLooper();
        if (Looper.myLooper() == mainLooper) {
            r.run();
            return true;
        } else {
            // When posted, r runs later on the main thread, so the caller cannot rely on its
            // effects yet; a new Handler is created on each such call.
            final Handler handler = new Handler(mainLooper);
            handler.post(r);
            return false;
        }
    }

    /**
     * Returns <code>true</code> if the key event is a D-pad navigation key.
     */
    public static boolean isNavigationKey(KeyEvent event) {
        // Only the five D-pad codes, centre and the four directions, return true; every other key
        // code falls through to false.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_UP: {
                return true;
            }
        }
        return false;
    }

    /**
     * Zeroes one margin of the home ImageView. When the home view's parent holds exactly two
     * children, the other child, if it is an ImageView, gets a left margin from
     * R.dimen.up_left_margin and a zero right margin. Nothing changes when the activity has no
     * home view.
     */
    public static void adjustUpButtonMargin(Activity activity) {
        int leftMargin;
        View view = activity.findViewById(android.R.id.home);
        if (view != null) {
            if (view instanceof ImageView) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                leftMargin = 0;
                // The value 0 goes into the right-margin position; left, top and bottom keep their
                // current values.
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, leftMargin, layoutParams.bottomMargin);
                view.setLayoutParams(layoutParams);
            }
            // with exactly two children, the sibling of the home view gets the up margin
            ViewGroup viewParent = (ViewGroup) view.getParent();
            int children = viewParent.getChildCount();
            if (children == 2) {
                View child0 = viewParent.getChildAt(0);
                View child1 = viewParent.getChildAt(1);
                // If neither child is the home view, the first child is taken as the candidate.
                View candidate = (child0.getId() == android.R.id.home) ? child1 : child0;// other child is candidate
                if (candidate instanceof ImageView && candidate != null) {
                    leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.up_left_margin);
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) candidate.getLayoutParams();
                    layoutParams.setMargins(leftMargin, layoutParams.topMargin, 0, layoutParams.bottomMargin);
                    candidate.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * Returns the icon bitmap only when the package's icon is a BitmapDrawable; any other drawable
     * kind gives null. A package that is not installed throws NameNotFoundException to the caller.
     */
    public static Bitmap getAppIcon(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        Drawable appIcon = pm.getApplicationIcon(packageName);

        if (appIcon instanceof BitmapDrawable) {
            return ((BitmapDrawable) appIcon).getBitmap();
        } else {
            return null;
        }
    }


    /**
     * An AlertDialog's buttons exist only once it is shown, so the tint is applied in an
     * OnShowListener. This replaces any show listener set earlier, and the dialog must be an
     * AlertDialog or the cast in onShow fails.
     */
    public static void tintDialogButtons(Dialog dialog, final Resources resources) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                Button button2 = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);

                // Set the button text color programmatically in API >= 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (button != null) {
                        button.setTextColor(resources.getColorStateList(R.drawable.dialog_button_text_selector));
                    }
                    if (button2 != null) {
                        button2.setTextColor(resources.getColorStateList(R.drawable.dialog_button_text_selector));
                    }
                }
            }
        });

    }

    /**
     * Shows a cancelable alert whose single confirm button cancels it. The fragment's arguments
     * must be set before it is shown and must carry an int titleId string resource and a String
     * message.
     */
    public static class ManagedAlertDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setTitle(getArguments().getInt("titleId"));
            alertDialogBuilder.setMessage(getArguments().getString("message"));
            alertDialogBuilder.setCancelable(true).setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            return alertDialogBuilder.create();
        }

    }
}
