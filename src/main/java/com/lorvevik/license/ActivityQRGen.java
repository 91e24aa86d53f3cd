/*
 * Shows a QR code built from the byte array passed in the launching Intent under "buffer", with a
 * fixed caption, and closes when its back button is pressed. The live activity is kept in a static
 * field, so other code can reach it through getInstance while it exists.
 */
package com.lorvevik.license;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samhung.inapp.ResourceHelper;
import com.lorvevik.qrgenerator.QrCode;

public class ActivityQRGen extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance of this screen
     * is alive.
     */
    private static ActivityQRGen instance = null;

    public static ActivityQRGen getInstance() {
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId("activity_qrgen"));

        ImageView imageView = findViewById(ResourceHelper.getViewId("image"));

        byte[] buffer = getIntent().getByteArrayExtra("buffer");
        try {
            // A null or oversized buffer makes encoding throw; the catch then shows a long toast
            // and finishes the activity.
            QrCode qr = QrCode.encodeBinary(buffer, QrCode.Ecc.LOW);
            Bitmap bitmap = qr.toImage(10, 10);
            imageView.setImageBitmap(bitmap);
        }
        catch(Exception e){
            Toast.makeText(this, "제품인증에 대한 2차원식별부호를 현시할수 없습니다.", Toast.LENGTH_LONG).show();
            this.finish();
        }

        String qrHint = getIntent().getStringExtra("hint");
        if (qrHint == null) qrHint = "";
        TextView txtHint = findViewById(ResourceHelper.getViewId("hint"));
        txtHint.setText("제품인증을 위한 QR코드입니다.");

        ImageButton btnBack = findViewById(ResourceHelper.getViewId("btn_back"));
        btnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int nId = v.getId();

        // View IDs are looked up by name at runtime through ResourceHelper, so the layout must
        // define "btn_back" for this match to succeed.
        if(nId == ResourceHelper.getViewId("btn_back")) {
            finish();

        }
    }
}
