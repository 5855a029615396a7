package com.talnero.securityclient.media;

/**
 * One complete media item as assembled from a stream: its bytes, metadata and how to show it.
 */
public class MediaContent {
    /**
     * The server sends the ordinal, so the order is part of the protocol.
     */
    public enum MediaType {
        IMAGE,
        GIF,
        VIDEO
    }

    private final String id;
    private final MediaType type;
    private final byte[] data;
    private final MediaMetadata metadata;
    private final DisplayOptions displayOptions;

    public MediaContent(String id, MediaType type, byte[] data, MediaMetadata metadata, DisplayOptions displayOptions) {
        this.id = id;
        this.type = type;
        this.data = data;
        this.metadata = metadata;
        this.displayOptions = displayOptions;
    }

    public MediaType getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public DisplayOptions getDisplayOptions() {
        return displayOptions;
    }

    public static class MediaMetadata {
        private final String title;
        private final String author;
        private final long durationMs;
        private final int width;
        private final int height;
        private final String format;

        public MediaMetadata(String title, String author, long durationMs, int width, int height, String format) {
            this.title = title;
            this.author = author;
            this.durationMs = durationMs;
            this.width = width;
            this.height = height;
            this.format = format;
        }

        public long getDurationMs() {
            return durationMs;
        }
    }

    public static class DisplayOptions {
        /**
         * Media is shown on the HUD only.
         */
        public enum DisplayMode {
            OVERLAY
        }

        private final DisplayMode mode;
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final boolean fullscreen;
        private final boolean loop;
        private final float volume;
        private final boolean skippable;
        private final boolean autoPlay;

        public DisplayOptions(DisplayMode mode, int x, int y, int width, int height, boolean fullscreen, boolean loop, float volume, boolean skippable, boolean autoPlay) {
            this.mode = mode;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.fullscreen = fullscreen;
            this.loop = loop;
            this.volume = volume;
            this.skippable = skippable;
            this.autoPlay = autoPlay;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public boolean isFullscreen() {
            return fullscreen;
        }

        public boolean isLoop() {
            return loop;
        }
    }
}
