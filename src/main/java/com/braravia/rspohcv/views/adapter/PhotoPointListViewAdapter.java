/*
 * Lists the photo points of a peat or forest area, each row being one inner list of SurveyImage
 * entries. A row shows a "Photo point N" label, a delete icon on every row except the first, and a
 * horizontal RecyclerView driven by a new NewImageRecyclerViewAdapter. That nested adapter gets
 * the row position, the area-details flag set to true and the peat or forest type. Confirming a
 * delete logs analytics, removes the point from the shared outer list, calls the remove listener
 * and refreshes the list. The context is cast to BaseActivity for the dialogs and analytics.
 */
package com.braravia.rspohcv.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.views.activity.BaseActivity;

import java.util.List;

public class PhotoPointListViewAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The outer index is the photo point number minus one; each inner list is handed to that row's
     * nested adapter.
     */
    private final List<List<SurveyImage>> surveyImageList;
    private final boolean isNew;
    private final boolean isDraft;
    private final boolean isPeat;
    /**
     * Must be set before a delete is confirmed, because it is called there without a null check.
     */
    private OnRemoveItemClickListener onRemoveItemClickListener;

    public PhotoPointListViewAdapter(Context context, List<List<SurveyImage>> list,
                                     boolean isNew, boolean isDraft, boolean isPeat) {
        this.context = context;
        this.surveyImageList = list;
        this.isNew = isNew;
        this.isDraft = isDraft;
        this.isPeat = isPeat;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.content_photo_point_item, null);
        holder.photoPointTextView = rowView.findViewById(R.id.textView_photo_point);
        // Coordinates come from the first entry and are added only when the point has more than
        // one entry. For example, position 1 with 3 entries shows "Photo point 2: <lat>, <lng>",
        // and with one entry just "Photo point 2".
        if (surveyImageList.get(position) != null &&
                surveyImageList.get(position).size() > 1) {
            SurveyImage surveyImage = surveyImageList.get(position).get(0);
            holder.photoPointTextView.setText(
                    context.getString(R.string.photo_point) + " " + (position + 1) + ": " +
                            surveyImage.getLat() + ", " + surveyImage.getLng());
        } else {
            holder.photoPointTextView.setText(
                    context.getString(R.string.photo_point) + " " + (position + 1));
        }
        holder.deleteImageView = rowView.findViewById(R.id.imageView_delete);
        // The first photo point cannot be deleted, so its delete icon is hidden.
        if (position == 0) {
            holder.deleteImageView.setVisibility(View.GONE);
        } else {
            holder.deleteImageView.setVisibility(View.VISIBLE);
            holder.deleteImageView.setOnClickListener(view -> {
                ((BaseActivity) context).promptButtonsDialog(
                        context.getString(R.string.dialog_title_delete_photo_point),
                        context.getString(R.string.dialog_desc_delete_photo_point),
                        context.getString(R.string.yes), context.getString(R.string.no),
                        v -> {
                            if (isPeat) {
                                ((BaseActivity) context).trackAnalyticsEvent(context.getString(
                                        R.string.analytic_category_start_73_survey), context
                                        .getString(R.string.analytic_action_delete_peat_photo_point));
                            } else {
                                ((BaseActivity) context).trackAnalyticsEvent(context.getString(
                                        R.string.analytic_category_start_73_survey), context
                                        .getString(R.string.analytic_action_delete_forest_photo_point));
                            }
                            ((BaseActivity) context).dismissDialog();
                            // Removes by the position captured when this row was built, from the
                            // list the caller also holds. The points after it move up one, so
                            // deleting position 1 of 3 relabels the old third point as "Photo
                            // point 2".
                            surveyImageList.remove(position);
                            // The listener receives the delete icon's view.
                            onRemoveItemClickListener.onItemClick(view);
                            notifyDataSetChanged();
                        }, null);
            });
        }
        holder.capturedPhotoRecyclerView = rowView.findViewById(R.id.recyclerView_captured_photo);

        // A new horizontal layout manager and nested adapter are built for each row on every
        // getView call.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        holder.capturedPhotoRecyclerView.setLayoutManager(layoutManager);
        // Passes a null question, status 0 and area-details true, so taps in this row use the
        // photo-point position and the image-update request code.
        holder.imageRecyclerViewAdapter =
                new NewImageRecyclerViewAdapter(context, position, null,
                        0, true,
                        isPeat ? NewImageRecyclerViewAdapter.TYPE_PEAT :
                                NewImageRecyclerViewAdapter.TYPE_FOREST);
        holder.capturedPhotoRecyclerView.setAdapter(holder.imageRecyclerViewAdapter);
        // The inner list is shared by reference, so placeholders the nested adapter adds appear in
        // this adapter's list as well.
        holder.imageRecyclerViewAdapter.setSurveyImageList(surveyImageList.get(position));
        holder.imageRecyclerViewAdapter.notifyDataSetChanged();
        return rowView;
    }

    @Override
    public int getCount() {
        return surveyImageList.size();
    }

    @Override
    public Object getItem(int position) {
        return surveyImageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal inner list, so equal photo points share an id.
        return surveyImageList.indexOf(getItem(position));
    }

    public OnRemoveItemClickListener getOnRemoveItemClickListener() {
        return onRemoveItemClickListener;
    }

    public void setOnRemoveItemClickListener(OnRemoveItemClickListener listener) {
        this.onRemoveItemClickListener = listener;
    }

    private class ViewHolder {
        private TextView photoPointTextView;
        private ImageView deleteImageView;
        private RecyclerView capturedPhotoRecyclerView;
        private NewImageRecyclerViewAdapter imageRecyclerViewAdapter;
    }

    /**
     * Called after a photo point has been removed from the list and before the list is refreshed.
     */
    public interface OnRemoveItemClickListener {
        void onItemClick(View view);
    }
}
