package com.prinotra.android.BestieCam;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

// 封装 AnimatedDrawable 基类
abstract public class AnimatedDrawableBase extends Drawable implements Animatable {
}
