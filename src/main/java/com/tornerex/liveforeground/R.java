package com.tornerex.liveforeground;

public final class R {
    private R() {}
}
