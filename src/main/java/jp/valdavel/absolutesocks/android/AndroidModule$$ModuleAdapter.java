/*
 * Registers Dagger bindings for the platform services that AndroidModule creates. The constructor
 * tells the graph which keys the module can inject. getBindings then maps each type's key string
 * to a nested binding class. Each binding's get() calls the matching provide method on the module
 * instance held by the base class. Whether a result is shared is decided by the singleton flag
 * each binding passes to its super constructor, not by the bindings themselves.
 */
package jp.valdavel.absolutesocks.android;

import dagger.internal.Binding;
import dagger.internal.ModuleAdapter;

import java.util.Map;

import javax.inject.Provider;

/**
 * A manager for {@code AndroidModule} module Dagger modules.
 */
public final class AndroidModule$$ModuleAdapter extends ModuleAdapter<AndroidModule> {
  /**
   * Keys the module declares it can supply; entries prefixed with members/ are members-injection
   * keys for those classes rather than provision keys, and each plain key here also has to appear
   * in getBindings.
   */
  private static final String[] INJECTS = { "jp.valdavel.absolutesocks.platform.PictureSharer", "com.badlogic.gdx.audio.AudioRecorder", "members/jp.valdavel.absolutesocks.renderer.AbstractMovieRenderer", "jp.valdavel.absolutesocks.platform.ScreenshotTaker", "members/jp.valdavel.absolutesocks.platform.AbstractLicensingManager", "members/jp.valdavel.absolutesocks.platform.AbstractPackManager", "jp.valdavel.absolutesocks.platform.StorageHandler", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public AndroidModule$$ModuleAdapter() {
    // No overrides and no included modules; complete means the module's dependencies resolve on
    // their own, and library means bindings that nothing injects are not reported as unused.
    super(INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

  @Override
  public void getBindings(Map<String, Binding<?>> bindings) {
    bindings.put("jp.valdavel.absolutesocks.platform.AbstractPackManager", new ProvideAbstractPackManagerProvidesAdapter(module));
    bindings.put("jp.valdavel.absolutesocks.platform.StorageHandler", new ProvideStorageHandlerProvidesAdapter(module));
    bindings.put("com.badlogic.gdx.audio.AudioRecorder", new ProvideRecorderProvidesAdapter(module));
    bindings.put("jp.valdavel.absolutesocks.platform.PictureSharer", new ProvidePictureSharerProvidesAdapter(module));
    bindings.put("jp.valdavel.absolutesocks.platform.ScreenshotTaker", new ProvideScreenshotTakerProvidesAdapter(module));
    bindings.put("jp.valdavel.absolutesocks.renderer.AbstractMovieRenderer", new ProvideRendererProvidesAdapter(module));
    bindings.put("jp.valdavel.absolutesocks.platform.AbstractLicensingManager", new ProvideAbstracLicensingManagerProvidesAdapter(module));
  }

  /**
   * Provides the {@link jp.valdavel.absolutesocks.platform.AbstractLicensingManager}
   * binding in the module, supporting injections of {@code Provider<AbstractLicensingManager>}
   */
  public static final class ProvideAbstracLicensingManagerProvidesAdapter extends Binding<jp.valdavel.absolutesocks.platform.AbstractLicensingManager> implements Provider<jp.valdavel.absolutesocks.platform.AbstractLicensingManager> {
    private final AndroidModule module;

    public ProvideAbstracLicensingManagerProvidesAdapter(AndroidModule module) {
      // Arguments are the provision key, no members key, singleton true so the graph keeps one
      // instance, and the provide method named as the requirer for error messages.
      super("jp.valdavel.absolutesocks.platform.AbstractLicensingManager", null, true, "jp.valdavel.absolutesocks.android.AndroidModule.provideAbstracLicensingManager()");
      this.module = module;
      // Marks this binding as part of a library module, matching the true library flag given in
      // the adapter constructor.
      setLibrary(true);
    }

    @Override
    public jp.valdavel.absolutesocks.platform.AbstractLicensingManager get() {
      jp.valdavel.absolutesocks.platform.AbstractLicensingManager result = module.provideAbstracLicensingManager();
      return result;
    }
  }

  /**
   * Provides the {@link jp.valdavel.absolutesocks.platform.AbstractPackManager}
   * binding in the module, supporting injections of {@code Provider<AbstractPackManager>}
   */
  public static final class ProvideAbstractPackManagerProvidesAdapter extends Binding<jp.valdavel.absolutesocks.platform.AbstractPackManager> implements Provider<jp.valdavel.absolutesocks.platform.AbstractPackManager> {
    private final AndroidModule module;

    public ProvideAbstractPackManagerProvidesAdapter(AndroidModule module) {
      super("jp.valdavel.absolutesocks.platform.AbstractPackManager", null, true, "jp.valdavel.absolutesocks.android.AndroidModule.provideAbstractPackManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public jp.valdavel.absolutesocks.platform.AbstractPackManager get() {
      jp.valdavel.absolutesocks.platform.AbstractPackManager result = module.provideAbstractPackManager();
      return result;
    }
  }

  /**
   * Provides the {@link jp.valdavel.absolutesocks.platform.StorageHandler}
   * binding in the module, supporting injections of {@code Provider<StorageHandler>}
   */
  public static final class ProvideStorageHandlerProvidesAdapter extends Binding<jp.valdavel.absolutesocks.platform.StorageHandler> implements Provider<jp.valdavel.absolutesocks.platform.StorageHandler> {
    private final AndroidModule module;

    public ProvideStorageHandlerProvidesAdapter(AndroidModule module) {
      super("jp.valdavel.absolutesocks.platform.StorageHandler", null, true, "jp.valdavel.absolutesocks.android.AndroidModule.provideStorageHandler()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public jp.valdavel.absolutesocks.platform.StorageHandler get() {
      jp.valdavel.absolutesocks.platform.StorageHandler result = module.provideStorageHandler();
      return result;
    }
  }

  /**
   * Provides the {@link com.badlogic.gdx.audio.AudioRecorder}
   * binding in the module, supporting injections of {@code Provider<AudioRecorder>}
   */
  public static final class ProvideRecorderProvidesAdapter extends Binding<com.badlogic.gdx.audio.AudioRecorder> implements Provider<com.badlogic.gdx.audio.AudioRecorder> {
    private final AndroidModule module;

    public ProvideRecorderProvidesAdapter(AndroidModule module) {
      // Singleton is false here, unlike the other bindings, so every lookup calls provideRecorder,
      // which disposes the recorder it returned last time before building a new one; anyone still
      // holding an earlier recorder is left with a disposed object.
      super("com.badlogic.gdx.audio.AudioRecorder", null, false, "jp.valdavel.absolutesocks.android.AndroidModule.provideRecorder()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public com.badlogic.gdx.audio.AudioRecorder get() {
      com.badlogic.gdx.audio.AudioRecorder result = module.provideRecorder();
      return result;
    }
  }

  /**
   * Provides the {@link jp.valdavel.absolutesocks.platform.PictureSharer}
   * binding in the module, supporting injections of {@code Provider<PictureSharer>}
   */
  public static final class ProvidePictureSharerProvidesAdapter extends Binding<jp.valdavel.absolutesocks.platform.PictureSharer> implements Provider<jp.valdavel.absolutesocks.platform.PictureSharer> {
    private final AndroidModule module;

    public ProvidePictureSharerProvidesAdapter(AndroidModule module) {
      // Each lookup through the graph shares one AndroidPictureSharer built around the module's
      // context.
      super("jp.valdavel.absolutesocks.platform.PictureSharer", null, true, "jp.valdavel.absolutesocks.android.AndroidModule.providePictureSharer()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public jp.valdavel.absolutesocks.platform.PictureSharer get() {
      jp.valdavel.absolutesocks.platform.PictureSharer result = module.providePictureSharer();
      return result;
    }
  }

  /**
   * Provides the {@link jp.valdavel.absolutesocks.platform.ScreenshotTaker}
   * binding in the module, supporting injections of {@code Provider<ScreenshotTaker>}
   */
  public static final class ProvideScreenshotTakerProvidesAdapter extends Binding<jp.valdavel.absolutesocks.platform.ScreenshotTaker> implements Provider<jp.valdavel.absolutesocks.platform.ScreenshotTaker> {
    private final AndroidModule module;

    public ProvideScreenshotTakerProvidesAdapter(AndroidModule module) {
      super("jp.valdavel.absolutesocks.platform.ScreenshotTaker", null, true, "jp.valdavel.absolutesocks.android.AndroidModule.provideScreenshotTaker()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public jp.valdavel.absolutesocks.platform.ScreenshotTaker get() {
      jp.valdavel.absolutesocks.platform.ScreenshotTaker result = module.provideScreenshotTaker();
      return result;
    }
  }

  /**
   * Provides the {@link jp.valdavel.absolutesocks.renderer.AbstractMovieRenderer}
   * binding in the module, supporting injections of {@code Provider<AbstractMovieRenderer>}
   */
  public static final class ProvideRendererProvidesAdapter extends Binding<jp.valdavel.absolutesocks.renderer.AbstractMovieRenderer> implements Provider<jp.valdavel.absolutesocks.renderer.AbstractMovieRenderer> {
    private final AndroidModule module;

    public ProvideRendererProvidesAdapter(AndroidModule module) {
      super("jp.valdavel.absolutesocks.renderer.AbstractMovieRenderer", null, true, "jp.valdavel.absolutesocks.android.AndroidModule.provideRenderer()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public jp.valdavel.absolutesocks.renderer.AbstractMovieRenderer get() {
      jp.valdavel.absolutesocks.renderer.AbstractMovieRenderer result = module.provideRenderer();
      return result;
    }
  }
}
