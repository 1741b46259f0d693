/*
 * Test helpers that walk a view tree depth first, in drawing order, collecting views a user could
 * see. The results are filtered by type, then matched by text or read out as texts.
 */
package com.tormetia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the views a user would see and touch.
 */
public class Views {

    /** Every view of the type under root, in drawing order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // isShown needs the view and every ancestor to be visible and attached to a window. Views
        // under a hidden parent are therefore skipped, even though the walk still descends into
        // them.
        if (type.isInstance(root) && root.isShown()) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The first view of the type under root showing the text, or null. */
    public static <T extends TextView> T withText(View root, Class<T> type, String text) {
        // The whole text must match exactly. The result is null when nothing matches, so a caller
        // that clicks it gets a NullPointerException.
        for (T view : all(root, type)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    /** All the texts shown under root. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Buttons and EditTexts are TextViews too, so their texts are included.
        for (TextView view : all(root, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }
}
