package com.google.android.exoplayer2.ui.q;

/**
 * The project's own holder of the type of media that the file player plays ("type_video" or
 * "type_audio"); the names are kept as the player calls them.
 */
public final class a {
    private static final a instance = new a();
    private String mediaType;

    public static a a() {
        return instance;
    }

    public void c(String mediaType) {
        this.mediaType = mediaType;
    }
}
