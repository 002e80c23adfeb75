// Stand-in for the IDE's log bridge, which the IDE (a host program) injects into the apps it builds.
// Outside that IDE there is no log to bridge, so it does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

    public static void onContext(Context context, String ide) {
    }
}
