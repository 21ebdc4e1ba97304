/*
 * Shows one photo row as thumbnails, where a null entry in the image list stands for a "take
 * photo" tile and every other entry for a stored image. Tapping the capture tile writes a new
 * image name, the owning row position and the area-details flag into the shared SingletonUtil
 * instance. It then either asks for camera permission or logs an analytics event and calls
 * takePhoto on the host. Tapping an image logs a view event and opens NewZoomablePhotoViewActivity
 * for a result, passing the whole list and the tapped index. The context is cast to BaseActivity
 * on every tap, so it must be one.
 */
package com.braravia.rspohcv.views.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.DateTimeUtil;
import com.braravia.rspohcv.helpers.util.ImageConversionUtil;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.BaseDisplayActivity;
import com.braravia.rspohcv.views.activity.ForestPeatAreaDetailsActivity;
import com.braravia.rspohcv.views.activity.NewZoomablePhotoViewActivity;
import com.braravia.rspohcv.views.activity.SurveyDetailActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class NewImageRecyclerViewAdapter extends RecyclerView.Adapter<NewImageRecyclerViewAdapter.ViewHolder> {

    /**
     * Image-type values for the imageType argument; in this adapter only TYPE_PEAT is compared, so
     * any other value takes the forest analytics branch.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_PEAT = 1;
    public static final int TYPE_FOREST = 2;
    /**
     * View type for a null list entry, the capture tile.
     */
    private static final int DEFAULT = 1;
    /**
     * View type for a non-null SurveyImage entry.
     */
    private static final int IMAGE = 0;
    private final Context context;
    private final Question mQuestion;
    /**
     * Index of the row that owns this adapter, written to the singleton on each tap so the host
     * knows which row a captured or viewed photo belongs to.
     */
    private final int mPosition;
    /**
     * Can hold one null placeholder, appended by addCaptureImage and rendered as the capture tile.
     */
    private List<SurveyImage> surveyImageList = new ArrayList<>();
    private final int mStatus;
    private final boolean isAreaDetails;
    private final int mImageType;

    public NewImageRecyclerViewAdapter(Context context, int position, Question                                                                        question, int status, boolean                                                                        isAreaDetails, int
                            imageType) {
        this.context = context;
        this.mStatus = status;
        this.isAreaDetails = isAreaDetails;
        this.mImageType = imageType;
        this.mQuestion = question;
        this.mPosition = position;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry maps to the capture tile; for example, [img, img, null] gives IMAGE, IMAGE,
        // DEFAULT.
        return surveyImageList.get(position) != null ? IMAGE : DEFAULT;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        switch (viewType) {
            case IMAGE:
                // Both layouts must contain imageView_thumbnail, because ViewHolder looks it up in
                // either.
                View inflatedContentImage = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_grid_image, parent, false);
                return new ViewHolder(inflatedContentImage);
            case DEFAULT:
                View inflatedContentTakePhoto = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_take_photo, parent, false);
                return new ViewHolder(inflatedContentTakePhoto);
            default:
                break;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (getItemViewType(position) == DEFAULT) {
            holder.thumbnailImageView.setOnClickListener(v -> {
                // capture image
                SingletonUtil.getInstance().setNewSurveyImagePath(
                        SingletonUtil.getInstance().getSurveyIdentifierId() +
                                "_" + StringUtil.generateRandomString(10) + "_" + DateTimeUtil
                                .getCurrentDateTimeAsName());
                // The row position and area flag are stored before the permission check, so they
                // are already set whether the photo is taken on this tap or the permission prompt
                // is shown instead. The image name above has the form "<surveyId>_<10 random
                // chars>_<current date-time name>".
                SingletonUtil.getInstance().setPositionMarkForTakingPhoto(mPosition);
                SingletonUtil.getInstance().setAreaDetails(isAreaDetails);
                // Without the permissions the tap only asks for camera permission; no analytics
                // event is logged and takePhoto is not called.
                if (!((BaseActivity) context).hasPermissions(
                        context, ((BaseActivity) context).permissions)) {
                    ((BaseActivity) context).requestCameraPermission();
                } else {
                    if (isAreaDetails) {
                        // Area-detail rows are logged under the 73 survey category, as either a
                        // peat or a forest photo.
                        if (mImageType == NewImageRecyclerViewAdapter.TYPE_PEAT) {
                            ((BaseActivity) context).trackAnalyticsEvent(context.getString(
                                    R.string.analytic_category_start_73_survey), context.getString(R.string.analytic_action_add_peat_photo));
                        } else {
                            ((BaseActivity) context).trackAnalyticsEvent(context.getString(
                                    R.string.analytic_category_start_73_survey), context.getString(R.string.analytic_action_add_forest_photo));
                        }
                    } else {
                        // Other rows are logged as an ownership photo, under the 52 category when
                        // the current survey id is SURVEY_IDENTIFIER_ID_52 and under 73 otherwise.
                        if (SingletonUtil.getInstance().getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52) {
                            ((BaseActivity) context).trackAnalyticsEvent(context.getString(
                                    R.string.analytic_category_start_52_survey), context.getString(R.string.analytic_action_add_ownership_photo));
                        } else {
                            ((BaseActivity) context).trackAnalyticsEvent(context.getString(
                                    R.string.analytic_category_start_73_survey), context.getString(R.string.analytic_action_add_ownership_photo));
                        }
                    }
                    ((BaseActivity) context).takePhoto();
                }
            });
        } else if (getItemViewType(position) == IMAGE) {
            SurveyImage surveyImage = surveyImageList.get(position);
            // A remote URL takes precedence over a local file path. If both are null or empty, the
            // holder is left without an image.
            Picasso.get().cancelRequest(holder.thumbnailImageView);
            // Holders are recycled, so any pending Picasso load is cancelled and the old picture
            // cleared; without this a late load or a previous image could show on the wrong tile,
            // including when both sources are empty.
            holder.thumbnailImageView.setImageDrawable(null);
            if (!StringUtil.isNullOrEmpty(surveyImage.getImageUrl())) {
                Picasso.get()
                        .load(surveyImage.getImageUrl())
                        .centerCrop()
                        .fit()
                        .into(holder.thumbnailImageView);
            } else if (!StringUtil.isNullOrEmpty(surveyImage.getImageFilePath())) {
                // A local file is decoded in full and then scaled down before it is shown.
                Bitmap bitmap = BitmapFactory.decodeFile(surveyImage.getImageFilePath());
                bitmap = ImageConversionUtil.scaleDown(bitmap, 200.0F, false);
                holder.thumbnailImageView.setImageBitmap(bitmap);
            }
            // The listener is set again on every bind, replacing the one from the holder's
            // previous item.
            holder.thumbnailImageView.setOnClickListener(v -> {
                if (SingletonUtil.getInstance().getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52) {
                    ((BaseActivity) context).trackAnalyticsEvent(context.getString(
                            R.string.analytic_category_start_52_survey),
                            context.getString(R.string.analytic_action_view_ownership_photo));
                } else {
                    ((BaseActivity) context).trackAnalyticsEvent(context.getString(
                            R.string.analytic_category_start_73_survey),
                            context.getString(R.string.analytic_action_view_ownership_photo));
                }
                // Area-detail rows record the row in selectedPhotoPointPosition and use
                // REQUEST_IMAGE_UPDATE; other rows record it in selectedPosition and use
                // REQUEST_IMAGE_DELETE, so the host can tell the two results apart.
                if (isAreaDetails) {
                    SingletonUtil.getInstance().setSelectedPhotoPointPosition(mPosition);
                    ((BaseActivity) context).startActivityForResult(
                            NewZoomablePhotoViewActivity.startActivity(
                                    context, isAreaDetails, position, surveyImageList), ForestPeatAreaDetailsActivity.REQUEST_IMAGE_UPDATE);
                } else {
                    SingletonUtil.getInstance().setSelectedPosition(mPosition);
                    ((BaseActivity) context).startActivityForResult(
                            NewZoomablePhotoViewActivity.startActivity(
                                    context, isAreaDetails, position, surveyImageList), SurveyDetailActivity.REQUEST_IMAGE_DELETE);
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the entry's hashCode, so equal SurveyImage entries share an id.
        return surveyImageList.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return surveyImageList.size();
    }

    /**
     * Appends one placeholder at the end only while the list has fewer than 5 entries and no
     * placeholder yet. For example, 3 images become 4 entries, with the last one the capture tile;
     * 5 images, or a list that already holds a null, are left unchanged.
     */
    public void addCaptureImage() {
        if (surveyImageList.size() < 5 && !surveyImageList.contains(null)) {
            surveyImageList.add(surveyImageList.size(), null);
            notifyDataSetChanged();
        }
    }

    public List<SurveyImage> getSurveyImageList() {
        // Returns the live list, placeholder included, so changes made through it show up in this
        // adapter.
        return surveyImageList;
    }

    public void setSurveyImageList(List<SurveyImage> list) {
        // Keeps the caller's list by reference and does not notify; the caller must call
        // notifyDataSetChanged afterwards.
        this.surveyImageList = list;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnailImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnailImageView = itemView.findViewById(R.id.imageView_thumbnail);
        }
    }
}
