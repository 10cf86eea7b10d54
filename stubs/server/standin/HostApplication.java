package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.service.FusionService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the part of the Android host that Robolectric leaves out: a bindService call gets the
 * real FusionService's binder, and the service is created, as a phone does for the app.
 * robolectric.properties names this class, so tests and the start run the app's own MyApplication.
 */
public class HostApplication extends MyApplication {
    @Override
    public void onCreate() {
        ServiceController<FusionService> service = Robolectric.buildService(FusionService.class);
        Intent intent = new Intent(this, FusionService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, FusionService.class), service.get().onBind(intent));
        super.onCreate();
        service.create();
    }
}
