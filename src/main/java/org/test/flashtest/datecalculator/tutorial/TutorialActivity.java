package org.test.flashtest.datecalculator.tutorial;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.dalvero.zippertools.R;

/**
 * How-to page of the date calculator, opened on its first start and from the help menu.
 */
public class TutorialActivity extends AppCompatActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datecalc_tutorial);
		setTitle(R.string.datecalc_help);
		findViewById(R.id.btn_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
