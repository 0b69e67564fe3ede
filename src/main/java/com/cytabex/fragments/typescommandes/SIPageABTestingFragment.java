package com.cytabex.fragments.typescommandes;

/**
 * Page du choix du type de document pour le groupe "B" de l'A/B test recu avec les pays
 * (SICountriesFragment l'ouvre quand currentCommande.getCodeAB() vaut "B") : la page de SITypesFragment,
 * qui pour ce code ne garde que les types payants.
 */
public class SIPageABTestingFragment extends SITypesFragment {
}
