/*
 * A confirmation dialog whose title, three message texts and OK action are stored by chainable
 * setters and only copied into the views when onCreate runs initViews. Because the setters just
 * assign fields, texts set after the dialog has first been created do not reach the views. OK runs
 * the stored Runnable and then dismisses the dialog. Cancel only dismisses it, and touches outside
 * the dialog do not close it.
 */
package trashcan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zippertools.R;

public class RecycleBinConfirmDialog extends Dialog implements View.OnClickListener
{
	private Context context;
	private TextView titleView;
	private TextView messageView;
	private TextView subMessageView;
	private TextView contentMessageView;
	private Button okButton;
	private Button cancelButton;
	
	private String title;
	private CharSequence message;
	private CharSequence subMessage;
	private CharSequence contentMessage;
	
	private Runnable onOkClick;
	
	public RecycleBinConfirmDialog(Context context)
	{
		super(context, R.style.Theme_DialogCommonSkin);
		init(context);
	}
	
	/**
	 * Every text field starts as an empty string, so initViews has a value to pass to setText for
	 * any setter that was never called.
	 */
	private void init(Context context)
	{
		this.context = context;
		this.title = "";
		this.message = "";
		this.contentMessage = "";
		this.subMessage = "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sdopt_find_large_file_delete_dlg);
		
		initViews();
	}
	
	private void initViews()
	{
		titleView = (TextView) findViewById(R.id.titleTv);
		messageView = (TextView) findViewById(R.id.messageTv);
		subMessageView = (TextView) findViewById(R.id.subMessageTv);
		contentMessageView = (TextView) findViewById(R.id.contentMessageTv);
		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// Outside touches are ignored, so the dialog closes only through one of its two buttons.
		setCanceledOnTouchOutside(false);
		
		titleView.setText(title);
		messageView.setText(message);
		contentMessageView.setText(contentMessage);
		subMessageView.setText(subMessage);
	}
	
	public RecycleBinConfirmDialog setTitleText(String str)
	{
		title = str;
		return this;
	}
	
	public RecycleBinConfirmDialog setMessageText(CharSequence cs)
	{
		message = cs;
		return this;
	}
	
	public RecycleBinConfirmDialog setSubMessageText(CharSequence cs)
	{
		subMessage = cs;
		return this;
	}
	
	public RecycleBinConfirmDialog setContentMessageText(CharSequence cs)
	{
		contentMessage = cs;
		return this;
	}
	
	public RecycleBinConfirmDialog setOnOkClickListener(Runnable r)
	{
		onOkClick = r;
		return this;
	}

	@Override
	public void onClick(View v)
	{
		// The dialog is the click listener for both buttons, so it tells them apart by identity.
		// The OK action runs before dismiss, and only when one was set.
		if(okButton == v)
		{
			if(onOkClick != null)
			{
				onOkClick.run();
			}
			
			dismiss();
		}
		else if(cancelButton == v)
		{
			dismiss();
		}
	}

}
