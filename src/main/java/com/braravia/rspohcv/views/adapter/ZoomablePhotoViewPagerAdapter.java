/*
 * Shows survey images one per page in a ViewPager, each page inflated from a zoomable photo
 * layout. A page loads its picture from the image URL through Picasso, or else decodes the local
 * file path. In area-details mode the page also shows the image's latitude and longitude, and its
 * geotag panel opens NewSelectLocationActivity: for editing with a result, or for viewing only,
 * depending on the status held in SingletonUtil. Pages are added in instantiateItem and removed in
 * destroyItem, and getItemPosition makes the pager rebuild every page after each data change.
 */
package com.braravia.rspohcv.views.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.BaseDisplayActivity;
import com.braravia.rspohcv.views.activity.NewSelectLocationActivity;
import com.braravia.rspohcv.views.activity.NewZoomablePhotoViewActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ZoomablePhotoViewPagerAdapter extends PagerAdapter {

  // Default Values
  private static final int DEFAULT_ZOOM_MULTIPLIER = 4;

  private final Context context;
  private final List<SurveyImage> imageList;
  private final boolean isAreaDetails;
  private final boolean isPeat;
  private final boolean isNew;
  private final boolean isDraft;

  public ZoomablePhotoViewPagerAdapter(Context context, List<SurveyImage> imageList,
                                       boolean isAreaDetails, boolean isPeat,
                                       boolean isNew, boolean isDraft) {
    this.context = context;
    this.imageList = imageList;
    this.isAreaDetails = isAreaDetails;
    this.isPeat = isPeat;
    this.isNew = isNew;
    this.isDraft = isDraft;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    LayoutInflater inflater = LayoutInflater.from(context);
    ViewGroup layout = (ViewGroup) inflater.inflate(
        R.layout.content_zoomable_photo_item, container, false);
    ImageView imageView = layout.findViewById(R.id.touchImageView);
    TextView imageLocationTextView = layout.findViewById(R.id.textView_image_location);
    LinearLayout geoTagPanel = layout.findViewById(R.id.panel_photo_geo_tag);
    SurveyImage objImage = imageList.get(position);

    if (objImage != null) {
      // A URL takes precedence over a file path; with neither, the ImageView keeps whatever the
      // layout gives it.
      if (!StringUtil.isNullOrEmpty(objImage.getImageUrl())) {
        Picasso.get().load(objImage.getImageUrl()).into(imageView);
      } else if (!StringUtil.isNullOrEmpty(objImage.getImageFilePath())) {
        // The whole file is decoded into a bitmap on the calling thread when the page is built.
        imageView.setImageBitmap(BitmapFactory.decodeFile(objImage.getImageFilePath()));
      }
      if (isAreaDetails) {
        // Joined as "lat, lng" from the raw values, e.g. "1.5, 103.75", with no rounding.
        imageLocationTextView.setText(objImage.getLat() + ", " + objImage.getLng());
        geoTagPanel.setVisibility(View.VISIBLE);

        // The listener needs the context to be a NewZoomablePhotoViewActivity; it marks the
        // location as updated before either screen is opened.
        geoTagPanel.setOnClickListener(view -> {
          ((NewZoomablePhotoViewActivity) context).setLocationUpdated(true);

          // Statuses 3 and 4 open the location without waiting for a result
          if (SingletonUtil.getInstance().getStatus() != BaseDisplayActivity.STATUS_SUBMITTED
              && SingletonUtil.getInstance().getStatus() != BaseDisplayActivity.STATUS_UPLOADED) {
            ((BaseActivity) context).startActivityForResult(
                NewSelectLocationActivity.newActivity(context, NewSelectLocationActivity.STATUS_EDIT,
                    objImage.getLat(), objImage.getLng()), NewZoomablePhotoViewActivity.REQUEST_UPDATE_LOCATION);
          } else {
            // View mode is started without a request code, so no result comes back to this screen.
            context.startActivity(NewSelectLocationActivity.newActivity(context,
                NewSelectLocationActivity.STATUS_VIEW, objImage.getLat(), objImage.getLng()));
          }

          ((BaseActivity) context).overridePendingTransition(R.anim.push_up, R.anim.normal);
        });
      } else {
        geoTagPanel.setVisibility(View.GONE);
      }
      container.addView(layout);
    }
    return layout;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // The object here is the layout returned by instantiateItem, so removing it undoes that page's
    // addView.
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    return imageList.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // The page view itself serves as the key returned by instantiateItem.
    return view == object;
  }

  @Override
  public int getItemPosition(Object object) {
    // Treating every page as stale makes the pager destroy and rebuild all pages after
    // notifyDataSetChanged, e.g. after an image is removed from the list.
    return POSITION_NONE;
  }
}
