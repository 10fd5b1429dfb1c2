/*
 * Presents tutorial pages in a RecyclerView, one page per string item. getItemViewType turns each
 * string into one of three page kinds (calculator, converter, and anything else as settings),
 * crossed with the screenLayout flag. onCreateViewHolder then inflates the matching layout and
 * holder. Each holder registers one click listener on every tappable region; the listener maps the
 * tapped view's id to an info key and passes it to infoListener. When tutorialSeen is false,
 * binding a calculator page replaces its heading texts with tutorial strings, and no other page
 * changes on bind.
 */
package com.torrorex.calculythm.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torrorex.calculythm.R;

import java.util.ArrayList;

public class TutorialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final FragmentActivity activity;
	private OnInfoSelectedListener infoListener;
	/**
	 * Both flags are set only by the constructor, so a different layout style or tutorial state
	 * needs a new adapter.
	 */
	private boolean screenLayout;
	private boolean tutorialSeen;
	private ArrayList<String> items = new ArrayList<>();

	public TutorialAdapter(final FragmentActivity activity, final boolean tutorialSeen, final boolean screenLayout) {
		this.activity = activity;
		this.tutorialSeen = tutorialSeen;
		this.screenLayout = screenLayout;
	}

	@Override
	public int getItemCount() { return items.size();}

	// 11-13 use the screen layouts, 21-23 the blank ones
	@Override
	public int getItemViewType(int position) {
		// Only the exact strings "Tutorial_Calculator" and "Tutorial_Converter" are matched. Any
		// other value, including an unknown one, yields a settings type; for example, it yields 13
		// when screenLayout is true.
		if (items.get(position).equals("Tutorial_Calculator")) {
			return screenLayout ? 11 : 21;
		} else if (items.get(position).equals("Tutorial_Converter")) {
			return screenLayout ? 12 : 22;
		} else {
			return screenLayout ? 13 : 23;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int viewType = getItemViewType(position);
		// Both calculator types are checked because either layout style is built with
		// CalculatorViewHolder, which makes this cast hold. With tutorialSeen true, the page keeps
		// the texts its layout defines.
		if ((viewType == 21 || viewType == 11) && !tutorialSeen) {
			final CalculatorViewHolder calculatorViewHolder = (CalculatorViewHolder) holder;

			calculatorViewHolder.showCalculatorTutorial();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		// Every type other than 21, 11, 22, 12 and 23 falls to the settings screen layout, so 13
		// and any unexpected value land there.
		if (viewType == 21) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tutorial_calculator_blank, parent, false);
			return new CalculatorViewHolder(view);
		} else if (viewType == 11) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tutorial_calculator_screen, parent, false);
			return new CalculatorViewHolder(view);
		} else if (viewType == 22) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tutorial_converter_blank, parent, false);
			return new ConverterViewHolder(view);
		} else if (viewType == 12) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tutorial_converter_screen, parent, false);
			return new ConverterViewHolder(view);
		} else if (viewType == 23) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tutorial_settings_blank, parent, false);
			return new SettingsViewHolder(view);
		} else {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tutorial_settings_screen, parent, false);
			return new SettingsViewHolder(view);
		}
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to it are shown only after a
	 * notify call.
	 */
	public void setItems(ArrayList<String> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * Must be called before the user taps a page, since every click listener calls infoListener
	 * without a null check.
	 */
	public void setInfoListener(OnInfoSelectedListener listener) {
		infoListener = listener;
	}

	public interface OnInfoSelectedListener {
		void onInfoSelected(String selectedInfo);
	}

	/**
	 * Non-static, so its listener can reach infoListener and its tutorial text can reach activity.
	 */
	class CalculatorViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Field initializers run before the constructor body, so this listener already exists when
		 * the constructor registers it.
		 */
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String selectedItem;
				// Each region has three ids (its container, its icon or symbol view and its
				// label), and all three map to one key, so a tap anywhere in the region gives the
				// same result. Every id the constructor registers has a case here, so those taps
				// never get the empty default.
				switch (view.getId()) {
					case R.id.toolbarLL:
					case R.id.toolbarIV:
					case R.id.toolbarLabelTV:
						selectedItem = "Info_Toolbar";
						break;
					case R.id.historyLL:
					case R.id.historyIV:
					case R.id.historyLabelTV:
						selectedItem = "Info_History";
						break;
					case R.id.displayLL:
					case R.id.displayIV:
					case R.id.displayLabelTV:
						selectedItem = "Info_Calc_Display";
						break;
					case R.id.insertLL:
					case R.id.insertIV:
					case R.id.insertLabelTV:
						selectedItem = "Info_Calc_Insert";
						break;
					case R.id.scifuncLL:
					case R.id.scifuncIV:
					case R.id.scifuncLabelTV:
						selectedItem = "Info_SciFunc";
						break;
					case R.id.memoryLL:
					case R.id.memoryTV:
					case R.id.memoryLabelTV:
						selectedItem = "Info_Memory";
						break;
					case R.id.bracketsLL:
					case R.id.bracketsTV:
					case R.id.bracketsLabelTV:
						selectedItem = "Info_Brackets";
						break;
					default:
						selectedItem = "";
						break;
				}
				// infoListener is read at tap time, so a listener set after the holder was made
				// still receives the key.
				infoListener.onInfoSelected(selectedItem);
			}
		};
		private TextView titleText;
		private TextView sloganText;
		private TextView introText;

		/**
		 * Both calculator layouts must contain every id looked up here, since findViewById returns
		 * null for a missing one and the setOnClickListener call would then throw.
		 */
		CalculatorViewHolder(View view) {
			super(view);

			titleText = view.findViewById(R.id.welcomeTV);
			sloganText = view.findViewById(R.id.sloganTV);
			introText = view.findViewById(R.id.introductionTV);

			view.findViewById(R.id.toolbarLL).setOnClickListener(clickListener);
			view.findViewById(R.id.toolbarIV).setOnClickListener(clickListener);
			view.findViewById(R.id.toolbarLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.historyLL).setOnClickListener(clickListener);
			view.findViewById(R.id.historyIV).setOnClickListener(clickListener);
			view.findViewById(R.id.historyLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.displayLL).setOnClickListener(clickListener);
			view.findViewById(R.id.displayIV).setOnClickListener(clickListener);
			view.findViewById(R.id.displayLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.insertLL).setOnClickListener(clickListener);
			view.findViewById(R.id.insertIV).setOnClickListener(clickListener);
			view.findViewById(R.id.insertLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.scifuncLL).setOnClickListener(clickListener);
			view.findViewById(R.id.scifuncIV).setOnClickListener(clickListener);
			view.findViewById(R.id.scifuncLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.memoryLL).setOnClickListener(clickListener);
			view.findViewById(R.id.memoryTV).setOnClickListener(clickListener);
			view.findViewById(R.id.memoryLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.bracketsLL).setOnClickListener(clickListener);
			view.findViewById(R.id.bracketsTV).setOnClickListener(clickListener);
			view.findViewById(R.id.bracketsLabelTV).setOnClickListener(clickListener);
		}

		/**
		 * Called from onBindViewHolder. It hides the slogan and puts the tutorial title and
		 * introduction strings from the activity's resources in place of the layout's texts.
		 */
		private void showCalculatorTutorial() {
			Resources res = activity.getResources();

			sloganText.setVisibility(View.GONE);
			titleText.setText(res.getString(R.string.tut_calculator));
			introText.setText(res.getString(R.string.tut_access_main));
		}
	}

	/**
	 * Same pattern as CalculatorViewHolder, but it keeps no text views, so binding leaves
	 * converter pages as inflated.
	 */
	class ConverterViewHolder extends RecyclerView.ViewHolder {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String selectedItem;
				switch (view.getId()) {
					case R.id.toolbarLL:
					case R.id.toolbarIV:
					case R.id.toolbarLabelTV:
						selectedItem = "Info_Toolbar";
						break;
					case R.id.converterLL:
					case R.id.converterIV:
					case R.id.converterLabelTV:
						// The toolbar and memory keys match those of the calculator page, while
						// display and insert use converter-specific keys. The same ids therefore
						// give different keys depending on the page.
						selectedItem = "Info_Conv_Categories_Factors";
						break;
					case R.id.displayLL:
					case R.id.displayIV:
					case R.id.displayLabelTV:
						selectedItem = "Info_Conv_Display";
						break;
					case R.id.switchLL:
					case R.id.switchItemsIV:
					case R.id.switchLabelTV:
						selectedItem = "Info_Switch_Factors";
						break;
					case R.id.insertLL:
					case R.id.insertIV:
					case R.id.insertLabelTV:
						selectedItem = "Info_Conv_Insert";
						break;
					case R.id.memoryLL:
					case R.id.memoryTV:
					case R.id.memoryLabelTV:
						selectedItem = "Info_Memory";
						break;
					// The settings page maps these same ids to "Info_Scientific_Notation_Settings"
					// instead, because each holder has its own mapping.
					case R.id.sciNoteLL:
					case R.id.sciNoteTV:
					case R.id.sciNoteLabelTV:
						selectedItem = "Info_Scientific_Notation";
						break;
					default:
						selectedItem = "";
						break;
				}
				infoListener.onInfoSelected(selectedItem);
			}
		};

		/**
		 * As with the calculator page, both converter layouts must contain all of these ids.
		 */
		ConverterViewHolder(View view) {
			super(view);

			view.findViewById(R.id.toolbarLL).setOnClickListener(clickListener);
			view.findViewById(R.id.toolbarIV).setOnClickListener(clickListener);
			view.findViewById(R.id.toolbarLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.converterLL).setOnClickListener(clickListener);
			view.findViewById(R.id.converterIV).setOnClickListener(clickListener);
			view.findViewById(R.id.converterLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.displayLL).setOnClickListener(clickListener);
			view.findViewById(R.id.displayIV).setOnClickListener(clickListener);
			view.findViewById(R.id.displayLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.switchLL).setOnClickListener(clickListener);
			view.findViewById(R.id.switchItemsIV).setOnClickListener(clickListener);
			view.findViewById(R.id.switchLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.insertLL).setOnClickListener(clickListener);
			view.findViewById(R.id.insertIV).setOnClickListener(clickListener);
			view.findViewById(R.id.insertLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.memoryLL).setOnClickListener(clickListener);
			view.findViewById(R.id.memoryTV).setOnClickListener(clickListener);
			view.findViewById(R.id.memoryLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.sciNoteLL).setOnClickListener(clickListener);
			view.findViewById(R.id.sciNoteTV).setOnClickListener(clickListener);
			view.findViewById(R.id.sciNoteLabelTV).setOnClickListener(clickListener);
		}
	}

	/**
	 * Used for every item that is not a calculator or converter page, in either layout style.
	 */
	class SettingsViewHolder extends RecyclerView.ViewHolder {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String selectedItem;
				switch (view.getId()) {
					case R.id.toolbarLL:
					case R.id.toolbarIV:
					case R.id.toolbarLabelTV:
						selectedItem = "Info_Toolbar";
						break;
					case R.id.calcSettingsLL:
					case R.id.calcSettingsIV:
					case R.id.calcSettingsLabelTV:
						selectedItem = "Info_Calculation_Settings";
						break;
					case R.id.signZeroesLL:
					case R.id.signZeroesIV:
					case R.id.signZeroesLabelTV:
						selectedItem = "Info_Significant_Zeroes";
						break;
					case R.id.sciNoteLL:
					case R.id.sciNoteTV:
					case R.id.sciNoteLabelTV:
						selectedItem = "Info_Scientific_Notation_Settings";
						break;
					case R.id.displaySettingsLL:
					case R.id.displaySettingsIV:
					case R.id.displaySettingsLabelTV:
						selectedItem = "Info_Display_Settings";
						break;
					case R.id.historySettingsLL:
					case R.id.historySettingsIV:
					case R.id.historySettingsLabelTV:
						selectedItem = "Info_History_Settings";
						break;
					case R.id.feedbackLL:
					case R.id.feedbackTV:
					case R.id.feedbackLabelTV:
						selectedItem = "Info_Terms_And_Feedback";
						break;
					default:
						selectedItem = "";
						break;
				}
				infoListener.onInfoSelected(selectedItem);
			}
		};

		/**
		 * Both settings layouts must contain every id registered here. Apart from this click
		 * wiring, the holder does nothing on create or bind.
		 */
		SettingsViewHolder(View view) {
			super(view);
			view.findViewById(R.id.toolbarLL).setOnClickListener(clickListener);
			view.findViewById(R.id.toolbarIV).setOnClickListener(clickListener);
			view.findViewById(R.id.toolbarLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.calcSettingsLL).setOnClickListener(clickListener);
			view.findViewById(R.id.calcSettingsIV).setOnClickListener(clickListener);
			view.findViewById(R.id.calcSettingsLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.signZeroesLL).setOnClickListener(clickListener);
			view.findViewById(R.id.signZeroesIV).setOnClickListener(clickListener);
			view.findViewById(R.id.signZeroesLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.sciNoteLL).setOnClickListener(clickListener);
			view.findViewById(R.id.sciNoteTV).setOnClickListener(clickListener);
			view.findViewById(R.id.sciNoteLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.displaySettingsLL).setOnClickListener(clickListener);
			view.findViewById(R.id.displaySettingsIV).setOnClickListener(clickListener);
			view.findViewById(R.id.displaySettingsLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.historySettingsLL).setOnClickListener(clickListener);
			view.findViewById(R.id.historySettingsIV).setOnClickListener(clickListener);
			view.findViewById(R.id.historySettingsLabelTV).setOnClickListener(clickListener);
			view.findViewById(R.id.feedbackLL).setOnClickListener(clickListener);
			view.findViewById(R.id.feedbackTV).setOnClickListener(clickListener);
			view.findViewById(R.id.feedbackLabelTV).setOnClickListener(clickListener);
		}
	}
}
