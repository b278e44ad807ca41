package org.test.flashtest.calc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.objecthunter.exp4j.ExpressionBuilder;

import java.math.BigDecimal;
import java.math.MathContext;

import org.dalvero.zippertools.R;

/**
 * The calculator of the start page: the keys build an arithmetic expression (+, -, ×, ÷,
 * parentheses, decimals), and = shows its value, which the next keys can go on from.
 */
public class CalcMain extends AppCompatActivity implements View.OnClickListener {
    private TextView expressionTv;
    private TextView resultTv;
    private final StringBuilder expression = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calc_main);
        setTitle(R.string.calc_app_name);

        expressionTv = (TextView) findViewById(R.id.calcExpressionTv);
        resultTv = (TextView) findViewById(R.id.calcResultTv);
        listenToKeys((ViewGroup) findViewById(R.id.calcKeypad));
    }

    private void listenToKeys(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) {
                child.setOnClickListener(this);
            } else if (child instanceof ViewGroup) {
                listenToKeys((ViewGroup) child);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.calcClearBtn) {
            expression.setLength(0);
            resultTv.setText("");
        } else if (id == R.id.calcDeleteBtn) {
            if (expression.length() > 0) {
                expression.setLength(expression.length() - 1);
            }
        } else if (id == R.id.calcEqualBtn) {
            String result = evaluate(expression.toString());
            resultTv.setText(result);
            if (!getString(R.string.calc_error).equals(result)) {
                expression.setLength(0);
                expression.append(result);
            }
        } else {
            expression.append(((Button) v).getText());
        }
        expressionTv.setText(expression);
    }

    /**
     * The value of the expression as the display shows it, or the error text when it cannot be
     * worked out (an unfinished expression, a division by zero).
     */
    public String evaluate(String text) {
        if (text.length() == 0) {
            return "";
        }
        try {
            double value = new ExpressionBuilder(text.replace('×', '*').replace('÷', '/')).build().evaluate();
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return getString(R.string.calc_error);
            }
            BigDecimal number = new BigDecimal(value).round(new MathContext(12)).stripTrailingZeros();
            if (number.signum() == 0) {
                return "0";
            }
            return number.scale() < 0 && number.precision() - number.scale() <= 12 ? number.toPlainString() : number.toString();
        } catch (RuntimeException e) {
            return getString(R.string.calc_error);
        }
    }
}
