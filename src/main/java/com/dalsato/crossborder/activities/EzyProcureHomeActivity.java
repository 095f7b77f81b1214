package com.dalsato.crossborder.activities;

/**
 * Home screen, opened by SplashActivity with the extra KEY_PUSH_ID.
 */
public class EzyProcureHomeActivity extends BaseActivity {
}
