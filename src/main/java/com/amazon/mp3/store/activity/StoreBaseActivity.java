package com.amazon.mp3.store.activity;

import com.amazon.mp3.activity.BaseActivity;

/**
 * Base of the store's screens. The main menu tells store screens from library screens by this
 * type.
 */
public abstract class StoreBaseActivity extends BaseActivity {
}
