/*
 * Unit-tests NativeCall's static entry points on a fresh Robolectric activity per test, checking
 * the effects each call leaves in the Android shadows. Those effects are a started intent,
 * clipboard contents, spoken text, vibration effect or pattern, a toast, a killed process and a
 * gallery row. NativeCall's static engine field is cleared in setUp because it outlives each test.
 * Speech tests fire the engine's init listener by hand, since the shadow never completes start-up
 * itself. The save test polls the main looper because its toast can arrive late.
 */
package io.quavodex.Native;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.Process;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class NativeCallTest {

    /** An engine that is always in the middle of speaking. */
    @Implements(TextToSpeech.class)
    public static class ShadowSpeakingTextToSpeech extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            // Reports speech in progress at every check, so the stop test runs against an engine
            // that is mid-utterance.
            return true;
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this, an engine left by an earlier test would be reused, and tests that expect a
        // new engine would fail.
        NativeCall.mTextToSpeech = null;
    }

    /** Calls ReadTxtInSystem and returns the engine it started or spoke on. */
    private ShadowTextToSpeech read(String text) {
        NativeCall.ReadTxtInSystem(activity, text);
        // Returns the most recently created shadow engine; when ReadTxtInSystem reuses its engine,
        // this is the same object as the previous call returned.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void toRateAppOpensTheStorePageOfThisApp() {
        assertEquals("success", NativeCall.ToRateApp(activity, "listener"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=io.quavodex.catchfish", intent.getDataString());
    }

    @Test
    public void getCountryPrefersTheSimAndFallsBackToTheLocale() {
        TelephonyManager manager = activity.getSystemService(TelephonyManager.class);
        shadowOf(manager).setSimCountryIso("fr");
        // A lower-case SIM code "fr" is expected back upper-cased as "FR".
        assertEquals("FR", NativeCall.GetCountry(activity));

        shadowOf(manager).setSimCountryIso("");
        // With the SIM code empty, the expected answer comes from the default locale: CANADA gives
        // "CA".
        Locale.setDefault(Locale.CANADA);
        assertEquals("CA", NativeCall.GetCountry(activity));
    }

    @Test
    public void copyToClipboardLeavesTheText() {
        NativeCall.CopyToClipboard(activity, "Nice fish");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("Nice fish", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void readTxtInSystemSpeaksOnceTheEngineIsReady() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ShadowTextToSpeech engine = read("Fish on");
        // Nothing is spoken before init completes; the text is only spoken once SUCCESS arrives.
        assertNull(engine.getLastSpokenText());

        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Fish on", engine.getLastSpokenText());

        // The ready engine is reused and speaks at once. QUEUE_FLUSH on the first engine shows it
        // is the same one, and that new text replaces queued speech.
        assertEquals("Reel in", read("Reel in").getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
    }

    @Test
    public void readTxtInSystemDropsAnEngineWithoutAVoiceOrThatFails() {
        // No language is made available here, so even a SUCCESS init leaves the field null and
        // nothing spoken.
        ShadowTextToSpeech first = read("Fish on");
        first.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNull(NativeCall.mTextToSpeech);
        assertNull(first.getLastSpokenText());

        ShadowTextToSpeech second = read("Fish on");
        // The cleared field makes the next read build a new engine; an ERROR init must leave the
        // field null as well.
        assertNotSame(first, second);
        second.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertNull(NativeCall.mTextToSpeech);
    }

    @Test
    @Config(shadows = ShadowSpeakingTextToSpeech.class)
    public void stopTxtReadStopsASpeakingEngine() {
        ShadowTextToSpeech engine = read("Fish on");
        NativeCall.StopTxtRead(activity);
        assertTrue(engine.isStopped());
    }

    @Test
    public void eachVibrationPlaysItsOwnPattern() {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        NativeCall.PhoneVibration(activity);
        assertTrue(vibrator.isVibrating());
        // The single vibration uses the predefined click effect, not a timing pattern.
        assertEquals(VibrationEffect.EFFECT_CLICK, vibrator.getEffectId());

        NativeCall.PhoneVibrateThudEffect(activity);
        // Patterns alternate off and on in milliseconds from a zero delay: wait 0, buzz 50, pause
        // 50, buzz 100. Each call replaces the stored pattern.
        assertArrayEquals(new long[] {0, 50, 50, 100}, vibrator.getPattern());

        NativeCall.PhoneVibrateTickEffect(activity);
        assertArrayEquals(new long[] {0, 25}, vibrator.getPattern());

        NativeCall.PhoneVibrationTakeFish(activity);
        // Eight pulses: 50+70+100+150+100+70+70+70 = 680 ms on, with 230 ms of gaps, for 910 ms
        // overall.
        assertArrayEquals(new long[] {0, 50, 30, 70, 30, 100, 50, 150, 30, 100, 30, 70, 30, 70, 30, 70},
                vibrator.getPattern());
    }

    @Test
    public void noVibrationWithoutAVibrator() {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // With no vibrator present, none of the four calls may start a vibration or store a
        // pattern.
        vibrator.setHasVibrator(false);
        NativeCall.PhoneVibration(activity);
        NativeCall.PhoneVibrateThudEffect(activity);
        NativeCall.PhoneVibrateTickEffect(activity);
        NativeCall.PhoneVibrationTakeFish(activity);
        assertFalse(vibrator.isVibrating());
        assertNull(vibrator.getPattern());
    }

    @Test
    public void needShowTipNativeShowsAToast() {
        NativeCall.NeedShowTipNative(activity, "Big catch");
        assertEquals("Big catch", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickGameKillsTheProcess() {
        NativeCall.QuickGame(activity);
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void saveImgToPhonePhotoCopiesTheScreenshotIntoTheGallery() throws Exception {
        File shot = new File(activity.getExternalFilesDir(""), "catch.png");
        try (OutputStream out = new FileOutputStream(shot)) {
            // A 3x2 PNG, small enough to verify exactly after the copy.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).close();
        // Clears CloseGuard's record after the setup query, so the empty-error check below covers
        // only the save.
        ShadowCloseGuard.reset();
        // The directory differs from where the file was written and only the name "catch.png"
        // matches, yet the save is expected to succeed.
        NativeCall.SaveImgToPhonePhoto(activity, "/game/screenshots/catch.png");
        // Idles the main looper every 100 ms, for up to 50 rounds (about 5 s), until any toast
        // appears.
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Save successfully！", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", ShadowCloseGuard.getErrors().toString());

        try (Cursor gallery = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Exactly one gallery row is expected, so the save inserts once.
            assertEquals(1, gallery.getCount());
            gallery.moveToFirst();
            byte[] picture = Files.readAllBytes(Paths.get(gallery.getString(0)));
            // Bytes 1 to 3 of a PNG file spell "PNG", which confirms the format survived the copy.
            assertEquals("PNG", new String(picture, 1, 3, StandardCharsets.US_ASCII));
            Bitmap saved = BitmapFactory.decodeByteArray(picture, 0, picture.length);
            // The decoded 3x2 size shows the image content was copied intact, not just a file
            // created.
            assertEquals(3, saved.getWidth());
            assertEquals(2, saved.getHeight());
        }
    }
}
