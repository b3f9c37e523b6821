/*
 * Displays portraits by id. Empty ids and DEFAULT_INIT_ID map to the default portrait, and the
 * twelve built-in ids map to their drawables. Any other id is fetched from the server's
 * GetDataImage with the current user's id and session. Remote loads go through the shared
 * ImageLoader, which App initialises.
 */
package com.evralix.familysafe.bislogic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.network.AdvancedHttpHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Portraits: the built-in ones from the resources, the uploaded ones from the server
 * (GetDataImage) through the image loader; no portrait shows the default one.
 */
public class ImageManager {
    /**
     * Parallel to AVATARS: the id at index i belongs to the drawable at index i.
     */
    private static final String[] AVATAR_IDS = {FSConst.DEFAULT_AVATAR_1, FSConst.DEFAULT_AVATAR_2,
            FSConst.DEFAULT_AVATAR_3, FSConst.DEFAULT_AVATAR_4, FSConst.DEFAULT_AVATAR_5, FSConst.DEFAULT_AVATAR_6,
            FSConst.DEFAULT_AVATAR_7, FSConst.DEFAULT_AVATAR_8, FSConst.DEFAULT_AVATAR_9, FSConst.DEFAULT_AVATAR_10,
            FSConst.DEFAULT_AVATAR_11, FSConst.DEFAULT_AVATAR_12};
    private static final int[] AVATARS = {R.drawable.avatar_1, R.drawable.avatar_2, R.drawable.avatar_3,
            R.drawable.avatar_4, R.drawable.avatar_5, R.drawable.avatar_6, R.drawable.avatar_7, R.drawable.avatar_8,
            R.drawable.avatar_9, R.drawable.avatar_10, R.drawable.avatar_11, R.drawable.avatar_12};

    /**
     * The default portrait shows while loading, on failure and for an empty URL. Loaded images are
     * also cached in memory.
     */
    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.default_portrait).showImageOnFail(R.drawable.default_portrait)
            .showImageForEmptyUri(R.drawable.default_portrait).cacheInMemory(true).build();

    /**
     * The built-in portrait of the id (the default one for no id), or null for an uploaded one.
     */
    public static Bitmap loadDefaultImage(String portraitId) {
        int resId = getDefaultImageResource(portraitId);
        // Decodes a new bitmap on every call; nothing here caches it.
        return resId == 0 ? null : BitmapFactory.decodeResource(App.getInstance().getResources(), resId);
    }

    public static void loadBitmap(String portraitId, ImageView imageView) {
        loadBitmap(portraitId, imageView, null);
    }

    public static void loadBitmap(String portraitId, ImageView imageView, ImageLoadingListener listener) {
        int resId = getDefaultImageResource(portraitId);
        // 0 means the id is not a built-in one, so the portrait comes from the server.
        if (resId == 0) {
            ImageLoader.getInstance().displayImage(getImageUrl(portraitId), imageView, OPTIONS, listener);
            return;
        }
        imageView.setImageResource(resId);
        if (listener != null) {
            // The listener gets a bitmap decoded separately from the one the view shows.
            listener.onLoadingComplete(portraitId, imageView, loadDefaultImage(portraitId));
        }
    }

    private static int getDefaultImageResource(String portraitId) {
        // Both cases give the default portrait, so they never reach the server.
        if (TextUtils.isEmpty(portraitId) || FSConst.DEFAULT_INIT_ID.equals(portraitId)) {
            return R.drawable.default_portrait;
        }
        for (int i = 0; i < AVATAR_IDS.length; i++) {
            // The match ignores case, so "AVATAR_1" in any case maps the same way as the constant.
            if (AVATAR_IDS[i].equalsIgnoreCase(portraitId)) {
                return AVATARS[i];
            }
        }
        return 0;
    }

    /**
     * Gives the server address followed by ?api=GetDataImage&uid=…&ssid=…&iid=<portraitId>. The
     * uid and ssid are "" when no one is signed in.
     */
    private static String getImageUrl(String portraitId) {
        return AdvancedHttpHelper.getServerAddress() + "?api=" + FSService.ServiceName.GetDataImage + "&uid="
                + App.getCurrentUserId() + "&ssid=" + App.getSessionId() + "&iid=" + portraitId;
    }
}
