/*
 * Shows an image full screen, from either a "file" extra or a "url" extra, with buttons to close
 * and to share. A file is loaded straight away with no spinner. A URL shows a spinner and a
 * placeholder until Glide reports the outcome, and the share button is revealed only after a
 * successful load. Sharing writes the displayed bitmap as a PNG into the app directory, exposes it
 * through a FileProvider URI and offers it in a chooser.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * Activity that replaces the view with a fullscreen image view. It uses Glide to render an image.
 */
public class ImageViewActivity extends Activity {
    /**
     * Assigned in onCreate. saveBitmapToFile reads the app directory through it, so sharing only
     * works after onCreate has run.
     */
    private AppdialogApplication app = null;

    /**
     * Save the bitmap of the given image view to the filesystem.
     * @param imageView the image view holding the bitmap
     * @return the file reference or null if failed
     */
    public File saveBitmapToFile(ImageView imageView) {
        // Only a BitmapDrawable is written. Any other drawable type returns null, and onShareItem
        // then shows a toast.
        if(imageView.getDrawable() instanceof BitmapDrawable){
            Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
            FileOutputStream fileOutputStream = null;
            try {
                // The file name is fixed, so each share overwrites the image from the previous
                // share.
                File mFile = new File(this.app.getOperationFileHelper().getAppDir(), "appdialog - SharedImage.png");
                fileOutputStream = new FileOutputStream(mFile);
                // PNG is lossless, and Android ignores the quality argument for that format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                fileOutputStream.close();
                return mFile;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }


        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        this.app = (AppdialogApplication) getApplication();
        this.app.trackActivity(this);

        PhotoView photoView = findViewById(R.id.imageView);
        ProgressBar progressBar = findViewById(R.id.imageProgressBar);
        String fileName = getIntent().getStringExtra("file");
        String urlName = getIntent().getStringExtra("url");
        ImageButton exitImageButton = findViewById(R.id.action_exit);
        ImageButton shareButton = findViewById(R.id.action_share);
        exitImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareItem(v);
            }
        });
        RequestOptions options;

        // When both extras are present, the file extra wins and the URL is ignored.
        if (fileName!=null) {
            progressBar.setVisibility(View.GONE);
            options = new RequestOptions().fitCenter();

            Glide.with(this)
                    .load(fileName)
                    .apply(options)
                    .into(photoView);
        } else {
            // The spinner stays visible until one of the listener callbacks hides it.
            progressBar.setVisibility(View.VISIBLE);

            options = new RequestOptions().fitCenter()
                    .placeholder(R.mipmap.ic_launcher_square);

            Glide.with(this)
                    .load(urlName)
                    .apply(options)
                    .listener(new RequestListener() {
                        @Override
                        public boolean onLoadFailed(GlideException exception, Object o, Target target, boolean b) {
                            progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide carry on with its default failure
                            // handling for the view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object drawable, Object o, Target target, DataSource dataSource, boolean b) {
                            progressBar.setVisibility(View.GONE);
                            // In the file branch this is never called, so the share button keeps
                            // whatever visibility the layout gives it.
                            shareButton.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })

                    .into(photoView);
        }
    }

    /**
     * Saves the current image and opens a share chooser for it. When the image cannot be saved, a
     * toast is shown instead.
     */
    public void onShareItem(View v) {
        // Get access to imageView from view
        ImageView imageView = findViewById(R.id.imageView);
        File mFile = saveBitmapToFile(imageView);
        if (mFile != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The authority must match a provider declared as "<package>.fileprovider" whose paths
            // cover the app directory, otherwise getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this.app, this.app.getPackageName() + ".fileprovider", mFile);
            shareIntent.setDataAndType(uri, "image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Read and write access is granted explicitly to every app that can take the send
            // intent, because the user's choice in the chooser is not known in advance.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            startActivity(Intent.createChooser(shareIntent, null));

        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.no_app_for_file, Toast.LENGTH_SHORT).show();
        }
    }
}
