package com.tormetia.views.dialogs;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Builds a dialog as a plain View. The setters only store values and are read when getDialog runs,
 * so set everything before calling it.
 */
public class GenericDialogBuilder {
	
	// Dialog attributes
	protected String title;
	protected String message;
	protected String confirmText;
	protected String cancelText;	
	protected View.OnClickListener confirmClickListener;
	protected View.OnClickListener cancelClickListener;

	
	// Helper variables
	protected Resources resources;
	protected String packageName;
	protected LayoutInflater layoutInflater;
	protected ViewGroup dialogViewGroup;
	
	
	/**
	 * Creates a new GenericDialogBuilder to generate a dialog from a View.
	 * @param parent The parent activity
	 */
	public GenericDialogBuilder(Activity parent) {
		// Only these three are kept, not the activity itself.
		this.resources = parent.getResources();
		this.packageName = parent.getPackageName();
		this.layoutInflater = parent.getLayoutInflater();
	}
	
	/**
	 * The layout named "dialog" must contain a TextView "title", a TextView "message" and Buttons
	 * "cancel" and "confirm". The color "light_blue" must also exist, since all of them are looked
	 * up by name at run time.
	 */
	public View getDialog() {
		int layoutDialog = resources.getIdentifier("dialog", "layout", packageName);
		
		int buttonNegative = resources.getIdentifier("cancel", "id", packageName);
		int colorNeutral = resources.getIdentifier("light_blue", "color", packageName);
		
		int buttonPositive = resources.getIdentifier("confirm", "id", packageName);
		
		int titleView = resources.getIdentifier("title", "id", packageName);
		int messageView = resources.getIdentifier("message", "id", packageName);
		
		// Inflated without a parent, so showDialog supplies the layout params. Each call makes a
		// new view and replaces dialogViewGroup.
		this.dialogViewGroup = (ViewGroup) layoutInflater.inflate(layoutDialog, null);
		
		// Set title
		((TextView) dialogViewGroup.findViewById(titleView)).setText(title);
		
		// Set message
		((TextView) dialogViewGroup.findViewById(messageView)).setText(message);
		
		// Set cancel button
		Button cancelButton = (Button) dialogViewGroup.findViewById(buttonNegative);
		// Only the cancel button gets the color; confirm keeps its layout styling.
		cancelButton.setBackgroundColor(resources.getColor(colorNeutral));
		cancelButton.setText(this.cancelText);
		
		// Set positive button
		Button confirmButton = (Button) dialogViewGroup.findViewById(buttonPositive);
		confirmButton.setText(this.confirmText);
		
		// Add listeners
		cancelButton.setOnClickListener(this.cancelClickListener);
		confirmButton.setOnClickListener(this.confirmClickListener);
		
		return dialogViewGroup;
	}
	
	/**
	 * Sets the title of the dialog.
	 * 
	 * @return GenericDialogBuilder object to continue building the dialog
	 */
	public GenericDialogBuilder setTitle(String title) {
		this.title = title;
		return this;
	}
	
	/**
	 * Sets the message of the dialog.
	 * 
	 * @return GenericDialogBuilder object to continue building the dialog
	 */
	public GenericDialogBuilder setMessage(String message) {
		this.message = message;
		return this;
	}
	
	/**
	 * Sets the text to be used by the confirm button. 
	 * 
	 * @param confirmText String to be displayed on the YES/CONFIRM button
	 * @return GenericDialogBuilder object to continue building the dialog
	 */
	public GenericDialogBuilder setConfirmButtonText(String confirmText) {
		this.confirmText = confirmText;
		return this;
	}
	
	/**
	 * Sets the text to be used by the cancel button.
	 *  
	 * @param cancelText String to be displayed on the NO/CANCEL button
	 * @return GenericDialogBuilder object to continue building the dialog
	 */
	public GenericDialogBuilder setCancelButtonText(String cancelText) {
		this.cancelText = cancelText;
		return this;
	}
	
	public GenericDialogBuilder setConfirmButtonClickListener(View.OnClickListener confirmListener) {
		this.confirmClickListener = confirmListener;
		return this;
	}
	
	public GenericDialogBuilder setCancelButtonClickListener(View.OnClickListener cancelListener) {
		this.cancelClickListener = cancelListener;
		return this;
	}
}
