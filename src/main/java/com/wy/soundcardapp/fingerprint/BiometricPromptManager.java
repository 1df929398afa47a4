/*
 * Wraps the platform fingerprint check for one Activity. Availability is judged through
 * FingerprintManager and the keyguard. The dialog itself is the API 28 BiometricPrompt, whose
 * results arrive on the main thread, so isBiometricPromptEnable belongs before authenticate. Key
 * material lives in the AndroidKeyStore under one fixed alias, or in a static in-memory pair when
 * that provider is absent, so every instance in the process returns the same public key.
 */
package com.wy.soundcardapp.fingerprint;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;

/**
 * 描述：指纹识别（系统的 BiometricPrompt）
 * 判断是否有指纹硬件、是否能用指纹识别，弹出系统的指纹验证框，
 * 并生成、保存一对密钥，验证成功后把公钥（Base64）交给服务器。
 */
public class BiometricPromptManager {

    /**
     * 密钥在 AndroidKeyStore 中的别名
     */
    private static final String KEY_NAME = "soundcardapp_finger_key";

    /**
     * 没有 AndroidKeyStore 时（如 Robolectric 下）生成的密钥对，保存在内存中，进程内一直用这一对
     */
    private static KeyPair sKeyPair;

    private final Activity mActivity;

    /**
     * 指纹验证的结果回调
     */
    public interface OnBiometricIdentifyCallback {
        /**
         * 点了验证框上的“使用密码”
         */
        void onUsePassword();

        /**
         * 验证成功
         */
        void onSucceeded();

        /**
         * 指纹不匹配（验证框仍在，可再试）
         */
        void onFailed();

        /**
         * 出错（如尝试次数过多）
         */
        void onError(int code, String reason);

        /**
         * 取消了验证
         */
        void onCancel();
    }

    private BiometricPromptManager(Activity activity) {
        this.mActivity = activity;
    }

    public static BiometricPromptManager from(Activity activity) {
        return new BiometricPromptManager(activity);
    }

    /**
     * 是否有指纹硬件
     */
    public boolean isHardwareDetected() {
        FingerprintManager fingerprintManager = getFingerprintManager();
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    /**
     * 是否能用指纹识别：有硬件、已录入指纹、设置了锁屏密码（且系统有 BiometricPrompt）
     */
    public boolean isBiometricPromptEnable() {
        // Below API 28 there is no BiometricPrompt, so the check fails early even when a
        // fingerprint reader exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !isHardwareDetected()) {
            return false;
        }
        KeyguardManager keyguardManager = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);
        // This second lookup runs only after isHardwareDetected has seen a non-null manager.
        // Enrolled fingerprints and a secure lock screen (PIN, pattern or password) must both be
        // present.
        return getFingerprintManager().hasEnrolledFingerprints()
                && keyguardManager != null && keyguardManager.isKeyguardSecure();
    }

    private FingerprintManager getFingerprintManager() {
        // FingerprintManager exists from API 23. Returning null lets isHardwareDetected report
        // false on older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return mActivity.getSystemService(FingerprintManager.class);
    }

    /**
     * 弹出系统的指纹验证框
     */
    public void authenticate(final OnBiometricIdentifyCallback callback) {
        // Needs API 28 or later, because BiometricPrompt and getMainExecutor exist only from
        // there; check isBiometricPromptEnable first.
        BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(mActivity)
                .setTitle("指纹验证")
                .setDescription("请验证已有指纹")
                .setNegativeButton("使用密码", mActivity.getMainExecutor(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onUsePassword();
                    }
                })
                .build();

        // Every callback below runs on the main thread through the main executor, so callers may
        // touch views directly.
        biometricPrompt.authenticate(new CancellationSignal(), mActivity.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // System cancellation and the user dismissing the dialog both count as
                        // cancel. Every other code, such as lockout after too many tries, goes to
                        // onError with the system message.
                        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                                || errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                            callback.onCancel();
                        } else {
                            callback.onError(errorCode, String.valueOf(errString));
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onFailed();
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onSucceeded();
                    }
                });
    }

    /**
     * 公钥（X.509 编码的 Base64），没有密钥对时先生成；生成失败时为 ""
     */
    public String getPublicKey() {
        try {
            return Base64.encodeToString(getKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including key generation or keystore errors, yields an empty String, so
            // callers must treat "" as no key.
            return "";
        }
    }

    /**
     * 取已保存的密钥对，没有时生成一对（EC secp256r1）。
     * 手机上密钥对保存在 AndroidKeyStore 中；没有 AndroidKeyStore 时（Robolectric 不提供这个
     * provider），用普通的 KeyPairGenerator 生成，保存在内存中。
     */
    private static synchronized KeyPair getKeyPair() throws Exception {
        // A missing AndroidKeyStore provider selects the in-memory path. The method is static
        // synchronized, so concurrent first calls create only one pair.
        if (Security.getProvider("AndroidKeyStore") == null) {
            if (sKeyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                sKeyPair = generator.generateKeyPair();
            }
            return sKeyPair;
        }

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key is generated only once per alias. Later calls read the stored certificate and
        // private key instead.
        if (!keyStore.containsAlias(KEY_NAME)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            // This is a sign-only EC key with SHA-256. Because user authentication is required,
            // the private key is usable only after the user authenticates, while the public key
            // stays readable.
            generator.initialize(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setUserAuthenticationRequired(true)
                    .build());
            return generator.generateKeyPair();
        }
        // The public key is taken from the stored certificate. getKey returns a handle to the
        // private key, whose material stays inside the keystore.
        return new KeyPair(keyStore.getCertificate(KEY_NAME).getPublicKey(), (PrivateKey) keyStore.getKey(KEY_NAME, null));
    }
}
