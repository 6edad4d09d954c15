/*
 * Builds AndroidHighSpeedSessionFactory objects for Dagger from two providers, one for a
 * StreamGraphImpl and one for a Threads. create wraps the providers, and get takes one value from
 * each and passes them to newInstance, which calls the constructor.
 */
package androidx.camera.camera2.pipe.compat;

import androidx.camera.camera2.pipe.core.Threads;
import androidx.camera.camera2.pipe.graph.StreamGraphImpl;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidHighSpeedSessionFactory_Factory implements Factory<AndroidHighSpeedSessionFactory> {
  private final Provider<StreamGraphImpl> streamGraphProvider;

  private final Provider<Threads> threadsProvider;

  /**
   * Private, so a factory can only be made through create; the providers are stored and not
   * queried until get runs.
   */
  private AndroidHighSpeedSessionFactory_Factory(Provider<StreamGraphImpl> streamGraphProvider,
      Provider<Threads> threadsProvider) {
    this.streamGraphProvider = streamGraphProvider;
    this.threadsProvider = threadsProvider;
  }

  @Override
  public AndroidHighSpeedSessionFactory get() {
    // Each call builds a new session factory, and the stream graph provider is asked before the
    // threads provider because Java evaluates arguments left to right.
    return newInstance(streamGraphProvider.get(), threadsProvider.get());
  }

  public static AndroidHighSpeedSessionFactory_Factory create(
      Provider<StreamGraphImpl> streamGraphProvider, Provider<Threads> threadsProvider) {
    return new AndroidHighSpeedSessionFactory_Factory(streamGraphProvider, threadsProvider);
  }

  public static AndroidHighSpeedSessionFactory newInstance(StreamGraphImpl streamGraph,
      Threads threads) {
    return new AndroidHighSpeedSessionFactory(streamGraph, threads);
  }
}
