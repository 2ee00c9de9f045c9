// Stand-in for the login SDK's BaseActivity: a plain AppCompatActivity base.
package com.ali.user.mobile.base.ui;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
