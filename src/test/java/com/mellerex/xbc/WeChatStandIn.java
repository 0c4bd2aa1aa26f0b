/*
 * Tests call checkActivitiesWithChooser before building a Page, and call install only when WeChat
 * should be present. install registers a package with metadata, an ACTION_SEND activity for any
 * MIME type, and the SDK provider, and it empties the static queries list. The list is cleared
 * only there, so a test that reads it must install first, and entries from the whole test stay in
 * it.
 */
package com.mellerex.xbc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

/**
 * WeChat is a host app that is not here. This stand-in is a com.tencent.mm package in
 * Robolectric's package manager with its share screen, the build information the WeChat SDK reads,
 * and the SDK's request provider, which records each query. Activities that nothing on the device offers fail
 * to start, as on a phone; the system chooser is there.
 */
public final class WeChatStandIn {
    /** Each provider query: its URI, then its selection arguments. */
    public static final List<List<String>> queries = new CopyOnWriteArrayList<>();

    private WeChatStandIn() {
    }

    public static void checkActivitiesWithChooser(Application app) {
        // Once this is on, a started activity that nothing resolves throws instead of being
        // recorded.
        shadowOf(app).checkActivities(true);
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        // Implicit starts carry CATEGORY_DEFAULT, so the filter needs it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, filter);
    }

    public static void install(Application app) throws IntentFilter.MalformedMimeTypeException {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.applicationInfo.metaData = new Bundle();
        // Both values sit in the application metadata the SDK reads; they are not used anywhere
        // else in the tests.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.StandInPay");
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName share = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter sharing = new IntentFilter(Intent.ACTION_SEND);
        sharing.addCategory(Intent.CATEGORY_DEFAULT);
        // The wildcard type lets both image and document shares resolve to the share activity.
        sharing.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, sharing);
        // This clears queries left over from an earlier test in the same process.
        queries.clear();
        Robolectric.setupContentProvider(Provider.class, "com.tencent.mm.sdk.comm.provider");
    }

    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> query = new ArrayList<>();
            query.add(uri.toString());
            if (selectionArgs != null) {
                query.addAll(Arrays.asList(selectionArgs));
            }
            queries.add(query);
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
