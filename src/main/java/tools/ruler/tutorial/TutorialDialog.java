/*
 * Shows a tutorial layout as a translucent dialog without a title. The dialog dims the screen
 * behind it, covers 80% of the screen width and 90% of its height, and closes on a touch outside.
 * One text view gets a formatted string that embeds the label of the calibrate menu item.
 */
package tools.ruler.tutorial;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import org.dalvero.zippertools.R;

public class TutorialDialog extends Dialog {
    public TutorialDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpp = new WindowManager.LayoutParams();
        // dimAmount only takes effect together with FLAG_DIM_BEHIND; 0.8 on the 0 to 1 scale
        // darkens the background heavily.
        lpp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpp.dimAmount = 0.8f;
        getWindow().setAttributes(lpp);

        setContentView(R.layout.ruler_dialog_tutorial2);
        setCanceledOnTouchOutside(true);

        // The cast truncates, e.g. a 1080x1920 display gives 864x1728.
        int width = (int) (0.80 * getContext().getResources().getDisplayMetrics().widthPixels);
        int height = (int) (0.90 * getContext().getResources().getDisplayMetrics().heightPixels);
        getWindow().setLayout(width, height);

        TextView tv4 = (TextView) findViewById(R.id.tutorialExp4Tv);
        tv4.setText(getContext().getString(R.string.ruler_tutorial_4, getContext().getString(R.string.ruler_menu_calibrate)));
    }
}
