/*
 * Shows one legal document picked by a key string. Four keys load a web page in a WebView when the
 * device reports a network, the disclaimer key shows bundled text, and any other key or a failed
 * page load shows a notice with link info instead. onCreate restores the key and the first-start
 * flag and takes the host activity as the RecordCallback; onActivityCreated then binds the views
 * and calls setupContent, which fills url and the link strings, installs a WebViewClient and
 * passes the network state to showContent. The fields pageLoaded and url are shared by
 * setupContent, the client callbacks and showContent, so a main-frame error rewrites them and
 * calls showContent again.
 */
package com.torrorex.calculythm.converter;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.callbacks.RecordCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

public class TermsFragment2 extends Fragment {
    /**
     * Key that selects the document; setupContent and showContent each map it to their own number,
     * and any unknown key reaches their default branches.
     */
    private String termsType;
    /**
     * Passed to the activity on back and decides which flags onActivityCreated sends; saved and
     * restored with termsType.
     */
    private boolean fromFirstStart;

    /**
     * Set true just before a web load and false by a main-frame error; onPageFinished reads it to
     * show or hide the WebView, because onPageFinished can still run after an error.
     */
    private boolean pageLoaded;

    private RecordCallback navigator;
    private Resources resources;
    private ProgressBar progressBar;
    private WebView webView;
    private TextView introText;
    private TextView disclaimerText;
    private TextView noConnectionText;
    private TextView weblinkInfoText;
    private TextView weblinkText;
    private ImageView infoButton;

    private String linkInfo;
    private String linkText;
    /**
     * Set by setupContent; the disclaimer's "N/A" is never loaded, because showContent's
     * disclaimer branch does not call loadUrl.
     */
    private String url;

    /**
     * Asks the activity to pop this fragment off the back stack, passing the first-start flag
     * through.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigator.onRecordSaved("fragment_View_Terms_key", "Pop_Backstack", "", fromFirstStart);
        }
    };

    /**
     * termsType and fromFirstStart can be replaced later by the saved values in onCreate.
     */
    public TermsFragment2(String termsType, boolean fromFirstStart) {
        this.termsType = termsType;
        this.fromFirstStart = fromFirstStart;
    }

    /**
     * Used by the framework when it recreates this fragment; onCreate reads the saved values.
     */
    public TermsFragment2() {
    }

    /**
     * True only when an active network is connected or connecting; any exception, such as the
     * NullPointerException from requireNonNull when the fragment has no activity, leaves the
     * result false, so showContent takes its offline branch.
     */
    private boolean isNetworkAvailable() {
        boolean result = false;

        try {
            ConnectivityManager conMgr = (ConnectivityManager)(Objects.requireNonNull(
                    getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE));

            if (conMgr != null) {
                NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    result = true;
                }
            }
        }
        catch (Exception ex) {
            // All errors will result in false.
        }

        return result;
    }

    /**
     * Its key-to-number mapping differs from the one in showContent: "Privacy_Key" is 1 here but 2
     * there, and the disclaimer is 4 here but 0 there.
     */
    private void setupContent() {
        final int type;

        switch (termsType) {
            case "Terms_Of_Use_Key":
                type = 0;
                break;

            case "Privacy_Key":
                type = 1;
                break;

            case "EULA_Key":
                type = 2;
                break;

            case "Subscription_Key":
                type = 3;
                break;

            case "Disclaimer_Key":
                type = 4;
                break;

            default:
                // An unknown key gets no WebViewClient, an empty url and the all-documents link
                // text; showContent then shows the problem notice.
                type = -1;
        }

        switch (type) {
            case 0:
                url = "https://www.vendor-docs.example/terms-app";
                introText.setVisibility(View.GONE);
                linkInfo = resources.getString(R.string.linkinfo_terms_of_use);
                linkText = resources.getString(R.string.link_terms_of_use);
                break;

            case 1:
                url = "https://www.vendor-docs.example/privacy-app/";
                introText.setVisibility(View.GONE);
                linkInfo = resources.getString(R.string.linkinfo_privacy_policy);
                linkText = resources.getString(R.string.link_privacy_policy);
                break;

            case 2:
                url = "https://www.vendor-docs.example/eula-app/";
                introText.setVisibility(View.GONE);
                linkInfo = resources.getString(R.string.linkinfo_eula);
                linkText = resources.getString(R.string.link_eula);
                break;

            case 3:
                url = "https://www.vendor-docs.example/subscription-terms-app/";
                introText.setVisibility(View.GONE);
                linkInfo = resources.getString(R.string.linkinfo_subscription_terms);
                linkText = resources.getString(R.string.link_subscription_terms);
                break;

            case 4:
                url = "N/A";
                introText.setVisibility(View.VISIBLE);
                introText.setText(resources.getString(R.string.disclaimer_Text));
                linkInfo = resources.getString(R.string.linkinfo_all_docs);
                linkText = resources.getString(R.string.link_all_docs);
                break;

            default:
                url = "";
                linkInfo = resources.getString(R.string.linkinfo_all_docs);
                linkText = resources.getString(R.string.link_all_docs);
        }

        // Only the four web documents get a WebViewClient; the disclaimer and unknown keys go
        // straight to showContent.
        if (type == 0 || type == 1 || type == 2 || type == 3) {
            // Reset before each load so an earlier failed load does not keep the new page hidden.
            pageLoaded = true;

            // The onReceivedError overload that takes a WebResourceRequest exists only from API 23
            // (M), so older devices get a client with the older overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Device is M or above
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView webView, String url) {
                        super.onPageFinished(webView, url);
                        // Runs on success and on failure, so the spinner always goes away once
                        // loading ends.
                        progressBar.setVisibility(View.GONE);

                        if (pageLoaded) {
                            TermsFragment2.this.webView.setVisibility(View.VISIBLE);
                        }
                        else {
                            TermsFragment2.this.webView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);

                        // A failed image, script or icon on the page leaves the page shown.
                        if (!request.isForMainFrame()) {
                            return;
                        }

                        // Marks the page failed so that the onPageFinished that follows hides the
                        // WebView rather than showing an error page.
                        pageLoaded = false;

                        TermsFragment2.this.webView.stopLoading();

                        url = "";

                        // With false, the web-document branch of showContent shows the
                        // no-connection text and the link info in place of the page.
                        showContent(false);
                    }
                });
            }
            else {
                // Device is below M
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView webView, String url) {
                        super.onPageFinished(webView, url);
                        progressBar.setVisibility(View.GONE);

                        if (pageLoaded) {
                            TermsFragment2.this.webView.setVisibility(View.VISIBLE);
                        }
                        else {
                            TermsFragment2.this.webView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // The same handling as the branch above, so both API levels show a failed
                        // page the same way. Below M only this overload is called, for the page
                        // itself.
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        pageLoaded = false;

                        TermsFragment2.this.webView.stopLoading();

                        url = "";

                        showContent(false);
                    }
                });
            }
        }

        // The network is checked only once here; a later change in connectivity is not picked up
        // by this code.
        showContent(isNetworkAvailable());
    }

    // Shows the disclaimer, the web page or the offline link info, depending on the terms type and network state.
    private void showContent(boolean networkAvailable) {
        // Disclaimer is 0 here, the four web documents are 1 to 4 and share one branch, and an
        // unknown key is -1.
        int type;

        switch (termsType) {
            case "Terms_Of_Use_Key":
                type = 1;
                break;

            case "Privacy_Key":
                type = 2;
                break;

            case "EULA_Key":
                type = 3;
                break;

            case "Subscription_Key":
                type = 4;
                break;

            case "Disclaimer_Key":
                type = 0;
                break;

            default:
                type = -1;
        }

        switch (type) {
            case 0:
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                // The string resource writes '!' for '<' and '@' for '>', so for example
                // "!b@Note!/b@" becomes "<b>Note</b>" and shows in bold.
                disclaimerText.setText(new SpannableString(Html.fromHtml(resources.getString(R.string.disclaimerDoc_no_sub)
                        .replace("!", "<").replace("@", ">"))));
                disclaimerText.setVisibility(View.VISIBLE);
                noConnectionText.setVisibility(View.GONE);
                break;

            case 1:
            case 2:
            case 3:
            case 4:
                if (networkAvailable) {
                    progressBar.setVisibility(View.VISIBLE);

                    // INVISIBLE keeps the WebView in the layout while the page loads;
                    // onPageFinished makes it visible or hides it.
                    webView.setVisibility(View.INVISIBLE);
                    disclaimerText.setVisibility(View.GONE);
                    noConnectionText.setVisibility(View.GONE);

                    webView.loadUrl(url);
                }
                else {
                    // Offline: any pending load is stopped, and the link info from setupContent is
                    // shown at once, so the info button that toggles it is hidden.
                    progressBar.setVisibility(View.GONE);

                    webView.setVisibility(View.GONE);
                    webView.stopLoading();

                    disclaimerText.setVisibility(View.GONE);
                    noConnectionText.setVisibility(View.VISIBLE);
                    weblinkInfoText.setVisibility(View.VISIBLE);
                    weblinkText.setVisibility(View.VISIBLE);

                    weblinkInfoText.setText(linkInfo);
                    weblinkText.setText(linkText);

                    infoButton.setVisibility(View.GONE);
                }
                break;

            default:
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                disclaimerText.setVisibility(View.GONE);
                noConnectionText.setVisibility(View.VISIBLE);
                // For an unknown key the no-connection view shows the website-problem text in
                // place of its layout text.
                noConnectionText.setText(resources.getString(R.string.problem_website));
                weblinkInfoText.setVisibility(View.VISIBLE);
                weblinkText.setVisibility(View.VISIBLE);

                weblinkInfoText.setText(linkInfo);
                weblinkText.setText(linkText);

                infoButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back under the same keys in onCreate.
        outState.putString("TermsType_Key", termsType);
        outState.putBoolean("From_First_Start_Key", fromFirstStart);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On first start the activity gets (true, false, true), otherwise all three are false;
        // what they mean is decided by the RecordCallback.
        if (fromFirstStart) {
            navigator.onFlagsChanged(true, false, true);
        }
        else {
            navigator.onFlagsChanged(false, false, false);
        }

        // Must be set before setupContent, which reads every string through it.
        resources = Objects.requireNonNull(getActivity()).getResources();

        requireView().findViewById(R.id.backButtonTV).setOnClickListener(backClickListener);

        progressBar = requireView().findViewById(R.id.progressBar);

        webView = requireView().findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // Script is enabled for every page this WebView loads.
        webSettings.setJavaScriptEnabled(true);

        introText = requireView().findViewById(R.id.introTV);
        disclaimerText = requireView().findViewById(R.id.disclaimerTV);
        // Lets long disclaimer text scroll inside its TextView.
        disclaimerText.setMovementMethod(new ScrollingMovementMethod());

        noConnectionText = requireView().findViewById(R.id.noConnectionTV);
        weblinkInfoText = requireView().findViewById(R.id.weblinkInfoTV);
        weblinkText = requireView().findViewById(R.id.weblinkTV);
        // The link views start hidden; the info button or the offline branch shows them.
        weblinkInfoText.setVisibility(View.GONE);
        weblinkText.setVisibility(View.GONE);

        infoButton = requireView().findViewById(R.id.infoButtonTV);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the link views; when showing them it refills them from linkInfo and
                // linkText set by setupContent.
                if (weblinkInfoText.getVisibility() == View.VISIBLE) {
                    weblinkInfoText.setVisibility(View.GONE);
                    weblinkText.setVisibility(View.GONE);
                }
                else {
                    weblinkInfoText.setVisibility(View.VISIBLE);
                    weblinkText.setVisibility(View.VISIBLE);

                    weblinkInfoText.setText(linkInfo);
                    weblinkText.setText(linkText);
                }
            }
        });

        // Runs after every view lookup, since it and showContent write to those views.
        setupContent();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.setCurrentScreen(getActivity(), "Fragment_View_Terms", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the constructor values, because the framework rebuilds
        // the fragment with the no-argument constructor.
        if(savedInstanceState != null) {
            // Saved state wins over the constructor values; a missing type falls back to the
            // disclaimer.
            termsType = savedInstanceState.getString("TermsType_Key", "Disclaimer_Key");
            fromFirstStart = savedInstanceState.getBoolean("From_First_Start_Key", false);
        }
        else {
            // A new instance with a null or empty type, such as one made with the no-argument
            // constructor, falls back to the disclaimer.
            if (termsType == null || termsType.equals("")) {
                termsType = "Disclaimer_Key";
            }
        }

        // The cast throws ClassCastException if the host activity does not implement
        // RecordCallback.
        navigator = (RecordCallback)getActivity();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_view_terms
                , container, false);
    }
}
