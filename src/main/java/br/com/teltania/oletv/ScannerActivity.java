package br.com.teltania.oletv;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Full-screen QR scanner that reopens MainActivity with the scanned text in the "activationHash"
 * extra.
 */
public class ScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    public ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        scannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(scannerView);   // Set the scanner view as the content view
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();         // Stop camera on pause
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered on every resume, and the camera starts after it.
        scannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        scannerView.startCamera();      // Start camera on resume
    }

    @Override
    public void handleResult(Result result) {
        // Finishes the scanner before MainActivity starts, so Back does not return to the camera.
        finish();
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, MainActivity.class);
        mainIntent.putExtra("activationHash", result.getText());
        startActivity(mainIntent);
    }
}
