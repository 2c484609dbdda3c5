/*
 * Previews a photo whose path arrives as an intent extra and returns the user's choice to the
 * caller. onCreate decodes the file in two passes, scaling it down to about two million pixels,
 * retries at about half a million on OutOfMemoryError, then rotates it by the angle from
 * imageUtil.readPictureDegree and shows it in the gesture view. The return button reports affirm
 * false; the confirm button posts to handler, which reports affirm true with the path of a file
 * from CropUtil.makeTempFile.
 */
package com.garvilin.music.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.garvilin.music.R;
import com.garvilin.music.app.BaseActivity;
import com.garvilin.music.images.Util;
import com.garvilin.music.utils.CropUtil;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class PhotoPreviewActivity extends BaseActivity {
    String imgPath;
    GestureImageView pre_photo;
    ImageView pre_return, pre_confirm;
    private Bitmap mBitmap;
    Util imageUtil;
    /**
     * Runs on the message posted by the confirm button; the path extra is added only when
     * makeTempFile returns a file, otherwise the result carries affirm true without it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mBitmap != null) {
                Intent intent = new Intent();
                intent.putExtra("com.garvilin.music.affirm", true);
                File photoFile = CropUtil.makeTempFile(imgPath, mContext);
                if (photoFile != null) {
                    String photoPath = photoFile.getAbsolutePath();
                    Bundle extras = new Bundle();
                    extras.putString("com.garvilin.music.issuebitmapurl", photoPath);
                    intent.putExtras(extras);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_preview);
        // mContext is set before Util is built from it and before the handler later uses it.
        mContext = this;
        imageUtil = new Util(mContext);
        init();
        imgPath = getIntent().getStringExtra("com.garvilin.music.photopath");
        int rotation = imageUtil.readPictureDegree(imgPath);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(imgPath);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass reads only the image size into outWidth and outHeight; no pixels are
        // kept.
        opt.inJustDecodeBounds = true;
        opt.inSampleSize = 1;

        Bitmap myBitmap = BitmapFactory.decodeStream(fis, null, opt);
        // Sample size is ceil(sqrt(pixels / 2000000)) with integer division first, e.g. 4000x3000
        // gives 12000000/2000000 = 6, sqrt 2.45, size 3; an image under two million pixels gives
        // 0, which decodes at full size.
        opt.inSampleSize = (int) Math.ceil(Math.sqrt((opt.outHeight * opt.outWidth) / 2000000));
        opt.inJustDecodeBounds = false;
        try {
            // A new stream is opened because the bounds pass already read the first one.
            myBitmap = BitmapFactory.decodeStream(new FileInputStream(imgPath), null, opt);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError err) {
            // 内存不足时以更大的采样率重新解码
            System.gc();
            try {
                fis = new FileInputStream(imgPath);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
            BitmapFactory.Options opt1 = new BitmapFactory.Options();
            opt1.inJustDecodeBounds = true;
            opt1.inSampleSize = 1;
            BitmapFactory.decodeStream(fis, null, opt1);
            // Same formula with a 500000 divisor, e.g. 4000x3000 gives 24, sqrt 4.9, size 5.
            opt1.inSampleSize = (int) Math.ceil(Math.sqrt((opt1.outHeight * opt1.outWidth) / 500000));
            opt1.inJustDecodeBounds = false;
            try {
                myBitmap = BitmapFactory.decodeStream(new FileInputStream(imgPath), null, opt1);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (OutOfMemoryError err1) {
                err1.printStackTrace();
            }
        }
        // A photo that can't be read shows nothing; mBitmap stays null and confirming returns nothing.
        if (myBitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(rotation);
            // The rotation is applied with filtering into a new bitmap; at 90 or 270 degrees width
            // and height swap.
            mBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), m, true);
            pre_photo.setImageBitmap(mBitmap);
        }
    }

    private void init() {
        pre_photo = (GestureImageView) findViewById(R.id.pre_photo);
        pre_return = (ImageView) findViewById(R.id.pre_return);
        pre_confirm = (ImageView) findViewById(R.id.pre_confirm);
        pre_return.setOnClickListener(this);
        pre_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent = new Intent();
        intent.setAction("inline-data");
        switch (v.getId()) {
            case R.id.pre_return:
                // Both buttons return RESULT_OK, so callers tell them apart by the affirm extra,
                // not the result code.
                intent.putExtra("com.garvilin.music.affirm", false);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.pre_confirm:
                // Confirm is disabled before posting so repeated taps send a single message to
                // handler.
                pre_confirm.setClickable(false);
                handler.sendEmptyMessage(0);
                break;
        }
    }
}
