package com.uc.webview.export.internal.setup;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;

/**
 * AnchorInfo 保存锚点 Item 的位置和坐标，供布局计算使用。
 */
public final class AnchorInfo {
	/** 为 1 时 toString 输出锚点信息 */
	public final int type;

	/** 锚点 Item 的位置 */
	public int position;

	/** 是否从末端开始布局 */
	public boolean layoutFromEnd;

	/** 锚点 Item 的坐标 */
	public int coordinate;

	/** 用于标示 AnchorInfo 数据是否有效 */
	public boolean valid;

	public Object helper;

	/**
	 * The type field is 0 here, so toString falls back to the default Object form; only the no-arg
	 * constructor sets it to 1.
	 */
	public AnchorInfo(Context context, Object helper, boolean fromEnd, int position, boolean valid, int coordinate) {
		this.type = 0;
		context.getApplicationContext();
		this.helper = helper;
		this.position = position;
		this.layoutFromEnd = fromEnd;
		this.valid = valid;
		this.coordinate = coordinate;
	}

	/**
	 * 根据内边距设置坐标：从末端布局时取末端内边距位置，否则取起始内边距位置。
	 */
	public void assignCoordinateFromPadding() {
		// The helper field is assumed to hold an OrientationHelper; any other object makes this
		// cast throw ClassCastException.
		OrientationHelper helper = (OrientationHelper) this.helper;
		this.coordinate = this.layoutFromEnd ? helper.getEndAfterPadding() : helper.getStartAfterPadding();
	}

	public void assignFromView(View anchor, int position) {
		OrientationHelper helper = (OrientationHelper) this.helper;
		if (this.layoutFromEnd) {
			int extraForStart = helper.getDecoratedEnd(anchor);
			// When lastTotalSpace is Integer.MIN_VALUE there is no previous layout, so the margin
			// is 0; otherwise it is the growth in total space, e.g. 1000 - 900 = 100.
			int previousStartMargin = helper.getTotalSpaceChange();
			coordinate = extraForStart + previousStartMargin;
		} else {
			coordinate = helper.getDecoratedStart(anchor);
		}
		this.position = position;
	}

	public void assignFromVisibleView(View anchor, int position) {
		OrientationHelper helper = (OrientationHelper) this.helper;
		int previousStartMargin = helper.getTotalSpaceChange();
		// A non-negative margin means the space did not shrink, so the plain view-based assignment
		// is enough.
		if (previousStartMargin >= 0) {
			assignFromView(anchor, position);
			return;
		}
		this.position = position;
		if (this.layoutFromEnd) {
			int childEnd = helper.getEndAfterPadding() - previousStartMargin - helper.getDecoratedEnd(anchor);
			this.coordinate = helper.getEndAfterPadding() - childEnd;
			if (childEnd > 0) {
				int previousLayoutEnd = coordinate - helper.getDecoratedMeasurement(anchor);
				int startReference = helper.getStartAfterPadding() + Math.min(helper.getDecoratedStart(anchor) - helper.getStartAfterPadding(), 0);
				int startOffset = previousLayoutEnd - startReference;
				if (startOffset < 0) {
					// The shift is capped by childEnd, so the anchor never moves past the end
					// padding by more than the room available.
					this.coordinate += Math.min(childEnd, -startOffset);
				}
			}
		} else {
			int childStart = helper.getDecoratedStart(anchor);
			int startOffset = childStart - helper.getStartAfterPadding();
			this.coordinate = childStart;
			if (startOffset > 0) {
				int estimatedEnd = childStart + helper.getDecoratedMeasurement(anchor);
				int previousEndMargin = helper.getEndAfterPadding() - previousStartMargin - helper.getDecoratedEnd(anchor);
				int endReference = helper.getEndAfterPadding() - Math.min(0, previousEndMargin);
				int endOffset = endReference - estimatedEnd;
				if (endOffset < 0) {
					// The shift is capped by startOffset, so the anchor never moves before the
					// start padding.
					this.coordinate -= Math.min(startOffset, -endOffset);
				}
			}
		}
	}

	public void reset() {
		this.position = -1;
		// Integer.MIN_VALUE marks the coordinate as unset, together with position -1 and valid
		// false.
		this.coordinate = Integer.MIN_VALUE;
		this.layoutFromEnd = false;
		this.valid = false;
	}

	@Override
	public String toString() {
		switch (type) {
			case 1:
				return "AnchorInfo{"
						+ "mPosition=" + position
						+ ", mCoordinate=" + coordinate
						+ ", mLayoutFromEnd=" + layoutFromEnd
						+ ", mValid=" + valid
						+ '}';
			default:
				return super.toString();
		}
	}

	public AnchorInfo() {
		this.type = 1;
		// Starts in the reset state with type 1, so toString prints the fields.
		reset();
	}
}
