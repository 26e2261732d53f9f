/*
 * One instance, created when the class loads and shared through getInstance, keeps the last value
 * passed to setMediaType. The value is null until that first call.
 */
package app.iptv.core.common.utils.singletons;

/**
 * Holds the type of media that the file player plays ("type_video" or "type_audio").
 */
public final class MediaTypeSingleton {
    private static final MediaTypeSingleton instance = new MediaTypeSingleton();
    private String mediaType;

    public static MediaTypeSingleton getInstance() {
        return instance;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }
}
