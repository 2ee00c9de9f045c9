/*
 * Runs one Choreographer frame for a view chosen by type: 1 drives BubbleCloudLayout physics, 4 a
 * FloatingBarWaveView, and any other value a RecordWaveBarsView. Each branch first clears its
 * view's pending-frame flag and returns if the view is inactive. It then turns the gap since the
 * view's stored frame time into seconds and updates the view's state. It posts the next frame only
 * while the view reports itself visible. All state lives on the views, and a target of the wrong
 * class for its type throws ClassCastException at the cast.
 */
package app.animation

import android.view.Choreographer

import com.velriria.funaudio.cosyvoice.selretra.ui.widgets.RecordWaveBarsView
import com.velriria.funaudio.cosyvoice.ui.widgets.BubbleCloudLayout

import app.selretra.view.FloatingBarWaveView

// Build copy: types 0, 2 and 3 (home header, voice wave, springs, transitions) are not in the build; the full file is in src/pending.
class WaveFrameCallback(
    @JvmField val type: Int,
    @JvmField val target: Any,
) : Choreographer.FrameCallback {

    override fun doFrame(frameTimeNanos: Long) {
        when (type) {
            1 -> {
                val view = target as BubbleCloudLayout
                // Cleared on every path, including the early return, because this posted frame has
                // now been delivered.
                view.frameScheduled = false
                if (!view.attached) {
                    return
                }

                // With no previous frame time there is no interval to measure, so the first frame
                // only records its time and reschedules; a zero lastFrameTime thus marks a
                // restart.
                if (view.lastFrameTime == 0L) {
                    view.lastFrameTime = frameTimeNanos
                    if (view.visible) {
                        view.scheduleFrame()
                    }
                    return
                }

                // Compute dt
                var rawDt = ((frameTimeNanos - view.lastFrameTime).toDouble() / 1_000_000_000.0).toFloat()
                view.lastFrameTime = frameTimeNanos
                // animationTime accumulates real elapsed seconds and is spent below in fixed
                // slices, so the simulation speed does not depend on the display rate.
                view.animationTime += rawDt
                
                val fixedDt = 1.0f / 60.0f
                var steps = 0
                
                // At most three 1/60 s steps run per frame. Example: a 0.1 s stall adds 0.1; three
                // steps spend 0.05, and the remaining 0.05 is dropped below instead of replayed. A
                // leftover under 1/60 s carries into the next frame.
                while (view.animationTime >= fixedDt && steps < 3) {
                    // When the view is not laid out or has no bubbles, the step still consumes
                    // time, so no backlog builds up while the simulation is idle.
                    if (view.laidOut && view.bubbles.isNotEmpty()) {
                        val count = view.bubbles.size
                        // maxSpeed is the value dpToPx returns for 120, read once per step;
                        // velocities are in units per second because they are multiplied by
                        // fixedDt.
                        val maxSpeed = view.dpToPx(120.0f)

                        // Step 1: keep bubbles inside the bounds, clamp their speed and move them
                        for (i in 0 until count) {
                            // The bubble at pressedIndex gets no bounce, speed clamp or movement
                            // in this pass.
                            if (i == view.pressedIndex) {
                                continue // Don't process physics for the actively dragged bubble
                            }
                            val bubble = view.bubbles[i]
                            
                            // Simple boundary bounce
                            if (bubble.x - bubble.radius < view.bounds.left) {
                                // The position is pushed back inside and the velocity sign forced
                                // inward, so a bubble already heading inward is never flipped back
                                // outward.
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
                            // Scaling both components keeps the direction. Example: vx 300, vy 400
                            // gives speed 500; with maxSpeed 250 the scale is 0.5, and the
                            // velocity becomes 150, 200.
                            if (speed > maxSpeed) {
                                val scale = maxSpeed / speed
                                bubble.vx *= scale
                                bubble.vy *= scale
                            }
                            
                            // Apply velocity
                            bubble.x += bubble.vx * fixedDt
                            // Bounds are checked before this move, so a bubble can end the step
                            // slightly outside them and is corrected at the start of the next
                            // step.
                            bubble.y += bubble.vy * fixedDt
                        }

                        // Step 2: resolve pairwise collisions
                        for (i in 0 until count) {
                            // Each unordered pair is visited once because j starts after i, so the
                            // cost grows with the square of the bubble count.
                            for (j in i + 1 until count) {
                                val b1 = view.bubbles[i]
                                val b2 = view.bubbles[j]
                                
                                val dx = b2.x - b1.x
                                val dy = b2.y - b1.y
                                val distanceSquared = dx * dx + dy * dy
                                val minDistance = b1.radius + b2.radius
                                
                                // The lower bound skips pairs whose centres nearly coincide, where
                                // dividing by distance would give an unusable normal. The normal
                                // points from b1 toward b2.
                                if (distanceSquared < minDistance * minDistance && distanceSquared > 0.001f) {
                                    val distance = kotlin.math.sqrt(distanceSquared.toDouble()).toFloat()
                                    val normalX = dx / distance
                                    val normalY = dy / distance
                                    val overlap = minDistance - distance
                                    
                                    val draggedI = i == view.pressedIndex
                                    val draggedJ = j == view.pressedIndex
                                    
                                    if (draggedI && draggedJ) {
                                        continue // Two dragged bubbles shouldn't collide with each other
                                    }

                                    // A dragged bubble is never moved; the other bubble takes the
                                    // whole overlap, so the pair ends up just touching.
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
                                        // b1 moves by overlap times r2/(r1+r2) and b2 by overlap
                                        // times r1/(r1+r2), which together close the overlap.
                                        // Example: radii 10 and 30 at distance 30 give overlap 10,
                                        // so b1 moves 7.5 and b2 moves 2.5.
                                        val massRatioB1 = b1.radius / minDistance
                                        
                                        b1.x -= overlap * normalX * massRatioB2
                                        b1.y -= overlap * normalY * massRatioB2
                                        b2.x += overlap * normalX * massRatioB1
                                        b2.y += overlap * normalY * massRatioB1
                                    }
                                    
                                    // Exchange velocity along the collision normal
                                    val relativeVx = b1.vx - b2.vx
                                    val relativeVy = b1.vy - b2.vy
                                    // A positive dot means b1 approaches b2 along the normal.
                                    // Pairs already moving apart were still pushed out of overlap
                                    // above, but they keep their velocities.
                                    val dot = relativeVx * normalX + relativeVy * normalY
                                    
                                    // Already moving apart
                                    if (dot <= 0.0f) {
                                        continue
                                    }
                                    
                                    // Each bubble's velocity changes by impulse times the other's
                                    // radius, an elastic exchange that treats radius as mass.
                                    // Example: equal radii 10 with dot 100 give impulse 10, so the
                                    // normal components swap. A dragged bubble keeps its velocity.
                                    val impulse = 2.0f * dot / minDistance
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
                    // Time is spent here even when the physics above was skipped.
                    view.animationTime -= fixedDt
                    steps++
                }
                
                // After three steps, drop the remaining accumulated time
                if (steps == 3) {
                    // This runs whenever the cap was hit, even if the remainder was already under
                    // one slice, so up to 1/60 s can be lost in that case as well.
                    view.animationTime = 0.0f
                }
                
                // Positions are pushed to the view every frame, including frames that ran no step.
                view.applyTranslations()
                
                // Skipping the repost while invisible is what stops the loop; no frames follow
                // until scheduleFrame is called again.
                if (view.visible) {
                    view.scheduleFrame()
                }
            }
            4 -> {
                val view = target as FloatingBarWaveView
                // animating is cleared first, so it reads false on the early return with no frame
                // pending.
                view.animating = false
                if (!view.active) {
                    return
                }
                // The first frame after lastFrameTime is zero only stores its time; phase and
                // volume change from the second frame on.
                if (view.lastFrameTime != 0L) {
                    val delta = (frameTimeNanos - view.lastFrameTime) / 1_000_000_000.0
                    // phase advances in seconds of real time, so the wave moves at the same rate
                    // at any frame rate.
                    view.phase += delta
                    val targetVolume = view.smoothedVolume
                    val volumeDiff = targetVolume - view.volume
                    // The shorter constant when the target is above the current volume gives a
                    // smaller damp on rises than on falls. Example: at a 1/60 s frame, damp is
                    // about 0.72 when rising and 0.91 when falling. damp, the difference and the
                    // volume go to StringFormatter.lerp, whose result becomes the new volume.
                    val t = if (targetVolume > view.volume) 0.05f else 0.18f
                    val damp = Math.exp((-delta.toFloat() / t).toDouble()).toFloat()
                    view.volume = app.brabetix.StringFormatter.lerp(1.0f, damp, volumeDiff, view.volume)
                }
                view.lastFrameTime = frameTimeNanos
                // invalidate runs on every active frame, including the first, so the view redraws
                // with the updated phase and volume.
                view.invalidate()
                if (view.windowVisible) {
                    view.startAnimation()
                }
            }
            else -> {
                val view = target as RecordWaveBarsView
                // Same flow as type 4, but the pending flag is frameScheduled, the target level is
                // barLevel, and rescheduling is gated on visible.
                view.frameScheduled = false
                if (!view.active) {
                    return
                }
                if (view.lastFrameTime != 0L) {
                    val elapsed = (frameTimeNanos - view.lastFrameTime) / 1_000_000_000.0
                    view.phase += elapsed
                    val diff = view.barLevel - view.volume
                    val t = if (view.barLevel > view.volume) 0.05f else 0.18f
                    val damp = Math.exp((-elapsed.toFloat() / t).toDouble()).toFloat()
                    view.volume = app.brabetix.StringFormatter.lerp(1.0f, damp, diff, view.volume)
                }
                // The time is stored on every active frame, so each delta covers only one frame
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
