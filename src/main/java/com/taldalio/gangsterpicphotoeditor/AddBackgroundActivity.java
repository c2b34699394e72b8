/*
 * Lets the user set a background behind the erased image from MyStickerActivity and save the
 * result as a PNG. onCreate binds the views, works out the largest canvas the screen allows, shows
 * the erased bitmap when EditorState.mode is 0, and wires every button. Each background source
 * (bundled drawables, gallery, camera, colour picker) writes the same state: backgroundBitmap, the
 * picture in imageView, and the size and colour of canvasLayout. Saving draws canvasLayout into a
 * bitmap, merges a copy of the logo strip onto it, and writes the file on a worker thread; once
 * the progress dialog is dismissed, it opens Image_Activity with the saved path. When an
 * interstitial ad is loaded, it is shown before saving and before leaving, and the real work runs
 * when the ad closes.
 */
package com.taldalio.gangsterpicphotoeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.EditorState;
import unnamed.BitmapUtils;
import unnamed.MultiTouchListener;
import unnamed.ColorPickerDialog;

/**
 * Views, the current background and the last save path are per-instance fields. Only resultBitmap
 * is static, so it keeps its value after this screen is gone and any class can read it.
 */
public class AddBackgroundActivity extends Activity {
    private RelativeLayout mainLayout;
    /**
     * The frame that is captured on save. Every background choice resets its size and colour, so
     * its bounds set the size of the saved image.
     */
    private RelativeLayout canvasLayout;
    /**
     * Shows the chosen background picture inside the frame. It is cleared to null when a plain
     * colour or the bg resource is chosen.
     */
    private ImageView imageView;

    /**
     * The latest background after resizing. Its width and height become the frame's layout size.
     */
    private Bitmap backgroundBitmap;
    /**
     * Replaced by a fresh instance after each ad closes (see loadInterstitialAd). Save and back
     * both check isLoaded before showing it.
     */
    private InterstitialAd interstitialAd;
    /**
     * The banner ad. onPause, onResume and onDestroy forward lifecycle calls to it.
     */
    private AdView adView;
    /**
     * The camera writes to this fixed path. It is set here too, so the camera result branch still
     * finds it when the screen was made anew while the camera app was open.
     */
    private File cameraFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
    /**
     * Set by the save worker thread and read on the UI thread by SavedDismissListener after the
     * dismiss. Holds the full path of the newest PNG.
     */
    private String savedPath;
    /**
     * Holds the captured canvas first. The worker then replaces it with the merged image, so after
     * a successful save it holds exactly what was written to disk.
     */
    public static Bitmap resultBitmap;
    /**
     * A logo strip that stays invisible. It is shown only long enough to copy its drawing cache at
     * save time.
     */
    private LinearLayout logoLayout;
    private Button colorButton, cameraButton, galleryButton, backgroundButton1, backgroundButton2, backgroundButton3, backgroundButton4, backgroundButton5,
            backgroundButton6, backgroundButton7, backgroundButton8, backgroundButton9, backgroundButton10, backgroundButton11, backgroundButton12,
            backgroundButton13, backgroundButton14, backgroundButton15, backgroundButton16, backgroundButton17, backgroundButton18, backgroundButton19, backgroundButton20;
    /**
     * Shows the erased image. In mode 0 it gets a multi-touch listener, so the user can drag,
     * rotate and scale it over the background.
     */
    private ImageView erasedImageView;
    /**
     * The starting colour handed to the picker. It is updated on each pick, so the dialog reopens
     * on the last choice.
     */
    private int selectedColor = Color.WHITE;
    /**
     * Upper bounds passed to resizeBitmap for every background. Set once in onCreate from the
     * display size.
     */
    private int canvasWidth;
    private int canvasHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; the framework rejects the
        // request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_add_background_eraser);

        adView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        // Starts loading an interstitial early, so one may be ready by the time the user saves or
        // goes back.
        loadInterstitialAd();

        logoLayout = findViewById(R.id.logo_ll);
        canvasLayout = findViewById(R.id.rel);
        mainLayout = findViewById(R.id.main_rel);
        colorButton = findViewById(R.id.colorback);
        cameraButton = findViewById(R.id.cam1);
        galleryButton = findViewById(R.id.gal1);
        imageView = findViewById(R.id.image);
        erasedImageView = findViewById(R.id.erased_image);

        TextView textView = findViewById(R.id.headertext);
        // The header uses a font file from the app assets; Typeface.createFromAsset throws if the
        // asset is missing.
        Typeface face = Typeface.createFromAsset(getAssets(), "AdamGorry_Inline.ttf");
        textView.setTypeface(face);

        backgroundButton1 = findViewById(R.id.b1);
        backgroundButton2 = findViewById(R.id.b2);
        backgroundButton3 = findViewById(R.id.b3);
        backgroundButton4 = findViewById(R.id.b4);
        backgroundButton5 = findViewById(R.id.b5);
        backgroundButton6 = findViewById(R.id.b6);
        backgroundButton7 = findViewById(R.id.b7);
        backgroundButton8 = findViewById(R.id.b8);
        backgroundButton9 = findViewById(R.id.b9);
        backgroundButton10 = findViewById(R.id.b10);
        backgroundButton11 = findViewById(R.id.b11);
        backgroundButton12 = findViewById(R.id.b12);
        backgroundButton13 = findViewById(R.id.b13);
        backgroundButton14 = findViewById(R.id.b14);
        backgroundButton15 = findViewById(R.id.b15);
        backgroundButton16 = findViewById(R.id.b16);
        backgroundButton17 = findViewById(R.id.b17);
        backgroundButton18 = findViewById(R.id.b18);
        backgroundButton19 = findViewById(R.id.b19);
        backgroundButton20 = findViewById(R.id.b20);


        /*Get screen height and width.*/
        DisplayMetrics dm = new DisplayMetrics();
        // Display metrics are in physical pixels, so the canvas bounds below are in the same unit
        // as bitmap sizes.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        // The canvas may use the screen width less 2 dp and the height less 107 dp. For example,
        // if dpToPx(this, 107) returns 321 on a 1920-pixel-high display, canvasHeight is 1599, and
        // every background is fitted within that.
        canvasWidth = width - BitmapUtils.dpToPx(this, 2);
        canvasHeight = height - BitmapUtils.dpToPx(this, 107);

        // The erased bitmap is shown and made movable only when EditorState.mode is 0; in any
        // other mode erasedImageView is left as the layout sets it. SavedDismissListener sets the
        // mode back to 0.
        if (EditorState.mode == 0) {
            erasedImageView.setImageBitmap(MyStickerActivity.erasedBitmap);
            // Each setter returns the listener, so the chain hands a configured listener to the
            // view. A minimum scale of 0.1 lets the image shrink to a tenth of its size.
            erasedImageView.setOnTouchListener(new MultiTouchListener().setRotateEnabled(true).setMinimumScale(0.1f));
        }
        colorButton.setOnClickListener(new ColorButtonClickListener());
        cameraButton.setOnClickListener(new CameraClickListener());

        /* Open Gallery.*/
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(
                        Intent.createChooser(galleryIntent, getString(R.string.select_picture)),
                        9072);
            }
        });

        // The bg resource is decoded only to size the frame. imageView is cleared and the colour
        // made transparent, so the frame takes the resized bg dimensions but shows no background
        // picture or colour.
        findViewById(R.id.bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(null);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });


        // Listeners 1 to 5 are inner classes and 6 to 20 are anonymous, but each runs the same
        // four steps with its own drawable.
        backgroundButton1.setOnClickListener(new BackgroundClickListener1());
        backgroundButton2.setOnClickListener(new BackgroundClickListener2());
        backgroundButton3.setOnClickListener(new BackgroundClickListener3());
        backgroundButton4.setOnClickListener(new BackgroundClickListener4());
        backgroundButton5.setOnClickListener(new BackgroundClickListener5());
        // Decode the drawable, fit it within canvasWidth by canvasHeight, show it, then size the
        // frame to the fitted bitmap so the capture has exactly the background's bounds. Setting
        // the colour to transparent drops any colour picked earlier, which would otherwise show
        // through transparent parts of the picture.
        backgroundButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab6);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        backgroundButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab7);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        backgroundButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab8);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        backgroundButton9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab9);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        backgroundButton10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab10);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        backgroundButton11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab11);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        backgroundButton12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab12);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        backgroundButton13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab13);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        backgroundButton14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab14);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        backgroundButton15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab15);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        backgroundButton16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab16);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        backgroundButton17.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab17);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        backgroundButton18.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(),  R.drawable.ab18);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        backgroundButton19.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab19);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        // The last bundled choice. Another background needs a button id in the layout, a field,
        // and a listener with the same four steps.
        backgroundButton20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab20);
                backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
                imageView.setImageBitmap(backgroundBitmap);
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        // Goes through onBackPressed, so the on-screen back button and the system back key share
        // the same ad and navigation logic.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Both branches save the same way: capture the frame and logo on the UI thread, show a
        // blocking progress dialog, then merge and write on a new thread. They differ in when this
        // starts and where the file goes. After an ad, it is a folder named from app_name at the
        // root of external storage; with no ad ready, it is a fixed folder under the public DCIM
        // directory.
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // If an interstitial is ready, it is shown first and the whole save runs in
                // onAdClosed. Otherwise the save starts at once in the else branch.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();

                    // onAdClosed first loads a new ad, then saves, so a later save or back press
                    // can show another ad.
                    interstitialAd.setAdListener(new AdListener() {
                        public void onAdClosed() {
                            super.onAdClosed();
                            loadInterstitialAd();
                            // Capture stays on the UI thread because it draws live views; only the
                            // merge and the file write move to the worker.
                            resultBitmap = captureLayout(canvasLayout);
                            // The strip is shown briefly so its drawing cache has content.
                            // Bitmap.createBitmap copies that cache, so the copy is still valid
                            // after the cache is disabled and the strip is hidden again.
                            logoLayout.setVisibility(View.VISIBLE);
                            logoLayout.setDrawingCacheEnabled(true);
                            final Bitmap logoBitmap = Bitmap.createBitmap(logoLayout.getDrawingCache());
                            logoLayout.setDrawingCacheEnabled(false);
                            logoLayout.setVisibility(View.INVISIBLE);
                            // Indeterminate and not cancelable, so it closes only through the
                            // worker's dismiss or closeUnsaved. This stops SavedDismissListener
                            // from firing before a file exists.
                            final ProgressDialog dialog = ProgressDialog.show(
                                    AddBackgroundActivity.this, "", getString(R.string.save_image_),
                                    true);
                            dialog.setCancelable(false);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The logo copy is merged onto the captured frame, and the
                                        // result replaces resultBitmap before it is compressed.
                                        resultBitmap = BitmapUtils.mergeBitmaps(resultBitmap, logoBitmap);

                                        File directory = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name));
                                        // exists() short-circuits, so mkdirs runs only when the
                                        // folder is missing. If both fail, nothing is written and
                                        // the create_dir_warn message is shown instead.
                                        if (directory.exists() || directory.mkdirs()) {
                                            // Files are named Photo_ plus the current time in
                                            // milliseconds plus .png, so saves made at different
                                            // milliseconds never overwrite each other.
                                            savedPath = directory.getPath() + File.separator + "Photo_" + System.currentTimeMillis() + ".png";
                                            final File photo = new File(savedPath);

                                            try {
                                                if (!photo.exists()) {
                                                    photo.createNewFile();
                                                }
                                                // PNG is lossless, so the quality value of 100 has
                                                // no effect. Closing in finally releases the file
                                                // even when compress or flush throws.
                                                FileOutputStream out = new FileOutputStream(photo);
                                                try {
                                                    resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                    out.flush();
                                                } finally {
                                                    out.close();
                                                }
                                                // The media scanner broadcast lets gallery apps list
                                                // the new file without waiting for a rescan.
                                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photo)));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // A failed write is not reported as saved.
                                                throw e;
                                            }
                                            // The one-second pause keeps the progress dialog on
                                            // screen for at least that long after the write.
                                            Thread.sleep(1000L);
                                            // Dismissing the dialog fires SavedDismissListener,
                                            // which opens the viewer. This happens only after the
                                            // write succeeded.
                                            dialog.dismiss();
                                        } else {
                                            Log.d("", "Can't create directory to save image.");
                                            closeUnsaved(dialog, R.string.create_dir_warn);
                                        }
                                    } catch (Exception e) {
                                        // Any failure in the merge, the write or the pause ends
                                        // here, including the rethrown write error. The dialog
                                        // then closes without opening the viewer, and save_failed
                                        // is shown.
                                        e.printStackTrace();
                                        closeUnsaved(dialog, R.string.save_failed);
                                    }
                                }
                            }).start();

                            // Attached after the worker starts. The worker dismisses only after
                            // the write and a one-second pause, and closeUnsaved removes this
                            // listener before its own dismiss, so only a successful save reaches
                            // it.
                            dialog.setOnDismissListener(new SavedDismissListener());
                        }
                    });
                } else {
                    // The same steps as the ad-close path, run immediately because no ad is ready.
                    resultBitmap = captureLayout(canvasLayout);
                    logoLayout.setVisibility(View.VISIBLE);
                    logoLayout.setDrawingCacheEnabled(true);
                    final Bitmap logoBitmap = Bitmap.createBitmap(logoLayout.getDrawingCache());
                    logoLayout.setDrawingCacheEnabled(false);
                    logoLayout.setVisibility(View.INVISIBLE);
                    final ProgressDialog dialog = ProgressDialog.show(AddBackgroundActivity.this, "", getString(R.string.save_image_), true);
                    dialog.setCancelable(false);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                resultBitmap = BitmapUtils.mergeBitmaps(resultBitmap, logoBitmap);

                                // Unlike the ad branch, this writes to a fixed folder under the
                                // public DCIM directory.
                                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/Superimpose");
                                if (directory.exists() || directory.mkdirs()) {
                                    savedPath = directory.getPath() + File.separator + "Photo_" + System.currentTimeMillis() + ".png";
                                    final File photo = new File(savedPath);

                                    try {
                                        if (!photo.exists()) {
                                            photo.createNewFile();
                                        }
                                        FileOutputStream out = new FileOutputStream(photo);
                                        try {
                                            resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                            out.flush();
                                        } finally {
                                            out.close();
                                        }
                                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photo)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Passed to the outer catch, which reports save_failed and
                                        // keeps the viewer from opening.
                                        throw e;
                                    }
                                    Thread.sleep(1000L);
                                    // As in the ad branch, this dismiss is what fires
                                    // SavedDismissListener.
                                    dialog.dismiss();
                                } else {
                                    Log.d("", "Can't create directory to save image.");
                                    closeUnsaved(dialog, R.string.create_dir_warn);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                closeUnsaved(dialog, R.string.save_failed);
                            }
                        }
                    }).start();

                    dialog.setOnDismissListener(new SavedDismissListener());
                }
            }

            // Runs on the UI thread when the worker dismisses the dialog after a successful write.
            // It shows the saved path, resets EditorState.mode to 0, and passes the path to
            // Image_Activity under the extra key "path".
            class SavedDismissListener implements DialogInterface.OnDismissListener {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Toast.makeText(getApplicationContext(), getString(R.string.saved)
                            + " " + savedPath, Toast.LENGTH_SHORT).show();
                    // Reset before leaving, so the next time this screen opens it takes the mode-0
                    // branch and shows the erased bitmap.
                    EditorState.mode = 0;
                    Intent intent = new Intent(AddBackgroundActivity.this, Image_Activity.class);
                    intent.putExtra("path", savedPath);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Only forwards the click to openCamera, which is public and does the work.
     */
    class CameraClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            openCamera();
        }
    }

    /**
     * Asks a camera app to write the full-size photo to cameraFile. When request code 9062 comes
     * back OK, onActivityResult reads that same file.
     */
    public void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Same path as the field initialiser, so the URI handed to the camera and the file read
        // back later always match.
        cameraFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(cameraIntent, 9062);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the current background stays as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == 9072) {
                try {
                    // A gallery result carries the image as the intent's data Uri. If reading
                    // throws IOException, it is only logged, and the earlier background, size and
                    // colour remain.
                    backgroundBitmap = BitmapUtils.getBitmapFromUri(data.getData(), this);
                    backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth,
                            canvasHeight);
                    imageView.setImageBitmap(backgroundBitmap);
                    canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(),
                            backgroundBitmap.getHeight()));
                    canvasLayout.setBackgroundColor(Color.TRANSPARENT);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == 9062) {
                try {
                    // The camera intent was given EXTRA_OUTPUT, so the photo is read back from
                    // cameraFile, not from the result intent.
                    backgroundBitmap = BitmapUtils.getBitmapFromUri(Uri.fromFile(cameraFile), this);
                    backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth,
                            canvasHeight);
                    imageView.setImageBitmap(backgroundBitmap);
                    canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(),
                            backgroundBitmap.getHeight()));
                    canvasLayout.setBackgroundColor(Color.TRANSPARENT);
                    // Asks the frame to redraw after its size and colour have changed.
                    canvasLayout.invalidate();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the colour picker seeded with selectedColor, the last colour chosen.
     */
    class ColorButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ColorPickerDialog colorPickerDialog = new ColorPickerDialog(AddBackgroundActivity.this, selectedColor,
                    new ColorPickerListener());

            colorPickerDialog.show();
        }

        class ColorPickerListener implements ColorPickerDialog.OnColorPickListener {

            /**
             * Cancelling changes nothing: the background, frame size and selectedColor all stay as
             * they were.
             */
            @Override
            public void onCancel(ColorPickerDialog dialog) {
            }

            @Override
            public void onColorPicked(ColorPickerDialog dialog, int color) {
                // A plain colour replaces any picture. The frame is set to fill its parent and
                // imageView is cleared, so the save captures the colour plus whatever else
                // canvasLayout holds.
                canvasLayout.setBackgroundColor(color);
                selectedColor = color;
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                imageView.setImageBitmap(null);
            }
        }
    }

    /**
     * Builds a new interstitial and starts loading it. It runs at start-up and after each ad
     * closes, so isLoaded refers to an ad that has not yet been shown.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.full));

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    class BackgroundClickListener1 implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab1);
            backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
            imageView.setImageBitmap(backgroundBitmap);
            canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
            canvasLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    class BackgroundClickListener2 implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab2);
            backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
            imageView.setImageBitmap(backgroundBitmap);
            canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
            canvasLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    class BackgroundClickListener3 implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab3);
            backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
            imageView.setImageBitmap(backgroundBitmap);
            canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
            canvasLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    class BackgroundClickListener4 implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab4);
            backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
            imageView.setImageBitmap(backgroundBitmap);
            canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
            canvasLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    class BackgroundClickListener5 implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ab5);
            backgroundBitmap = BitmapUtils.resizeBitmap(backgroundBitmap, canvasWidth, canvasHeight);
            imageView.setImageBitmap(backgroundBitmap);
            canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight()));
            canvasLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Draws the layout at its current laid-out size into an ARGB_8888 bitmap and returns what
     * cropBitmap makes of it. A width or height of 0, as before the first layout pass, makes
     * createBitmap throw IllegalArgumentException. The finally block frees any drawing cache the
     * layout holds, whether or not drawing succeeds.
     */
    private Bitmap captureLayout(RelativeLayout layout) {
        try {
            Bitmap image = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            layout.draw(canvas);
            return BitmapUtils.cropBitmap(image);
        } finally {
            layout.destroyDrawingCache();
        }
    }

    /**
     * Nothing was saved: on the UI thread, the progress dialog closes without the listener that
     * opens the viewer, and the message says why.
     */
    private void closeUnsaved(final ProgressDialog dialog, final int message) {
        // Callers run on the save worker, but toasts and dialog changes must happen on the UI
        // thread, so the work is posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), getResources()
                        .getString(message), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the banner's resources when the activity is destroyed; the null check skips this
        // if the view was never found.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Does not call super or finish, so this activity stays in the back stack under the
     * MyStickerActivity it starts. When an ad is ready, navigation waits until the ad closes, and
     * a new ad starts loading first.
     */
    @Override
    public void onBackPressed() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            interstitialAd.setAdListener(new AdListener() {
                public void onAdClosed() {
                    super.onAdClosed();
                    loadInterstitialAd();
                    startActivity(new Intent(getApplicationContext(), MyStickerActivity.class));
                }
            });
        } else {
            startActivity(new Intent(getApplicationContext(), MyStickerActivity.class));
        }
    }
}
