/*
 * Interface a host implements to hear about a Widget's height, width and margin changes, in dp.
 */
package com.raltetia.roktsdk

/** Told of a [Widget]'s size and margin changes, in dp. */
public interface RoktWidgetDimensionCallBack {
    public fun onHeightChanged(height: Int)

    public fun onWidthChanged(width: Int)

    public fun onMarginChanged(start: Int, top: Int, end: Int, bottom: Int)
}
