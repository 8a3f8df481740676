// Stand-in for com.eightbitlab:rxbus (not served by any registry here): an event bus on RxJava 1,
// with only the members the app calls.
package com.eightbitlab.rxbus

import rx.Observable
import rx.Subscription
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject
import rx.subscriptions.CompositeSubscription

object Bus {
    private val bus = SerializedSubject<Any, Any>(PublishSubject.create())
    private val subscriptions = HashMap<Any, CompositeSubscription>()

    fun send(event: Any) = bus.onNext(event)

    inline fun <reified T : Any> observe(): Observable<T> = observe(T::class.java)

    fun <T : Any> observe(type: Class<T>): Observable<T> = bus.ofType(type)

    fun unregister(subscriber: Any) = synchronized(subscriptions) { subscriptions.remove(subscriber)?.unsubscribe() }

    internal fun register(subscriber: Any, subscription: Subscription) = synchronized(subscriptions) {
        subscriptions.getOrPut(subscriber) { CompositeSubscription() }.add(subscription)
    }
}

fun Subscription.registerInBus(subscriber: Any) = Bus.register(subscriber, this)
