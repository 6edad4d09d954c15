// Stand-in for CameraX written for this project: no camera behind it; see ProcessCameraProvider.
package androidx.camera.core

/** What [androidx.camera.lifecycle.ProcessCameraProvider.bindToLifecycle] binds. */
abstract class UseCase
