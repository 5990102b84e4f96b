/*
 * Stand-in for the device framework's SamsungAudioManager, which the platform lacks: it tells the
 * stream that the device plays a given stream type on. This plain stand-in plays each type on itself.
 */
package android.media;

public class SamsungAudioManager {
    public static int stream(int streamType) {
        return streamType;
    }
}
