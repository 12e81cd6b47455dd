package com.solsavel.universelivenews;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class ContentCopyrightPolicy extends AppCompatActivity {
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_copyright_policy);
        context = this;
        setTitle(SM.getLocalizeData(context, "content_copyright_title", "Content Copyright Policy"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView tvCopyright = (TextView) findViewById(R.id.copyright);
        tvCopyright.setText(SM.getLocalizeData(context, "content_copyright_policy", "Content Copyright text will be here"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation calls the same Back handling, and returning true marks it as handled.
        onBackPressed();
        return true;
    }
}
