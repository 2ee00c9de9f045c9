/*
 * Supplies the calling thread's ThreadLocalRandom as the Random, so each thread uses its own
 * generator.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : kotlin.random.a_2(0) {
    override fun a(): Random {
        val random: ThreadLocalRandom = ThreadLocalRandom.current()
        return random
    }
}
