package br.com.teltania.oletv;

import android.content.Intent;
import android.os.Bundle;

import b.b.k.l;

import d.c.b.o;

public class ScannerActivity extends l implements e.a.a.b.a_2.b_2 {

    public e.a.a.b.a_2 scannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        scannerView = new e.a.a.b.a_2(this);   // Programmatically initialize the scanner view
        setContentView(scannerView);   // Set the scanner view as the content view
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.b();         // Stop camera on pause
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        scannerView.a();      // Start camera on resume
    }

    @Override
    public void a(o result) {
        finish();
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, MainActivity.class);
        mainIntent.putExtra("activationHash", result.a);
        startActivity(mainIntent);
    }
}
