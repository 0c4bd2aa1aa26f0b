/*
 * Gives typed access to the views of the activity_main layout: a FrameLayout root holding two
 * ImageViews, a TextView and a WebView. Both inflate overloads build the layout and pass its root
 * to bind. bind looks up each child by id, in a fixed order, and builds the binding only when all
 * four are found. Otherwise it throws, naming the first id it could not find.
 */
package com.mellerex.xbc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellerex.xbc.R;
import com.tencent.smtt.sdk.WebView;

/** ViewBinding 生成类。 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * bind passes the same FrameLayout object for both rootView and frameLayout, because the
     * layout root is itself the FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout frameLayout;

    @NonNull
    public final ImageView resumeCover;

    @NonNull
    public final ImageView splashImage;

    @NonNull
    public final TextView thirdPartyWatermark;

    @NonNull
    public final WebView webView;

    private ActivityMainBinding(
            @NonNull FrameLayout rootView,
            @NonNull FrameLayout frameLayout,
            @NonNull ImageView resumeCover,
            @NonNull ImageView splashImage,
            @NonNull TextView thirdPartyWatermark,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.frameLayout = frameLayout;
        this.resumeCover = resumeCover;
        this.splashImage = splashImage;
        this.thirdPartyWatermark = thirdPartyWatermark;
        this.webView = webView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the root gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false makes the inflater return the layout root rather
        // than the parent, which is what bind expects to cast; attaching is done by hand below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must not be null or this throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this labeled block with id still holding the id that
        // was missing; only full success returns from inside.
        missingId: {
            // The cast runs before any lookup, so a root that is not a FrameLayout fails with
            // ClassCastException instead of the missing-view error.
            FrameLayout frameLayout = (FrameLayout) rootView;
            id = R.id.resumeCover;
            ImageView resumeCover = ViewBindings.findChildViewById(rootView, id);
            if (resumeCover == null) {
                break missingId;
            }
            id = R.id.splashImage;
            ImageView splashImage = ViewBindings.findChildViewById(rootView, id);
            if (splashImage == null) {
                break missingId;
            }
            id = R.id.thirdPartyWatermark;
            TextView thirdPartyWatermark = ViewBindings.findChildViewById(rootView, id);
            if (thirdPartyWatermark == null) {
                break missingId;
            }
            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }
            return new ActivityMainBinding(
                    frameLayout, frameLayout, resumeCover, splashImage, thirdPartyWatermark, webView);
        }
        // getResourceName turns the int id into a readable "package:type/name" string for the
        // message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
