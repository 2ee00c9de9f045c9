package com.velriria.funaudio.cosyvoice.selretra

import com.velriria.funaudio.cosyvoice.tools.Logger

class SelreTraService {

    suspend fun uploadAnnotationsNow(recordId: String, annotations: ArrayList<AnnotationData>) {
        val rc = SelreTraEngine.editAnnotations(recordId, annotations)
        // A nonzero rc is only logged; the caller gets no error and nothing is retried.
        if (rc != 0) {
            Logger.w("SelreTraService", "editAnnotations failed cause=recv_error rc=$rc")
        } else {
            Logger.d("SelreTraService", "editAnnotations success count=${annotations.size}")
        }
    }

    /**
     * RecordingOverlayHost keeps the screen on only for CONNECTING and RECORDING.
     */
    enum class RecordingState {
        IDLE,
        CONNECTING,
        RECORDING,
        PAUSED,
        RESUMING,
        STOPPING,
        FINISHED
    }

}
