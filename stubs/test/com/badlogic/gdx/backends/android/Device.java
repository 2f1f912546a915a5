/*
 * Device stand-in: plays the phone around the app under Robolectric. It starts MainActivity with
 * the Play Store billing stand-in bound, puts a do-nothing GL in place of the GPU's, plays the GL
 * thread (one surface change, then one onDrawFrame per frame), hands fingers and keys to the
 * app's own view, and plays the accelerometer and the microphone. It lives in libGDX's Android package to reach the GL fields that setupGL fills.
 */
package com.badlogic.gdx.backends.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import dagger.ObjectGraph;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import jp.valdavel.absolutesocks.MainActivity;
import jp.valdavel.absolutesocks.device.BillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

public class Device {
    public static final int WIDTH = 1280, HEIGHT = 720;
    private static final long FRAME_MILLIS = 16;

    public final BillingService billing = new BillingService(RuntimeEnvironment.getApplication());
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private AndroidGraphics mGraphics;
    /** When a test sets it, the GL calls made through libGDX, as name[arguments]. */
    public volatile List<String> glCalls;
    private final Sensor mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private int mNextId = 1;
    private long mClock;

    /** A GL that hands out names, reports shaders compiled and programs linked, and draws nothing. */
    private final GL20 mGL = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class },
        new InvocationHandler() {
            @Override
            public Object invoke(final Object proxy, final Method method, final Object[] args) {
                final String name = method.getName();
                final List<String> calls = glCalls;
                if (calls != null) {
                    calls.add(name + Arrays.toString(args));
                }
                if (name.startsWith("glGen") && args != null && args.length == 2 && args[1] instanceof IntBuffer) {
                    final IntBuffer ids = (IntBuffer) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) {
                        ids.put(ids.position() + i, mNextId++);
                    }
                }
                else if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
                    final int pname = (Integer) args[1];
                    ((IntBuffer) args[2]).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
                }
                return answer(method, name);
            }
        });

    private Object answer(final Method method, final String name) {
        final Class<?> type = method.getReturnType();
        if (type == int.class) {
            return name.startsWith("glCreate") || name.startsWith("glGen") ? mNextId++ : 0;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == float.class) {
            return 0f;
        }
        return type == String.class ? "" : null;
    }

    private final GL10 mGL10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
        new InvocationHandler() {
            @Override
            public Object invoke(final Object proxy, final Method method, final Object[] args) {
                return answer(method, method.getName());
            }
        });

    /** Makes the billing service resolve and bind, then starts the activity. */
    public Device start() {
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        final ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(sensors()).addSensor(mAccelerometer);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), billing);
        return startWithoutStore();
    }

    /** Starts the activity as is; the surface comes with the first frame. */
    public Device startWithoutStore() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        mGraphics = (AndroidGraphics) activity.getGraphics();
        mGraphics.gl20 = mGL;
        mGraphics.gl = mGL;
        Gdx.gl = mGL;
        Gdx.gl20 = mGL;
        idle();
        mClock = System.nanoTime();
        if (!activity.isFinishing()) {
            mGraphics.onSurfaceChanged(mGL10, WIDTH, HEIGHT);
        }
        return this;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The accelerometer reads z (m/s²) along the screen's normal. */
    public void tilt(final float z) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mAccelerometer)
            .setValues(new float[] { 0f, 0f, z }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** A microphone that hears a square wave of the given amplitude around the given level. */
    public void microphone(final int level, final int amplitude) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(final short[] data, final int offset, final int size, final boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (level + (i % 2 == 0 ? amplitude : -amplitude));
                }
                return size;
            }
        });
    }

    /**
     * Waits a frame's time and draws it. libGDX's Android classes, instrumented by Robolectric, read
     * its clock, the app's own classes the real one: the first is moved on as far as the second.
     */
    private synchronized void drawFrame() {
        try {
            Thread.sleep(FRAME_MILLIS);
        }
        catch (final InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        final long now = System.nanoTime();
        ShadowSystemClock.advanceBy(Duration.ofNanos(now - mClock));
        mClock = now;
        mGraphics.onDrawFrame(mGL10);
    }

    public void frame() {
        drawFrame();
        idle();
    }

    public void frames(final int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Draws frames until the condition holds; false when it does not within the given seconds. */
    public boolean until(final BooleanSupplier condition, final double seconds) {
        final long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            frame();
        }
        return true;
    }

    /** The app's dependency graph, as MainActivity made it. */
    public ObjectGraph graph() {
        try {
            final Field field = MainActivity.class.getDeclaredField("mGraph");
            field.setAccessible(true);
            return (ObjectGraph) field.get(activity);
        }
        catch (final ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }

    public View view() {
        return mGraphics.view;
    }

    /** A finger down, moved through the given points, and up; y as the screen counts, from the top. */
    public void drag(final float... xy) {
        final long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(down, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(down, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    public void tap(final float x, final float y) {
        drag(x, y);
    }

    /** One touch event, then a frame to deliver it. */
    public void touch(final long downTime, final int action, final float x, final float y) {
        final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view().dispatchTouchEvent(event);
        event.recycle();
        frame();
    }

    /** A key pressed and released. */
    public void key(final int keyCode) {
        view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        frame();
        view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frame();
    }

    /** Runs a lifecycle step on this thread while another plays the GL thread, which it waits for. */
    public void lifecycle(final Runnable step) {
        final AtomicBoolean done = new AtomicBoolean();
        final Thread glThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!done.get()) {
                    drawFrame();
                }
            }
        });
        glThread.start();
        try {
            step.run();
        }
        finally {
            done.set(true);
            try {
                glThread.join();
            }
            catch (final InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
    }

    public void pause() {
        lifecycle(new Runnable() {
            @Override
            public void run() {
                controller.pause();
            }
        });
    }

    public void resume() {
        controller.resume();
        frame();
    }

    /** Ends the activity the way the system does, disposing the app. */
    public void destroy() {
        lifecycle(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
                controller.pause().stop().destroy();
            }
        });
    }
}
