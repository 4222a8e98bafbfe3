/*
 * Keeps in-memory lists of VOD and series items, shared across the process through one lazily
 * created instance. processarECachearDados empties every list and refills them from the given
 * collections. The getters return the live lists, not copies, so a caller's changes reach every
 * reader, and a later clearAll also empties lists already handed out. Only the films and series
 * lists are filled here, so the explore, anime and kids lists stay empty. Apart from getInstance,
 * nothing synchronizes access to the lists.
 */
package com.evralio.play.helper;

import android.util.Log;

import com.evralio.play.models.SeriesStream;
import com.evralio.play.models.VodStream;

import java.util.ArrayList;
import java.util.List;

public class AppCache {
    private static String TAG = "AppCache";

    // Singleton
    private static AppCache instance;

    /**
     * Synchronized so that two threads making the first call cannot each create an instance.
     */
    public static synchronized AppCache getInstance() {
        if (instance == null) {
            instance = new AppCache();
        }
        return instance;
    }

    // Listas prontas para uso imediato
    private List<VodStream> vodFilmesList = new ArrayList<>();
    private List<VodStream> vodExploreList = new ArrayList<>();
    private List<VodStream> vodAnimesList = new ArrayList<>();
    private List<VodStream> vodKidsList = new ArrayList<>();
    private List<SeriesStream> seriesList = new ArrayList<>();

    private AppCache() {}

    // Guarda as listas recebidas, substituindo os dados anteriores
    public void processarECachearDados(List<VodStream> todosOsFilmes, List<SeriesStream> todasAsSeries) {
        Log.d(TAG, "Iniciando processamento em background...");
        long startTime = System.currentTimeMillis();

        // Clearing happens first, so a null argument leaves that list empty instead of keeping the
        // old data.
        clearAll(); // Limpa qualquer dado anterior

        // 1. Processa Séries (Basta pegar tudo que chegou)
        if (todasAsSeries != null) {
            // Series are kept in the order given, duplicates included, and null entries are not
            // filtered out.
            this.seriesList.addAll(todasAsSeries);
        }

        // 2. Processa VOD (todos os itens não nulos vão para Filmes)
        if (todosOsFilmes != null) {
            for (VodStream filme : todosOsFilmes) {
                // Null films are skipped: for example, the input [a, null, b] gives a films list
                // of size 2.
                if (filme == null) continue;

                vodFilmesList.add(filme);
            }
        }

        long endTime = System.currentTimeMillis();
        Log.d(TAG, "Processamento concluído em " + (endTime - startTime) + "ms");
        Log.d(TAG, "Filmes: " + vodFilmesList.size());
        // These three counts are always 0 after this method, because nothing here fills those
        // lists.
        Log.d(TAG, "Animes: " + vodAnimesList.size());
        Log.d(TAG, "Kids: " + vodKidsList.size());
        Log.d(TAG, "Explore: " + vodExploreList.size());
        Log.d(TAG, "Series: " + seriesList.size());
    }

    // --- Métodos de Acesso ---
    public List<VodStream> getVodFilmes() { return vodFilmesList; }
    public List<VodStream> getVodExplore() { return vodExploreList; }
    public List<VodStream> getVodAnimes() { return vodAnimesList; }
    public List<VodStream> getVodKids() { return vodKidsList; }
    public List<SeriesStream> getSeries() { return seriesList; }

    public void clearAll() {
        vodFilmesList.clear();
        vodExploreList.clear();
        vodAnimesList.clear();
        vodKidsList.clear();
        seriesList.clear();
    }
}
