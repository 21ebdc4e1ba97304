/*
 * Renders the list of languages in one of two row styles, chosen by type. With "xtick" the rows
 * are bordered, show a pressed state, and handle selection themselves. On release, a tap clears
 * the chosen flag on every language, marks the tapped one, redraws the list and passes that
 * language to LanguageSelectionFragment.enableProceedButton. Any other type gives read-only rows
 * with a tick icon and dividers. Every getView call inflates a new row and ignores convertView.
 */
package com.braravia.rspohcv.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.viewmodels.model.Language;
import com.braravia.rspohcv.views.fragment.LanguageSelectionFragment;

import java.util.List;

public class LanguageListViewAdapter extends BaseAdapter {

    private final Context context;
    private final List<Language> languageList;

    private final String type;
    /**
     * Stays null unless the fragment passed in is a LanguageSelectionFragment; only the xtick
     * touch handler uses it.
     */
    private LanguageSelectionFragment languageSelectionFragment;

    public LanguageListViewAdapter(Context context, List<Language> languageList, String type, Fragment fragment) {

        this.context = context;
        this.languageList = languageList;
        this.type = type;

        if (fragment instanceof LanguageSelectionFragment) {

            this.languageSelectionFragment = (LanguageSelectionFragment) fragment;

        }

    }

    /**
     * Built anew on each getView and never attached to the row, so it only groups that row's
     * widgets.
     */
    private class ViewHolder {

        private TextView languageTextView;

        private ImageView languageIconImageView;

        private View dividerView;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder = new ViewHolder();
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The match ignores case, so "XTICK" also selects the tappable style.
        if (type.equalsIgnoreCase("xtick")) {

            convertView = mInflater.inflate(R.layout.content_language_item, null);

            holder.languageTextView = convertView.findViewById(R.id.textView_option);

            if (languageList != null && languageList.size() > 0) {

                Language language = languageList.get(position);

                if (language != null) {

                    holder.languageTextView.setText(language.getLanguageName());

                    // The chosen flag drives the resting look: primary text with an orange border
                    // when chosen, hint-colored text with a gray border otherwise.
                    if (language.isChosen()) {
                        holder.languageTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                        holder.languageTextView.setBackgroundResource(R.drawable.bg_less_rounded_corner_orange_thin_border);
                    } else {
                        holder.languageTextView.setTextColor(ContextCompat.getColor(context, R.color.color_edit_text_hint));
                        holder.languageTextView.setBackgroundResource(R.drawable.bg_less_rounded_corner_gray_thin_border);
                    }

                    // A touch listener instead of a click listener lets the row show tapped colors
                    // as soon as the finger goes down.
                    holder.languageTextView.setOnTouchListener((v, event) -> {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            holder.languageTextView.setTextColor(ContextCompat.getColor(context, R.color.color_list_view_tap_state));
                            holder.languageTextView.setBackgroundResource(R.drawable.bg_less_rounded_corner_tapped_gray_thin_border);

                            // Returning true for ACTION_DOWN claims the gesture, which is needed
                            // for this listener to receive the later UP or CANCEL.
                            return true;

                        } else if (event.getAction() == MotionEvent.ACTION_UP) {

                            // Single choice: every entry is cleared first so only the tapped one
                            // stays chosen.
                            for (Language data : languageList) {

                                data.setChosen(false);

                            }

                            languageList.get(position).setChosen(true);

                            // Redrawing rebuilds each row from the chosen flags, which replaces
                            // the tapped colors.
                            notifyDataSetChanged();

                            languageSelectionFragment.enableProceedButton(languageList.get(position));

                            return true;

                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                            // A cancelled touch only redraws, undoing the tapped colors without
                            // changing the selection.
                            notifyDataSetChanged();

                            return true;
                        }

                        // Other actions, such as moves, are not consumed.
                        return false;
                    });

                }

            }
        } else {

            convertView = mInflater.inflate(R.layout.content_option_item, null);

            holder.languageTextView = convertView.findViewById(R.id.textView_option);
            holder.languageIconImageView = convertView.findViewById(R.id.imageView_tick_icon);
            holder.dividerView = convertView.findViewById(R.id.view_divider);

            if (languageList != null && languageList.size() > 0) {

                Language language = languageList.get(position);

                if (language != null) {

                    holder.languageTextView.setText(language.getLanguageName());

                    // INVISIBLE rather than GONE keeps the icon's space, so text lines up on every
                    // row.
                    holder.languageIconImageView.setVisibility(language.isChosen() ? View.VISIBLE : View.INVISIBLE);

                }

            }

            if (languageList != null) {

                // Hides the divider on the last row only: with three languages, position 2 gets
                // GONE.
                holder.dividerView.setVisibility((position == languageList.size() - 1) ? View.GONE : View.VISIBLE);

            }

        }

        return convertView;

    }

    @Override
    public int getCount() {

        return languageList.size();

    }

    @Override
    public Object getItem(int i) {

        return languageList.get(i);

    }

    @Override
    public long getItemId(int i) {

        // indexOf returns the first equal element, so with equal duplicates a later row reports
        // the earlier row's index.
        return languageList.indexOf(getItem(i));

    }

}
