// Stand-in for the unserved library CarouselView (com.synnapps.carouselview), written for this app.
// Told which carousel page was tapped.
package com.synnapps.carouselview;

public interface ImageClickListener {
    void onClick(int position);
}
