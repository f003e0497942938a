package com.pridatra;

/**
 * Stand-in for the Drive SDK's recall screen (com.pridatra, an outside SDK that is not available).
 */
public class RecallActivity extends UiEventActivity {
}
