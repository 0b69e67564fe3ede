/*
 * Stateless static helpers used across the screens. They cover dp-to-pixel conversion, string
 * lookup by resource name, a connectivity check, the camera permission request, device identity,
 * SHA-256 hex hashing, file copies to and from the cache, and fixing a photo's EXIF orientation
 * before it is scaled. None of the methods depends on another, so they can be called in any order
 * from any thread. The camera check is the exception: its request code ties it to the screen's
 * permission callback.
 */
package com.cytabex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SIUtils {

    // code de la demande de permission camera, repris par SIAppareilPhotoFragment.onRequestPermissionsResult
    private static final int kRequestCodeCamera = 123;

    /**
     * The cast truncates toward zero, so 10 dp on a density of 2.75 gives 27.5 and then 27 pixels.
     */
    public static int getValueInDP(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getStringResourceByName(String name, Context context) {
        // getIdentifier returns 0 when no string resource has this name, and getString(0) then
        // throws Resources.NotFoundException rather than returning null.
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(resId);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which makes the result
        // false instead of throwing.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // true si la camera est autorisee, sinon la demande (reponse dans onRequestPermissionsResult)
    public static boolean checkPermissionVideo(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous, so false comes back at once even if the user grants access
        // a moment later; the caller must wait for the permission callback carrying
        // kRequestCodeCamera.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, kRequestCodeCamera);
        return false;
    }

    public static String deviceuid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        // The comparison is case-sensitive and keeps the manufacturer from appearing twice:
        // manufacturer Acme with model "Acme X1" gives "Acme X1", while model "X1" gives "Acme X1"
        // too.
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String sha256(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Formatter widens a negative Byte by 256 for %x, so -1 prints as ff; each of the 32
            // bytes gives two lowercase digits, always 64 characters.
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen; it is
            // rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    // enregistre le bitmap en JPEG dans le cache de l'application
    public static File bitmapToFile(Context context, Bitmap bitmap) {
        // The name is fixed, so each call overwrites the file from the previous call, and a File
        // returned earlier then points at the new image. Quality 100 is the least lossy JPEG
        // setting.
        File file = new File(context.getCacheDir(), "bitmapToFile.jpg");
        try {
            OutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public static void duplicateFile(File source, File destination) {
        try {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            int length;
            // Copies in 8 KB chunks until read reports no more bytes; an existing destination is
            // overwritten, not appended to.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // remet la photo droite d'apres son orientation EXIF
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        // Each case undoes one EXIF orientation. Mirrored cases mirror horizontally after the
        // rotation (postScale), and positive angles turn clockwise on screen.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                // NORMAL, UNDEFINED and any unknown value return the same Bitmap object, with no
                // copy made.
                return bitmap;
        }
        // Filtering smooths the resampling. For 90° and 270° cases the sides swap, so a 4000x3000
        // photo comes out 3000x4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Width and height are taken as given, so the caller must keep the aspect ratio itself;
        // filtering uses bilinear sampling.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
