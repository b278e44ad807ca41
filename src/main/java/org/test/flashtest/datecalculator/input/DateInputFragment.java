/*
 * Fragment screen for the date calculator: the user picks a start and an end date, or a start date
 * plus a typed number of days, and DateMath turns that into day, week, month and year counts. The
 * same result is either shown in the result text views or, through a naming dialog, saved to the
 * hosting activity's database and shown in the DateList2 screen. Click handling all runs through
 * onClick, which reads shared fields (startDate, endDate, mode, amount, isSubtract) set by the
 * pickers, checkboxes, toggle and mode listener. The database reference is set in
 * onActivityCreated, after onCreateView has built the views, so saving depends on that lifecycle
 * order.
 */
package org.test.flashtest.datecalculator.input;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.datecalculator.DateCalcMainActivity;
import org.test.flashtest.datecalculator.DateList2;
import org.test.flashtest.datecalculator.DateListDatabase;
import org.test.flashtest.datecalculator.DateMath;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.NumberFormats;
import org.test.flashtest.util.ToastUtil;

public class DateInputFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = DateInputFragment.class.getSimpleName();

	private TextView date1Text, date2Text, title1, title2, resultDate, resultDays, resultMonths, resultYears, resultWeeks;
	private ImageView date1Icon, date2Icon;
	private CheckBox today1Check, today2Check;
	private EditText numberField;
	private RadioGroup modeGroup;
	private RadioButton dayModeRadio, numModeRadio;
	private LinearLayout numberLayout;
	/**
	 * mode is 0 for two-date input and 1 for number input; isSubtract is 1 when the typed count is
	 * subtracted instead of added; amount holds the last day count computed or parsed and is read
	 * again by the save dialog.
	 */
	private int mode, amount, isSubtract;
	private Button toggleButton, resultButton, viewButton, addButton;
	/**
	 * Both calendars keep the time of day they were created with; the pickers change only year,
	 * month and day.
	 */
	private Calendar startDate, endDate;

	/**
	 * Supplied by DateCalcMainActivity; the hosting activity must be that class or the cast in
	 * onActivityCreated fails.
	 */
	private DateListDatabase eventStore;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		DateCalcMainActivity activity = (DateCalcMainActivity) getActivity();
		eventStore = activity.getDatabase();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.datecalc_input, null);

		// The listener is built before bindViews because bindViews registers it and then checks a
		// radio button, which calls it at once.
		modeListener = new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Day mode shows the second date widgets and hides the number field; any other
				// selection does the reverse.
				if (checkedId == dayModeRadio.getId()) {
					title2.setVisibility(View.VISIBLE);
					date2Text.setVisibility(View.VISIBLE);
					date2Icon.setVisibility(View.VISIBLE);
					today2Check.setVisibility(View.VISIBLE);
					numberLayout.setVisibility(View.GONE);
					mode = 0;
				} else {
					title2.setVisibility(View.GONE);
					date2Text.setVisibility(View.GONE);
					date2Icon.setVisibility(View.GONE);
					today2Check.setVisibility(View.GONE);
					numberLayout.setVisibility(View.VISIBLE);
					mode = 1;
				}
			}
		};

		bindViews(view);

		return view;
	}

	private RadioGroup.OnCheckedChangeListener modeListener;

	private void bindViews(View rootView) {
		date1Text = (TextView) rootView.findViewById(R.id.datePickerTv1);
		date2Text = (TextView) rootView.findViewById(R.id.datePickerTv2);

		title1 = (TextView) rootView.findViewById(R.id.datePickerTitle1);
		title2 = (TextView) rootView.findViewById(R.id.datePickerTitle2);

		date1Icon = (ImageView) rootView.findViewById(R.id.datePickerBtn1);
		date2Icon = (ImageView) rootView.findViewById(R.id.datePickerBtn2);

		today1Check = (CheckBox) rootView.findViewById(R.id.datePickerTodayChk1);
		today2Check = (CheckBox) rootView.findViewById(R.id.datePickerTodayChk2);

		modeGroup = (RadioGroup) rootView.findViewById(R.id.sDayOrNum);
		dayModeRadio = (RadioButton) rootView.findViewById(R.id.sDay);
		numModeRadio = (RadioButton) rootView.findViewById(R.id.sNum);

		resultDate = (TextView) rootView.findViewById(R.id.rDate);
		resultDays = (TextView) rootView.findViewById(R.id.rDays);
		resultWeeks = (TextView) rootView.findViewById(R.id.rWeeks);
		resultMonths = (TextView) rootView.findViewById(R.id.rMonths);
		resultYears = (TextView) rootView.findViewById(R.id.rYears);
		numberField = (EditText) rootView.findViewById(R.id.numberField);
		numberLayout = (LinearLayout) rootView.findViewById(R.id.numLayout);

		toggleButton = (Button) rootView.findViewById(R.id.aadOrDrop);
		resultButton = (Button) rootView.findViewById(R.id.result);
		viewButton = (Button) rootView.findViewById(R.id.btn_view);
		addButton = (Button) rootView.findViewById(R.id.btn_add);

		date1Text.setOnClickListener(this);
		date2Text.setOnClickListener(this);
		date1Icon.setOnClickListener(this);
		date2Icon.setOnClickListener(this);
		modeGroup.setOnCheckedChangeListener(modeListener);
		toggleButton.setOnClickListener(this);
		resultButton.setOnClickListener(this);
		viewButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		today1Check.setOnClickListener(this);
		today2Check.setOnClickListener(this);

		mode = 0;
		isSubtract = 0;

		startDate = Calendar.getInstance();
		endDate = Calendar.getInstance();

		// Selecting the day radio fires modeListener, so the second-date widgets are shown and
		// mode is set to 0.
		modeGroup.check(dayModeRadio.getId());

		// With the group hidden the user cannot change the selection, so the screen stays in
		// two-date mode unless the group is shown again.
		modeGroup.setVisibility(View.GONE);
		date1Text.setText(DateCalcMainActivity.dateFormat.format(startDate.getTime()));
		date2Text.setText(DateCalcMainActivity.dateFormat.format(endDate.getTime()));

	}

	/**
	 * Parses the number field into amount; blank, non-numeric or out-of-int-range text throws,
	 * which shows a warning, clears the field and returns false with amount unchanged.
	 */
	private boolean readNumber() {
		try {
			amount = Integer.valueOf(numberField.getText().toString());
			return true;
		} catch (Exception e) {
			ToastUtil.showToastResWithDuration(getActivity(), R.string.datecalc_warning_type, Toast.LENGTH_SHORT);
			numberField.setText("");
			numberField.requestFocus();
		}
		return false;
	}

	/**
	 * Guards the click handlers against running while the fragment has no live activity to show
	 * dialogs or start screens from.
	 */
	protected boolean isUnavailable() {
		if (isDetached()) {
			return true;
		}
		if (getActivity() == null) {
			return true;
		}
		return getActivity().isFinishing();
	}

	public void onClick(View v) {
		if (isUnavailable()) {
			return;
		}

		if (date1Text == v || date1Icon == v) {
			final DatePicker picker = new DatePicker(getActivity());
			// Calendar months and DatePicker months are both zero-based, so the current start date
			// is passed through unchanged.
			picker.init(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH), null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				picker.setCalendarViewShown(false);
			}
			new RoundCornerAlertDialogBuilder(getActivity())
					.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The user picked a date by hand, so the "today" box is unchecked to stop it
					// claiming the start is the current date.
					startDate.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());

					date1Text.setText(DateCalcMainActivity.dateFormat.format(startDate.getTime()));
					today1Check.setChecked(false);
				}
			}).setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setView(picker).show();
		} else if (date2Text == v || date2Icon == v) {
			final DatePicker picker = new DatePicker(getActivity());
			picker.init(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH), null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				picker.setCalendarViewShown(false);
			}
			new RoundCornerAlertDialogBuilder(getActivity())
					.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					endDate.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());

					date2Text.setText(DateCalcMainActivity.dateFormat.format(endDate.getTime()));
					today2Check.setChecked(false);
				}
			}).setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).setView(picker).show();
		} else if (v == toggleButton) {
			// The direction is chosen by comparing the button's current text with "+"; matching
			// text switches to subtract mode, any other text switches back to add.
			if ("+".equals(toggleButton.getText())) {
				toggleButton.setText(R.string.datecalc_drop);
				isSubtract = 1;
			} else {
				toggleButton.setText(R.string.datecalc_add);
				isSubtract = 0;
			}
		} else if (v == resultButton) {
			if (mode == 0) {
				try {
					// Same-year differences come straight from day-of-year numbers, while weeks,
					// months and years count whole steps from midnight to midnight.
					amount = DateMath.daysBetween(startDate, endDate);
					resultDate.setText(DateCalcMainActivity.dateWithDayFormat.format(endDate.getTime()));
					// Days and weeks go through NumberFormats while months and years are shown as
					// plain integers.
					resultDays.setText(NumberFormats.formatNumber(amount));
					int week = DateMath.weeksBetween(startDate, endDate);
					int month = DateMath.monthsBetween(startDate, endDate);
					int year = DateMath.yearsBetween(startDate, endDate);

					resultWeeks.setText(NumberFormats.formatNumber(week));
					resultMonths.setText(String.valueOf(month));
					resultYears.setText(String.valueOf(year));
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
			} else {
				if (readNumber()) {
					Date day = null;
					try {
						if (isSubtract == 0) {
							day = DateMath.addDays(startDate, amount);
						} else {
							day = DateMath.addDays(startDate, -amount);
						}
						resultDate.setText(DateCalcMainActivity.dateWithDayFormat.format(day));
						// The typed count is shown as entered, without the sign that subtraction
						// implies.
						resultDays.setText(NumberFormats.formatNumber(amount));

						Calendar cal = DateMath.toCalendar(day);
						// Weeks, months and years are measured from the start date to the shifted
						// date, so they come out negative when subtracting.
						int week = DateMath.weeksBetween(startDate, cal);
						int month = DateMath.monthsBetween(startDate, cal);
						int year = DateMath.yearsBetween(startDate, cal);

						resultWeeks.setText(NumberFormats.formatNumber(week));
						resultMonths.setText(String.valueOf(month));
						resultYears.setText(String.valueOf(year));
					} catch (Exception e) {
						ErrorLogger.logError(e);
					}
				}
			}
		} else if (v == addButton) {
			String endDateStr = "";
			int week = 0;
			int month = 0;
			boolean today1 = false;
			boolean today2 = false;
			if (mode == 0) {
				try {
					amount = DateMath.daysBetween(startDate, endDate);
					endDateStr = DateCalcMainActivity.dateWithDayFormat.format(endDate.getTime());
					week = DateMath.weeksBetween(startDate, endDate);
					month = DateMath.monthsBetween(startDate, endDate);
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
				// The today flags are saved only in two-date mode; in number mode both stay false.
				today1 = today1Check.isChecked();
				today2 = today2Check.isChecked();
			} else {
				if (readNumber()) {
					Date day = null;
					try {
						if (isSubtract == 0) {
							day = DateMath.addDays(startDate, amount);
						} else {
							// Unlike the result button, the save path stores amount negated, so
							// the saved entry carries the signed day count.
							amount = -amount;
							day = DateMath.addDays(startDate, amount);
						}
						endDateStr = DateCalcMainActivity.dateWithDayFormat.format(day);

						Calendar cal = DateMath.toCalendar(day);
						week = DateMath.weeksBetween(startDate, cal);
						month = DateMath.monthsBetween(startDate, cal);
					} catch (Exception e) {
						ErrorLogger.logError(e);
						month = 0;
					}
				} else {
					// Parsing failed; readNumber has already warned the user, so no dialog is
					// opened.
					return;
				}
			}

			final String startStr = DateCalcMainActivity.dateFormat.format(startDate.getTime());
			// The dialog listener can only capture final locals, so the computed values are copied
			// here; amount, not copied, is read from the field when OK is pressed.
			final String resultDateText = endDateStr;
			final int weeks = week;
			final int months = month;
			final boolean today1Copy = today1;
			final boolean today2Copy = today2;

			LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View input = factory.inflate(R.layout.datecalc_insert_name, null);

			final TextView nameText = (TextView) input.findViewById(R.id.date_name);

			// The suggested name is the day label followed by one more than the number of stored
			// entries, for example label plus 4 when three entries exist.
			nameText.setText((String) getResources().getText(R.string.datecalc_sDay) + (eventStore.count() + 1));

			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.datecalc_eventName).setView(input);

			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			});

			dialog.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String name = nameText.getText().toString().trim();

					// A blank name closes the dialog without saving anything.
					if (name.length() == 0) {
						return;
					}

					// The day count is saved as formatted text with the unit string appended,
					// while weeks and months are stored as integers.
					eventStore.insertEntry(name, startStr, resultDateText, NumberFormats.formatNumber(amount) + " "
							+ getResources().getString(R.string.datecalc_unit), weeks, months, today1Copy, today2Copy);

					Intent intent = new Intent(getActivity(), DateList2.class);

					startActivity(intent);
				}
			});

			dialog.show();

		} else if (v == viewButton) {

			Intent intent = new Intent(getActivity(), DateList2.class);

			startActivity(intent);
		} else if (v == today1Check) {

			if (today1Check.isChecked()) {
				// Checking the box resets the start to the current moment, including the time of
				// day; unchecking it leaves the date as it is.
				startDate = Calendar.getInstance();
				date1Text.setText(DateCalcMainActivity.dateFormat.format(startDate.getTime()));
			}
		} else if (v == today2Check) {

			if (today2Check.isChecked()) {
				// Works like the start-date checkbox: checking resets the end date to the current
				// moment, and unchecking leaves it unchanged.
				endDate = Calendar.getInstance();
				date2Text.setText(DateCalcMainActivity.dateFormat.format(endDate.getTime()));
			}
		}
	}
}
