/*
 * Gives typed access to the views of the dialog_permission layout: a RelativeLayout root holding a
 * title, a message and two buttons. inflate creates the layout, attaches it by hand if asked, and
 * hands the root to bind. bind resolves the four children in order. Any missing child stops the
 * lookup and raises an exception that names its id. The caller reads the public fields to fill in
 * the text and set button listeners.
 */
package com.mellerex.xbc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellerex.xbc.R;

/** ViewBinding 生成类。 */
public final class DialogPermissionBinding implements ViewBinding {
    /**
     * Exposed only through getRoot; no public field mirrors it.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView dialogMessage;

    @NonNull
    public final TextView dialogTitle;

    @NonNull
    public final Button negativeButton;

    @NonNull
    public final Button positiveButton;

    private DialogPermissionBinding(
            @NonNull RelativeLayout rootView,
            @NonNull TextView dialogMessage,
            @NonNull TextView dialogTitle,
            @NonNull Button negativeButton,
            @NonNull Button positiveButton) {
        this.rootView = rootView;
        this.dialogMessage = dialogMessage;
        this.dialogTitle = dialogTitle;
        this.negativeButton = negativeButton;
        this.positiveButton = positiveButton;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPermissionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPermissionBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the returned view equal to the layout root, so bind receives the
        // RelativeLayout and not the parent.
        View root = inflater.inflate(R.layout.dialog_permission, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogPermissionBinding bind(@NonNull View rootView) {
        int id;
        // id is updated before every lookup, so after a break it identifies exactly which child
        // was absent.
        missingId: {
            id = R.id.dialog_message;
            TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
            if (dialogMessage == null) {
                break missingId;
            }
            id = R.id.dialog_title;
            TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
            if (dialogTitle == null) {
                break missingId;
            }
            id = R.id.negative_button;
            Button negativeButton = ViewBindings.findChildViewById(rootView, id);
            if (negativeButton == null) {
                break missingId;
            }
            id = R.id.positive_button;
            Button positiveButton = ViewBindings.findChildViewById(rootView, id);
            if (positiveButton == null) {
                break missingId;
            }
            // The root is cast only after all lookups succeed, so a missing child is reported
            // before a wrong root type would be.
            return new DialogPermissionBinding((RelativeLayout) rootView, dialogMessage, dialogTitle, negativeButton, positiveButton);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
