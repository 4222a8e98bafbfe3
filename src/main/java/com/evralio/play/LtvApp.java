/*
 * Sets Realm's default configuration when the application process starts and keeps one
 * process-wide panel base URL. The URL starts with the value returned by the helper call in the
 * static field. setPanelBaseUrl replaces it with the caller's trimmed value and makes sure that
 * value ends with a second suffix returned by the same helper.
 */
package com.evralio.play;

import android.app.Application;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import u1427u2beu2cfu1d4eu5d9u2ce.u2bfu2cfu2bdu2c8u2cbu1d54.u2bdu2d1u2bbu1d54u2d1ufe73.u2c8u674u2cfufe73u2bbu2bb.u2bduff9eu1d54u1d35u1d4eu1d35.u1d4eu2c8u2bcu1d54ufe73u640.u640u1d54u2beu2071u1427u2cf;

public class LtvApp extends Application {

    private static String PANEL_BASE_URL = u640u1d54u2beu2071u1427u2cf.ˑﹳᴵʿʼʻˑᐧיˋﹶـﹶˎﹶʾˉᵎⁱﾞ(
            "ScKit-321a7c6d9214c6f29a2aef2534ab3570343503289ee2c32149d1ea86406d272c99a666a2b381fecc460790202176eb86",
            "ScKit-3b43f671e8624700"
    );

    @Override
    public void onCreate() {
        super.onCreate();

        // Inicializa o Realm
        Realm.init(this);

        // The database name comes from the helper too. deleteRealmIfMigrationNeeded drops stored
        // data on a schema change that has no migration, instead of throwing.
        // allowWritesOnUiThread lets transactions run on the main thread.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name(u640u1d54u2beu2071u1427u2cf.ˑﹳᴵʿʼʻˑᐧיˋﹶـﹶˎﹶʾˉᵎⁱﾞ(
                        "ScKit-a5d097f8d324d5a01c396a67431490de",
                        "ScKit-3b43f671e8624700"
                ))
                .schemaVersion(1L)
                .deleteRealmIfMigrationNeeded()
                .allowWritesOnUiThread(true)
                .build();

        Realm.setDefaultConfiguration(config);
    }

    // --- Getters e Setters da URL base do painel (host) ---
    public static String getPanelBaseUrl() {
        // Never returns null, so callers can build URLs from it without a null check.
        return PANEL_BASE_URL == null ? "" : PANEL_BASE_URL.trim();
    }

    public static void setPanelBaseUrl(String baseUrl) {
        // Null or blank input is ignored and the current URL is kept.
        if (baseUrl == null || baseUrl.trim().isEmpty()) return;
        PANEL_BASE_URL = baseUrl.trim();

        // Acrescenta o sufixo caso a URL ainda não termine com ele
        String suffix = u640u1d54u2beu2071u1427u2cf.ˑﹳᴵʿʼʻˑᐧיˋﹶـﹶˎﹶʾˉᵎⁱﾞ(
                "ScKit-710162b04e5bb03129b6ee51ad06309a",
                "ScKit-3b43f671e8624700"
        );

        // The suffix is added at most once, so passing a URL that already ends with it leaves it
        // unchanged.
        if (!PANEL_BASE_URL.endsWith(suffix)) {
            PANEL_BASE_URL = PANEL_BASE_URL + suffix;
        }
    }
}
