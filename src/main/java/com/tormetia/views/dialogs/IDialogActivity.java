/*
 * Base activity that shows a dialog view by adding it to `main`, sized to fill it and centred, and
 * hides it by removing it; `main` must be set before either call.
 */
package com.tormetia.views.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class IDialogActivity extends Activity {	
	
	public RelativeLayout main;
	
	public void showDialog(View dialog) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		dialog.setLayoutParams(params);
		main.addView(dialog);
	}
	
	public void removeDialog(View dialog) {
		main.removeView(dialog);		
	}
	
}
