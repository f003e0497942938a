/*
 * Callback that receives the new text as a CharSequence when text changes.
 */
package com.pelrarel.ignition.application.view;

public interface ITextChangedListener {
    void onTextChanged(CharSequence s);
}
