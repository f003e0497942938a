/*
 * Integer selection orders (failed first, new first, time ascending) and an empty annotation
 * retained only in source.
 */
package com.pelrarel.ignition.application.video.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IVideoDatabase {

    int FAILED_THEN_NEW = 0;

    int NEW_THEN_FAILED = 1;

    int TIME_ASCENDING = 2;

    @Retention(RetentionPolicy.SOURCE)
    @interface VideoSelectionOrder {
    }
}
