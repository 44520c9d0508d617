/*
 * Shows the details of one exhibitor, which arrives as a parcelable "object" extra: logo, name,
 * description, booth numbers, contact rows, services and a carousel of product shots. onCreate
 * binds the views and reads the extra, then posts setData. Contact and service rows are built by
 * getItemView from one item layout and appended to their containers. The back button returns
 * RESULT_CANCELED. The link-to-booth button returns RESULT_OK together with the same exhibitor
 * object.
 */
package com.velrarex.iiee.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrarex.iiee.R;
import com.velrarex.iiee.model.ExhibitorObject;
import com.velrarex.iiee.util.Constants;
import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageClickListener;
import com.synnapps.carouselview.ImageListener;

import java.util.ArrayList;
import java.util.List;

public class ExhibitorInfo extends Base {

    /**
     * Read from the intent extras in initializeVariables. setData calls its string and list
     * getters without null checks, so it expects non-null values from them.
     */
    private ExhibitorObject mObject;

    private ImageView mImageLogo;

    private TextView mTextName;
    private TextView mTextDescription;
    private TextView mTextBoothNum;

    private CarouselView mCarousel;

    private LinearLayout mLayoutContact;
    private LinearLayout mLayoutServices;
    private LinearLayout mLayoutProductShots;

    // Picasso keeps only a weak reference to a Target
    private Target mLogoTarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_exhibitor_info);

        initializeVariables();

        findViewById(R.id.btn_back).setOnClickListener(v -> {
            // An empty intent is still attached, so the caller gets a non-null data intent when
            // the back button is used.
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        });

        findViewById(R.id.booth).setVisibility(View.GONE);

        // Posting to the main thread's queue makes setData run after onCreate has returned rather
        // than inside it.
        new Handler().post(() -> setData());
    }

    private void initializeVariables() {
        mImageLogo = (ImageView) findViewById(R.id.image_logo);

        mTextName = (TextView) findViewById(R.id.text_name);
        mTextDescription = (TextView) findViewById(R.id.text_desc);
        mTextBoothNum = (TextView) findViewById(R.id.text_boothnum);

        mLayoutContact = (LinearLayout) findViewById(R.id.contact);
        mLayoutServices = (LinearLayout) findViewById(R.id.services);
        mLayoutProductShots = (LinearLayout) findViewById(R.id.productshots);

        mCarousel = (CarouselView) findViewById(R.id.carouselView);

        // The caller must supply the exhibitor under the key "object"; it is read once here.
        mObject = getIntent().getExtras().getParcelable("object");
    }

    private void setData() {
        Resources resources = getResources();

        // The text "null" is treated like an empty URL, so a missing logo leaves the image hidden.
        if ((mObject.getLogoUrl().equals("null")) || (mObject.getLogoUrl().isEmpty())) {
            mImageLogo.setVisibility(View.GONE);
        } else {
            // Hidden in this branch too; the image becomes visible only in onBitmapLoaded, so a
            // failed or pending load shows no empty image box.
            mImageLogo.setVisibility(View.GONE);

            // Assigning the anonymous target to mLogoTarget keeps it reachable while the activity
            // exists.
            Picasso.get().load(mObject.getLogoUrl()).into(mLogoTarget = new Target() {

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    mImageLogo.setImageBitmap(bitmap);
                    mImageLogo.setVisibility(View.VISIBLE);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

            });
        }

        mTextName.setText(mObject.getName());

        // Uses the same "null"-or-empty test as the logo; either case shows the placeholder
        // description string.
        if ((mObject.getDescription().equals("null")) || (mObject.getDescription().isEmpty())) {
            mTextDescription.setText(resources.getString(R.string.no_avail_desc));
        } else {
            mTextDescription.setText(mObject.getDescription());
        }

        List<String> boothNumberArray = mObject.getBoothNumberArray();
        StringBuilder builder = new StringBuilder();

        // Joins booth numbers with ", " and leaves no trailing separator: ["A1", "B2", "C3"] gives
        // "A1, B2, C3", and an empty list gives an empty label.
        for (int i = 0; i < boothNumberArray.size(); i++) {
            if (i == boothNumberArray.size() - 1) {
                builder.append(boothNumberArray.get(i));
            } else {
                builder.append(boothNumberArray.get(i).concat(", "));
            }
        }

        mTextBoothNum.setText(builder.toString());

        findViewById(R.id.btn_linktobooth).setOnClickListener(v -> {
            Intent intent = new Intent();
            // The same exhibitor goes back to the caller with RESULT_OK, which tells this exit
            // apart from the back button's RESULT_CANCELED.
            intent.putExtra("object", mObject);

            setResult(Activity.RESULT_OK, intent);
            finish();
        });

        // Contact rows are appended in a fixed order: address, email, mobile numbers, telephone
        // numbers, fax numbers, website. A missing value gets a placeholder row, except telephone
        // numbers, which are simply left out when the list is empty.
        if (mObject.getAddress().isEmpty()) {
            mLayoutContact.addView(getItemView("{fa-map-pin}", resources.getString(R.string.no_avail_address)));
        } else {
            mLayoutContact.addView(getItemView("{fa-map-pin}", mObject.getAddress()));
        }

        if (mObject.getEmail().isEmpty()) {
            mLayoutContact.addView(getItemView("{fa-envelope}", resources.getString(R.string.no_avail_email)));
        } else {
            mLayoutContact.addView(getItemView("{fa-envelope}", mObject.getEmail()));
        }

        List<String> mobileNumberArray = mObject.getMobileNumberArray();

        if (!mobileNumberArray.isEmpty()) {
            for (int i = 0; i < mobileNumberArray.size(); i++) {
                mLayoutContact.addView(getItemView("{fa-phone}", mobileNumberArray.get(i)));
            }
        } else {
            mLayoutContact.addView(getItemView("{fa-phone}", resources.getString(R.string.no_avail_mobilenum)));
        }

        List<String> telNumberArray = mObject.getTelNumberArray();

        if (!telNumberArray.isEmpty()) {
            for (int i = 0; i < telNumberArray.size(); i++) {
                mLayoutContact.addView(getItemView("{fa-phone}", telNumberArray.get(i)));
            }
        }

        List<String> faxNumberArray = mObject.getFaxNumberArray();

        if (!faxNumberArray.isEmpty()) {
            for (int i = 0; i < faxNumberArray.size(); i++) {
                mLayoutContact.addView(getItemView("{fa-fax}", faxNumberArray.get(i)));
            }
        } else {
            mLayoutContact.addView(getItemView("{fa-fax}", resources.getString(R.string.no_avail_faxnum)));
        }

        // Declared outside the branch so that one click handler is attached whether the row shows
        // a URL or the placeholder.
        View viewWebsite;

        if (mObject.getWebsiteUrl().isEmpty()) {
            viewWebsite = getItemView("{fa-globe}", resources.getString(R.string.no_avail_website));
            mLayoutContact.addView(viewWebsite);
        } else {
            viewWebsite = getItemView("{fa-globe}", mObject.getWebsiteUrl());
            mLayoutContact.addView(viewWebsite);
        }

        viewWebsite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The check is repeated at click time, so tapping the placeholder row does
                // nothing.
                if ((mObject.getWebsiteUrl() == null) || (mObject.getWebsiteUrl().isEmpty())) {
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://" + mObject.getWebsiteUrl()));
                startActivity(intent);
            }
        });

        // Services have no placeholder: an empty list leaves the services container without rows.
        List<String> servicesArray = mObject.getServicesArray();

        for (int i = 0; i < servicesArray.size(); i++) {
            mLayoutServices.addView(getItemView("{fa-tag}", servicesArray.get(i)));
        }

        final List<String> productShotsUrls = mObject.getProductShotsUrlArray();
        final List<String> productShotsLinks = mObject.getProductShotsLinkArray();

        // Strong references so Picasso does not drop the targets before loading completes
        final List<Target> targets = new ArrayList<>();

        // Without product shots the whole product-shots section is hidden and no carousel
        // listeners are set.
        if (!productShotsUrls.isEmpty()) {

            mCarousel.setImageListener(new ImageListener() {

                @Override
                public void setImageForPosition(int position, final ImageView imageView) {
                    Target target = new Target() {

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            imageView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }

                    };

                    targets.add(target);

                    Picasso.get().load(productShotsUrls.get(position)).into(target);
                }

            });

            mCarousel.setImageClickListener(new ImageClickListener() {

                @Override
                public void onClick(int position) {
                    // A click opens a link only when a link list exists. The link is taken at the
                    // same index as the clicked shot, and a null or empty entry makes the click do
                    // nothing.
                    if (productShotsLinks.size() > 0) {
                        String link = productShotsLinks.get(position);

                        if ((link == null) || (link.isEmpty())) {
                            return;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(link));
                        startActivity(intent);
                    }
                }

            });

            // One page per shot URL: with three URLs the carousel has pages 0 to 2, and each is
            // filled through setImageForPosition.
            mCarousel.setPageCount(productShotsUrls.size());
        } else {
            mLayoutProductShots.setVisibility(View.GONE);
        }
    }

    private View getItemView(String icon, String title) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent, so the layout attributes on the item's root are ignored and
        // the container supplies default layout parameters when the row is added.
        LinearLayout layoutItem = (LinearLayout) inflater.inflate(R.layout.item_exhibitor_info, null);

        IconTextView iconTextView = (IconTextView) layoutItem.findViewById(R.id.icon);
        TextView textTitle = (TextView) layoutItem.findViewById(R.id.title);

        // The icon argument is icon markup such as "{fa-phone}", which IconTextView draws as a
        // glyph.
        iconTextView.setText(icon);
        textTitle.setText(title);

        return layoutItem;
    }

    /**
     * Looks up a booth number on the floor named by venue ("1F" or "2F") and returns "x,y" from
     * the X and Y arrays that run parallel to that floor's booth array. If MAP_1F_BOOTH[4]
     * matches, the result is MAP_1F_X[4] + "," + MAP_1F_Y[4]. Any other venue, or a booth number
     * with no match, gives "0,0".
     */
    private String getBoothLocation(String venue, String boothNumber) {

        switch (venue) {
            case "1F":
                for (int i = 0; i < Constants.MAP_1F_BOOTH.length; i++) {
                    if (Constants.MAP_1F_BOOTH[i].equals(boothNumber)) {
                        return Constants.MAP_1F_X[i] + "," + Constants.MAP_1F_Y[i];
                    }
                }
                break;

            case "2F":
                for (int i = 0; i < Constants.MAP_2F_BOOTH.length; i++) {
                    if (Constants.MAP_2F_BOOTH[i].equals(boothNumber)) {
                        return Constants.MAP_2F_X[i] + "," + Constants.MAP_2F_Y[i];
                    }
                }
                break;
        }

        return "0,0";
    }

}
