package com.tormelin.ereader.core.architecture

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicInteger

/**
 * LiveData for one-off events: an observer gets only the values set after it started observing,
 * never a value set before. Readers see this type; MutableUnPeekLiveData is the one that sets.
 */
open class UnPeekLiveData<T> : LiveData<T>() {

    private val version = AtomicInteger(0)

    override fun setValue(value: T) {
        version.incrementAndGet()
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, wrap(observer))
    }

    override fun observeForever(observer: Observer<in T>) {
        super.observeForever(wrap(observer))
    }

    private fun wrap(observer: Observer<in T>): Observer<T> {
        val startVersion = version.get()
        return Observer { value -> if (version.get() > startVersion) observer.onChanged(value) }
    }
}
