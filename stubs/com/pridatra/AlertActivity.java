package com.pridatra;

/**
 * Stand-in for the Drive SDK's alert screen (com.pridatra, an outside SDK that is not available).
 */
public class AlertActivity extends UiEventActivity {
}
