/*
 * Runs SetRingtoneService under Robolectric with the extras the app's screens send, then checks
 * what it leaves behind. On success that is a local broadcast, a copy of the asset in the public
 * directory for the sound type, a recorded MediaStore insert flagged for that type, and a new
 * default sound URI in RingtoneManager. setUp registers the receiver before any test calls
 * setSound, so broadcasts fills in call order.
 */
package com.mivorio.dev442089.app485343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started with the intent that the screens build. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra and action name is built from this prefix, so it must match the service's names;
     * otherwise the service reads no extras and the receiver hears nothing.
     */
    private static final String PREFIX = "com.mivorio.dev442089.app485343.SetRingtoneService.";

    private Context context;
    /**
     * Holds actions in arrival order; the first test indexes it by loop counter, so each setSound
     * call must yield exactly one broadcast.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The app targets SDK 28, whose MediaStore takes a DATA path. Robolectric's FakeMediaProvider
        // acts as the scoped MediaStore of later targets and refuses DATA, so inserts are only recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter must hold every category an intent carries, and an intent with no categories
        // still matches, so this only admits intents that also carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, which is why setSound idles that
        // looper after the service returns.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * handleIntent runs the service's work synchronously on the test thread, so once the looper is
     * idled any broadcast has reached the receiver.
     */
    private void setSound(String url, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(url, "Tone", "", AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheDefaultSoundOfEachType() {
        // The three arrays are parallel: index i pairs a sound type with the public directory its
        // copy lands in and the MediaStore flag its insert must set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Starting from null means a non-null URI afterwards was set by this call.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            setSound("tone_a.ogg", types[i]);

            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i));
            File copy = new File(Environment.getExternalStoragePublicDirectory(directories[i]), "tone_a.ogg");
            // A length above zero shows bytes were copied, not just an empty file created.
            assertTrue(copy.length() > 0);
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
            // Earlier iterations recorded their inserts first, so the last one belongs to this
            // type.
            ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(values.getAsBoolean(flags[i]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // The default must point at an item under the external audio collection, that is, the
            // collection URI followed by "/" and an id.
            assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        }
    }

    @Test
    public void unreadableTrackEndsInError() {
        setSound("missing.ogg", RingtoneManager.TYPE_RINGTONE);

        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
        // The failed run must leave the ringtone default untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
