/*
 * Runs under Robolectric with the app class taken from the manifest. It checks that Realm works
 * from the start, how the panel address setter normalises its input, and how AppCache replaces its
 * lists.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evralio.play.helper.AppCache;
import com.evralio.play.models.EpgProgramRealm;
import com.evralio.play.models.SeriesStream;
import com.evralio.play.models.VodStream;

import io.realm.Realm;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startFromManifestLeavesRealmWorking() {
        // The manifest's application is LtvApp, so its start-up must already allow
        // Realm.getDefaultInstance without any set-up in the test.
        assertTrue(RuntimeEnvironment.getApplication() instanceof LtvApp);
        Realm realm = Realm.getDefaultInstance();
        // "k" is the primary key. Reading back through another getDefaultInstance shows the row
        // was committed.
        realm.executeTransaction(r -> r.createObject(EpgProgramRealm.class, "k").setChannelId("c1"));
        assertEquals(1, Realm.getDefaultInstance().where(EpgProgramRealm.class).equalTo("channelId", "c1").findAll().size());
    }

    @Test
    public void panelBaseUrlIsTrimmedKeptOnBlankAndSuffixedOnce() {
        String builtIn = LtvApp.getPanelBaseUrl();
        // A blank address is ignored, and the built-in one stays.
        LtvApp.setPanelBaseUrl("   ");
        assertEquals(builtIn, LtvApp.getPanelBaseUrl());

        LtvApp.setPanelBaseUrl("  http://127.0.0.1:8080/ ");
        String once = LtvApp.getPanelBaseUrl();
        // The stored value starts with the trimmed input and is longer than it, so something is
        // appended.
        assertTrue(once.startsWith("http://127.0.0.1:8080/") && once.length() > "http://127.0.0.1:8080/".length());
        // Feeding the result back in leaves it unchanged, so the suffix is added only once.
        LtvApp.setPanelBaseUrl(once);
        assertEquals(once, LtvApp.getPanelBaseUrl());
    }

    @Test
    public void appCacheReplacesSkipsNullsAndFillsFilmesAndSeries() {
        AppCache cache = AppCache.getInstance();
        cache.processarECachearDados(Arrays.asList(new VodStream(), new VodStream()), Collections.singletonList(new SeriesStream()));
        VodStream film = new VodStream();
        // The second call replaces the first: the two earlier films are gone, the null entry is
        // skipped, and a null series list leaves the series empty.
        cache.processarECachearDados(Arrays.asList(null, film), null);
        assertEquals(Collections.singletonList(film), cache.getVodFilmes());
        assertTrue(cache.getSeries().isEmpty());
    }
}
