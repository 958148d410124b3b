// Stand-in for the HMS SDK's tasks: a task that has already completed, failed when it holds an exception.
package com.huawei.hmf.tasks

class Task<T>(val exception: Exception? = null) {
    val isSuccessful get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<T>) = apply { listener.onComplete(this) }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
