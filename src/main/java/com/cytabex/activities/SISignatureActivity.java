/*
 * Hosts a finger-drawn signature: onCreate inserts a SignatureView into the signatureLayout frame
 * and wires the two buttons. The view accumulates touch points in one Path that onDraw strokes.
 * Validating renders that view onto a white bitmap of its current size, encodes it as PNG and
 * returns the bytes to the caller.
 */
package com.cytabex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.cytabex.R;

import java.io.ByteArrayOutputStream;

/**
 * Signature au doigt. Lancee pour resultat (code 123) par SISignatureFragment et SIUpdateSignatureFragment :
 * VALIDER rend RESULT_OK et l'image PNG en byte[] dans l'extra "bitmap" ; Annuler (ou retour) ferme sans donnees.
 */
public class SISignatureActivity extends Activity {

    /**
     * Created in onCreate and read by the validate listener, which needs both its laid-out size
     * and its drawing.
     */
    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        signatureView = new SignatureView(this);
        ((FrameLayout) findViewById(R.id.signatureLayout)).addView(signatureView);

        findViewById(R.id.annulerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.validerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bitmap takes the view's current size, so the view must already be laid out:
                // createBitmap rejects a zero width or height. White is painted first because a
                // new ARGB_8888 bitmap is transparent, and the black strokes would otherwise sit
                // on nothing.
                Bitmap bitmap = Bitmap.createBitmap(signatureView.getWidth(), signatureView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                signatureView.draw(canvas);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect; the bytes hold the
                // exact pixels.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                Intent data = new Intent();
                data.putExtra("bitmap", stream.toByteArray());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    // le trace du doigt
    public static class SignatureView extends View {

        /**
         * All strokes share this single Path. Each ACTION_DOWN starts a new subpath with moveTo,
         * so separate strokes stay unconnected. Nothing here resets it, so the drawing only grows.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public SignatureView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(6f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // ACTION_UP and every other action change nothing but still redraw. Returning true
            // claims the gesture, which keeps the MOVE events arriving.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            return true;
        }
    }
}
