// Stand-in for the system's media session service on the controllers' side, which Robolectric leaves out (its
// MediaController keeps state of its own): each controller of a session hears the metadata the session sets
// (HostApplication routes the rest). Tests that play audio name it in @Config(shadows = ...).
package standin;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;

@Implements(MediaController.class)
public class HostMediaController extends ShadowMediaController {
    private static final List<MediaController> CONTROLLERS = new CopyOnWriteArrayList<>();
    @RealObject
    private MediaController real;

    @Implementation
    @Override
    protected void __constructor__(Context context, MediaSession.Token token) {
        super.__constructor__(context, token);
        CONTROLLERS.add(real);
    }

    /** The session with this token set its metadata. */
    static void metadataChanged(MediaSession.Token token, MediaMetadata metadata) {
        for (MediaController controller : CONTROLLERS) {
            if (token.equals(controller.getSessionToken())) {
                ((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged(metadata);
            }
        }
    }

    @Resetter
    public static void reset() {
        CONTROLLERS.clear();
    }
}
