package com.velriria.funaudio.cosyvoice.ui;

public enum EdgeToEdge$Mode {
  LEGACY,
  COMPAT_PADDING,
  COMPAT_PADDING_IMMERSE_BOTTOM,
  IMMERSIVE;
}
