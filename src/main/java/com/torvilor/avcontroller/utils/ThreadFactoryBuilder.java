package com.torvilor.avcontroller.utils;

import java.util.concurrent.ThreadFactory;

/** Hands on to Guava's ThreadFactoryBuilder (which is final). */
public class ThreadFactoryBuilder {

    private final com.google.common.util.concurrent.ThreadFactoryBuilder builder = new com.google.common.util.concurrent.ThreadFactoryBuilder();

    /** Thread names, e.g. "upgrade-%d" gives upgrade-0, upgrade-1, ... */
    public ThreadFactoryBuilder setNameFormat(String nameFormat) {
        builder.setNameFormat(nameFormat);
        return this;
    }

    public ThreadFactory build() {
        return builder.build();
    }
}
