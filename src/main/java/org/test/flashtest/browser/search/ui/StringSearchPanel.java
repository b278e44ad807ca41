/*
 * Drives a text-search settings screen. It binds widgets from the host activity, loads a persisted
 * SearchConfig, shows its flags, its search text, its first target folder and its extension list,
 * and writes edits back through SearchSettingsStore. The search button copies widget state into
 * the config, saves it, checks it, and launches TextSearchOnLocalFileActivity with the settings as
 * intent extras. Picking a folder goes through CmdBrowserDialog. The add-extension dialog appends
 * entries after a case-insensitive duplicate check. bindViews must run first, because it creates
 * the config, the inflater and the listeners that the other methods use.
 */
package org.test.flashtest.browser.search.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.stringsearch.SearchConfig;
import org.test.flashtest.browser.stringsearch.SearchSettingsStore;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.mediafiles.fullsearch.TextSearchOnLocalFileActivity;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.locale.LocaleHelper;

/**
 * Handles clicks for the search, folder and add-extension buttons, and keeps the charset choice
 * and the SearchConfig that every list edit changes and saves.
 */
public class StringSearchPanel implements View.OnClickListener {
	private SearchActivity activity;
	private boolean lightMode = false;
	private LayoutInflater inflater;
	private TextView charsetExplainText;
	private Spinner charsetSpinner;
	/**
	 * Spinner position that was last applied; it starts at 0 and is compared in onItemSelected so
	 * that a repeated position changes nothing.
	 */
	private int charsetIndex = 0;
	private List<String> charsetValues = new ArrayList<String>();
	/**
	 * Charset passed to the search; position 0 of the spinner is stored as the empty string
	 * instead of its value entry.
	 */
	private String charset = "";
	private EditText stringInput;
	private ImageButton searchButton;
	private TextView selectFolderText;
	private Button selectFolderButton;
	private LinearLayout dirListLayout;
	private Button addExtButton;
	private LinearLayout extListLayout;
	private CheckBox regularExpCheck;
	private CheckBox ignoreCaseCheck;
	private CheckBox includeSubFolderCheck;
	private SearchConfig searchConfig;
	/**
	 * Both delete listeners read the item string that populateList put in the tag of the delete
	 * icon, so they remove the exact entry that was drawn.
	 */
	private View.OnClickListener dirDeleteListener;
	private View.OnClickListener extDeleteListener;

	/**
	 * The order matters: views and both delete listeners must exist before loadSettings, because
	 * loadSettings calls refreshExtList, which uses the inflater and extDeleteListener.
	 */
	public void bindViews(SearchActivity activity) {
		this.activity = activity;
		this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		lightMode = ThemeUtils.isLightTheme(activity);
		stringInput = (EditText) this.activity.findViewById(R.id.stringInputEdit);
		searchButton = (ImageButton) this.activity.findViewById(R.id.stringSearchBtn);
		searchButton.setOnClickListener(this);
		selectFolderText = (TextView) this.activity.findViewById(R.id.selectFolderTv);
		selectFolderButton = (Button) this.activity.findViewById(R.id.selectFolderBtn);
		selectFolderButton.setOnClickListener(this);
		dirListLayout = (LinearLayout) this.activity.findViewById(R.id.dirList);
		addExtButton = (Button) this.activity.findViewById(R.id.addExtBtn);
		addExtButton.setOnClickListener(this);
		extListLayout = (LinearLayout) this.activity.findViewById(R.id.extList);

		regularExpCheck = (CheckBox) this.activity.findViewById(R.id.regularExpChk);
		ignoreCaseCheck = (CheckBox) this.activity.findViewById(R.id.ignoreCaseChk);
		includeSubFolderCheck = (CheckBox) this.activity.findViewById(R.id.includeSubFolderCk);
		charsetSpinner = (Spinner) this.activity.findViewById(R.id.charsetSpinner);

		dirDeleteListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = (String) v.getTag();

				// remove returns false when the tag is not in the list, so nothing is redrawn or
				// saved in that case.
				if (searchConfig.targetDirs.remove(key)) {
					refreshDirList();
					SearchSettingsStore.saveSettings(activity, searchConfig);
				}
			}
		};

		extDeleteListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = (String) v.getTag();

				if (searchConfig.extensions.remove(key)) {
					refreshExtList();
					SearchSettingsStore.saveSettings(activity, searchConfig);
				}
			}
		};

		initCharsetSpinner();

		loadSettings();
	}

	/**
	 * Replaces searchConfig with the stored settings and pushes them into the widgets; only the
	 * extension list is drawn as rows here.
	 */
	private void loadSettings() {
		searchConfig = SearchSettingsStore.loadSettings(activity);

		// Adds the external storage root when no folder is stored, so that the get(0) call below
		// always has an element.
		if (searchConfig.targetDirs.size() == 0) {
			searchConfig.targetDirs.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}

		regularExpCheck.setChecked(searchConfig.useRegex);
		ignoreCaseCheck.setChecked(searchConfig.ignoreCase);
		includeSubFolderCheck.setChecked(searchConfig.includeSubFolder);
		stringInput.setText(searchConfig.searchText);
		selectFolderText.setText(searchConfig.targetDirs.get(0));
		selectFolderText.setSelected(true);

		refreshExtList();
	}

	public void focusInput() {
		stringInput.requestFocus();
	}

	public void focusInputField() {
		stringInput.requestFocus();
	}

	/**
	 * The null check makes a call before bindViews a no-op.
	 */
	public void saveSettings() {
		if (searchConfig != null) {
			readSettingsFromViews();
			SearchSettingsStore.saveSettings(activity, searchConfig);
		}
	}

	@Override
	public void onClick(View v) {
		if (selectFolderButton == v) {
			pickSearchFolder();
		} else if (searchButton == v) {
			// Stores the current charset choice before searching, so initCharsetSpinner can select
			// it again the next time it runs.
			PreferenceStore.setString(activity, "SEARCH_TEXTOPEN_CHARSET", charset);
			startSearch();
		} else if (addExtButton == v) {
			showAddExtensionDialog(activity);
		}
	}

	/**
	 * Builds the spinner labels from two parallel resource arrays, labels and values, which share
	 * the same index; it then restores the saved charset and installs the selection listener.
	 */
	private void initCharsetSpinner() {
		charsetExplainText = (TextView) activity.findViewById(R.id.charsetExpTv);
		charsetSpinner = (Spinner) activity.findViewById(R.id.charsetSpinner);
		charsetExplainText.setText(String.format(activity.getString(R.string.msg_character_set_for_textopen_search), activity.getString(R.string.label_auto_detect)));
		charset = PreferenceStore.getString2(activity, "SEARCH_TEXTOPEN_CHARSET", "");
		String[] labels = activity.getResources().getStringArray(R.array.CharcterSet_open);
		String[] values = activity.getResources().getStringArray(R.array.CharcterSet_open_values);
		charsetValues = Arrays.asList(values);
		String currentCharset = LocaleHelper.getDefaultCharset();

		if (StringUtils.isNotEmpty(currentCharset))
			currentCharset = currentCharset.toUpperCase();

		CharSequence[] charsets = new CharSequence[labels.length];

		for (int i = 0; i < labels.length; i++) {
			SpannableStringBuilder sb = new SpannableStringBuilder(labels[i]);
			// Only a '(' after the first character counts. For "UTF-8 (Unicode)", offset is 6, so
			// characters 6 through the end are drawn at 10dp.
			int offset = labels[i].indexOf("(");

			if (offset > 0) {
				int end = labels[i].length();
				sb.setSpan(new AbsoluteSizeSpan((int) DisplayUtil.dpToPx(activity, 10)), offset, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Highlight the text in parentheses of the label matching the default charset
				if (StringUtils.isNotEmpty(currentCharset) && labels[i].toUpperCase().contains(currentCharset)) {
					// The background span runs from offset+1 up to the last ')', so the
					// parentheses stay unhighlighted. With ')' at 14, the span covers 7..14, which
					// is "Unicode".
					end = labels[i].lastIndexOf(")");

					if (end > 0 && end > offset) {
						// ORs alpha bits 0x90 into the accent color; any alpha bits the accent
						// color already has are kept.
						int bgcolor = 0x90000000 | AppSettings.getInstance().accentColor;
						BackgroundColorSpan bcsp = new BackgroundColorSpan(bgcolor);
						sb.setSpan(bcsp, offset + 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}

			charsets[i] = sb;
		}

		ArrayAdapter<CharSequence> charsetAdapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, charsets);
		charsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		charsetSpinner.setAdapter(charsetAdapter);

		// The saved charset is matched case-insensitively against the values array. If nothing
		// matches, charsetIndex stays 0 and the spinner shows its first entry.
		if (StringUtils.isNotEmpty(charset)) {
			for (int i = 0; i < values.length; i++) {
				if (values[i].equalsIgnoreCase(charset)) {
					charsetIndex = i;
					charsetSpinner.setSelection(i);
					break;
				}
			}
		}

		// The listener is set after setSelection, and the layout-time callback reports the
		// position already held in charsetIndex, so that callback leaves charset unchanged.
		charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (charsetIndex != position) {
					charsetIndex = position;

					if (position == 0)
						charset = "";
					else
						charset = charsetValues.get(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Deprecated
	private void refreshDirList() {
		// Redraws the folder rows; delete clicks call it after removing a folder.
		populateList(dirListLayout, searchConfig.targetDirs, dirDeleteListener);
	}

	private void refreshExtList() {
		populateList(extListLayout, searchConfig.extensions, extDeleteListener);
	}

	/**
	 * Clears the container and sorts itemList in place, ignoring case, before drawing one row per
	 * item. This reorders the config's own list, so the order of targetDirs can change after a
	 * redraw.
	 */
	public void populateList(LinearLayout groupLayout, ArrayList<String> itemList, View.OnClickListener deleteListener) {
		groupLayout.removeAllViews();
		Collections.sort(itemList, new Comparator<Object>() {
			@Override
			public int compare(Object a, Object b) {
				return compareNames((String) a, (String) b);
			}

			public int compareNames(String name1, String name2) {
				return name1.compareToIgnoreCase(name2);
			}
		});

		for (String item : itemList) {
			// Each row is inflated with no parent and then appended, so rows appear in sorted
			// order.
			ViewGroup row = (ViewGroup) inflater.inflate(R.layout.string_search_list_dir, null);
			TextView textView = (TextView) row.findViewById(R.id.textview);
			ImageView deleteView = (ImageView) row.findViewById(R.id.deletebtn);

			if (lightMode) {
				deleteView.setImageResource(R.drawable.delete_gray_circle_36);
			}

			// "*" and "?" are the markers that the dialog's all-extension and no-extension buttons
			// add; they are shown as localized labels, while the tag keeps the raw marker.
			if (item.equals("*"))
				textView.setText(R.string.all_extension);
			else if (item.equals("?"))
				textView.setText(R.string.no_extension);
			else
				textView.setText(item);
			deleteView.setOnClickListener(deleteListener);
			deleteView.setTag(item);
			groupLayout.addView(row);
		}
	}

	/**
	 * Searches only if the text has at least two characters: "a" shows a toast, "ab" goes on. The
	 * widget state is saved before the folder and extension checks, so a rejected search still
	 * keeps the edits.
	 */
	private void startSearch() {
		String text = stringInput.getEditableText().toString();

		if (text.length() < 2) {
			ToastUtil.showToastWithDuration(activity, activity.getString(R.string.search_msg_enter_over_twochar), Toast.LENGTH_LONG);
		} else {
			activity.hideKeyboard(stringInput);
			readSettingsFromViews();
			SearchSettingsStore.saveSettings(activity, searchConfig);
			if (searchConfig.targetDirs.size() == 0) {
				ToastUtil.showToastResWithDuration(activity, R.string.search_no_target_dir, Toast.LENGTH_LONG);
			} else if (searchConfig.extensions.size() == 0) {
				ToastUtil.showToastResWithDuration(activity, R.string.search_no_target_ext, Toast.LENGTH_LONG);
			} else {

				// This fallback is always replaced in this branch, since targetDirs was just found
				// non-empty; only the first folder is sent.
				String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

				if (searchConfig.targetDirs.size() > 0) {
					rootPath = searchConfig.targetDirs.get(0);
				}
				Intent intent = new Intent(activity, TextSearchOnLocalFileActivity.class);
				intent.putExtra("is_lightmode", lightMode);
				intent.setAction(FullSearchService.SearchCommand.TEXT_SEARCH.getValue());
				intent.putExtra(FullSearchService.ExtraKey.SEARCH_WORD.getValue(), text);
				intent.putExtra(FullSearchService.ExtraKey.TARGET_FOLDER.getValue(), rootPath);
				// Search across all storage and the all-extensions flag are always sent as false;
				// the chosen extensions list, which may hold the "*" marker, is passed instead.
				intent.putExtra(FullSearchService.ExtraKey.ALL_STORAGE_SEARCH.getValue(), false);
				intent.putExtra(FullSearchService.ExtraKey.INCLUDE_SUBFOLDER.getValue(), searchConfig.includeSubFolder);
				intent.putExtra(FullSearchService.ExtraKey.USE_REGULAR_EXP.getValue(), searchConfig.useRegex);
				intent.putExtra(FullSearchService.ExtraKey.IGNORE_CASE.getValue(), searchConfig.ignoreCase);
				intent.putExtra(FullSearchService.ExtraKey.ALL_FILE_EXT.getValue(), false);
				intent.putStringArrayListExtra(FullSearchService.ExtraKey.FILE_EXTS.getValue(), searchConfig.extensions);
				intent.putExtra(FullSearchService.ExtraKey.CHARSET_TEXTOPEN.getValue(), charset);
				activity.startActivity(intent);
			}
		}
	}

	private void readSettingsFromViews() {
		if (searchConfig != null) {
			searchConfig.useRegex = regularExpCheck.isChecked();
			searchConfig.ignoreCase = ignoreCaseCheck.isChecked();
			searchConfig.includeSubFolder = includeSubFolderCheck.isChecked();
			Editable editable = stringInput.getText();
			searchConfig.searchText = editable.toString();
		}
	}

	/**
	 * Shows a dialog with a text field and two extra buttons. OK adds the typed text, the two
	 * buttons add the "*" or "?" marker, and cancelling only hides the keyboard.
	 */
	private void showAddExtensionDialog(Context context) {
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);

		builder.setTitle(R.string.add_extension);
		if (lightMode) {
			builder.setIcon(DialogHelper.getInfoIcon(2));
		} else {
			builder.setIcon(DialogHelper.getInfoIcon(0));
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View messagelayout = inflater.inflate(R.layout.alertdialog_fourbutton, null);

		final EditText input = (EditText) messagelayout.findViewById(R.id.inputEdit);
		input.setSingleLine();
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		TextView ExplainText = (TextView) messagelayout.findViewById(R.id.explainTv);
		// Appends the no-dot hint in parentheses to the extension prompt.
		ExplainText.setText(context.getString(R.string.input_file_extension) + "(" + context.getString(R.string.except_dot) + ")");
		ExplainText.setTextSize(15);

		builder.setView(messagelayout);
		builder.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String value = input.getText().toString();
					// Empty input is ignored, and the keyboard is then hidden only by the dialog
					// closing.
					if (value != null && value.length() > 0) {
						addExtension(value);
						activity.hideKeyboard(input);
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					activity.hideKeyboard(input);
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		});
		// The dialog reference is needed by the layout buttons below, which are not dialog buttons
		// and must dismiss it themselves.
		final AlertDialog dialog = builder.show();
		builder.setNegativeButton(R.string.cancel_btn, null);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					activity.hideKeyboard(input);
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}
		});

		Button allExtBtn = (Button) messagelayout.findViewById(R.id.allExtBtn);
		allExtBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addExtension("*");
				activity.hideKeyboard(input);
				dialog.dismiss();
			}
		});

		Button noExtBtn = (Button) messagelayout.findViewById(R.id.noExtBtn);
		noExtBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addExtension("?");
				activity.hideKeyboard(input);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Rejects a value that matches an existing entry in any case: adding "TXT" when "txt" exists
	 * does nothing. Otherwise the value is appended as typed, redrawn and saved.
	 */
	private void addExtension(String value) {
		if (value != null && value.length() > 0) {
			//check the exitance of the new extension in the exist list
			for (String ext : searchConfig.extensions) {
				if (ext.equalsIgnoreCase(value))
					return;
			}

			//Add an item to the extension list
			searchConfig.extensions.add(value);
			//Update the List.
			refreshExtList();
			SearchSettingsStore.saveSettings(activity, searchConfig);
		}
	}

	/**
	 * Opens the folder browser at the path shown in the label. If that path is no longer a
	 * directory, it shows a toast and starts at the parent when the parent exists, or else at the
	 * storage root. For example, a missing "/sdcard/Docs/old" starts the browser at
	 * "/sdcard/Docs". An empty label does nothing.
	 */
	private void pickSearchFolder() {
		String path = selectFolderText.getText().toString();

		if (path == null || path.length() == 0) {
			return;
		} else {
			File f = new File(path);

			if (!f.exists() || !f.isDirectory()) {
				String msg = String.format(activity.getString(R.string.msg_noexist_folder), path);
				ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_SHORT);
				File parent = f.getParentFile();

				if (parent.exists() && parent.isDirectory()) {
					path = parent.getAbsolutePath();
				} else {
					path = Environment.getExternalStorageDirectory().getAbsolutePath();
				}
			}

			CmdBrowserDialog.show(activity, activity.getString(R.string.search_search_folder), path, 4, "", false, new TaskWithExtras<String[]>() {
				@Override
				public void run(String[] param) {
					onFolderPicked(param);
				}

				// A null or empty result leaves everything unchanged. Otherwise the whole folder
				// list is replaced by files[0], and any other returned paths are ignored.
				public void onFolderPicked(String[] files) {
					if (files == null || files.length < 1) {
						return;
					} else {
						selectFolderText.setText(files[0]);
						selectFolderText.setSelected(true);
						searchConfig.targetDirs.clear();
						searchConfig.targetDirs.add(files[0]);
						SearchSettingsStore.saveSettings(activity, searchConfig);
					}
				}
			});
		}
	}
}
