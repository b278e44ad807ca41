/*
 * Provides a calculator-style screen that converts a typed value between the units of one
 * category. onCreate reads the caption and type id from the intent and finishes if either is
 * missing. It then calls setupConverter, which loads the UnitConverter with its parallel
 * unitLabels/unitIds arrays, before bindViews, whose spinner adapters need those arrays. Each key
 * press rewrites the input string held in valueView through a small string helper and then calls
 * recalculate. recalculate converts from sourceUnit to targetUnit into resultView. The all button
 * lists the value in every other unit in a dialog.
 */
package org.test.flashtest.unitconverter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CrashReporter;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class ConverterDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private String caption;

    private TextView valueView;

    private TextView resultView;

    private TextView button1;

    private TextView button2;

    private TextView button3;

    private TextView button4;

    private TextView button5;

    private TextView button6;

    private TextView button7;

    private TextView button8;

    private TextView button9;

    private ViewGroup button0Group;

    private TextView button0Label;

    private TextView clearButton;

    private View clearEntryButton;

    private TextView invertButton;

    private TextView pointButton;

    private TextView allButton;

    private Spinner sourceSpinner;

    private Spinner targetSpinner;

    /**
     * spinner 각 항목의 단위 이름과 단위값
     */
    private String[] unitLabels;

    private int[] unitIds;

    // 선언된 unitType
    private int typeId;

    // Unit Type중 처음 어떤 값으로 단위변환을 할지 선언.
    private int sourceUnit;

    // Unit Type중 계산 후 어떤 값으로 단위변환을 할지 선언.
    private int targetUnit;

    private UnitConverter unitConverter;

    /**
     * This format groups the integer part in threes and keeps up to nine fraction digits, so
     * 1234567.5 formats as "1,234,567.5" when the locale uses those symbols.
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###.#########");

    /**
     * This holds the time the last all-button handling ended and drives the 500 ms guard in
     * onClick.
     */
    private long lastClickTime;

    /**
     * It is set in onCreate before bindViews, which reads it to tint the spinners and text white.
     */
    private boolean useElevation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.converter_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
            useElevation = true;
        }

        Intent intent = getIntent();
        if (intent != null) {
            caption = intent.getStringExtra("extra_converter_type_caption");
            // The default is the field's current value of 0, so a missing id leads to finish()
            // below.
            typeId = intent.getIntExtra("extra_converter_type_id", typeId);
        }

        if (TextUtils.isEmpty(caption) || typeId == 0) {
            finish();
            return;
        }

        setupConverter(typeId);
        bindViews();
        applyTypefaces();
        startFadeAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (allButton != null) {
            allButton.clearAnimation();
        }
    }

    /**
     * converter설정
     * type, unitType, valueType설정
     */
    private void setupConverter(int id) {
        // The first character of the localized radix string becomes the separator that normalize
        // and appendDecimalPoint use.
        InputUtils.setSeparator(this.getString(R.string.converter_radix_point).charAt(0));
        // This static flag is set before UnitCategories is built, so findType sees the current
        // language setting.
        UnitCategories.regionalUnits = AppSettings.getInstance().korean2;

        UnitCategories categories = new UnitCategories();
        unitConverter = categories.findType(id);
        unitLabels = unitConverter.getUnitNames(this);
        unitIds = unitConverter.getUnitIds();
        // 최초시작시 처음 나타날 단위와 변환할 단위가 선언
        sourceUnit = unitConverter.getNameResId();
        targetUnit = unitConverter.getDescriptionResId();
    }

    /**
     * layout과 view들 binding
     * spinnerList들, 숫자 Textview들, 버튼들
     */
    private void bindViews() {
        sourceSpinner = (Spinner) findViewById(R.id.converter_unit_select_source);
        targetSpinner = (Spinner) findViewById(R.id.converter_unit_select_target);
        valueView = (TextView) findViewById(R.id.converter_value);
        resultView = (TextView) findViewById(R.id.converter_result);
        button0Group = (ViewGroup) findViewById(R.id.button0);
        button0Label = (TextView) findViewById(R.id.button0Tv);
        button1 = (TextView) findViewById(R.id.button1);
        button2 = (TextView) findViewById(R.id.button2);
        button3 = (TextView) findViewById(R.id.button3);
        button4 = (TextView) findViewById(R.id.button4);
        button5 = (TextView) findViewById(R.id.button5);
        button6 = (TextView) findViewById(R.id.button6);
        button7 = (TextView) findViewById(R.id.button7);
        button8 = (TextView) findViewById(R.id.button8);
        button9 = (TextView) findViewById(R.id.button9);
        clearButton = (TextView) findViewById(R.id.buttonC);
        clearEntryButton = findViewById(R.id.buttonCE);
        invertButton = (TextView) findViewById(R.id.buttonInv);
        pointButton = (TextView) findViewById(R.id.buttonPoint);
        allButton = (TextView) findViewById(R.id.buttonAll);

        // 버튼들 리스너
        button0Group.setOnClickListener(this);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);
        clearEntryButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        invertButton.setOnClickListener(this);
        pointButton.setOnClickListener(this);
        allButton.setOnClickListener(this);

        // 단위 창
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.converter_spinner_item, unitLabels);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sourceSpinner.setAdapter(arrayAdapter);

        int sourceIndex = unitConverter.indexOfUnit(sourceUnit);
        sourceSpinner.setSelection(sourceIndex);
        // 계산시 사용되는 값 변경에 따라 표시될 단위 선언
        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sourceUnit = unitIds[position];
                recalculate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 계산 후 값 변경에 따라 표시될 단위 선언
        arrayAdapter = new ArrayAdapter<String>(this, R.layout.converter_spinner_item, unitLabels);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        targetSpinner.setAdapter(arrayAdapter);

        int targetIndex = unitConverter.indexOfUnit(targetUnit);
        targetSpinner.setSelection(targetIndex);

        targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                targetUnit = unitIds[position];
                recalculate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        setTitle(caption);

        if (useElevation) {
            sourceSpinner.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            targetSpinner.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            valueView.setTextColor(Color.WHITE);
            valueView.setHintTextColor(Color.WHITE);
            resultView.setTextColor(Color.WHITE);
            resultView.setHintTextColor(Color.WHITE);
        }
    }

    /**
     * set Caluculator's numbers textview's font
     */
    private void applyTypefaces() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "calc/Roboto-Light.ttf");
        Typeface tf2 = Typeface.createFromAsset(getAssets(), "calc/Roboto-BoldCondensed.ttf");
        button0Label.setTypeface(tf);
        button1.setTypeface(tf);
        button2.setTypeface(tf);
        button3.setTypeface(tf);
        button4.setTypeface(tf);
        button5.setTypeface(tf);
        button6.setTypeface(tf);
        button7.setTypeface(tf);
        button8.setTypeface(tf);
        button9.setTypeface(tf);
        clearButton.setTypeface(tf);
        invertButton.setTypeface(tf);
        pointButton.setTypeface(tf);
        allButton.setTypeface(tf);
        resultView.setTypeface(tf2);
        valueView.setTypeface(tf2);
    }

    /**
     * 애니메이션 효과 설정시켜 줌
     */
    private void startFadeAnimation() {
        // The button fades in over 1000 ms, and then the fade-out, offset by 1000 ms, hides it
        // over the next 1000 ms. AnimationSet(false) lets each part keep its own interpolator.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(1000);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        allButton.startAnimation(animation);
        allButton.setTag(0);
    }

    /**
     * 실질적인 계산을 해주는 부분
     */
    private void recalculate() {
        String inputString = valueView.getText().toString();
        // A lone "-", which toggleSign produces from zero, is not converted, and the previous
        // result stays shown.
        if (TextUtils.isEmpty(inputString)) {
            resultView.setText("");
        } else if (!"-".equals(inputString)) {
            try {
                String normalized = InputUtils.normalize(inputString);
                String result = unitConverter.convertToText(sourceUnit, targetUnit, normalized);
                resultView.setText(result);
            } catch (NumberFormatException nfe) {
                if (nfe != null && StringUtils.isNotEmpty(nfe.getMessage())) {
                    ToastUtil.showToastWithDuration(this, nfe.getMessage(), Toast.LENGTH_SHORT);
                    CrashReporter.logMessage(nfe.getMessage());
                }
            }
        }
    }

    /**
     * 값을 '0'으로 초기화하는 method
     */
    private String clearInput(String input) {
        // The argument is ignored, and every clear resets the input to "0".
        return "0";
    }

    /**
     * 입력된 값을 추가해주는 method
     */
    private String appendDigit(String input, int toAppend) {
        // When InputUtils.isZero accepts the input, the digit replaces it so that no leading zero
        // stays; otherwise the digit is appended, so "12" with 5 gives "125".
        if (InputUtils.isZero(input)) {
            return Integer.toString(toAppend);
        }
        return input + toAppend;
    }

    /**
     * 부호를 바꿔주는 method
     */
    private String toggleSign(String input) {
        // A nonzero input flips its sign, so "7" becomes "-7" and "-7" becomes "7". A zero that is
        // not negative becomes a lone "-", which a later digit may extend, and a negative zero
        // goes back to "0".
        if (!InputUtils.isZero(input)) {
            if (InputUtils.isNegative(input)) {
                if (input.length() > 1)
                    input = input.substring(1);
                else
                    input = "0";
            } else {
                input = "-" + input;
            }
        } else {
            if (InputUtils.isNegative(input)) {
                input = "0";
            } else {
                input = "-";
            }
        }
        return input;
    }

    /**
     * '.'를 추가하는 method
     */
    private String appendDecimalPoint(String input) {
        // With a slash present, one separator may follow it, and only if the slash is not the last
        // character. For example, "3/4" becomes "3/4." and "3/" stays as it is. Without a slash,
        // one separator is allowed in the whole input.
        if (InputUtils.containsSlash(input)) {
            int slashIndex = input.indexOf('/');
            if (slashIndex != input.length() - 1) { // dot can be added after slash
                int nextSlashIndex = input.substring(slashIndex + 1).indexOf(InputUtils.separator);
                if (nextSlashIndex == -1) { // but only once
                    input = input + InputUtils.separator;
                }
            }
        } else if (input.indexOf(InputUtils.separator) == -1) {
            input = input + InputUtils.separator;
        }
        return input;
    }

    /**
     * 마지막 값을 지워주는 method
     */
    private String backspace(String input) {
        // Two cases return "0" instead of leaving an empty or bare-sign string: "7" gives "0", and
        // "-7" gives "0". Longer inputs lose their last character, so "125" gives "12". A zero
        // input comes back unchanged.
        if (!InputUtils.isZero(input)) {
            if (input.length() <= 1) {
                return "0";
            }
            if (input.length() == 2 && InputUtils.isNegative(input)) {
                return "0";
            }
            input = input.substring(0, input.length() - 1);
        }
        return input;
    }

    @Override
    public void onClick(View view) {
        String curValue = null;
        if (valueView.getText() != null) {
            curValue = valueView.getText().toString();
        }
        // From here on, an empty display is treated as "0".
        if (TextUtils.isEmpty(curValue)) {
            curValue = "0";
        }

        if (view == button0Group || view == button1 || view == button2 || view == button3 || view == button4 || view == button5
                || view == button6 || view == button7 || view == button8 || view == button9) {
            // 숫자 입력.
            String newNum = "";
            if (view == button0Group) {
                newNum = "0";
            } else if (view == button1) {
                newNum = "1";
            } else if (view == button2) {
                newNum = "2";
            } else if (view == button3) {
                newNum = "3";
            } else if (view == button4) {
                newNum = "4";
            } else if (view == button5) {
                newNum = "5";
            } else if (view == button6) {
                newNum = "6";
            } else if (view == button7) {
                newNum = "7";
            } else if (view == button8) {
                newNum = "8";
            } else if (view == button9) {
                newNum = "9";
            }
            String resultString = curValue;
            // Once hasFewDigits rejects the value, digits are ignored and the display is re-set to
            // its current text.
            if (InputUtils.hasFewDigits(curValue)) {
                resultString = appendDigit(resultString, Integer.parseInt(newNum));
            }
            valueView.setText(resultString);
            recalculate();
        } else if (view == allButton) {
            long now = System.currentTimeMillis();
            // Clicks less than 500 ms after the previous handling ended are dropped, which keeps
            // duplicate dialogs from opening.
            if (now - lastClickTime >= 500) {
                try {
                    // input이 '-'가 아닐때는 항목보기 보여줌
                    if (!"-".equals(curValue)) {
                        ArrayList<String> newResults = new ArrayList<String>();
                        String normalized = InputUtils.normalize(curValue);
                        for (int i = 0; i < unitIds.length; i++) {
                            // Every unit except the source gets a line; each result is reformatted
                            // through BigDecimal, and the raw converter text is kept if it does
                            // not parse.
                            if (sourceUnit != unitIds[i]) {
                                String temp = unitConverter.convertToText(sourceUnit, unitIds[i], normalized);
                                try {
                                    BigDecimal bd = new BigDecimal(temp);
                                    temp = decimalFormat.format(bd);
                                } catch (Exception e) {
                                    ErrorLogger.logError(e);
                                }
                                newResults.add(unitLabels[i] + ": " + temp);
                            }
                        }
                        int sourceIndex = unitConverter.indexOfUnit(sourceUnit);
                        // 새로운 dialog보여줌
                        String[] result = newResults.toArray(new String[newResults.size()]);
                        // The dialog title shows the source unit with the normalized input rather
                        // than the raw display text.
                        showResultsDialog(unitLabels[sourceIndex] + ": " + normalized, result);
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    if (!TextUtils.isEmpty(e.getMessage())) {
                        ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                    }
                }
                lastClickTime = System.currentTimeMillis();
            }
        } else if (view == clearButton) {
            // "C" 입력버튼
            String resultString = clearInput(curValue);
            valueView.setText(resultString);
            recalculate();
        } else if (view == clearEntryButton) {
            // "CE" 입력버튼
            String resultString = backspace(curValue);
            valueView.setText(resultString);
            recalculate();
        } else if (view == invertButton) {
            // +/- 입력버튼
            String resultString = toggleSign(curValue);
            valueView.setText(resultString);
            recalculate();
        } else if (view == pointButton) {
            // 점찍는 입력버튼
            String resultString = appendDecimalPoint(curValue);
            valueView.setText(resultString);
            recalculate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * 새롭게 dialog를 띄우는 method.
     *
     * @param title
     * @param methods
     */
    private void showResultsDialog(String title, String[] methods) {
        // The list items do nothing but close the dialog; the parameter named methods carries the
        // "unit: value" lines.
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
        builder.setTitle(title);
        builder.setItems(methods, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do, use dismiss() only
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
