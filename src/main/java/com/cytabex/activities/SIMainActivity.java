/*
 * Hosts the app's main screen: a navigation drawer whose rows swap fragments in through
 * setFragment, and a hub that hands results from other activities back to fragments. onCreate
 * calls finish() on emulators or rooted devices, grants analytics consent, stores the device
 * language and country, starts fetching translated anomaly texts, builds the drawer and shows the
 * home fragment. Deep links and push extras open the order-history screen. Payment, signature,
 * camera and sign-in fragments store themselves in public fields before launching another
 * activity, and onActivityResult routes each result to the stored fragment and usually clears the
 * field. onResume starts a token refresh, chained to a user-info reload, when no refresh timestamp
 * is stored or the stored one is more than 600 seconds old.
 */
package com.cytabex.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.cytabex.R;
import com.cytabex.fragments.accueil.SIAccueilFragment;
import com.cytabex.fragments.appareilphoto.SIAppareilPhotoFragment;
import com.cytabex.fragments.cgv.SICGVUFragment;
import com.cytabex.fragments.compte.SIMonCompteFragment;
import com.cytabex.fragments.compte.SISeConnecterFragment;
import com.cytabex.fragments.contact.SIContactFragment;
import com.cytabex.fragments.factures.SIFacturesFragment;
import com.cytabex.fragments.guide.SIGuideFragment;
import com.cytabex.fragments.historique.SIHistoriqueFragment;
import com.cytabex.fragments.historique.SIUpdateSignatureFragment;
import com.cytabex.fragments.historique.addoffer.SIPaiementAddOfferViewFragment;
import com.cytabex.fragments.impression.SIImprimerFragment;
import com.cytabex.fragments.portemonnaie.SIGestionPorteMonnaieFragment;
import com.cytabex.fragments.portemonnaie.SIPaiementPorteMonnaieFragment;
import com.cytabex.fragments.recapcommande.SIPaiementFragment;
import com.cytabex.fragments.recapcommande.SIRecapCommandeFragment;
import com.cytabex.fragments.sav.SISAVFragment;
import com.cytabex.fragments.signature.SISignatureFragment;
import com.cytabex.models.SICommande;
import com.cytabex.models.SIResultFlux;
import com.cytabex.utils.EmulatorCheck;
import com.cytabex.utils.RootDetector;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIAsyncTask;
import com.cytabex.utils.SIConstantes;
import com.cytabex.utils.SIFonts;
import com.cytabex.utils.SIUtils;
import com.cytabex.utils.TouchImageView;
import com.cytabex.webservices.SIRecadrageWebServices;
import com.cytabex.webservices.SIWebServices;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.model.StripeIntent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity that hosts the screens as fragments and keeps the shared state (current order,
 * pending fragments, bitmaps to export) that those fragments read and write.
 */
public class SIMainActivity extends SISuperMainActivity {

    private static final String FRAGMENT_DIALOG = "dialog";
    /**
     * Public so a sign-in fragment can launch with it; onActivityResult passes results under this
     * code to connecterFragment, but only when that field is set.
     */
    public static final int GOOGLE_SIGN_IN = 953;

    /**
     * Menu identifiers passed to addRowMenu as imgId, where they pick the row pictogram. Only
     * kMenuAccueil, kMenuImprimer, kMenuAide, kMenuOuPhoto, kMenuFactures, kMenuPorteMonnaie and
     * kMenuMonCompte get an icon; any other value hides it.
     */
    public static final int kMenuAccueil = 1;
    public static final int kMenuMonCompte = 2;
    public static final int kMenuGuide = 3;
    public static final int kMenuPorteMonnaie = 4;
    public static final int kMenuOuPhoto = 5;
    public static final int kMenuImprimer = 6;
    public static final int kMenuCGVU = 7;
    public static final int kMenuContact = 8;
    public static final int kMenuDeconnecter = 9;
    public static final int kMenuConnecter = 10;
    public static final int kMenuQuitter = 11;
    public static final int kMenuFactures = 12;
    public static final int kMenuSAV = 13;
    public static final int kMenuAide = 14;

    public static Boolean ISDEBUG = false;
    /**
     * Directory created in onCreate with File.mkdir, which makes only the last path element and
     * leaves an existing directory as it is.
     */
    public static String IMAGE_PATH = "/data/data/com.cytabex/images/";
    /**
     * onRequestPermissionsResult handles this code itself and does not pass it on to super.
     */
    private static int REQUEST_CAMERA_PERMISSION = 12;
    /**
     * Static lookup from keys 0–3 to the values 90, 0, 270 and 180, filled once when the class
     * loads; SparseIntArray.get returns 0 for any other key unless a default is passed.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(0, 90);
        ORIENTATIONS.append(1, 0);
        ORIENTATIONS.append(2, 270);
        ORIENTATIONS.append(3, 180);
    }

    public LayoutInflater mInflater;

    /**
     * menuLayout is the drawer panel inside drawerLayout; every navigating menu row closes the
     * drawer with closeDrawer(menuLayout) after switching fragment.
     */
    public DrawerLayout drawerLayout;
    public RelativeLayout menuLayout;
    public TextView accelerometerTextView;
    public RelativeLayout mainLoadingLayout;
    /**
     * Full-screen photo overlay; the close icon wired in initViews hides it with GONE, and other
     * code must make it visible and fill photoFullscreenImageView.
     */
    public RelativeLayout photoFullscreenLayout;
    public TouchImageView photoFullscreenImageView;

    private ImageView flashImageView;
    private ImageView takePotoButton;
    private ImageView toogleImageView;
    private boolean isTorchOn;

    /**
     * Set once in initViews from an exact, case-sensitive match of Build.MODEL; public so
     * fragments can branch on the device model.
     */
    public boolean isSM_G925F;
    public boolean isSM_T580;
    public boolean isSM_T820;

    public FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Each field holds a fragment waiting for a result from another activity. The fragment must
     * store itself here before launching, because onActivityResult only delivers to non-null
     * fields and then nulls most of them, so a result reaches a given registration at most once.
     */
    public SIAppareilPhotoFragment appareilPhotoFragment;
    public SISeConnecterFragment connecterFragment;
    public SIPaiementFragment paiementFragment;
    public SIRecapCommandeFragment recapCommandeFragment;
    public SIPaiementAddOfferViewFragment paiementAddOfferFragment;
    public SIPaiementPorteMonnaieFragment paiementPorteMonnaieFragment;
    public SISignatureFragment signatureFragment;
    public SIUpdateSignatureFragment updateSignatureFragment;
    /**
     * Set to true by initViews.
     */
    public boolean back;

    /**
     * Bitmap written as JPEG to the document the user picks in the first export step of
     * onActivityResult; it must be set before that document picker is launched.
     */
    public Bitmap bitmapToDownload;

    /**
     * Order being built; createCommande replaces it with a new empty SICommande.
     */
    public SICommande currentCommande;

    /**
     * Bitmap written as PNG in the second export step, after the picker for "photo_ind.jpg"
     * returns.
     */
    public Bitmap bitmapIndToDownload;

    /**
     * Results under this code go to whichever of the four payment fragments are registered, then
     * onActivityResult returns at once, so the signature and Stripe branches never run for this
     * code.
     */
    public static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 53;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // FLAG_SECURE makes the system block screenshots and show a blank thumbnail in the
        // recent-apps list for this window.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Forces the light theme whatever the system dark-mode setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // finish() only asks the system to close the activity; the rest of onCreate still runs for
        // this call.
        if (EmulatorCheck.isRunningOnEmulator(this)) {
            finish();
        }
        if (RootDetector.isDeviceRooted(this)) {    // Telephone rooter ?
            finish();
        }

        // Stats  --------------------------------------------------------------------------------
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // EnumMap keyed by consent type; all four types are set to GRANTED and passed to Firebase
        // in one setConsent call.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
        consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
        mFirebaseAnalytics.setConsent(consentSettings);
        // ---------------------------------------------------------------------------------------

        mInflater = LayoutInflater.from(this);

        // An empty VmPolicy builder sets no checks, and permitAll lets disk and network calls on
        // this thread run without StrictMode penalties.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Both branches store the current default locale's language and country and set the
        // origin_country user property, so the saved values follow the device locale on every
        // launch.
        if (SIAppPreferences.getVariable(this, SIConstantes.kKeyLanguage) == null) {
            String language=Locale.getDefault().getLanguage();
            String pays=Locale.getDefault().getCountry();

            SIAppPreferences.saveVariable(this, SIConstantes.kKeyLanguage, language);
            SIAppPreferences.saveVariable(this, SIConstantes.kKeyPays, pays);
            mFirebaseAnalytics.setUserProperty("origin_country",pays);
        } else {
            String language=Locale.getDefault().getLanguage();
            String pays=Locale.getDefault().getCountry();
            SIAppPreferences.saveVariable(this, SIConstantes.kKeyLanguage, language);
            SIAppPreferences.saveVariable(this, SIConstantes.kKeyPays, pays);
            mFirebaseAnalytics.setUserProperty("origin_country",pays);
        }

        // Started before the views exist; its results land in preferences only when onPostExecute
        // runs, so reads made during startup may still see older values.
        new GetAnomalies().startTask();
        // Init views
        initViews();


        // For a logged-in user, OneSignal is tagged with the raw client id while Firebase gets
        // only its SHA-256 digest; the "" + concatenation turns the stored value into a String.
        if (SIAppPreferences.getVariable(this, SIConstantes.kKeyClientId)!=null) {
            OneSignal.sendTag("user_id",SIAppPreferences.getVariable(this, SIConstantes.kKeyClientId));
            mFirebaseAnalytics.setUserId(SIUtils.sha256(""+SIAppPreferences.getVariable(this, SIConstantes.kKeyClientId)));
        }

        // Afficher premier fragment  
        setFragment(new SIAccueilFragment(), true);

        // Verifier internet
        if (!SIUtils.isOnline(getApplicationContext())) {
            // The OK handler does nothing beyond closing the dialog, and startup carries on
            // whether or not the device is online.
            new AlertDialog.Builder(SIMainActivity.this).setMessage(getString(R.string.no_network)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }).show();
        }

        // The result of mkdir is ignored; if the directory already exists it is left as it is.
        File filePathImage = new File(IMAGE_PATH);
        filePathImage.mkdir();

        // Open Intent ----------------------------------------------------------------------------
        if (getIntent().getData()!=null) {
            // The URL is read now, but openUrl runs 500 ms later through a Handler on the main
            // thread's looper, after the home fragment set above, so the order screen ends up on
            // top.
            final String url=getIntent().getData().toString();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    openUrl(url);
                }
            }, 500);

        }
        // ----------------------------------------------------------------------------------------

   }
    /**
     * Called by fragments to start a new order; any order in progress in currentCommande is
     * dropped.
     */
    public void createCommande() {
        currentCommande = new SICommande();
    }

    /**
     * Looks up the shared views, sets the device-model flags, asks for storage permission and ends
     * with loadMenu, which needs the drawer views found here.
     */
    private void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        menuLayout = (RelativeLayout) findViewById(R.id.menuLayout);

        accelerometerTextView = (TextView) findViewById(R.id.accelerometerTextView);

        mainLoadingLayout = (RelativeLayout) findViewById(R.id.mainLoadingLayout);

        photoFullscreenLayout = (RelativeLayout) findViewById(R.id.photoFullscreenLayout);
        photoFullscreenImageView = (TouchImageView) findViewById(R.id.photoFullscreenImageView);
        // The close icon only hides the overlay; the bitmap in photoFullscreenImageView is kept.
        ImageView closeFullscreenImageView = (ImageView) findViewById(R.id.closeFullscreenImageView);
        closeFullscreenImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoFullscreenLayout.setVisibility(View.GONE);
            }
        });

        toogleImageView = (ImageView) findViewById(R.id.toogleImageView);
        SIAppPreferences preferences = new SIAppPreferences(SIMainActivity.this);
        toogleImageView.setVisibility(View.VISIBLE);

        flashImageView = (ImageView) findViewById(R.id.flashImageView);

        // Each flag starts false and becomes true only on an exact Build.MODEL match, so at most
        // one of the three is true.
        isSM_T580 =false;
        if (android.os.Build.MODEL!=null) {
            if (android.os.Build.MODEL.equals("SM-T580")) {
                isSM_T580=true;
            }
        }
        isSM_T820 =false;
        if (android.os.Build.MODEL!=null) {
            if (android.os.Build.MODEL.equals("SM-T820")) {
                isSM_T820=true;
            }
        }
        isSM_G925F =false;
        if (android.os.Build.MODEL!=null) {
            if (android.os.Build.MODEL.equals("SM-G925F")) {
                isSM_G925F=true;
            }
        }

        // Runtime permissions exist from API 23. The answer comes back to
        // onRequestPermissionsResult with request code 1, which is passed to any registered
        // fragments and then to super.
        if (Build.VERSION.SDK_INT >= 23){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
            }
        }


        takePotoButton = (ImageView) findViewById(R.id.takePotoButton);
        takePotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Set to true on every call of initViews.
        back =true;
        toogleImageView = (ImageView) findViewById(R.id.toogleImageView);
        loadMenu();
    }


    /**
     * Runs when the activity already exists and a new intent is delivered to it. Unlike onCreate,
     * the deep link is opened at once, with no delay.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle params = intent.getExtras();
        if (params!=null) {
            // Only an id_commande extra triggers routing; action, message and type may be absent
            // and are passed on as null.
            if (params.getString("id_commande")!=null) {
                pushMessageReceive(params.getString("id_commande"), params.getString("action"), params.getString("message"), params.getString("type"));
            }
        }

        // Open Intent ----------------------------------------------------------------------------
        if (intent.getData()!=null) {
            String url=intent.getData().toString();
            openUrl(url);
        }
        // ----------------------------------------------------------------------------------------
    }

    private void openUrl(String url) {

        if (url.startsWith("cytabex://")) {
            String[] parts = url.split("&");
            if (parts.length>1) {
                if (parts[0].equals("cytabex://action=commande")) {
                    // Only the value after the first "=" in the second part is used; the key name
                    // is not checked, and parts after the second are ignored.
                    String[] idString = parts[1].split("=");
                    String idCommande = "";
                    if (idString.length>1) {
                        idCommande = idString[1];
                    }
                    // An empty id such as "id=" does nothing. A non-numeric id makes
                    // Integer.parseInt throw NumberFormatException, which is not caught here.
                    if (idCommande.length()>0) {
                        SIHistoriqueFragment historiqueFragment = new SIHistoriqueFragment();
                        historiqueFragment.currentCommande = Integer.parseInt(idCommande);
                        setFragment(historiqueFragment,false);
                    }
                }

            }
        }
    }

    /**
     * When action is "ok", the message is shown and routing waits until the user taps OK; any
     * other action, including null, routes at once and never shows the message.
     */
    public void pushMessageReceive(final String idCommande, String action, String message,final String type) {
        if ((action!=null) && (action.equals("ok"))) {
    new AlertDialog.Builder(SIMainActivity.this).setMessage(message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            manageNotification(idCommande,type);
        }
    }).show();
        } else {
            manageNotification(idCommande,type);
        }
    }

    /**
     * The type "sav" takes priority and opens the after-sales screen, ignoring the id. Otherwise a
     * non-empty id opens the history on that order, and a null or empty id does nothing.
     */
    public void manageNotification(String idCommande, String type) {

        if ((type!=null) && (type.equals("sav"))) {
            setFragment(new SISAVFragment(), true);
        } else {
            if ((idCommande!=null) && (idCommande.length()>0)) {
                SIHistoriqueFragment historiqueFragment = new SIHistoriqueFragment();
                historiqueFragment.currentCommande = Integer.parseInt(idCommande);
                setFragment(historiqueFragment,false);
            }
        }
    }

    public void goToHistorique() {
        setFragment(new SIHistoriqueFragment(),false);
    }

    public void goToHome() {
        setFragment(new SIAccueilFragment(),false);
    }

    /**
     * Rebuilds the drawer from scratch on every call, so it must run again whenever login state or
     * helpMenuOpen changes. Logged-in users get the print, orders, invoices, wallet and account
     * rows; the help row expands into FAQ, after-sales (logged-in only), terms and tips.
     */
    public void loadMenu() {
        initImageConfig();

        ImageView closeMenuImageView = (ImageView) findViewById(R.id.closeMenuImageView);
        closeMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(menuLayout);
            }
        });
        // Text and click listener are set again on each rebuild, so the button always matches the
        // current login state.
        Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setTypeface(SIFonts.getGeoramaBold(this));

        if (SIAppPreferences.getVariable(this, SIConstantes.kKeyClientId) != null) {
            loginButton.setText(getString(R.string.Menu_deconnexion));
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logout saves null under every client identity, address and token key and
                    // resets nb_commandes_paid to "0". loadMenu then rebuilds the drawer as
                    // logged-out before the home fragment is shown.
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientId, null);
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientEmail, null);
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientNom, null);
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientPrenom, null);
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientAdresse, null);
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientCodePostal, null);
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientVille, null);
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientPays, null);
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientTelephone, null);
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyToken, null);
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyRefreshToken, null);
                    SIAppPreferences preferences = new SIAppPreferences(SIMainActivity.this);
                    preferences.saveVariable("nb_commandes_paid","0");
                    loadMenu();
                    SIAccueilFragment accueilFragment = new SIAccueilFragment();
                    setFragment(accueilFragment,false);
                    drawerLayout.closeDrawer(menuLayout);
                }
            });
        } else {
            loginButton.setText(getString(R.string.Connexion));
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SISeConnecterFragment fragment = new SISeConnecterFragment();
                    // The login fragment is opened with back set to false.
                    fragment.back= false;
                    setFragment(fragment, false);
                    drawerLayout.closeDrawer(menuLayout);
                }
            });
        }

        LinearLayout menuContentLayout = (LinearLayout) findViewById(R.id.menuContentLayout);

        // addRowMenu appends rows, so clearing first keeps repeated loadMenu calls from
        // duplicating them.
        menuContentLayout.removeAllViews();

        // The "take a photo" row uses kMenuAccueil so it gets the photo pictogram, and it opens
        // the home fragment.
        View rowMenu = addRowMenu(getString(R.string.Menu_faire_une_photo),SIMainActivity.kMenuAccueil);
        rowMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SIAccueilFragment fragment = new SIAccueilFragment();
                setFragment(fragment, false);
                drawerLayout.closeDrawer(menuLayout);
            }
        });

        if (SIAppPreferences.getVariable(this, SIConstantes.kKeyClientId) != null) {
            rowMenu = addRowMenu(getString(R.string.Menu_imprimer),SIMainActivity.kMenuImprimer);
            rowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SIImprimerFragment fragment = new SIImprimerFragment();
                    setFragment(fragment, false);
                    drawerLayout.closeDrawer(menuLayout);
                }
            });

            // The orders row is tagged kMenuOuPhoto, which addRowMenu maps to the orders
            // pictogram.
            rowMenu = addRowMenu(getString(R.string.Menu_commandes),SIMainActivity.kMenuOuPhoto);
            rowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SIHistoriqueFragment fragment = new SIHistoriqueFragment();
                    setFragment(fragment, false);
                    drawerLayout.closeDrawer(menuLayout);
                }
            });
            rowMenu = addRowMenu(getString(R.string.Menu_factures),SIMainActivity.kMenuFactures);
            rowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SIFacturesFragment fragment = new SIFacturesFragment();
                    setFragment(fragment, false);
                    drawerLayout.closeDrawer(menuLayout);
                }
            });
            rowMenu = addRowMenu(getString(R.string.Menu_porte_monnaie),SIMainActivity.kMenuPorteMonnaie);
            rowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SIGestionPorteMonnaieFragment fragment = new SIGestionPorteMonnaieFragment();
                    setFragment(fragment, false);
                    drawerLayout.closeDrawer(menuLayout);
                }
            });
            rowMenu = addRowMenu(getString(R.string.Menu_compte),SIMainActivity.kMenuMonCompte);
            rowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SIMonCompteFragment fragment = new SIMonCompteFragment();
                    setFragment(fragment, false);
                    drawerLayout.closeDrawer(menuLayout);
                }
            });
        }
        // This row only flips helpMenuOpen and rebuilds the drawer; it does not close the drawer,
        // so the expanded or collapsed sub-rows appear in place.
        rowMenu = addRowMenu(getString(R.string.Menu_Aide),SIMainActivity.kMenuAide);
        rowMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (helpMenuOpen) {
                    helpMenuOpen = false;
                } else {
                    helpMenuOpen = true;
                }
                loadMenu();
            }
        });
        if (helpMenuOpen) {
            // Tagged kMenuContact, so the row has no pictogram; it opens the contact fragment.
            rowMenu = addRowMenu(getString(R.string.Menu_FAQ),SIMainActivity.kMenuContact);
            rowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SIContactFragment fragment = new SIContactFragment();
                    setFragment(fragment, false);
                    drawerLayout.closeDrawer(menuLayout);
                }
            });
            // After-sales support is listed only for a logged-in user, even when help is expanded.
            if (SIAppPreferences.getVariable(this, SIConstantes.kKeyClientId) != null) {
                rowMenu = addRowMenu(getString(R.string.Menu_SAV), SIMainActivity.kMenuSAV);
                rowMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SISAVFragment fragment = new SISAVFragment();
                        setFragment(fragment, false);
                        drawerLayout.closeDrawer(menuLayout);
                    }
                });
            }
            rowMenu = addRowMenu(getString(R.string.Menu_CGVU),SIMainActivity.kMenuCGVU);
            rowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SICGVUFragment fragment = new SICGVUFragment();
                    setFragment(fragment, false);
                    drawerLayout.closeDrawer(menuLayout);
                }
            });

            rowMenu =addRowMenu(getString(R.string.Menu_conseils),SIMainActivity.kMenuGuide);
            rowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SIGuideFragment fragment = new SIGuideFragment();
                    setFragment(fragment, false);
                    drawerLayout.closeDrawer(menuLayout);
                }
            });
        }
    }

    /**
     * Starts false and survives drawer rebuilds, but not recreation of the activity.
     */
    private boolean helpMenuOpen;

    /**
     * Inflates one row_menu, sets its font, title and icon, appends it to menuContentLayout and
     * returns it so the caller can attach a click listener; rows appear in the order of the calls.
     */
    public View addRowMenu(String title, int imgId) {
        LinearLayout menuContentLayout = (LinearLayout) findViewById(R.id.menuContentLayout);

        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.row_menu, null);

        TextView rowMenuTextView = (TextView) convertView.findViewById(R.id.rowMenuTextView);
        rowMenuTextView.setTypeface(SIFonts.getGeoramaRegular(this));
        rowMenuTextView.setText(title);

        ImageView pictoImageView = (ImageView) convertView.findViewById(R.id.pictoImageView);

        // Only seven ids map to a drawable; any other id, such as kMenuContact or kMenuCGVU, hides
        // the pictogram instead of leaving it empty.
        if (imgId == SIMainActivity.kMenuAccueil) {
            pictoImageView.setImageResource(R.drawable.menu_photo);
        } else if (imgId == SIMainActivity.kMenuImprimer) {
            pictoImageView.setImageResource(R.drawable.menu_print);
        } else if (imgId == SIMainActivity.kMenuAide) {
            pictoImageView.setImageResource(R.drawable.menu_help);
        } else if (imgId == SIMainActivity.kMenuOuPhoto) {
            pictoImageView.setImageResource(R.drawable.menu_orders);
        } else if (imgId == SIMainActivity.kMenuFactures) {
            pictoImageView.setImageResource(R.drawable.menu_factures);
        } else if (imgId == SIMainActivity.kMenuPorteMonnaie) {
            pictoImageView.setImageResource(R.drawable.menu_wallet);
        } else if (imgId == SIMainActivity.kMenuMonCompte) {
            pictoImageView.setImageResource(R.drawable.menu_account);
        } else {
            pictoImageView.setVisibility(View.GONE);
        }

        ImageView helpFlecheImageView = (ImageView) convertView.findViewById(R.id.helpFlecheImageView);
        // Only the help row shows the arrow, with an open or closed drawable chosen from
        // helpMenuOpen at build time; that is why the help toggle calls loadMenu again.
        if (imgId == SIMainActivity.kMenuAide) {
            helpFlecheImageView.setVisibility(View.VISIBLE);
            if (helpMenuOpen) {
                helpFlecheImageView.setImageResource(R.drawable.help_fleche_open);
            } else {
                helpFlecheImageView.setImageResource(R.drawable.help_fleche);
            }
        } else {
            helpFlecheImageView.setVisibility(View.GONE);
        }

        menuContentLayout.addView(convertView);

        return convertView;
    }


    @Override
    public void onResume() {
        super.onResume();
        SIApplication application = (SIApplication)this.getApplication();
        // Publishes this activity on the application object for other code; onDestroy sets it back
        // to null.
        application.mainActivity = this;
        // App API -------------------------------------------------------------------------------
        if (SIAppPreferences.getVariable(this, SIConstantes.kKeyClientId)!=null) {
            SIAppPreferences preferences = new SIAppPreferences(SIMainActivity.this);
            // flux_token holds the time of the last refresh request, formatted "dd/MM/yyyy
            // HH:mm:ss" in the default time zone. With no stored time, the refresh starts at once
            // and the time is recorded.
            if (preferences.getVariable("flux_token")==null) {
                new TokenRefresh().startTask();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                preferences.saveVariable("flux_token",sdf.format(new Date()));
            } else {
                String dateString = preferences.getVariable("flux_token");
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date date = null;
                try {
                    date = sdf.parse(dateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Throttle in seconds. Example: a stored time 700 s old gives minusDates = 700 >
                // 600, so the time is rewritten and the refresh starts; at exactly 600 s nothing
                // happens.
                int max = 600;

                int dateInt = (int) (new Date().getTime() / 1000);
                int datePropositionInt = (int)(date.getTime()/1000);
                int minusDates = dateInt - datePropositionInt;
                if (minusDates>max) {
                    // The timestamp is saved before the task runs, so a failed refresh still waits
                    // another 600 s before the next try.
                    preferences.saveVariable("flux_token",sdf.format(new Date()));
                        new TokenRefresh().startTask();
                }
            }

        }
        // ---------------------------------------------------------------------------------------
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every registered fragment gets every permission result whatever the request code, and
        // unlike onActivityResult the fields are not cleared here.
        if (signatureFragment!=null) {
            signatureFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        if (updateSignatureFragment!=null) {
            updateSignatureFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (appareilPhotoFragment!=null) {
            appareilPhotoFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean forcePhotoBack;
    public boolean lastPhotoIsSelfie;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // First step of a two-step export. Once the user has picked a target for the first image,
        // it is written there as JPEG at quality 100, then a second document picker is launched
        // for "photo_ind.jpg", whose result comes back under the second code.
        if (requestCode == 0x0001e5c1 && resultCode == RESULT_OK) {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            }
            if (uri != null) {
                try {
                    // Mode "w" opens the picked document for writing; the stream is closed before
                    // its descriptor.
                    ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(uri, "w");
                    FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                    bitmapToDownload.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

                    fileOutputStream.flush();
                    fileOutputStream.close();

                    pfd.close();
                } catch (IOException e) {

                }
            }
            // The second picker is launched whenever the first returns RESULT_OK, even if no URI
            // came back.
            Intent intent = new Intent(android.content.Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/jpg");
            intent.putExtra(Intent.EXTRA_TITLE,"photo_ind.jpg");
            startActivityForResult(intent, 0x0001e5c2);
        }
        if (requestCode == 0x0001e5c2 && resultCode == RESULT_OK) {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            }
            if (uri != null) {
                try {
                    ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(uri, "w");
                    FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                    // PNG is lossless, so the quality argument 100 has no effect on the output.
                    bitmapIndToDownload.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

                    fileOutputStream.flush();
                    fileOutputStream.close();

                    pfd.close();
                } catch (IOException e) {

                }
            }
        }
        if (appareilPhotoFragment!=null) {
            // The camera fragment gets only results under this request code and is then cleared;
            // results under other codes leave it registered.
            if (requestCode==0x751) {
                appareilPhotoFragment.onActivityResult(requestCode,resultCode,data);
                appareilPhotoFragment = null;
            }
        }
        if (requestCode==GOOGLE_SIGN_IN) {
            if (connecterFragment != null) {
                // getResult throws ApiException when sign-in failed or was cancelled, which routes
                // to connexionGoogleKO; nothing is delivered when connecterFragment is null.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    connecterFragment.connexionGoogleOk(account);
                } catch (ApiException e) {
                    connecterFragment.connexionGoogleKO();
                }
            }
        }
        if (requestCode == LOAD_PAYMENT_DATA_REQUEST_CODE) {
            switch (resultCode) {
                // Value passed in RESULT_OK from an activity you launched for result
                //   get information from the result Intent
                case Activity.RESULT_OK:
                    // On RESULT_OK with data, every registered payment fragment is told and
                    // cleared; RESULT_OK with null data, or any other result code, leaves all four
                    // registered.
                    if (data != null) {
                        if (paiementPorteMonnaieFragment!=null) {
                            paiementPorteMonnaieFragment.onGooglePayResult(data);
                            paiementPorteMonnaieFragment = null;
                        }
                        if (paiementFragment!=null) {
                            paiementFragment.onGooglePayResult(data);
                            paiementFragment = null;
                        }
                        if (paiementAddOfferFragment!=null) {
                            paiementAddOfferFragment.onGooglePayResult(data);
                            paiementAddOfferFragment = null;
                        }
                        if (recapCommandeFragment!=null) {
                            recapCommandeFragment.onGooglePayResult(data);
                            recapCommandeFragment = null;
                        }

                    }
                    break;

                // Value passed in RESULT_CANCELED from an activity you launched for result
                case Activity.RESULT_CANCELED:
                    if (paiementPorteMonnaieFragment!=null) {
                        paiementPorteMonnaieFragment.googlePayCancelled();
                        paiementPorteMonnaieFragment = null;
                    }
                    if (paiementFragment!=null) {
                        paiementFragment.googlePayCancelled();
                        paiementFragment = null;
                    }
                    if (paiementAddOfferFragment!=null) {
                        paiementAddOfferFragment.googlePayCancelled();
                        paiementAddOfferFragment = null;
                    }
                    if (recapCommandeFragment!=null) {
                        recapCommandeFragment.googlePayCancelled();
                        recapCommandeFragment = null;
                    }
                    break;
                default:
                    break;
            }
            // Returning here keeps the payment fragments' Stripe branches below from also seeing
            // this result.
            return;
        }
        // Request code 123 carries a signature as an encoded bitmap in the "bitmap" extra; null
        // data counts as cancelled. Clearing the field afterwards stops the generic forward just
        // below from delivering it twice.
        if (requestCode==123) {
            if (signatureFragment != null) {
                if (data != null) {
                    byte[] byteArray = data.getByteArrayExtra("bitmap");
                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                    signatureFragment.validateBitmap(bitmap);
                } else {
                    signatureFragment.cancel();
                }
                signatureFragment = null;
            }
        }
        // A signature fragment still registered at this point receives any other result and is
        // cleared, so it consumes the first result that reaches here whatever its request code.
        if (signatureFragment!=null) {
            signatureFragment.onActivityResult(requestCode,resultCode,data);
            signatureFragment = null;
        }

        // Same flow as above for the signature-update screen: it decodes the "bitmap" extra, or
        // cancels on null data.
        if (requestCode==123) {
            if (updateSignatureFragment != null) {
                if (data != null) {
                    byte[] byteArray = data.getByteArrayExtra("bitmap");
                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                    updateSignatureFragment.validateBitmap(bitmap);
                } else {
                    updateSignatureFragment.cancel();
                }
                updateSignatureFragment = null;
            }
        }
        // As with signatureFragment, any other result reaching this point is forwarded once and
        // the field is cleared.
        if (updateSignatureFragment!=null) {
            updateSignatureFragment.onActivityResult(requestCode,resultCode,data);
            updateSignatureFragment = null;
        }
        // Authentification 3D Secure en attente, sinon résultat du paiement Stripe
        if ((paiementFragment!=null) && (paiementFragment.toAuthenticate)) {
            paiementFragment.authenticatePayment();
            paiementFragment.toAuthenticate = false;
        } else if ((paiementFragment != null) && ((requestCode == 50000) || (requestCode == 115536))) {
            // Only Succeeded calls paymentOK; RequiresPaymentMethod, every other status and any
            // error call paymentKO. The callbacks read the field when they fire, not when they
            // were registered.
            paiementFragment.stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
                @Override
                public void onSuccess(@NonNull PaymentIntentResult result) {
                    StripeIntent.Status status = result.getIntent().getStatus();

                    if (status == StripeIntent.Status.Succeeded) {
                        paiementFragment.paymentOK();
                    } else if (StripeIntent.Status.RequiresPaymentMethod == status) {
                        paiementFragment.paymentKO();
                    } else {
                        paiementFragment.paymentKO();
                    }

                }
                @Override
                public void onError(@NonNull Exception e) {
                    paiementFragment.paymentKO();
                }
            });
        }
        // Authentification 3D Secure en attente, sinon résultat du paiement Stripe
        if ((paiementAddOfferFragment!=null) && (paiementAddOfferFragment.toAuthenticate)) {
            paiementAddOfferFragment.authenticatePayment();
            paiementAddOfferFragment.toAuthenticate = false;
        } else if ((paiementAddOfferFragment != null) && ((requestCode == 50000) || (requestCode == 115536))) {
            paiementAddOfferFragment.stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
                @Override
                public void onSuccess(@NonNull PaymentIntentResult result) {
                    StripeIntent.Status status = result.getIntent().getStatus();

                    if (status == StripeIntent.Status.Succeeded) {
                        paiementAddOfferFragment.paymentOK();
                    } else if (StripeIntent.Status.RequiresPaymentMethod == status) {
                        paiementAddOfferFragment.paymentKO();
                    } else {
                        paiementAddOfferFragment.paymentKO();
                    }

                }
                @Override
                public void onError(@NonNull Exception e) {
                    paiementAddOfferFragment.paymentKO();
                }
            });
        }
        // Authentification 3D Secure en attente, sinon résultat du paiement Stripe
        if ((recapCommandeFragment!=null) && (recapCommandeFragment.toAuthenticate)) {
            recapCommandeFragment.authenticatePayment();
            recapCommandeFragment.toAuthenticate = false;
        } else if ((recapCommandeFragment != null) && ((requestCode == 50000) || (requestCode == 115536))) {
            recapCommandeFragment.stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
                @Override
                public void onSuccess(@NonNull PaymentIntentResult result) {
                    StripeIntent.Status status = result.getIntent().getStatus();

                    if (status == StripeIntent.Status.Succeeded) {
                        recapCommandeFragment.paymentOK();
                    } else if (StripeIntent.Status.RequiresPaymentMethod == status) {
                        recapCommandeFragment.paymentKO();
                    } else {
                        recapCommandeFragment.paymentKO();
                    }

                }
                @Override
                public void onError(@NonNull Exception e) {
                    recapCommandeFragment.paymentKO();
                }
            });
        }
        // Authentification 3D Secure en attente, sinon résultat du paiement Stripe
        if ((paiementPorteMonnaieFragment!=null) && (paiementPorteMonnaieFragment.toAuthenticate)) {
            paiementPorteMonnaieFragment.authenticatePayment();
            paiementPorteMonnaieFragment.toAuthenticate = false;
        } else if ((paiementPorteMonnaieFragment != null) && ((requestCode == 50000) || (requestCode == 115536))) {
            paiementPorteMonnaieFragment.stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
                @Override
                public void onSuccess(@NonNull PaymentIntentResult result) {
                    StripeIntent.Status status = result.getIntent().getStatus();

                    if (status == StripeIntent.Status.Succeeded) {
                        paiementPorteMonnaieFragment.paymentOK();
                    } else if (StripeIntent.Status.RequiresPaymentMethod == status) {
                        paiementPorteMonnaieFragment.paymentKO();
                    } else {
                        paiementPorteMonnaieFragment.paymentKO();
                    }

                }
                @Override
                public void onError(@NonNull Exception e) {
                    paiementPorteMonnaieFragment.paymentKO();
                }
            });
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        SIApplication application = (SIApplication)this.getApplication();
        // Clears the reference set in onResume so the application object does not keep pointing at
        // a destroyed activity.
        application.mainActivity = null;
    }

    /**
     * Fetches translated anomaly texts and stores each one in preferences under its own key, where
     * other code can look it up.
     */
    public class GetAnomalies extends SIAsyncTask {
        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = SIRecadrageWebServices.getAnomaliesTranslated(SIMainActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            // Nothing is saved on an error, a null result or an empty array, so values stored
            // earlier are kept.
            if ((resultFlux != null) && (!resultFlux.isError())) {
                if ((resultFlux.getDataArray()!=null) && (resultFlux.getDataArray().length()>0)) {
                    SIAppPreferences preferences = new SIAppPreferences(SIMainActivity.this);
                    // Each element should be an object with one key; only the first key from
                    // keys() is saved. An element that cannot be read raises JSONException, stays
                    // null and is skipped, and the loop goes on to the next.
                    for (int i=0;i<resultFlux.getDataArray().length();i++) {
                        JSONObject object = null;
                        try {
                            object = (JSONObject) resultFlux.getDataArray().get(i);
                        } catch (JSONException e) {

                        }
                        if (object!=null) {
                            String key = object.keys().next();
                            if (key!=null) {
                                try {
                                    preferences.saveVariable(key, object.getString(key));
                                } catch (JSONException e) {

                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Asks the server for new tokens, then always chains GetUserInfo, whether or not the refresh
     * succeeded.
     */
    public class TokenRefresh extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = SIWebServices.tokenRefresh(SIMainActivity.this);

            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            // Token and refresh token each have their own try, so a reply missing one still saves
            // the other.
            if ((resultFlux != null) && (!resultFlux.isError())) {
                try {
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyToken, resultFlux.getData().getString("token"));
                } catch (JSONException e) {}
                try {
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyRefreshToken, resultFlux.getData().getString("refresh_token"));
                } catch (JSONException e) {}
            }
            // Started only after both tokens are saved, so the user-info request runs after
            // preferences hold the new values.
            new GetUserInfo().startTask();
        }

    }
    /**
     * Reloads the profile and writes each field back into the same preference keys that logout
     * clears.
     */
    public class GetUserInfo extends SIAsyncTask {

        public SIResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = SIWebServices.getUserInfo(SIMainActivity.this);

            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            // On an error, nothing is overwritten and the stored profile stays as it was.
            if ((resultFlux != null) && (!resultFlux.isError())) {
                try {
                    // Each field has its own try, so a missing key skips only that field. The id
                    // is stored raw and sent to Firebase only as its SHA-256 digest, as in
                    // onCreate.
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientId, resultFlux.getData().getString("id"));
                    mFirebaseAnalytics.setUserId(SIUtils.sha256(""+resultFlux.getData().getString("id")));
                } catch (JSONException e) {}
                try {
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientEmail, resultFlux.getData().getString("email"));
                } catch (JSONException e) {}
                try {
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientNom, resultFlux.getData().getString("last_name"));
                } catch (JSONException e) {}
                try {
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientPrenom, resultFlux.getData().getString("first_name"));
                } catch (JSONException e) {}
                try {
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientAdresse, resultFlux.getData().getString("address"));
                } catch (JSONException e) {}
                try {
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientCodePostal, resultFlux.getData().getString("postalCode"));
                } catch (JSONException e) {}
                try {
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientVille, resultFlux.getData().getString("city"));
                } catch (JSONException e) {}
                try {
                    // The response key is "Country" with a capital C, unlike the other lower-case
                    // or camelCase keys.
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientPays, resultFlux.getData().getString("Country"));
                } catch (JSONException e) {}
                try {
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyClientTelephone, resultFlux.getData().getString("phone"));
                } catch (JSONException e) {}
                try {
                    // Tokens are saved again from this reply, replacing those stored by
                    // TokenRefresh whenever the reply has them.
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyToken, resultFlux.getData().getString("token"));
                } catch (JSONException e) {}
                try {
                    SIAppPreferences.saveVariable(SIMainActivity.this, SIConstantes.kKeyRefreshToken, resultFlux.getData().getString("refresh_token"));
                } catch (JSONException e) {}
            }

        }

    }

}
