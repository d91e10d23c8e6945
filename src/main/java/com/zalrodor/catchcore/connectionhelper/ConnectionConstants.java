/*
 * Holds four fixed GUID strings, written in braces, one each for videos, images, music albums and
 * albums.
 */
package com.zalrodor.catchcore.connectionhelper;

public class ConnectionConstants {

    public static final String VIDEOS_GUID = "{980606bb-4c3f-4802-ad79-651ec5838ec8}";
    public static final String IMAGES_GUID = "{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}";
    public static final String MUSIC_ALBUMS_GUID = "{cd40bd02-2c0a-4e7e-9c8e-db79593c51e7}";
    public static final String ALBUMS_GUID = "{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}";
}
