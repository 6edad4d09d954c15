// Stand-in for CameraX written for this project: a declaration the copied camera2 interop classes
// need, with no camera behind it.
package androidx.camera.core.impl

interface Config {
    /** Key of one option; [T] is the type of the value stored under it. */
    class Option<T>(val id: String)
}
