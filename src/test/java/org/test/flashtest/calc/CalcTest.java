/*
 * Drives the calculator activity through its key buttons and reads back the expression and result
 * text views. It checks arithmetic with parentheses, carrying on from a result, delete and clear,
 * and the error text shown for division by zero or a trailing operator.
 */
package org.test.flashtest.calc;

import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;

/** The calculator that the start page opens: keys build an expression, = shows its value. */
@RunWith(RobolectricTestRunner.class)
public class CalcTest {

    /**
     * Clicks each button id in the given order, so one call types a whole expression key by key.
     */
    private static void press(CalcMain calc, int... keys) {
        for (int key : keys) {
            calc.findViewById(key).performClick();
        }
    }

    private static String text(CalcMain calc, int id) {
        return ((TextView) calc.findViewById(id)).getText().toString();
    }

    @Test
    public void computesAnExpressionAndGoesOnFromItsResult() {
        CalcMain calc = FromStartPage.open(30, CalcMain.class).get();

        // (7 + 5) × 3 - 0.5 =
        press(calc, R.id.calcOpenBtn, R.id.calc7Btn, R.id.calcPlusBtn, R.id.calc5Btn, R.id.calcCloseBtn,
                R.id.calcMultiplyBtn, R.id.calc3Btn, R.id.calcMinusBtn, R.id.calc0Btn, R.id.calcPointBtn,
                R.id.calc5Btn);
        assertEquals("(7+5)×3-0.5", text(calc, R.id.calcExpressionTv));
        press(calc, R.id.calcEqualBtn);
        // (7+5) is 12, and 12×3 is 36; 36 − 0.5 gives 35.5, so both the parentheses and the
        // precedence of × over − are exercised.
        assertEquals("35.5", text(calc, R.id.calcResultTv));

        // the result is the start of the next expression: 35.5 ÷ 2 =
        press(calc, R.id.calcDivideBtn, R.id.calc2Btn, R.id.calcEqualBtn);
        assertEquals("17.75", text(calc, R.id.calcResultTv));

        // delete takes back the last key, clear empties all
        press(calc, R.id.calcPlusBtn, R.id.calc9Btn, R.id.calcDeleteBtn);
        // Plus, 9, then delete removes only the 9, so the expression keeps the operator.
        assertEquals("17.75+", text(calc, R.id.calcExpressionTv));
        press(calc, R.id.calcClearBtn);
        assertEquals("", text(calc, R.id.calcExpressionTv));
        assertEquals("", text(calc, R.id.calcResultTv));
    }

    @Test
    public void divisionByZeroAndUnfinishedExpressionsShowTheErrorAndKeepTheInput() {
        CalcMain calc = FromStartPage.open(30, CalcMain.class).get();
        String error = calc.getString(R.string.calc_error);

        press(calc, R.id.calc8Btn, R.id.calcDivideBtn, R.id.calc0Btn, R.id.calcEqualBtn);
        assertEquals(error, text(calc, R.id.calcResultTv));
        assertEquals("8÷0", text(calc, R.id.calcExpressionTv));

        // Clear comes first so the 8÷0 input does not carry over; 8+ with nothing after it is the
        // unfinished expression.
        press(calc, R.id.calcClearBtn, R.id.calc8Btn, R.id.calcPlusBtn, R.id.calcEqualBtn);
        assertEquals(error, text(calc, R.id.calcResultTv));
        assertEquals("8+", text(calc, R.id.calcExpressionTv));
    }
}
