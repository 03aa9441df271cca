/*
 * Static helpers, each taking an Android Context, that open the store page, read the country code,
 * copy text, speak text, vibrate, show toasts, end the process and copy an image into the device
 * gallery. Most of them return a fixed status string rather than reporting failure. The only
 * shared state is a lazily created TextToSpeech engine in a static field: ReadTxtInSystem creates
 * it, its init callback either speaks the text or clears the field, and StopTxtRead halts it.
 * SaveImgToPhonePhoto builds a path and passes it to DoSaveImgToPhonePhoto, which does the work on
 * a background thread.
 */
package io.quavodex.Native;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.util.Locale;

public class NativeCall {

    public static String ToRateApp(Context context, String unityMessageListener) {
        // The listener argument is not used, and startActivity throws ActivityNotFoundException
        // when no installed app handles the market URI.
        context.startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName())));
        return "success";
    }

    public static String GetCountry(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country is preferred and the locale is the fallback, so an empty SIM value under
        // locale en_US gives "US", and a SIM value of "us" is upper-cased to "US".
        String country = manager.getSimCountryIso();
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase();
    }

    public static void CopyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("Label",text));
    }

    /**
     * Null means the engine was never created or was cleared after a failed init, and the next
     * ReadTxtInSystem call then builds a new one.
     */
    static TextToSpeech mTextToSpeech;
    public static String ReadTxtInSystem(Context context,String info) {
        if (mTextToSpeech == null) {
            // Init is asynchronous, so on the first call the text is spoken from the callback and
            // "Success" is returned before anything is heard.
            mTextToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = mTextToSpeech.setLanguage(Locale.getDefault());
                        // Missing or unsupported language data shuts the engine down and clears
                        // the field, so the next call starts over.
                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            mTextToSpeech.shutdown();
                            mTextToSpeech = null;
                        } else {
                            ToPlayText(info);
                        }
                    } else {
                        // A failed init only clears the field, so the next call retries creation.
                        mTextToSpeech = null;
                    }
                }
            });
        } else {
            ToPlayText(info);
        }
        return "Success";
    }

    static void ToPlayText(String info) {
        // QUEUE_FLUSH drops any utterance that is playing or queued, so only the latest text is
        // heard.
        mTextToSpeech.speak(info, TextToSpeech.QUEUE_FLUSH, null);
    }

    public static String StopTxtRead(Context context) {
        // Stopping is skipped when there is no engine or when it is silent.
        if (mTextToSpeech != null && mTextToSpeech.isSpeaking()) {
            mTextToSpeech.stop();
        }
        return "Success";
    }

    public static String PlayEventInfo(Context context, String info) {
        String[] infos = info.split(",");
        return "Success";
    }

    // vibrate
    public static String PhoneVibration(Context mContext) {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // API 26 and later use the predefined click effect, while older devices cancel any
            // running vibration and buzz for a fixed 100 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
            } else  {
                vibrator.cancel();
                vibrator.vibrate(100);
            }
        }
        return "Success";
    }

    // thud effect
    public static String PhoneVibrateThudEffect(Context mContext) {
        // Timings alternate between off and on in milliseconds (wait 0, buzz 50, pause 50, buzz
        // 100), and each amplitude pairs with the same index, using 0 for pauses; a repeat index
        // of -1 plays the pattern once.
        long [] pattern = {0, 50,  50, 100};
        int[] amplitudes = {0, VibrationEffect.MAX_AMPLITUDE, 0, VibrationEffect.MAX_AMPLITUDE};
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, -1));
            } else  {
                // Before API 26 amplitudes cannot be set, so both pulses run at the default
                // strength.
                vibrator.vibrate(pattern, -1);
            }
        }
        return "Success";
    }

    // tick effect
    public static String PhoneVibrateTickEffect(Context mContext) {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // An amplitude of 4 out of 255 gives a faint 25 ms tick, and the older path, which
                // has no amplitude control, uses a 50 ms pulse instead.
                long [] pattern = {0, 25};
                int[] amplitudes = {0, 4};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, -1));
            } else  {
                long [] pattern = {0, 50};
                vibrator.vibrate(pattern, -1);
            }
        }
        return "Success";
    }

    public static String PhoneVibrationTakeFish(Context mContext) {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Eight pulses of 50, 70, 100, 150, 100, 70, 70 and 70 ms, separated by pauses,
                // rise in strength 4, 6, 8, 8 and then fade 6, 4, 4, 2, lasting 910 ms in all.
                long [] pattern = {0, 50 ,30, 70,  30, 100, 50 , 150, 30, 100,  30, 70,  30 , 70,  30 , 70};
                int[] amplitudes = {0, 4   ,0, 6,   0, 8,   0 , 8  ,0, 6   ,  0, 4  ,  0 , 4 ,  0 , 2};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, -1));
            } else  {
                vibrator.cancel();
                // Same timings as the newer path, but without per-pulse strength.
                long [] pattern = {0, 50 ,30, 70,  30, 100, 50 , 150, 30, 100,  30, 70,  30 , 70,  30 , 70};
                vibrator.vibrate(pattern, -1);
            }
        }
        return "Success";
    }

    // just toast
    public static String NeedShowTipNative(Context mContext, String tipInfo) {
        Toast.makeText(mContext, tipInfo, Toast.LENGTH_SHORT).show();
        return "Success";
    }


    public static String QuickGame(Context mContext) {
        // Killing its own process ends the app, so the caller should not rely on the returned
        // string.
        android.os.Process.killProcess(android.os.Process.myPid());
        return "Success";
    }

    public static String GetDeviceType(Context mContext) {
        return "2";
    }

    public static String RegUMuserID(Context mContext, String userID) {
        return "Success";
    }

    public static String SaveImgToPhonePhoto(final Context context, final String savePath) {
        // Only the last path segment is kept, so "a/b/shot.png" becomes shot.png in the app's
        // external files directory, and the image must already be there.
        final String[] pathParts = savePath.split("/");
        final File filesDir = context.getExternalFilesDir("");
        final String toPath = filesDir + File.separator + pathParts[pathParts.length - 1];
        return DoSaveImgToPhonePhoto(context, toPath);
    }

    public static String DoSaveImgToPhonePhoto(final Context context, final String savePath) {
        // The work runs off the calling thread, so "Success" is returned at once and the result is
        // reported only through a toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bmp = BitmapFactory.decodeFile(savePath);
                    // An empty gallery row is inserted first, and its content URI then receives
                    // the encoded bytes.
                    Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                    if (bmp == null || uri == null || TextUtils.isEmpty(uri.toString())) {
                        // This thread has no looper, and a Toast needs one, so the main thread
                        // shows it.
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Save failed！", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    OutputStream imageOut = context.getContentResolver().openOutputStream(uri);
                    // PNG is lossless, so the quality value of 90 has no effect.
                    boolean saved = bmp.compress(Bitmap.CompressFormat.PNG, 90, imageOut);
                    imageOut.close();
                    if (saved) {
                        // The toast is posted to the main thread for the same looper reason as the
                        // failure case.
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Save successfully！", Toast.LENGTH_SHORT).show());
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Save failed！", Toast.LENGTH_SHORT).show());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return "Success";
    }

}
