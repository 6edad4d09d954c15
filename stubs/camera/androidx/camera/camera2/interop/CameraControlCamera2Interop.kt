// Stand-in for CameraX written for this project: a declaration the copied camera2 interop classes
// need, with no camera behind it.
package androidx.camera.camera2.interop

abstract class CameraControlCamera2Interop
