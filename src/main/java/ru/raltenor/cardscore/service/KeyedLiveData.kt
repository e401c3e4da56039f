package ru.raltenor.cardscore.service

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.support.annotation.CallSuper
import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue

/**
 * LiveData whose observers each register with a key. Every observer is added to LiveData itself,
 * and KeyedObserver forwards only non-null values whose key matches its own.
 */
abstract class KeyedLiveData<K, T> : LiveData<T>() {

    abstract fun keySelector(): (T) -> K

    /**
     * Holds values dispatched while an earlier post is still undelivered. postValue keeps only the
     * latest pending value, so without this queue intermediate values would be lost.
     */
    private val pendingValues: Queue<T> = LinkedBlockingQueue<T>()

    // false while a posted value has not been delivered yet; later values are queued meanwhile
    private var directDispatch = true

    private val observersByKey = HashMap<K, ArrayList<KeyedObserver>>()

    open fun keyMatches(t: T, key: K) = keySelector()(t) == key

    // a value that is not sticky is reset to null once it has been delivered
    @Suppress("MemberVisibilityCanBePrivate")
    open fun isSticky(t: T): Boolean = false

    fun observe(owner: LifecycleOwner, observer: Observer<T>, key: K) {
        val keyedObserver = KeyedObserver(owner, key, observer)
        addKeyedObserver(owner, key, keyedObserver)
    }

    fun removeObserversForKey(owner: LifecycleOwner, key: K?) {
        removeKeyedObservers(owner, key)
    }

    @Synchronized
    @CallSuper
    override fun setValue(value: T?) {
        super.setValue(value)
        directDispatch = true
        // Runs once a value is delivered. It re-posts one queued value, so the queue drains one
        // value per delivery, in order.
        if (pendingValues.isNotEmpty()) dispatch(pendingValues.poll())
    }

    @Synchronized
    @CallSuper
    override fun postValue(value: T?) {
        // Cleared before posting, so a dispatch that arrives before delivery is queued instead of
        // overwriting this value.
        directDispatch = false
        super.postValue(value)
    }

    /**
     * Entry point for producers. It queues the value while a post is in flight and posts it
     * otherwise. Producers on several threads share the flag and the queue, so it holds the lock
     * that setValue and postValue hold.
     */
    @Synchronized
    fun dispatch(value: T) {
        if (!directDispatch)
            pendingValues.offer(value)
        else
            postValue(value)
    }

    private fun addKeyedObserver(owner: LifecycleOwner, key: K, observer: KeyedObserver) {
        if (!observersByKey.containsKey(key))
            observersByKey[key] = arrayListOf(observer)
        else
            observersByKey[key]!!.add(observer)
        super.observe(owner, observer)
    }

    private fun removeKeyedObservers(owner: LifecycleOwner, key: K?) {
        // A null key removes all of the owner's observers, whatever their key.
        if (key == null)
            super.removeObservers(owner)
        else {
            val keyedObservers = observersByKey[key]
            val iterator = keyedObservers?.iterator()
            while (iterator != null && iterator.hasNext()) {
                val observer = iterator.next()
                // Only observers of this owner are removed; other owners keep their observers for
                // the same key.
                if (observer.owner == owner) {
                    iterator.remove()
                    super.removeObserver(observer)
                }
            }
        }
    }

    @CallSuper
    override fun removeObservers(owner: LifecycleOwner) {
        removeKeyedObservers(owner, null)
    }

    @CallSuper
    override fun removeObserver(observer: Observer<T>) {
        super.removeObserver(observer)
        for ((_, value) in observersByKey) {
            val iterator = value.iterator()
            while (iterator.hasNext()) {
                val keyedObserver = iterator.next()
                // Callers may pass either the wrapper or their own observer; the wrapper is what
                // LiveData holds.
                if (keyedObserver == observer || keyedObserver.delegate == observer) {
                    iterator.remove()
                    super.removeObserver(keyedObserver)
                }
            }
        }
    }

    inner class KeyedObserver(val owner: LifecycleOwner, private val key: K, val delegate: Observer<T>) : Observer<T> {
        override fun onChanged(value: T?) {
            if (value != null && keyMatches(value, key)) {
                delegate.onChanged(value)
                // The consumed value is cleared so that an observer that becomes active later is
                // not handed it again; posted, so that the other observers of this round get it too.
                if (!isSticky(value)) this@KeyedLiveData.postValue(null)
            }
        }
    }
}
