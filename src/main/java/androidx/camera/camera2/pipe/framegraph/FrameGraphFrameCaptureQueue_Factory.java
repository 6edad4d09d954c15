/*
 * Assembles a FrameGraphFrameCaptureQueue from five dependencies: a FrameCaptureQueue, a
 * GraphProcessor, a GraphSessionLock, a CoroutineScope and a FrameGraphResourceTrimmer. create
 * stores one Dagger provider for each dependency. get draws a value from every provider and passes
 * them to newInstance, which invokes the constructor. Nothing is cached here, so whether these
 * parts are shared between queues depends only on what each provider returns.
 */
package androidx.camera.camera2.pipe.framegraph;

import androidx.camera.camera2.pipe.graph.GraphProcessor;
import androidx.camera.camera2.pipe.internal.FrameCaptureQueue;
import androidx.camera.camera2.pipe.internal.FrameGraphResourceTrimmer;
import androidx.camera.camera2.pipe.internal.GraphSessionLock;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class FrameGraphFrameCaptureQueue_Factory implements Factory<FrameGraphFrameCaptureQueue> {
  /**
   * The providers are held without being opened, and none is queried until get is called, so
   * making this factory creates no dependencies.
   */
  private final Provider<FrameCaptureQueue> frameCaptureQueueProvider;

  private final Provider<GraphProcessor> graphProcessorProvider;

  private final Provider<GraphSessionLock> sessionLockProvider;

  private final Provider<CoroutineScope> frameGraphCoroutineScopeProvider;

  private final Provider<FrameGraphResourceTrimmer> frameGraphResourceTrimmerProvider;

  private FrameGraphFrameCaptureQueue_Factory(Provider<FrameCaptureQueue> frameCaptureQueueProvider,
      Provider<GraphProcessor> graphProcessorProvider,
      Provider<GraphSessionLock> sessionLockProvider,
      Provider<CoroutineScope> frameGraphCoroutineScopeProvider,
      Provider<FrameGraphResourceTrimmer> frameGraphResourceTrimmerProvider) {
    this.frameCaptureQueueProvider = frameCaptureQueueProvider;
    this.graphProcessorProvider = graphProcessorProvider;
    this.sessionLockProvider = sessionLockProvider;
    this.frameGraphCoroutineScopeProvider = frameGraphCoroutineScopeProvider;
    this.frameGraphResourceTrimmerProvider = frameGraphResourceTrimmerProvider;
  }

  @Override
  public FrameGraphFrameCaptureQueue get() {
    // Each call constructs a new queue. Arguments are evaluated left to right, so the providers
    // are queried in the constructor's parameter order, from frameCaptureQueueProvider through
    // frameGraphResourceTrimmerProvider.
    return newInstance(frameCaptureQueueProvider.get(), graphProcessorProvider.get(), sessionLockProvider.get(), frameGraphCoroutineScopeProvider.get(), frameGraphResourceTrimmerProvider.get());
  }

  public static FrameGraphFrameCaptureQueue_Factory create(
      Provider<FrameCaptureQueue> frameCaptureQueueProvider,
      Provider<GraphProcessor> graphProcessorProvider,
      Provider<GraphSessionLock> sessionLockProvider,
      Provider<CoroutineScope> frameGraphCoroutineScopeProvider,
      Provider<FrameGraphResourceTrimmer> frameGraphResourceTrimmerProvider) {
    return new FrameGraphFrameCaptureQueue_Factory(frameCaptureQueueProvider, graphProcessorProvider, sessionLockProvider, frameGraphCoroutineScopeProvider, frameGraphResourceTrimmerProvider);
  }

  /**
   * Takes finished values instead of providers, so a caller that already holds all five
   * dependencies can build the queue directly; the argument order must match the constructor's.
   */
  public static FrameGraphFrameCaptureQueue newInstance(FrameCaptureQueue frameCaptureQueue,
      GraphProcessor graphProcessor, GraphSessionLock sessionLock,
      CoroutineScope frameGraphCoroutineScope,
      FrameGraphResourceTrimmer frameGraphResourceTrimmer) {
    return new FrameGraphFrameCaptureQueue(frameCaptureQueue, graphProcessor, sessionLock, frameGraphCoroutineScope, frameGraphResourceTrimmer);
  }
}
