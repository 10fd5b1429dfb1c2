package com.torrorex.calculythm.converter;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.adapters.TutorialAdapter;
import com.torrorex.calculythm.callbacks.RecordCallback;
import com.torrorex.calculythm.dialogs.InfoDialogs;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Shows the tutorial pages in a horizontal list with one dot per page; the dot of the visible page
 * is drawn dark and the others grey.
 */
public class TutorialFragment extends Fragment {
    private FragmentManager fragmentManager;
    private RecordCallback navigator;
    private Resources resources;

    private int activePage;
    private int pageCount;

    private TextView[] dots;
    private LinearLayout dotsLayout;
    private RecyclerView tutorialRecycler;

    private boolean firstStart;

    /**
     * On first start, back never pops; it shows a toast and adds the calculator instead.
     * Otherwise, when fragmentManager.getBackStackEntryCount() is below 2 the calculator is added, and from 2 upwards
     * this fragment is popped.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (firstStart) {
                showFirstStartToast();
            }
            else{
                if(fragmentManager.getBackStackEntryCount() < 2) {
                    navigator.onRecordSaved("fragment_Calculator_key", "Add_Fragment", "", true);
                }
                else {
                    navigator.onRecordSaved("fragment_Tutorial_key", "Pop_Backstack", "", true);
                }
            }
        }
    };

    /**
     * The flag can be replaced later by the value kept in the saved state.
     */
    public TutorialFragment(boolean firstStart) {
        this.firstStart =firstStart;
    }

    /**
     * Used by the framework when it recreates this fragment; onCreate reads the flag from the saved state.
     */
    public TutorialFragment() {
    }

    private void addDots() {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        // One dot per page, so pageCount must already be set by setupRecycler before this runs.
        dots = new TextView[pageCount];

        for (int i =0; i < dots.length; i++) {
            dots[i] = new TextView(getActivity());
            dots[i].setLayoutParams(lp);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(30);
            dots[i].setTextColor(resources.getColor(R.color.grey,
                    Objects.requireNonNull(getActivity()).getTheme()));

            dotsLayout.addView(dots[i]);
        }
    }
    private void setupRecycler() {
        ArrayList<String> tutorialSections = new ArrayList<>();

        tutorialSections.add("Tutorial_Calculator");
        tutorialSections.add("Tutorial_Converter");
        tutorialSections.add("Tutorial_Settings");

        // pageCount follows the list size, 3 here; adding a section adds a page and a dot.
        pageCount = tutorialSections.size();

        boolean oreoColors;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oreoColors = true;
        }
        else {
            oreoColors = false;
        }

        // Sets the info listener for the adapter
        TutorialAdapter adapter = new TutorialAdapter(getActivity(), firstStart, oreoColors);

        adapter.setInfoListener(new TutorialAdapter.OnInfoSelectedListener() {
            @Override
            public void onInfoSelected(String tag) {
                // An empty tag means the item has no info to show, so no dialog opens.
                if(!tag.equals("")) {
                    InfoDialogs.showInfo(Objects.requireNonNull(getActivity()), tag);
                }
            }
        });

        adapter.setItems(tutorialSections);

        // Sets the horizontal Layout Manager for the tutorial recycler
        LinearLayoutManager horizontalLayoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        tutorialRecycler.setLayoutManager(horizontalLayoutManager);
        tutorialRecycler.setHasFixedSize(true);
        tutorialRecycler.setAdapter(adapter);

        // Snapping is only enabled on Oreo and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
            pagerSnapHelper.attachToRecyclerView(tutorialRecycler);
        }

        tutorialRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The active page is read again on every scroll state change, and the other dots
                // are reset afterwards.
                activePage = ((LinearLayoutManager)Objects.requireNonNull(recyclerView.getLayoutManager())).findFirstVisibleItemPosition();

                updateDotColors();
            }
        });
    }

    private void showFirstStartToast() {
        // Explains why back is refused on first start, then moves on to the calculator anyway.
        Toast toast = Toast.makeText(getActivity(), resources
                .getString(R.string.toast_tutorial_in_main), Toast.LENGTH_LONG);

        TextView message = toast.getView().findViewById(android.R.id.message);

        if (message != null) {
            message.setGravity(Gravity.CENTER);
        }

        toast.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();

        navigator.onRecordSaved("fragment_Calculator_key", "Add_Fragment", "First_Start_Key", true);
    }

    private void updateDotColors() {
        // Guards an empty dot array; activePage must still be below dots.length.
        if (dots.length > 0) {
            dots[activePage].setTextColor(resources.getColor(R.color.textColor_grey_dark,
                    Objects.requireNonNull(getActivity()).getTheme()));
        }

        // All other dots are reset to the inactive colour, since a fling can skip a page.
        for (int i = 0; i < pageCount; i++) {
            if (i != activePage) {
                dots[i].setTextColor(resources.getColor(R.color.grey, getActivity().getTheme()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the page and the first-start flag so both survive recreation; onCreate reads them back
        // under the same keys.
        outState.putInt("Active_Page_Key", activePage);
        outState.putBoolean("First_Start_Key", firstStart);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First start and later visits pass opposite flag sets; TermsFragment2 uses the same two
        // sets the other way round.
        if (firstStart) {
            navigator.onFlagsChanged(false, false, false);
        }
        else {
            navigator.onFlagsChanged(true, false, true);
        }

        // The views are looked up in the fragment's own view, so its layout must hold dotsLL,
        // tutorialRV and backStartButtonTV.
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        resources = Objects.requireNonNull(getActivity()).getResources();

        dotsLayout = requireView().findViewById(R.id.dotsLL);
        tutorialRecycler = requireView().findViewById(R.id.tutorialRV);

        TextView backStartButton = requireView().findViewById(R.id.backStartButtonTV);
        if (!firstStart) {
            backStartButton.setText(resources.getString(R.string.backButton));
        }

        backStartButton.setOnClickListener(backClickListener);

        // Order matters: setupRecycler sets the adapter and pageCount, scrollToPosition moves to the saved page,
        // addDots needs pageCount, and updateDotColors needs the dots.
        setupRecycler();
        tutorialRecycler.scrollToPosition(activePage);
        addDots();
        updateDotColors();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.setCurrentScreen(getActivity(), "Fragment_Tutorial", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must implement RecordCallback, or this cast throws ClassCastException.
        navigator = (RecordCallback)getActivity();

        if (savedInstanceState != null) {
            activePage = savedInstanceState.getInt("Active_Page_Key", 0);
            // Missing saved keys fall back to page 0 and first start true.
            firstStart = savedInstanceState.getBoolean("First_Start_Key", true);
        }
        else {
            // Without saved state the tutorial always opens on the first page.
            activePage = 0;
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_tutorial
                , container, false);
    }
}
