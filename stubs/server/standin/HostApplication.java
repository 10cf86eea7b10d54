package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.repository.audioPlayer.music.service.MusicService;
import com.valmevan.lestorage.service.FusionService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the part of the Android host that Robolectric leaves out: the phone's shared storage volume; a
 * bindService call gets the real FusionService's binder, and the service is created, as a phone does for the app;
 * MusicService is created when its media browser binds and destroyed when it unbinds.
 * robolectric.properties names this class, so tests and the start run the app's own MyApplication.
 */
public class HostApplication extends MyApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.addExternalDir("sdcard"); // the phone's shared storage volume
        ServiceController<FusionService> service = Robolectric.buildService(FusionService.class);
        Intent intent = new Intent(this, FusionService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, FusionService.class), service.get().onBind(intent));
        super.onCreate();
        service.create();
    }

    private ServiceController<MusicService> music;
    private ServiceConnection musicBrowser;

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName name = intent.getComponent();
        if (name == null || !name.getClassName().equals(MusicService.class.getName())) {
            return super.bindService(intent, connection, flags);
        }
        if (music == null) {
            music = Robolectric.buildService(MusicService.class, intent).create();
            routeControllers((MediaSession) music.get().getmMediaSession().getMediaSession());
        }
        musicBrowser = connection;
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, music.get().onBind(intent)));
        return true;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        if (connection != musicBrowser) {
            super.unbindService(connection);
        } else if (music != null) {
            music.destroy();
            music = null;
        }
    }

    /**
     * What the system's media session service does: a controller's transport command (play, pause, seekTo,
     * playFromMediaId, sendCustomAction, ...) reaches the session's callback as on<Command>; the session's
     * metadata reaches its controllers (HostMediaController).
     */
    private static void routeControllers(MediaSession session) {
        try {
            Field stub = MediaSession.class.getDeclaredField("mCbStub");
            stub.setAccessible(true);
            Object callback = stub.get(session);
            Class<?> controller = Class.forName("android.media.session.ISessionController");
            Object route = Proxy.newProxyInstance(controller.getClassLoader(), new Class<?>[]{controller}, (proxy, method, args) -> {
                String name = "on" + method.getName().substring(0, 1).toUpperCase() + method.getName().substring(1);
                for (Method on : callback.getClass().getMethods()) {
                    if (args != null && on.getName().equals(name.replace("onSend", "on")) && on.getParameterCount() == args.length + 2) {
                        Object[] with = new Object[args.length + 2];
                        with[0] = args[0];
                        with[1] = Process.myPid();
                        with[2] = Process.myUid();
                        System.arraycopy(args, 1, with, 3, args.length - 1);
                        return on.invoke(callback, with);
                    }
                }
                Class<?> type = method.getReturnType();
                return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
            });
            Field binder = MediaSession.Token.class.getDeclaredField("mBinder");
            binder.setAccessible(true);
            binder.set(session.getSessionToken(), route);
            // and the metadata the session sets reaches its controllers
            Field system = MediaSession.class.getDeclaredField("mBinder");
            system.setAccessible(true);
            Object toSystem = system.get(session);
            Class<?> iSession = Class.forName("android.media.session.ISession");
            system.set(session, Proxy.newProxyInstance(iSession.getClassLoader(), new Class<?>[]{iSession}, (proxy, method, args) -> {
                if (method.getName().equals("setMetadata")) {
                    HostMediaController.metadataChanged(session.getSessionToken(), (MediaMetadata) args[0]);
                }
                return method.invoke(toSystem, args);
            }));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
