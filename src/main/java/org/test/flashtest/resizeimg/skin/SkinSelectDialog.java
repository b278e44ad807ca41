/*
 * Builds a skinned list dialog whose rows the caller configures through the chained with* methods.
 * These must be called before the dialog is first shown, because onCreate reads the fields once in
 * setupViews. withItems supplies the rows, the initially checked index and the click listener, and
 * switches to the radio layouts; without it the mode stays at modeSelect. Each row carries its
 * position as a tag. onClick passes that position to the listener, or dismisses the dialog when no
 * listener is set.
 */
package org.test.flashtest.resizeimg.skin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.dalvero.zippertools.R;

/**
 * 스킨이 적용된 선택 Dialog
 */
public class SkinSelectDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
  final int modeSelect = 0;
  final int modeRadio = 1;

  private String title;
  private String explain;
  private Drawable icon;
  private String[] items;
  // selectedIndex : mode가 modeRadio 일때만 참조됨
  private int selectedIndex;

  // radio modes : 0 : select mode , 1 : radio mode
  private int mode;

  private TextView titleView;
  private TextView explainView;
  private ImageView iconView;

  private View explainLayout;

  /**
   * Receives this dialog and the tapped row's position.
   */
  private DialogInterface.OnClickListener itemClickListener;
  private DialogInterface.OnCancelListener cancelListener;
  private int flags;
  /**
   * Stored by withCancelable and applied only in setupViews.
   */
  private boolean cancelable;

  private Context context;

  // for density
  private float scaledDensity;

  public SkinSelectDialog(Context context) {
    super(context, R.style.Theme_SkinAlertDialog);
    this.context = context;
    this.flags = 0;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 타이틀 없는 window로 설정한다
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    // density를 구한다.
    DisplayMetrics metrics = new DisplayMetrics();
    Display lastDisplay = getWindow().getWindowManager().getDefaultDisplay();
    lastDisplay.getMetrics(metrics);
    // Row height in addItem is scaled by this factor, which also includes the user's font scale.
    scaledDensity = metrics.scaledDensity;

    setupViews();
  }

  /**
   * view에 대응되는 내부 변수들을 설정한다
   */
  private void setupViews() {
    if (mode == modeSelect) {
      setContentView(R.layout.skin_selectdialog_sel);
    } else {
      setContentView(R.layout.skin_selectdialog_radio);
    }
    iconView = (ImageView) findViewById(R.id.popup_titleIcon);
    titleView = (TextView) findViewById(R.id.popup_title);
    explainView = (TextView) findViewById(R.id.popup_explain);
    explainLayout = findViewById(R.id.popup_explainLayout);
    // explain and icon are only read here. The explanation row is hidden when its text is null or
    // empty.
    iconView.setImageDrawable(icon);
    titleView.setText(title);
    if (!TextUtils.isEmpty(explain)) {
      explainView.setText(explain);
      explainLayout.setVisibility(View.VISIBLE);
    } else {
      explainLayout.setVisibility(View.GONE);
    }
    int id = 0;
    LinearLayout itemLayout = (LinearLayout) findViewById(R.id.popup_contextLayout);
    // Row ids start from the container's id and grow by 10 per row. A container id X gives rows
    // X+10, X+20 and so on.
    id = itemLayout.getId();
    // items must be non-null here, and only withItems assigns it.
    for (int i = 0, sz = items.length; i < sz; i++) {
      id = addItem(itemLayout, id, items[i], i);
    }
    setCancelable(this.cancelable);
    // The cancel callback is registered only for cancelable dialogs, so onCancel fires only then.
    if (cancelable)
      setOnCancelListener(this);
  }

  /**
   * layout에 item을 추가한다
   */
  private int addItem(LinearLayout layout, int id, String name, int index) {
    LayoutInflater inflater = getLayoutInflater();
    LinearLayout itemLay;
    if (mode == modeSelect) {
      itemLay = (LinearLayout) inflater.inflate(R.layout.skin_selectdialog_selitem, null);
    } else {
      itemLay = (LinearLayout) inflater.inflate(R.layout.skin_selectdialog_radioitem, null);
    }
    // For example, a scaledDensity of 3.0 gives rows 120 px tall.
    int height = (int) (40 * scaledDensity); // dp를 px로 바꾼다.
    @SuppressWarnings("deprecation")
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
    layout.addView(itemLay, params);
  
    TextView txt = (TextView) itemLay.findViewById(R.id.textview);
    txt.setText(name);
  
    id += 10;
    itemLay.setId(id);
    itemLay.setClickable(true);
    itemLay.setOnClickListener(this);
    // onClick reads this tag back as the row's position.
    itemLay.setTag(index);
  
    if (mode == modeRadio) {
      RadioButton radiobtn = (RadioButton) itemLay.findViewById(R.id.radiobtn);
      // The radio button cannot take clicks or focus, so taps reach the row's listener. Its
      // checked state is set here only, from selectedIndex.
      radiobtn.setClickable(false);
      radiobtn.setFocusable(false);
      radiobtn.setFocusableInTouchMode(false);
      radiobtn.setSelected(false);
      if (selectedIndex == index) {
        radiobtn.setChecked(true);
      }
    }
    return id;
  }

  @SuppressWarnings("deprecation")
  @Override
  @Deprecated
  public void setCancelable(boolean flag) {
    super.setCancelable(flag);
  }

  /** cancelable 설정 */
  public SkinSelectDialog withCancelable(boolean flag) {
    cancelable = flag;
    return this;
  };

  @SuppressWarnings("deprecation")
  @Override
  @Deprecated
  public void setTitle(int title) {
    super.setTitle(title);
  }

  /** title 설정 */
  public SkinSelectDialog withTitle(String title) {
    this.title = title;
    return this;
  }

  /** radio mode로 설정한다. */
  public SkinSelectDialog withItems(String[] names, int selectedIndex, DialogInterface.OnClickListener listener) {
    this.items = names;
    this.selectedIndex = selectedIndex;
    itemClickListener = listener;
    this.mode = modeRadio;
    return this;
  }

  @Override
  public void onClick(View v) {
    int index = (Integer) v.getTag();
    if (itemClickListener != null) {
      // With a listener set, the dialog stays open unless the listener closes it.
      itemClickListener.onClick(this, index);
    } else {
      dismiss();
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    if (cancelListener != null) {
      cancelListener.onCancel(dialog);
    }
  }

}
