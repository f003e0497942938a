/*
 * Wraps one list of IImage values at serialize index 0. The setter keeps the caller's list
 * reference, and the getter returns it, or null until set.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.List;

public class SyncFormMessagesPicturesResult {
    @IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.Interface, actualType = IImage.class)
    private List<IImage> mImages;

    public List<IImage> getImages() {
        return mImages;
    }

    public void setImages(List<IImage> images) {
        mImages = images;
    }
}
