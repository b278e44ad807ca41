/*
 * Collects a start date and either an end date or a signed day count, then shows the span between
 * them (days, weeks, months, years) or the resulting date. All widgets route clicks to the single
 * onClick, which tells them apart by reference; the two Calendar fields, rangeMode, sign and
 * dayCount are the state those branches share. Results come from DateMath, and the add button
 * saves the same figures plus a user-given name through eventStore before opening DateList2.
 * eventStore is set in onActivityCreated, so the save path needs that callback to have run and the
 * host to be a DateCalcMainActivity.
 */
package org.test.flashtest.datecalculator.input;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class DateInputFragment2 extends Fragment implements View.OnClickListener
{
    private TextView startDateText;
    private TextView endDateText;
    private TextView endDateTitle;

    private ImageView startDatePickerButton;
    private ImageView endDatePickerButton;

    private CheckBox startTodayCheck;
    private CheckBox endTodayCheck;

    private RadioGroup modeGroup;
    private RadioButton dayRadio;
    private RadioButton numRadio;

    private TextView resultDateText;
    private TextView resultDaysText;
    private TextView resultWeeksText;
    private TextView resultMonthsText;
    private TextView resultYearsText;

    private EditText numberInput;
    private LinearLayout numberLayout;
    private Button addOrDropButton;
    private Button resultButton;
    private Button viewButton;
    private Button addButton;

    private Calendar startCalendar;
    private Calendar endCalendar;

    /**
     * Switched only by checkedChangeListener: 0 compares the start and end calendars, 1 offsets
     * the start calendar by the typed number.
     */
    private int rangeMode; //days, numbers
    /**
     * Toggled by addOrDropButton; when 1, the parsed count is negated before it is added to the
     * start date.
     */
    private int sign; //+, -
    /**
     * Filled either by parseNumberField or by DateMath.daysBetween, and later read by the save
     * dialog's OK handler for the stored days text.
     */
    private int dayCount;

    private RadioGroup.OnCheckedChangeListener checkedChangeListener;
    private DateListDatabase eventStore;

    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);

        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        eventStore = ((DateCalcMainActivity)getActivity()).getDatabase();
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent; the returned view is attached by the fragment manager.
        View view = layoutInflater.inflate(R.layout.datecalc_input, null);

        // Must exist before initViews runs, because initViews registers it on modeGroup and then
        // calls check, which fires it at once.
        checkedChangeListener = new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Any id other than the day radio is treated as number mode, hiding every end-date
                // control and showing the number row.
                if (checkedId == dayRadio.getId())
                {
                    endDateTitle.setVisibility(View.VISIBLE);
                    endDateText.setVisibility(View.VISIBLE);
                    endDatePickerButton.setVisibility(View.VISIBLE);
                    endTodayCheck.setVisibility(View.VISIBLE);
                    numberLayout.setVisibility(View.GONE);

                    rangeMode = 0;
                }
                else
                {
                    endDateTitle.setVisibility(View.GONE);
                    endDateText.setVisibility(View.GONE);
                    endDatePickerButton.setVisibility(View.GONE);
                    endTodayCheck.setVisibility(View.GONE);
                    numberLayout.setVisibility(View.VISIBLE);

                    rangeMode = 1;
                }
            }
        };

        initViews(view);

        return view;
    }

    private void initViews(View view)
    {
        startDateText = (TextView)view.findViewById(R.id.datePickerTv1);
        endDateText = (TextView)view.findViewById(R.id.datePickerTv2);
        endDateTitle = (TextView)view.findViewById(R.id.datePickerTitle2);
        startDatePickerButton = (ImageView)view.findViewById(R.id.datePickerBtn1);
        endDatePickerButton = (ImageView)view.findViewById(R.id.datePickerBtn2);

        startTodayCheck = (CheckBox)view.findViewById(R.id.datePickerTodayChk1);
        endTodayCheck = (CheckBox)view.findViewById(R.id.datePickerTodayChk2);

        modeGroup = (RadioGroup)view.findViewById(R.id.sDayOrNum);
        dayRadio = (RadioButton)view.findViewById(R.id.sDay);
        numRadio = (RadioButton)view.findViewById(R.id.sNum);

        resultDateText = (TextView)view.findViewById(R.id.rDate);
        resultDaysText = (TextView)view.findViewById(R.id.rDays);
        resultWeeksText = (TextView)view.findViewById(R.id.rWeeks);
        resultMonthsText = (TextView)view.findViewById(R.id.rMonths);
        resultYearsText = (TextView)view.findViewById(R.id.rYears);

        numberInput = (EditText)view.findViewById(R.id.numberField);
        numberLayout = (LinearLayout)view.findViewById(R.id.numLayout);

        addOrDropButton = (Button)view.findViewById(R.id.aadOrDrop);
        resultButton = (Button)view.findViewById(R.id.result);
        viewButton = (Button)view.findViewById(R.id.btn_view);
        addButton = (Button)view.findViewById(R.id.btn_add);

        startDateText.setOnClickListener(this);
        endDateText.setOnClickListener(this);
        startDatePickerButton.setOnClickListener(this);
        endDatePickerButton.setOnClickListener(this);

        modeGroup.setOnCheckedChangeListener(checkedChangeListener);

        addOrDropButton.setOnClickListener(this);
        resultButton.setOnClickListener(this);
        viewButton.setOnClickListener(this);
        addButton.setOnClickListener(this);

        startTodayCheck.setOnClickListener(this);
        endTodayCheck.setOnClickListener(this);

        // Only a starting value: the check call further down fires the listener, which replaces it
        // with 1.
        rangeMode = 0; //0일 계산, 1 일수 계산
        sign = 0; //0 더하기 1 빼기
        // Both calendars carry the current time of day as well as the date, and the date dialogs
        // later change only year, month and day.
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();

        // Runs after the listener is registered, so it sets rangeMode to 1 and hides the end-date
        // widgets; with the selector hidden next, number mode is the only mode reachable from the
        // UI.
        modeGroup.check(numRadio.getId());

        //한곳만 보여줄때 쓴다.
        modeGroup.setVisibility(View.GONE);

        startDateText.setText(DateCalcMainActivity.dateFormat.format(startCalendar.getTime()));
        endDateText.setText(DateCalcMainActivity.dateFormat.format(endCalendar.getTime()));
    }

    /**
     * Returns true only when the field parses as an int, storing it in dayCount. Empty text, "abc"
     * or an out-of-range value such as "9999999999" make Integer.valueOf throw; the warning toast
     * is shown, the field is cleared and focused, and dayCount keeps its old value. A negative
     * entry like "-5" parses and is accepted.
     */
    private boolean parseNumberField()
    {
        boolean bRet = false;

        try
        {
            dayCount = Integer.valueOf(numberInput.getText().toString());
            bRet = true;
        }
        catch (Exception e)
        {
            ToastUtil.showToastResWithDuration(getActivity(), R.string.datecalc_warning_type, Toast.LENGTH_SHORT);
            numberInput.setText("");
            numberInput.requestFocus();
        }

        return bRet;
    }

    protected boolean isFragmentGone()
    {
        // Checks detach, a missing activity and a finishing activity, since every click branch
        // below needs a live activity for dialogs, resources or intents.
        return isDetached() || getActivity() == null || getActivity().isFinishing();
    }

    public void onClick(View v)
    {
        // Drops clicks that arrive after the fragment has left its activity.
        if(isFragmentGone())
        {
            return;
        }

        if (v == startDateText || v == startDatePickerButton)
        {
            // A fresh picker per click, seeded from startCalendar; both use zero-based months, so
            // the values pass straight through.
            DatePicker dateSelector = new DatePicker(getActivity());

            dateSelector.init(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH), null);

            // setCalendarViewShown was added in API 11, hence the version check.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                dateSelector.setCalendarViewShown(false);
            }

            new RoundCornerAlertDialogBuilder(getActivity()).setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Calendar.set keeps the existing time-of-day fields; the today box is cleared
                    // because the date no longer tracks the current day.
                    startCalendar.set(dateSelector.getYear(), dateSelector.getMonth(), dateSelector.getDayOfMonth());
                    startDateText.setText(DateCalcMainActivity.dateFormat.format(startCalendar.getTime()));
                    startTodayCheck.setChecked(false);
                }
            }).setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener()
            {
                // Cancel leaves startCalendar and its label untouched.
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            }).setView(dateSelector)
                .show();
        }
        else if (v == endDateText || v == endDatePickerButton)
        {
            // Same flow as the start-date picker, applied to endCalendar and the end-date widgets.
            DatePicker dateSelector = new DatePicker(getActivity());

            dateSelector.init(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH), null);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                dateSelector.setCalendarViewShown(false);
            }

            new RoundCornerAlertDialogBuilder(getActivity()).setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Unchecking the end today box mirrors the start-date handler.
                    endCalendar.set(dateSelector.getYear(), dateSelector.getMonth(), dateSelector.getDayOfMonth());
                    endDateText.setText(DateCalcMainActivity.dateFormat.format(endCalendar.getTime()));
                    endTodayCheck.setChecked(false);
                }
            }).setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            }).setView(dateSelector)
                .show();
        }
        else if (v == addOrDropButton)
        {
            // The button label doubles as the state: when it reads "+", a press switches to
            // subtract (sign 1); any other label switches back to add (sign 0).
            if ("+".equals(addOrDropButton.getText()))
            {
                addOrDropButton.setText(R.string.datecalc_drop);
                sign = 1;
            }
            else
            {
                addOrDropButton.setText(R.string.datecalc_add);
                sign = 0;
            }
        }
        else if (v == resultButton)
        {
            // Range mode: the result date shown is the end date itself, and the counts come from
            // comparing the two calendars.
            if (rangeMode == 0)
            {
                try
                {
                    dayCount = DateMath.daysBetween(startCalendar, endCalendar);

                    resultDateText.setText(DateCalcMainActivity.dateWithDayFormat.format(endCalendar.getTime()));

                    resultDaysText.setText(NumberFormats.formatNumber(dayCount));

                    int nWeeks = DateMath.weeksBetween(startCalendar, endCalendar);
                    int nMonths = DateMath.monthsBetween(startCalendar, endCalendar);
                    int nYears = DateMath.yearsBetween(startCalendar, endCalendar);

                    resultWeeksText.setText(NumberFormats.formatNumber(nWeeks));
                    // Months and years are shown as plain integers, while days and weeks go
                    // through NumberFormats.
                    resultMonthsText.setText(String.valueOf(nMonths));
                    resultYearsText.setText(String.valueOf(nYears));
                }
                catch (Exception e)
                {
                    // If a DateMath call throws, the error is logged and any result views not yet
                    // written keep their previous text.
                    ErrorLogger.logException(e);
                }
            }
            else
            {
                // Invalid input ends the click here, leaving earlier results on screen.
                if (!parseNumberField())
                {
                    return;
                }

                try
                {
                    int nDays;

                    // Example: dayCount 10 with sign 1 gives nDays -10, a result date ten days
                    // before the start, and "-10" in the days view. Unlike the save path, the
                    // dayCount field stays positive here.
                    if (sign == 0)
                    {
                        nDays = dayCount;
                    }
                    else
                    {
                        nDays = -dayCount;
                    }

                    Date date = DateMath.addDays(startCalendar, nDays);

                    resultDateText.setText(DateCalcMainActivity.dateWithDayFormat.format(date));

                    resultDaysText.setText(NumberFormats.formatNumber(nDays));

                    // Converting back to a Calendar lets the same between-functions used in range
                    // mode measure the offset.
                    Calendar cal = DateMath.toCalendar(date);
                    int nWeeks = DateMath.weeksBetween(startCalendar, cal);
                    int nMonths = DateMath.monthsBetween(startCalendar, cal);
                    int nYears = DateMath.yearsBetween(startCalendar, cal);

                    resultWeeksText.setText(NumberFormats.formatNumber(nWeeks));
                    resultMonthsText.setText(String.valueOf(nMonths));
                    resultYearsText.setText(String.valueOf(nYears));
                }
                catch (Exception e)
                {
                    ErrorLogger.logException(e);
                }
            }
        }
        else if (v == addButton)
        {
            // These defaults are what gets saved if the computation below throws, since the dialog
            // is still shown afterwards.
            int nWeeks = 0;
            int nMonths = 0;
            int nYears = 0;
            String sCalendarLabel = "";
            boolean startDateAsToday = false;
            boolean endDateAsToday = false;

            if (rangeMode == 0)
            {
                try
                {
                    dayCount = DateMath.daysBetween(startCalendar, endCalendar);

                    sCalendarLabel = DateCalcMainActivity.dateWithDayFormat.format(endCalendar.getTime());

                    nWeeks = DateMath.weeksBetween(startCalendar, endCalendar);
                    nMonths = DateMath.monthsBetween(startCalendar, endCalendar);
                }
                catch (Exception e)
                {
                    ErrorLogger.logException(e);
                }

                // The today flags are read only in range mode; in number mode both are stored as
                // false.
                startDateAsToday = startTodayCheck.isChecked();
                endDateAsToday = endTodayCheck.isChecked();
            }
            else
            {
                if (!parseNumberField())
                {
                    return;
                }

                try
                {
                    Date date;

                    if (sign == 0)
                    {
                        date = DateMath.addDays(startCalendar, dayCount);
                    }
                    else
                    {
                        // The negation is written back to the field, so the OK handler later
                        // stores the signed count, e.g. 10 days subtracted saves "-10" plus the
                        // unit string. The next parse resets the field from the text.
                        dayCount = -dayCount;
                        date = DateMath.addDays(startCalendar, dayCount);
                    }

                    sCalendarLabel = DateCalcMainActivity.dateWithDayFormat.format(date);

                    Calendar cal = DateMath.toCalendar(date);
                    nWeeks = DateMath.weeksBetween(startCalendar, cal);
                    nMonths = DateMath.monthsBetween(startCalendar, cal);
                }
                catch (Exception e)
                {
                    ErrorLogger.logException(e);
                }
            }

            // Copied into finals because the OK handler runs later; the saved values are a
            // snapshot taken at this click, not at confirmation.
            final String sStartDate = DateCalcMainActivity.dateFormat.format(startCalendar.getTime());
            final String sCalendarDate = sCalendarLabel;
            final int weeksBetween = nWeeks;
            final int monthsBetween = nMonths;
            final boolean startAsToday = startDateAsToday;
            final boolean endAsToday = endDateAsToday;

            // The naming dialog's layout is inflated fresh for each save.
            final View factory = ((LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.datecalc_insert_name, null);

            final TextView dateNameText = (TextView)factory.findViewById(R.id.date_name);

            // Suggests a default name made of the datecalc_sDay text followed by one more than
            // eventStore.count(), e.g. with three saved entries the number shown is 4.
            dateNameText.setText(getResources().getText(R.string.datecalc_sDay) + "" + (eventStore.count() + 1));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.datecalc_eventName).setView(factory);

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            });
            builder.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Trimmed first, so a blank or all-space name closes the dialog without saving
                    // or navigating.
                    String sName = dateNameText.getText().toString().trim();

                    if (sName.length() != 0)
                    {
                        // The days text uses dayCount, which in number mode carries the chosen
                        // sign. Years are computed nowhere on this path.
                        eventStore.insertEntry(sName, sStartDate, sCalendarDate, dayCount + getResources().getString(R.string.datecalc_unit), weeksBetween, monthsBetween, startAsToday, endAsToday);

                        // The list screen opens only after a successful insert call.
                        Intent intent = new Intent(getActivity(), DateList2.class);
                        startActivity(intent);
                    }
                }
            });
            builder.show();
        }
        else if (v == viewButton)
        {
            // Opens the saved list without storing anything.
            Intent intent = new Intent(getActivity(), DateList2.class);
            startActivity(intent);
        }
        else if (v == startTodayCheck)
        {
            // Checking the box resets the calendar to the current moment; unchecking it leaves the
            // last chosen date in place.
            if (startTodayCheck.isChecked())
            {
                startCalendar = Calendar.getInstance();
                startDateText.setText(DateCalcMainActivity.dateFormat.format(startCalendar.getTime()));
            }
        }
        else if (v == endTodayCheck)
        {
            // Mirrors the start today box for endCalendar.
            if (endTodayCheck.isChecked())
            {
                endCalendar = Calendar.getInstance();
                endDateText.setText(DateCalcMainActivity.dateFormat.format(endCalendar.getTime()));
            }
        }
    }
}
