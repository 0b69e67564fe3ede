package com.cytabex.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Tache asynchrone de l'application : doInBackground() tourne sur un thread de travail,
 * puis onPostExecute() sur le thread principal (les ecrans y touchent leurs vues).
 * Les trois parametres de type ne servent qu'a la forme SIAsyncTask<Void, Void, Void> ;
 * les deux methodes sont declarees avec Void pour que la forme brute les redefinisse aussi.
 */
public abstract class SIAsyncTask<Params, Progress, Result> {

    private static final ExecutorService kExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "SIAsyncTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    protected abstract Void doInBackground(Void... params);

    protected void onPostExecute(Void result) {
    }

    public void startTask() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        kExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Void result = doInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
