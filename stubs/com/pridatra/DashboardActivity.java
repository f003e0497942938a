package com.pridatra;

/**
 * Stand-in for the Drive SDK's dashboard screen (com.pridatra, an outside SDK that is not available).
 */
public class DashboardActivity extends UiEventActivity {
}
