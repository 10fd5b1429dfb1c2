/*
 * Shows the app's settings screen and lets the user toggle or step each option; every change takes
 * effect at once. onCreate reads the current values, mostly from MainActivity's static getters and
 * two from the "SharedPrefs_Settings_Key" preferences. onActivityCreated then finds the views,
 * attaches one click listener per setting and calls updateViews to paint the stored values. Each
 * listener updates its field and label, writes the value through a shared preferences editor with
 * apply, and pushes it into the matching MainActivity setter. Angle-mode and keep-screen-on
 * changes also raise flags, which survive recreation through the saved-state bundle and are sent
 * to the host when OK is tapped.
 */
package com.torrorex.calculythm.converter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrorex.calculythm.MainActivity;
import com.torrorex.calculythm.R;
import com.torrorex.calculythm.callbacks.RecordCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

public class SettingsFragment extends Fragment {
	/**
	 * Set in onCreate by casting the host activity, so the host must implement RecordCallback or
	 * the cast throws ClassCastException.
	 */
	private RecordCallback navigationHost;
	/**
	 * One editor, created in onActivityCreated, is reused by every listener; each listener calls
	 * apply right after its puts, so writes are committed asynchronously.
	 */
	private SharedPreferences.Editor prefsEditor;
	private Resources resources;
	private TextView autoBracketsValue;
	private TextView calcModeValue;
	private TextView decimalSeparatorValue;
	private TextView roundingValue;
	private TextView roundingMinusButton;
	private TextView roundingPlusButton;
	private TextView significanceValue;
	private TextView scientificNotationValue;
	private TextView scientificHighMinusButton;
	private TextView scientificHighPlusButton;
	private TextView scientificHighLabel;
	private TextView scientificHighValue;
	private TextView scientificLowMinusButton;
	private TextView scientificLowPlusButton;
	private TextView scientificLowLabel;
	private TextView scientificLowValue;
	private TextView keepScreenOnValue;
	private TextView maxHistoryValue;
	private TextView maxHistoryMinusButton;
	private TextView maxHistoryPlusButton;
	private TextView applyChangesInfo;
	private LinearLayout scientificLowLayout;
	private LinearLayout scientificHighLayout;
	/**
	 * Set to true only by the angle-mode and keep-screen-on listeners and never cleared here;
	 * restored from the bundle in onCreate and saved in onSaveInstanceState.
	 */
	private boolean calcModeUpdated;
	private boolean screenOnUpdated;
	private boolean autoBracketsEnabled;
	private boolean displaySignificance;
	private boolean scientificNotationEnabled;
	private boolean exchangeRateRoundingEnabled;
	private boolean keepScreenOn;
	/**
	 * Expected to hold "DEG_Key", "GRAD_Key" or "RAD_Key"; updateViews shows any other value as
	 * RAD, and the listener moves it to DEG.
	 */
	private String calcMode;
	private int roundingDigits;
	/**
	 * Shown negated on screen; the listener keeps it in 1..15 and sets it to -1 while scientific
	 * notation is turned off.
	 */
	private int scientificLow;
	/**
	 * The listener keeps it in 1..20; it is set to -1 while scientific notation is turned off.
	 */
	private int scientificHigh;
	private int roundingScale;
	/**
	 * Changed in steps of 5 between 5 and 75 by the history listener.
	 */
	private int maxHistory;
	
	private Boolean decimalComma;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 		
		navigationHost = (RecordCallback) getActivity();
 		
		// A restored fragment keeps its pending-change flags, so the apply-changes notice and the
		// OK result still reflect edits made before recreation.
		if (savedInstanceState != null) {
			calcModeUpdated = savedInstanceState.getBoolean("Update_Calcmode_Key", false);
			screenOnUpdated = savedInstanceState.getBoolean("Update_Screen_On_Key", false);
		}
		else {
			calcModeUpdated = false;
			screenOnUpdated = false;
		}
		
		// Called before any view exists, so every field updateViews reads is filled by the time
		// onActivityCreated runs.
		loadPreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings_no_exch, container, false);
	}

	private void loadPreferences() {
		// requireNonNull throws if the fragment is not yet attached to an activity, so this must
		// only run from onCreate or later.
		SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("SharedPrefs_Settings_Key", Context.MODE_PRIVATE);
 		
		autoBracketsEnabled = MainActivity.getAutoBrackets();
 		
		calcMode = MainActivity.getCalcMode();
 		
		roundingDigits = MainActivity.getRoundCalc();
		displaySignificance = MainActivity.getDisplaySignificance();
		// Unlike the thresholds below, whether scientific notation is on comes from the
		// preferences file, defaulting to true when the key is missing.
		scientificNotationEnabled = prefs.getBoolean("Scientific_Notation_Key", true);
		scientificLow = MainActivity.getScientificLow();
		scientificHigh = MainActivity.getScientificHigh();
		exchangeRateRoundingEnabled = prefs.getBoolean("Exchange_Rate_Rounding_Enabled_Key", true);
 
		roundingScale = MainActivity.getExchangeRateRounding();
 
		decimalComma = MainActivity.getDecimalSeparator();
 
		keepScreenOn = MainActivity.getKeepScreenOn();
		maxHistory = MainActivity.getMaxHistory();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
 		
			navigationHost.onFlagsChanged(true, false, false);
			
			// The views are looked up in the fragment's own view, which exists by the time
			// onActivityCreated runs.
			resources = Objects.requireNonNull(getActivity()).getResources();
		
			// The editor targets the same preferences file that loadPreferences reads, so values
			// written here are the ones read on the next load.
			prefsEditor = getActivity().getSharedPreferences("SharedPrefs_Settings_Key", Context.MODE_PRIVATE).edit();

 			autoBracketsValue = requireView().findViewById(R.id.autoBracketsValueTV);
 			autoBracketsValue.setOnClickListener(autoBracketsListener);

 			// The value label and the row's button label share one listener, so tapping either
 			// toggles the setting; the same pairing is used for the other on/off rows.
 			requireView().findViewById(R.id.autoBracketsButtonTV).setOnClickListener(autoBracketsListener);

 			calcModeValue = requireView().findViewById(R.id.calcModeValueTV);
 			calcModeValue.setOnClickListener(calcModeListener);

 			requireView().findViewById(R.id.calcModeButtonTV).setOnClickListener(calcModeListener);

 			roundingValue = requireView().findViewById(R.id.roundingCalcValueTV);

 			roundingMinusButton = requireView().findViewById(R.id.roundingCalcMinusButtonTV);
 			roundingPlusButton = requireView().findViewById(R.id.roundingCalcPlusButtonTV);

 			// Both buttons share one listener, which tells them apart by view id.
 			roundingMinusButton.setOnClickListener(roundingListener);
 			roundingPlusButton.setOnClickListener(roundingListener);
		
			significanceValue = requireView().findViewById(R.id.significanceValueTV);
			significanceValue.setOnClickListener(significanceListener);
		
			requireView().findViewById(R.id.significanceButtonTV).setOnClickListener(significanceListener);

			scientificNotationValue = requireView().findViewById(R.id.scientificNotationValueTV);
			scientificNotationValue.setOnClickListener(scientificNotationListener);
		
			requireView().findViewById(R.id.scientificNotationButtonTV).setOnClickListener(scientificNotationListener);

			scientificHighLayout = requireView().findViewById(R.id.scientificHighLL);
			scientificHighLabel = requireView().findViewById(R.id.scientificHighTV);

			scientificHighValue = requireView().findViewById(R.id.scientificHighValueTV);

			scientificHighMinusButton = requireView().findViewById(R.id.scientificHighMinusButtonTV);
			scientificHighPlusButton = requireView().findViewById(R.id.scientificHighPlusButtonTV);

			scientificHighMinusButton.setOnClickListener(scientificHighListener);
			scientificHighPlusButton.setOnClickListener(scientificHighListener);
		
			scientificLowLayout = requireView().findViewById(R.id.scientificLowLL);
			scientificLowLabel = requireView().findViewById(R.id.scientificLowTV);

			scientificLowValue = requireView().findViewById(R.id.scientificLowValueTV);

			scientificLowMinusButton = requireView().findViewById(R.id.scientificLowMinusButtonTV);
			scientificLowPlusButton = requireView().findViewById(R.id.scientificLowPlusButtonTV);

			scientificLowMinusButton.setOnClickListener(scientificLowListener);
			scientificLowPlusButton.setOnClickListener(scientificLowListener);
		
 			decimalSeparatorValue = requireView().findViewById(R.id.decimalSeparatorValueTV);
 			decimalSeparatorValue.setOnClickListener(decimalSeparatorListener);
		
 			requireView().findViewById(R.id.decimalSeparatorButtonTV).setOnClickListener(decimalSeparatorListener);
		
			keepScreenOnValue = requireView().findViewById(R.id.keepScreenOnValueTV);
			keepScreenOnValue.setOnClickListener(keepScreenOnListener);
		
			requireView().findViewById(R.id.keepScreenOnButtonTV).setOnClickListener(keepScreenOnListener);

			maxHistoryValue = requireView().findViewById(R.id.maxHistoryValueTV);

			maxHistoryMinusButton = requireView().findViewById(R.id.maxHistoryMinusButtonTV);
			maxHistoryPlusButton = requireView().findViewById(R.id.maxHistoryPlusButtonTV);

			maxHistoryMinusButton.setOnClickListener(maxHistoryListener);
			maxHistoryPlusButton.setOnClickListener(maxHistoryListener);
		
 			applyChangesInfo = requireView().findViewById(R.id.applyChangesInfoTV);
		
			// When OK is tapped, the two pending flags are turned into one key that is passed to
			// the host with "Pop_Backstack".
			requireView().findViewById(R.id.okButtonTV).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String updatedSettings = "";
							// Example: after changing both the angle mode and keep-screen-on, the
							// key is "Update_All_Key"; when neither flag is set, updatedSettings
							// keeps its initial value.
							if (calcModeUpdated && screenOnUpdated) updatedSettings = "Update_All_Key";
							else if (calcModeUpdated) updatedSettings = "Update_Calcmode_Key";
							else if (screenOnUpdated) updatedSettings = "Update_Screen_On_Key";
							navigationHost.onRecordSaved("fragment_Settings_key", "Pop_Backstack", updatedSettings, true);
						}
					}
			);
 
			// Called last because it touches every view field assigned above; calling it earlier
			// would throw NullPointerException on the first unassigned view.
			updateViews();
		
 			// Reports this screen to Firebase Analytics under the name "Fragment_Settings".
 			FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Fragment_Settings", null);
	}

	private final View.OnClickListener autoBracketsListener = new View.OnClickListener() {
 
		@Override
		public void onClick(View v) {
			// Flips the stored flag and its On/Off label together, so the label always matches the
			// value that is written below.
			if (autoBracketsEnabled) {
				autoBracketsValue.setText(resources.getString(R.string.settings_off_text));
				autoBracketsEnabled = false;
			}
			else {
				autoBracketsValue.setText(resources.getString(R.string.settings_on_text));
				autoBracketsEnabled = true;
			}
			// Persisted first and then mirrored into MainActivity, so the running app and the next
			// launch see the same value.
			prefsEditor.putBoolean("AutoBrackets_Key", autoBracketsEnabled);
			prefsEditor.apply();
			MainActivity.setAutoBrackets(autoBracketsEnabled);
		}
	};

	private final View.OnClickListener calcModeListener = new View.OnClickListener() {
 
		@Override
		public void onClick(View v) {
			// Cycles DEG → GRAD → RAD → DEG; any unrecognised mode falls into the last branch and
			// becomes DEG.
			if (calcMode.equals("DEG_Key")) {
				calcModeValue.setText(resources.getString(R.string.settings_GRAD_text));
				calcMode = "GRAD_Key";
			}
			else if (calcMode.equals("GRAD_Key")) {
				calcModeValue.setText(resources.getString(R.string.settings_RAD_text));
				calcMode = "RAD_Key";
			}
			else {
				calcModeValue.setText(resources.getString(R.string.settings_DEG_text));
				calcMode = "DEG_Key";
			}
			prefsEditor.putString("CalcMode_Key", calcMode);
			prefsEditor.apply();
			MainActivity.setCalcMode(calcMode);
			// Marks the change as pending so OK reports it; the notice appears because this
			// setting is applied only after the host acts on the key.
			calcModeUpdated = true;
			applyChangesInfo.setVisibility(View.VISIBLE);
		}
	};

	private final View.OnClickListener roundingListener = new View.OnClickListener() {
 
		@Override
		public void onClick(View view) {
			// Minus stops at 0. Example: at 19, plus gives 20 and the plus button is disabled by
			// the checks below.
			if (view.getId() == R.id.roundingCalcMinusButtonTV) {
				if (roundingDigits != 0) roundingDigits--;
			}
			else {
				if (roundingDigits < 21) roundingDigits++;
			}
 
			roundingValue.setText(String.valueOf(roundingDigits));
			// Re-derives both buttons' enabled state from the new value, so the buttons reflect
			// the limit after each step.
			if (roundingDigits == 0) {
				roundingMinusButton.setEnabled(false);
				roundingPlusButton.setEnabled(true);
			}
			else if (roundingDigits == 20) {
				roundingMinusButton.setEnabled(true);
				roundingPlusButton.setEnabled(false);
			}
			else {
				roundingMinusButton.setEnabled(true);
				roundingPlusButton.setEnabled(true);
			}
			prefsEditor.putInt("Round_Calc_Key", roundingDigits);
			prefsEditor.apply();
			MainActivity.setRoundCalc(roundingDigits);
		}
	};
	
	private final View.OnClickListener significanceListener = new View.OnClickListener() {
 
		@Override
		public void onClick(View v) {
			if (displaySignificance) {
				significanceValue.setText(resources.getString(R.string.noText));
				displaySignificance = false;
			}
			else {
				significanceValue.setText(resources.getString(R.string.yesText));
				displaySignificance = true;
			}
			prefsEditor.putBoolean("Display_Significance_Key", displaySignificance);
			prefsEditor.apply();
			MainActivity.setDisplaySignificance(displaySignificance);
		}
	};
 
	private final View.OnClickListener scientificNotationListener = new View.OnClickListener() {
 
		@Override
		public void onClick(View v) {
			// Turning notation off hides every threshold view and stores -1 for both thresholds,
			// which is the value written below and sent to MainActivity.
			if (scientificNotationEnabled) {
				scientificNotationValue.setText(resources.getString(R.string.settings_off_text));
				scientificNotationEnabled = false;
				scientificHighLayout.setVisibility(View.GONE);
				scientificHighMinusButton.setVisibility(View.GONE);
				scientificHighPlusButton.setVisibility(View.GONE);
				scientificHighLabel.setVisibility(View.GONE);
				scientificHighValue.setVisibility(View.GONE);
				scientificLowLayout.setVisibility(View.GONE);
				scientificLowMinusButton.setVisibility(View.GONE);
				scientificLowPlusButton.setVisibility(View.GONE);
				scientificLowLabel.setVisibility(View.GONE);
				scientificLowValue.setVisibility(View.GONE);
				scientificLow = -1;
				scientificHigh = -1;
			}
			else {
				scientificNotationValue.setText(resources.getString(R.string.settings_on_text));
				scientificNotationEnabled = true;
				scientificHighLayout.setVisibility(View.VISIBLE);
				scientificHighMinusButton.setVisibility(View.VISIBLE);
				scientificHighPlusButton.setVisibility(View.VISIBLE);
				scientificHighLabel.setVisibility(View.VISIBLE);
				scientificHighValue.setVisibility(View.VISIBLE);
				scientificLowLayout.setVisibility(View.VISIBLE);
				scientificLowMinusButton.setVisibility(View.VISIBLE);
				scientificLowPlusButton.setVisibility(View.VISIBLE);
				scientificLowLabel.setVisibility(View.VISIBLE);
				scientificLowValue.setVisibility(View.VISIBLE);
				// Turning scientific notation back on resets the thresholds to 5 and 10 instead of
				// restoring the earlier values. The labels and buttons are refreshed here because
				// they still hold whatever was shown before; neither value is at a limit.
				scientificLow = 5;
				scientificHigh = 10;
				scientificLowPlusButton.setEnabled(true);
				scientificLowMinusButton.setEnabled(true);
				scientificHighPlusButton.setEnabled(true);
				scientificHighMinusButton.setEnabled(true);
				String lowNegative = "-" + scientificLow;
				scientificLowValue.setText(resources.getString(R.string.settings_scientific_specification, lowNegative));
				scientificHighValue.setText(resources.getString(R.string.settings_scientific_specification, String.valueOf(scientificHigh)));
			}
			// Both thresholds and the on/off flag are written in a single apply, so all three are
			// saved as one edit.
			prefsEditor.putInt("Scientific_Low_Key", scientificLow);
			prefsEditor.putInt("Scientific_High_Key", scientificHigh);
			prefsEditor.putBoolean("Scientific_Notation_Key", scientificNotationEnabled);
			prefsEditor.apply();
			MainActivity.setScientificLow(scientificLow);
			MainActivity.setScientificHigh(scientificHigh);
		}
	};
 
	private final View.OnClickListener scientificLowListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The low threshold is shown negated, so "plus" lowers the stored exponent
			if (view.getId() == R.id.scientificLowPlusButtonTV) {
				// The lowest stored value is 1. Example: at 2, tapping plus gives 1, the screen
				// shows "-1" and plus is disabled.
				if (scientificLow > 1) scientificLow--;
			}
			else {
				// Minus raises the stored value up to 15, where the minus button is disabled
				// below.
				if (scientificLow < 15) scientificLow++;
			}
			// The minus sign is added only for display; the stored value stays positive.
			String lowNegative = "-" + scientificLow;
			scientificLowValue.setText(resources.getString(R.string.settings_scientific_specification, lowNegative));
			if (scientificLow == 1) {
				scientificLowPlusButton.setEnabled(false);
				scientificLowMinusButton.setEnabled(true);
			}
			else if (scientificLow == 15) {
				scientificLowPlusButton.setEnabled(true);
				scientificLowMinusButton.setEnabled(false);
			}
			else {
				scientificLowPlusButton.setEnabled(true);
				scientificLowMinusButton.setEnabled(true);
			}
			prefsEditor.putInt("Scientific_Low_Key", scientificLow);
			prefsEditor.apply();
			MainActivity.setScientificLow(scientificLow);
		}
	};
 
	private final View.OnClickListener scientificHighListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// High threshold range is 1..20. Example: at 20, plus leaves it unchanged and the plus
			// button remains disabled.
			if (view.getId() == R.id.scientificHighMinusButtonTV) {
				if (scientificHigh > 1) scientificHigh--;
			}
			else {
				if (scientificHigh < 20) scientificHigh++;
			}
			scientificHighValue.setText(resources.getString(R.string.settings_scientific_specification, String.valueOf(scientificHigh)));
			if (scientificHigh == 1) {
				scientificHighMinusButton.setEnabled(false);
				scientificHighPlusButton.setEnabled(true);
			}
			else if (scientificHigh == 20) {
				scientificHighMinusButton.setEnabled(true);
				scientificHighPlusButton.setEnabled(false);
			}
			else {
				scientificHighMinusButton.setEnabled(true);
				scientificHighPlusButton.setEnabled(true);
			}
			prefsEditor.putInt("Scientific_High_Key", scientificHigh);
			prefsEditor.apply();
			MainActivity.setScientificHigh(scientificHigh);
		}
	};

	private final View.OnClickListener decimalSeparatorListener = new View.OnClickListener() {
 
		@Override
		public void onClick(View v) {
			// Unboxes the Boolean field; true shows the comma label and false shows the dot label.
			if (decimalComma) {
				decimalSeparatorValue.setText(resources.getString(R.string.settings_dot_text));
				decimalComma = false;
			}
			else {
				decimalSeparatorValue.setText(resources.getString(R.string.settings_comma_text));
				decimalComma = true;
			}
			// Stored under the same key that is read from this preferences file for the decimal
			// separator.
			prefsEditor.putBoolean("Decimal_Separator_Key", decimalComma);
			prefsEditor.apply();
			MainActivity.setDecimalSeparator(decimalComma);
		}
	};

	private final View.OnClickListener keepScreenOnListener = new View.OnClickListener() {
 
		@Override
		public void onClick(View v) {
			if (keepScreenOn) {
				keepScreenOnValue.setText(resources.getString(R.string.noText));
				keepScreenOn = false;
			}
			else {
				keepScreenOnValue.setText(resources.getString(R.string.yesText));
				keepScreenOn = true;
			}
			prefsEditor.putBoolean("Keep_Screen_On_Key", keepScreenOn);
			prefsEditor.apply();
			MainActivity.setKeepScreenOn(keepScreenOn);
			// Raises the pending flag that OK reports, and shows the notice that this change is
			// applied once the host acts on it.
			screenOnUpdated = true;
			applyChangesInfo.setVisibility(View.VISIBLE);
		}
	};

	private final View.OnClickListener maxHistoryListener = new View.OnClickListener() {
 
		@Override
		public void onClick(View view) {
			// Moves in steps of 5 between 5 and 75. Example: at 70, plus gives 75 and disables the
			// plus button; at 5, minus leaves the value unchanged.
			if (view.getId() == R.id.maxHistoryMinusButtonTV) {
				if (maxHistory > 5) maxHistory -= 5;
			}
			else {
				if (maxHistory < 75) maxHistory += 5;
			}
 
			maxHistoryValue.setText(String.valueOf(maxHistory));
			if (maxHistory == 5) {
				maxHistoryMinusButton.setEnabled(false);
				maxHistoryPlusButton.setEnabled(true);
			}
			else if (maxHistory == 75) {
				maxHistoryMinusButton.setEnabled(true);
				maxHistoryPlusButton.setEnabled(false);
			}
			else {
				maxHistoryMinusButton.setEnabled(true);
				maxHistoryPlusButton.setEnabled(true);
			}
			// Writes a "changed" marker together with the new limit on every tap, even when the
			// value did not move because a limit was reached.
			prefsEditor.putBoolean("Max_History_Changed_Key", true);
			prefsEditor.putInt("Max_History_Setting_Key", maxHistory);
			prefsEditor.apply();
			MainActivity.setMaxHistory(maxHistory);
		}
	};
 
	/**
	 * Repaints every row from the fields loaded in onCreate, and from the flags restored from the
	 * saved-state bundle.
	 */
	private void updateViews() {
 		if (autoBracketsEnabled) autoBracketsValue.setText(resources.getString(R.string.settings_on_text));
 		else autoBracketsValue.setText(resources.getString(R.string.settings_off_text));

 		if (calcMode.equals("DEG_Key")) calcModeValue.setText(resources.getString(R.string.settings_DEG_text));
 		else if (calcMode.equals("GRAD_Key")) calcModeValue.setText(resources.getString(R.string.settings_GRAD_text));
 		else calcModeValue.setText(resources.getString(R.string.settings_RAD_text));
		
 		roundingValue.setText(String.valueOf(roundingDigits));
		// The checks < 1 and > 19 match the 0 and 20 cases the rounding listener uses to disable
		// its buttons.
		if (roundingDigits < 1) roundingMinusButton.setEnabled(false);
		else roundingMinusButton.setEnabled(true);
		if (roundingDigits > 19) roundingPlusButton.setEnabled(false);
		else roundingPlusButton.setEnabled(true);
		
 		if (displaySignificance) significanceValue.setText(resources.getString(R.string.yesText));
 		else significanceValue.setText(resources.getString(R.string.noText));
		
 		// When notation is on, both threshold rows are shown with their current values, the low
 		// one prefixed with a minus sign; when it is off, the rows are hidden and their labels are
 		// left unchanged.
 		if (scientificNotationEnabled) {
 			scientificNotationValue.setText(resources.getString(R.string.settings_on_text));
			scientificHighLayout.setVisibility(View.VISIBLE);
			scientificHighMinusButton.setVisibility(View.VISIBLE);
			scientificHighPlusButton.setVisibility(View.VISIBLE);
			scientificHighLabel.setVisibility(View.VISIBLE);
			scientificHighValue.setVisibility(View.VISIBLE);
			scientificHighValue.setText(resources.getString(R.string.settings_scientific_specification, String.valueOf(scientificHigh)));
			scientificLowLayout.setVisibility(View.VISIBLE);
			scientificLowMinusButton.setVisibility(View.VISIBLE);
			scientificLowPlusButton.setVisibility(View.VISIBLE);
			scientificLowLabel.setVisibility(View.VISIBLE);
			scientificLowValue.setVisibility(View.VISIBLE);
			String lowNegative = "-" + scientificLow;
			scientificLowValue.setText(resources.getString(R.string.settings_scientific_specification, lowNegative));
		}
 		else {
 			scientificNotationValue.setText(resources.getString(R.string.settings_off_text));
			scientificHighLayout.setVisibility(View.GONE);
			scientificHighMinusButton.setVisibility(View.GONE);
			scientificHighPlusButton.setVisibility(View.GONE);
			scientificHighLabel.setVisibility(View.GONE);
			scientificHighValue.setVisibility(View.GONE);
			scientificLowLayout.setVisibility(View.GONE);
			scientificLowMinusButton.setVisibility(View.GONE);
			scientificLowPlusButton.setVisibility(View.GONE);
			scientificLowLabel.setVisibility(View.GONE);
			scientificLowValue.setVisibility(View.GONE);
		}

 		if (decimalComma) decimalSeparatorValue.setText(resources.getString(R.string.settings_comma_text));
 		else decimalSeparatorValue.setText(resources.getString(R.string.settings_dot_text));
		
 		if (keepScreenOn) keepScreenOnValue.setText(resources.getString(R.string.yesText));
 		else keepScreenOnValue.setText(resources.getString(R.string.noText));

		maxHistoryValue.setText(String.valueOf(maxHistory));
		// Uses the same limits as the history listener, 5 and 75, to decide which button is
		// disabled.
		if (maxHistory == 5) maxHistoryMinusButton.setEnabled(false);
		else maxHistoryMinusButton.setEnabled(true);
		if (maxHistory == 75) maxHistoryPlusButton.setEnabled(false);
		else maxHistoryPlusButton.setEnabled(true);
		
		// A pending change from before recreation keeps the notice visible; otherwise it starts
		// hidden until a flagged listener shows it.
		if (screenOnUpdated || calcModeUpdated) applyChangesInfo.setVisibility(View.VISIBLE);
		else applyChangesInfo.setVisibility(View.GONE);
	}
 
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);

		// These keys must match the ones onCreate reads, or the pending-change flags would reset
		// to false after recreation.
		icicle.putBoolean("Update_Calcmode_Key", calcModeUpdated);
		icicle.putBoolean("Update_Screen_On_Key", screenOnUpdated);
	}
}
