package com.amazon.imaging;

import com.dalvilix.common.util.logging.Log;

/**
 * Convenience class that moves between the key frames of a sequence of images.
 */
public class ImageSeeker {

    private ImageSeeker() {
        // cannot construct directly
    }

    /**
     * Determine the next or previous key frame.
     *
     * @param seq the Sequence to move within.
     * @param currentFrame the beginning frame.
     * @param isForward true for forward, false for back.
     * @return new frame after move
     */
    public static int findAdjacentFrame(Sequence seq, int currentFrame, boolean isForward) {
        // keyFrames must be ascending. With keys {0,10,20} and currentFrame 15, the index is 2:
        // forward clamps to 20 and back gives 10.
        int[] keyFrames = seq.getKeyFrames();
        
        Log.logIf(8, keyFrames.length == 0, "but why ??");
        // With no key frames, the currentFrame argument is ignored and the sequence's own frame is
        // returned.
        if (keyFrames.length == 0) {
            // no keyframes:  treat entire sequence as one big key frame.
            return seq.getCurrentFrame();
        }
        int frameIndex = lowerBound(keyFrames, currentFrame);
        int destFrameIndex = frameIndex + ((isForward) ? 1 : -1);
        if (destFrameIndex < 0) {
            destFrameIndex = 0;
        }
        if (destFrameIndex >= keyFrames.length) {
            destFrameIndex = keyFrames.length - 1;
        }
        return keyFrames[destFrameIndex];
    }
    
    /**
     * Seek forward or back by some number of key frames.
     *
     * @param moveModifier the number of key frames to move, offset by 3 (3 means no move).
     * @param seq the Sequence to move within.
     * @param frame the beginning frame.
     * @return the sequence sought to the destination key frame.
     */
    public static Sequence seekRelative(int moveModifier, Sequence seq, int frame) {
        int[] keyFrames = seq.getKeyFrames();
        
        Log.logIf(8, keyFrames.length == 0, "but why ??");
        if (keyFrames.length == 0) {
            // no keyframes:  treat entire sequence as one big key frame.
            return seq;
        }
        int frameIndex = lowerBound(keyFrames, frame);
        // moveModifier 5 moves two key frames on. A modifier of 3 still snaps a frame between
        // keys, such as 15 in {0,10,20}, forward to 20.
        int destFrameIndex = frameIndex + (moveModifier - 3);
        if (destFrameIndex < 0) {
            destFrameIndex = 0;
        }
        if (destFrameIndex >= keyFrames.length) {
            destFrameIndex = keyFrames.length - 1;
        }
        return seq.seekFrame(keyFrames[destFrameIndex]);
    }
    
    /**
     * Linear scan that returns array.length when every key is below v.
     */
    static int lowerBound(int[] array, int v) {
        int i;
        for (i=0; i < array.length; i++) {
            if (array[i] >= v) break;  // i is index of first key >= v
        }
        return i;
    }

}
