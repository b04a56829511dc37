// Stand-in for Google Play services' tasks: a task that is complete from the start.
package com.google.android.gms.tasks

class Task<T>(val result: T?) {
    val isSuccessful = true

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        // Called synchronously, unlike Play services' main-thread callback.
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
