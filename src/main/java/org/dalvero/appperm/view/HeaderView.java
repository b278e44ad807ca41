/*
 * Inflates the header layout and fills its name, permission and description text views through
 * setters. getView exposes the inflated root so a caller can attach it to a parent.
 */
package org.dalvero.appperm.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.dalvero.zippertools.R;

public class HeaderView {
	private View view;
	private TextView descriptionText;
	private TextView nameText;
	private TextView permissionText;

	public HeaderView(Context context) {
		// Inflated with a null parent, so the root has no parent layout params until the caller
		// adds it somewhere.
		view = LayoutInflater.from(context).inflate(R.layout.appperm_header_description, null);
		descriptionText = (TextView) view.findViewById(R.id.text_description);
		nameText = (TextView) view.findViewById(R.id.text_name);
		permissionText = (TextView) view.findViewById(R.id.text_permission);
	}

	public void setName(String value) {
		nameText.setText(value);
	}

	public void setPermission(String value) {
		permissionText.setText(value);
	}

	public void setDescription(CharSequence value) {
		descriptionText.setText(value);
	}

	public View getView() {
		return view;
	}
}
