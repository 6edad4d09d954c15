/*
 * Creates FrameGraphResourceTrimmerImpl objects for Dagger from five providers: a StreamGraph, a
 * FrameCaptureQueue, a MemoryEstimator, a CameraPipeResourceTrimmer and a CameraMetadata. create
 * stores the providers, and get resolves each one and passes the results to newInstance, which
 * calls the constructor. The stream graph is requested as the StreamGraph interface, while
 * AndroidHighSpeedSessionFactory_Factory asks for StreamGraphImpl, so any binding for the
 * interface satisfies this factory.
 */
package androidx.camera.camera2.pipe.internal;

import androidx.camera.camera2.pipe.CameraMetadata;
import androidx.camera.camera2.pipe.MemoryEstimator;
import androidx.camera.camera2.pipe.StreamGraph;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FrameGraphResourceTrimmerImpl_Factory implements Factory<FrameGraphResourceTrimmerImpl> {
  private final Provider<StreamGraph> streamGraphProvider;

  private final Provider<FrameCaptureQueue> frameCaptureQueueProvider;

  private final Provider<MemoryEstimator> memoryEstimatorProvider;

  private final Provider<CameraPipeResourceTrimmer> cameraPipeResourceTrimmerProvider;

  private final Provider<CameraMetadata> cameraMetadataProvider;

  /**
   * Private; the providers are kept unresolved until get runs.
   */
  private FrameGraphResourceTrimmerImpl_Factory(Provider<StreamGraph> streamGraphProvider,
      Provider<FrameCaptureQueue> frameCaptureQueueProvider,
      Provider<MemoryEstimator> memoryEstimatorProvider,
      Provider<CameraPipeResourceTrimmer> cameraPipeResourceTrimmerProvider,
      Provider<CameraMetadata> cameraMetadataProvider) {
    this.streamGraphProvider = streamGraphProvider;
    this.frameCaptureQueueProvider = frameCaptureQueueProvider;
    this.memoryEstimatorProvider = memoryEstimatorProvider;
    this.cameraPipeResourceTrimmerProvider = cameraPipeResourceTrimmerProvider;
    this.cameraMetadataProvider = cameraMetadataProvider;
  }

  @Override
  public FrameGraphResourceTrimmerImpl get() {
    // Every call resolves all five providers, left to right in constructor parameter order, and
    // returns a new trimmer. Nothing is saved between calls, so any sharing comes from the
    // providers themselves.
    return newInstance(streamGraphProvider.get(), frameCaptureQueueProvider.get(), memoryEstimatorProvider.get(), cameraPipeResourceTrimmerProvider.get(), cameraMetadataProvider.get());
  }

  public static FrameGraphResourceTrimmerImpl_Factory create(
      Provider<StreamGraph> streamGraphProvider,
      Provider<FrameCaptureQueue> frameCaptureQueueProvider,
      Provider<MemoryEstimator> memoryEstimatorProvider,
      Provider<CameraPipeResourceTrimmer> cameraPipeResourceTrimmerProvider,
      Provider<CameraMetadata> cameraMetadataProvider) {
    return new FrameGraphResourceTrimmerImpl_Factory(streamGraphProvider, frameCaptureQueueProvider, memoryEstimatorProvider, cameraPipeResourceTrimmerProvider, cameraMetadataProvider);
  }

  /**
   * Lets a caller that already holds the five values build the trimmer without providers; the
   * argument order matches the constructor's.
   */
  public static FrameGraphResourceTrimmerImpl newInstance(StreamGraph streamGraph,
      FrameCaptureQueue frameCaptureQueue, MemoryEstimator memoryEstimator,
      CameraPipeResourceTrimmer cameraPipeResourceTrimmer, CameraMetadata cameraMetadata) {
    return new FrameGraphResourceTrimmerImpl(streamGraph, frameCaptureQueue, memoryEstimator, cameraPipeResourceTrimmer, cameraMetadata);
  }
}
