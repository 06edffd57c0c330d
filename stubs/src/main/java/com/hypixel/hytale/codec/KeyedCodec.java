// Stand-in for the game server's codecs: a codec stored under a key of a document.
package com.hypixel.hytale.codec;

public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) { this(key, codec, false); }

    public KeyedCodec(String key, Codec<T> codec, boolean optional) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() { return key; }
    public Codec<T> getCodec() { return codec; }
}
