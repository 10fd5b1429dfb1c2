/*
 * Fills the unit, constant and function tables on first start and shows a percentage while their
 * row counts catch up with the totals from UnitTableSeeder. A saved build time decides the path:
 * zero starts a fresh build, any other value checks the existing counts and refills the tables if
 * they fall short. Both paths end in pollProgress, which asks the three view models for their
 * counts every 50 ms. Once every count matches, the build time is saved and the hosting activity
 * is told through RecordCallback to move on to the terms screen.
 */
package com.torrorex.calculythm.converter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.torrorex.calculythm.R;
import com.torrorex.calculythm.callbacks.RecordCallback;
import com.torrorex.calculythm.db.Db_Main;
import com.torrorex.calculythm.db.callback.IntConsumer;
import com.torrorex.calculythm.db.populate.UnitTableSeeder;
import com.torrorex.calculythm.db.viewmodel.ConstantViewModel;
import com.torrorex.calculythm.db.viewmodel.FunctionViewModel;
import com.torrorex.calculythm.db.viewmodel.UnitViewModel;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

public class InitialiseFragment extends Fragment {

    /**
     * Zero means no build has started. It is set when a build starts and again when polling finds
     * all rows, and it is kept in shared preferences and in the saved instance state.
     */
    private long dbBuiltTime;
    /**
     * Counts last delivered by the count callbacks; pollProgress compares them with the totals on
     * each tick.
     */
    private int categoryCount;
    private int factorCount;
    /**
     * Expected counts from UnitTableSeeder; the factor total is compared with the constant count
     * plus the function count.
     */
    private int totalCategories;
    private int totalFactors;
    private UnitViewModel categoryViewModel;
    private ConstantViewModel intrinsicFactorViewModel;
    private FunctionViewModel extrinsicFactorViewModel;

    private RecordCallback activityCallback;

    private TextView progressTextTV;

    // Runs the progress polling; its posts are removed when the view is destroyed.
    private final Handler handler = new Handler();

    /**
     * A missing key reads as 0, so a fresh install takes the first-build path.
     */
    private void readDbBuiltTime() {
        SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity())
                .getSharedPreferences("SharedPrefs_Application_Key", Context.MODE_PRIVATE);
        dbBuiltTime = sharedPreferences.getLong("Db_Built_Key", 0L);
    }

    private void saveDbBuiltTime() {
        // apply() writes in the background, so the value may not be on disk the moment this
        // returns.
        SharedPreferences.Editor editor = Objects.requireNonNull(getActivity()).getSharedPreferences("SharedPrefs_Application_Key", Context.MODE_PRIVATE).edit();
        editor.putLong("Db_Built_Key", dbBuiltTime);
        editor.apply();
    }

    private void buildDatabase() {
        // The time is stored before seeding finishes, so a restart during seeding takes the resume
        // path and checks the counts instead of assuming a build.
        dbBuiltTime = System.currentTimeMillis();
        saveDbBuiltTime();
        totalCategories = UnitTableSeeder.getTableCount();
        totalFactors = UnitTableSeeder.getRowCount();
        categoryViewModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(UnitViewModel.class);
        intrinsicFactorViewModel = new ViewModelProvider(getActivity()).get(ConstantViewModel.class);
        extrinsicFactorViewModel = new ViewModelProvider(getActivity()).get(FunctionViewModel.class);

        pollProgress();
    }

    /**
     * Counts categories first and, only if they match, constants plus functions; any shortfall
     * clears all data and polls again.
     */
    private void resumeLoading() {
        progressTextTV.setText("10%");
        totalCategories = UnitTableSeeder.getTableCount();
        totalFactors = UnitTableSeeder.getRowCount();
        categoryViewModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(UnitViewModel.class);
        intrinsicFactorViewModel = new ViewModelProvider(getActivity()).get(ConstantViewModel.class);
        extrinsicFactorViewModel = new ViewModelProvider(getActivity()).get(FunctionViewModel.class);
        categoryViewModel.count(new IntConsumer() {
            @Override
            public void accept(int value) {
                // A category count that differs from the total in either direction counts as
                // incomplete.
                if (totalCategories==value) {
                    intrinsicFactorViewModel.count(new IntConsumer() {
                        @Override
                        public void accept(int i) {
                            // For example, 30 constants plus 10 functions give 40, which must
                            // equal totalFactors for the tables to be treated as complete.
                            factorCount = i;
                            extrinsicFactorViewModel.count(new IntConsumer() {
                                @Override
                                public void accept(int i) {
                                    factorCount += i;
                                    if (totalFactors==factorCount) {
                                        progressTextTV.setText("100%");
                                        // Complete tables skip polling and send the activity
                                        // straight on, without the 500 ms pause that pollProgress
                                        // uses.
                                        activityCallback.onRecordSaved("fragment_Accept_Terms_key",
                                                "Add_Fragment","First_Start_Key", true);
                                    } else {
                                        progressTextTV.setText("25%");
                                        // Cleared and seeded again before polling, since seeding
                                        // only runs when the database file is first created.
                                        Db_Main.clearAllData();
                                        pollProgress();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Cleared before polling for the same reason as the factor branch above.
                    Db_Main.clearAllData();
                    pollProgress();
                }
            }
        });
    }

    // Re-checks the row counts every 50 ms until all categories and factors are present
    private void pollProgress() {
        // Reset so that stale or restored counts cannot match the totals before fresh callbacks
        // arrive.
        categoryCount = 0;
        factorCount = 0;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Rescheduled first so the loop keeps running even if a branch below returns
                // early; it is removed once both totals match, or when the view is destroyed.
                handler.postDelayed(this,50);
                int categoryProgress = 0;
                int factorProgress = 0;
                // The count arrives through the callback, so this check sees the value delivered
                // on an earlier tick; a match is noticed at least one tick after the rows are in.
                if (categoryCount !=totalCategories) {
                    categoryViewModel.count(new IntConsumer() {
                        @Override
                        public void accept(int i) {
                            categoryCount = i;
                        }
                    });
                } else {
                    categoryProgress = 1;
                    progressTextTV.setText("50%");
                }
                if (factorCount !=totalFactors) {
                    intrinsicFactorViewModel.count(new IntConsumer() {
                        @Override
                        public void accept(int i) {
                            factorCount = i;
                        }
                    });
                    // The constant callback replaces factorCount and the function callback adds to
                    // it, giving the same sum resumeLoading checks.
                    extrinsicFactorViewModel.count(new IntConsumer() {
                        @Override
                        public void accept(int i) {
                            factorCount += i;
                        }
                    });
                }  else {
                    factorProgress = 1;
                }
                // Both flags are set only on a tick where both counts already equal their totals.
                if (categoryProgress==1 && factorProgress==1) {
                    dbBuiltTime = System.currentTimeMillis();
                    // Only this runnable is removed, which ends the loop started by the
                    // postDelayed call at the top of run.
                    handler.removeCallbacks(this);
                    saveDbBuiltTime();
                    progressTextTV.setText("100%");
                    // The 500 ms delay keeps 100% on screen before the activity switches
                    // fragments.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activityCallback.onRecordSaved("fragment_Accept_Terms_key",
                                    "Add_Fragment","First_Start_Key", true);
                        }
                    }, 500L);
                }
            }
        };
        // The first tick runs straight away on the caller's thread; later ticks come from the
        // handler.
        run.run();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate when the fragment is recreated.
        outState.putLong("Db_Built_Key",dbBuiltTime);
        outState.putInt("No_Categories_Key",categoryCount);
        outState.putInt("No_Factors_Key",factorCount);
        outState.putInt("Total_No_Categories_Key",totalCategories);
        outState.putInt("Total_No_Factors_Key",totalFactors);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_initialise, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onActivityCreated starts the polling again for a new view.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called before any loading starts, so the activity's flags are all false while this
        // screen is shown.
        activityCallback.onFlagsChanged(false,false,false);
        Bundle bundle = new Bundle();
        bundle.putString("started_initialising", "Started");
        FirebaseAnalytics.getInstance(Objects.requireNonNull(getActivity())).logEvent("initialise_app", bundle);
        progressTextTV = requireView().findViewById(R.id.progressTextTV);
        // dbBuiltTime comes from saved state or preferences, set in onCreate.
        if (dbBuiltTime ==0) { //First build
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressTextTV.setText("15%");
                    buildDatabase();
                }
            }, 500L);
        }else {
            resumeLoading();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement RecordCallback, or this cast throws ClassCastException.
        activityCallback = (RecordCallback) getActivity();
        if (savedInstanceState!=null) {
            // Restored state wins over preferences, so a rotation mid-build keeps the in-memory
            // build time.
            dbBuiltTime = savedInstanceState.getLong("Db_Built_Key",0L);
            categoryCount = savedInstanceState.getInt("No_Categories_Key", 0);
            factorCount = savedInstanceState.getInt("No_Factors_Key", 0);
            // If a key is missing the totals fall back to 100 and 1000; building or resuming
            // reloads them from UnitTableSeeder anyway.
            totalCategories = savedInstanceState.getInt("Total_No_Categories_Key", 100);
            totalFactors = savedInstanceState.getInt("Total_No_Factors_Key", 1000);
        } else {
            // With no saved state, only the build time is read; the totals are filled in later by
            // buildDatabase or resumeLoading.
            readDbBuiltTime();
            categoryCount = 0;
            factorCount = 0;
        }
    }
}
