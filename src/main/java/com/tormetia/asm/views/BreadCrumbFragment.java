/*
 * Keeps a trail of breadcrumb labels, shown as a row of views in a LinearLayout. Each crumb is a
 * bold blue label over a bar image sized to the text. Labels live in one stack and their views in
 * a second. Pushes made before the fragment has a context and a layout go only to the label stack,
 * and alignCrumbsAndViews later builds views for the labels still lacking them. popCrumb and clear
 * change both stacks and the layout together.
 */
package com.tormetia.asm.views;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.EmptyStackException;
import java.util.Stack;

public class BreadCrumbFragment extends Fragment {

	android.content.Context context;
	/**
	 * crumbViews never holds more entries than crumbs, and view i shows label i.
	 */
	Stack<String> crumbs = new Stack<String>();
	Stack<View> crumbViews = new Stack<View>();

	int blue;
	int grey;
	LinearLayout layout;

	/**
	 * Fixed ids inside each crumb's RelativeLayout; they only need to be unique within one crumb.
	 */
	private final int imageId = 1;
	private final int textId = 2;

	@Override
	public android.view.View onCreateView (LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState){
		int bread_crumbs_fragment = this.getResources().getIdentifier("bread_crumbs_fragment", "layout", context.getPackageName());
		// A layout kept from an earlier view is removed from its old parent before a new one is
		// inflated.
		handleRemovingFromParent();
		
		layout = (LinearLayout)inflater.inflate(bread_crumbs_fragment, null);
		// A new layout holds no crumb views yet, so a view is built again for every label.
		crumbViews.clear();
		alignCrumbsAndViews();
		
		return layout;
	}

	private void handleRemovingFromParent() {
		
		if(layout != null){
			ViewGroup parent = (ViewGroup) layout.getParent();
			
			Log.i("BreadCrumbFragment", "layout: " + layout + " , parent: " + parent);
			
			if(parent != null){
	            parent.removeView(layout);
	        }
		}
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		this.context = activity;
		
		// Colors are loaded here, before any crumb view is built, because buildCrumbView reads
		// them.
		int blueid = getResources().getIdentifier("dark_blue", "color", context.getPackageName());
		int grayid = getResources().getIdentifier("light_gray", "color", context.getPackageName());

		blue = context.getResources().getColor(blueid);
		grey = context.getResources().getColor(grayid);		

		// If a layout already exists, crumbs pushed while detached get their views now.
		if(layout != null){
			alignCrumbsAndViews();
		}
		
	}

	private void alignCrumbsAndViews() {
		
		// Builds the missing views in order: with crumbs A, B, C and one view, it builds B and
		// then C.
		while(crumbViews.size() < crumbs.size()){
			
			String crumb = crumbs.get(crumbViews.size());
			addCrumbToLayout(crumb);
			
		}
	}

	public void pushCrumb(String crumb){
		
		crumbs.push(crumb);

		// Without a context and a layout no view can be built yet. The view is added later by
		// alignCrumbsAndViews when the layout is made.
		if(context != null && layout != null){
			addCrumbToLayout(crumb);
		}

	}

	private void addCrumbToLayout(String crumb) {
		RelativeLayout pushed = buildCrumbView(crumb);

		
		layout.addView(pushed);
		crumbViews.push(pushed);
	}

	private RelativeLayout buildCrumbView(String crumb) {

		android.widget.RelativeLayout.LayoutParams textParms = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		
		textParms.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		textParms.topMargin = toDP(10); 
		
		TextView text = new TextView(context);
		text.setId(textId);
		text.setText(crumb);
		text.setTextColor(blue);
		text.setTextSize(20);
		text.setTypeface(null, Typeface.BOLD);
		text.setLayoutParams(textParms);
		
		
		Paint paint = new Paint();
		Rect bounds = new Rect();

		paint.setTypeface(text.getTypeface());
		paint.setTextSize(text.getTextSize());
		// The text is measured with the label's own typeface and size, so the bar and the crumb
		// are as wide as the text plus 4 pixels.
		paint.getTextBounds(text.getText().toString(), 0, text.getText().length(), bounds);
		
		android.widget.RelativeLayout.LayoutParams imageParms = new android.widget.RelativeLayout.LayoutParams(bounds.width()+4, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

		imageParms.addRule(RelativeLayout.CENTER_IN_PARENT);

		ImageView image = new ImageView(context);
		image.setId(imageId);
		
		int bar = context.getResources().getIdentifier("thick_blue_bar", "drawable", context.getPackageName());
		
		image.setBackgroundResource(bar);
		image.setLayoutParams(imageParms);
		
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(bounds.width()+4, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		
		parms.rightMargin = toDP(30); // reserve space for the "\"

		RelativeLayout pushed = new RelativeLayout(context);
		pushed.setLayoutParams(parms);
        pushed.addView(image);
        pushed.addView(text);
		
		return pushed;
	}

	public String popCrumb() throws EmptyStackException {
		// Throws EmptyStackException when there is no crumb view; the view is removed before its
		// label is popped.
		View popped = crumbViews.pop();
		layout.removeView(popped);
		return crumbs.pop();
	}

	public String peekCrumb() throws EmptyStackException {
		return crumbs.peek();
	}

	public void clear() {
		this.crumbs.clear();
		this.crumbViews.clear();
		// layout is dereferenced here, so clear needs onCreateView to have run.
		this.layout.removeAllViews();
	}

	public int count() {
		return this.crumbs.size();
	}

	int toDP(float dps){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Converts dp to pixels, rounding to the nearest pixel: at density 2.0, 10 dp gives 20.5,
		// which becomes 20; at 1.5, 30 dp gives 45.5, which becomes 45.
		return (int) (dps * scale + 0.5f);
	}

	@Override
	public void onDestroy(){
		// The layout is detached from its parent before the fragment is destroyed.
		handleRemovingFromParent();
		super.onDestroy();
	}

}
