/*
 * Supplies the FrameGraphResourceTrimmer that FrameGraphConfigModule provides, wrapping the module
 * in a Dagger Factory so that get delegates to the module's provideResourceTrimmer method.
 */
package androidx.camera.camera2.pipe.config;

import androidx.camera.camera2.pipe.internal.FrameGraphResourceTrimmer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FrameGraphConfigModule_ProvideResourceTrimmerFactory implements Factory<FrameGraphResourceTrimmer> {
  private final FrameGraphConfigModule module;

  private FrameGraphConfigModule_ProvideResourceTrimmerFactory(FrameGraphConfigModule module) {
    this.module = module;
  }

  @Override
  public FrameGraphResourceTrimmer get() {
    return provideResourceTrimmer(module);
  }

  public static FrameGraphConfigModule_ProvideResourceTrimmerFactory create(
      FrameGraphConfigModule module) {
    return new FrameGraphConfigModule_ProvideResourceTrimmerFactory(module);
  }

  /**
   * Static, so a caller holding a module instance can get the trimmer without a factory; if the
   * module returns null, a NullPointerException is thrown here instead of passing null on.
   */
  public static FrameGraphResourceTrimmer provideResourceTrimmer(FrameGraphConfigModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideResourceTrimmer());
  }
}
