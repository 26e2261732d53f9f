/*
 * Shared holder of the video file list, which MainActivity.play fills when a video file is tapped.
 */
package app.iptv.core.common.utils.singletons;

public final class VideoFilesSingleton extends FileListSingleton {
    private static final VideoFilesSingleton instance = new VideoFilesSingleton();

    public static VideoFilesSingleton getInstance() {
        return instance;
    }
}
