/*
 * Dialog base that stretches its window to full width with content height, and deletes local files
 * through AppPreferences whenever it is dismissed.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.melromex.helper.AppPreferences;

public class BaseDialog extends Dialog{
	private Context context;
	public BaseDialog(@NonNull Context context) {
		super(context);
		this.context = context;
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void dismiss() {
		// Cleanup runs before super.dismiss, and only when a context was supplied.
		if (context != null){
			new AppPreferences(context).deleteLocalFiles();
		}
		super.dismiss();
	}
}
