/*
 * Shows the privacy policy by overriding the two string-resource hooks of UserAgreementActivity's
 * layout and title bar.
 */
package com.wy.soundcardapp.views;

import com.wy.soundcardapp.R;

/**
 * 隐私协议
 */
public class MementActivity extends UserAgreementActivity {

    @Override
    protected int titleId() {
        return R.string.privacy_policy_title;
    }

    @Override
    protected int textId() {
        return R.string.privacy_policy_text;
    }
}
