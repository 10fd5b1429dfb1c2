package com.torrorex.calculythm.converter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Annotation;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrorex.calculythm.MainActivity;
import com.torrorex.calculythm.R;
import com.torrorex.calculythm.callbacks.RecordCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

// Shows terms of use and related documents on startup, when asked to view terms or when terms are updated
public class TermsFragment extends Fragment {
    private RecordCallback host;
    private SharedPreferences.Editor prefsEditor; // Used to write to storage
    TextView disclaimerButton; // Buttons to all documents
    TextView eulaButton;
    TextView privacyButton;
    TextView subscriptionButton;
    TextView termsOfUseButton;

    /**
     * Either First_Start_Key or a string naming the updated documents. Buttons are matched by
     * substrings such as "eula" or "terms_use".
     */
    private String termsType; // First_Start_Key or the names of updated documents

    // When using this fragment use this constructor to show updated and/or first start documents
    public TermsFragment(String termsType) {
        this.termsType = termsType;
    }

    // Used by the framework when it recreates this fragment; onCreate reads termsType from the saved state
    public TermsFragment() {
    }

    // Hides the buttons of documents not named in termsType
    private void updateButtonVisibility() {
        // contains is a substring test, so each document's key must not appear inside another
        // document's name.
        if (!termsType.contains("disclaimer")) {
            disclaimerButton.setVisibility(View.GONE);
        }
        if (!termsType.contains("eula")) {
            eulaButton.setVisibility(View.GONE);
        }
        if (!termsType.contains("privacy")) {
            privacyButton.setVisibility(View.GONE);
        }
        if (!termsType.contains("terms_use")) {
            termsOfUseButton.setVisibility(View.GONE);
        }
        if (!termsType.contains("sub_terms")) {
            subscriptionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("TermsType_Key", termsType);
    }

    // Set up click listeners once the activity has been created
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        host.onFlagsChanged(false, false, false);

        Resources res = Objects.requireNonNull(getActivity()).getResources();
        SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("SharedPrefs_Application_Key", Context.MODE_PRIVATE);
        // The editor is kept as a field so the accept listener can write with it later.
        prefsEditor = prefs.edit();

        TextView topTextView = requireView().findViewById(R.id.introTV);

        disclaimerButton = requireView().findViewById(R.id.disclaimerButtonTV);
        eulaButton = requireView().findViewById(R.id.eulaButtonTV);
        privacyButton = requireView().findViewById(R.id.privacyPolicyButtonTV);
        subscriptionButton = requireView().findViewById(R.id.subscriptionTermsButtonTV);
        termsOfUseButton = requireView().findViewById(R.id.termsOfUseButtonTV);
        View.OnClickListener termsButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.disclaimerButtonTV:
                        host.onRecordSaved("fragment_View_Terms_key", "Add_Fragment", "Disclaimer_Key", false);
                        break;

                    case R.id.termsOfUseButtonTV:
                        host.onRecordSaved("fragment_View_Terms_key", "Add_Fragment", "Terms_Of_Use_Key", false);
                        break;

                    case R.id.privacyPolicyButtonTV:
                        host.onRecordSaved("fragment_View_Terms_key", "Add_Fragment", "Privacy_Key", false);
                        break;

                    case R.id.eulaButtonTV:
                        host.onRecordSaved("fragment_View_Terms_key", "Add_Fragment", "EULA_Key", false);
                        break;

                    case R.id.subscriptionTermsButtonTV:
                        host.onRecordSaved("fragment_View_Terms_key", "Add_Fragment", "Subscription_Key", false);
                        break;
                }
            }
        };

        // Hide all document buttons at first
        // The info button displays the buttons where the user needs to accept the terms by implication
        disclaimerButton.setOnClickListener(termsButtonListener);
        eulaButton.setOnClickListener(termsButtonListener);
        privacyButton.setOnClickListener(termsButtonListener);
        subscriptionButton.setOnClickListener(termsButtonListener);
        termsOfUseButton.setOnClickListener(termsButtonListener);

        disclaimerButton.setVisibility(View.GONE);
        eulaButton.setVisibility(View.GONE);
        privacyButton.setVisibility(View.GONE);
        subscriptionButton.setVisibility(View.GONE);
        termsOfUseButton.setVisibility(View.GONE);

        // Link these buttons with the listener below
        TextView viewTutorialButton = requireView().findViewById(R.id.viewTutorialButtonTV);
        TextView skipTutorialButton = requireView().findViewById(R.id.skipTutorialButtonTV);
        TextView info_tutorial = requireView().findViewById(R.id.infoTutorialTV);

        // For analytics
        Bundle analyticsBundle = new Bundle();
        FirebaseAnalytics fbAnalytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(getActivity()));

        // Method used for buttons dealing with acceptance of terms
        // Update the time when terms where accepted and go either to tutorial or the calculator
        View.OnClickListener termsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long nowMillis = System.currentTimeMillis();
                // The acceptance time is stored both in memory and in preferences, so the rest of
                // the app sees it now and after a restart.
                MainActivity.setTermsAccepted(nowMillis);
                prefsEditor.putLong("Terms_Accepted_Key", nowMillis);

                // Also, reset the outdated terms list
                prefsEditor.putString("Updated_Policies_Key", "");

                prefsEditor.apply();

                // Set bundle as analytics event only if either view tutorial or ok button has been clicked
                if (v.getId() == R.id.viewTutorialButtonTV) {
                    host.onRecordSaved("fragment_Tutorial_key", "Add_Fragment", "First_Start_Key", false);
                    analyticsBundle.putString("view_tutorial", "true");
                } else {
                    // First_Start_Key is only passed on for a first start; after an update the
                    // calculator gets an empty string.
                    String terms = "";
                    if (termsType.equals("First_Start_Key")) {
                        terms = termsType;
                    }
                    host.onRecordSaved("fragment_Calculator_key", "Add_Fragment", terms, true);
                    analyticsBundle.putString("view_tutorial", "false");
                }

                if (termsType.equals("First_Start_Key")) {
                    analyticsBundle.putString("first_start", "true");
                } else {
                    analyticsBundle.putString("first_start", "false");
                }
                // analyticsBundle is shared across clicks, but every key is overwritten each time,
                // so old values cannot leak into a new event.
                fbAnalytics.logEvent("accepted_terms", analyticsBundle);
            }
        };

        // The info button to display the buttons where the user needs to accept the terms by implication
        TextView info_terms = requireView().findViewById(R.id.infoTermsTV);

        // The cast only works if the string resource contains markup; a plain string comes back as
        // a String and this cast throws.
        SpannedString spannedText = (SpannedString) res.getText(R.string.message_accept_terms_implied);
        Annotation[] annotations = spannedText.getSpans(0, spannedText.length(), Annotation.class);
        SpannableString intro_spannable = new SpannableString(spannedText);

        // Get color from linked string by language
        for (Annotation annotation : annotations) {
            // Only annotations with color="light" are colored; other keys or values are left
            // unstyled. Each translation marks its own span, so the colored part follows the
            // language.
            if (annotation.getKey().equals("color")) {
                String color = annotation.getValue();
                if (color.equals("light")) {
                    intro_spannable.setSpan(
                            new ForegroundColorSpan(res.getColor(R.color.button_action_20light, getActivity().getTheme())),
                            spannedText.getSpanStart(annotation),
                            spannedText.getSpanEnd(annotation),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        info_terms.setText(intro_spannable);


        viewTutorialButton.setOnClickListener(termsListener);
        skipTutorialButton.setOnClickListener(termsListener);
        info_terms.setOnClickListener(introClickListener);

        // When terms were updated, show the update message and drop the tutorial option
        if (!termsType.equals("First_Start_Key")) {
            topTextView.setText(res.getString(R.string.message_updated_terms));
            viewTutorialButton.setVisibility(View.GONE);
            info_tutorial.setVisibility(View.GONE);
            skipTutorialButton.setText(res.getString(R.string.continue_text));
        }
    }

    // When the user clicks on info footer text they will see which terms are viewable
    // Toggle the availability of corresponding buttons
    private View.OnClickListener introClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On first start, every document except the subscription terms is shown. After an
            // update, only the documents named in termsType are shown.
            if (termsType.equals("First_Start_Key")) {
                disclaimerButton.setVisibility(View.VISIBLE);
                eulaButton.setVisibility(View.VISIBLE);
                privacyButton.setVisibility(View.VISIBLE);
                subscriptionButton.setVisibility(View.GONE);
                termsOfUseButton.setVisibility(View.VISIBLE);
            } else {
                // All start hidden, so all are shown first and the unnamed ones hidden again.
                disclaimerButton.setVisibility(View.VISIBLE);
                eulaButton.setVisibility(View.VISIBLE);
                privacyButton.setVisibility(View.VISIBLE);
                subscriptionButton.setVisibility(View.VISIBLE);
                termsOfUseButton.setVisibility(View.VISIBLE);
                updateButtonVisibility();
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // A restored state wins over the constructor value. If the key is missing, it falls back
        // to a first start.
        if (bundle != null) {
            termsType = bundle.getString("TermsType_Key", "First_Start_Key");
        } else {
            // A null or empty type is treated as a first start.
            if (termsType == null || termsType.equals("")) {
                termsType = "First_Start_Key";
            }
        }

        host = (RecordCallback) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accept_terms, container, false);
    }
}
