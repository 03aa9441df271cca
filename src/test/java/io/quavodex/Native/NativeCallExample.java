/*
 * Acts as a manual driver for NativeCall rather than an assertion test: one Robolectric activity
 * receives every requested call, and the results are printed instead of checked. Each call is
 * matched to NativeCall's public methods by name and invoked through reflection. The loop then
 * does by hand what the device would do on its own: it completes speech-engine start-up and lets a
 * save's toast arrive. Afterwards it reads the shadows and the gallery. The engine and the last
 * opened page are carried from one call to the next.
 */
package io.quavodex.Native;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Stands in for the Unity game, which is the host of NativeCall and is not rebuilt here. It makes
 * the calls named in the system property "calls" ("Method" or "Method:text", split by ';') with the
 * game's current activity, then prints each answer and what the device shows afterwards.
 * Not a test: mvn -q test -Dtest=NativeCallExample -Dcalls="GetCountry;ReadTxtInSystem:Fish on"
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCallExample {

    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Marks the default locale as available to the shadow engine, so speech calls are not
        // dropped for lacking a voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // Holds the engine whose init listener has already been fired, so it is initialised only
        // once across calls.
        TextToSpeech engine = null;
        Intent page = null;
        // An unset property splits to a single empty name, which matches no method and prints one
        // line with a null answer.
        for (String call : System.getProperty("calls", "").split(";")) {
            // The limit of 2 keeps later colons in the text, so "X:a:b" gives the text "a:b".
            String[] parts = call.split(":", 2);
            String text = parts.length > 1 ? parts[1] : "";
            File picture = new File(text);
            // Copies an existing file into the external files directory under its own name, which
            // is where NativeCallTest places a screenshot before calling SaveImgToPhonePhoto.
            if (picture.isFile()) {
                Files.copy(picture.toPath(), new File(activity.getExternalFilesDir(""), picture.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            int toasts = ShadowToast.shownToastCount();
            Object answer = null;
            // Every public method with this name is invoked, and the answer kept is from the last
            // one invoked.
            for (Method method : NativeCall.class.getMethods()) {
                if (method.getName().equals(parts[0])) {
                    // A single parameter receives only the activity; any other count receives the
                    // activity and the text, which is "" when none was given.
                    answer = method.getParameterCount() == 1
                            ? method.invoke(null, activity) : method.invoke(null, activity, text);
                }
            }
            // A new instance means a fresh engine whose start-up nobody completes in Robolectric,
            // so SUCCESS is delivered here.
            if (ShadowTextToSpeech.getLastTextToSpeechInstance() != engine) {
                engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // For Save calls, idles the main looper every 100 ms until a new toast shows or 20
            // rounds (about 2 s) pass.
            for (int i = 0; i < 20 && parts[0].contains("Save") && ShadowToast.shownToastCount() == toasts; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // getNextStartedActivity consumes the intent, so the previous page is kept when
            // nothing new opened.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            page = opened != null ? opened : page;
            String newest = null;
            try (Cursor gallery = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
                // The last row is reported as the newest; an empty gallery leaves null.
                if (gallery.moveToLast()) {
                    File saved = new File(gallery.getString(0));
                    newest = saved.getName() + " (" + saved.length() + " bytes)";
                }
            }
            ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
            System.out.println(call + " -> " + answer);
            System.out.println("    page: " + (page == null ? null : page.getDataString())
                    + " | clipboard: " + (clip == null ? null : clip.getItemAt(0).getText())
                    + " | toast: " + ShadowToast.getTextOfLatestToast()
                    + " | spoken: " + (engine == null ? null : shadowOf(engine).getLastSpokenText())
                    + " | vibration: " + Arrays.toString(shadowOf(activity.getSystemService(Vibrator.class)).getPattern())
                    + " | gallery: " + newest
                    + " | killed: " + ShadowProcess.wasKilled(Process.myPid()));
        }
    }
}
