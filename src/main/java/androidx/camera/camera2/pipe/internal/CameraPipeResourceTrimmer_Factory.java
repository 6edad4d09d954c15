/*
 * Creates CameraPipeResourceTrimmer instances for Dagger from providers of a MemoryEstimator, a
 * Threads, a CameraPipeLifetime and a kotlinx Job. create stores the four providers. Each get
 * reads every provider once, and newInstance passes the results straight to the constructor.
 */
package androidx.camera.camera2.pipe.internal;

import androidx.camera.camera2.pipe.MemoryEstimator;
import androidx.camera.camera2.pipe.core.Threads;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.Job;

public final class CameraPipeResourceTrimmer_Factory implements Factory<CameraPipeResourceTrimmer> {
  private final Provider<MemoryEstimator> memoryEstimatorProvider;

  private final Provider<Threads> threadsProvider;

  private final Provider<CameraPipeLifetime> cameraPipeLifetimeProvider;

  private final Provider<Job> cameraPipeJobProvider;

  /**
   * Private, so create is the only way to make this factory; the providers are stored as given,
   * without any checks.
   */
  private CameraPipeResourceTrimmer_Factory(Provider<MemoryEstimator> memoryEstimatorProvider,
      Provider<Threads> threadsProvider, Provider<CameraPipeLifetime> cameraPipeLifetimeProvider,
      Provider<Job> cameraPipeJobProvider) {
    this.memoryEstimatorProvider = memoryEstimatorProvider;
    this.threadsProvider = threadsProvider;
    this.cameraPipeLifetimeProvider = cameraPipeLifetimeProvider;
    this.cameraPipeJobProvider = cameraPipeJobProvider;
  }

  @Override
  public CameraPipeResourceTrimmer get() {
    // Every call returns a new trimmer, and the providers are read left to right in the order the
    // constructor declares its parameters.
    return newInstance(memoryEstimatorProvider.get(), threadsProvider.get(), cameraPipeLifetimeProvider.get(), cameraPipeJobProvider.get());
  }

  public static CameraPipeResourceTrimmer_Factory create(
      Provider<MemoryEstimator> memoryEstimatorProvider, Provider<Threads> threadsProvider,
      Provider<CameraPipeLifetime> cameraPipeLifetimeProvider,
      Provider<Job> cameraPipeJobProvider) {
    return new CameraPipeResourceTrimmer_Factory(memoryEstimatorProvider, threadsProvider, cameraPipeLifetimeProvider, cameraPipeJobProvider);
  }

  /**
   * Skips the providers for callers that already hold all four values.
   */
  public static CameraPipeResourceTrimmer newInstance(MemoryEstimator memoryEstimator,
      Threads threads, CameraPipeLifetime cameraPipeLifetime, Job cameraPipeJob) {
    return new CameraPipeResourceTrimmer(memoryEstimator, threads, cameraPipeLifetime, cameraPipeJob);
  }
}
