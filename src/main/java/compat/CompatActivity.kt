package compat

import androidx.appcompat.app.AppCompatActivity

/** The app's AppCompat activity base. */
abstract class CompatActivity : AppCompatActivity()
