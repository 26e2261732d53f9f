/*
 * Shared holder of the audio file list, which MainActivity.play fills when an audio file is
 * tapped.
 */
package app.iptv.core.common.utils.singletons;

public final class AudioFilesSingleton extends FileListSingleton {
    private static final AudioFilesSingleton instance = new AudioFilesSingleton();

    public static AudioFilesSingleton getInstance() {
        return instance;
    }
}
