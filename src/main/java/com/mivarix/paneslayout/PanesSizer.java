package com.mivarix.paneslayout;

/**
 * Holder of the pane sizing contract.
 */
public class PanesSizer {
	public interface PaneSizer {
		int getWidth(int index, int type, int parentWidth, int parentHeight);

		int getType(Object child);

		boolean getFocused(Object child);
	}
}
