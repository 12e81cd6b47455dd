/*
 * Renders Language items as single text rows for a list, reusing recycled rows through a
 * ViewHolder tag. Each row animates as it is bound, upward when the list moves down and downward
 * when it moves up.
 */
package com.solsavel.universelivenews;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LanguageAdapter extends ArrayAdapter<Language> implements View.OnClickListener{

    private ArrayList<Language> languageArrayList;
    private Context context;
    /**
     * Position of the previously bound row: a larger new position gives up_from_bottom, otherwise
     * down_from_top.
     */
    private  int lastPosition = -1;

    public LanguageAdapter(ArrayList<Language> languageArrayList, Context context) {
        // The superclass is given the same list, so getItem reads from it.
        super(context, R.layout.language_item, languageArrayList);
        this.languageArrayList = languageArrayList;
        this.context = context;
    }
    @Override
    public void onClick(View view) {

    }

    private static class ViewHolder {
        TextView languageTitle;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        Language  language = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {

            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());

            // Inflated against the parent without attaching it, so the list supplies the layout
            // params.
            convertView = inflater.inflate(R.layout.language_item, parent, false);

            viewHolder.languageTitle = (TextView) convertView.findViewById(R.id.languageTitle);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Animation animation = AnimationUtils.loadAnimation(context, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        convertView.startAnimation(animation);
        // Updated after the animation is chosen: binding 5 after 4 slides in from the bottom, then
        // binding 3 slides in from the top.
        lastPosition = position;

        viewHolder.languageTitle.setText(language.getTitle());


        return convertView;

    }

}
