/*
 * Shows a trashed file's name, path and size with open, delete, restore and close controls. It
 * reports the chosen action to an OnActionListener as one of three int codes. The setters and
 * hideOpenButton only record values, which initViews applies once from onCreate, so they have to
 * be called before the dialog is first created. Each action button first dismisses the dialog and
 * then notifies the listener, if one is set. Close only dismisses.
 */
package trashcan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zippertools.R;

public class RecycleBinFileDetailDialog extends Dialog implements View.OnClickListener
{
	/**
	 * These are the action codes passed to onAction: 1 for open, 2 for delete and 3 for restore.
	 */
	public interface OnActionListener
	{
		public static final int ACTION_OPEN = 1;
		public static final int ACTION_DELETE = 2;
		public static final int ACTION_RESTORE = 3;
		
		void onAction(int actionType);
	}
	
	private Context context;
	private OnActionListener listener;
	
	private TextView fileNameView;
	private TextView filePathView;
	private TextView fileSizeView;
	private Button closeButton;
	private ViewGroup openButton;
	private ViewGroup deleteButton;
	private ViewGroup restoreButton;
	
	private boolean openHidden;
	
	private String fileName;
	private CharSequence filePath;
	private String fileSize;
	
	public RecycleBinFileDetailDialog(Context context)
	{
		super(context, R.style.Theme_DialogCommonSkin);
		init(context);
	}
	
	/**
	 * Name and path default to empty strings. fileSize has no default and stays null unless
	 * setFileSize is called.
	 */
	private void init(Context context)
	{
		this.context = context;
		this.fileName = "";
		this.filePath = "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recyclebin_file_detail_dialog);
		
		initViews();
	}
	
	private void initViews()
	{
		fileNameView = (TextView) findViewById(R.id.fileNameTv);
		filePathView = (TextView) findViewById(R.id.filePathTv);
		fileSizeView = (TextView) findViewById(R.id.fileSizeTv);
		closeButton = (Button) findViewById(R.id.closeBtn);
		openButton = (ViewGroup) findViewById(R.id.openBtn);
		deleteButton = (ViewGroup) findViewById(R.id.deleteBtn);
		restoreButton = (ViewGroup) findViewById(R.id.restoreBtn);
		
		closeButton.setOnClickListener(this);
		openButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);
		
		setCanceledOnTouchOutside(false);
		
		fileNameView.setText(fileName);
		filePathView.setText(filePath);
		fileSizeView.setText(fileSize);
		
		// The open control is removed from the layout rather than disabled. This happens only if
		// hideOpenButton was called before onCreate.
		if(openHidden)
		{
			openButton.setVisibility(View.GONE);
		}
	}
	
	public RecycleBinFileDetailDialog setFileName(String str)
	{
		fileName = str;
		return this;
	}
	
	public RecycleBinFileDetailDialog setFilePath(CharSequence cs)
	{
		filePath = cs;
		return this;
	}
	
	public RecycleBinFileDetailDialog setFileSize(String str)
	{
		fileSize = str;
		return this;
	}
	
	public void setListener(OnActionListener l)
	{
		listener = l;
	}
	
	public void hideOpenButton()
	{
		openHidden = true;
	}
	
	@Override
	public void onClick(View v)
	{
		if(closeButton == v)
		{
			dismiss();
		}
		else if(openButton == v)
		{
			// Dismissal always happens before the listener callback, and the listener is skipped
			// when it is null.
			dismiss();
			
			if(listener != null)
			{
				listener.onAction(OnActionListener.ACTION_OPEN);
			}
		}
		else if(deleteButton == v)
		{
			dismiss();
			
			if(listener != null)
			{
				listener.onAction(OnActionListener.ACTION_DELETE);
			}
		}
		else if(restoreButton == v)
		{
			dismiss();
			
			if(listener != null)
			{
				listener.onAction(OnActionListener.ACTION_RESTORE);
			}
		}
	}
}
