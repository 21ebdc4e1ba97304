/*
 * Shows a grid of survey photo thumbnails plus a camera tile, where a null list entry stands for
 * the camera tile. getItemViewType picks a layout for each entry, onCreateViewHolder inflates it,
 * and onBindViewHolder fills the thumbnail and sets up taps. A thumbnail comes from a remote URL,
 * downloaded on a background thread, or else from a local file path. Tapping a photo opens the
 * zoomable viewer with the whole list as JSON. Tapping the camera tile prepares a new SurveyImage
 * with a generated file name in the RSPOApplication singleton, then starts the camera or asks for
 * permission. The click handlers cast the context, so it must be a BaseActivity.
 */
package com.braravia.rspohcv.views.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.RSPOApplication;
import com.braravia.rspohcv.views.activity.ZoomablePhotoViewActivity;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageRecyclerViewAdapter extends RecyclerView.Adapter<ImageRecyclerViewAdapter.ViewHolder> {

    private final Context context;

    /**
     * View-type codes: getItemViewType returns one of them and onCreateViewHolder switches on it
     * to choose the layout.
     */
    private static final int IMAGE = 0;
    private static final int DEFAULT = 1;

    /**
     * Held by reference rather than copied, so changes the caller makes appear once the adapter is
     * notified; a null entry renders the camera tile.
     */
    private final List<SurveyImage> surveyImageList;

    /**
     * isNew and isDraft are only passed on as extras to the photo viewer.
     */
    private final boolean isNew;
    private final boolean isDraft;

    /**
     * Only when isAreaDetails is true is imageType sent to the viewer as "type"; the camera tile
     * uses imageType on its own to choose between the peat and forest area lists.
     */
    private final boolean isAreaDetails;
    private final String imageType;

    /**
     * Copied into RSPOApplication when the camera tile is tapped.
     */
    private final int pointPosition;

    public ImageRecyclerViewAdapter(Context context, List<SurveyImage> surveyImageList, boolean isNew, boolean isDraft, boolean isAreaDetails, String imageType, int pointPosition) {
        this.context = context;
        this.surveyImageList = surveyImageList;

        this.isNew = isNew;
        this.isDraft = isDraft;

        this.isAreaDetails = isAreaDetails;
        this.imageType = imageType;

        this.pointPosition = pointPosition;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnailImageView;

        public ViewHolder(View v) {

            super(v);

            thumbnailImageView = v.findViewById(R.id.imageView_thumbnail);

        }
    }

    @Override
    public int getItemViewType(int i) {
        // A null entry stands for the "take photo" tile
        if (surveyImageList.get(i) != null) {
            return IMAGE;
        }

        return DEFAULT;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {

            case IMAGE:

                View imageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_grid_image, parent, false);
                return new ViewHolder(imageView);

            case DEFAULT:

                View defaultView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_take_photo, parent, false);
                return new ViewHolder(defaultView);

        }

        // Reached only for a view type other than IMAGE or DEFAULT, which getItemViewType never
        // returns.
        return null;

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {

        if (surveyImageList != null && surveyImageList.size() > 0) {

            SurveyImage surveyImage = surveyImageList.get(i);

            if (surveyImage != null) {

                final String imageUrl = surveyImage.getImageUrl();
                // Holders are recycled, so the URL is stored as a tag before the download starts;
                // the callback compares against it so a late download cannot paint over a
                // thumbnail that now belongs to another item.
                holder.thumbnailImageView.setTag(imageUrl);
                if (!StringUtil.isNullOrEmpty(imageUrl)) {

                    // Network I/O cannot run on the main thread, so each bind with a URL starts a
                    // new thread and download, including rebinds caused by scrolling.
                    new Thread(() -> {
                        HttpURLConnection connection = null;
                        try {
                            URL url = new URL(imageUrl);
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            final Bitmap bitmap;
                            try (InputStream input = connection.getInputStream()) {
                                bitmap = BitmapFactory.decodeStream(input);
                            }

                            // post hands the bitmap to the UI thread; if the holder has been
                            // rebound to a different URL in the meantime, the tag no longer
                            // matches and the result is dropped.
                            holder.thumbnailImageView.post(() -> {
                                if (imageUrl.equals(holder.thumbnailImageView.getTag())) {
                                    holder.thumbnailImageView.setImageBitmap(ImageConversionUtil.getResizedBitmap(bitmap, 100, 100));
                                }
                            });
                        } catch (IOException e) {
                            // Errors are only logged, and the view keeps whatever image it already
                            // showed.
                            e.printStackTrace();
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    }).start();

                } else if (!StringUtil.isNullOrEmpty(surveyImage.getImageFilePath())) {

                    // A local file is decoded at full size on the calling (main) thread and then
                    // scaled to 100 by 100 like the downloaded case.
                    Bitmap bitmap = BitmapFactory.decodeFile(surveyImage.getImageFilePath());
                    holder.thumbnailImageView.setImageBitmap(ImageConversionUtil.getResizedBitmap(bitmap, 100, 100));

                }

                holder.thumbnailImageView.setOnClickListener(v -> {
                    Intent intent = new Intent(context, ZoomablePhotoViewActivity.class);

                    intent.putExtra("isNew", isNew);
                    intent.putExtra("isDraft", isDraft);

                    // The bind-time position goes with the full list, so the receiver gets the
                    // tapped photo's index into the same array.
                    intent.putExtra("position", i);

                    Gson gson = new Gson();
                    // The whole list, including any null camera-tile entry, is turned into an
                    // array and serialized by Gson, so it fits in a string extra.
                    intent.putExtra("images", gson.toJson(surveyImageList.toArray(new SurveyImage[surveyImageList.size()])));

                    if (isAreaDetails) {
                        intent.putExtra("type", imageType);
                    }

                    context.startActivity(intent);

                    ((BaseActivity) context).overridePendingTransition(R.anim.push_up, R.anim.normal);
                });

            } else {

                holder.thumbnailImageView.setOnClickListener(v -> {

                    // Written to shared application state before the camera starts.
                    RSPOApplication.getInstance().pointPosition = pointPosition;

                    if (imageType != null) {

                        // imageType is compared case-insensitively with the localized instruction
                        // strings; the matching area at forestPeatAreaListPosition gets an empty
                        // image list if it has none, so it is non-null before a photo is taken.
                        if (imageType.equalsIgnoreCase(context.getString(R.string.instruction_mark_location_peat))) {

                            if (RSPOApplication.getInstance().peatAreaList.get(RSPOApplication.getInstance().forestPeatAreaListPosition).getSurveyImageList() == null) {

                                RSPOApplication.getInstance().peatAreaList.get(RSPOApplication.getInstance().forestPeatAreaListPosition).setSurveyImageList(new ArrayList<>());

                            }

                        } else if (imageType.equalsIgnoreCase(context.getString(R.string.instruction_mark_location_forest))) {

                            if (RSPOApplication.getInstance().forestAreaList.get(RSPOApplication.getInstance().forestPeatAreaListPosition).getSurveyImageList() == null) {

                                RSPOApplication.getInstance().forestAreaList.get(RSPOApplication.getInstance().forestPeatAreaListPosition).setSurveyImageList(new ArrayList<>());

                            }

                        }

                    }

                    // Replaces any pending SurveyImage; the path is built as id_random_timestamp,
                    // for example survey id "42" gives "42_<10 random chars>_<date-time name>".
                    RSPOApplication.getInstance().surveyImage = new SurveyImage();
                    RSPOApplication.getInstance().surveyImage.setImageFilePath(
                            RSPOApplication.getInstance().currentFieldSurvey.getSurveyIdentifierId()
                                    + "_"
                                    + StringUtil.generateRandomString(10)
                                    + "_"
                                    + DateTimeUtil.getCurrentDateTimeAsName()
                    );

                    // Without the permissions the tap only requests them, so the user must tap
                    // again after granting to reach takePhoto.
                    if (!((BaseActivity) context).hasPermissions(context, ((BaseActivity) context).permissions)) {

                        ((BaseActivity) context).requestCameraPermission();

                    } else {

                        ((BaseActivity) context).takePhoto(RSPOApplication.getInstance().surveyImage.getImageFilePath());

                    }

                });

            }

        }

    }

    @Override
    public long getItemId(int position) {

        return surveyImageList.get(position).hashCode();

    }

    @Override
    public int getItemCount() {

        return surveyImageList.size();

    }
}
