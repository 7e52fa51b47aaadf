package com.mivorio.dev572857.app607068;

/** How tracks are played; the screens send its ordinal, 0 for STREAM. */
public enum PlayerType {
    /**
     * The screens send the ordinal, so reordering these values changes what each number means.
     */
    STREAM, DOWNLOAD
}
