/*
 * Runs one Choreographer frame for the target picked by type: 0 a HomeHeaderWaveView, 1
 * BubbleCloudLayout physics, 2 a SoundWaveView, 3 the spring records of an AnimationHandler, 4 a
 * FloatingBarWaveView, and any other value a RecordWaveBarsView. The view branches share one
 * shape: clear the pending flag, return if inactive, skip updates on the first frame while storing
 * its timestamp, then advance state by elapsed seconds. They then redraw or publish and post
 * another frame only while visible. Type 3 steps every due record using uptime milliseconds and
 * retires settled records, reposting itself while any records remain.
 */
package app.animation

import android.view.Choreographer

import com.velriria.funaudio.cosyvoice.selretra.ui.widgets.RecordWaveBarsView
import com.velriria.funaudio.cosyvoice.ui.widgets.BubbleCloudLayout
import com.velriria.funaudio.cosyvoice.ui.widgets.SoundWaveView
import com.velriria.funaudio.cosyvoice.views.HomeHeaderWaveView

import app.listener.HeightChangeListener
import app.binding.IncludedLayoutBinding
import app.spring.AnimationHandler
import app.transition.TransitionConstants
import app.transition.TransitionRecord

import app.selretra.view.FloatingBarWaveView

class WaveFrameCallback(
    @JvmField val type: Int,
    @JvmField val target: Any,
) : Choreographer.FrameCallback {

    override fun doFrame(frameTimeNanos: Long) {
        when (type) {
            0 -> {
                val view = target as HomeHeaderWaveView
                // Cleared on every path, because this posted frame has now been delivered.
                view.frameScheduled = false
                if (!view.attached) {
                    return
                }

                // A zero lastFrameNanos means there was no previous frame, so this one only stores
                // its time and reschedules.
                if (view.lastFrameNanos == 0L) {
                    view.lastFrameNanos = frameTimeNanos
                    if (view.visible) {
                        view.scheduleFrame()
                    }
                    return
                }

                val deltaTime = (frameTimeNanos - view.lastFrameNanos).toDouble() / 1_000_000_000.0
                view.lastFrameNanos = frameTimeNanos
                // progress is seconds into the current cycle and wraps below.
                view.progress += deltaTime
                // The bar count is how many bars of barWidth fit at barSpacing intervals,
                // truncated and never below 17. Example: width 300, barWidth 4 and barSpacing 12
                // give 296/12 → 24, plus 1, so 25 bars.
                val currentBarsCount = Math.max(((view.width - view.barWidth) / view.barSpacing).toInt() + 1, 17)
                // Cycle length in seconds grows with the bar count once it passes 22. Example: 17
                // bars give max(11, 6) = 11, so (11 − 5)/8 + 1.095 = 1.845 s; 40 bars give (29 −
                // 5)/8 + 1.095 = 4.095 s.
                val targetDuration = (Math.max(11.0f, currentBarsCount - 11f) - 5.0f) / 8.0 + 0.595 + 0.5
                if (view.progress >= targetDuration) {
                    // The remainder keeps the overshoot, so a late frame lands at the matching
                    // point of the next cycle rather than at 0. A width change alters the cycle
                    // length immediately.
                    view.progress %= targetDuration
                }

                view.progressStep += deltaTime
                // Redraws are throttled to one per 1/30 s of accumulated time. Resetting to 0
                // instead of subtracting drops the overshoot, so the actual redraw rate can fall a
                // little below 30 per second.
                if (view.progressStep >= 0.03333333333333333) {
                    view.progressStep = 0.0
                    view.invalidate()
                }

                // Frames keep running while visible even when no redraw happened, so progress
                // keeps advancing.
                if (view.visible) {
                    view.scheduleFrame()
                }
            }
            1 -> {
                val view = target as BubbleCloudLayout
                // Cleared before the running check, so a stopped layout is left with no frame
                // marked as pending.
                view.frameScheduled = false
                if (!view.running) {
                    return
                }

                // The first frame after a reset only records its time, since there is no interval
                // yet.
                if (view.lastFrameNanos == 0L) {
                    view.lastFrameNanos = frameTimeNanos
                    if (view.visible) {
                        view.scheduleFrame()
                    }
                    return
                }

                // Compute dt
                var rawDt = ((frameTimeNanos - view.lastFrameNanos).toDouble() / 1_000_000_000.0).toFloat()
                view.lastFrameNanos = frameTimeNanos
                // accumulator holds seconds not yet simulated; the loop below spends it in 1/60 s
                // slices.
                view.accumulator += rawDt
                
                val fixedDt = 1.0f / 60.0f
                var steps = 0
                
                // The cap of three slices keeps one long frame from running a burst of physics.
                // Example: a 60 ms gap runs three slices (50 ms), and the reset below drops the
                // last 10 ms.
                while (view.accumulator >= fixedDt && steps < 3) {
                    // With physics disabled or no bubbles, slices are still consumed and the
                    // positions are published unchanged.
                    if (view.physicsEnabled && view.bubbles.isNotEmpty()) {
                        val count = view.bubbles.size
                        // maxSpeed(120.0f) is read once per slice and caps each bubble's speed in
                        // units per second.
                        val maxSpeed = view.maxSpeed(120.0f)

                        // Step 1: keep bubbles inside the bounds, clamp their speed and move them
                        for (i in 0 until count) {
                            // The dragged bubble is excluded from the wall checks, speed clamping
                            // and movement.
                            if (i == view.draggedIndex) {
                                continue // Don't process physics for the actively dragged bubble
                            }
                            val bubble = view.bubbles[i]
                            
                            // Simple boundary bounce
                            if (bubble.x - bubble.radius < view.bounds.left) {
                                // Clamping the position and taking the absolute velocity makes
                                // every wall contact send the bubble inward, even if it was
                                // already moving inward.
                                bubble.x = view.bounds.left + bubble.radius
                                bubble.vx = kotlin.math.abs(bubble.vx)
                            } else if (bubble.x + bubble.radius > view.bounds.right) {
                                bubble.x = view.bounds.right - bubble.radius
                                bubble.vx = -kotlin.math.abs(bubble.vx)
                            }
                            
                            if (bubble.y - bubble.radius < view.bounds.top) {
                                bubble.y = view.bounds.top + bubble.radius
                                bubble.vy = kotlin.math.abs(bubble.vy)
                            } else if (bubble.y + bubble.radius > view.bounds.bottom) {
                                bubble.y = view.bounds.bottom - bubble.radius
                                bubble.vy = -kotlin.math.abs(bubble.vy)
                            }
                            
                            // Clamp speed
                            val speed = kotlin.math.sqrt((bubble.vx * bubble.vx + bubble.vy * bubble.vy).toDouble()).toFloat()
                            // Example: a velocity of 90, 120 has speed 150; with maxSpeed 100 it
                            // scales by 2/3 to 60, 80.
                            if (speed > maxSpeed) {
                                val scale = maxSpeed / speed
                                bubble.vx *= scale
                                bubble.vy *= scale
                            }
                            
                            // Apply velocity
                            bubble.x += bubble.vx * fixedDt
                            // Walls and the speed cap act on the position before this move; the
                            // bubble then advances by one fixed slice.
                            bubble.y += bubble.vy * fixedDt
                        }

                        // Step 2: resolve pairwise collisions
                        for (i in 0 until count) {
                            // Pairs are resolved in index order, and each push is visible to later
                            // pairs in the same slice, so a dense cluster may take several slices
                            // to separate.
                            for (j in i + 1 until count) {
                                val b1 = view.bubbles[i]
                                val b2 = view.bubbles[j]
                                
                                val dx = b2.x - b1.x
                                val dy = b2.y - b1.y
                                val distanceSquared = dx * dx + dy * dy
                                val minDistance = b1.radius + b2.radius
                                
                                // Only overlapping pairs are handled; near-coincident centres are
                                // skipped because the normal would come from dividing by almost
                                // zero.
                                if (distanceSquared < minDistance * minDistance && distanceSquared > 0.001f) {
                                    val distance = kotlin.math.sqrt(distanceSquared.toDouble()).toFloat()
                                    val normalX = dx / distance
                                    val normalY = dy / distance
                                    val overlap = minDistance - distance
                                    
                                    val draggedI = i == view.draggedIndex
                                    val draggedJ = j == view.draggedIndex
                                    
                                    if (draggedI && draggedJ) {
                                        continue // Two dragged bubbles shouldn't collide with each other
                                    }

                                    // When one side is the dragged bubble, only the other side
                                    // moves, by the full overlap along the normal.
                                    if (draggedI) {
                                        // Move b2 fully out of the overlap
                                        b2.x += overlap * normalX
                                        b2.y += overlap * normalY
                                    } else if (draggedJ) {
                                        b1.x -= overlap * normalX
                                        b1.y -= overlap * normalY
                                    } else {
                                        // Split the overlap in proportion to the other bubble's radius
                                        val massRatioB2 = b2.radius / minDistance
                                        // Each side moves by the other's share of the summed
                                        // radii, so the larger bubble moves less. Example: radii
                                        // 20 and 20 with overlap 6 move each by 3.
                                        val massRatioB1 = b1.radius / minDistance
                                        
                                        b1.x -= overlap * normalX * massRatioB2
                                        b1.y -= overlap * normalY * massRatioB2
                                        b2.x += overlap * normalX * massRatioB1
                                        b2.y += overlap * normalY * massRatioB1
                                    }
                                    
                                    // Exchange velocity along the collision normal
                                    val relativeVx = b1.vx - b2.vx
                                    val relativeVy = b1.vy - b2.vy
                                    // A positive dot means the pair is closing along the normal; a
                                    // zero or negative dot skips the velocity change.
                                    val dot = relativeVx * normalX + relativeVy * normalY
                                    
                                    // Already moving apart
                                    if (dot <= 0.0f) {
                                        continue
                                    }
                                    
                                    // Each bubble's velocity changes by 2·dot·r_other/(r1+r2), an
                                    // elastic bounce with radius as mass. Example: radii 10 and 30
                                    // with dot 40 give impulse 2, so b1 loses 60 and b2 gains 20
                                    // along the normal.
                                    val impulse = 2.0f * dot / minDistance
                                    // A dragged bubble keeps its velocity, so only the other
                                    // bubble takes its share of the bounce.
                                    if (!draggedI) {
                                        b1.vx -= impulse * b2.radius * normalX
                                        b1.vy -= impulse * b2.radius * normalY
                                    }
                                    
                                    if (!draggedJ) {
                                        b2.vx += impulse * b1.radius * normalX
                                        b2.vy += impulse * b1.radius * normalY
                                    }
                                }
                            }
                        }
                    }
                    view.accumulator -= fixedDt
                    steps++
                }
                
                // After three steps, drop the remaining accumulated time
                if (steps == 3) {
                    // Hitting the cap discards the remainder, so after a stall the simulation
                    // resumes from the present rather than catching up.
                    view.accumulator = 0.0f
                }
                
                // publishPositions runs on every frame, including frames with no slice.
                view.publishPositions()
                
                // There is no repost while invisible, and the loop stays stopped until
                // scheduleFrame is called again.
                if (view.visible) {
                    view.scheduleFrame()
                }
            }
            2 -> {
                val view = target as SoundWaveView
                view.frameScheduled = false
                if (!view.waveActive) {
                    return
                }
                // startTimeNanos holds the previous frame's time; when it is zero, this frame only
                // stores the time, redraws and reschedules.
                if (view.startTimeNanos != 0L) {
                    val deltaTimeSec = (frameTimeNanos - view.startTimeNanos).toDouble() / 1_000_000_000.0
                    view.phase += deltaTimeSec
                    // The constant is startFade while level is above amplitude and endFade
                    // otherwise, so rises and falls can move at different speeds.
                    val fadeTime = if (view.level > view.amplitude) view.startFade else view.endFade
                    // alpha = 1 − exp(−dt/fadeTime) depends on elapsed time, not frame count.
                    // Example: dt 1/60 s with fadeTime 0.1 gives alpha ≈ 0.154. A fadeTime of 0
                    // with a positive dt gives alpha 1. The result of StringFormatter.lerp becomes
                    // the new amplitude.
                    val smoothingAlpha = 1.0f - kotlin.math.exp((-deltaTimeSec.toFloat() / fadeTime).toDouble()).toFloat()
                    view.amplitude = app.brabetix.StringFormatter.lerp(view.level, view.amplitude, smoothingAlpha, view.amplitude)
                }
                view.startTimeNanos = frameTimeNanos
                // The view redraws on every active frame.
                view.invalidate()
                if (view.visible) {
                    view.scheduleFrame()
                }
            }
            3 -> {
                val binding = target as IncludedLayoutBinding
                // The binding's listener and its handler must be these types, or the casts throw
                // ClassCastException.
                val callback = binding.listener as HeightChangeListener
                // Timing here uses uptime milliseconds; frameTimeNanos is not read in this branch.
                val currentTimeMillis = android.os.SystemClock.uptimeMillis()
                val handler = callback.handler as AnimationHandler
                val currentFrameTime = android.os.SystemClock.uptimeMillis()
                val callbacks = handler.callbacks
                var i = 0
                // Records are visited by index and retired only by nulling their slot, so indices
                // stay valid during the loop; null slots are skipped.
                while (i < callbacks.size) {
                    val record = callbacks[i]
                    if (record != null) {
                        val endTime = handler.timeMap[record]
                        // An end time in timeMap holds a record back until the current uptime
                        // passes it. Once the record is due, the entry is removed and the record
                        // runs this frame.
                        if (endTime != null) {
                            if (endTime >= currentFrameTime) {
                                i++
                                continue
                            }
                            handler.timeMap.remove(record)
                        }
                        val startTime = record.lastUpdate
                        // A zero lastUpdate marks a record's first frame: it stores the time and
                        // reports the current value without stepping the spring.
                        if (startTime == 0L) {
                            record.lastUpdate = currentTimeMillis
                            record.update(record.value)
                        } else {
                            val deltaMillis = currentTimeMillis - startTime
                            record.lastUpdate = currentTimeMillis
                            var finished = false
                            // A startValue other than Float.MAX_VALUE is a pending new final
                            // position. The first half of the interval steps toward the old
                            // target; then the target switches and the sentinel is restored before
                            // the second half. Odd gaps lose a millisecond, e.g. 17 ms runs as 8 +
                            // 8.
                            if (record.startValue != Float.MAX_VALUE) {
                                val interpolatedValue = record.spring.step(record.value.toDouble(), record.velocity.toDouble(), deltaMillis / 2L)
                                val endValue = record.spring.finalPosition
                                record.spring.finalPosition = record.startValue.toDouble()
                                record.startValue = Float.MAX_VALUE
                                val finalValue = record.spring.step(interpolatedValue.value.toDouble(), interpolatedValue.velocity.toDouble(), deltaMillis / 2L)
                                record.value = finalValue.value.toFloat()
                                record.velocity = finalValue.velocity.toFloat()
                            } else {
                                // Without a pending target, the spring is stepped once over the
                                // whole interval.
                                val step = record.spring.step(record.value.toDouble(), record.velocity.toDouble(), deltaMillis)
                                record.value = step.value.toFloat()
                                record.velocity = step.velocity.toFloat()
                            }
                            // The value is kept within min and max both before the settle test and
                            // after snapping, since finalPosition itself may lie outside that
                            // range.
                            record.value = Math.min(Math.max(record.value, record.min), record.max)
                            val spring = record.spring
                            // A record settles only when both its speed and its distance from
                            // finalPosition are under the spring's thresholds. It then snaps
                            // exactly to the target with zero velocity.
                            if (Math.abs(record.velocity) < spring.velocityThreshold &&
                                Math.abs(record.value - spring.finalPosition.toFloat()) < spring.valueThreshold
                            ) {
                                record.value = record.spring.finalPosition.toFloat()
                                record.velocity = 0.0f
                                finished = true
                            }
                            record.value = Math.max(Math.min(record.value, record.max), record.min)
                            
                            // update receives this frame's final value, including the snapped
                            // value on the finishing frame.
                            record.update(record.value)
                            if (finished) {
                                record.active = false
                                // The finished record is taken out of the handler held in
                                // AnimationHandler.local, which gets a new AnimationHandler if
                                // empty. Its slot is nulled and needsCleanup is set rather than
                                // removing the slot.
                                val currentHandler = AnimationHandler.local
                                if (currentHandler.get() == null) {
                                    currentHandler.set(AnimationHandler())
                                }
                                val localHandler = currentHandler.get() as AnimationHandler
                                localHandler.timeMap.remove(record)
                                val localCallbacks = localHandler.callbacks
                                val index = localCallbacks.indexOf(record)
                                if (index >= 0) {
                                    localCallbacks[index] = null
                                    localHandler.needsCleanup = true
                                }
                                // Resetting lastUpdate makes a restarted record go through the
                                // first-frame path again.
                                record.lastUpdate = 0L
                                record.scheduled = false
                                var j = 0
                                // Each non-null end listener is a TransitionRecord. For a final
                                // value under 1, the host switches to nextId, detaches node 0's
                                // next, runs endAction, clears pending and starts the detached
                                // node's transition. At 1 or above, the host transitions itself
                                // with the default constants.
                                while (j < record.endListeners.size) {
                                    val endRecord = record.endListeners[j]
                                    if (endRecord != null) {
                                        val transition = endRecord as TransitionRecord
                                        val progress = record.value
                                        val transitionState = transition.state
                                        val constants = TransitionConstants.DEFAULT
                                        val view = transitionState.host
                                        if (progress < 1.0f) {
                                            val realNext = view.nextId
                                            val nextNode = view.getNode(0)
                                            val pendingNext = nextNode.next
                                            nextNode.next = null
                                            view.setIds(-1L, transitionState.currentId)
                                            view.setIds(realNext, -1L)
                                            transitionState.currentId = realNext
                                            transitionState.endAction?.run()
                                            view.pending.clear()
                                            if (pendingNext != null) {
                                                pendingNext.transition(pendingNext, constants, true)
                                            }
                                        } else {
                                            view.transition(view, constants, false)
                                        }
                                    }
                                    j++
                                }
                                // Null listeners are removed from the end backwards, so removals
                                // never shift indices still to be checked.
                                var k = record.endListeners.size - 1
                                while (k >= 0) {
                                    if (record.endListeners[k] == null) {
                                        record.endListeners.removeAt(k)
                                    }
                                    k--
                                }
                            }
                        }
                    }
                    i++
                }
                // Compaction waits until the loop finishes, then removes null slots from the back.
                if (handler.needsCleanup) {
                    var k = callbacks.size - 1
                    while (k >= 0) {
                        if (callbacks[k] == null) {
                            callbacks.removeAt(k)
                        }
                        k--
                    }
                    handler.needsCleanup = false
                }
                // Another frame is posted only while records remain, which ends the loop once the
                // list is empty; the scheduler is created on first need.
                if (callbacks.size > 0) {
                    if (handler.scheduler == null) {
                        handler.scheduler = IncludedLayoutBinding(handler.owner)
                    }
                    val scheduler = handler.scheduler
                    val frameCallback = scheduler!!.frameCallback as WaveFrameCallback
                    (scheduler.choreographer as Choreographer).postFrameCallback(frameCallback)
                }
            }
            4 -> {
                val view = target as FloatingBarWaveView
                // Same smoothing as the RecordWaveBarsView branch below, but smoothedVolume is the
                // target and rescheduling goes through startAnimation while windowVisible.
                view.animating = false
                if (!view.active) {
                    return
                }
                if (view.lastFrameTime != 0L) {
                    val delta = (frameTimeNanos - view.lastFrameTime) / 1_000_000_000.0
                    view.phase += delta
                    val targetVolume = view.smoothedVolume
                    val volumeDiff = targetVolume - view.volume
                    // Rises use 0.05 s and falls 0.18 s, so damp = exp(−dt/t) is smaller when
                    // rising. At dt 0.02 s it is about 0.67 rising and 0.89 falling.
                    val t = if (targetVolume > view.volume) 0.05f else 0.18f
                    val damp = Math.exp((-delta.toFloat() / t).toDouble()).toFloat()
                    view.volume = app.brabetix.StringFormatter.lerp(1.0f, damp, volumeDiff, view.volume)
                }
                view.lastFrameTime = frameTimeNanos
                view.invalidate()
                if (view.windowVisible) {
                    view.startAnimation()
                }
            }
            else -> {
                val view = target as RecordWaveBarsView
                // frameScheduled is cleared first; an inactive view returns here and gets no
                // further frames.
                view.frameScheduled = false
                if (!view.active) {
                    return
                }
                // No smoothing happens on the first frame after a reset, but the time is still
                // stored and the view redrawn.
                if (view.lastFrameTime != 0L) {
                    val elapsed = (frameTimeNanos - view.lastFrameTime) / 1_000_000_000.0
                    view.phase += elapsed
                    val diff = view.barLevel - view.volume
                    val t = if (view.barLevel > view.volume) 0.05f else 0.18f
                    val damp = Math.exp((-elapsed.toFloat() / t).toDouble()).toFloat()
                    view.volume = app.brabetix.StringFormatter.lerp(1.0f, damp, diff, view.volume)
                }
                // Storing the time on every active frame keeps each delta to a single frame
                // interval.
                view.lastFrameTime = frameTimeNanos
                view.invalidate()
                if (view.visible) {
                    view.startAnimation()
                }
            }
        }
    }
}
