package ec.unomas.trainer.utils;

import com.dinuscxj.refresh.IDragDistanceConverter;

/**
 * A damped pull: the list follows the finger at first, then less and less, and never moves
 * past twice the refresh distance. A drag of twice the refresh distance reaches it.
 */
public class DragDistanceConverterEg implements IDragDistanceConverter {

    @Override
    public float convert(float scrollDistance, float refreshDistance) {
        float limit = 2 * refreshDistance;
        if (scrollDistance <= 0 || limit <= 0) {
            return 0;
        }
        return scrollDistance * limit / (scrollDistance + limit);
    }
}
