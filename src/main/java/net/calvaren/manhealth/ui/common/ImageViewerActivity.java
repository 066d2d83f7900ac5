/*
 * Full-screen pager over local image files that are passed in the intent as a string array; it
 * opens at a given index. Null or empty paths are dropped before the adapter sees the list, and if
 * there is no array at all the activity closes at once. Each page decodes its file against the
 * screen size, and tapping any page closes the viewer. The screen handles no service tasks.
 */
package net.calvaren.manhealth.ui.common;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.utils.DisplayUtil;
import net.calvaren.manhealth.utils.ImageUtil;

public class ImageViewerActivity extends CommonActivity {

    /**
     * Non-empty file paths in intent order; this is the adapter's only data source.
     */
    private List<String> lstImage = new ArrayList<>();

    @Override
    protected String tag() {
        return ImageViewerActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        String[] arrImage = getIntent().getStringArrayExtra("local-image-arr");
        if (arrImage == null || arrImage.length == 0) {
            // Returning right after finish() stops the rest of setup from running without data.
            // The base onDestroy still runs later and undoes the registrations.
            finish();
            return;
        }

        for (String imagePath : arrImage) {
            if (imagePath != null && imagePath.length() > 0) {
                lstImage.add(imagePath);
            }
        }

        // Defaults to the first page when the extra is absent.
        int currImageIdx = getIntent().getIntExtra("image-idx", 0);

        ImagePageAdapter adapterImage = new ImagePageAdapter();
        ViewPager vpager = (ViewPager) findViewById(R.id.pager);
        vpager.setAdapter(adapterImage);
        vpager.setCurrentItem(currImageIdx);
    }

    class ImagePageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return lstImage.size();
        }

        /**
         * Builds a new ImageView for each page the pager requests, with no caching, so a page that
         * leaves the pager and comes back is decoded again.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImageViewerActivity.this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setBackgroundColor(getResources().getColor(R.color.black));

            String localPath = lstImage.get(position);

            if (localPath != null) {
                // Passes the screen width and height as the target size. CENTER_INSIDE then fits
                // the result without cropping.
                Bitmap dstBmp = ImageUtil.getBitmapWithSize(ImageViewerActivity.this,
                        Uri.fromFile(new File(localPath)),
                        DisplayUtil.getScreenWidth(ImageViewerActivity.this),
                        DisplayUtil.getScreenHeight(ImageViewerActivity.this));
                imageView.setImageBitmap(dstBmp);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page key is the view itself, as returned by instantiateItem, so that exact view
            // is removed.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Returns false for every task, since this screen starts none.
     */
    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        return false;
    }
}
