/*
 * Shows a cookie-consent bottom sheet that the user cannot cancel, and passes each choice to the
 * home fragment held in accueilFragment. setupDialog inflates the layout, binds the views, then
 * wires reject all, accept all, preferences and a link inside the consent text. Each of these
 * calls accueilFragment and dismisses the sheet. onStart closes the sheet if it has no attached
 * home fragment, so the handlers only run against a live one.
 */
package com.cytabex.fragments.accueil;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cytabex.R;
import com.cytabex.activities.SIMainActivity;

import java.util.Objects;

public class CookieBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * Nothing in this class assigns it; it stays null after the system recreates the sheet, which
     * onStart catches.
     */
    public SIAccueilFragment accueilFragment;
    private Context context;
    private TextView rejectAllTV;
    private TextView consentPopupPrincipalTV;
    private LinearLayout preferenceLayout;
    private LinearLayout acceptAllLayout;
    private SIMainActivity activity;



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so setupDialog can inflate with the attached context.
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // recreee par le systeme (rotation...) sans son accueil, ou son accueil remplace : l'accueil affiche ouvre la sienne
        if (accueilFragment == null || !accueilFragment.isAdded()) dismiss();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Back press and outside taps do nothing, so the user has to pick one of the three options
        // or the link.
        setCancelable(false);
        View contentView = View.inflate(context, R.layout.fragment_cookie_bottom_sheet, null);
        dialog.setContentView(contentView);

        ((View) contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);

        // Must run before the listener and span setup below, which use the four fields it fills.
        findViews(contentView);

        // Set up clickable span for consent popup principal text view
        consentPopupPrincipalTV.setText(getClickableText());

        // Without a link movement method, taps on the ClickableSpan in this text are not
        // delivered.
        consentPopupPrincipalTV.setMovementMethod(LinkMovementMethod.getInstance());

        // Set up under line and on click listener for reject all
        underlineTextView(rejectAllTV);

        rejectAllTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reject all cookies
                accueilFragment.rejectAll();

                // close bottom sheet
                dismiss();

            }
        });

        // Set on click listener for accept all
        acceptAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // accept all cookies
                accueilFragment.acceptAll();

                // close bottom sheet
                dismiss();

            }
        });

        // Set on click listener for preference layout
        preferenceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // close bottom sheet
                dismiss();

                // show cookie preferences
                accueilFragment.showPreferences();

            }
        });

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Repeats the non-cancelable flag on the dialog itself once the view exists.
        Objects.requireNonNull(getDialog()).setCancelable(false);
    }


    // Method to get clickable spans for consent popup principal text view
    private SpannableString getClickableText() {
        final String textToClick = getResources().getString(R.string.text_to_link_consent);
        final String WORD = getResources().getString(R.string.text_consent_popup_principal);
        SpannableString spannableString = new SpannableString(WORD);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                accueilFragment.showPrivacyPolicy();
                // close bottom sheet
                dismiss();

            }
        };
        // The link string must occur inside the main string, because indexOf returns -1 otherwise
        // and setSpan rejects a negative start. For example, main text "Read our policy" with link
        // "policy" gives start 9 and end 15.
        int startIndex = WORD.indexOf(textToClick);
        int endIndex = startIndex + textToClick.length();
        spannableString.setSpan(clickableSpan, startIndex, endIndex, 0);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLACK);
        // Colours the same range as the clickable span, so the link shows in black.
        spannableString.setSpan(foregroundColorSpan, startIndex, endIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    // Method to underline text view
    private void underlineTextView(TextView textView) {
        CharSequence seq = textView.getText();
        SpannableString spanString = new SpannableString(seq);
        // Covers the whole current text, from 0 to its length, so the layout's label must already
        // be set when this runs.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spanString);
    }

    // Method to find views
    private void findViews(View view) {
        rejectAllTV = view.findViewById(R.id.tv_reject_all_cookie_bottom_sheet);
        consentPopupPrincipalTV = view.findViewById(R.id.tv_consent_popup_principal);
        preferenceLayout = view.findViewById(R.id.view_preference_cookie_bottom_sheet);
        acceptAllLayout = view.findViewById(R.id.view_accept_all_cookie_bottom_sheet);
    }
}
