// A small stand-in for the RecyclerRefreshLayout library's IDragDistanceConverter, which no registry serves.
package com.dinuscxj.refresh;

/**
 * Turns the finger's downward drag into how far the list moves.
 */
public interface IDragDistanceConverter {

    /** @return the list's offset for a drag of scrollDistance; refreshDistance is the offset that refreshes. */
    float convert(float scrollDistance, float refreshDistance);
}
