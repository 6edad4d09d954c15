// Stand-in for CameraX written for this project: a declaration the copied camera2 interop classes
// need, with no camera behind it.
package androidx.camera.core.impl

interface MutableConfig : Config {
    /** Returns the value stored under [option], or [valueIfMissing] when none is. */
    fun <T> retrieveOption(option: Config.Option<T>, valueIfMissing: T): T

    fun <T> insertOption(option: Config.Option<T>, value: T)

    /** Removes the value stored under [option] and returns it, null when none was. */
    fun <T> removeOption(option: Config.Option<T>): T?
}
