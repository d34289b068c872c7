/*
 * Tracks live activities on a stack of weak references, newest on top, behind one shared instance.
 * Callers push each activity with addActivity, and lookups prune entries whose activity was
 * collected before reading the top. The finishing methods remove entries and call finish for one
 * activity, an exact class, everything above a class or depth, or all of them before the process
 * exits.
 */
package com.garmerel.boutir.manager

import android.app.Activity
import java.lang.ref.WeakReference
import java.util.Stack
import kotlin.system.exitProcess

class FinishActivityManager {

    /**
     * Weak references keep destroyed activities collectable; a cleared entry reads as null until a
     * pruning pass drops it.
     */
    private var mActivityStack: Stack<WeakReference<Activity>> = Stack()

    /**
     * Holder is initialised on first access and shared caches it, so every caller uses one stack.
     */
    private object Holder { val INSTANCE = FinishActivityManager() }

    companion object {
        val shared by lazy { Holder.INSTANCE }
    }

    fun addActivity(activity: Activity) {
        mActivityStack.add(WeakReference(activity))
        checkWeakReference()
    }

    /**
     * Drops entries whose activity was collected, keeping the rest in order.
     */
    fun checkWeakReference() {
        if (!mActivityStack.isEmpty()) {
            val iterator: MutableIterator<WeakReference<Activity>> = mActivityStack.iterator()
            while (iterator.hasNext()) {
                val activity: Activity? = iterator.next().get()
                if (activity == null) {
                    iterator.remove()
                    continue
                }
            }
        }
    }

    fun currentActivity(): Activity? {
        checkWeakReference()
        var activity: Activity? = null
        if (!mActivityStack.isEmpty()) {
            activity = mActivityStack.lastElement().get()
        }
        return activity
    }

    // Returns the activity `offset` entries back from the top; optionally finishes everything above it.
    fun findBackWordActivity(offset: Int, isFinishAllNext: Boolean = false): Activity? {
        checkWeakReference()
        var activity: Activity? = null
        if (!mActivityStack.isEmpty()) {
            // Example: five entries and offset 2 give startIndex 3, so finishing removes indexes 3
            // and 4 and returns index 2; offset 0 finishes nothing.
            val startIndex: Int = mActivityStack.size - offset
            // An offset above the stack size returns null without finishing anything.
            if (startIndex < 0) return null
            if (isFinishAllNext) {
                // Removing through the subList iterator deletes from the stack itself.
                val anotherList = mActivityStack.subList(startIndex, mActivityStack.size)
                val iterator: MutableIterator<WeakReference<Activity>> = anotherList.iterator()
                while (iterator.hasNext()) {
                    activity = iterator.next().get()
                    iterator.remove()
                    activity?.finish()
                }
            }
            activity = if (mActivityStack.isEmpty()) null else mActivityStack.lastElement().get()
        }
        return activity
    }

    fun finishActivity() {
        currentActivity()?.let {
            finishActivity(it)
        }
    }

    /**
     * Removes every equal entry, dropping collected ones on the way, then finishes the activity;
     * with an empty stack nothing is finished.
     */
    fun finishActivity(activity: Activity) {
        if (!mActivityStack.isEmpty()) {
            val iterator: MutableIterator<WeakReference<Activity>> = mActivityStack.iterator()
            while (iterator.hasNext()) {
                val item: Activity? = iterator.next().get()
                if (item == null) {
                    iterator.remove()
                    continue
                }
                if (item == activity) {
                    iterator.remove()
                }
            }
            activity.finish()
        }
    }

    /**
     * Same walk, but only unregisters the activity without finishing it.
     */
    fun removeActivity(activity: Activity) {
        if (!mActivityStack.isEmpty()) {
            val iterator: MutableIterator<WeakReference<Activity>> = mActivityStack.iterator()
            while (iterator.hasNext()) {
                val item: Activity? = iterator.next().get()
                if (item == null) {
                    iterator.remove()
                    continue
                }
                if (item == activity) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Compares exact runtime classes, so subclasses are not matched; every live instance is
     * removed and finished.
     */
    fun finishActivity(cls: Class<*>) {
        if (!mActivityStack.isEmpty()) {
            val iterator: MutableIterator<WeakReference<Activity>> = mActivityStack.iterator()
            while (iterator.hasNext()) {
                val activity: Activity? = iterator.next().get()
                if (activity == null) {
                    iterator.remove()
                    continue
                }
                if (activity.javaClass == cls) {
                    iterator.remove()
                    activity.finish()
                }
            }
        }
    }

    fun finishAllActivity() {
        if (!mActivityStack.isEmpty()) {
            val iterator: MutableIterator<WeakReference<Activity>> = mActivityStack.iterator()
            while (iterator.hasNext()) {
                iterator.next().get()?.finish()
            }
            mActivityStack.clear()
        }
    }

    /**
     * Finishes and removes everything added after the topmost instance of targetCls, keeping the
     * target itself; without a match nothing changes.
     */
    fun finishTargetAfterActivity(targetCls: Class<*>) {
        if (mActivityStack.isEmpty()) return
        var lastIndex = -1
        val it = mActivityStack.listIterator(mActivityStack.size)
        while (it.hasPrevious()) {
            val activity: Activity? = it.previous().get()
            if (activity?.javaClass == targetCls) {
                // After previous(), nextIndex() is the index of the element just returned.
                // Example: stack A, B, C, D with target B gives 1, so C and D are finished.
                lastIndex = it.nextIndex()
                break
            }
        }
        if (lastIndex > -1) {
            val startIndex: Int = lastIndex + 1
            val anotherList = mActivityStack.subList(startIndex, mActivityStack.size)
            val anotherIterator: MutableIterator<WeakReference<Activity>> = anotherList.iterator()
            while (anotherIterator.hasNext()) {
                val activity: Activity? = anotherIterator.next().get()
                if (activity == null) {
                    anotherIterator.remove()
                    continue
                }
                anotherIterator.remove()
                activity.finish()
            }
        }
    }

    fun onExitApp() {
        finishAllActivity()
        exitProcess(0)
    }
}
