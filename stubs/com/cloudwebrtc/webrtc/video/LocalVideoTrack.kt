// Stand-in for the flutter_webrtc plugin's LocalVideoTrack (the plugin is not served): only the
// nested interface through which the local track hands each camera frame to a processor.
package com.cloudwebrtc.webrtc.video

import org.webrtc.VideoFrame

class LocalVideoTrack {
    interface ExternalVideoFrameProcessing {
        fun onFrame(frame: VideoFrame): VideoFrame
    }
}
