/*
 * Shows the about screen and turns its buttons into requests to the host activity. onCreate stores
 * the activity as the RecordCallback host, onCreateView inflates the layout, and onActivityCreated
 * sends the host a flag change, attaches one shared listener to every button, hides the
 * subscription terms button and reports the screen name to Firebase Analytics. In the listener,
 * the document buttons ask the host to add the terms viewer with a document key, and OK pops the
 * back stack. The feedback and rating buttons open dialogs and also log an analytics event.
 */
package com.torrorex.calculythm.converter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.callbacks.RecordCallback;
import com.torrorex.calculythm.dialogs.DialogUtils;
import com.torrorex.calculythm.dialogs.RatingPrompt;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

// Display info to the user about the app
public class AboutFragment extends Fragment {
    private RecordCallback host;

    public AboutFragment() {
    }

    // Set up click listeners once the activity has been created
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // host is already set here, because onCreate assigns it and runs before onActivityCreated.
        host.onFlagsChanged(true, false, true);

        //// UI Interaction ////
        requireView().findViewById(R.id.feedbackButtonTV).setOnClickListener(clickListener);
        requireView().findViewById(R.id.ratingButtonTV).setOnClickListener(clickListener);
        requireView().findViewById(R.id.disclaimerButtonTV).setOnClickListener(clickListener);
        requireView().findViewById(R.id.termsOfUseButtonTV).setOnClickListener(clickListener);
        requireView().findViewById(R.id.privacyPolicyButtonTV).setOnClickListener(clickListener);
        requireView().findViewById(R.id.eulaButtonTV).setOnClickListener(clickListener);

        TextView subscriptionTv = requireView().findViewById(R.id.subscriptionTermsButtonTV);
        subscriptionTv.setOnClickListener(clickListener);
        subscriptionTv.setVisibility(View.GONE);
        requireView().findViewById(R.id.okButtonTV).setOnClickListener(clickListener);

        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Fragment_About", null);
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The cast throws ClassCastException unless the hosting activity implements
        // RecordCallback, so every activity that shows this fragment must implement it.
        host = (RecordCallback) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }


    // For user interaction
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty string marks that no analytics event is logged. Only the feedback and
            // rating cases replace it, so the check after the switch logs just those two clicks.
            String feedbackType = "";
            switch (v.getId()) {
                case R.id.feedbackButtonTV:
                    DialogUtils.showFeedbackDialog(getActivity());
                    feedbackType = "Feedback";
                    break;

                case R.id.ratingButtonTV:
                    // requireNonNull throws if the fragment is no longer attached to an activity
                    // when the click arrives.
                    RatingPrompt.showRatingIfDue(Objects.requireNonNull(getActivity()), true);
                    feedbackType = "Rating";
                    break;

                case R.id.disclaimerButtonTV:
                    host.onRecordSaved("fragment_View_Terms_key", "Add_Fragment", "Disclaimer_Key", true);
                    break;

                case R.id.termsOfUseButtonTV:
                    host.onRecordSaved("fragment_View_Terms_key", "Add_Fragment", "Terms_Of_Use_Key", true);
                    break;

                case R.id.privacyPolicyButtonTV:
                    host.onRecordSaved("fragment_View_Terms_key", "Add_Fragment", "Privacy_Key", true);
                    break;

                case R.id.eulaButtonTV:
                    host.onRecordSaved("fragment_View_Terms_key", "Add_Fragment", "EULA_Key", true);
                    break;

                case R.id.subscriptionTermsButtonTV:
                    host.onRecordSaved("fragment_View_Terms_key", "Add_Fragment", "Subscription_Key", true);
                    break;

                // The default case shares the OK branch, so a click from any view id not listed
                // here also pops the back stack.
                case R.id.okButtonTV:
                default:
                    host.onRecordSaved("fragment_About_key", "Pop_Backstack", "", true);
                    break;
            }

            if (!feedbackType.equals("")) {
                // The event carries one parameter naming the button that was used, for example
                // feedback_type = Rating.
                Bundle bundle = new Bundle();
                bundle.putString("feedback_type", feedbackType);
                FirebaseAnalytics.getInstance(Objects.requireNonNull(getActivity())).logEvent("user_initiated_feedback", bundle);
            }
        }
    };
}
