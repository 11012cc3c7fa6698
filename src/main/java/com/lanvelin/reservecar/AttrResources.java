/*
 * Exposes the CircleImageView styleable array so view code can read border color and width by
 * index.
 */
package com.lanvelin.reservecar;

/**
 * 自定义控件的属性表（res/values/attrs.xml 中的 declare-styleable）
 */
public final class AttrResources {

	private AttrResources() {
	}

	public static final class Styleable {
		/** CircleImageView：下标 0 边框颜色 border_color，1 边框宽度 border_width */
		public static final int[] CircleImageView = R.styleable.CircleImageView;

		private Styleable() {
		}
	}
}
