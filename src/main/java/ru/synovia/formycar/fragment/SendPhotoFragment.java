/*
 * Shows a photo from a file path, turns it upright by its EXIF orientation, and uploads it with a
 * brand and number when the user taps send. newInstance packs the three strings into the arguments
 * bundle, and onCreate reads them back into fields. onCreateView builds the view once and wires
 * the button. After the image view is laid out, decodeReducedImage samples the file down to about
 * the view's size, and rotateImage rotates that bitmap, shows it and writes it back over the same
 * file as JPEG, so the path handed to the upload then names the reduced, rotated image. A failed
 * upload re-enables the button and shows an alert, while a successful one navigates back.
 */
package ru.synovia.formycar.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.synovia.formycar.R;
import ru.synovia.formycar.api.FeedbackArticleSendApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.utils.SimpleAlertDialog;

import trikita.log.Log;

public class SendPhotoFragment extends BaseFragment {

    /**
     * Bundle keys: newInstance writes under them and onCreate reads under them, so renaming one
     * key changes both sides together.
     */
    private static final String BRAND = "brand";
    private static final String NUMBER = "number";
    private static final String IMG_PATH = "img_path";

    private ImageView img;
    private String brand;
    private String number;
    /**
     * Path of the photo file: read for decoding and EXIF, overwritten by rotateImage, and passed
     * to the upload.
     */
    private String img_path;

    /**
     * The values go through the arguments bundle, so they come back when the fragment is
     * recreated; a null value is stored as null.
     */
    public static SendPhotoFragment newInstance(String brand, String number, String img_path) {
        SendPhotoFragment fragment = new SendPhotoFragment();
        Bundle args = new Bundle();
        args.putString(BRAND, brand);
        args.putString(NUMBER, number);
        args.putString(IMG_PATH, img_path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the three fields stay null.
        if (getArguments() != null) {
            brand = getArguments().getString(BRAND);
            number = getArguments().getString(NUMBER);
            img_path = getArguments().getString(IMG_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Set before the branch, so the title is applied whether the view is rebuilt or reused.
        setTitle("Добавить фотографию");

        // When isNoRotated reports true, the existing rootView is returned as is, so the setup
        // below runs only when it reports false.
        if (isNoRotated()) {
            return rootView;
        } else {
            rootView = inflater.inflate(R.layout.fragment_send_photo, container, false);

            img = (ImageView) rootView.findViewById(R.id.img);
            // Posted so it runs after img has been laid out; decodeReducedImage divides by the
            // view's width and height.
            img.post(new Runnable() {
                @Override
                public void run() {
                    // decodeReducedImage must run first because it reads the untouched file, which
                    // rotateImage then overwrites.
                    rotateImage(decodeReducedImage());
                }
            });

            rootView.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled first so further taps cannot start a second upload while this one
                    // runs; only the failure path enables it again.
                    rootView.findViewById(R.id.btn_send).setEnabled(false);

                    setProgressLayout(true);
                    new FeedbackArticleSendApi(getContext())
                            .request(brand, number, img_path, new ICallBackTApi<String>() {
                                @Override
                                public void onComplete(String response) {
                                    setProgressLayout(false);
                                    // On success the fragment leaves through backFragmet, and the
                                    // button stays disabled.
                                    getBaseActivity().backFragmet();
                                    Log.d(response);
                                }

                                @Override
                                public void onException(RequestException e) {
                                    setProgressLayout(false);
                                    rootView.findViewById(R.id.btn_send).setEnabled(true);
                                    SimpleAlertDialog.show(getContext(), "Ошибка отправки фотографии", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                                    Log.d(e);
                                }
                            });
                }
            });
        }

        return rootView;

    }

    private void rotateImage(Bitmap bitmap) {
        // A failing ExifInterface constructor leaves ei null, which the next statement maps to an
        // undefined orientation.
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(img_path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int orientation = ei == null ? ExifInterface.ORIENTATION_UNDEFINED
                : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Matrix matrix = new Matrix();
        // Any other orientation value, including undefined and mirrored ones, leaves the matrix as
        // identity and the image unrotated. Unreadable EXIF data counts as undefined.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
        }
        // With filtering on, createBitmap applies the matrix; for 90 or 270 degrees width and
        // height swap, e.g. a 1000x750 bitmap comes out 750x1000.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        try {
            img.setImageBitmap(rotated);

            // FileOutputStream truncates the file, so the original photo is replaced by this
            // reduced image at JPEG quality 50 of 100; a missing file is created first.
            File f = new File(img_path);
            if (!f.exists()) {
                f.createNewFile();
            }
            // The stream is closed even when the write fails.
            try (OutputStream fOut = new FileOutputStream(f)) {
                rotated.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
                fOut.flush();
            }
        } catch (Exception e) {
            // Any failure in showing or saving the image is only logged, and the file keeps
            // whatever had been written to it.
            Log.d("DEBUG_TA", e.getMessage());
        }
    }

    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, fills only outWidth and
     * outHeight, and the second decodes pixels subsampled by inSampleSize.
     */
    private Bitmap decodeReducedImage() {
        int targetImageViewWidth = img.getWidth();
        int targetImageViewHeight = img.getHeight();

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(img_path, bmOptions);
        int cameraImageWidth = bmOptions.outWidth;
        int cameraImageHeight = bmOptions.outHeight;

        // Integer division on each axis, taking the smaller ratio so that neither side of the
        // result falls below the view's size. E.g. a 4000x3000 photo in a 1080x720 view gives
        // min(3, 4) = 3, which BitmapFactory rounds down to the power of two 2, decoding
        // 2000x1500. A photo smaller than the view gives 0, which is treated as 1 and decodes at
        // full size.
        int scaleFactor = Math.min(cameraImageWidth/targetImageViewWidth, cameraImageHeight/targetImageViewHeight);
        bmOptions.inSampleSize = scaleFactor;

        bmOptions.inJustDecodeBounds = false;
        Bitmap photoReducedSizeBitmap = BitmapFactory.decodeFile(img_path, bmOptions);

        return photoReducedSizeBitmap;
    }
}
