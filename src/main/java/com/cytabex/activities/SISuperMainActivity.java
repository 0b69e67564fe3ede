package com.cytabex.activities;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cytabex.R;
import com.cytabex.adapters.SINewCommandesAdapter;
import com.cytabex.models.SICommande;
import com.cytabex.utils.SIAppPreferences;
import com.cytabex.utils.SIConstantes;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Navigation des ecrans dans R.id.fragmentLayout.
 * setFragment : l'ecran devient la nouvelle racine (pile videe) ; pushFragment : l'ecran s'empile
 * au-dessus du precedent, qui reste tel quel (cache) ; back : retour a l'ecran precedent.
 * Le booleen "anime" : fondu de l'ecran (false pour les ecrans ouverts et fermes sans transition).
 */
public class SISuperMainActivity extends AppCompatActivity {

    public void setFragment(Fragment fragment, boolean anime) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.fragmentLayout, fragment).commit();
        animer(anime);
    }

    public void pushFragment(Fragment fragment, boolean anime) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // l'ecran du dessus une fois faits les changements en attente (un back() juste avant, par exemple) ;
        // appele pendant une transaction (un ecran qui en ouvre un autre des sa creation), il est deja en place
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException dejaEnCours) {
        }
        Fragment current = fragmentManager.findFragmentById(R.id.fragmentLayout);
        fragmentManager.beginTransaction().hide(current).add(R.id.fragmentLayout, fragment).addToBackStack(null).commit();
        animer(anime);
    }

    public void back(boolean anime) {
        getSupportFragmentManager().popBackStack();
        animer(anime);
    }

    private void animer(boolean anime) {
        if (anime) {
            View fragmentLayout = findViewById(R.id.fragmentLayout);
            fragmentLayout.setAlpha(0f);
            fragmentLayout.animate().alpha(1f).setDuration(250);
        }
    }

    // Universal Image Loader (vignettes des commandes), avec le jeton de la session en cours :
    // rappele par loadMenu() a chaque connexion / deconnexion
    public void initImageConfig() {
        SINewCommandesAdapter adapter = new SINewCommandesAdapter(this, R.layout.row_commande_new, new ArrayList<SICommande>());
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(adapter.new CustomImageDownloader(this, SIAppPreferences.getVariable(this, SIConstantes.kKeyToken)))
                .build();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(configuration);
    }
}
