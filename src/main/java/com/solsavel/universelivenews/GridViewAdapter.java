/*
 * Adapts the fragment's papers list to grid cells that each show a paper's logo. For each cell it
 * makes sure a logo file exists at SM.imageFileString(id), creating one with SM.saveTextToImage
 * when missing. It shows that file when the permission check passes and the file decodes;
 * otherwise Picasso loads the logo string, with the splash drawable as placeholder and error
 * image.
 */
package com.solsavel.universelivenews;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class GridViewAdapter extends BaseAdapter {

    /**
     * The same list object the fragment changes, so the count and items are read live.
     */
    public ArrayList<Paper> papers;
    private Activity activity;

    private int gridLastPosition = -1;

    public GridViewAdapter(Activity activity, ArrayList<Paper> papers) {
        this.papers = papers;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return papers.size();
    }

    @Override
    public Paper getItem(int position) {
        return papers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        Paper paperObject = getItem(position);
        LayoutInflater inflater = activity.getLayoutInflater();

        // Inflates a new cell only when there is no recycled view; recycled cells carry their
        // ViewHolder as a tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.papers_item, null);
            viewHolder.paperImage = (ImageView) convertView.findViewById(R.id.paperImage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every bound cell plays an entry animation, chosen by comparing its position with
        // gridLastPosition.
        Animation animation = AnimationUtils.loadAnimation(activity, (position > gridLastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        convertView.startAnimation(animation);

        SM.smLog("before saveTextToImage");


        String FileWithPath = SM.imageFileString(paperObject.getId());

        boolean showImage = false;
        // The file is written before the permission check, and its existence is tested again
        // afterwards because the write may not produce it.
        if(!(new File(FileWithPath).exists())) {
            SM.saveTextToImage(paperObject.getLogo(),FileWithPath );
        }

        // Reading the local file requires the permission; without it the logo is fetched by
        // Picasso instead.
        if(SM.checkIfAlreadyhavePermission(activity)) {

            if(new File(FileWithPath).exists()) {
                Drawable d = Drawable.createFromPath(FileWithPath);
                // createFromPath returns null for a file it cannot decode, which falls back to
                // Picasso.
                if(d != null) {
                    SM.smLog("Show image drawable");
                    // A recycled cell may still wait for the previous paper's Picasso load.
                    Picasso.with(activity).cancelRequest(viewHolder.paperImage);
                    viewHolder.paperImage.setImageDrawable(d);
                    viewHolder.paperImage.setAdjustViewBounds(true);

                } else {
                    showImage = true;
                }
            } else {
                showImage = true;
            }

        } else {
            showImage = true;
        }
        if(showImage) {
            SM.smLog("Show image showImage");
            // Picasso cancels any earlier request into the same ImageView before starting this
            // one.
            Picasso.with(activity).load(paperObject.logo).error(R.drawable.splash).placeholder(R.drawable.splash).into(viewHolder.paperImage);
        }
        return convertView;
    }


    /**
     * Stored on each cell through setTag; only paperImage is set by this adapter.
     */
    public static class ViewHolder {
        public ImageView paperImage;
        public TextView paperName;
    }


}
