package com.cytabex.activities;

import android.app.Application;

/**
 * Application : garde l'ecran principal ouvert (renseigne par SIMainActivity.onResume, remis a null par onDestroy).
 */
public class SIApplication extends Application {

    public SIMainActivity mainActivity;
}
