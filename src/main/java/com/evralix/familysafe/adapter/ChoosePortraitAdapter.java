/*
 * Feeds a Gallery with one leading "add" cell followed by the twelve built-in portraits. Positions
 * are offset by one against PORTRAIT_IDS throughout, so position 1 is the first portrait. Each
 * cell is a square, center-cropped ImageView, and ImageManager draws the chosen portrait.
 */
package com.evralix.familysafe.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.bislogic.ImageManager;
import com.evralix.familysafe.config.FSConst;

/**
 * Portrait choices for a Gallery: position 0 is the "add a photo" cell, the others are the
 * built-in portraits, whose ids getItem returns.
 */
public class ChoosePortraitAdapter extends BaseAdapter {

    private static final String[] PORTRAIT_IDS = { FSConst.DEFAULT_AVATAR_1, FSConst.DEFAULT_AVATAR_2,
            FSConst.DEFAULT_AVATAR_3, FSConst.DEFAULT_AVATAR_4, FSConst.DEFAULT_AVATAR_5, FSConst.DEFAULT_AVATAR_6,
            FSConst.DEFAULT_AVATAR_7, FSConst.DEFAULT_AVATAR_8, FSConst.DEFAULT_AVATAR_9, FSConst.DEFAULT_AVATAR_10,
            FSConst.DEFAULT_AVATAR_11, FSConst.DEFAULT_AVATAR_12 };

    private final Context mContext;

    public ChoosePortraitAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        // One more than the portraits, for the "add" cell at position 0.
        return PORTRAIT_IDS.length + 1;
    }

    @Override
    public Object getItem(int position) {
        // null marks the "add" cell; callers must tell it apart from a portrait id.
        return position == 0 ? null : PORTRAIT_IDS[position - 1];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every view this adapter makes is an ImageView, so a recycled view can be cast directly.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            // The same dimension gives both width and height, so every cell is square.
            int size = mContext.getResources().getDimensionPixelSize(R.dimen.choose_portrait_size);
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new Gallery.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if (position == 0) {
            imageView.setImageResource(android.R.drawable.ic_menu_add);
        } else {
            // ImageManager maps the built-in id to its drawable, so these cells never load from
            // the network.
            ImageManager.loadBitmap(PORTRAIT_IDS[position - 1], imageView);
        }
        return imageView;
    }
}
