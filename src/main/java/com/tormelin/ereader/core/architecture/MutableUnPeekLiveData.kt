package com.tormelin.ereader.core.architecture

/**
 * The UnPeekLiveData its owner sets: an observer gets only the values set after it started
 * observing, never a value set before.
 */
class MutableUnPeekLiveData<T> : UnPeekLiveData<T>() {

    public override fun setValue(value: T) {
        super.setValue(value)
    }

    public override fun postValue(value: T) {
        super.postValue(value)
    }
}
