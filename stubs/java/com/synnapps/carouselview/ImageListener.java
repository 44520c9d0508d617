// Stand-in for the unserved library CarouselView (com.synnapps.carouselview), written for this app.
// Fills the ImageView of one carousel page.
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
