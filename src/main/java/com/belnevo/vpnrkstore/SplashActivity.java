/*
 * Shows an animated splash screen and then opens MainActivity once, either after a 2.8-second
 * timer or on the first tap. Every animator is recorded in one list so that lanjut and onDestroy
 * can cancel them all, including the infinitely repeating ones. The finished flag stops the timer
 * and a tap from both launching MainActivity.
 */
package com.belnevo.vpnrkstore;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Layar sambutan: logo + judul dengan shimmer gradient.
 * Otomatis lanjut ke MainActivity setelah 2.8 detik, atau lebih dulu
 * kalau user menyentuh layar.
 */
public class SplashActivity extends Activity {

    private Handler handler = new Handler();
    private List<Animator> animators = new ArrayList<Animator>();
    /**
     * Set by the first call to lanjut; later calls return immediately.
     */
    private boolean finished = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        final ImageView logo = (ImageView) findViewById(R.id.ivLogo);
        final TextView title = (TextView) findViewById(R.id.tvSplashTitle);

        // ── Logo: muncul dengan scale + fade ──
        logo.setScaleX(0.85f);
        logo.setScaleY(0.85f);
        logo.setAlpha(0f);
        AnimatorSet logoIn = new AnimatorSet();
        logoIn.playTogether(
            ObjectAnimator.ofFloat(logo, "scaleX", 0.85f, 1.0f),
            ObjectAnimator.ofFloat(logo, "scaleY", 0.85f, 1.0f),
            ObjectAnimator.ofFloat(logo, "alpha", 0f, 1f)
        );
        logoIn.setDuration(700);
        logoIn.setInterpolator(new AccelerateDecelerateInterpolator());
        logoIn.start();
        animators.add(logoIn);

        // Logo terus bergoyang halus (naik-turun)
        ObjectAnimator bob = ObjectAnimator.ofFloat(logo, "translationY", 0, -12, 0);
        bob.setDuration(2400);
        bob.setRepeatCount(ValueAnimator.INFINITE);
        bob.setStartDelay(700);
        bob.start();
        animators.add(bob);

        // Ring pulse memantul keluar (3 ring, offset waktu berbeda)
        startRipple(findViewById(R.id.ring1), 0L);
        startRipple(findViewById(R.id.ring2), 500L);
        startRipple(findViewById(R.id.ring3), 1000L);

        // ── Title: shimmer gradient + fade + slide up ──
        title.setAlpha(0f);
        title.setScaleX(0.85f);
        title.setScaleY(0.85f);
        title.setTranslationY(24f);
        // Posted so it runs after layout, when the width is known. If the width is still 0, the
        // title keeps its plain paint.
        title.post(new Runnable() { public void run() {
            int w = title.getWidth();
            if (w > 0) {
                Shader shader = new LinearGradient(0, 0, w, 0,
                    new int[]{ 0xFFFFFFFF, 0xFFB9D2FF, 0xFF4C8DFF, 0xFFD6E6FF },
                    new float[]{ 0f, 0.35f, 0.7f, 1f },
                    Shader.TileMode.CLAMP);
                title.getPaint().setShader(shader);
                title.invalidate();
            }
        }});
        AnimatorSet titleIn = new AnimatorSet();
        titleIn.playTogether(
            ObjectAnimator.ofFloat(title, "alpha", 0f, 1f),
            ObjectAnimator.ofFloat(title, "scaleX", 0.85f, 1.0f),
            ObjectAnimator.ofFloat(title, "scaleY", 0.85f, 1.0f),
            ObjectAnimator.ofFloat(title, "translationY", 24f, 0f)
        );
        titleIn.setDuration(800);
        // Runs from 400 ms to 1200 ms, overlapping the end of the logo fade.
        titleIn.setStartDelay(400);
        titleIn.setInterpolator(new AccelerateDecelerateInterpolator());
        titleIn.start();
        animators.add(titleIn);

        // Ketuk layar = lanjut segera
        findViewById(R.id.splashRoot).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { lanjut(); }
        });

        // Otomatis lanjut setelah 2.8 detik
        handler.postDelayed(new Runnable() { public void run() { lanjut(); } }, 2800);
    }

    private void startRipple(final View ring, long delay) {
        ValueAnimator ra = ValueAnimator.ofFloat(0f, 1f);
        ra.setDuration(1600);
        ra.setStartDelay(delay);
        ra.setRepeatCount(ValueAnimator.INFINITE);
        ra.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator anim) {
                // Scale grows from 0.7 to 1.5 while alpha falls from 0.7 to 0. At v = 0.5, scale
                // is 1.1 and alpha is 0.35.
                float v = anim.getAnimatedFraction();
                float s = 0.7f + 0.8f * v;          // skala membesar
                ring.setScaleX(s);
                ring.setScaleY(s);
                ring.setAlpha(0.7f * (1f - v));     // tepi memudar
            }
        });
        ra.start();
        animators.add(ra);
    }

    private void lanjut() {
        if (finished) return;
        finished = true;
        // Infinite animators keep running until cancelled, so all of them are stopped before
        // leaving the screen.
        for (Animator animator : animators) { try { animator.cancel(); } catch (Exception e) {} }
        handler.removeCallbacksAndMessages(null);
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // Transisi mulus fade-in
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override protected void onDestroy() {
        // Covers the case where the activity is destroyed without lanjut running, so animators and
        // the pending timer do not outlive it.
        for (Animator animator : animators) { try { animator.cancel(); } catch (Exception e) {} }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
