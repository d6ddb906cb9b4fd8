/*
 * Checks the defaults PodcastSettings gets from registerDefaults: a global playback rate of 1.0,
 * which a show with no value of its own falls back to; a compat sleep timer of 30 * 60, that is
 * 1800; cellular downloads off; and a non-empty set of defines.
 */
package com.zenvira.playapod.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastSettingsTest {

    @Test
    public void defaultsComeFromRawSettings() {
        Context context = RuntimeEnvironment.getApplication();
        PodcastSettings settings = PodcastSettings.sharedInstance(context);
        settings.registerDefaults(context);

        assertEquals(1.0f, settings.getPlaybackRate(""), 0.001f);
        // A show without its own value reads the global default.
        assertEquals(1.0f, settings.getPlaybackRate("some-show"), 0.001f);
        assertEquals(30 * 60, settings.getCompatSleepTimerAmount());
        assertFalse(settings.getBool("download_over_cellular"));
        assertFalse(settings.getDefines().isEmpty());
    }
}
