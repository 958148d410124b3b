package co.brimevio.plus.messaging

import io.reactivex.subjects.PublishSubject

/** Core messaging: keeps the couriers and publishes what the courier's listener hands it. */
class Messaging {
    val couriers = mutableListOf<Courier>()
    val topicCouriers = mutableListOf<TopicCourier>()
    var listener: Any? = null

    val messages: PublishSubject<Map<String, String>> = PublishSubject.create()

    /** Parcel ids, each with its failure or null. */
    val parcelOutcomes: PublishSubject<Pair<String, Exception?>> = PublishSubject.create()

    val deletedMessages: PublishSubject<Unit> = PublishSubject.create()

    fun addCourier(courier: Courier) {
        couriers += courier
    }

    fun addTopicCourier(courier: TopicCourier) {
        topicCouriers += courier
    }
}
